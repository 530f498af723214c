/*
 * Keeps four equipment slots, each holding an item id or 0 for empty, and changes the hero's stats
 * as items go in and out. equip puts an item of category 1 into the slot for its subCategory. It
 * first calls toggle on any item already there, then adds the new item's bonus with
 * Inventory.applyItem. toggle empties a slot, takes the bonus back off with applyBonus and hands
 * the item to the player's inventory. If the inventory refuses it, the item goes back into the
 * slot. save and load store the slot ids as the "SideArm" record in the "IMS" store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class QuickSlots {
    /**
     * Slot index is the item's subCategory minus 1, so subCategory 1 to 4 map to slots 0 to 3.
     */
    private int[] slots;
    private final int slotCount;

    public QuickSlots() {
        slotCount = 4;
        this.slots = new int[4];
        for (int i = 0; i < 4; i++) {
            slots[i] = 0;
        }
    }

    //装备
    public boolean equip(int id, SaveableSprite player) {
        // Only category 1 items can be equipped. Any other category returns false with no change.
        ItemInfo item = ItemDatabase.getItem(id);
        if (item.category == 1) {
            // An occupied slot is passed to toggle first, so the old item's bonus is subtracted
            // before the new id takes its place. When the store cannot take the old item, toggle
            // puts it back and nothing is equipped.
            if (this.slots[item.subCategory - 1] != 0) {
                //卸载原有装备
                if (toggle(this.slots[item.subCategory - 1], player) == 2) {
                    return false;
                }
            }
            this.slots[item.subCategory - 1] = id;
            Inventory.applyItem(id, player);
            return true;
        } else {
            return false;
        }
    }

    //反向卸载装备
    public static void applyBonus(int id, SaveableSprite player) {
        ItemInfo item = ItemDatabase.getItem(id);
        DelimitedList effect = new DelimitedList(item.effect, '|');
        int level = effect.getInt(0);
        int exp = effect.getInt(1);
        effect.getInt(2);
        int hp = effect.getInt(3);
        int mp = effect.getInt(4);
        int speed = effect.getInt(5);
        int money = effect.getInt(6);
        int attack = effect.getInt(7);
        int defense = effect.getInt(8);
        int maxHp = effect.getInt(9);
        int maxMp = effect.getInt(10);
        // Each field is subtracted from one player field, e.g. "5|0|0|3" takes 5 from level
        // and 3 from hp.
        player.level -= level;
        player.exp -= exp;
        player.hp -= hp;
        player.mp -= mp;
        player.speed -= speed;
        player.money -= money;
        player.attack -= attack;
        player.defense -= defense;
        player.maxHp -= maxHp;
        player.maxMp -= maxMp;
    }

    /**
     * index is a slot index from 0 to 3. An empty slot shows "无" (none).
     */
    public String nameOf(int index) {
        int id = slotAt(index);
        return (id > 0) ? ItemDatabase.getItem(id).name : "无";
    }

    /**
     * Writes the slot count and then each id as big-endian ints. It returns false only when
     * writing fails, and nothing is stored in that case.
     */
    public boolean save() {
        byte[] buf = null;
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        bos = new ByteArrayOutputStream();
        dos = new DataOutputStream(bos);
        try {
            dos.writeInt(this.slots.length);
            for (int i = 0; i < this.slots.length; i++) {
                dos.writeInt(this.slots[i]);
            }
            // The bytes are taken before the streams are closed in finally.
            buf = bos.toByteArray();
        } catch (Exception writerr) {
            System.out.println(writerr.toString());
            return false;
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception ex) {
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception ex) {
                }
            }
        }

        String bagName = "IMS";
        String recordName = "SideArm";
        RecordStoreUtil.saveRecord(bagName, recordName, RecordStoreUtil.encodeRecord(recordName, buf));
        return true;
    }

    /**
     * Puts each stored id back in its slot. The bonuses are not applied again: the hero's saved
     * stats already hold them.
     */
    public boolean load(SaveableSprite player) {
        String bagName = "IMS";
        String recordName = "SideArm";
        byte[] buf = null;
        buf = RecordStoreUtil.loadRecord(bagName, recordName);
        ByteArrayInputStream bit = new ByteArrayInputStream(buf);
        DataInputStream in = new DataInputStream(bit);
        try {
            // The count comes from the record, and the ids are put back in slot order.
            int length = in.readInt();
            for (int i = 0; i < length; i++) {
                this.slots[i] = in.readInt();
            }
            return true;
        } catch (Exception readerr) {
            System.out.println(readerr.toString());
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }
            if (bit != null) {
                try {
                    bit.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    public int slotAt(int index) {
        return this.slots[index];
    }

    /**
     * Returns 1 if id is in no slot, with nothing changed. Returns 0 when the item is taken out
     * and the inventory's addItem returns 0. Any other addItem result puts the item back in the
     * same slot, adds its bonus again and returns 2, which equip treats as a refusal.
     */
    public int toggle(int id, SaveableSprite player) {
        int index;
        for (index = 0; index < 4; index++) {
            if (this.slots[index] == id) {
                this.slots[index] = 0;
                applyBonus(id, player);
                break;
            }
        }
        // index reaches 4 only when the loop finished without a break.
        if (index >= 4) {
            return 1;
        }
        if (player.inventory.addItem(id) == 0) {
            return 0;
        }
        // index still points at the slot that was just emptied, so the item goes back to where it
        // was.
        this.slots[index] = id;
        Inventory.applyItem(id, player);
        return 2;
    }
}
