/*
 * Builds the player's SaveableSprite in one of two ways: loadHero reads a fresh character from an
 * INI file, and loadSave rebuilds one from a byte record read field by field. Both size the
 * sprite's movement area from the current map: columns times tile width by rows times tile height.
 * MainCanvas.gameMap must therefore be set before either is called. loadHero fills the inventory
 * and equips items from the file, while loadSave leaves inventory and equipment to their own load
 * methods.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class CharacterLoader {

    public CharacterLoader() {
    }

    /**
     * mapname names the INI resource; every stat comes from one fixed section, and only the
     * partner names come from a second section.
     */
    public static SaveableSprite loadHero(String mapname) {
        IniFile ini = new IniFile(mapname);


        String section = "主角";
        int width = ini.getInt(section, "w");
        int height = ini.getInt(section, "h");
        String heroName = ini.getString(section, "picorigin");
        int picIndex = ini.getInt(section, "picindex");
        // The cast keeps only the low eight bits, so a speed of 200 in the file becomes -56.
        byte speed = (byte) ini.getInt(section, "speed");//移动速度
        Image image = ImageUtils.loadImage("/pic/" + heroName);


        int faceIndex = ini.getInt(section, "faceindex");
        SaveableSprite hero = new SaveableSprite(image, width, height,
                MainCanvas.gameMap.mapCols * MainCanvas.gameMap.tileWidth,
                MainCanvas.gameMap.mapRows * MainCanvas.gameMap.tileHeight,
                speed, faceIndex);

        hero.name = heroName;

        hero.label = ini.getString(section, "name");

        hero.id = ini.getInt(section, "id");
        hero.hp = ini.getInt(section, "hp");

        hero.maxHp = ini.getInt(section, "maxhp");

        hero.state = (byte) ini.getInt(section, "direction");

        hero.mp = ini.getInt(section, "mp");
        hero.maxMp = ini.getInt(section, "maxmp");

        hero.attack = ini.getInt(section, "att");
        hero.defense = ini.getInt(section, "def");

        hero.level = ini.getInt(section, "level");
        hero.exp = ini.getInt(section, "exp");
        hero.money = ini.getInt(section, "money");
        hero.expBase = ini.getInt(section, "levelexp");

        hero.picIndex = picIndex;

        // Only exactly 1 shows the sprite; any other value, such as 0 or 2, hides it.
        if (ini.getInt(section, "visible") == 1) {
            hero.setVisible(true);
        } else {
            hero.setVisible(false);
        }

        int itemsId[];
        // The items key holds a list of item ids; each parsed id is passed to addItem in list
        // order, once per occurrence.
        itemsId = ArrayUtil.parseIntList(ini.getString(section, "items"));
        for (int i = 0; i < itemsId.length; i++) {
            hero.inventory.addItem(itemsId[i]);
        }

        int weapon = ini.getInt(section, "weapon");
        int magicitem = ini.getInt(section, "magicitem");

        // An id of 0 means the slot is left empty and equip is not called.
        if (weapon != 0) {
            hero.equipment.equip(weapon, hero);
        }

        if (magicitem != 0) {
            hero.equipment.equip(magicitem, hero);
        }


        // 同伴名字
        section = "同伴列表";
        int num = ini.getInt(section, "partnernum");
        // Partner names are read by position, entries 0 to partnernum-1 of the partner section; a
        // count of 0 leaves partnerNames as the constructor set it.
        if (num != 0) {
            hero.partnerNames = new String[num];
            for (int i = 0; i < num; i++) {
                hero.partnerNames[i] = ini.getStringAt(section, i);
            }
        }


        // The section variable now names the partner section, so the skill list names the hero
        // section again explicitly.
        hero.skillIds = ArrayUtil.parseIntList(ini.getString("主角", "skill"));
        ini = null;

        return hero;
    }

    /**
     * Returns null when the record is missing, when the map is not yet set, or when reading
     * throws, for example an EOFException from a record shorter than the layout below.
     */
    public static SaveableSprite loadSave(String storename, String dataname) {

        byte[] data = RecordStoreUtil.loadRecord(storename, dataname);
        if (data == null) {
            return null;
        }

        ByteArrayInputStream is = null;
        DataInputStream dis = null;

        try {
            is = new ByteArrayInputStream(data);
            dis = new DataInputStream(is);

            // The read order is the record layout: name, direction and speed bytes, id, label,
            // fourteen ints from level to expBase, then position, visibility, partner names and
            // skill ids. Nothing marks field boundaries, so the writer must use exactly this
            // order.
            String heroName = dis.readUTF();

            //依次载入主角的各项属性
            byte dir = dis.readByte();
            byte speed = dis.readByte();

            int id = dis.readInt();
            String label = dis.readUTF();

            int level = dis.readInt();

            int exp = dis.readInt();

            int width = dis.readInt();
            int height = dis.readInt();

            int hp = dis.readInt();

            int maxHp = dis.readInt();
            int mp = dis.readInt();
            int maxMp = dis.readInt();

            int attack = dis.readInt();
            int defense = dis.readInt();
            int money = dis.readInt();
            int faceIndex = dis.readInt();

            int picIndex = dis.readInt();
            int expBase = dis.readInt();

            Image image = ImageUtils.loadImage("/pic/" + heroName);

            // The image is already loaded here, but without a map there is no bound for the
            // sprite, so nothing is built.
            if (MainCanvas.gameMap == null) {
                System.out.println("地图还未初始化!");
                return null;
            }

            SaveableSprite hero =
                    new SaveableSprite(image, width,
                            height,
                            MainCanvas.gameMap.mapCols * MainCanvas.gameMap.tileWidth,
                            MainCanvas.gameMap.mapRows * MainCanvas.gameMap.tileHeight,
                            speed,
                            faceIndex);

            hero.name = heroName;
            hero.state = dir;
            hero.speed = speed;

            hero.id = id;
            hero.label = label;

            hero.level = level;
            hero.exp = exp;

            hero.hp = hp;
            hero.maxHp = maxHp;

            hero.mp = mp;
            hero.maxMp = maxMp;

            hero.attack = attack;
            hero.defense = defense;

            hero.money = money;
            hero.faceIndex = faceIndex;
            hero.picIndex = picIndex;
            hero.expBase = expBase;

            int x = dis.readInt();
            int y = dis.readInt();
            hero.setState(dir);

            hero.setVisible(dis.readBoolean());

            hero.setPosition(x,y);

            //载入同伴名字
            int num = dis.readInt();
            // A count of 0 leaves partnerNames, and below skillIds, as the constructor set them.
            if (num != 0) {
                hero.partnerNames = null;
                hero.partnerNames = new String[num];
                for (int i = 0; i < num; i++) {
                    hero.partnerNames[i] = dis.readUTF();
                }
            }

            //载入技能
            num = dis.readInt();
            if (num != 0) {
                hero.skillIds = null;
                hero.skillIds = new int[num];
                for (int i = 0; i < num; i++) {
                    hero.skillIds[i] = dis.readInt();
                }
            }

            //装配道具
            hero.inventory.load();

            // Inventory and equipment are restored only after every field of the record has been
            // read and assigned; equipment is also given the hero.
            hero.equipment.load(hero);

            return hero;
        } catch (Exception e) {
            System.out.println(e.toString());
            return null;
        } finally {
            // Each stream is closed separately and a failed close is only printed, so it cannot
            // replace the hero or null already being returned.
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
