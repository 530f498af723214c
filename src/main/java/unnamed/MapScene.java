/*
 * Loads one map's tile layers, trigger table, player start and NPC sprites, and writes edited
 * triggers and NPCs back to record storage. The public loadMap reads the map's section of map.ini,
 * parses the binary map file into three TiledLayers, and takes the trigger table either from a
 * saved "hook" record or from the tail of that file. It then places the player and calls the
 * private loadMap(String), which builds npcs from an "npc" record or from the ini resource of the
 * same name. addTrigger, removeTriggerAt, spawnNpc and removeNpc change these arrays in memory,
 * and saveNpcs stores them so the next load of the same map picks them up. The five trigger arrays
 * are parallel, with one index per trigger, and their coordinates are held in pixels (tile index
 * times tile size). randomEnemy depends on enemyRate and enemyTypes, which loadMap sets.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Holds one map: three tile layers, the trigger table (triggerX, triggerY, triggerNames,
 * triggerKinds, triggerDirs) and, separately, the NPC sprites in npcs.
 */
public class MapScene {
    public MapScene(String mapName) {
        this.mapName = mapName;
    }

    /**
     * Rebuilds all map state for mapName. rolex and roley give the player's start tile, and a 0 in
     * either one means the map.ini value for that axis is used instead. The old layers, triggers
     * and sprites are dropped before the new tile image is loaded, so they can be collected first.
     * If player is null, its bounds and position are left as they are.
     */
    public void loadMap(String mapName, int rolex, int roley) {
        System.gc();
        this.mapName = mapName;
        byte[] content = null;
        byte[] scriptData = null;
        int n = 0;
        groundLayer = null;
        objectLayer = null;
        upperLayer = null;
        mode = 4;
        InputStream in_stream = null;
        DataInputStream in_data = null;
        triggerNames = null;
        triggerX = null;
        triggerY = null;
        triggerKinds = null;
        triggerDirs = null;
        npcs = (AnimatedSprite[]) null;
        IniFile inifile = new IniFile();
        inifile.loadResource("map.ini");
        // Every key read from inifile here comes from the section named after the map. enemyRate
        // is what randomEnemy later tests.
        enemyRate = inifile.getInt(mapName, "enemyrate");
        String strDat = inifile.getString(mapName, "mapdat");
        try {
            int[][][] layers = (int[][][]) null;
            in_stream = getClass().getResourceAsStream(
                    (new StringBuffer()).append("/dat/").append(strDat)
                            .toString());
            in_data = new DataInputStream(in_stream);
            // The resource length is not known in advance, so a first pass counts the bytes to
            // size the buffer, and the stream is then reopened for the real read.
            int numBytes = 0;
            try {
                while (in_data.read() != -1) {
                    numBytes++;
                }

            } catch (Exception readerr) {
                // A read error ends the count early, and numBytes keeps the bytes counted up to
                // that point.
                System.out.println(readerr.toString());
            }

            try {
                in_data.close();
                in_data = null;
                in_stream = null;
                in_stream = getClass().getResourceAsStream(
                        (new StringBuffer()).append("/dat/").append(strDat)
                                .toString());
                in_data = new DataInputStream(in_stream);
            } catch (Exception readerr) {
                System.out.println(readerr.toString());
            }

            // If the reopened stream holds fewer bytes than were counted, readFully throws, and
            // the catch below prints the error.
            content = new byte[numBytes];
            in_data.readFully(content);
            // The map file uses little-endian ints: cols, rows, tile width, tile height, fill
            // tile, layer count, then every cell. A 20x15 map with 3 layers has a 24-byte header
            // plus 3600 bytes of cells, so the trigger table starts at offset 3624.
            this.mapCols = ArrayUtil.readLittleEndianInt(content, n);
            n += 4;
            this.mapRows = ArrayUtil.readLittleEndianInt(content, n);
            n += 4;
            this.tileWidth = ArrayUtil.readLittleEndianInt(content, n);
            n += 4;
            this.tileHeight = ArrayUtil.readLittleEndianInt(content, n);
            n += 4;

            // The bounds are in pixels: a 20-column map with 16-pixel tiles gives maxX 320.
            if (this.player != null) {
                this.player.maxX = this.tileWidth * this.mapCols;
                this.player.maxY = this.tileHeight * this.mapRows;
            }
            this.mapPic = inifile.getString(mapName, "mappic");
            System.out.println((new StringBuffer()).append("before map img loaded: ").append(Runtime.getRuntime().freeMemory()).toString());
            // One tile image is shared by all three layers. Setting titleImg to null later drops
            // only this local reference, because each TiledLayer keeps its own.
            Image titleImg = ImageUtils.loadImage((new StringBuffer()).append("/pic/").append(this.mapPic).toString());
            System.out.println((new StringBuffer()).append("after map img loaded: ").append(Runtime.getRuntime().freeMemory()).toString());
            this.fillTile = ArrayUtil.readLittleEndianInt(content, n);
            n += 4;
            int mapLayers = ArrayUtil.readLittleEndianInt(content, n);
            n += 4;
            // The array is indexed [layer][column][row], but within each layer the file lists
            // cells row by row. Cell (i, j) of layer k is at byte 24 + 4 * (k * cols * rows + j *
            // cols + i). For layer 0, row 1, column 2 of a 20x15 map that is 24 + 4 * 22 = 112.
            layers = new int[mapLayers][this.mapCols][this.mapRows];
            for (int k = 0; k < mapLayers; k++) {
                for (int j = 0; j < this.mapRows; j++) {
                    for (int i = 0; i < this.mapCols; i++) {
                        layers[k][i][j] = ArrayUtil.readLittleEndianInt(content, n);
                        n += 4;
                    }
                }
            }
            this.groundLayer = new TiledLayer(this.mapCols, this.mapRows, titleImg, this.tileWidth, this.tileHeight);
            this.objectLayer = new TiledLayer(this.mapCols, this.mapRows, titleImg, this.tileWidth, this.tileHeight);
            this.upperLayer = new TiledLayer(this.mapCols, this.mapRows, titleImg, this.tileWidth, this.tileHeight);
            titleImg = null;
            System.gc();
            // The ground is filled first, and the layer-0 loop skips zero cells, so any ground
            // cell stored as 0 shows fillTile. Object and upper cells are copied as they are, and
            // 0 leaves a TiledLayer cell empty.
            this.groundLayer.fillCells(0, 0, this.mapCols, this.mapRows, this.fillTile);
            for (int k = 0; k < mapLayers; k++) {
                for (int j = 0; j < this.mapRows; j++) {
                    for (int i = 0; i < this.mapCols; i++) {
                        // Layer index 0 goes to ground, 1 to object and 2 to upper. Cells of any
                        // higher layer index are read but placed nowhere. If the file has fewer
                        // than three layers, the remaining TiledLayers keep their empty cells.
                        switch (k) {
                            case 0: // '\0'
                                if (layers[k][i][j] != 0) {
                                    this.groundLayer.setCell(i, j, layers[k][i][j]);
                                }
                                break;

                            case 1: // '\001'
                                this.objectLayer.setCell(i, j, layers[k][i][j]);
                                break;

                            case 2: // '\002'
                                this.upperLayer.setCell(i, j, layers[k][i][j]);
                                break;
                        }
                    }
                }
            }
            layers = (int[][][]) null;
        } catch (Exception readerr) {
            System.out.println(readerr.toString());
        } finally {
            try {
                if (in_data != null)
                    in_data.close();
                if (in_stream != null)
                    in_stream.close();
            } catch (Exception readerr) {
            }
        }
        System.gc();

        // A "hook" record for this map, written by saveNpcs, replaces the trigger table at the end
        // of the map file.
        byte[] script = RecordStoreUtil.loadRecord("hook", mapName);
        if (script == null) {
            // n must still point just past the layer cells. Entry layout: x tile, y tile, kind
            // byte, direction byte, name length, then UTF-16 name bytes.
            this.triggerCount = ArrayUtil.readLittleEndianInt(content, n);
            n += 4;
            this.triggerNames = new String[this.triggerCount];
            this.triggerX = new int[this.triggerCount];
            this.triggerY = new int[this.triggerCount];
            this.triggerKinds = new byte[this.triggerCount];
            this.triggerDirs = new byte[this.triggerCount];
            int j;
            for (int i = 0; i < this.triggerCount; i++) {
                // Tile indices become pixels here, so tile 5 with 16-pixel tiles is stored as 80.
                // saveNpcs divides by the tile size to write tiles back.
                this.triggerX[i] = ArrayUtil.readLittleEndianInt(content, n) * this.tileWidth;
                n += 4;
                this.triggerY[i] = ArrayUtil.readLittleEndianInt(content, n) * this.tileHeight;
                n += 4;
                this.triggerKinds[i] = content[n];
                n++;
                this.triggerDirs[i] = content[n];
                n++;
                // This is a byte count, not a character count, and that many bytes follow before
                // the next entry.
                j = ArrayUtil.readLittleEndianInt(content, n);
                n += 4;
                byte[] name = new byte[j];
                for (int k = 0; k < j; k++) {
                    name[k] = content[n];
                    n++;
                }
                this.triggerNames[i] = ArrayUtil.decodeUtf16(name);
                name = null;
            }
        } else {
            // The record is read with DataInputStream, so its ints are big-endian. This matches
            // the DataOutputStream in saveNpcs, while the map file itself is little-endian. The
            // field order is the same in both.
            ByteArrayInputStream bais = null;
            DataInputStream dis = null;
            try {
                bais = new ByteArrayInputStream(script);
                dis = new DataInputStream(bais);
                this.triggerCount = dis.readInt();
                this.triggerNames = new String[this.triggerCount];
                this.triggerX = new int[this.triggerCount];
                this.triggerY = new int[this.triggerCount];
                this.triggerKinds = new byte[this.triggerCount];
                this.triggerDirs = new byte[this.triggerCount];
                for (int i = 0; i < this.triggerCount; i++) {
                    this.triggerX[i] = dis.readInt() * this.tileWidth;
                    this.triggerY[i] = dis.readInt() * this.tileHeight;
                    this.triggerKinds[i] = dis.readByte();
                    this.triggerDirs[i] = dis.readByte();
                    int j = dis.readInt();
                    byte name[] = new byte[j];
                    for (int k = 0; k < j; k++)
                        name[k] = dis.readByte();

                    this.triggerNames[i] = ArrayUtil.decodeUtf16(name);
                    name = null;
                }

            } catch (Exception readerr) {
                // If the record ends early, the arrays keep their full triggerCount size, and
                // entries not yet read stay at 0 coordinates and null names.
                System.out.println(readerr.toString());
            } finally {
                if (dis != null)
                    try {
                        dis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                if (bais != null)
                    try {
                        bais.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }
        System.gc();
        // enemyTypes supplies the values that randomEnemy picks from.
        this.enemyTypes = ArrayUtil.parseIntList(inifile.getString(mapName, "enemytype"));
        if (this.player != null) {
            // tileX and tileY hold the player's tile x and y here, and are converted to pixels by
            // Draw.
            if (rolex == 0) {
                this.player.tileX = inifile.getInt(mapName, "rolex");
            } else {
                this.player.tileX = rolex;
            }
            if (roley == 0) {
                this.player.tileY = inifile.getInt(mapName, "roley");
            } else {
                this.player.tileY = roley;
            }
            // roledir is cast to a byte and used as the player's initial state, which setState
            // below applies.
            this.player.state = (byte) inifile.getInt(mapName, "roledir");
            // The Draw helpers turn the tile position into a pixel position and are given the
            // sprite itself as well. They need tileWidth and tileHeight from the header parsed
            // above.
            this.player.setPosition(Draw.spriteOffsetX(this.tileWidth, this.player, player.tileX),
                    Draw.spriteOffsetY(this.tileHeight, this.player, player.tileY));
            this.player.setState(this.player.state);
        }
        // The NPC file name must be read before inifile is dropped. The overload is called last
        // because NPC positions use this map's tile size.
        String strNpc = inifile.getString(mapName, "npcfile");
        inifile = (IniFile) null;
        loadMap(strNpc);
        content = null;
        scriptData = null;
        System.gc();
    }

    /**
     * x and y are tile indices and are stored in pixels. dir "全" (all) gives 0, "上" (up) 1, "下"
     * (down) 2, "左" (left) 3 and "右" (right) 4. Any other string also gives 0. triggerCount goes
     * up by one to match the grown arrays.
     */
    public void addTrigger(int x, int y, String name, byte kind, String dir) {
        this.triggerX = ArrayUtil.expandIntArray(this.triggerX, 1);
        this.triggerY = ArrayUtil.expandIntArray(this.triggerY, 1);
        this.triggerNames = ArrayUtil.expandStringArray(this.triggerNames, 1);
        this.triggerKinds = ArrayUtil.expandByteArray(this.triggerKinds, 1);
        int direction = 0;
        if (dir.equals("全")) {
            direction = 0;
        } else if (dir.equals("上")) {
            direction = 1;
        } else if (dir.equals("下")) {
            direction = 2;
        } else if (dir.equals("左")) {
            direction = 3;
        } else if (dir.equals("右")) {
            direction = 4;
        }
        this.triggerDirs = ArrayUtil.expandByteArray(this.triggerDirs, 1);
        this.triggerX[this.triggerX.length - 1] = x * this.tileWidth;
        this.triggerY[this.triggerY.length - 1] = y * this.tileHeight;
        this.triggerNames[this.triggerNames.length - 1] = name;
        this.triggerKinds[this.triggerKinds.length - 1] = kind;
        this.triggerDirs[this.triggerDirs.length - 1] = (byte) direction;
        this.triggerCount++;
    }

    /**
     * The tile position is turned into pixels and compared with the stored values. Only the first
     * matching trigger is removed, so two triggers on one tile need two calls. Returns false and
     * changes nothing when no trigger matches.
     */
    public boolean removeTriggerAt(int x, int y) {
        for (int i = 0; i < this.triggerCount; i++) {
            if (this.triggerX[i] == x * this.tileWidth && this.triggerY[i] == y * this.tileHeight) {
                this.triggerX = ArrayUtil.removeIntAt(this.triggerX, i);
                this.triggerY = ArrayUtil.removeIntAt(this.triggerY, i);
                this.triggerNames = ArrayUtil.removeStringAt(this.triggerNames, i);
                this.triggerKinds = ArrayUtil.removeByteAt(this.triggerKinds, i);
                this.triggerDirs = ArrayUtil.removeByteAt(this.triggerDirs, i);
                this.triggerCount--;
                return true;
            }
        }

        return false;
    }

    /**
     * Builds npcs from npcFile. A saved "npc" record of that name, written by saveNpcs, takes
     * priority, and the bundled resource is read only when no record loads. If npclist num is 0 or
     * less, npcs stays null.
     */
    private void loadMap(String npcFile) {
        this.npcs = null;
        System.gc();
        System.out.println((new StringBuffer()).append("before npc loaded:").append(Runtime.getRuntime().freeMemory()).toString());
        IniFile ini = new IniFile();
        if (!ini.loadRecord("npc", npcFile))
            ini.loadResource(npcFile);
        int numNpcs = ini.getInt("npclist", "num");
        //打开素材图片
        if (numNpcs > 0) {
            this.npcs = new AnimatedSprite[numNpcs];
            Image[] imgNpcs = (Image[]) null;
            Image titleImage = null;
            System.gc();
            System.out.println((new StringBuffer()).append("before npc img loaded: ").append(Runtime.getRuntime().freeMemory()).toString());
            // The "option" section names one sprite sheet, loaded once and shared by every NPC.
            // Each NPC's picindex picks its part of that sheet.
            titleImage = ImageUtils.loadImage((new StringBuffer()).append("/pic/").append(ini.getString("option", "picorigin")).toString());
            System.out.println((new StringBuffer()).append("after npc img loaded: ").append(Runtime.getRuntime().freeMemory()).toString());
            for (int i = 0; i < numNpcs; i++) {
                // The section name for the i-th NPC is taken from the npclist section by position.
                String section = ini.getStringAt("npclist", i);
                int w = ini.getInt(section, "w");
                int h = ini.getInt(section, "h");
                // Here the section's picorigin is only stored as the sprite's name, which saveNpcs
                // writes back. The image comes from the shared sheet, while spawnNpc loads its
                // image from this value.
                String picorigin = ini.getString(section, "picorigin");
                int picindex = ini.getInt(section, "picindex");
                int speed = ini.getInt(section, "speed");
                Image srcImage = ImageUtils.cropTile(titleImage,
                        1,
                        2,
                        192,
                        32,
                        picindex);
                int faceindex = ini.getInt(section, "faceindex");
                // Sprite bounds come from MainCanvas.gameMap's size, not from this instance.
                this.npcs[i] = new AnimatedSprite(srcImage, w, h, MainCanvas.gameMap.tileWidth * MainCanvas.gameMap.mapCols, MainCanvas.gameMap.tileHeight * MainCanvas.gameMap.mapRows, (byte) speed, faceindex);
                srcImage = null;
                this.npcs[i].name = picorigin;
                this.npcs[i].label = ini.getString(section, "name");
                this.npcs[i].id = ini.getInt(section, "id");
                this.npcs[i].hp = ini.getInt(section, "hp");
                this.npcs[i].maxHp = ini.getInt(section, "maxhp");
                this.npcs[i].state = (byte) ini.getInt(section, "direction");
                this.npcs[i].setState(this.npcs[i].state);
                this.npcs[i].mp = ini.getInt(section, "mp");
                this.npcs[i].maxMp = ini.getInt(section, "maxmp");
                this.npcs[i].attack = ini.getInt(section, "att");
                this.npcs[i].defense = ini.getInt(section, "def");
                this.npcs[i].picIndex = picindex;
                // tileX and tileY keep the tile position from the ini, and setPosition below turns
                // it into pixels with this map's tile size.
                this.npcs[i].tileX = ini.getInt(section, "x");
                this.npcs[i].tileY = ini.getInt(section, "y");
                if (ini.getInt(section, "visible") == 1) {
                    this.npcs[i].setVisible(true);
                } else {
                    this.npcs[i].setVisible(false);
                }
                this.npcs[i].setPosition(Draw.spriteOffsetX(this.tileWidth, this.npcs[i], this.npcs[i].tileX),
                        Draw.spriteOffsetY(this.tileHeight, this.npcs[i], this.npcs[i].tileY));
                // The gps value is kept as the sprite's script and written back unchanged by
                // saveNpcs.
                this.npcs[i].script = ini.getString(section, "gps");
                imgNpcs = null;
            }
            titleImage = null;
            imgNpcs = null;
        }
        System.gc();
        System.out.println((new StringBuffer()).append("after npc loaded:").append(Runtime.getRuntime().freeMemory()).toString());
    }

    /**
     * Adds one NPC taken from section npcMask of the ini resource zone, and loads its own sheet
     * from that section's picorigin. Nothing is added if an existing label equals npcMask. A new
     * sprite's label comes from the section's name key, so this check matches only when the two
     * values are the same. Passing -1 for x or y places the NPC at the tile given in the ini.
     */
    public void spawnNpc(String zone, String npcMask, int x, int y) {
        if (this.npcs != null) {
            for (int i = this.npcs.length - 1; i >= 0; i--) {
                if (npcMask.equals(this.npcs[i].label)) {
                    System.out.println("该人物已经存在！");
                    return;
                }
            }
            // The array grows by one, and the new last slot is filled below.
            AnimatedSprite[] rs = new AnimatedSprite[this.npcs.length + 1];
            System.arraycopy(this.npcs, 0, rs, 0, this.npcs.length);
            this.npcs = null;
            this.npcs = new AnimatedSprite[rs.length];
            System.arraycopy(rs, 0, this.npcs, 0, rs.length);
            rs = (AnimatedSprite[]) null;
        } else {
            // With no NPCs yet, the array starts with just the new one.
            this.npcs = new AnimatedSprite[1];
        }
        IniFile ini = new IniFile();
        ini.loadResource(zone);
        int w = ini.getInt(npcMask, "w");
        int h = ini.getInt(npcMask, "h");
        String picorigin = ini.getString(npcMask, "picorigin");
        int picindex = ini.getInt(npcMask, "picindex");
        int speed = ini.getInt(npcMask, "speed");
        Image titleImg = ImageUtils.loadImage((new StringBuffer()).append("/pic/").append(picorigin).toString());
        Image srcImage = ImageUtils.cropTile(titleImg,
                1,
                2,
                192,
                32,
                picindex);
        titleImg = null;
        System.gc();
        int faceindex = ini.getInt(npcMask, "faceindex");
        this.npcs[this.npcs.length - 1] = new AnimatedSprite(srcImage, w, h, MainCanvas.gameMap.tileWidth * MainCanvas.gameMap.mapCols, MainCanvas.gameMap.tileHeight * MainCanvas.gameMap.mapRows, (byte) speed, faceindex);
        srcImage = null;
        this.npcs[this.npcs.length - 1].name = picorigin;
        this.npcs[this.npcs.length - 1].label = ini.getString(npcMask, "name");
        this.npcs[this.npcs.length - 1].id = ini.getInt(npcMask, "id");
        this.npcs[this.npcs.length - 1].hp = ini.getInt(npcMask, "hp");
        this.npcs[this.npcs.length - 1].maxHp = ini.getInt(npcMask, "maxhp");
        this.npcs[this.npcs.length - 1].state = (byte) ini.getInt(npcMask, "direction");
        this.npcs[this.npcs.length - 1].setState(this.npcs[this.npcs.length - 1].state);
        this.npcs[this.npcs.length - 1].mp = ini.getInt(npcMask, "mp");
        this.npcs[this.npcs.length - 1].maxMp = ini.getInt(npcMask, "maxmp");
        this.npcs[this.npcs.length - 1].attack = ini.getInt(npcMask, "att");
        this.npcs[this.npcs.length - 1].defense = ini.getInt(npcMask, "def");
        this.npcs[this.npcs.length - 1].picIndex = picindex;
        this.npcs[this.npcs.length - 1].tileX = ini.getInt(npcMask, "x");
        this.npcs[this.npcs.length - 1].tileY = ini.getInt(npcMask, "y");
        if (ini.getInt(npcMask, "visible") == 1) {
            this.npcs[this.npcs.length - 1].setVisible(true);
        } else {
            this.npcs[this.npcs.length - 1].setVisible(false);
        }
        // If x or y is -1, the ini position is used for both axes. When x and y are given, tileX
        // and tileY still keep the ini values.
        if (x != -1 && y != -1) {
            this.npcs[this.npcs.length - 1].setPosition(Draw.spriteOffsetX(this.tileWidth, this.npcs[this.npcs.length - 1], x),
                    Draw.spriteOffsetY(this.tileHeight, this.npcs[this.npcs.length - 1], y));
        } else {
            this.npcs[this.npcs.length - 1].setPosition(Draw.spriteOffsetX(this.tileWidth, this.npcs[this.npcs.length - 1], this.npcs[this.npcs.length - 1].tileX),
                    Draw.spriteOffsetY(this.tileHeight, this.npcs[this.npcs.length - 1], this.npcs[this.npcs.length - 1].tileY));
        }
        this.npcs[this.npcs.length - 1].script = ini.getString(npcMask, "gps");
    }

    /**
     * index must be 0 to npcs.length - 1. Only the sprite array shrinks; the trigger table is
     * left as is.
     */
    public void removeNpc(int index) {
        AnimatedSprite[] rs = new AnimatedSprite[this.npcs.length - 1];
        // The elements before index keep their places, and those after it move down one. With
        // length 5 and index 2, elements 0 and 1 are copied, then 3 and 4 go to 2 and 3.
        System.arraycopy(this.npcs, 0, rs, 0, index);
        System.arraycopy(this.npcs, index + 1, rs, index, this.npcs.length - 1 - index);
        this.npcs = null;
        this.npcs = new AnimatedSprite[rs.length];
        System.arraycopy(rs, 0, this.npcs, 0, rs.length);
        rs = (AnimatedSprite[]) null;
    }

    /**
     * Writes the trigger table as the "hook" record that loadMap prefers, then rewrites the NPC
     * ini as an "npc" record.
     */
    public void saveNpcs() {
        byte[] bytes = null;
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        bos = new ByteArrayOutputStream();
        dos = new DataOutputStream(bos);
        String name;
        try {
            // Uses the same layout and byte order that loadMap reads from a "hook" record: the
            // count, then x tile, y tile, kind, direction, name length and name bytes for each
            // entry.
            dos.writeInt(this.triggerCount);
            for (int i = 0; i < this.triggerCount; i++) {
                // Pixels go back to tiles. Entries from addTrigger are exact multiples of the
                // tile size, so 80 / 16 gives tile 5 again.
                dos.writeInt(this.triggerX[i] / this.tileWidth);
                dos.writeInt(this.triggerY[i] / this.tileHeight);
                dos.writeByte(this.triggerKinds[i]);
                dos.writeByte(this.triggerDirs[i]);
                name = this.triggerNames[i];
                bytes = ArrayUtil.encodeUtf16(name);
                dos.writeInt(bytes.length);
                dos.write(bytes);
                bytes = null;
            }
            bytes = null;
        } catch (Exception writerr) {
            System.out.println(writerr.toString());
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }
            } catch (Exception writerr) {
                System.out.println(writerr.toString());
            }
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (Exception writerr) {
                System.out.println(writerr.toString());
            }
        }
        bytes = bos.toByteArray();
        // The record is stored under "hook" with the map name as key, which is the key loadMap
        // looks up.
        RecordStoreUtil.saveRecord("hook", this.mapName, RecordStoreUtil.encodeRecord(this.mapName, bytes));
        IniFile ini = new IniFile();
        ini.loadResource("map.ini");
        // Uses the same map.ini key as loadMap, so the saved "npc" record has the name that the
        // private loadMap tries first.
        String npcFile = ini.getString(this.mapName, "npcfile");
        ini.clear();
        if (this.npcs != null) {
            if (this.npcs.length != 0) {
                // The resource is read only to keep the shared sheet name. The ini is then cleared
                // and rebuilt, so removed NPCs leave no section behind.
                ini.loadResource(npcFile);
                name = ini.getString("option", "picorigin");
                ini.clear();
                ini.setString("option", "picorigin", name);
                ini.setInt("npclist", "num", this.npcs.length);
                for (int i = 0; i < this.npcs.length; i++) {
                    // Each NPC's label is both its npclist entry and its section name, so NPCs
                    // that share a label write to one section.
                    ini.setString("npclist", this.npcs[i].label, this.npcs[i].label);
                    ini.setString(this.npcs[i].label, "name", this.npcs[i].label);
                    ini.setInt(this.npcs[i].label, "id", this.npcs[i].id);
                    // Pixels back to tiles, e.g. getX() 160 with 16 px tiles gives 10.
                    ini.setInt(this.npcs[i].label, "x", this.npcs[i].getX() / this.tileWidth);
                    // The row of the sprite's bottom tile: y 100, height 32 and tileHeight 16 give
                    // 116 / 16 = 7.
                    ini.setInt(this.npcs[i].label, "y", (this.npcs[i].getY() + (this.npcs[i].getHeight() - this.tileHeight)) / this.tileHeight);
                    ini.setInt(this.npcs[i].label, "hp", this.npcs[i].hp);
                    ini.setInt(this.npcs[i].label, "maxhp", this.npcs[i].maxHp);
                    ini.setInt(this.npcs[i].label, "mp", this.npcs[i].mp);
                    ini.setInt(this.npcs[i].label, "maxmp", this.npcs[i].maxMp);
                    ini.setInt(this.npcs[i].label, "att", this.npcs[i].attack);
                    ini.setInt(this.npcs[i].label, "def", this.npcs[i].defense);
                    ini.setInt(this.npcs[i].label, "speed", this.npcs[i].speed);
                    ini.setInt(this.npcs[i].label, "picindex", this.npcs[i].picIndex);
                    ini.setInt(this.npcs[i].label, "w", this.npcs[i].getWidth());
                    ini.setInt(this.npcs[i].label, "h", this.npcs[i].getHeight());
                    if (this.npcs[i].isVisible())
                        ini.setInt(this.npcs[i].label, "visible", 1);
                    else
                        ini.setInt(this.npcs[i].label, "visible", 0);
                    ini.setInt(this.npcs[i].label, "faceindex", this.npcs[i].faceIndex);
                    ini.setString(this.npcs[i].label, "picorigin", this.npcs[i].name);
                    // The sprite's current state is saved as its direction, so it starts with that
                    // facing next time.
                    ini.setInt(this.npcs[i].label, "direction", this.npcs[i].state);
                    ini.setString(this.npcs[i].label, "gps", this.npcs[i].script);
                }
            } else {
                // With no NPCs, the resource keeps its contents and only num is set to 0, so the
                // private loadMap creates no sprites.
                ini.loadResource(npcFile);
                ini.setInt("npclist", "num", 0);
            }
        } else {
            ini.loadResource(npcFile);
            ini.setInt("npclist", "num", 0);
        }
        // Saving as a record means the next private loadMap reads it instead of the bundled
        // resource.
        ini.saveRecord("npc", npcFile);
    }

    /**
     * Returns the first index whose label equals name, or -1 when none matches or npcs is null.
     */
    public int indexOfNpc(String name) {
        if (this.npcs != null) {
            for (int i = 0; i < this.npcs.length; i++) {
                if (this.npcs[i].label.equals(name)) {
                    return i;
                }
            }
            return -1;
        } else return -1;
    }

    /**
     * Returns -1 when enemyRate is 0 or less, or when the roll falls in the middle band between
     * enemyRate and 100 - enemyRate. Otherwise it returns one entry of enemyTypes. For a roll from
     * 0 to 99 and an enemyRate of 10, rolls 0 to 9 and 91 to 99 produce an enemy. From 51 upward
     * the band is empty, so every roll produces one.
     */
    public int randomEnemy() {
        if (enemyRate <= 0)
            return -1;
        try {
            Thread.sleep(System.currentTimeMillis() % 9L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        //随机
        int rand = NumberUtil.randomInt(1009, 1) * 87 % 100;
        if (rand >= enemyRate && rand <= 100 - enemyRate)
            return -1;

        try {
            Thread.sleep(System.currentTimeMillis() * 79 % 7L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The index is taken modulo enemyTypes.length.
        return enemyTypes[NumberUtil.randomInt(4099, 1) * 53 % enemyTypes.length];
    }

    /**
     * The tile index shown on every ground cell whose layer-0 value is 0.
     */
    private int fillTile;
    public byte mode;
    public TiledLayer groundLayer;
    public TiledLayer objectLayer;
    public TiledLayer upperLayer;

    //地图名称
    public String mapName;
    //地图列数
    public int mapCols;
    //地图行数
    public int mapRows;
    //地图图块宽度
    public int tileWidth;
    //地图图块高度
    public int tileHeight;
    //怪物出现概率
    public int enemyRate;
    //怪物类型数组
    public int[] enemyTypes;
    //地图图片素材名称
    private String mapPic;
    //触发点数量
    public int triggerCount;
    //触发点脚本或地图名数组
    public String[] triggerNames;
    //触发点 x坐标数组
    public int[] triggerX;
    //触发点 y坐标数组
    public int[] triggerY;
    //触发点类型数组
    public byte[] triggerKinds;
    /**
     * Holds 0 to 4 as set by addTrigger (all, up, down, left, right). Values from the map file or
     * a record are kept as read.
     */
    public byte[] triggerDirs;

    /**
     * May be null. loadMap then skips the player's bounds and placement.
     */
    public SaveableSprite player;

    //NPC数组
    public AnimatedSprite[] npcs;
}
