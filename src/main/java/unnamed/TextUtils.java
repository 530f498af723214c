/*
 * Static text helpers: line wrapping measured with the shared Settings.font, and plain substring
 * replacement that uses no regular expressions.
 */
package unnamed;

public class TextUtils {
	
	/** 文字列をサイズに応じて分割する */
	public static final String[] wrapText(String wrapText, int wrapWidth){
		
		//nullや空白だけの場合は空文字１つの配列を返す
		if(wrapText == null || wrapText.trim().equals("")) return new String[] { "" };
		
		String[] wrapTexts = null;
		
		try{
			// One slot per character is enough, because every cut consumes at least one character.
			String[] work = new String[wrapText.length()];
			int lineCount = 0;
			
			int prevIndex = 0;
			
			//指定した幅以上になるたびに改行を入れる
			for(int index = 0; index < wrapText.length(); index++){
				
				// A newline ends the line and is dropped. Otherwise, a line is cut before the
				// character at index once the width from the line start up to, but not including,
				// that character reaches wrapWidth. A cut line is therefore the shortest run whose
				// width reaches wrapWidth, and it can be wider than wrapWidth.
				if(wrapText.charAt(index) == '\n'){
					//改行コードがあったらそこで行を区切る
					work[lineCount] = wrapText.substring(prevIndex, index);
					lineCount++;
					prevIndex = index + 1;
				}
				else if( Settings.font.substringWidth(wrapText, prevIndex, index - prevIndex) >= wrapWidth && prevIndex != index ){
					//wrapWidth 以上になったら改行する
					work[lineCount] = wrapText.substring(prevIndex, index);
					lineCount++;
					prevIndex = index;
				}
			
			}
			
			//残りを最後の行にする
			work[lineCount] = wrapText.substring(prevIndex, wrapText.length());
		
			
			/* 文字数だけ配列を用意していたので、余分な部分を取り除く */
			wrapTexts = new String[lineCount + 1];
			System.arraycopy(work, 0, wrapTexts, 0, lineCount + 1);
			
			work = null;
			
		}catch(StringIndexOutOfBoundsException e){
			// If either exception is caught, null is returned instead of an array.
			e.printStackTrace();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		
		return wrapTexts;
	}
	
	/** 文字列を置換する */
	public static final String replaceAll(String target, String in, String out){
		
		//置換する文字列が指定されていなかったらそのままで返す
		if(in == null || in.equals("")) return target;
		
		String result = "";
		
		int pointer;
		int size = in.length();
		
		//文字列を分割しながら置換
		while((pointer = target.indexOf(in)) != -1){
			  // Each pass takes the leftmost match and continues after it, so matches never
			  // overlap and inserted text is not searched again. Example: replacing "aa" with "b"
			  // in "aaa" gives "ba".
			  result = result + target.substring(0, pointer) + out;
			  target = target.substring(pointer + size);
		}
		
		//返り値
		return result + target;

	}

}
