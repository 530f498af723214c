/*
 * Adds the hero's progress to an animated sprite: level, experience, money, partners, learned
 * skills, an inventory and equipment slots. checkTrigger tests map triggers against the hero's
 * feet. triggerScript hands a script file to the shared MainCanvas runner. save writes the hero to
 * a record store, then has the inventory and equipment save themselves.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

/**
 * The hero. name is the sheet file and the save key, label the shown name and speed the actions
 * per battle round. items are in inventory, worn pieces in equipment.
 */
public class SaveableSprite extends AnimatedSprite {
    public int level;
    public int exp;
    public int money;
    /** The experience base: the next level comes at (level + 1) * 100 + expBase. */
    public int expBase;
    public String[] partnerNames;
    public int[] skillIds;
    public Inventory inventory = new Inventory();
    public QuickSlots equipment = new QuickSlots();

    public SaveableSprite(Image image, int width, int height, int maxX, int maxY, byte speed, int faceIndex) {
        super(image, width, height, maxX, maxY, speed, faceIndex);
    }

    /**
     * True when a w x h box at the middle of the hero's bottom tile lies inside the trigger tile at
     * pixel (tx, ty).
     */
    public boolean checkTrigger(MapScene map, int x, int y, int w, int h, int tx, int ty) {
        // The probe box is centered across the sprite and centered half a tile above its bottom,
        // the same foot point tileRowOf uses. For a 16x32 sprite at (64, 48), with w = h = 4 on
        // 16-pixel tiles: footX = 64 + 8 - 2 = 70 and footY = 48 + 32 - 8 - 2 = 70, inside the
        // tile at (64, 64).
        int footX = x + getWidth() / 2 - w / 2;
        int footY = y + getHeight() - map.tileHeight / 2 - h / 2;
        // The whole box must fit inside the tile, so a box wider or taller than a tile never
        // triggers.
        return footX >= tx && footX + w <= tx + map.tileWidth && footY >= ty && footY + h <= ty + map.tileHeight;
    }

    public void triggerScript(String file) {
        MainCanvas.scripts.runScript(file, "", 0);
    }

    /**
     * Adds a learned skill once; false when the hero already has it.
     */
    public boolean addSkill(int skillId) {
        // A linear scan for a duplicate. skillIds must be non-null, since its length is read
        // before anything is added.
        for (int i = 0; i < skillIds.length; i++) {
            if (skillIds[i] == skillId) {
                return false;
            }
        }
        // The new id goes into the last slot of the array that expandIntArray returns.
        skillIds = ArrayUtil.expandIntArray(skillIds, 1);
        skillIds[skillIds.length - 1] = skillId;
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
            // The order of these writes is the record format. Adding, removing or reordering a
            // write needs the same change where the record is read, or every later field is read
            // shifted.
            dos.writeUTF(name);
            dos.writeByte(state);
            dos.writeByte(speed);
            dos.writeInt(id);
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
            dos.writeInt(faceIndex);
            dos.writeInt(picIndex);
            dos.writeInt(expBase);
            dos.writeInt(getX());
            dos.writeInt(getY());
            dos.writeBoolean(isVisible());
            // A null partner list is written as count 0 with no names. The count always comes
            // before the names, so the reader knows how many strings follow.
            dos.writeInt(partnerNames == null ? 0 : partnerNames.length);
            for (int i = 0; partnerNames != null && i < partnerNames.length; i++) {
                dos.writeUTF(partnerNames[i]);
            }
            // skillIds must be non-null here as well.
            dos.writeInt(skillIds.length);
            for (int i = 0; i < skillIds.length; i++) {
                dos.writeInt(skillIds[i]);
            }
            dos.close();
        } catch (Exception e) {
            // A write failure is printed and the method returns before the record store is
            // touched, so none of the hero record, the inventory or the equipment is saved.
            System.out.println(e.toString());
            return;
        }
        // The record is stored under the hero's name after the bytes pass through encodeRecord
        // with that name. The inventory and equipment save only after this write.
        RecordStoreUtil.saveRecord(store, name, RecordStoreUtil.encodeRecord(name, bos.toByteArray()));
        inventory.save();
        equipment.save();
    }
}
