import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static int[] angleTable = new int[]{ 0x0000, 0x2000, 0x4000, 0x00B4, 0x010E, 0x210E, 0x410E, 0x005A };
    public static ByteArrayInputStream resourceStream;
    public static short[][] mapLayers;
    public static short[][] mapTiles;
    public static byte[][] texts;
    public static AnimData[] sprites = null;
    public static AnimPlayer animPlayer = new AnimPlayer(null);
    public static Image[] images = null;
    public static int[][] actorStats = null;
    public static int loadStep;
    public static int playerSlot;
    public static boolean needsRedraw = false;
    public static boolean paused = false;
    public static Graphics graphics2 = null;
    public static int viewX = 0;
    public static int viewY = 0;
    public static int phaseStep = 0;
    public static int phase = 0;
    public static int tick = 0;
    public static int[] intBuffer = null;
    public static AnimPlayer cursorAnim = new AnimPlayer(null);
    public static int keyMask = 0; // which HUD elements to re-draw
    public static int menuIndex = 0;
    public static boolean ready = false;
    public static int selectedIndex = -1;
    public static int keyState = 0;
    public static int keyRepeat = 0;
    public static boolean running = true;
    public static boolean busy = false;
    public static byte lives = 0;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static byte[] rgbBuf = new byte[4];
    public static int bonusScore = 0;
    public static byte energy = 2;
    public static byte subState = 0;
    public static int[][] floatPositions = null; // float text
    public static byte[][] floatVelocities = null; // float text
    public static byte[] bufA = null;
    public static byte[] bufB = null;
    public static byte ammo2 = 0; // queue length
    public static int currentScreen = -1;
    public static int[] statCounters = new int[7];
    public static byte difficulty = 0;
    public static byte chapter = 0;
    public static byte extraFlag = 0;
    public static short[][] eventData = null;
    public static short[][] enemyStats = null;
    public static short[][] pointData = null;
    public static int phaseTimer;
    public static int phaseCounter;
    public static int endX;
    public static short focusIndex = 0;
    public static Scene laser = null;
    public static Scene[] spriteLists = null;
    public static short[] frameData = null;
    public static byte[] tableBase = null;
    public static Scene[] spawnRefs = null;
    public static byte destY = 0;
    public static int deathTimer = 0;
    public static byte shakeAmount = 0;
    public static int lastKey = -1;
    public static int lastKeyHeld = -1;
    public static byte gameState = 0;

    public static final void processScript() {
        Scene result = null;
        if (endX >= pointData.length) {
            return;
        }
        // A type 1 row is a countdown held in focusIndex. The first call finds it at 0, so it goes
        // to -1 and is reloaded from column 1. The row fires on the call that brings it back to 0.
        // With a value of 3 it fires on the fourth call and leaves focusIndex at 0 for the next
        // such row.
        if (pointData[endX][0] == 1) {
            focusIndex--;
            if (focusIndex != 0) {
                if (focusIndex < 0) {
                    focusIndex = pointData[endX][1];
                }
                return;
            }
        }
        if (pointData[endX][0] == 0) {
            // A type 0 row fires once the player's x, in steps of 16, plus 11 (176 / 16) reaches
            // column 1. For example, x = 320 gives 20 + 11 = 31. A row that is not yet due returns
            // before endX++, so it is tried again on the next call.
            int column = actorStats[playerSlot][0] / 16;
            column += 11;
            if (column < pointData[endX][1]) {
                return;
            }
        }

        // These hold a pending paired enemy (its id and column 2 value) until the next spawning
        // entry. Both are reset to -1 whenever a pair is consumed or cannot be completed.
        short destX = -1;
        short shakeColor = -1;

        short start = pointData[endX][2];
        int end = start + pointData[endX][3];
        for (int i = start; i < end; i++) {
            short type;
            switch (type = eventData[i][0]) {
                case 0:
                case 7: {
                    if ((type == 0 && (result = acquireSprite(0)) == null)
                            || (type == 7 && (result = acquireSprite(6)) == null)) {
                        destX = -1;
                        shakeColor = -1;
                        break;
                    }

                    int em = eventData[i][1];

                    // paired enemy: remember it and spawn it with the next entry
                    if ((enemyStats[em][5] & 0x100) != 0) {
                        destX = eventData[i][1];
                        shakeColor = eventData[i][2];
                        break;
                    }

                    result.init(eventData[i][1], eventData[i][7], eventData[i][8], eventData[i][2], true);

                    if (destX != -1 && shakeColor != -1) {
                        Scene partner;
                        if ((partner = acquireSprite(0)) == null) {
                            shakeColor = destX = -1;
                            break;
                        }

                        partner.init(destX, eventData[i][7], eventData[i][8], shakeColor, true);
                        result.partner = partner;
                        partner.partner = result;

                        if ((result.flags & 0x2) == 0) {
                            result.active = true;
                        }

                        result.flags &= ~0x400;
                        result.flags |= 0x400000;

                        shakeColor = destX = -1;
                    }

                    if ((result.flags & 0x2) != 0) {
                        result.flags |= 0x4000;
                    }

                    // packed values: bits 0-3, 4-10 and 11-15
                    result.iframes = (byte) (eventData[i][4] & 0xF);
                    // For example, 0x1234 gives iframes 4, state 0x23 (35) and drawState 2. The
                    // 0xF800 mask drops the sign extension of the short, so drawState stays within
                    // 0 to 31.
                    result.state = (byte) ((eventData[i][4] & 0x7F0) >> 4);

                    result.drawState = (byte) ((eventData[i][4] & 0xF800) >> 11);

                    result.frameStart = (byte) (eventData[i][5] & 0xFF);
                    result.frameCount = (byte) ((eventData[i][5] & 0xFF00) >> 8);

                    result.stat = eventData[i][6];

                    // The packed value is a count, but frameCount holds count minus one. A stored
                    // 0 becomes -1.
                    result.frameCount--;

                    // This runs only on the last of a run of consecutive type 7 entries. Every
                    // other sprite in spriteLists[6] then points its partner at this one, and this
                    // one keeps no partner.
                    if ((eventData[i][0] == 7) && ((i + 1 == end) || (eventData[i + 1][0] != 7))) {
                        Scene prev = spriteLists[6];
                        while (prev != null) {
                            if (prev != result) {
                                prev.partner = result;
                            }
                            prev = prev.next;
                        }

                        result.partner = null;
                    }

                    Scene parent;
                    if (type == 0 && (parent = createUnitSprite(eventData[i][3])) != null) {
                        result.parent = parent;
                    }

                    if (eventData[i][8] == 0x0A) {
                        Scene base = null;

                        // There is no break, so the last sprite in spriteLists[3] with the same
                        // group is the one chosen.
                        for (Scene candidate = spriteLists[3]; candidate != null; candidate = candidate.next) {
                            if (candidate.group == result.group) {
                                base = candidate;
                            }
                        }

                        if (base != null) {
                            result.partner = base;
                            base.partner = result;

                            // The extent is shifted by 8 to match the scale of posY. For example,
                            // an extent of 12 lifts the sprite by 3072.
                            result.posY = base.posY - (base.extent << 8);
                        }
                    }

                    if (type == 0) {
                        statCounters[0x6]++;
                    }

                    break;
                }

                case 2: {
                    Scene parent = createUnitSprite(eventData[i][6]);

                    int col2 = 0;

                    short amount2 = eventData[i][1];
                    short melody2 = eventData[i][2];
                    short offset2 = eventData[i][3];

                    // The pending pair is not cleared inside the loop, so every sprite in the row
                    // gets its own partner. It is cleared only after the loop.
                    for (int j = 0; j < amount2; j++) {
                        if ((result = acquireSprite(0)) != null) {
                            result.init(eventData[i][4], eventData[i][10], eventData[i][11], eventData[i][5], true);

                            if (destX != -1 && shakeColor != -1) {
                                Scene partner;
                                if ((partner = acquireSprite(0)) == null) {
                                    continue;
                                }

                                partner.init(destX, eventData[i][10], eventData[i][11], shakeColor, true);

                                result.partner = partner;
                                partner.partner = result;

                                if ((result.flags & 0x2) == 0) {
                                    result.active = true;
                                }

                                result.flags &= ~0x400;
                                result.flags |= 0x400000;
                            }

                            result.eventIndex = (short) i;
                            result.pointIndex = (short) col2;

                            result.iframes = (byte) (eventData[i][7] & 0xF);
                            result.state = (byte) ((eventData[i][7] & 0x7F0) >> 4);

                            result.drawState = (byte) ((eventData[i][7] & 0xF800) >> 11);

                            result.frameStart = (byte) (eventData[i][8] & 0xFF);
                            result.frameCount = (byte) ((eventData[i][8] & 0xFF00) >> 8);

                            result.stat = eventData[i][9];

                            result.frameCount--;

                            // If bit j of offset2 is 0, bits 2 and 3 of iframes are cleared. For
                            // example, offset2 = 5 keeps them only for sprites 0 and 2.
                            if ((offset2 & (1 << j)) == 0) {
                                result.iframes &= ~0xc;
                            }

                            if (j == melody2 || (result.flags & 0x2) != 0) {
                                result.flags |= 0x4000;
                            }

                            // The column advances by column 12 per sprite and is stored as
                            // pointIndex. For example, a step of 2 gives 0, 2, 4 and so on.
                            col2 += eventData[i][12];

                            // Only the sprite at index melody2 is recorded. frameData, tableBase
                            // and spawnRefs hold at most 6 such entries, and extra ones are not
                            // recorded.
                            if (j == melody2 && destY < 6) {
                                frameData[destY] = (short) i;
                                tableBase[destY] = (byte) amount2;

                                spawnRefs[destY] = result;
                                destY++;

                                statCounters[0x3]++;
                            }

                            if (parent != null) {
                                result.parent = parent;
                            }

                            statCounters[0x6]++;
                        }
                    }

                    destX = -1;
                    shakeColor = -1;

                    break;
                }

                case 3: {
                    Scene parent = createUnitSprite(eventData[i][6]);

                    short col3 = eventData[i][1];
                    short melody = eventData[i][2];
                    short offset = eventData[i][3];

                    int cycleX = eventData[i][10];
                    int cycleY = eventData[i][11];

                    for (int j = 0; j < col3; j++) {
                        if ((result = acquireSprite(0)) != null) {
                            result.init(eventData[i][4], cycleX, cycleY,
                                    eventData[i][5], true);

                            if (destX != -1 && shakeColor != -1) {
                                Scene partner;
                                if ((partner = acquireSprite(0)) == null) {
                                    continue;
                                }
                                partner.init(destX, cycleX, cycleY, shakeColor, true);
                                result.partner = partner;
                                partner.partner = result;

                                if ((result.flags & 0x2) == 0) {
                                    result.active = true;
                                }

                                result.flags &= ~0x400;
                                result.flags |= 0x400000;
                            }

                            result.eventIndex = (short) i;

                            result.iframes = (byte) (eventData[i][7] & 0xF);
                            result.state = (byte) ((eventData[i][7] & 0x7F0) >> 4);

                            result.drawState = (byte) ((eventData[i][7] & 0xF800) >> 11);

                            result.frameStart = (byte) (eventData[i][8] & 0xFF);
                            result.frameCount = (byte) ((eventData[i][8] & 0xFF00) >> 8);

                            result.stat = eventData[i][9];

                            result.frameCount--;

                            if ((offset & (1 << j)) == 0) {
                                result.iframes &= ~0xc;
                            }

                            if (j == melody || (result.flags & 0x2) != 0) {
                                result.flags |= 0x4000;
                            }

                            // Each sprite steps from the previous one. For example, a start of
                            // (100, 40) with steps (16, 0) places three sprites at x 100, 116 and
                            // 132.
                            cycleX += eventData[i][12];
                            cycleY += eventData[i][13];

                            if (j == melody && destY < 6) {
                                frameData[destY] = (short) i;
                                tableBase[destY] = (byte) col3;

                                spawnRefs[destY] = result;
                                destY++;

                                statCounters[3]++;
                            }

                            if (parent != null) {
                                result.parent = parent;
                            }

                            statCounters[0x6]++;
                        }
                    }

                    destX = -1;
                    shakeColor = -1;

                    break;
                }

                case 4:
                    deathTimer = eventData[i][2];
                    shakeAmount = (byte) eventData[i][1];
                    lastKey = eventData[i][3];
                    lastKeyHeld = eventData[i][4];
                    gameState = 0x21;
                    needsRedraw = true;

                    break;

                case 6: {
                    result = acquireSprite(3);

                    Scene parent = createUnitSprite(eventData[i][3]);

                    if (result == null) {
                        break;
                    }

                    result.init(eventData[i][1], eventData[i][4], eventData[i][5], -1, true);

                    result.speed = eventData[i][2];
                    result.stateTime = 0;
                    result.mirrored = false;

                    // height of the sprite's current frame
                    int ts = result.player.entryIndex * 4;
                    // This is a little-endian 16-bit id read from slices. Its low 13 bits pick a
                    // 6-byte part record, and byte 4 of that record is the height. For example,
                    // bytes 0x05, 0x20 give 0x2005, which selects part 5, so byte 34 is read.
                    int tileId = (((result.player.data.slices[ts]) & 0xFF) | (((result.player.data.slices[ts + 1]) & 0xFF) << 8));
                    // Enemy type 0x17 always gets an extent of 0, so nothing is stacked on it.
                    if (enemyStats[eventData[i][1]][0] == 0x0017) {
                        result.extent = 0;
                    } else {
                        result.extent = (result.player.data.parts[((tileId & 0x1FFF) * 6) + 4] & 0xFF);
                    }

                    // stack the following sprites of the same group on top of this one
                    int es = 0;
                    Scene lastSpawned = result;
                    while (((lastSpawned.next != null)) && (lastSpawned.next.group == lastSpawned.group)) {
                        lastSpawned.next.posY -= (result.extent << 8);
                        lastSpawned = lastSpawned.next;
                        es++;
                    }

                    // This runs only on the last consecutive type 6 entry with the same column 4.
                    // The high bit of chainCount marks the chain end, and the low bits count the
                    // sprites stacked above it. For example, 2 gives 0x82.
                    if (i == end - 1 || eventData[i + 1][0] != 6 || eventData[i][4] != eventData[i + 1][4]) {
                        result.chainCount = (0x80 | es);
                    }

                    if (parent != null) {
                        result.parent = parent;
                    }

                    break;
                }

                case 8:
                case 9: {
                    int col = eventData[i][1];
                    if (type == 8) {
                        if (difficulty == 1) {
                            // Difficulty trims the added amount, with integer division. 160
                            // becomes 140 on difficulty 1 and 120 on difficulty 2. Type 9 amounts
                            // are never trimmed.
                            col -= (col * 0x1) / 8;
                        } else if (difficulty == 2) {
                            col -= (col * 0x1) / 4;
                        }
                    }
                    scrollX += col;
                    if (type == 9) {
                        startRound();
                        // This sets scrollY, which drawHud counts down as a flash timer for the
                        // banner.
                        scrollY = (short) col;
                    }
                    break;
                }

                default:
                    break;
            }
        }
        endX++;
    }

    public static final Scene createUnitSprite(int type) {
        // A type of -1 means no unit sprite. Null is also returned when acquireSprite(5) finds
        // none.
        if (type == -1) {
            return null;
        }
        Scene sprite;
        if ((sprite = acquireSprite(5)) == null) {
            return null;
        }
        sprite.init(type, 0, 0, enemyStats[type][4], true);
        sprite.flags |= 0x80000000;
        sprite.active = true;
        return sprite;
    }

    public static final void startRound() {
        // The parity test uses the chapter before it is incremented below.
        if ((chapter & 1) != 0) {
            gameState = 0x29;
            Scene head = acquireSprite(0);
            Scene first = head.next;
            while (first != null) {
                if ((first.flags & 0x2000) == 0) {
                    statCounters[0x5]++;
                }
                first = first.next;
            }
        } else {
            gameState = 0x27;
        }

        keyMask = 0;
        chapter++;

        phaseCounter = 0;
        phase = 1;
        phaseTimer = 0;
        phaseStep = 0;

        // extraFlag keeps the highest chapter reached.
        if (chapter > extraFlag) {
            extraFlag = chapter;
        }
    }

    public static final void drawHud() {
        graphics2.setClip(0, 0, 176, 176 + 32);
        graphics2.clipRect(0, 32 - 18, 176, 176);

        // Each queued float text first waits while its bufB counter stays at or above 0, showing
        // texts[27]. It then moves by its velocity until it reaches x 144 and y 14.
        for (int i = 0; i < ammo2; i++) {
            if (bufB[i] >= 0) {
                bufB[i]--;

                cursorAnim.data = sprites[0];
                cursorAnim.variant = 1;

                // The y position is kept at or below 14 (32 - 18), so the text never enters the
                // top HUD band.
                if (floatPositions[i][1] <= 32 - 18) {
                    floatPositions[i][1] = 32 - 18;
                }

                drawText(texts[27], 0, floatPositions[i][0],
                        floatPositions[i][1], 0x14);

                cursorAnim.variant = 0;

                keyMask |= 0xff;
            } else {
                if (floatPositions[i][0] < 160 - 16) {
                    floatPositions[i][0] += floatVelocities[i][0];
                }

                if (floatPositions[i][1] > 32 - 18) {
                    floatPositions[i][1] += floatVelocities[i][1];
                }

                if (floatPositions[i][1] <= 32 - 18) {
                    floatPositions[i][1] = 32 - 18;
                }

                cursorAnim.data = sprites[0];
                cursorAnim.variant = 1;

                drawString("+" + (2 + bufA[i]) + "s", 0, floatPositions[i][0],
                        floatPositions[i][1], 0x14);

                cursorAnim.variant = 0;

                keyMask |= 0xff;

                // the text reached the timer: credit it and drop it from the queue
                if (floatPositions[i][0] >= 160 - 16 && floatPositions[i][1] <= 32 - 18) {
                    // The credit is bufA + 2 seconds, the same amount shown in the "+Ns" text.
                    statCounters[0x4] += bufA[i] + 2;

                    addTime(bufA[i] + 2);

                    // The remaining entries shift down and i is decremented, so the shifted entry
                    // is drawn this frame too. Removing the last entry only shrinks ammo2.
                    if (i < --ammo2) {
                        for (int j = i; j < ammo2; j++) {
                            floatPositions[j][0] = floatPositions[j + 1][0];
                            floatPositions[j][1] = floatPositions[j + 1][1];

                            floatVelocities[j][0] = floatVelocities[j + 1][0];
                            floatVelocities[j][1] = floatVelocities[j + 1][1];

                            bufA[j] = bufA[j + 1];
                            bufB[j] = bufB[j + 1];
                        }

                        i--;
                    }
                }
            }
        }

        int x = 0;
        // This drops bit 0x100 left over from the previous frame before it is set again.
        keyMask &= 0xff;
        // While scrollY is at least -1 it counts down once per call and forces a banner redraw. It
        // stops at -2. On screens 0x1c and 0x24 every element is redrawn, and when bit 1 of
        // scrollY is set the background turns red. So a count of 7 gives red on 7, 6, 3 and 2.
        if (scrollY >= -1) {
            if (currentScreen == 0x1c || currentScreen == 0x24) {
                keyMask = 0xff;
                if ((scrollY & 0x2) == 0x2) {
                    x = 0x00ff0000;
                    keyMask |= 0x100;
                }
            }

            scrollY--;
            keyMask |= 0x08;
        }

        // The timer is redrawn only when scrollX crosses a whole displayed second (16 units).
        if (scrollX % 16 == 0) {
            keyMask |= 0x4;
        }

        // While energy is negative, the progress bar is redrawn on every call.
        if (energy < 0) {
            keyMask |= 0x2;
        }

        // A value of 0xff in keyMask means a full redraw. It clears the bottom strip to black and
        // the top band and the 190 to 203 strip to the background colour.
        if ((keyMask & 0xff) != 0) {
            if ((keyMask & 0xff) == 0xff) {
                graphics2.setColor(0);
                graphics2.setClip(0, 0, 176, 176 + 32);
                graphics2.clipRect(0, 203, 176, 5);
                graphics2.fillRect(0, 203, 176, 5);

                graphics2.setColor(x);
                graphics2.setClip(0, 0, 176, 176 + 32);
                graphics2.clipRect(0, 0, 176, 32 - 18);
                graphics2.fillRect(0, 0, 176, 32 - 18);

                graphics2.setClip(0, 0, 176, 176 + 32);
                graphics2.clipRect(0, 190, 176, 13);
                graphics2.fillRect(0, 190, 176, 13);
            }

            if ((keyMask & 0x08) != 0) {
                drawBanner(x);
            }

            if ((keyMask & 0xff) == 0xff) {
                animPlayer.data = sprites[0x1f];
                animPlayer.play(2);

                graphics2.setClip(0, 0, 176, 176 + 32);
                graphics2.clipRect(0, 0, 176, 176 + 32);
                animPlayer.draw(176 - 7, 207);

                animPlayer.data = sprites[1];
                animPlayer.play(8);
            }

            if ((keyMask & 0x2) != 0) {
                drawProgressBar();
            }

            if ((keyMask & 0x1) != 0) {
                graphics2.setClip(0, 0, 176, 176 + 32);
                graphics2.clipRect(44, -1, 90, 15);
                graphics2.setColor(x);
                graphics2.fillRect(44, -1, 90, 15);

                cursorAnim.data = sprites[0];

                drawNumber(bonusScore, 0, 44, -1, 0x14);
            }

            if ((keyMask & 0x4) != 0) {
                graphics2.setClip(0, 0, 176, 176 + 32);
                graphics2.clipRect(176 - 48, -1, 48, 12);
                graphics2.setColor(x);
                graphics2.fillRect(176 - 40 - 8, -1, 40, 12);

                // scrollX is in sixteenths of a second. Only three digits are shown, so 1234
                // displays as "234s".
                int temp2 = scrollX / 16;

                // three digits followed by 's'
                rgbBuf[0] = (byte) (temp2 / 100 % 10 + '0');
                rgbBuf[1] = (byte) (temp2 / 10 % 10 + '0');
                rgbBuf[2] = (byte) (temp2 % 10 + '0');

                rgbBuf[3] = 's';

                // The currentScreen test makes setState(0x24) run once instead of on every redraw
                // at 10 seconds or less.
                if (temp2 <= 10 && currentScreen != 0x24) {
                    setState(0x24);
                }

                cursorAnim.data = sprites[0];
                drawText(rgbBuf, 0, 167, -1, 0x18);
            }

            if ((keyMask & 0x10) != 0) {
                graphics2.setClip(0, 0, 176, 176 + 32);
                graphics2.clipRect(0, 0, 12 * 3, 32 - 18);
                graphics2.setColor(x);
                graphics2.fillRect(-2, 0, 12 * 3, 32 - 18);
                animPlayer.data = sprites[0x1f];
                animPlayer.play(0);
                // Lives are drawn as up to three icons 12 pixels apart, inside the 36 pixel wide
                // area cleared above.
                for (int i = 0; i < lives; i++) {
                    animPlayer.draw(0 + 4 + (12 * i), 0 + 5);
                }

                animPlayer.data = sprites[1];
                animPlayer.play(8);
            }

            // All redraw requests are consumed here. Anything needed next frame must be set again.
            keyMask = 0;
        }
    }

    public static final void addScore(int i) {
        bonusScore += i;

        keyMask |= 0x1;
    }

    public static final void addLife() {
        lives++;

        // lives is capped at 3. When it was already at the cap nothing changes, so no redraw is
        // requested.
        if (lives > 3) {
            lives = 3;
        } else {
            keyMask |= 0x10;
        }
    }

    public static final void addEnergy() {
        // Negative energy restarts from 0, so -3 becomes 2. The total is capped at 25, so 24
        // becomes 25.
        if (energy < 0) {
            energy = 0;
        }

        energy += 2;

        if (energy > 25) {
            energy = 25;
        }

        keyMask |= 0x2;

        if (levelChanged()) {
            setState(0x20);
        }
    }
}
