/*
 * Tracks held items as two parallel arrays: one of item IDs and one of how many of each ID are
 * held. A running total of units is capped at 100. addItem, removeAt and removeItem keep the two
 * arrays aligned index for index, and clear drops the ID array so the next add rebuilds both. The
 * category queries look up each held ID in ItemDatabase and return matches in holding order, so
 * findItemIds and findItemCounts called with the same filter line up entry for entry. save writes
 * the arrays into a record store entry, and load replays that entry through addItem, so the same
 * cap and merging rules apply when loading. applyItem is static and only adds an item's effect
 * values to a sprite's stats.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
*  持ち物管理
*/
public class Inventory {

	//----- 変数 -----//

	/** 道具のＩＤ */
        private int[] itemIds;
        
        /** アイテムの数： */
        private int[] counts;

        private int capacity;

		/** 道具を持てる量 */
		private int maxItemKinds = 100;
		/**
		 * Total units held across all IDs, not the number of distinct IDs: a second unit of an ID
		 * already held still raises it by one. addItem compares it with maxItemKinds (100) before
		 * accepting another unit, and removeAt lowers it by one per unit removed.
		 */
		private int itemCount;

        /** コンストラクタ */
        public Inventory(){
                capacity = 50;
                clear();
        }

        /** 道具を１つ追加する。持てない場合は1を返す */
        public int addItem(int addItemId) {
                // Returns 0 when the unit was taken, and also when the ID is 0, which is ignored
                // without any change. Returns 1 when the 100-unit total is already reached. The
                // first unit after construction or clear takes the null branch, which skips the
                // cap check; the total is 0 at that point, so the check could not fail.
                if( addItemId == 0 ) return 0;
                
                //道具配列がなかったら作る
                if( itemIds == null ) {
                        itemIds = new int[1];
                        counts     = new int[1];
                        itemCount = 1;
                        itemIds[0] = addItemId;
                        counts[0]  = 1;
                        
                        //持てる数に余裕があれば追加する
                } else if( itemCount < maxItemKinds ) {
                        itemCount++;
                        // The total is raised before the lookup, so this unit is counted whether
                        // it opens a new entry or adds to an existing one.
                        int index = indexOf( addItemId );
                        
                        //後ろに増やす
                        if( index == -1 ) {
                                // A new ID is appended: both arrays grow by one slot, and the new
                                // last slot gets the ID and a count of 1. Example: IDs [5,9] with
                                // counts [2,1]; adding 7 gives IDs [5,9,7] and counts [2,1,1].
                                // counts is indexed by itemIds.length because both arrays were
                                // just grown to the same length.
                                itemIds = ArrayUtil.expandIntArray(itemIds, 1);
                                counts = ArrayUtil.expandIntArray(counts,1);
                                itemIds[itemIds.length-1] = addItemId;
                                counts[itemIds.length-1]  = 1;                                
                                //既にある場合は数を増やす
                        } else {
                                // An ID already held only raises its count, so each ID appears at
                                // most once in itemIds.
                                counts[index]++;
                        }
                        
                        System.out.println("Item Added up to " + itemCount);
                } else {
                        return 1;
                }
                
                return 0;
        }
        
        /** 指定位置の道具を１つ減らす */
        public void removeAt(int index){
                
                // Takes away one unit at array position index, which must be a valid position in
                // both arrays. A count above 1 is lowered in place. The last unit removes the
                // entry from both arrays at the same position, so later entries shift down by one
                // and any positions obtained earlier from indexOf no longer point at the same IDs.
                if(counts[index] > 1){
                        counts[index]--;
                } else{
                        itemIds = ArrayUtil.removeIntAt(itemIds, index);
                        counts     = ArrayUtil.removeIntAt(counts,    index);
                }
                
                //削除されたら-1
                itemCount--;
                
                System.out.println("Delete Item "+index );
                
        }

        /** 番号の道具を削除する */
        public boolean removeItem(int removeItemId){
                // Removes a single unit of the given ID, not every unit. Returns false and changes
                // nothing when the ID is not held.
                boolean removed = false;
                
                int index = indexOf(removeItemId);
                
                //該当アイテムがある場合
                if (index != -1) {
                        
                        removeAt(index);
                        removed = true;
                }
                
                return removed;
        }

        /** リセット */
        public void clear(){
                // Only the ID array is dropped; counts keeps its old contents until the next
                // addItem, which rebuilds both arrays whenever itemIds is null. While itemIds is
                // null, every query treats the inventory as empty.
                itemIds = null;
                itemCount = 0;
        }

