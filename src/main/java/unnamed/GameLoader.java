/*
 * Loads the game's packaged resources into static tables, then drives level loading, music
 * playback and saving to the record store. initAssets and loadGameData run at start-up: the config
 * stream sizes the sprite and image tables, texts and sprite records are read, sound bytes are
 * buffered, and fonts are bound to their glyph sprites. loadLevelStep loads the images a level
 * needs, one step at a time, then loads the level map and sets currentLevel, which
 * playCurrentSound and buildStatusText index with. Sounds play from the buffered bytes through one
 * open Player tracked by currentSound. Player progress, time strings and the extra save values are
 * written to and read from record stores, and each writer and its reader share one byte layout.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static, so data read by the instance loaders in loadGameData is seen by static
 * helpers such as loadImage and loadLevelStep.
 */
public class GameLoader implements GameConstants {
    public static boolean fastMode = false;
    public static boolean visibleFlag = true;
    public static boolean pausedFlag = false;
    /**
     * Six 24-bit colour values in 0xRRGGBB form, with no alpha byte.
     */
    public static int[] colorTable = {0xff0000, 0x1b60c7, 0x7d3d95, 0xc5e0eb, 0xf4fbab, 0xddefb3};
    public static final int[] levelCounts = { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    /**
     * Three keys, the same count as the saveStrings defaults.
     */
    public static final String[] saveKeys = {"XLMKZ_0", "XLMKZ_1", "XLMKZ_2"};
    static String mainTextBlock = "\u9752\u77f3\u5c0f\u7ec4\u51fa\u54c1++--\u9f99\u95e8\u5ba2\u6808--++\u5468\u95e8\u60e8\u906d\u8840\u6d17\uff0c\u53ea\u56e0\u795e\u5668\u6708\u5f71\u91cd\u73b0\u6c5f\u6e56\u3002\u5e78\u514d\u9047\u96be\u7684\u5468\u95e8\u72ec\u5b50\u62c5\u8d77\u590d\u4ec7\u91cd\u4efb\u72ec\u95ef\u6c5f\u6e56\uff0c\u662f\u8981\u9752\u6885\u7af9\u9a6c\u7684\u8c6a\u60c5\u4fa0\u5973\uff0c\u8fd8\u662f\u4e00\u89c1\u949f\u60c5\u7684\u5ba2\u6808\u8001\u677f\uff0c\u6211\u4eec\u62ed\u76ee\u4ee5\u5f85\u3002++";
    final static String[] textTable = { "\u5468\u95e8\u60e8\u906d\u8840\u6d17\uff0c\u53ea\u56e0\u795e\u5668\u6708\u5f71\u91cd\u73b0\u6c5f\u6e56\u3002\u5e78\u514d\u9047\u96be\u7684\u5468\u95e8\u72ec\u5b50\u62c5\u8d77\u590d\u4ec7\u91cd\u4efb\u72ec\u95ef\u6c5f\u6e56\uff0c\u662f\u8981\u9752\u6885\u7af9\u9a6c\u7684\u8c6a\u60c5\u4fa0\u5973\uff0c\u8fd8\u662f\u4e00\u89c1\u949f\u60c5\u7684\u5ba2\u6808\u8001\u677f\uff0c\u6211\u4eec\u62ed\u76ee\u4ee5\u5f85\u3002++\u64cd\u4f5c+\u65b9\u5411\u952e\u53ca2/4/6/8\u6570\u5b57\u952e\uff0c\u79fb\u52a8\u89d2\u8272\u3002+\u529f\u80fd\u952e\u53ca5\u952e\uff0c\u786e\u5b9a/\u9009\u4e2d/\u5bf9\u8bdd+\u5de6\u8f6f\u952e\uff0c\u4e3b\u83dc\u5355/\u9009\u4e2d+\u53f3\u8f6f\u952e\uff0c\u8fd4\u56de/\u53d6\u6d88+1\u952e\u53ef\u4fee\u70bc\u5185\u529f+7\u952e\u53ef\u67e5\u770b\u4efb\u52a1+9\u952e\u67e5\u770b\u5546\u57ce+*\u53f7\u952e\u5f00\u542f/\u5173\u95ed\u98de\u884c++",
                     "\u5173\u4e8e\u4ea7\u54c1++\u6e38\u620f\u540d\u79f0+\u65b0\u9f99\u95e8\u5ba2\u6808-\u7535\u5f71\u7248+\u6e38\u620f\u7248\u672c+V1.0.0++\u5185\u5bb9\u63d0\u4f9b\u5546+Bluestone Team+\u8fdc\u5c71\u6570\u7801\u9752\u77f3\u5c0f\u7ec4+\u5ba2\u670d\u90ae\u7bb1+service@bluestone.example+\u5ba2\u670d\u7535\u8bdd+0000-00000000++"
    };

    /**
     * Must run before units are spawned or keys are read, since it creates the unit pool, the tile
     * buffer and the key bindings. The level-up panel fills the screen less a 3-pixel margin on
     * every side, so on a 240x320 screen it is 234x314 at (3,3).
     */
    public void initAssets() {
        this.splashImage = GameCanvas.loadImage("/res/splogo.png");
        this.logoImage = GameCanvas.loadImage("/res/lstudio.png");
        LevelUpInfo.panel = new TextPanel("", 3, 3, GameCanvas.screenWidth - 6, GameCanvas.screenHeight - 6, GameCanvas.font);

        // hitRegionSets is passed through resolveAnchors, which may change the shared static array.
        GameCanvas.resolveAnchors(hitRegionSets);
        TileMap.allocateBuffer(GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameObject.initPools(90, 10);

        // One unit for each slot of the pool created by initPools just above.
        for (int i = 0; i < GameObject.capacity; i++) {
            GameObject.enqueue(i, new BattleUnit());
        }
        // Row i of keyGroupCodes is bound as key group i, so group 0 gets {50, 16384}.
        for (int i = 0; i < keyGroupCodes.length; i++) {
            GameCanvas.setKeyGroup(i, keyGroupCodes[i]);
        }
    }

    /**
     * Any exception stops the remaining steps and is only printed, so a failed read leaves later
     * tables, such as fonts, unset.
     */
    public void loadGameData() {
        try {
            // Order matters: readConfig sizes sprites and images, readRecords fills sprites, and
            // only after that can fonts be linked to their glyph sets.
            readConfig();
            readTexts();
            readRecords();
            readSounds();

            for (int i = 0; i < fonts.length; i++) {
                // Each font takes the Sprite named by the first entry of its charMap, and that
                // sprite's image is loaded right away.
                fonts[i].setGlyphSet(sprites[fonts[i].charMap[0]]);
                loadImage(fonts[i].glyphSet.imageIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts are read with readByte, which is signed, so the stream must hold values from 0 to 127
     * for the arrays to be created. images starts with every slot null and is filled lazily by
     * loadImage.
     */
    public void readConfig() throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/cfg"));

        spriteCount = in.readByte();
        sprites = new Sprite[spriteCount];

        imageCount = in.readByte();
        images = new Image[imageCount];

        gridStride = in.readByte();
        // readBits is asked for imageCount*gridStride bits; for example 20 images with stride 11
        // need 220 bits.
        gridFlags = MathUtil.readBits(in, imageCount * gridStride);

        // The config stream is read in order: counts, grid bits, object table, math data, then
        // fonts. readRecords depends on spriteCount set here.
        GameObject.loadTable(in);
        MathUtil.load(in);
        readFonts(in);
        in.close();
    }

    /**
     * Stream layout: an unsigned 16-bit count, then for each text an unsigned 16-bit length
     * followed by that many 2-byte chars. Each length must fit charBuffer's 512 slots.
     */
    public void readTexts() throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/t"));

        int count = in.readShort() & 0xffff;

        texts = new String[count];

        for (int i = 0; i < count; i++) {
            int len = in.readShort() & 0xffff;

            for (int j = 0; j < len; j++) {
                charBuffer[j] = in.readChar();
            }
            // The String constructor copies the chars, so charBuffer can be reused for the next
            // text.
            texts[i] = new String(charBuffer, 0, len);
        }
        in.close();
    }

    /**
     * Requires readConfig first, since the loop bound and the sprites array come from it; each
     * Sprite.load consumes its own record from the shared stream in order.
     */
    public void readRecords() throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/a"));

        for (int i = 0; i < spriteCount; i++) {
            sprites[i] = new Sprite();
            sprites[i].load(in);
        }
        in.close();
    }

    /**
     * BitmapFont.read gets the sprites array while its slots are still empty, because readRecords
     * runs after readConfig; fonts are tied to their sprites later in loadGameData.
     */
    public static void readFonts(DataInputStream in) throws IOException {
        // The count is read as an unsigned byte. When it is zero, fonts is left unset, and the
        // loop in loadGameData then needs it to be non-null.
        int count = in.readByte() & 0xff;

        if (count > 0) {
            fonts = new BitmapFont[count];

            for (int i = 0; i < count; i++) {
                fonts[i] = BitmapFont.read(in, sprites);
            }
        }
    }

    /**
     * A slot is read from /res/i<index>.png only while it is null, so index 4 loads /res/i4.png
     * once and later calls reuse the cached Image.
     */
    public static void loadImage(int index) {
        if (images[index] == null) {
            images[index] = GameCanvas.loadImage(new StringBuffer().append("/res/i").append(index).append(".png").toString());
        }
    }

    /**
     * Drops the cached reference; the next loadImage for this index reads the file again.
     */
    public static void unloadImage(int index) {
        images[index] = null;
    }

    /**
     * Called with -1 to run the whole load at once, or with one step code at a time so a loading
     * screen can advance between calls; the return value is the code the step ended on.
     */
    public static int loadLevelStep(int levelId, int step) {
        try {
            if (step == -1) {
                // Each pass runs the step for i and then jumps to the index it returns plus one,
                // so a step can skip ahead; the loop ends once a step returns 110 or more, and
                // the last result is passed on, 111 for a failed load.
                int i = 0;
                // With imageCount 3: step 0 returns 9 and the increment gives 10, codes 10 to 12
                // return themselves, 13 loads the level and returns 110, the increment makes 111
                // and the loop stops, so 110 is returned.
                for (; i <= 110; i = loadLevelStep(levelId, i), i++) {}
                return i - 1;
            }
            if (step == 0) {
                BattleUnit.clearField();
                // Returning 9 makes the caller's increment land on 10, the first image code.
                return 9;
            }
            // Codes 10 to 9+imageCount ask for image code-10, which is loaded only when its grid
            // bit for levelId is set; the code is returned so the -1 loop carries on from it.
            if (step >= 10 && step < 10 + imageCount) {
                int index = step - 10;

                // gridFlags is a bit grid with gridStride bits per image; bit index*gridStride+levelId
                // says whether image index is used by that level. Example: stride 4, image 2, level 1
                // gives bit 9.
                if (MathUtil.testBit(gridFlags, index * gridStride + levelId)) {
                    loadImage(index);
                }
                return step;
            }
            // Codes 1 to 9 come back unchanged; only codes past the image range fall through to
            // load level levelId.
            if (step < 10 + imageCount) {
                return step;
            }
            // TileMap.loadLevel runs before currentLevel changes, so a load that throws leaves the
            // previous level number in place.
            TileMap.loadLevel(levelId);
            currentLevel = levelId;
        } catch (Exception e) {
            // A failure reports 111, past the last step, so the load is not started over; the
            // loading scene, which waits for exactly 110, stays where it is.
            return 111;
        }
        return 110;
    }

    /**
     * Stream layout: an unsigned 16-bit count, one int that is read and not used, then the sound
     * bytes back to back. Each sound's length comes from GameConstants.soundLengths, so that table
     * needs at least count entries matching the stream. Only byte arrays are filled here;
     * startSound creates the players.
     */
    public void readSounds() {
        try {
            // -1 marks that no player is active, which stopSound and startSound check.
            currentSound = -1;
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/snd"));
            int count = in.readShort() & 0xffff;

            players = new Player[count];
            soundData = new byte[count][];

            in.readInt();

            for (int i = 0; i < count; i++) {
                soundData[i] = new byte[GameConstants.soundLengths[i]];
                // readFully blocks until the whole array is filled and throws EOFException if the
                // stream ends first.
                in.readFully(soundData[i], 0, soundData[i].length);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A loopCount of -1 tells the MMAPI player to loop until stopped, which is what
     * playCurrentSound passes for scene music.
     */
    public static void playSound(int index, int loopCount) {
        startSound(index, false, loopCount);
    }

    public static void playCurrentSound() {
        // currentLevel begins at -1, so this check needs a level to be loaded first or indexing
        // fails. Levels beyond the table, or with a negative entry, have no music.
        if (currentLevel >= GameConstants.sceneSounds.length || GameConstants.sceneSounds[currentLevel] < 0) {
            return;
        }
        playSound(GameConstants.sceneSounds[currentLevel], -1);
    }

    /**
     * Nothing happens while soundOn is false, its default. The content type is chosen by index: 0
     * to 6 are handed to the player as MIDI, higher indexes as WMA.
     */
    public static void startSound(int index, boolean suppressIfSame, int loopCount) {
        if (!soundOn) {
            return;
        }
        try {
            if (index == currentSound && players[index] != null) {
                // 400 is Player.STARTED, so a sound already playing is left alone and a stopped
                // one is restarted with the new loop count.
                if (players[index].getState() != 400) {
                    players[index].setLoopCount(loopCount);
                    players[index].start();
                }
                return;
            }
            // The old player is stopped and then closed, so at most one Player holds device
            // resources at a time.
            stopSound();

            if (currentSound >= 0 && players[currentSound] != null) {
                players[currentSound].close();
                players[currentSound] = null;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(soundData[index]);

            players[index] = Manager.createPlayer(bais, (index <= 6) ? "audio/midi" : "audio/wma");
            players[index].realize();
            players[index].setLoopCount(loopCount);
            players[index].start();

            // currentSound is set only after start succeeds; the closed player is dropped above,
            // so a later request for it creates a new one.
            currentSound = index;
            bais.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops but does not close the current player, and currentSound stays set, so startSound can
     * restart the same sound without rebuilding it; errors from stop are ignored.
     */
    public static void stopSound() {
        if (currentSound < 0) {
            return;
        }
        try {
            players[currentSound].stop();
        } catch (Exception ex) {}
    }

    /**
     * filterType 0 to 3 match only that unitType, 4 matches types 0 and 2, 5 matches 1 and 3, 6
     * matches every type, and any other value matches none. Example: unitType 2 gives true with
     * filterType 4 and false with 5.
     */
    public boolean checkCategory(int unitType, int filterType) {
        switch (filterType) {
            case 0: return unitType == 0;
            case 1: return unitType == 1;
            case 2: return unitType == 2;
            case 3: return unitType == 3;
            case 4: return unitType == 0 || unitType == 2;
            case 5: return unitType == 1 || unitType == 3;
        }
        return (filterType == 6);
    }

    /**
     * itemTable holds 13 ints per item id; column 6 is compared with filter and column 9 is the
     * category handed to checkCategory. Id 0 is skipped and only ids with a positive count are
     * kept; id 3, for example, reads itemTable[45] and itemTable[48].
     */
    public void collectByType(BattleUnit battleUnit, int filter) {
        // A null unit returns at once and leaves selectedIds as it was.
        if (battleUnit == null)
            return;
        int unitType = battleUnit.typeId;
        int count = 0;

            // First pass: count matching entries
        for (int i = 1; i < BattleUnit.itemCounts.length; i++) {
            if (BattleUnit.itemCounts[i] > 0 &&
                GameTables.itemTable[i * 13 + 6] == filter &&
                checkCategory(unitType, GameTables.itemTable[i * 13 + 9])) {
                count++;
            }
        }

        // Counting first lets selectedIds be sized exactly; with no matches it becomes an empty
        // array, not null.
        selectedIds = new int[count];
        int idx = 0;

            // Second pass: collect matching ids
        for (int i = 1; i < BattleUnit.itemCounts.length; i++) {
            if (BattleUnit.itemCounts[i] > 0 &&
                GameTables.itemTable[i * 13 + 6] == filter &&
                checkCategory(unitType, GameTables.itemTable[i * 13 + 9])) {
                selectedIds[idx++] = i;
            }
        }
    }

    /**
     * stats[31] is the slot count and stats[32] onward hold item ids, so stats needs at least
     * 32+stats[31] entries. Unlike collectByType it stores record offsets, id times 13, so item 5
     * is stored as 65.
     */
    public void collectSlots(BattleUnit battleUnit) {
        if (battleUnit == null)
            return;
        int count = 0;

            // First pass: count slots whose record value is positive
        for (int i = 0; i < battleUnit.stats[31]; i++) {
            if (GameTables.itemTable[battleUnit.stats[32 + i] * 13] > 0) {
                count++;
            }
        }

        selectedIds = new int[count];
        int idx = 0;

            // Second pass: collect record offsets of those slots
        for (int i = 0; i < battleUnit.stats[31]; i++) {
            int recOffset = battleUnit.stats[32 + i] * 13;
            if (GameTables.itemTable[recOffset] > 0) {
                selectedIds[idx++] = recOffset;
            }
        }
    }

    /**
     * The store keeps one record: the first save adds it, which in a new store gets id 1, and
     * later saves overwrite record 1. The layout is one writeUTF string per saveStrings entry in
     * index order, read back the same way by loadTimeRecords. Errors while writing are dropped
     * without a message, and finally closes the store either way.
     */
    public static void saveTimeRecords() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("XLMKZTIMESAVE", true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);

            for (int i = 0; i < saveStrings.length; i++) {
                out.writeUTF(saveStrings[i]);
            }

            byte[] bytes = baos.toByteArray();

            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception ex1) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                store = null;
            }
        }
    }

    /**
     * An empty store returns early, leaving saveStrings as it was, and the finally block still
     * closes the store. Reads as many strings as saveStrings has slots.
     */
    public static void loadTimeRecords() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("XLMKZTIMESAVE", true);
            if (store.getNumRecords() == 0) {
                return;
            }

            byte[] bytes = store.getRecord(1);

            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream in = new DataInputStream(bais);

            for (int i = 0; i < saveStrings.length; i++) {
                saveStrings[i] = in.readUTF();
            }
        } catch (Exception ex) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                store = null;
            }
        }
    }

    /**
     * Each name gets its own store, the name followed by personstate. Per row i the layout is the
     * shorts of savedStats[i], pairs of train level and progress bytes, one extra progress byte
     * for column 4, a boolean and an int combo count; after all rows come blendEnabled,
     * trainPoints and the values of readSaveValues.
     */
    public static void loadPlayerState(String name) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(new StringBuffer().append(name).append("personstate").toString(), true);
            if (store.getNumRecords() == 0) {
                return;
            }

            byte[] bytes = store.getRecord(1);

            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream in = new DataInputStream(bais);

            // A read that fails part-way is swallowed and leaves the fields read so far already
            // changed.
            for (int i = 0; i < BattleUnit.savedStats.length; i++) {
                for (int j = 0; j < BattleUnit.savedStats[i].length; j++) {
                    // Values are stored in 16 bits, so only -32768 to 32767 come back unchanged.
                    BattleUnit.savedStats[i][j] = in.readShort();
                }
                for (int j = 0; j < BattleUnit.savedTrainLevels.length; j++) {
                    // The inner bound is the length of savedTrainLevels, not of row i, so each row
                    // must have at least that many entries; savePlayerState uses the same bound so
                    // the byte layout matches.
                    BattleUnit.savedTrainLevels[i][j] = in.readByte();
                    BattleUnit.savedTrainProgress[i][j] = in.readByte();
                }

                // Column 4 of savedTrainProgress is stored once more after the pair loop; this read
                // must stay in the same place as the matching write in savePlayerState.
                BattleUnit.savedTrainProgress[i][4] = in.readByte();

                BattleUnit.savedStatsSet[i] = in.readBoolean();
                BattleScreen.comboCounts[i] = in.readInt();
            }

            BattleScreen.blendEnabled = in.readBoolean();
            BattleUnit.trainPoints = in.readInt();
            readSaveValues(in);
        } catch (Exception ex) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                store = null;
            }
        }
    }

    /**
     * Writes every field in the order loadPlayerState reads them; any change here has to be made
     * there as well, or later fields are read from the wrong bytes.
     */
    public static void savePlayerState(String name) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(new StringBuffer().append(name).append("personstate").toString(), true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);

            for (int i = 0; i < BattleUnit.savedStats.length; i++) {
                for (int j = 0; j < BattleUnit.savedStats[i].length; j++) {
                    out.writeShort(BattleUnit.savedStats[i][j]);
                }
                for (int j = 0; j < BattleUnit.savedTrainLevels.length; j++) {
                    out.writeByte(BattleUnit.savedTrainLevels[i][j]);
                    out.writeByte(BattleUnit.savedTrainProgress[i][j]);
                }

                out.writeByte(BattleUnit.savedTrainProgress[i][4]);

                out.writeBoolean(BattleUnit.savedStatsSet[i]);
                out.writeInt(BattleScreen.comboCounts[i]);
            }

            out.writeBoolean(BattleScreen.blendEnabled);
            out.writeInt(BattleUnit.trainPoints);
            writeSaveValues(out);

            byte[] bytes = baos.toByteArray();

            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                store = null;
            }
        }
    }

    /**
     * Seven ints and one boolean, 29 bytes, in the fixed order readSaveValues reads back.
     */
    public static void writeSaveValues(DataOutputStream out) throws IOException {
        out.writeInt(saveValueH);
        out.writeInt(saveValueI);
        out.writeInt(saveValueJ);
        out.writeInt(saveValueK);
        out.writeInt(saveValueL);
        out.writeInt(saveValueM);
        out.writeInt(saveValueN);
        out.writeBoolean(saveFlag);
    }

    /**
     * Must read in exactly the order writeSaveValues writes; a stream that ends early throws
     * EOFException to the caller.
     */
    public static void readSaveValues(DataInputStream in) throws IOException {
        saveValueH = in.readInt();
        saveValueI = in.readInt();
        saveValueJ = in.readInt();
        saveValueK = in.readInt();
        saveValueL = in.readInt();
        saveValueM = in.readInt();
        saveValueN = in.readInt();
        saveFlag = in.readBoolean();
    }

    /**
     * The level comes from getStat(0) of getTeamUnit(0, 0) and is padded to two digits: 7 becomes
     * 07, 12 stays 12, and values above 99 keep all their digits. The time comes from
     * TextUtils.timestamp.
     */
    public static String buildStatusText() {
        String statusText = "";
        int unitLevel = BattleUnit.getTeamUnit(0, 0).getStat(0);

        String levelStr;

        if (unitLevel < 10) {
            levelStr = new StringBuffer().append("0").append(unitLevel).toString();
        } else {
            levelStr = new StringBuffer().append(unitLevel).toString();
        }
        statusText = new StringBuffer().append(statusText).append("\u7b49\u7ea7:").append(levelStr).toString();
        statusText = new StringBuffer().append(statusText).append("  \u65f6\u95f4:").append(TextUtils.timestamp()).toString();
        // A literal 't' is placed before the scene label; currentLevel must be a valid index into
        // sceneNames.
        statusText = new StringBuffer().append(statusText).append("t\u573a\u666f:").append(GameConstants.sceneNames[currentLevel]).toString();

        return statusText;
    }

    /**
     * Splits text into fixed-width chunks: charsPerLine is how many copies of one wide glyph fit
     * in the screen width minus 10 pixels, e.g. (176 - 10) / 12 = 13. The screen must leave room
     * for at least one glyph, or the division by charsPerLine throws.
     */
    public static String[] wrapText(String text) {
        int charsPerLine = (GameCanvas.screenWidth - 10) / GameCanvas.font.stringWidth("\u6e38");
        int lineIndex = 0;
        int len = 0;

        int i;

        // Characters 'r' and 'g' are left out of the count, so they do not add to the number of
        // lines.
        for (i = 0; i < text.length(); i++) {
            if (text.charAt(i) == 'r' || text.charAt(i) == 'g') {
                continue;
            }
            len++;
        }

        // Ceiling division: 26 counted characters at 13 per line give 2 lines, 27 give 3. Empty
        // text gives a zero-length array.
        if (len % charsPerLine == 0) {
            i = len / charsPerLine;
        } else {
            i = len / charsPerLine + 1;
        }

        String[] lines = new String[i];

        for (lineIndex = 0; lineIndex < lines.length; lineIndex++) {
            if (lineIndex < lines.length - 1) {
                // Every line but the last is a slice of charsPerLine characters of the raw text;
                // the last takes whatever remains.
                lines[lineIndex] = text.substring(lineIndex * charsPerLine, (lineIndex + 1) * charsPerLine);
            } else {
                lines[lineIndex] = text.substring(lineIndex * charsPerLine, text.length());
            }
        }
        return lines;
    }

    Image splashImage;
    Image logoImage;
    /**
     * Filled by readTexts and indexed by text id.
     */
    static String[] texts;
    /**
     * Scratch buffer for readTexts; its size caps one text at 512 chars.
     */
    static char[] charBuffer = new char[512];
    static int spriteCount;
    static Sprite[] sprites;
    static BitmapFont[] fonts;
    static int imageCount;
    static Image[] images;
    /**
     * One bit per image and level, tested by loadLevelStep at index*gridStride + levelId.
     */
    static int[] gridFlags;
    static int gridStride;
    /**
     * -1 until loadLevelStep finishes a load; playCurrentSound and buildStatusText index tables
     * with it.
     */
    static int currentLevel = -1;
    /**
     * False by default, which makes startSound return without playing.
     */
    static boolean soundOn;
    /**
     * One slot per sound; only the current sound's slot keeps an open Player, since startSound
     * closes and clears the previous one.
     */
    static Player[] players;
    static byte[][] soundData;
    static int currentSound;
    /**
     * Rebuilt by collectByType and collectSlots; it holds item ids from the first and record
     * offsets from the second.
     */
    public int[] selectedIds;
    static int actingMember;
    /**
     * Saved by saveTimeRecords; until loaded the entries hold the text "null", not null
     * references.
     */
    public static String[] saveStrings = {"null", "null", "null"};
    public static int saveSlot;
    public static int saveValueH;
    public static int saveValueI;
    public static int saveValueJ;
    public static int saveValueK;
    public static int saveValueL;
    public static int saveValueM;
    public static int saveValueN;
    /**
     * Written last by writeSaveValues, after the seven ints.
     */
    public static boolean saveFlag = true;

    /**
     * The first value of each row is a MIDP numeric key code: 50, 56, 52, 54 and 53 are the keys
     * 2, 8, 4, 6 and 5.
     */
    public static final int[][] keyGroupCodes = {
        {50, 16384}, 
        {56, 16385}, 
        {52, 16386}, 
        {54, 16387}, 
        {53, 16388}
    };

    /**
     * Each inner array is a run of six-value groups (the rows have 12, 18, 24, 6 and 12 values),
     * and the sixth value of every group lies between 16386 and 16390.
     */
    public static short[][] hitRegionSets = {{514, 0, -30, 30, 0, 16389, 4626, -30, -30, 0, 0, 16390}, {12850, -80, -50, -35, 0, 16386, 12850, 35, -50, 80, 0, 16387, 12850, -35, -50, 35, 0, 16388
}, {0, 0, 0, 50, 30, 16386, 4112, -50, 0, 0, 30, 16387, 514, 0, -30, 50, 0, 16389, 4626, -50, -30, 0, 0, 16390}, {514, 0, -30
, 30, 0, 16389}, {4626, -50, -30, 0, 0, 16390, 530, 0, -60, 0, 0, 16388}};

}
