/*
 * Holds one shop's name and item ID list, read from the section named by iniKey in Shop.INI when
 * the shop is constructed. findItemIds filters that list by category through ItemDatabase, keeping
 * list order and any repeated IDs. findItemNames turns those matches into names.
 */
package unnamed;

/** ショップ */
public class Shop {

	//----- 変数 -----//
	/** ショップ名 */
	public String name;
	
	/** アイテムＩＤの配列 */
	private int[] itemIds;
	
	//----- メソッド -----//
	
	/** ＩＮＩファイルからデータをロード */
	public void load(String iniKey){
		
		//ショップINIファイルからデータを読み込む
		IniFile iniFile = new IniFile();
		iniFile.loadResource("Shop.INI");
		this.name    = iniFile.getString(iniKey, "Name");
		// Items is parsed as a list of IDs. findItemIds needs itemIds to be set, which the
		// constructor ensures by calling load.
		this.itemIds = ArrayUtil.parseIntList(iniFile.getString(iniKey, "Items"));
		
	}
	
	/** コンストラクタ */
	public Shop(String iniKey){
		load(iniKey);
	}
	
	/** アイテムＩＤを種類(カテゴリ)でしぼり込み、配列でしめす */
	public int[] findItemIds(int categoryId, int subCategoryId){
		
		int[] matchIds = new int[1];//アイテムＩＤを入れる配列
		int count = 0; //カテゴリが一致する回数をカウント
		
		//カテゴリが一致するアイテムのＩＤを配列に入れる
		ItemInfo aTargetInfo = new ItemInfo();
		for(int index = 0; index < itemIds.length; index++){

			aTargetInfo = ItemDatabase.getItem( itemIds[index] );
			
			//種類(カテゴリ)のフィルタ:カテゴリが一致し、サブカテゴリが未指定(0)か一致する場合
			if( (aTargetInfo.category == categoryId) &&
				(subCategoryId == 0 || aTargetInfo.subCategory == subCategoryId)     ) {
				
				matchIds[count] = itemIds[index];
				// Each match is written at position count and the array then grows by one, so one
				// spare slot always follows the matches. The truncate call below is given 1 for
				// that slot.
				matchIds = ArrayUtil.expandIntArray(matchIds, 1);
				count++;
				
			}
		}
		
		matchIds = ArrayUtil.truncateIntArray(matchIds, 1);
		
		return matchIds;
	}

	public String[] findItemNames(int categoryId, int subCategoryId){
		
		//アイテムIDを取得しておく
		int[] matchIds = findItemIds(categoryId, subCategoryId);
		String[] names = new String[matchIds.length];
		
		//名称に変換
		for(int index = 0; index < matchIds.length; index++){
			names[index] = ItemDatabase.getItem(matchIds[index]).name;
		}
		
		return names;
	}
	
}
