package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class CharacterLoader {

    public CharacterLoader() {
    }

    /**
     * Reads section "主角" of the map ini. The start position multiplies the map's start tile by
     * tile size, for example column 3 x 16 = 48, so gameMap must already be set.
     */
    public static SaveableSprite loadHero(String mapname) {
        IniFile ini = new IniFile(mapname);


        String section = "主角";
        int width = ini.getInt(section, "w");
        int height = ini.getInt(section, "h");
        String heroName = ini.getString(section, "picorigin");
        int heroColor = ini.getInt(section, "picindex");
        byte dx = (byte) ini.getInt(section, "speed");//移动速度
        Image image = ImageUtils.loadImage("/pic/" + heroName);


        int faceIndex = ini.getInt(section, "faceindex");
        SaveableSprite hero = new SaveableSprite(image, width, height,
                MainCanvas.gameMap.mapCols * MainCanvas.gameMap.tileWidth,
                MainCanvas.gameMap.mapRows * MainCanvas.gameMap.tileHeight,
                dx, faceIndex);

        hero.name = heroName;

        hero.label = ini.getString(section, "name");

        hero.typeCode = ini.getInt(section, "id");
        // ini keys are matched to fields by this listing, not by name. loadSave restores the same
        // fields from a record.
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

        hero.color = heroColor;

        // Only the value 1 makes the hero visible. A missing or other value hides it.
        if (ini.getInt(section, "visible") == 1) {
            hero.setVisible(true);
        } else {
            hero.setVisible(false);
        }

        int itemsId[];
        itemsId = ArrayUtil.parseIntList(ini.getString(section, "items"));
        for (int i = 0; i < itemsId.length; i++) {
            hero.inventory.addItem(itemsId[i]);
        }

        int weapon = ini.getInt(section, "weapon");
        int magicitem = ini.getInt(section, "magicitem");

        // An id of 0 means the slot is empty and nothing is equipped.
        if (weapon != 0) {
            hero.equipment.equip(weapon, hero);
        }

        if (magicitem != 0) {
            hero.equipment.equip(magicitem, hero);
        }


        // 同伴名字
        section = "同伴列表";
        int num = ini.getInt(section, "partnernum");
        // Partner names are read by their position within section 同伴列表.
        if (num != 0) {
            hero.names = new String[num];
            for (int i = 0; i < num; i++) {
                hero.names[i] = ini.getStringAt(section, i);
            }
        }


        hero.ids = ArrayUtil.parseIntList(ini.getString("主角", "skill"));
        ini = null;

        return hero;
    }

    /**
     * Returns null when the record is missing, when the map is not loaded yet, or when any read
     * throws.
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

            // Fields must be read in exactly the order and types they were written. Moving or
            // retyping one read shifts every later value.
            String heroName = dis.readUTF();

            //依次载入主角的各项属性
            byte dir = dis.readByte();
            byte kind = dis.readByte();

            int type = dis.readInt();
            String name = dis.readUTF();

            int slotIndex = dis.readInt();

            int state2 = dis.readInt();//exp

            int width = dis.readInt();
            int height = dis.readInt();

            int rank = dis.readInt();

            int level = dis.readInt();
            int score = dis.readInt();
            int timer = dis.readInt();

            int speedLimit = dis.readInt();
            int stepSize = dis.readInt();
            int targetIndex = dis.readInt();
            int owner = dis.readInt();

            int color = dis.readInt();
            int limit = dis.readInt();

            Image image = ImageUtils.loadImage("/pic/" + heroName);

            if (MainCanvas.gameMap == null) {
                System.out.println("地图还未初始化!");
                return null;
            }

            // kind and owner fill the constructor slots that loadHero fills with speed and
            // faceindex.
            SaveableSprite hero =
                    new SaveableSprite(image, width,
                            height,
                            MainCanvas.gameMap.mapCols * MainCanvas.gameMap.tileWidth,
                            MainCanvas.gameMap.mapRows * MainCanvas.gameMap.tileHeight,
                            kind,
                            owner);

            hero.name = heroName;
            hero.state = dir;
            hero.kind = kind;

            hero.typeCode = type;
            hero.label = name;

            hero.level = slotIndex;
            hero.exp = state2;

            hero.hp = rank;
            hero.maxHp = level;

            hero.mp = score;
            hero.maxMp = timer;

            hero.attack = speedLimit;
            hero.defense = stepSize;

            hero.money = targetIndex;
            hero.speed2 = owner;
            hero.color = color;
            hero.expBase = limit;

            // The saved position is read after the attribute block and replaces the map start
            // position given to the constructor.
            int x = dis.readInt();
            int y = dis.readInt();
            hero.setState(dir);

            hero.setVisible(dis.readBoolean());

            hero.setPosition(x,y);

            //载入同伴名字
            int num = dis.readInt();
            // A count of 0 leaves names, and below ids, as the constructor set them.
            if (num != 0) {
                hero.names = null;
                hero.names = new String[num];
                for (int i = 0; i < num; i++) {
                    hero.names[i] = dis.readUTF();
                }
            }

            //载入技能
            num = dis.readInt();
            if (num != 0) {
                hero.ids = null;
                hero.ids = new int[num];
                for (int i = 0; i < num; i++) {
                    hero.ids[i] = dis.readInt();
                }
            }

            //装配道具
            hero.inventory.load();

            hero.equipment.load(hero);

            return hero;
        } catch (Exception e) {
            System.out.println(e.toString());
            return null;
        } finally {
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