        /** アイテムを使用する与えるアイテムの値をセットするだけで大丈夫 */
        public static void applyItem(int itemId, SaveableSprite aTargetSprite){
                
                // effect is a '|'-separated list read by position, and field 2 is not read. Fields
                // 0 to 10 map to level, exp, (unused), hp, mp, speed, money, attack, defense, maxHp
                // and maxMp.
                ItemInfo aItemInfo = ItemDatabase.getItem(itemId);
                // The item is looked up by ID and its effect string is split on '|'. Each value
                // read below is added to the sprite as it is, so a negative value lowers that
                // stat.
                DelimitedList info = new DelimitedList(aItemInfo.effect, '|');
                
                int level_Change = info.getInt(0);
                int exp_Change    = info.getInt(1);

                int hp_Change      = info.getInt(3);
                int mp_Change     = info.getInt(4);
                int speed_Change      = info.getInt(5);
                int money_Change = info.getInt(6);
                int attack_Change  = info.getInt(7);
                
                int defense_Change  = info.getInt(8);
                int maxHp_Change       = info.getInt(9);
                int maxMp_Change     = info.getInt(10);

                aTargetSprite.level += level_Change;
                aTargetSprite.exp     += exp_Change;
                
                //上限値
                aTargetSprite.maxHp += maxHp_Change;
                aTargetSprite.maxMp += maxMp_Change;
                
                //hp は maxHp を超えないようにする
                aTargetSprite.hp += hp_Change;
                // Capped against maxHp as already changed above, so an item that raises both is
                // checked against the new maxHp. Nothing clamps values from below.
                if( aTargetSprite.hp > aTargetSprite.maxHp ) aTargetSprite.hp = aTargetSprite.maxHp;
                
                //mp は maxMp を超えないようにする
                aTargetSprite.mp += mp_Change;
                // Same order as for hp: maxMp has already been updated before mp is capped.
                if( aTargetSprite.mp > aTargetSprite.maxMp ) aTargetSprite.mp = aTargetSprite.maxMp;
                
                aTargetSprite.speed += speed_Change;
                aTargetSprite.money += money_Change;
                aTargetSprite.attack += attack_Change;
                
                aTargetSprite.defense += defense_Change;

        }
        
        
        /** 種類別の道具を表で見て出力 */
        public String[] getItemNames(int type, int sub){
                
                //アイテムＩＤを取得しておく
                int[] matchIds = findItemIds(type,sub);
                
                //アイテム名配列作る
                String[] names = new String[matchIds.length];
                
                //変換する
                for(int index = 0; index < matchIds.length; index++){
                        
                        // Names come back in the same order as the IDs from findItemIds, so entry
                        // i of the result names entry i there. An empty inventory or a category
                        // with no matches gives an empty array.
                        ItemInfo info = ItemDatabase.getItem(matchIds[index]);
                        names[index] = info.name;
                        
                }
                return names;
        }

        /** 持ち物を保存する　*/
        public boolean save(){
                
                // The record is one int with the number of entries, then an (ID, count) int pair
                // for each entry in array order. Example: IDs [5,9] with counts [2,1] are written
                // as the ints 2, 5, 2, 9, 1.
                byte[] invData = null;
                
                // With nothing held, a record of 0 entries replaces any earlier one.
                int kinds = (itemIds == null) ? 0 : itemIds.length;
                
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                
                try{
                        
                        dos.writeInt(kinds);
                        for (int index = 0; index < kinds; index++) {
                                dos.writeInt(itemIds[index]);
                                dos.writeInt(counts[index]);
                        }
                        
                        // The bytes are taken before the finally block closes the streams. A write
                        // failure returns false before anything is stored.
                        invData = baos.toByteArray();
                } catch (Exception e) {
                        System.out.println(e.toString());
                        return false;
                } finally {
                        
                        if( dos != null ){
                                try{
                                        dos.close();
                                } catch(Exception e) { }
                        }
                        if( baos != null ){
                                try{
                                        baos.close();
                                } catch(Exception e) { }
                        }
                }
                // The bytes pass through encodeRecord under the name ItemPack and are then written
                // to the IMS store. Nothing from saveRecord feeds the return value, so true only
                // reports that the bytes were built.
                RecordStoreUtil.saveRecord("IMS", "ItemPack", RecordStoreUtil.encodeRecord("ItemPack", invData));
                return true;
        }
        
        
        /** 道具のロード： 成功したら戻り値は true */
        public boolean load()
        {
                //持ち物
                byte[] invData = RecordStoreUtil.loadRecord("IMS", "ItemPack");
                // A missing record returns false and leaves the inventory as it was. Nothing is
                // cleared before loading, so loaded units are added on top of whatever is already
                // held.
                if( invData == null ) {
                        System.out.println("没有道具");
                        return false;
                }
                
                ByteArrayInputStream bais = new ByteArrayInputStream(invData);
                DataInputStream dis = new DataInputStream(bais);
                
                try {
                        // Each stored (ID, count) pair is replayed one unit at a time through
                        // addItem, which rebuilds the running total and merges repeated IDs.
                        // Example: the ints 1, 5, 3 call addItem(5) three times. The result of
                        // addItem is ignored, so units past the 100-unit cap are dropped without
                        // notice.
                        int loadCount = dis.readInt();
                        for (int i = 0; i < loadCount; i++) {
                                int itemId = dis.readInt();
                                int countOfItem = dis.readInt();
                                for (int j = 0; j < countOfItem; j++) {
                                        addItem(itemId);
                                }
                        }
                        
                } catch (Exception e) {
                        // A read failure, such as a record shorter than its stated count, returns
                        // false but keeps the units already added from earlier pairs.
                        System.out.println(e.toString());
                        return false;
                } finally {
                        if( dis != null ){
                                try{
                                        dis.close();
                                } catch(Exception e) { }
                        }
                        if( bais != null ){
                                try{
                                        bais.close();
                                } catch(Exception e) { }
                        }
                }
                return true;
                
        }
        
