/*
 * Loads every item definition from the IDB.INI resource into a static array and looks items up by
 * id. Ids run from 1 to the file's AMOUNT/TOTAL value, and each id lives in a section named by its
 * decimal number, so id 7 is section "7" and slot 6. init must run before getItem, and clearItems
 * empties the table until init runs again.
 */
package unnamed;

public class ItemDatabase
{
    private static int stage;
    private static String dataFile=null;

    private static ItemInfo items[];

    public static int readyCount = 0;
    public static int loadCount = 0;
    public static int errorCount = 0;

    public ItemDatabase()
    {

    }
    /**
     * 初始化数据,从配置文件加载到内存
     */
    public static void init()
    {
        stage=1;
        dataFile="IDB.INI";

        loadItems();
    }

    public static void clearItems(){
        items=null;
    }

    private static void loadItems(){
        IniFile ini=new IniFile();
        String section;
        ini.loadResource(dataFile);

        int total=0;
        total=ini.getInt("AMOUNT","TOTAL");

        // A total of 0 gives an empty table.
        items=new ItemInfo[total];

        for(int i=0;i<items.length;i++)
        {
            ItemInfo	item = new ItemInfo();
            section = String.valueOf(i+1);
            item.id = i+1;
            item.name	= ini.getString(section,"Name"); //名称
            item.description	= ini.getString(section,"Desc"); //描述
            item.category	= ini.getInt(section,"Cat"); //类别
            item.subCategory	= ini.getInt(section,"SubCat"); //子类别
            item.endure = ini.getInt(section,"Endure"); //耐久
            item.effect	= ini.getString(section,"Effect"); //效果
            item.value	= ini.getInt(section,"Value"); //价值
            item.weight	= ini.getInt(section,"Weight"); //重量
            item.space	= ini.getInt(section,"Space"); //占用空间
            item.rarity = ini.getInt(section,"Rare"); //稀有度

            items[i]=item;
        }

        ini.clear();
        ini=null;
    }

    public static ItemInfo getItem(int id){
        // Ids are 1-based: id 1 maps to slot 0, while 0 or anything above the total throws
        // ArrayIndexOutOfBoundsException.
        return items[id-1];
    }
}
