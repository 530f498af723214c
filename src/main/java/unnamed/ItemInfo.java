/*
 * Holds one item's definition as public fields that ItemDatabase fills from the matching INI keys;
 * the constructor resets every field to the same zero or null defaults as the initializers.
 */
package unnamed;

public class ItemInfo
{

    public	int	id = 0;
    public	String	name = null; //名称
    public	String	description = null; //描述
    public	int	category = 0; //类别
    public	int	subCategory = 0; //子类别
    public	int	endure = 0; //耐久
    public	String	effect = null; //效果
    public	int	value = 0; //价值
    public	int	weight = 0; //重量
    public	int	space = 0; //占用空间
    public  int rarity=0;

    public ItemInfo()
    {
        id = 0;
        name = null;
        description = null;
        category = 0;
        subCategory = 0;

        endure = 0;
        effect = null;
        value = 0;
        weight = 0;
        space = 0;
        rarity=0;
    }

}
