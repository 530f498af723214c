package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

/**
 * The hero. name is the sheet file and the save key, label the shown name, speed2 the face index
 * and kind the actions per battle round. defense here is the combat stat; ActorSprite.defense stays
 * the tile row that map code sets. items are in inventory, worn pieces in equipment.
 */
public class SaveableSprite extends AnimatedSprite {
    public int mp;
    public int maxMp;
    public int attack;
    public int defense;
    public int money;
    /** The experience base: the next level comes at (level + 1) * 100 + expBase. */
    public int expBase;
    public int typeCode;
    /** The row of the hero's sheet (picindex). */
    public int color;
    public String[] names;
    public int[] ids;
    public Inventory inventory = new Inventory();
    public QuickSlots equipment = new QuickSlots();

    public SaveableSprite(Image image, int width, int height, int maxX, int maxY, byte kind, int faceIndex) {
        super(image, width, height, maxX, maxY, kind, faceIndex);
    }

    /**
     * True when a w x h box at the middle of the hero's bottom tile lies inside the trigger tile at
     * pixel (tx, ty).
     */
    public boolean checkTrigger(MapScene map, int x, int y, int w, int h, int tx, int ty) {
        int footX = x + getWidth() / 2 - w / 2;
        int footY = y + getHeight() - map.tileHeight / 2 - h / 2;
        return footX >= tx && footX + w <= tx + map.tileWidth && footY >= ty && footY + h <= ty + map.tileHeight;
    }

    public void triggerScript(String file) {
        MainCanvas.scripts.runScript(file, "", 0);
    }

    /**
     * Adds a learned skill once; false when the hero already has it.
     */
    public boolean addId(int skillId) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == skillId) {
                return false;
            }
        }
        ids = ArrayUtil.expandIntArray(ids, 1);
        ids[ids.length - 1] = skillId;
        return true;
    }

    /**
     * Writes the hero in the order CharacterLoader.loadSave reads it, keyed by name, then the
     * inventory and the equipment.
     */
    public void save(String store) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeUTF(name);
            dos.writeByte(state);
            dos.writeByte(kind);
            dos.writeInt(typeCode);
            dos.writeUTF(label);
            dos.writeInt(level);
            dos.writeInt(exp);
            dos.writeInt(getWidth());
            dos.writeInt(getHeight());
            dos.writeInt(hp);
            dos.writeInt(maxHp);
            dos.writeInt(mp);
            dos.writeInt(maxMp);
            dos.writeInt(attack);
            dos.writeInt(defense);
            dos.writeInt(money);
            dos.writeInt(speed2);
            dos.writeInt(color);
            dos.writeInt(expBase);
            dos.writeInt(getX());
            dos.writeInt(getY());
            dos.writeBoolean(isVisible());
            dos.writeInt(names == null ? 0 : names.length);
            for (int i = 0; names != null && i < names.length; i++) {
                dos.writeUTF(names[i]);
            }
            dos.writeInt(ids.length);
            for (int i = 0; i < ids.length; i++) {
                dos.writeInt(ids[i]);
            }
            dos.close();
        } catch (Exception e) {
            System.out.println(e.toString());
            return;
        }
        RecordStoreUtil.saveRecord(store, name, RecordStoreUtil.encodeRecord(name, bos.toByteArray()));
        inventory.save();
        equipment.save();
    }
}
