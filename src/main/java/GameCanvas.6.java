import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    // Nokia DirectGraphics flip and rotation values
    public static int[] transformTable = {0, 8192, 16384, 180, 270, 8462, 16654, 90};
    public static ByteArrayInputStream dataStream;
    public static short[][] shortTables;
    public static SpriteData[] commons = null;
    public static AnimPlayer animPlayer = new AnimPlayer(null);
    public static Image[][] underBitmapImages = null;
    public static Graphics workGraphics = null;
    public static Image[] sprites = null;
    public static Image[] images = null;
    public static byte[][] tiles = null;
    public static int[][] tileData = null;
    public static int stPack;
    public static int stageCount;
    public static int counter = 0;
    public static boolean active = true;
    // -1: the archive stream is closed after each entry; otherwise the running read offset
    public static int formations = 0;
    public static int[] sineTable = null;
    public static int[] cosineTable = null;
    public static int[] counters = null;
    public static int selectedIndex = -1;
    public static int originX = 0;
    public static int originY = 0;
    public static int areaWidth;
    public static int areaHeight;
    public static int cursorX = 0;
    public static int cursorY = 0;
    public static byte levelIndex = 0;
    public static byte[] commandBytes = null;
    public static short[][][] tile3 = null;
    public static short[][] instructions = null;
    public static short[][] tileSlots = null;
    public static short[][] paletteIds = null;
    public static int tileIndex;
    public static Scene player = null;
    public static Scene bossSprite = null;
    public static Scene laser = null;
    public static byte[][] cl = null;
    public static short[][][] ch = null;
    public static Image[][] underImages = null;
    public static SpriteData[] posY = null;
    public static Image[] animImages = null;
    public static Image[] bitmapImages = null;
    public static byte[][] bitmapData = null;
    public static int[][] bitmapData_data = null;
    public static int[] comJobIds = null;
    public static int[] actIds = null;
    public static short[][][] levelTiles3 = null;
    public static byte[][] levelTiles4 = null;
    // Byte sizes of the .pak archives, indexed as in pakIndexOf
    public static int[] fileCount = {41939, 16672, 377, 37581, 3103, 23527, 63486, 7270, 3341, 45130, 0};
    public static byte[][] pakData = new byte[10][];
    public static byte[] lowerLayer = {0, 1, 2, 3, 4};

    public static final void applyCommands() {
        int tmp1 = 0;
        // Commands are byte pairs (opcode, argument), and only the low five bits of the opcode
        // count. An odd trailing byte is ignored. Arguments are signed bytes, so those used as
        // indices must be 0..127.
        for (int index = 0; index < commandBytes.length / 2; index++) {
            switch (commandBytes[index * 2] & 31) {
                case 0: {
                    if (animImages == null)
                        continue;
                    byte id = commandBytes[index * 2 + 1];
                    // There is no break, so with duplicate ids the last match wins.
                    for (int i = 0; i < comJobIds.length; i++) {
                        if (id == comJobIds[i])
                            sprites[tileIndex] = animImages[i];
                    }
                    break;
                }

                case 1: {
                    if (bitmapData == null) {
                        // tileIndex advances once per type-1 command even when nothing is copied.
                        // This keeps type-0 commands addressing the slot the next type-1 command
                        // fills.
                        tileIndex++;
                        continue;
                    }
                    int id = commandBytes[index * 2 + 1];
                    // An id of -1 copies nothing but still uses up a tile slot.
                    if (id != -1) {
                        for (int i = 0; i < actIds.length; i++) {
                            if (id == actIds[i]) {
                                tiles[tileIndex] = bitmapData[i];
                                images[tileIndex] = bitmapImages[i];
                                tileData[tileIndex][2] = bitmapData_data[i][2];
                                tileData[tileIndex][3] = bitmapData_data[i][3];
                            }
                        }
                    }
                    tileIndex++;
                    break;
                }

                case 2: {
                    if (posY == null)
                        continue;
                    tmp1 = commandBytes[index * 2 + 1];
                    commons[tmp1] = posY[tmp1];
                    break;
                }

                case 3: {
                    if (underImages == null)
                        continue;
                    int id = commandBytes[index * 2 + 1];
                    // Ids 2, 3 and 25 go with player, laser and bossSprite. When this level's
                    // lowerLayer entry differs from the previous level's, the sprite's frame and
                    // the slot are cleared instead of copied. For level 0, or a group past the end
                    // of lowerLayer, the value used is 0.
                    if (id == 2 || id == 3 || id == 25) {
                        byte p1 = groupsOf6(levelIndex) < lowerLayer.length ? lowerLayer[groupsOf6(levelIndex)]
                                : 0;
                        byte p2 = levelIndex - 1 >= 0 && groupsOf6(levelIndex - 1) < lowerLayer.length
                                ? lowerLayer[groupsOf6(levelIndex - 1)]
                                : 0;
                        if (p1 != p2) {
                            if (id == 2) {
                                if (player != null && player.anim != null)
                                    player.anim.frame = null;
                            } else if (id == 3) {
                                if (laser != null && laser.anim != null)
                                    laser.anim.frame = null;
                            } else if (bossSprite != null && bossSprite.anim != null)
                                bossSprite.anim.frame = null;
                            underBitmapImages[id] = null;
                            continue;
                        }
                    }
                    // The row array is shared with underImages, not copied.
                    underBitmapImages[id] = underImages[id];
                    break;
                }

                case 4:
                    if (levelTiles3 == null)
                        continue;
                    int id = commandBytes[index * 2 + 1];
                    // Fills the same ch and cl slots that loadScript fills, but from tables
                    // already held.
                    ch[id] = levelTiles3[id];
                    cl[id] = levelTiles4[id];
                    break;
            }
        }
    }

    public static final Image loadImage(String name, int number, int frame, int flags) {
        return loadImageFrame(name, number, frame, flags, 0);
    }

    public static final Image loadImageFrame(String name, int number, int frame, int flags, int variant) {
        Image pixels = null;
        try {
            openArchive(name);
            if (formations == -1)
                skipToEntry(number);
            else
                seekToEntry(number);
            // Sizes are 16-bit little-endian and unsigned here, so bytes 0x34, 0x12 read as
            // 0x1234. Past the end, read() returns -1 and the mask turns it into 255, so truncated
            // data yields large sizes rather than an error.
            int header = dataStream.read() & 255 | (dataStream.read() & 255) << 8;
            int pixelLen = dataStream.read() & 255 | (dataStream.read() & 255) << 8;
            int frameLen = dataStream.read() & 255 | (dataStream.read() & 255) << 8;
            // The image bytes are laid out as header, then the chosen frame, then the pixel data.
            // The stream holds the pixel data before the frames, so the frame block is read last
            // into the middle gap.
            byte[] pixelData = new byte[header + frameLen + pixelLen];
            if (dataStream.read(pixelData, 0, header) != header)
                return null;
            if (dataStream.read(pixelData, header + frameLen, pixelLen) != pixelLen)
                return null;
            int frameCount = dataStream.read() & 255 | (dataStream.read() & 255) << 8;
            if (formations != -1)
                formations += header + pixelLen + frameLen * (frame + 1) + 8;
            // A frame equal to frameCount still passes this check.
            if (frameCount < frame)
                return null;
            if (frame != 0)
                dataStream.skip(frame * frameLen);
            if (dataStream.read(pixelData, header, frameLen) != frameLen)
                return null;
            pixels = Image.createImage(pixelData, 0, header + frameLen + pixelLen);
            // Bit 0 stores the image in underBitmapImages[number]; bit 1 then selects slot frame,
            // otherwise slot 0.
            if ((flags & 1) != 0 && (flags & 2) == 0) {
                for (int i = 0; i < 1; i++)
                    underBitmapImages[number][i] = pixels;
            } else if ((flags & 1) != 0 && (flags & 2) != 0)
                underBitmapImages[number][frame] = pixels;
        } catch (Exception e) {
            return null;
        }
        // Closing a ByteArrayInputStream has no effect; dropping the reference is what lets
        // System.gc() reclaim the archive bytes. An exception above returns before this point,
        // leaving the stream open.
        if (formations == -1) {
            try {
                if (dataStream != null)
                    dataStream.close();
                dataStream = null;
            } catch (Exception e) {
            }
            System.gc();
        }

        return pixels;
    }

    public static final void loadLevel() {
        openArchive("/LEVEL.pak");
        skipToEntry(levelIndex);
        try {
            int commandCount = dataStream.read();
            commandBytes = new byte[commandCount * 2];
            for (int i = 0; i < commandCount * 2; i++)
                commandBytes[i] = (byte) dataStream.read();
            // The cast to short turns values of 32768 and above negative. A negative count makes
            // the array allocation throw, the catch swallows it, and the level stays partly
            // loaded.
            stPack = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
            tileData = new int[stPack][];
            for (int i = 0; i < stPack; i++)
                tileData[i] = new int[11];
            stageCount = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
            tile3 = new short[stPack][][];
            for (int i = 0; i < stPack; i++) {
                short layerParam = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                short layerSize = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                // Only the layer whose index equals stageCount keeps its parameter in slot 7.
                // Every other layer keeps it in slot 8 and has 0 in slot 7.
                if (i == stageCount) {
                    tileData[i][7] = layerParam;
                    tileData[i][8] = 0;
                } else {
                    tileData[i][8] = layerParam;
                    tileData[i][7] = 0;
                }
                // For example, layerSize 20 gives 320.
                tileData[i][9] = layerSize * 16;
                short itemCount = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                tile3[i] = new short[itemCount][];
                for (int j = 0; j < itemCount; j++) {
                    tile3[i][j] = new short[3];
                    for (int k = 0; k < 3; k++)
                        tile3[i][j][k] = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                }

            }
            // stageCount must be below stPack; otherwise this throws and the catch skips
            // everything after it.
            setFocusLayerSpeed(tileData[stageCount][7]);
            short tileSlotCount = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
            tileSlots = new short[tileSlotCount][];
            for (int i = 0; i < tileSlotCount; i++) {
                tileSlots[i] = new short[8];
                for (int j = 0; j < 8; j++)
                    tileSlots[i][j] = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
            }

            short paletteCount = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
            paletteIds = new short[paletteCount][];
            for (int i = 0; i < paletteCount; i++) {
                paletteIds[i] = new short[4];
                for (int j = 0; j < 4; j++)
                    paletteIds[i][j] = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
            }

            short instructionCount = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
            instructions = new short[instructionCount][];
            for (int i = 0; i < instructionCount; i++) {
                short type = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                // Operand counts per type: 0 and 7 take 8, 2 takes 12, 3 takes 13, 4 takes 4, 5
                // takes 2, 6 takes 5, and 8 and 9 take 1. Element 0 holds the type. Any other type
                // leaves the entry null and consumes no operand bytes.
                switch (type) {
                    case 0:
                    case 7:
                        instructions[i] = new short[9];
                        instructions[i][0] = type;
                        for (int j = 1; j <= 8; j++)
                            instructions[i][j] = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                        break;

                    case 2:
                        instructions[i] = new short[13];
                        instructions[i][0] = type;
                        for (int j = 1; j <= 12; j++)
                            instructions[i][j] = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                        break;

                    case 4:
                        instructions[i] = new short[5];
                        instructions[i][0] = type;
                        for (int j = 1; j <= 4; j++)
                            instructions[i][j] = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                        break;

                    case 3:
                        instructions[i] = new short[14];
                        instructions[i][0] = type;
                        for (int j = 1; j <= 13; j++)
                            instructions[i][j] = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                        break;

                    case 5:
                        instructions[i] = new short[3];
                        instructions[i][0] = type;
                        for (int j = 1; j <= 2; j++)
                            instructions[i][j] = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                        break;

                    case 6:
                        instructions[i] = new short[6];
                        instructions[i][0] = type;
                        for (int j = 1; j <= 5; j++)
                            instructions[i][j] = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                        break;

                    case 8:
                    case 9:
                        instructions[i] = new short[2];
                        instructions[i][0] = type;
                        instructions[i][1] = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                        break;
                }

            }

        } catch (Exception e) {
        }
    }

    public static final void loadSection(String name, int number, int mode) {
        try {
            openArchive(name);
        } catch (Exception e) {
        }
        // number is the destination slot and mode is the archive entry. A failure to open the
        // archive is ignored.
        loadTileBitmap(number, mode);
    }

    public static final void loadTileBitmap(int target, int level) {
        skipToEntry(level);
        try {
            // The entry must begin with bytes 10, 16, 16, then two free bytes, then 16; otherwise
            // nothing is changed.
            if (dataStream.read() != 10)
                return;
            if (dataStream.read() != 16)
                return;
            if (dataStream.read() != 16)
                return;
            dataStream.read();
            dataStream.read();
            if (dataStream.read() != 16)
                return;
            short width = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
            short height = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
            // Width and height are stored before the allocation, so they stay set even if a
            // negative size makes the rest fail. For example, 40 by 30 gives 1200 one-byte cells.
            tileData[target][2] = width;
            tileData[target][3] = height;
            int size = width * height;
            byte[] data = new byte[size];
            tiles[target] = data;
            for (int i = 0; i < size; i++)
                tiles[target][i] = (byte) dataStream.read();

            return;
        } catch (Exception e) {
            return;
        }
    }

    public static final void loadScript(int index) {
        openArchive("/SCRIPT.pak");
        if (formations == -1)
            skipToEntry(index);
        else
            seekToEntry(index);
        try {
            short entryCount = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
            short[][] entries = new short[entryCount][];
            int total = 0;
            for (int i = 0; i < entryCount; i++) {
                entries[i] = new short[4];
                entries[i][0] = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                entries[i][1] = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                entries[i][2] = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                entries[i][3] = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                // Sums fields 1, 2 and 3 of every entry; field 0 is not part of the payload size.
                // Entries (x,10,4,6) and (y,5,0,1) give 20 + 6 = 26 bytes.
                total = (total += entries[i][1]) + entries[i][2] + entries[i][3];
            }

            byte[] bytes = new byte[total];
            for (int i = 0; i < total; i++)
                bytes[i] = (byte) dataStream.read();

            if (formations != -1)
                formations += 2 + entryCount * 8 + total;
            cl[index] = bytes;
            ch[index] = entries;
        } catch (Exception e) {
        }
        if (formations == -1) {
            try {
                if (dataStream != null)
                    dataStream.close();
                dataStream = null;
            } catch (Exception e) {
            }
            System.gc();
        }
    }

    public static final byte[][] loadText(int number) {
        byte[][] entries = null;
        openArchive("/TEXT.pak");
        skipToEntry(number);
        try {
            // On failure before this allocation the method returns null; after it, the array comes
            // back with the remaining entries null.
            short count = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
            entries = new byte[count][];
            for (int i = 0; i < count; i++) {
                short length = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                byte[] entry = new byte[length];
                for (int j = 0; j < length; j++)
                    entry[j] = (byte) dataStream.read();

                entries[i] = entry;
            }

        } catch (Exception e) {
        }
        return entries;
    }

    public static final void loadMathTables() {
        try {
            openArchive("/MATH.pak");
            skipToEntry(0);
            // Each table holds 257 four-byte little-endian ints, 1028 bytes. sine and cosine mask
            // the angle to 0..255, so entry 256 is never read through them.
            sineTable = new int[257];
            for (int i = 0; i < 257; i++)
                sineTable[i] = dataStream.read() & 255 | (dataStream.read() & 255) << 8
                        | (dataStream.read() & 255) << 16 | (dataStream.read() & 255) << 24;
            try {
                if (dataStream != null)
                    dataStream.close();
                dataStream = null;
            } catch (Exception e) {
            }
            // Overwrites the loaded value at index 128 after the read.
            sineTable[128] = -256;
            skipToEntry(1);
            cosineTable = new int[257];
            for (int i = 0; i < 257; i++)
                cosineTable[i] = dataStream.read() & 255 | (dataStream.read() & 255) << 8
                        | (dataStream.read() & 255) << 16 | (dataStream.read() & 255) << 24;
            try {
                if (dataStream != null)
                    dataStream.close();
                dataStream = null;
            } catch (Exception e) {
            }
            skipToEntry(2);
            counters = new int[257];
            for (int i = 0; i < 257; i++)
                counters[i] = dataStream.read() & 255 | (dataStream.read() & 255) << 8
                        | (dataStream.read() & 255) << 16 | (dataStream.read() & 255) << 24;
            try {
                if (dataStream != null)
                    dataStream.close();
                dataStream = null;
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    public static final void clearMathTables() {
        sineTable = null;
        cosineTable = null;
        counters = null;
    }

    public static final int sine(int angle) {
        return sineTable[angle & 255];
    }

    public static final int cosine(int angle) {
        return cosineTable[angle & 255];
    }

    public static final int angleCurve(int base, int amplitude, int arg) {
        // arg is the slope scaled by 256. At arg 256 (slope 1) the first branch gives base + 65536
        // / 1968 = base + 33. At arg 512 the second gives amplitude - 131072 / 6576 = amplitude -
        // 19. arg * arg * 6 fits in an int only below about 18918.
        return arg <= 256 ? base + (arg << 8) / (1536 + arg * arg * 432 / 65536)
                : amplitude - ((arg << 8) / (432 + arg * arg * 6 / 256));
    }

    // Angle of (dx, dy) on a 256-step circle
    public static final int atan2Angle(int dx, int dy) {
        // The quadrants map to 0..64 (dx and dy both positive), 64..128, 128..192 and 192..256.
        // The axes give 0, 64, 128 and 192, and (0,0) gives 0.
        if (dx > 0) {
            if (dy > 0)
                return angleCurve(0, 64, (dy << 8) / dx);
            if (dy == 0)
                return 0;
            // Returns 256 when dx exceeds 256 times -dy; sine and cosine mask that to 0.
            return 256 - angleCurve(0, 64, (-dy << 8) / dx);
        }
        if (dx == 0) {
            if (dy > 0)
                return 64;
            if (dy == 0)
                return 0;
            return 192;
        }
        if (dy > 0)
            return 128 - angleCurve(0, 64, (-dy << 8) / dx);
        if (dy == 0)
            return 128;
        return angleCurve(128, 192, (dy << 8) / dx);
    }

    public static final int pakIndexOf(String name) {
        // Compares references, so only the same literal or an interned string matches; a name
        // built at run time returns -1. The order must match fileCount.
        if (name == "/ANIM.pak")
            return 0;
        if (name == "/BGM_MID.pak")
            return 1;
        if (name == "/FONT.pak")
            return 2;
        if (name == "/LEVEL.pak")
            return 3;
        if (name == "/MATH.pak")
            return 4;
        if (name == "/SCRIPT.pak")
            return 5;
        if (name == "/SPRITE.pak")
            return 6;
        if (name == "/TEXT.pak")
            return 7;
        if (name == "/TILEMAP.pak")
            return 8;
        if (name == "/TILESET.pak")
            return 9;
        return -1;
    }

    public static final boolean readPakBytes(String name) {
        try {
            InputStream is = name.getClass().getResourceAsStream(name);
            int index = pakIndexOf(name);
            if (index != -1) {
                // Reads exactly fileCount[index] bytes, and a shorter resource fills the rest with
                // (byte) -1 without error. A missing resource throws and returns false. An unknown
                // name returns true with nothing stored.
                byte[] buf = new byte[fileCount[index]];
                for (int i = 0; i < fileCount[index]; i++)
                    buf[i] = (byte) is.read();

                pakData[index] = buf;
            }
            is.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

}