        /** カテゴリで絞り込んだ道具のＩＤ。道具がない場合は空の配列 */
        public int[] findItemIds(int categId, int subCategId){
                
                // Returns the held IDs whose category equals categId and whose subcategory equals
                // subCategId, in holding order. A subCategId of 0 accepts any subcategory.
                if( itemIds == null ) return new int[0];

                //一致したアイテムＩＤを入れる配列
                int[] matchIds = new int[1];
                int count = 0; //一致したアイテムの数
                
                //カテゴリが一致するアイテムのＩＤを配列に入れる
                
                
                ItemInfo aTargetInfo = new ItemInfo();
                for(int index = 0; index < itemIds.length; index++){
                        
                        aTargetInfo = ItemDatabase.getItem( itemIds[index] );

                        
                        //種類(カテゴリ)のフィルタ:カテゴリが一致し、サブカテゴリが未指定(0)か一致する場合
                        if( (aTargetInfo.category == categId) &&
                                (subCategId == 0 || aTargetInfo.subCategory == subCategId)     ) {
                                
                                // matchIds always has one spare slot past the last match: each
                                // match is written at position count, and the array then grows by
                                // one. Example: two matches leave count at 2 in a 3-slot array,
                                // and no matches leave only the spare slot.
                                matchIds[count] = itemIds[index];
                                matchIds = ArrayUtil.expandIntArray(matchIds, 1);
                                count++;
                                
                        }
                }
                
                // The 1 passed here corresponds to that single spare slot.
                matchIds = ArrayUtil.truncateIntArray(matchIds, 1);
                return matchIds;
        }
        
        
        /**
         * Runs the same filter over the same arrays in the same order as findItemIds, but collects
         * counts instead of IDs. With equal arguments, entry i here is the number held of entry i
         * there, and the array uses the same spare-slot scheme.
         */
        public int[] findItemCounts(int categId, int subCategId){
                
                if( itemIds == null ) return new int[0];
                
                //アイテムカウント配列を作る
                int[] matchCounts = new int[1];
                int count = 0; //カテゴリが一致する回数をカウント
                
                //カテゴリが一致するアイテムの数を配列に入れる
                ItemInfo aTargetInfo = new ItemInfo();
                for( int index = 0; index < itemIds.length; index++ ){
                        
                        aTargetInfo = ItemDatabase.getItem( itemIds[index] );
                        //種類(カテゴリ)
                        if( aTargetInfo.category == categId && (subCategId == 0 || aTargetInfo.subCategory == subCategId) ){
                                
                                matchCounts[count] = counts[index];
                                matchCounts = ArrayUtil.expandIntArray(matchCounts, 1);
                                count++;
                                
                        }
                }
                
                matchCounts = ArrayUtil.truncateIntArray(matchCounts, 1);
                
                return matchCounts;
        }
        
        /** アイテムの位置 */
        public int indexOf(int itemId){
                
                // A linear scan that returns the first position holding itemId. Returns -1 when
                // the ID is absent, or when nothing has been added since construction or clear.
                int index = -1;
                
                //道具がなければ見つからない
                if( itemIds == null ) return index;
                
                for( int i = 0; i < itemIds.length; i++ ){
                        //道具を比較して配列の場所を知らせる
                        if (itemIds[i] == itemId) {
                                index = i;
                                break;
                        }
                        
                }
                
                return index;
        }
        
        /** 道具の所持数 */
        public int getCount(int itemId) {
                // Returns 0 for any ID not held, including ID 0, which addItem never stores.
                int count = 0;
                int index = indexOf(itemId);
                if( index != -1 ) count = counts[index];
                return count;
        }
}
