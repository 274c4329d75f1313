import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static int[] angleTable = {0, 8192, 16384, 180, 270, 8462, 16654, 90};
    public static ByteArrayInputStream dataStream;
    public static short[][] shortTable;
    public static short[][] shortGrid;
    public static byte[][] byteTable;
    public static AnimData[] sprites = null;
    public static AnimPlayer animPlayer = new AnimPlayer(null);
    public static Image[][] frameImages = null;
    public static Image[] images = null;
    public static Image[] images2 = null;
    public static byte[][] byteRows = null;
    public static int[][] actorStats = null;
    public static Graphics graphics2 = null;
    public static int coinCount2 = 0;
    public static int state = 0;
    public static boolean running = true;
    public static int cameraX2 = 0;
    public static int ammo = 0;
    public static int combo2 = 0;
    public static AnimPlayer cursorAnim = new AnimPlayer(null);
    public static int keyMask = 0;
    public static byte dir = 0;
    public static boolean gameOver = false;
    public static int bulletCount2 = 0;
    public static int selectedIndex = -1;
    public static int comboCount = 0;
    public static int comboTimer = 0;
    public static int cameraY2;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static byte energy = 2;
    public static int[][] floatPositions = null;
    public static byte[][] floatVelocities = null;
    public static byte[] bufA = null;
    public static byte[] bufB = null;
    public static byte ammo2 = 0;
    public static int currentScreen = -1;
    public static byte chapter = 0;
    public static byte[] commandBytes = null;
    public static int tileIndex;
    public static byte cursorMode = 0;
    public static Scene player = null;
    public static short cameraX = 0;
    public static short cameraY = 0;
    public static Scene[] enemies = null;
    public static Scene[] bullets = null;
    public static Scene[] particles = null;
    public static Scene[] hazards = null;
    public static Scene[] doors = null;
    public static Scene[] effects = null;
    public static Scene[] bullets2 = null;
    public static Scene[] spriteLists = null;
    public static byte[][] levelTiles2 = null;
    public static short[][][] animFrames = null;
    public static short[] frameData = null;
    public static byte[] hitCounts = null;
    public static Scene[] attackers = null;
    public static Image[][] backImages = null;
    public static AnimData[] animCache = null;
    public static Image[] iconImages = null;
    public static Image[] imageListB = null;
    public static byte[][] byteSheetsB = null;
    public static int[][] activeTileSizes = null;
    public static int[] intListA = null;
    public static int[] intListB = null;
    public static short[][][] oldLevelSprites = null;
    public static byte[][] byteSheetsC = null;
    public static int heldKeys;
    private static int keyHeldMask;
    private static int keyReleasedMask;
    public static byte[] directionCodes = new byte[]{0, 1, 2, 3, 4};
    public static byte gameState = 0;

    // Recomputes the gauge level from the energy value; true when it changed.
    public static final boolean levelChanged() {
        byte previousMode = cursorMode;
        // Energy 0–3, 4–6, 7–10, 11–14, 15–19 and 20 or more give levels 0 to 5. Negative energy
        // also gives level 0.
        if(energy < 4) {
            cursorMode = 0;
        } else if(energy < 7) {
            cursorMode = 1;
        } else if(energy < 11) {
            cursorMode = 2;
        } else if(energy < 15) {
            cursorMode = 3;
        } else if(energy < 20) {
            cursorMode = 4;
        } else {
            cursorMode = 5;
        }

        return previousMode != cursorMode;
    }

    public static final void decrementStage() {
        --energy;
        // Energy can go down to -6 while play continues. Reaching -7 sets gameState to 35 and
        // skips both the flag and the level update.
        if(energy < -6) {
            gameState = 35;
        } else {
            keyMask |= 2;
            // These values are the top of each lower band in levelChanged (3, 6, 10, 14, 19), so
            // cursorMode steps down exactly when energy falls across a band boundary. Change both
            // places together.
            if(energy == 3 || energy == 6 || energy == 10 || energy == 14 || energy == 19) {
                --cursorMode;
                setState(33);
            }

        }
    }

    public static final void drawProgressBar() {
        int offset = 0;
        graphics2.setClip(0, 0, 176, 208);
        graphics2.clipRect(3, 193, 59, 7);
        graphics2.setColor(0);
        graphics2.fillRect(3, 193, 58, 6);
        graphics2.setColor(10526880);
        graphics2.drawRect(3, 193, 58, 6);

        int segmentWidth;
        int segment;
        // Widths 3, 3, 4, 4, 5 and 6 add up to 25 cells, the most energy the bar can show.
        for(segmentWidth = segment = 0; segment < 6; ++segment) {
            int color;
            switch(segment) {
                case 0:
                    color = 16777215;
                    segmentWidth = 3;
                    break;
                case 1:
                    color = 16774567;
                    segmentWidth = 3;
                    break;
                case 2:
                    color = 16772452;
                    segmentWidth = 4;
                    break;
                case 3:
                    color = 16758285;
                    segmentWidth = 4;
                    break;
                case 4:
                    color = 16288063;
                    segmentWidth = 5;
                    break;
                case 5:
                    color = 16711680;
                    segmentWidth = 6;
                    break;
                default:
                    color = 0;
            }

            // The dark background covers the first energy + 6 segments. At -6 no segment is
            // shaded, at -1 five are, and from 0 up all six are.
            if(segment < energy + 6) {
                // Below zero the empty part of the bar blinks
                if(energy < 0) {
                    // The blink follows bit 2 of scrollX, so it toggles every 4 units of scrollX.
                    if(((scrollX) & 4) != 0) {
                        graphics2.setColor(16776960);
                    } else {
                        graphics2.setColor(0);
                    }
                } else {
                    graphics2.setColor(5263440);
                }

                // Cells are 2 px wide, and each segment is shifted one more pixel, which leaves a
                // 1 px gap between segments. The last segment starts at 19*2+2+5+3 = 48 and ends
                // at 60, inside the frame drawn from x 3.
                graphics2.fillRect(offset * 2 + 2 + segment + 3, 195, segmentWidth * 2, 3);
            }

            graphics2.setColor(color);

            // Lit cells count energy from the left. At energy 8, segments 0 and 1 are full (3+3
            // cells) and segment 2 has 2 cells lit.
            for(int cell = offset; cell < energy && cell < offset + segmentWidth; ++cell) {
                graphics2.fillRect(cell * 2 + 2 + segment + 3, 195, 2, 3);
            }

            offset += segmentWidth;
        }

    }

    public static final void addEnergy(int amount) {
        // One unit of amount is 16 in scrollX. Bit 4 of keyMask marks the change.
        scrollX += amount * 16;
        keyMask |= 4;
    }
    
    public static final void consumeEnergy(int amount) {
    	scrollX -= amount * 16;
    	// Spending more than is held stops at zero rather than going negative.
    	if(scrollX < 0) {
    		scrollX = 0;
    	}
    	keyMask |= 4;
    }
    public static final void addObject(byte type, int x, int y) {
        // At most six objects exist at once. Further calls are ignored.
        if(ammo2 < 6) {
            floatPositions[ammo2][0] = x < 114 ? x : 114;
            floatPositions[ammo2][1] = y < 178 ? y : 178;
            // Velocities point up and to the right. For x, 114 gives 30/29+2 = 3 and 0 gives 6.
            // For y, 178 gives -164/34-2 = -6 (Java truncates toward zero) and 0 gives -2. The
            // clamps above keep these within byte range.
            floatVelocities[ammo2][0] = (byte)((144 - floatPositions[ammo2][0]) / 29 + 2);
            floatVelocities[ammo2][1] = (byte)((14 - floatPositions[ammo2][1]) / 34 - 2);
            bufA[ammo2] = type;
            bufB[ammo2] = 8;
            ++ammo2;
        }

    }

    public static final void setState(int screen) {
        // If bit 256 is set, every bit above the low byte is cleared and all 8 low bits are set.
        if((keyMask & 256) == 256) {
            keyMask &= 255;
            keyMask |= 255;
        }

        // currentScreen still holds the previous screen here, so leaving screen 28 or 36 raises
        // all 8 low bits.
        if(currentScreen == 28 || currentScreen == 36) {
            keyMask |= 255;
        }

        currentScreen = screen;
        // drawBanner hides the message once scrollY is negative, so 8 restarts its display window.
        scrollY = 8;
        keyMask |= 8;
    }

    public static final void drawBanner(int backgroundColor) {
        // This clears bit 256 and every higher flag on each banner draw.
        keyMask &= 255;
        if(scrollY < 0) {
            currentScreen = -1;
        }

        if(currentScreen >= 0) {
            // Alternates between the message color and black while blinking
            if((scrollY + 1 & 2) == 2) {
                if(currentScreen != 28 && currentScreen != 36) {
                    switch(currentScreen) {
                        case 29:
                            graphics2.setColor(10855587);
                            break;
                        case 30:
                            graphics2.setColor(8703);
                            break;
                        case 31:
                            graphics2.setColor(16711805);
                            break;
                        case 32:
                            graphics2.setColor(12387261);
                            break;
                        case 33:
                            graphics2.setColor(16711680);
                            break;
                        case 34:
                        case 35:
                        case 37:
                            graphics2.setColor(16448000);
                            break;
                        case 38:
                            graphics2.setColor(16438528);
                            break;
                        case 39:
                            graphics2.setColor(16428800);
                            break;
                        case 40:
                            graphics2.setColor(16418304);
                            break;
                        case 41:
                            graphics2.setColor(16409600);
                            break;
                    }
                } else {
                    graphics2.setColor(16711680);
                }
            } else {
                graphics2.setColor(0);
            }

            graphics2.setClip(0, 0, 176, 208);
            graphics2.clipRect(63, 190, 114, 14);
            graphics2.fillRect(63, 190, 113, 12);
            cursorAnim.data = sprites[0];
            drawText(byteTable[currentScreen], 0, 118, 194, 3);
        } else {
            graphics2.setClip(0, 0, 176, 208);
            graphics2.clipRect(63, 190, 114, 14);
            graphics2.setColor(backgroundColor);
            graphics2.fillRect(63, 190, 113, 12);
        }

    }

    // Draws a dotted line from the player towards the camera target, with a moving highlight.
    public static final void drawRadar() {
        // Positions use fixed point with 8 fraction bits. The >> 8 at the fill converts back to
        // pixels.
        int x = (player.posX + player.offsets[0]) << 8;
        int y = (player.posY + player.offsets[1]) << 8;
        int angle = atan2Angle((cameraX << 8) - x, (cameraY << 8) - y);
        // Each step is the sine or cosine value times 16, in the same fixed-point scale as x and
        // y.
        int stepX = sine(angle) * 4096 >> 8;
        int stepY = cosine(angle) * 4096 >> 8;

        // Eleven dots are drawn. dir picks where the highlight sits: dots dir and dir+2 are 3x3,
        // and dot dir+1 is a 4x4 white dot.
        for(int dot = 0; dot < 11; ++dot) {
            x += stepX;
            y += stepY;
            int width;
            int height;
            if(dot != dir && dot != dir + 2) {
                if(dot == dir + 1) {
                    graphics2.setColor(16777215);
                    width = 4;
                    height = 4;
                    x -= 2;
                    y -= 2;
                } else {
                    graphics2.setColor(9575078);
                    width = 2;
                    height = 2;
                }
            } else {
                graphics2.setColor(16738303);
                width = 3;
                height = 3;
                x -= 3;
                y -= 3;
            }

            graphics2.fillRect(x >> 8, y >> 8, width, height);
        }

        graphics2.setColor(0);
        // The highlight advances only while running is set, and it wraps back to 0 after dot 10.
        if(running) {
            ++dir;
            if(dir == 11) {
                dir = 0;
            }
        }
    }

    public final void keyPressed(int keyCode) {
        keyHeldMask |= keyToFlag(keyCode);
    }

    /**
     * Auto-repeat is handled exactly like a fresh press.
     */
    public final void keyRepeated(int keyCode) {
        keyHeldMask |= keyToFlag(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // For a key whose bit is in heldKeys, release clears the held bit. For any other key the
        // release is only recorded in keyReleasedMask, and the held bit stays set.
        if((heldKeys & keyToFlag(keyCode)) != 0) {
            keyHeldMask &= ~keyToFlag(keyCode);
        } else {
            keyReleasedMask |= keyToFlag(keyCode);
        }
    }

    // Maps a key code to its bit in the key masks.
    private static int keyToFlag(int keyCode) {
        // Each known code has its own bit, so several keys can be combined in one mask. Codes
        // 48–57, 42 and 35 are the characters '0'–'9', '*' and '#'. Any other code gives 0 and
        // changes no mask.
        return keyCode == -1 ? 1 :
                keyCode == -2 ? 2 :
                        keyCode == -3 ? 4 :
                                keyCode == -4 ? 8 :
                                        keyCode == -5 ? 16 :
                                                keyCode == -6 ? 2097152 :
                                                        keyCode == -7 ? 4194304 :
                                                                keyCode == -10 ? 64 :
                                                                        keyCode == 49 ? 256 :
                                                                                keyCode == 50 ? 512 :
                                                                                        keyCode == 51 ? 1024 :
                                                                                                keyCode == 52 ? 2048 :
                                                                                                        keyCode == 53 ? 4096 :
                                                                                                                keyCode == 54 ? 8192 :
                                                                                                                        keyCode == 55 ? 16384 :
                                                                                                                                keyCode == 56 ? 32768 :
                                                                                                                                        keyCode == 57 ? 65536 :
                                                                                                                                                keyCode == 48 ? 131072 :
                                                                                                                                                        keyCode == 42 ? 262144 :
                                                                                                                                                                keyCode == 35 ? 524288 : 0;
    }

    public static final void loadFonts() {
        shortTable = new short[2][];
        shortGrid = new short[2][3];
        openArchive("/FONT.pak");
        skipToEntry(0);

        // Any exception ends loading silently, and fonts from that point on stay unset.
        try {
            for(int font = 0; font < 2; ++font) {
                // All 16-bit values in the file are little-endian, low byte first.
                short glyphCount = (short)((dataStream.read() & 255) | (dataStream.read() & 255) << 8);
                // The table is sized to the highest character code plus one, so a character code
                // indexes it directly.
                shortTable[font] = new short[(dataStream.read() & 255 | (dataStream.read() & 255) << 8) + 1];

                int index;
                for(index = 0; index < 3; ++index) {
                    shortGrid[font][index] = (short) ((dataStream.read() & 0xFF) | ((dataStream.read() & 0xFF) << 8));
                }

                for(index = 0; index < shortTable[font].length; ++index) {
                    // -1 marks character codes that have no glyph.
                    shortTable[font][index] = -1;
                }

                // Maps each character code to its glyph index
                for(index = 0; index < glyphCount; ++index) {
                    int code = (dataStream.read() & 255) | (dataStream.read() & 255) << 8;
                    shortTable[font][code] = (short)index;
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Loading is split into numbered steps 0 to 3 so the caller can run them one at a time. Step 3
     * builds the math tables.
     */
    public static final void loadStage(int step) {
        switch(step) {
            case 0:
                floatPositions = new int[6][2];
                floatVelocities = new byte[6][2];
                bufA = new byte[6];
                bufB = new byte[6];
                // Dropping these references before System.gc lets the images be reclaimed. The
                // frameImages[40..43] arrays themselves are kept with an empty first frame.
                frameImages[40][0] = null;
                frameImages[41][0] = null;
                frameImages[42][0] = null;
                frameImages[43][0] = null;

                for(int index = 0; index < 1; ++index) {
                    frameImages[26][index] = null;
                }

                if(sprites[26] != null) {
                    sprites[26].clear();
                }

                animPlayer.data = null;
                animPlayer.frame = null;
                System.gc();
                break;
            case 1:
                // This shares the same array as actorStats; it does not copy it.
                activeTileSizes = actorStats;
                loadLevel();
                break;
            case 2:
                if(spriteLists == null) {
                    spriteLists = new Scene[14];
                }

                if(bullets2 == null) {
                    bullets2 = new Scene[10];
                }

                int index;
                // Existing pools are reused. Every entry is deactivated and added to its list
                // again each time this step runs: lists 7 to 13, with 12 here.
                for(index = 0; index < 10; ++index) {
                    if(bullets2[index] == null) {
                        bullets2[index] = new Scene(5);
                    }

                    bullets2[index].active = false;
                    addToList(12, bullets2[index]);
                }

                if(enemies == null) {
                    enemies = new Scene[18];
                }

                for(index = 0; index < 18; ++index) {
                    if(enemies[index] == null) {
                        enemies[index] = new Scene(7);
                    }

                    enemies[index].active = false;
                    addToList(7, enemies[index]);
                }

                if(bullets == null) {
                    bullets = new Scene[12];
                }

                for(index = 0; index < 12; ++index) {
                    if(bullets[index] == null) {
                        bullets[index] = new Scene(5);
                    }

                    bullets[index].active = false;
                    addToList(8, bullets[index]);
                }

                if(particles == null) {
                    particles = new Scene[40];
                }

                for(index = 0; index < 40; ++index) {
                    if(particles[index] == null) {
                        particles[index] = new Scene(5);
                    }

                    particles[index].active = false;
                    addToList(9, particles[index]);
                }

                if(hazards == null) {
                    hazards = new Scene[16];
                }

                for(index = 0; index < 16; ++index) {
                    if(hazards[index] == null) {
                        hazards[index] = new Scene(2);
                    }

                    hazards[index].active = false;
                    addToList(10, hazards[index]);
                }

                if(doors == null) {
                    doors = new Scene[6];
                }

                for(index = 0; index < 6; ++index) {
                    if(doors[index] == null) {
                        doors[index] = new Scene(2);
                    }

                    doors[index].active = false;
                    addToList(11, doors[index]);
                }

                if(effects == null) {
                    effects = new Scene[10];
                }

                for(index = 0; index < 10; ++index) {
                    if(effects[index] == null) {
                        effects[index] = new Scene(15);
                    }

                    effects[index].active = false;
                    addToList(13, effects[index]);
                }

                // Keep the previous resources aside and start fresh tables
                int length = actorStats.length;
                iconImages = images;
                images = new Image[length];
                imageListB = images2;
                images2 = new Image[length];
                byteSheetsB = byteRows;
                byteRows = new byte[length][];
                backImages = frameImages;
                frameImages = new Image[44][];
                frameImages[0] = backImages[0];
                frameImages[29] = backImages[29];
                frameImages[41] = backImages[41];
                animCache = sprites;
                sprites = new AnimData[39];
                sprites[0] = animCache[0];
                sprites[29] = animCache[29];
                oldLevelSprites = animFrames;
                animFrames = new short[76][][];
                byteSheetsC = levelTiles2;
                levelTiles2 = new byte[76][];
                frameData = new short[6];
                hitCounts = new byte[6];
                attackers = new Scene[6];
                break;
            case 3:
                loadMathTables();
        }

    }

    // Runs one load command: the low 5 bits pick the resource kind, the next byte is its id.
    public static final void loadTile(int command) {
        // A command is two bytes. In the first byte, bits 0–4 give the kind (0–31) and bits 5–7
        // give extra. The second byte is a signed id.
        int kind = commandBytes[command * 2] & 31;
        byte id = commandBytes[command * 2 + 1];
        // Masking with 224 before the shift removes the byte's sign extension, so extra stays in
        // 0–7 even when the byte is negative.
        int extra = (commandBytes[command * 2] & 224) >> 5 & 31;
        switch (kind) {
            case 0:
                // tileIndex does not advance here. The following kind 1 command uses the same slot
                // and then advances it, so a tileset command must come before its tilemap command.
                intListA[tileIndex] = id;
                if(images[tileIndex] != null) {
                    break;
                }

                images[tileIndex] = loadImage("/TILESET.pak", id, 0, 0);
                break;
            case 1:
                intListB[tileIndex] = id;
                if(id != -1) {
                    if(byteRows[tileIndex] != null) {
                        // An already loaded map still advances the slot, which keeps later
                        // commands aligned.
                        ++tileIndex;
                        break;
                    }

                    loadSection("/TILEMAP.pak", tileIndex, id);
                    // The buffer is 192 px, 12 tiles, wide. Its height is read from
                    // actorStats[tileIndex][3] after loadSection has run.
                    images2[tileIndex] = Image.createImage(192, actorStats[tileIndex][3] * 16);
                } else {
                    // Without a map, the grid is the tileset image size in 16 px tiles. For
                    // example, a 192x64 image gives 12 by 4.
                    actorStats[tileIndex][2] = images[tileIndex].getWidth() / 16;
                    actorStats[tileIndex][3] = images[tileIndex].getHeight() / 16;
                    byteRows[tileIndex] = null;
                    images2[tileIndex] = null;
                }

                ++tileIndex;
                break;
            case 2:
                // Each id is loaded only once. Later commands for the same id reuse the loaded
                // data.
                if(sprites[id] != null) {
                    break;
                }

                sprites[id] = new AnimData();
                sprites[id].load(id);
                break;
            case 3:
                // frameImages[id] must already be allocated, or this throws.
                if(frameImages[id][0] != null) {
                    break;
                }
                if(id != 2 && id != 3 && id != 25) {
                    loadImageFrame("/SPRITE.pak", id, 0, 1, extra);
                } else {
                    // For ids 2, 3 and 25 the variant comes from directionCodes. When
                    // groupsOf6(chapter) is 5 or more, variant 0 is used.
                    if(groupsOf6(chapter) < directionCodes.length) {
                        frameImages[id][0] = loadImageFrame("/SPRITE.pak", id, directionCodes[groupsOf6(chapter)], 2, extra);
                    } else {
                        frameImages[id][0] = loadImageFrame("/SPRITE.pak", id, 0, 2, extra);
                    }
                }
                break;
            case 4:
                if(animFrames[id] != null) {
                    break;
                }

                loadScript(id);
        }

    }

}
