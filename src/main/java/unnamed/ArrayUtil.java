/*
 * Static helpers that grow, shrink or remove from arrays by copying into a new array, convert
 * between strings and little-endian UTF-16 bytes with a leading byte-order mark, split
 * '|'-delimited lists through DelimitedList, and read little-endian ints. None of them write to
 * the source array, so callers must keep the returned reference.
 */
package unnamed;

public class ArrayUtil {
  public ArrayUtil() {
  }

  public final static int[] expandIntArray(int[] source,int expandBy)
  {
     // Added slots keep the default value: 0 for int and byte, null for String.
     int[] newArray = new int[source.length + expandBy];
     System.arraycopy(source,0,newArray,0,source.length);
     return newArray;
  }

  public final static byte[] expandByteArray(byte[] source,int expandBy)
  {
     byte[] newArray = new byte[source.length + expandBy];
     System.arraycopy(source,0,newArray,0,source.length);
     return newArray;
  }

  public final static String[] expandStringArray(String[] source,int expandBy)
  {
     String[] newArray = new String[source.length + expandBy];
     System.arraycopy(source,0,newArray,0,source.length);
     return newArray;
  }

  public final static int[] truncateIntArray(int[] source, int truncateBy)
  {
     // Keeps the first length - truncateBy elements; for length 5 and truncateBy 2, indices 0 to 2
     // remain.
     int newArray[] = new int[source.length - truncateBy];
     System.arraycopy(source,0,newArray,0,source.length-truncateBy);
     return newArray;
  }


  public final static int[] removeIntAt(int[] source, int removeAt)
  {
      // Copies the elements before removeAt, then shifts the tail left by one; for length 5 and
      // removeAt 1, indices 0 and 2 to 4 land at 0 to 3.
      int newArray[] = new int[source.length-1];
      System.arraycopy(source, 0,newArray, 0, removeAt);
      System.arraycopy(source, removeAt + 1, newArray, removeAt,(source.length-1) - removeAt);

     return newArray;
  }


     public final static byte[] removeByteAt(byte[] source, int removeAt)
     {
         byte newArray[] = new byte[source.length-1];
         System.arraycopy(source, 0,newArray, 0, removeAt);
         System.arraycopy(source, removeAt + 1, newArray, removeAt,(source.length-1) - removeAt);
         return newArray;
      }

  public final static String[] removeStringAt(String[] source, int removeAt)
  {

      String newArray[] = new String[source.length-1];
      System.arraycopy(source, 0,newArray, 0, removeAt);
      System.arraycopy(source, removeAt + 1, newArray, removeAt,(source.length-1) - removeAt);
     return newArray;
  }

  public final static String decodeUtf16(byte[] aBytes)
  {
     StringBuffer sb = new StringBuffer("");
     int i=0; int v1=0; int v2=0;
     while(i < aBytes.length){
        // Bytes are read in pairs, low byte first, so the input needs an even length; 0x41 then
        // 0x00 gives 'A'. Negative bytes are shifted up by 256 to undo sign extension.
        v1 = aBytes[i++];
        if(v1<0){v1=v1+256;}
        v2 = aBytes[i++];
        if(v2<0){v2=v2+256;}
        sb.append((char)(v1 + (v2<<8)));
     }
     // The first decoded character is taken to be the byte-order mark written by encodeUtf16. An
     // empty array leaves nothing to delete, and deleteCharAt throws.
     sb.deleteCharAt(0); //remove the Unicode Byte Mark
     return sb.toString();
  }


  public final static byte[] encodeUtf16(String aString)
  {
     int strLen = aString.length();
     // Two bytes per character plus two for the mark; "AB" gives 6 bytes: FF FE 41 00 42 00.
     byte[] aBytes = new byte[(strLen + 1) << 1]; //+1 for the Unicode Byte Mark
     int n=0;
     //write the UTF16 Unicode character Byte Mark FFFE
     int charVal = 0xFEFF;
     aBytes[n++] = (byte)(charVal & 0xFF);
     aBytes[n++] = (byte)(charVal >> 8);

     //write the bytes of each char
     for (int i = 0; i < strLen; i++) {
        charVal = aString.charAt(i);
        aBytes[n++] = (byte)(charVal & 0xFF);
        aBytes[n++] = (byte)(charVal >> 8);
     }
     return aBytes;
  }






  public static int[] parseIntList(String rawVal) {
    // Each '|'-separated field is converted with DelimitedList.getInt, and the results keep the
    // field order.
    DelimitedList fields = new DelimitedList(rawVal, '|');
    int[] values = new int[fields.size()];

    for (int i = 0; i < fields.size(); i++) {
      values[i] = fields.getInt(i);
    }

    return values;
  }

  public static String[] parseStringList(String rawVal) {
    DelimitedList fields = new DelimitedList(rawVal, '|');
    String[] values = new String[fields.size()];
    for (int i = 0; i < fields.size(); i++) {
      values[i] = fields.getString(i);

    }
    return values;
  }

  public final static int readLittleEndianInt(byte[] source, int start)
  {
            byte buf[] = new byte[4];

            for (int i = 0; i < 4; i++)
            {
                buf[i] = source[start + i];
            }

             // Each byte is masked with 0xff before shifting so that sign extension cannot corrupt
             // the higher bytes; buf[0] is the lowest byte, so 01 00 00 00 gives 1.
             return ((buf[3] &0xff)<<24)+((buf[2] &0xff)<<16)+((buf[1] &0xff)<<8)+(buf[0] &0xff);
   }
}
