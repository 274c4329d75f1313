/*
 * Runs a side-scrolling shooter on a 176x208 Nokia full-screen canvas, and nearly all of its state
 * lives in static fields that every method shares. The run thread repaints about every 66 ms.
 * paint turns the raw key bits into pressed, released and held masks and calls updateState, which
 * dispatches on gameState to the loaders, the menus or the play frame. Resources come from ten
 * .pak archives that readPakBytes copies whole into pakData, so it must run before any openStream;
 * a chapter's level entry yields layers, type stats, triggers and events, and its load commands
 * fill the image, animation and script tables. Play moves actors between fourteen linked lists,
 * seven active and seven free, spawns them in processScript, resolves contacts in updateCollisions
 * and draws the HUD through the hudRedrawMask bits.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Extends FullCanvas so the whole screen, soft-key area included, is drawable, and implements
 * Runnable so that run drives the frame loop.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    // Nokia DirectGraphics manipulation values: none, flips and rotations
    public static int[] transformTable = {0, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.FLIP_VERTICAL, 180, 270,
            DirectGraphics.FLIP_HORIZONTAL | 270, DirectGraphics.FLIP_VERTICAL | 270, 90};
    /**
     * Animation banks indexed by the ids that load commands use. Slots 0 and 29 are the two font
     * banks and survive every stage reload; from chapter 26 on, slots 2, 3 and 4 are kept as well.
     */
    public static AnimData[] animData = null;
    public static Graphics bufferGraphics = null;
    /**
     * Set by hideNotify through onPause. While it is set, paint returns at once and run stops
     * requesting repaints.
     */
    public static boolean paused = false;
    /**
     * Shared glyph player for drawText and wrapText. Callers swap its data and variant around each
     * piece of text and set them back afterwards.
     */
    public static AnimPlayer fontAnim = new AnimPlayer(null);
    /**
     * Highlighted row of whichever menu state is active. ReadDirection wraps it, and name entry
     * reuses it as the index of the initial being edited.
     */
    public static int menuIndex = 0;
    /**
     * Current screen as a byte, read by updateState; -1 ends the run loop.
     */
    public static byte gameState = 0;
    /**
     * Level clock in sixteenths of a second. The play frame takes one unit each frame, and the HUD
     * shows timeLeft / 16.
     */
    public static int timeLeft = 0;
    /**
     * Countdown that drawHud decrements each frame while it is -1 or more; showBanner resets it to
     * 8.
     */
    public static int bannerTimer = 0;
    public static boolean bossActive = false;
    /**
     * Shown as icons in the top HUD band; addLife caps it at 3.
     */
    public static byte lives = 0;
    /**
     * Index of the LEVEL.pak entry being played. endRound increments it, and rounds that end on an
     * odd chapter go to state 41 instead of 39.
     */
    public static byte chapter = 0;
    /**
     * The player actor. startLevel creates it, and from chapter 26 on unloadLevel keeps it across
     * chapters.
     */
    public static Scene player = null;
    public static Scene playerWeapon = null;
    public static Scene target = null;
    /**
     * Pools that back the free lists. Their sizes, 18, 12, 40 and 10, match the ones loadStage(2)
     * allocates and the counts passed to releasePool.
     */
    public static Scene[] enemies = null;
    public static Scene[] enemyShots = null;
    public static Scene[] playerShots = null;
    public static Scene[] hazards = null;
    public static byte gameSpeed = 0;
    /**
     * Frames left of the grace period after a hit. The play frame sets it to 20, and invulnerable
     * clears when it counts down to 0.
     */
    public static byte invulnerableTimer = 0;
    /**
     * One row per gaugeLevel. Column 0 scales the sine-table velocity of each shot. Column 1 is w,
     * and a volley fires w + 1 shots spread 12 angle steps apart. Level 3 gives {11, 2}: three
     * shots at a − 12, a and a + 12.
     */
    public static byte[][] weaponLevelTable = {{10, 0}, {11, 0}, {11, 1}, {11, 2}, {12, 2}, {12, 3}};
    /**
     * Previous chapter's tables. loadStage(2) keeps them here so applyCommands can reuse entries
     * whose ids repeat, and releaseStage drops them.
     */
    public static Image[] oldTilesetImages = null;
    /**
     * Seeded from the clock in run; randomInRange needs it to be set.
     */
    public static Random random = null;

    /**
     * Drops the stage's scripts, triggers, spawns, paths and live actors. With full false that is
     * all that goes. With full true the maps, tile and sprite images, animations, actor pools and
     * audio are released as well.
     */
    public static final void unloadLevel(boolean full) {
        // Formation tracking belongs to a stage; loadStage(2) allocates fresh arrays before the
        // next spawns.
        formationIds = null;
        formationCounts = null;
        gameSpeed = 0;
        target = null;
        if (formationLast != null) {
            for (int i1 = 0; i1 < formationLast.length; i1++) {
                formationLast[i1] = null;
            }
        }
        formationCount = 0;
        if (layerSegments != null) {
            for (int i1 = 0; i1 < layerSegments.length; i1++) {
                for (int i2 = 0; layerSegments[i1] != null && i2 < layerSegments[i1].length; i2++) {
                    layerSegments[i1][i2] = null;
                }
                layerSegments[i1] = null;
            }
        }
        layerSegments = null;
        if (typeStats != null) {
            for (int i1 = 0; i1 < typeStats.length; i1++) {
                typeStats[i1] = null;
            }
        }
        typeStats = null;
        if (triggers != null) {
            for (int i1 = 0; i1 < triggers.length; i1++) {
                triggers[i1] = null;
            }
        }
        triggers = null;
        if (eventData != null) {
            for (int i1 = 0; i1 < eventData.length; i1++) {
                eventData[i1] = null;
            }
        }
        eventData = null;
        commandBytes = null;
        // With full false the current maps and images are left in place, so loadStage(2) can still
        // move them into the old* slots for reuse. With full true they are nulled below, and the
        // next chapter loads everything again.
        releaseStage();
        dataStream = null;
        // drawLayerRange fetches a new buffer Graphics on every call, so dropping this one has no
        // effect on later draws.
        bufferGraphics = null;
        if (spriteLists != null) {
            // The count is fixed at 14, so spriteLists must have at least 14 entries whenever it is
            // non-null.
            for (int i1 = 0; i1 < 14; i1++) {
                // removeFromList unlinks the head, so the loop ends when the list is empty
                while (spriteLists[i1] != null) {
                    Scene la;
                    (la = spriteLists[i1]).reset();
                    la.target = null;
                    la.polygon = null;
                    la.anim.data = null;
                    la.anim.img = null;
                    if (la.overlay != null) {
                        la.overlay.data = null;
                        la.overlay.img = null;
                    }
                    // la is always the head of list i1 here, so removeFromList simply moves the
                    // head on.
                    removeFromList(i1, la);
                }
            }
        }
        // Runs once the actor lists are drained and again at the end, so a collection happens even
        // when full is false.
        System.gc();
        // Everything below is the heavy data: resources a later chapter would otherwise have to
        // reload from the packs.
        if (full) {
            if (floatPositions != null) {
                for (int i1 = 0; i1 < floatPositions.length; i1++) {
                    floatPositions[i1] = null;
                }
            }
            if (floatVelocities != null) {
                for (int i1 = 0; i1 < floatVelocities.length; i1++) {
                    floatVelocities[i1] = null;
                }
            }
            floatPositions = null;
            floatVelocities = null;
            floatTiers = null;
            floatDelays = null;
            // from level 26 on the player actors are kept
            if (chapter < 26) {
                releaseActor(player);
                player = null;
                releaseActor(playerWeapon);
                playerWeapon = null;
                releaseActor(playerEffect);
                playerEffect = null;
            }
            // The crosshair is released on every full unload, whatever the chapter.
            releaseActor(crosshair);
            crosshair = null;
            tilesetIds = null;
            tileMapIds = null;
            if (tilesetImages != null) {
                for (int i1 = 0; i1 < tilesetImages.length; i1++) {
                    tilesetImages[i1] = null;
                }
            }
            tilesetImages = null;
            if (layerBuffers != null) {
                for (int i1 = 0; i1 < layerBuffers.length; i1++) {
                    layerBuffers[i1] = null;
                }
            }
            layerBuffers = null;
            if (layerMaps != null) {
                for (int i1 = 0; i1 < layerMaps.length; i1++) {
                    layerMaps[i1] = null;
                }
            }
            layerMaps = null;
            if (layers != null) {
                for (int i1 = 0; i1 < layers.length; i1++) {
                    layers[i1] = null;
                }
            }
            layers = null;
            if (scriptBytes != null) {
                for (int i1 = 0; i1 < scriptBytes.length; i1++) {
                    scriptBytes[i1] = null;
                }
            }
            scriptBytes = null;
            if (scriptPaths != null) {
                for (int i1 = 0; i1 < scriptPaths.length; i1++) {
                    for (int i2 = 0; scriptPaths[i1] != null && i2 < scriptPaths[i1].length; i2++) {
                        scriptPaths[i1][i2] = null;
                    }
                    scriptPaths[i1] = null;
                }
            }
            scriptPaths = null;
            if (frameImages != null) {
                // The bound is fixed at 44, so frameImages must hold at least 44 sets whenever it
                // is non-null.
                for (int i1 = 0; i1 < 44; i1++) {
                    // Sets 0 and 29 are the font sheets and always stay. From chapter 26 on, sets
                    // 2, 3 and 25 also stay, together with the kept player actors.
                    if (i1 != 29 && i1 != 0 && frameImages[i1] != null && (chapter < 26 || i1 != 2 && i1 != 3 && i1 != 25)) {
                        for (int i2 = 0; i2 < 1; i2++) {
                            frameImages[i1][i2] = null;
                        }
                    }
                }
            }
            if (animData != null) {
                for (int i1 = 0; i1 < animData.length; i1++) {
                    // The kept banks follow the kept image sets, except that bank 4 stays with 2
                    // and 3 where the image rule keeps set 25.
                    if (i1 != 29 && i1 != 0 && (chapter < 26 || i1 != 2 && i1 != 3 && i1 != 4)) {
                        if (animData[i1] != null) {
                            animData[i1].clear();
                        }
                        animData[i1] = null;
                    }
                }
            }
            // Each pool is cleared up to its allocated size; releasePool stops early at the first
            // null slot.
            if (enemies != null) {
                releasePool(enemies, 18);
            }
            if (enemyShots != null) {
                releasePool(enemyShots, 12);
            }
            if (playerShots != null) {
                releasePool(playerShots, 40);
            }
            if (blocks != null) {
                releasePool(blocks, 16);
            }
            if (debris != null) {
                releasePool(debris, 6);
            }
            if (hazards != null) {
                releasePool(hazards, 10);
            }
            if (drops != null) {
                releasePool(drops, 10);
            }
            if (spriteLists != null) {
                for (int i1 = 0; i1 < 14; i1++) {
                    spriteLists[i1] = null;
                }
            }
            spriteLists = null;
            // Closes every Player. loadMusic must therefore run again before playMusic makes any
            // sound, and step 1 of state 0 does this when players is null.
            ReleaseAudio();
        }
        System.gc();
    }

    /**
     * Returns at once for null. Clears the animation data before dropping the references.
     * Afterwards actor.anim is null, so the actor needs a new AnimPlayer before it can be used
     * again.
     */
    public static final void releaseActor(Scene actor) {
        if (actor == null) {
            return;
        }
        if (actor.anim.data != null) {
            actor.anim.data.clear();
        }
        if (actor.overlay != null) {
            if (actor.overlay.data != null) {
                actor.overlay.data.clear();
            }
            actor.overlay.data = null;
            actor.overlay.img = null;
        }
        actor.anim.data = null;
        actor.anim.scene = null;
        actor.anim.img = null;
        actor.anim = null;
        actor.target = null;
        actor.polygon = null;
    }

    /**
     * Clears at most the first i1 slots of pool, stopping at the first null slot. Each actor's
     * links are cut and the slot itself is nulled. Unlike releaseActor, it leaves the AnimData
     * contents alone and only drops the player's image and scene references.
     */
    public static final void releasePool(Scene[] pool, int i1) {
        if (pool == null) {
            return;
        }
        for (int i2 = 0; i2 < i1 && pool[i2] != null; i2++) {
            pool[i2].anim.scene = null;
            pool[i2].anim.img = null;
            pool[i2].anim = null;
            if (pool[i2].overlay != null) {
                pool[i2].overlay.scene = null;
                pool[i2].overlay.img = null;
                pool[i2].overlay = null;
            }
            pool[i2].overlay = null;
            pool[i2].mirror = null;
            pool[i2].nextScene = null;
            pool[i2].actor = null;
            pool[i2].direction = null;
            pool[i2].focus = null;
            pool[i2].speed = null;
            pool[i2].controller = null;
            pool[i2].atk7 = null;
            pool[i2].target = null;
            pool[i2].polygon = null;
            pool[i2] = null;
        }
    }

    // Boxes are {centerX, centerY, halfWidth, halfHeight, flag}; returns the horizontal overlap depth
    public static final int attackOverlapDepth(Scene a, Scene b) {
        for (int i1 = 0; i1 < a.hitboxCount; i1++) {
            // Only boxes of a with flag 0 count as attacking. The boxes of b are tested
            // whatever their flag.
            if (a.hitboxes[i1][4] == 0) {
                for (int i2 = 0; i2 < b.hitboxCount; i2++) {
                    // Two boxes overlap on an axis when the distance between their centres is less
                    // than the sum of their half sizes. For centres 10 and 16 with halves 4 and 5:
                    // |−6| < 9, and the depth is 9 − 6 = 3.
                    int dx = a.hitboxes[i1][0] - b.hitboxes[i2][0];
                    int spanX = a.hitboxes[i1][2] + b.hitboxes[i2][2];
                    // The comparison is strict, so boxes that only touch, with the distance equal
                    // to the half-size sum, do not overlap.
                    if (Math.abs(dx) < spanX) {
                        int dy = a.hitboxes[i1][1] - b.hitboxes[i2][1];
                        int spanY = a.hitboxes[i1][3] + b.hitboxes[i2][3];
                        if (Math.abs(dy) < spanY) {
                            // Returns the first overlap found, not the deepest one.
                            // updateCollisions pushes the player left by this many pixels.
                            return spanX - Math.abs(dx);
                        }
                    }
                }
            }
        }
        // 0 means no overlap, so callers can also use the depth as a yes/no test.
        return 0;
    }

    /**
     * True when any box of a overlaps a box of b whose flag is non-zero. The flags of a are
     * ignored, the reverse of attackOverlapDepth.
     */
    public static final boolean isHitByAttack(Scene a, Scene b) {
        for (int i1 = 0; i1 < a.hitboxCount; i1++) {
            for (int i2 = 0; i2 < b.hitboxCount; i2++) {
                if (b.hitboxes[i2][4] != 0) {
                    int dx = a.hitboxes[i1][0] - b.hitboxes[i2][0];
                    int spanX = a.hitboxes[i1][2] + b.hitboxes[i2][2];
                    if (Math.abs(dx) < spanX) {
                        int dy = a.hitboxes[i1][1] - b.hitboxes[i2][1];
                        int spanY = a.hitboxes[i1][3] + b.hitboxes[i2][3];
                        if (Math.abs(dy) < spanY) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uses the same centre and half-size test, but on the body markers of both actors and with no
     * flag filter. Returns true at the first overlapping pair.
     */
    public static final boolean bodiesOverlap(Scene a, Scene b) {
        for (int i1 = 0; i1 < a.markerCount; i1++) {
            for (int i2 = 0; i2 < b.markerCount; i2++) {
                int dx = a.markers[i1][0] - b.markers[i2][0];
                int spanX = a.markers[i1][2] + b.markers[i2][2];
                if (Math.abs(dx) < spanX) {
                    int dy = a.markers[i1][1] - b.markers[i2][1];
                    int spanY = a.markers[i1][3] + b.markers[i2][3];
                    if (Math.abs(dy) < spanY) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tests every attack box of a, whatever its flag, against the body boxes of b.
     */
    public static final boolean attackHitsBody(Scene a, Scene b) {
        for (int i1 = 0; i1 < a.hitboxCount; i1++) {
            for (int i2 = 0; i2 < b.markerCount; i2++) {
                int dx = a.hitboxes[i1][0] - b.markers[i2][0];
                int spanX = a.hitboxes[i1][2] + b.markers[i2][2];
                if (Math.abs(dx) < spanX) {
                    int dy = a.hitboxes[i1][1] - b.markers[i2][1];
                    int spanY = a.hitboxes[i1][3] + b.markers[i2][3];
                    if (Math.abs(dy) < spanY) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    // The pack stream, and the bomb, combo, stats and formation state of the collision handling
    public static ByteArrayInputStream dataStream;
    public static Image[] tilesetImages = null;
    /**
     * Set by the bomb key. updateCollisions then runs the bomb sequence for bombFrame 0 to 60 and
     * clears the flag afterwards.
     */
    public static boolean bombActive = false;
    public static byte bombFrame = 0;
    /**
     * Consecutive formation clears. killEnemy sizes the bonus from it, and any kill outside a
     * chain resets it to 0.
     */
    public static byte comboChain = 0;
    /**
     * Index 6 counts spawned enemies, 3 recorded formations, 2 formation bonuses paid and 4
     * seconds credited from float texts. Index 5 is raised by killEnemy for actors with any of the
     * bits 0x29, and by endRound for each list-0 actor still alive.
     */
    public static int[] stats = new int[7];
    /**
     * Up to six live formations in parallel arrays: the event index that spawned the formation,
     * the members left, and its leader while that leader lives. Removing a formation shifts the
     * later slots down.
     */
    public static short[] formationIds = null;
    public static byte[] formationCounts = null;
    public static Scene[] formationLast = null;
    public static byte formationCount = 0;

    // Runs the screen-clearing bomb effect and resolves all collisions for one frame.
    public static final void updateCollisions() {
        int counter = 0;
        // The bomb lasts 61 frames. phase is bombFrame clamped to 20, so the sweeps below switch
        // on in stages as the flash grows: lightning and clearing of list 1 from phase 1, the
        // white wipe from 9, and enemies, list-4 actors and blocks from 11 to 20.
        if (bombActive) {
            // The bomb draws directly onto the frame graphics, clipped to the play area between
            // the HUD bands at y 14 and y 190.
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 14, 176, 176);
            int phase;
            // From phase 20 on, blocks still in play are broken on every frame up to bombFrame 60.
            // Hazards take a bomb hit on each frame from bombFrame 20 to 39.
            if ((phase = bombFrame > 20 ? 20 : (int) bombFrame) >= 20 && !hudHidden) {
                for (Scene sprite = spriteLists[3]; sprite != null; sprite = sprite.next) {
                    // Blocks that share posX with their partner are skipped, which is the same
                    // test the block contact uses further down.
                    if ((sprite.flags & 0x200000) != 0 && (sprite.flags & 0x2000) == 0 && !sprite.immune
                            && (sprite.partner == null || sprite.posX != sprite.partner.posX)) {
                        hitBlock(sprite, true, false, false);
                    }
                }
                if (bombFrame < 40) {
                    for (Scene sprite = spriteLists[6]; sprite != null; sprite = sprite.next) {
                        hitHazard(sprite, null, true);
                    }
                }
            }
            // phase stays at 20 once it gets there, so this equality is true only on bombFrame 18.
            if (phase == 18) {
                shakeLevel = 14;
            }
            if (phase >= 15 && !hudHidden) {
                for (Scene sprite = spriteLists[0]; sprite != null; sprite = sprite.next) {
                    if ((sprite.flags & 0x200000) != 0 && (sprite.flags & 0x2000) == 0) {
                        hitEnemy(sprite, false);
                    }
                }
            }
            if (phase >= 14 && !hudHidden) {
                for (Scene sprite = spriteLists[4]; sprite != null; sprite = sprite.next) {
                    if ((sprite.flags & 0x2000) == 0) {
                        knockDown(sprite);
                    }
                }
            }
            if (phase >= 13 && !hudHidden) {
                for (Scene sprite = spriteLists[0]; sprite != null; sprite = sprite.next) {
                    if ((sprite.flags & 0x200000) != 0 && (sprite.flags & 0x2000) == 0 && (sprite.flags & 2) != 0) {
                        hitEnemy(sprite, false);
                    }
                }
            }
            if (phase >= 11 && !hudHidden) {
                for (Scene sprite = spriteLists[0]; sprite != null; sprite = sprite.next) {
                    if ((sprite.flags & 0x200000) != 0 && (sprite.flags & 0x2000) == 0 && (sprite.flags & 0x100) != 0) {
                        hitEnemy(sprite, false);
                    }
                }
            }
            // The white wipe covers bombFrame 9 to 18, and clamped stops it growing at 13. The
            // width is 176·(c − 8)/5, so c = 9 gives 35 pixels centred on x 88 and c = 13 spans
            // the full 176.
            if (phase >= 9 && !hudHidden && bombFrame <= 18) {
                byte clamped;
                if ((clamped = bombFrame) > 13) {
                    clamped = 13;
                }
                graphics.setColor(16777215);
                graphics.setStrokeStyle(0);
                // Frames 10, 11, 13 and 16 fill the area solid. The others draw every second
                // scanline, shifted by bombFrame % 2 so that alternate frames cover the gaps.
                if (bombFrame != 10 && bombFrame != 11 && bombFrame != 13 && bombFrame != 16) {
                    for (phase = 0; phase < 176; phase += 2) {
                        graphics.drawLine(88 - 88 * (clamped - 8) / 5, 14 + phase + bombFrame % 2, 88 + 88 * (clamped - 8) / 5,
                                14 + phase + bombFrame % 2);
                    }
                } else {
                    graphics.setColor(16777215);
                    graphics.fillRect(88 - 88 * (clamped - 8) / 5, 14, 176 * (clamped - 8) / 5, 161 + 15 * (clamped - 8) / 5);
                }
            }
            if (phase >= 1) {
                // updateLightning has to run before drawLightning each frame; it counts down each
                // bolt's delay first and then its life.
                updateLightning();
                drawLightning();
                if (!hudHidden) {
                    for (Scene sprite = spriteLists[1]; sprite != null; sprite = sprite.next) {
                        if ((sprite.flags & 0x2000) == 0) {
                            // List-1 entries end with the explosion from frame 9.
                            removeShot(sprite, 9);
                        }
                    }
                }
            } else {
                // Only the first frame has phase 0. It drops a carried sprite marked 0x40 and
                // sets up the lightning.
                if (player.partner != null && (player.partner.flags & 0x40) != 0) {
                    player.partner.reset();
                    player.partner = null;
                }
                initLightning();
            }
            // bombFrame advances only after the sweeps, so the set-up branch for frame 0 runs
            // exactly once.
            bombFrame++;
            if (bombFrame > 60) {
                bombFrame = 0;
                bombActive = false;
            }
        }
        // Only list-0 actors with bit 0x200000 take part. Bit 0x2000 marks an actor that is
        // already finished; removeShot, killEnemy, knockDown and hitBlock set it.
        for (Scene sprite = spriteLists[0]; sprite != null; sprite = sprite.next) {
            int handled = 0;
            if ((sprite.flags & 0x200000) != 0) {
                // A finished bit-2 actor can still hurt the player with its attack boxes.
                if ((sprite.flags & 0x2000) != 0 && (sprite.flags & 2) != 0 && attackHitsBody(sprite, player)) {
                    damagePlayer(1);
                }
                // A touch from a live, uncarried sprite lacking 0x400, 0x100 and 0x800000 always
                // costs the player a hit. A sprite with bit 2 switches to animSet[2] instead of
                // dying.
                if ((sprite.flags & 0x2000) == 0 && (sprite.flags & 0x400) == 0 && (sprite.flags & 0x100) == 0 && (sprite.flags & 0x800000) == 0
                        && sprite != player.partner && bodiesOverlap(player, sprite)) {
                    if ((sprite.flags & 2) != 0) {
                        sprite.setAnim(sprite.animSet[2]);
                        playMusic(13, 1, 100);
                    } else {
                        hitEnemy(sprite, true);
                    }
                    damagePlayer(1);
                } else {
                    // A hit from the player's own attack boxes goes through hitEnemy with silent
                    // true, so killEnemy pays no score and releases no drop.
                    if ((sprite.flags & 0x2000) == 0 && sprite != player.partner && attackHitsBody(player, sprite)) {
                        hitEnemy(sprite, true);
                    }
                    // Shots only affect sprites without bit 2, or bit-2 sprites that are in
                    // animSet[0] and lack 0x800.
                    if ((sprite.flags & 0x2000) == 0 && (sprite.flags & 0x800000) == 0
                            && ((sprite.flags & 2) == 0 || sprite.currentAnim == sprite.animSet[0] && (sprite.flags & 0x800) == 0)) {
                        for (Scene shot = spriteLists[2]; shot != null; shot = shot.next) {
                            if ((shot.flags & 0x2000) == 0 && attackHitsBody(shot, sprite)) {
                                // moveSpeed 1228800 marks the beam shot created in the play frame;
                                // a hit with it decays the streak.
                                if (shot.moveSpeed == 1228800) {
                                    decayStreak();
                                }
                                // The damage is the shot's own health. When the enemy survives,
                                // the shot explodes from frame 20 and the scan continues with the
                                // next shot.
                                sprite.health -= shot.health;
                                if (sprite.health <= 0) {
                                    hitEnemy(sprite, false);
                                    removeShot(shot, -1);
                                    handled = 1;
                                    break;
                                }
                                removeShot(shot, 20);
                            }
                        }
                    }
                    if (handled != 1) {
                        Scene other = spriteLists[0];
                        // This loop pairs the sprite with the others in list 0. Every path
                        // either continues to the next other or falls out. Once the scan ends, and
                        // only if nothing set handled, the group checks below run once and the
                        // final break leaves.
                        while (true) {
                            if (other != null) {
                                // A finished marked actor crashes into the others. It only hits an
                                // actor of its own formation, unless it carries bit 2 or 0x800000,
                                // or the other actor has 0x4000.
                                if ((sprite.flags & 0x2000) != 0 && (other.flags & 0x2000) == 0) {
                                    if ((sprite.flags & 0x800002) == 0 && (other.flags & 0x4000) == 0 && other.formationId != sprite.formationId) {
                                        other = other.next;
                                        continue;
                                    }
                                    // When other is a 0x100 actor whose bit-2 partner is touched,
                                    // control falls through to the branch below, which hits the
                                    // actor that follows other in the list.
                                    if ((other.flags & 0x100) == 0 || other.partner == null || (other.partner.flags & 2) == 0
                                            || !attackHitsBody(sprite, other.partner)) {
                                        if (attackHitsBody(sprite, other)) {
                                            // A bit-2 actor that is not a 0x400000 carrier is
                                            // freed from its partner and switched to animSet[3]. A
                                            // carrier dies instead.
                                            if ((other.flags & 2) != 0) {
                                                if ((other.flags & 0x400000) == 0) {
                                                    if (other.partner != null) {
                                                        other.partner.partner = null;
                                                        other.partner = null;
                                                    }
                                                    other.setAnim(other.animSet[3]);
                                                } else {
                                                    hitEnemy(other, false);
                                                    if (shakeLevel <= 3) {
                                                        shakeLevel = 6;
                                                    }
                                                }
                                            } else {
                                                // 0x4000 becomes the cause that hitEnemy passes to
                                                // killEnemy, so this death counts toward a formation
                                                // chain.
                                                other.flags |= 0x4000;
                                                hitEnemy(other, false);
                                                if (shakeLevel <= 3) {
                                                    shakeLevel = 6;
                                                }
                                            }
                                        }
                                        other = other.next;
                                        continue;
                                    }
                                    if ((other = other.next) != null) {
                                        hitEnemy(other, false);
                                        if (shakeLevel <= 3) {
                                            shakeLevel = 6;
                                        }
                                        other = other.next;
                                        continue;
                                    }
                                } else {
                                    // A live actor that the player is not carrying. Only two cases
                                    // act: a bit-2 actor with 0x800 bumping another actor, and a
                                    // 0x800000 actor colliding with one.
                                    if ((sprite.flags & 0x2000) != 0 || sprite == other || (other.flags & 0x2000) != 0 || sprite == player.partner) {
                                        other = other.next;
                                        continue;
                                    }
                                    // Lands the bit-2 actor: it stops, drops its partner, takes
                                    // 0x4000 and plays animSet[2]. handled then ends the pairing
                                    // scan.
                                    if ((sprite.flags & 2) != 0 && (sprite.flags & 0x800) != 0 && (sprite.flags & 0x800000) == 0) {
                                        if (!bodiesOverlap(other, sprite)) {
                                            other = other.next;
                                            continue;
                                        }
                                        sprite.moveSpeed = 0;
                                        sprite.pathFrame = 0;
                                        sprite.stopped = true;
                                        if (sprite.partner != null) {
                                            sprite.partner.partner = null;
                                            sprite.partner = null;
                                        }
                                        sprite.flags |= 0x4000;
                                        sprite.setAnim(sprite.animSet[2]);
                                        playMusic(13, 1, 100);
                                        showBanner(35);
                                        handled = 1;
                                    } else {
                                        // A 0x800000 actor touching another actor kills both, each
                                        // with its own 0x4000 bit as the cause.
                                        if ((sprite.flags & 0x800000) == 0 || !bodiesOverlap(other, sprite)) {
                                            other = other.next;
                                            continue;
                                        }
                                        sprite.moveSpeed = 0;
                                        sprite.pathFrame = 0;
                                        sprite.stopped = true;
                                        killEnemy(sprite, sprite.flags & 0x4000, false);
                                        killEnemy(other, other.flags & 0x4000, false);
                                        if (shakeLevel <= 3) {
                                            shakeLevel = 6;
                                        }
                                        showBanner(34);
                                        handled = 1;
                                    }
                                }
                            }
                            // handled leaves the loop before the group checks, so those checks run
                            // only when no pair acted.
                            if (handled == 1) {
                                break;
                            }
                            // A list-1 entry that has a behavior kills the 0x800000 sprite and
                            // explodes. One without a behavior ends at once, after killing a bit-2
                            // sprite through the 0x4000 chain path.
                            for (Scene target = spriteLists[1]; target != null; target = target.next) {
                                if ((target.flags & 0x2000) == 0) {
                                    if ((sprite.flags & 0x800000) != 0 && player.partner != sprite && attackHitsBody(target, sprite)) {
                                        if (target.behavior != null) {
                                            hitEnemy(sprite, false);
                                            removeShot(target, 9);
                                        } else {
                                            if ((sprite.flags & 2) != 0) {
                                                sprite.moveSpeed = 0;
                                                sprite.stopped = true;
                                                killEnemy(sprite, 16384, false);
                                            }
                                            removeShot(target, -1);
                                        }
                                    } else if ((sprite.flags & 0x2000) != 0 && isHitByAttack(sprite, target)) {
                                        // Marked sprites clear any list-1 entry they overlap.
                                        removeShot(target, -1);
                                    }
                                }
                            }
                            // A marked actor knocks down any list-4 actor it touches.
                            for (Scene target = spriteLists[4]; target != null; target = target.next) {
                                if ((sprite.flags & 0x2000) != 0 && attackHitsBody(sprite, target)) {
                                    knockDown(target);
                                }
                            }
                            // Marked actors break the list-3 blocks they touch with checkKind
                            // true, so a matching run length shows banner 37. A live 0x800000
                            // actor touching a block dies together with it.
                            for (Scene target = spriteLists[3]; target != null; target = target.next) {
                                if ((sprite.flags & 0x2000) != 0 && attackHitsBody(sprite, target)) {
                                    hitBlock(target, false, true, false);
                                }
                                if ((sprite.flags & 0x800000) != 0 && (sprite.flags & 0x2000) == 0 && (target.flags & 0x2000) == 0
                                        && bodiesOverlap(target, sprite)) {
                                    sprite.moveSpeed = 0;
                                    sprite.pathFrame = 0;
                                    sprite.stopped = true;
                                    killEnemy(sprite, sprite.flags & 0x4000, false);
                                    hitBlock(target, true, true, false);
                                }
                            }
                            // Each hazard is tested against this actor, when it is live and has
                            // 0x800000, with byRelease true.
                            for (Scene target = spriteLists[6]; target != null; target = target.next) {
                                if ((sprite.flags & 0x2000) == 0 && (sprite.flags & 0x800000) != 0) {
                                    hitHazard(target, sprite, true);
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
        // List-1 entries against player shots. An entry with a behavior has health and takes
        // damage; an entry without one ends at the first hit. The shot always ends at once.
        for (Scene sprite = spriteLists[1]; sprite != null; sprite = sprite.next) {
            if ((sprite.flags & 0x2000) == 0) {
                for (Scene shot = spriteLists[2]; shot != null; shot = shot.next) {
                    if ((shot.flags & 0x2000) == 0 && isHitByAttack(sprite, shot)) {
                        if (shot.moveSpeed == 1228800) {
                            decayStreak();
                        }
                        if (sprite.behavior != null) {
                            sprite.health -= shot.health;
                            if (sprite.health <= 0) {
                                removeShot(sprite, 9);
                            }
                        } else {
                            removeShot(sprite, -1);
                        }
                        removeShot(shot, -1);
                    }
                }
            }
        }
        // The player's attack boxes knock down any list-4 actor they touch.
        for (Scene sprite = spriteLists[4]; sprite != null; sprite = sprite.next) {
            if (attackHitsBody(player, sprite)) {
                knockDown(sprite);
            }
        }
        // A list-1 entry touching the player explodes from frame 21 and costs one hit.
        for (Scene sprite = spriteLists[1]; sprite != null; sprite = sprite.next) {
            if ((sprite.flags & 0x2000) == 0 && attackHitsBody(sprite, player)) {
                removeShot(sprite, 21);
                damagePlayer(1);
            }
        }
        // Player shots against list-4 actors follow the same health rule as enemies. The actor the
        // player carries is skipped.
        for (Scene sprite = spriteLists[4]; sprite != null; sprite = sprite.next) {
            for (Scene shot = spriteLists[2]; shot != null; shot = shot.next) {
                if (sprite != player.partner && attackHitsBody(shot, sprite)) {
                    if (shot.moveSpeed == 1228800) {
                        decayStreak();
                    }
                    sprite.health -= shot.health;
                    if (sprite.health > 0) {
                        removeShot(shot, 20);
                    } else {
                        knockDown(sprite);
                        removeShot(shot, -1);
                    }
                }
            }
        }
        // Each hazard first takes the player's shots and then pushes the player back by the
        // overlap depth. It hurts only while it, or its partner when it has one, is moving up
        // (velocityY < 0).
        for (Scene sprite = spriteLists[6]; sprite != null; sprite = sprite.next) {
            for (Scene shot = spriteLists[2]; shot != null; shot = shot.next) {
                if ((shot.flags & 0x2000) == 0) {
                    hitHazard(sprite, shot, false);
                }
            }
            int push;
            if ((push = attackOverlapDepth(sprite, player)) != 0) {
                if (sprite.partner == null && sprite.velocityY < 0 || sprite.partner != null && sprite.partner.velocityY < 0) {
                    damagePlayer(1);
                    if (shakeLevel <= 6) {
                        shakeLevel = 9;
                    }
                }
                // The depth is in pixels and posX is 8.8 fixed point, so a depth of 3 moves the
                // player 768 units, 3 pixels, to the left.
                player.posX -= push << 8;
            }
        }
        // Only the first block the player collides with is handled each frame; the trailing break
        // ends the scan after it. Blocks whose partner shares their x are skipped, which
        // is the same test the bomb sweep uses.
        Scene block = spriteLists[3];
        while (block != null) {
            if ((block.flags & 0x200000) == 0 || (block.flags & 0x2000) != 0 || block.partner != null && block.partner.posX == block.posX || !attackHitsBody(player, block)) {
                block = block.next;
                continue;
            }
            // A block using animData[8] restarts from frame 2 instead of being destroyed.
            if (block.anim.data == animData[8]) {
                block.anim.play(2);
            } else {
                // A block's frames come in groups of three from index 1, and (animIndex − 1) % 3
                // gives its step, 0, 1 or 2; hitBlock moves a block to step 1 when hit and to step
                // 2 when destroyed. This counts the blocks at this posX, from here down the list,
                // that have not reached step 2. Three or more of them hurt the player.
                int standing = 0;
                for (Scene other = block; other != null && other.posX == block.posX; other = other.next) {
                    if ((other.anim.animIndex - 1) % 3 != 2) {
                        standing++;
                    }
                }
                if (standing >= 3) {
                    damagePlayer(1);
                }
                hitBlock(block, true, false, true);
            }
            break;
        }
        // Every hit calls hitBlock after health is reduced. A shot ends with the explosion
        // from frame 20.
        for (Scene other = spriteLists[3]; other != null; other = other.next) {
            if ((other.flags & 0x200000) != 0 && (other.flags & 0x2000) == 0 && other.anim.data != animData[8]) {
                for (Scene shot = spriteLists[2]; shot != null; shot = shot.next) {
                    if ((shot.flags & 0x2000) == 0 && attackHitsBody(shot, other)) {
                        if (shot.moveSpeed == 1228800) {
                            decayStreak();
                        }
                        removeShot(shot, 20);
                        other.health -= shot.health;
                        hitBlock(other, false, true, false);
                    }
                }
            }
        }
        // List-5 pickups are collected when the player's attack boxes touch them while they are
        // visible, and only pickups with a behavior count.
        for (Scene other = spriteLists[5]; other != null; other = other.next) {
            if (!other.hidden && attackHitsBody(other, player) && other.behavior != null) {
                collectPickup(other);
            }
        }
    }

    // Removes a shot; plays the explosion from the given frame, or ends it at once when the frame is -1.
    public static final void removeShot(Scene sprite, int frame) {
        sprite.moveSpeed = 0;
        sprite.pathFrame = 0;
        sprite.stopped = true;
        // 0x2000 keeps the actor out of every collision loop from now on; 0x200 is cleared.
        sprite.flags |= 0x2000;
        sprite.flags &= ~0x200;
        sprite.behavior = null;
        sprite.path = null;
        // A frame of -1 ends the shot at once with no explosion. Any other frame plays
        // animData[1] from that frame.
        if (frame != -1) {
            sprite.anim.data = animData[1];
            sprite.anim.play(frame);
            return;
        }
        sprite.anim.done = true;
    }

    /**
     * Turns an actor into an explosion, updates the formation bookkeeping and, unless silent, pays
     * score and lets go of its drop. cause carries 0x4000 for a chained death, which picks
     * explosion frames 14 to 16 and earns formation credit. Without that bit the explosion uses
     * frames 9 to 13 and the formation is abandoned.
     */
    public static final void killEnemy(Scene sprite, int cause, boolean silent) {
        // An actor with 0x800 is halted first and loses the flag.
        if ((sprite.flags & 0x800) != 0) {
            sprite.flags &= ~0x800;
            sprite.moveSpeed = 0;
            sprite.pathFrame = 0;
            sprite.stopped = true;
        }
        int explosionFrame;
        if ((cause & 0x4000) != 0) {
            explosionFrame = randomInRange(14, 17);
            playMusic(13, 1, 100);
            if (shakeLevel <= 3) {
                shakeLevel = 6;
            }
            if (sprite.formationId >= 0) {
                // find the slot of the sprite's formation
                int slot;
                // The empty loop body only advances slot; slot equal to formationCount means the
                // formation is no longer tracked.
                for (slot = 0; slot < formationCount && formationIds[slot] != sprite.formationId; slot++) {}
                if (slot < formationCount) {
                    // The leader's own death only forgets the leader. The death of any other
                    // member pays the chain bonus when it is the last member (count ≤ 1). Example:
                    // with comboChain 2 it shows float tier 2 and banner 39 and adds 2000 points,
                    // and comboChain becomes 3.
                    if (sprite != formationLast[slot]) {
                        if (formationCounts[slot] <= 1) {
                            addFloatText(3 < comboChain ? (byte) 3 : comboChain, sprite.screenX, sprite.screenY);
                            showBanner(37 + (4 < comboChain ? (byte) 4 : comboChain));
                            score += 1000 * (comboChain < 5 ? comboChain : (byte) 5);
                            stats[2]++;
                            comboChain++;
                            formationLast[slot] = null;
                            // Removing a slot shifts the later formations down by one, so the
                            // first formationCount slots stay packed.
                            for (int i = slot; i < formationCount - 1; i++) {
                                formationIds[i] = formationIds[i + 1];
                                formationCounts[i] = formationCounts[i + 1];
                                formationLast[i] = formationLast[i + 1];
                            }
                            formationCount--;
                        }
                    } else {
                        formationLast[slot] = null;
                    }
                    formationCounts[slot]--;
                }
            }
        } else {
            // A death without the chain bit breaks the combo and drops the formation at once, so
            // that formation can no longer pay a bonus.
            explosionFrame = randomInRange(9, 14);
            comboChain = 0;
            playMusic(13, 1, 100);
            if (sprite.formationId >= 0) {
                int slot;
                for (slot = 0; slot < formationCount && formationIds[slot] != sprite.formationId; slot++) {}
                if (slot < formationCount) {
                    formationLast[slot] = null;
                    for (int i = slot; i < formationCount - 1; i++) {
                        formationIds[i] = formationIds[i + 1];
                        formationCounts[i] = formationCounts[i + 1];
                        formationLast[i] = formationLast[i + 1];
                    }
                    formationCount--;
                }
            }
        }
        // Every death plays the shared explosion bank, animData[1].
        sprite.anim.data = animData[1];
        sprite.anim.play(explosionFrame);
        // cause is OR-ed into the flags, so a chained death keeps 0x4000 on the dead actor.
        sprite.flags |= cause | 0x2000;
        if (player.partner == sprite) {
            player.partner = null;
            sprite.partner = null;
        }
        // stats[5] counts the deaths of actors with any of the bits 0x01, 0x08 or 0x20.
        if ((sprite.flags & 0x29) != 0) {
            stats[5]++;
        }
        if (silent) {
            return;
        }
        // Sprites with bit 2 give no score. Others give column 7 of their typeStats row.
        if ((sprite.flags & 2) == 0) {
            addScore(typeStats[sprite.typeIndex][7]);
        }
        if (sprite.drop != null) {
            // Members of a formation share one drop. While a list neighbour still points at it,
            // this actor only lets go of it, and the last holder releases it.
            if (sprite.formationId >= 0 && isDropShared(sprite)) {
                sprite.drop = null;
                return;
            }
            sprite.drop.posX = sprite.posX;
            sprite.drop.posY = sprite.posY;
            if ((sprite.flags & 0x400) != 0) {
                // For a 0x400 actor, the drop is shifted by the difference between the focus
                // layer's 8.8 scroll and the actor's layerRow[6].
                sprite.drop.posX += layers[focusIndex][6] - sprite.layerRow[6];
            }
            sprite.drop.hidden = false;
            // A drop with no behavior pops out: it lives 25 frames and moves up and to the left,
            // faster sideways for a 0x400 actor.
            if (sprite.drop.behavior == null) {
                sprite.drop.lifetime = 25;
                if ((sprite.flags & 0x400) != 0) {
                    sprite.drop.velocityX = -512;
                } else {
                    sprite.drop.velocityX = -256;
                }
                sprite.drop.velocityY = -256;
            }
            sprite.drop = null;
        }
    }
	/**
	 * Graphics of the current paint call. paint sets it each frame before updateState, and every
	 * draw method here uses it.
	 */
	public static Graphics graphics = null;
	/**
	 * For each layer that has a tile map, a 192-pixel-wide ring image of its tiles; null for strip
	 * layers.
	 */
	public static Image[] layerBuffers = null;
	/**
	 * For each layer, its tile indices row by row with width layers[i][2]; null for a strip layer,
	 * which is drawn straight from its tileset image.
	 */
	public static byte[][] layerMaps = null;
	/**
	 * Eleven ints per layer, as used here: 0 scroll x in pixels, 1 scroll y, 2 map width and 3 map
	 * height in tiles, 4 last pixel step (192 forces a full buffer redraw), 6 scroll x in 8.8, 7
	 * speed in 8.8, 8 ratio to the focus speed over 256, 9 speed offset, 10 cached segment.
	 */
	public static int[][] layers = null;
	public static int layerCount;
	/**
	 * The layer that scrolls at the level's own speed. The other layers derive their speeds from
	 * it, and type 0 triggers measure progress by its x.
	 */
	public static int focusIndex;
	public static int[] atanTable = null;
	/**
	 * Dirty bits for drawHud: 0x1 score, 0x2 gauge, 0x4 timer, 0x8 banner, 0x10 lives, 0xff
	 * everything. 0x100 records that the background was drawn red.
	 */
	public static int hudRedrawMask = 0;
	/**
	 * Hits taken since the chapter started; damagePlayer picks the shake and the sound from this
	 * count.
	 */
	public static byte hitsTaken = 0;
	/**
	 * Set by damagePlayer and consumed by the play frame, which then starts 20 frames of
	 * invulnerability.
	 */
	public static boolean playerHit = false;
	public static boolean invulnerable = false;
	/**
	 * High-score row whose initials state 12 edits.
	 */
	public static int selectedIndex = -1;
	/**
	 * Frames of screen shake left. The play frame offsets the scene by half of it, alternating
	 * sides, and counts it down. Most callers only raise it to 6, 9 or 14 when it is lower, so a
	 * weaker shake does not cut a stronger one short.
	 */
	public static byte shakeLevel = 0;
	/**
	 * For each layer, the segments read from LEVEL.pak.
	 */
	public static short[][][] layerSegments = null;
	/**
	 * Eight shorts per actor type from LEVEL.pak. Used here: 0 a kind (0x17 gets no stacking
	 * extent), 3 the hit animation, 4 a selector that hazards test for 1 and spawnDebris passes as
	 * a drop type, 5 spawn flags (0x100 pairs), 6 the health refill and pickup kind, 7 the score.
	 */
	public static short[][] typeStats = null;
	public static int comboTierIdx = 0;
	public static int streak = 0;
	public static int comboTimer = 0;
	public static Scene[] spriteLists = null;

	/**
	 * Routes a hit by the actor's role bits. A 0x400000 carrier resets its carried partner, moves
	 * it straight to list 7 (the free list of list 0) and dies. A bit-2 actor is not killed: it
	 * loses its partner and moves from animSet[0] to animSet[1]. A 0x100 actor is reset and passes
	 * flags to its partner. Any other actor dies through killEnemy.
	 */
	public static final void hitEnemy(final Scene sprite, final boolean silent) {
		if ((sprite.flags & 0x400000) != 0x0) {
			final Scene linked;
			(linked = sprite.partner).reset();
			removeFromList(0, linked);
			addToList(7, linked);
			sprite.partner = null;
			linked.partner = null;
			killEnemy(sprite, sprite.flags & 0x4000, silent);
		}
		else if ((sprite.flags & 0x2) != 0x0) {
			if (sprite.partner != null) {
				sprite.partner.partner = null;
				sprite.partner = null;
			}
			if (sprite.currentAnim == sprite.animSet[0]) {
				sprite.setAnim(sprite.animSet[1]);
			}
		}
		else if ((sprite.flags & 0x100) != 0x0) {
			final Scene linked2 = sprite.partner;
			sprite.reset();
			// 0xFFBFFFFF clears 0x400000, so the partner no longer counts as a carrier, and 0x800
			// is set on it.
			linked2.flags &= 0xFFBFFFFF;
			linked2.flags |= 0x800;
			sprite.partner = null;
			linked2.partner = null;
		}
		else {
			killEnemy(sprite, sprite.flags & 0x4000, silent);
		}
	}

	/**
	 * Damages or destroys a block in a stacked column. force destroys it whatever its health,
	 * checkKind enables the run-length banner, and noFloat keeps the drop hidden. Blocks of one
	 * column share posX and sit next to each other in list 3.
	 */
	public static final void hitBlock(final Scene sprite, final boolean force, final boolean checkKind, final boolean noFloat) {
		// Blocks using animData[8] are not destroyed here; updateCollisions restarts their
		// animation instead.
		if (sprite.anim.data == GameCanvas.animData[8]) {
			return;
		}
		if (sprite.health <= 0 || force) {
			// Walks prev while posX matches, to find the first actor of this column's run.
			Scene top = sprite;
			while (top.prev != null) {
				if (top.prev.posX != top.posX) {
					break;
				}
				top = top.prev;
			}
			// processScript sets bit 0x80 of chainCount on the last spawn of a column, with the
			// low bits holding how many blocks are stacked with it. top.moveSpeed is used as the
			// debris type.
			if ((top.chainCount & 0x80) > 0 && top.moveSpeed > 0) {
				// Clearing bit 0x80 makes the debris spawn only once. The band is 1 for level 0,
				// 2 for levels 1-2, 3 for levels 3-4, and 4 for higher levels.
				top.chainCount &= 0xFFFFFF7F;
				int band;
				if (top.chainCount < 1) {
					band = 1;
				}
				else if (top.chainCount < 3) {
					band = 2;
				}
				else if (top.chainCount < 5) {
					band = 3;
				}
				else {
					band = 4;
				}
				spawnDebris(top, top.moveSpeed, band);
			}
			// Jumps to step 2 of the block's group from whichever step it is on. From animIndex 4
			// (step 0) it plays 6, and from 5 (step 1) it also plays 6.
			if ((sprite.anim.animIndex - 1) % 3 != 2) {
				sprite.anim.play(sprite.anim.animIndex + 2 - (sprite.anim.animIndex - 1) % 3);
				playMusic(13, 1, 100);
			}
			// Only the first block of a run, or a forced hit, takes the next block of the run down
			// with it and shakes the screen. A later member is only marked 0x2000.
			if (sprite.prev == null || sprite.prev.posX != sprite.posX || force) {
				// The neighbour in next is finished as well: it gets 0x2000, health 0 and its
				// step-2 frame, and is marked hitFromAbove.
				if (sprite.next != null && sprite.posX == sprite.next.posX) {
					if ((sprite.next.anim.animIndex - 1) % 3 != 2) {
						sprite.next.flags |= 0x2000;
						sprite.next.health = 0;
						sprite.next.anim.play(sprite.next.anim.animIndex + 2 - (sprite.next.anim.animIndex - 1) % 3);
					}
					sprite.next.hitFromAbove = true;
					int length = 0;
					Scene below;
					// Counts how many sprites below this one share its posX. A run longer than 2
					// raises shakeLevel to 9, and any run raises it to 6.
					for (Scene link = sprite; link.next != null; link = below) {
						if (link.next.posX != link.posX) {
							break;
						}
						below = link.next;
						++length;
					}
					if (length > 2 && GameCanvas.shakeLevel <= 6) {
						GameCanvas.shakeLevel = 9;
					}
					else if (length >= 1 && GameCanvas.shakeLevel <= 3) {
						GameCanvas.shakeLevel = 6;
					}
					// Bit 0x80 is masked off before comparing the run length with chainCount.
					if (checkKind && length == (sprite.chainCount & 0xFFFFFF7F)) {
						showBanner(37);
					}
				}
				if (sprite.prev != null && sprite.prev.posX == sprite.posX) {
					sprite.flags |= 0x2000;
				}
			}
			else {
				sprite.flags |= 0x2000;
			}
			// A partner riding on the block is released. A bit-2 partner switches to animSet[1];
			// any other partner dies with the block's 0x4000 as the cause.
			if (sprite.partner != null) {
				if ((sprite.partner.flags & 0x2) != 0x0) {
					sprite.partner.setAnim(sprite.partner.animSet[1]);
				}
				else {
					killEnemy(sprite.partner, sprite.flags & 0x4000, false);
				}
				sprite.partner.partner = null;
				sprite.partner = null;
			}
			// Every destruction pays the block's type score, unlike the silent enemy paths.
			addScore(GameCanvas.typeStats[sprite.typeIndex][7]);
			if (sprite.drop != null && !noFloat) {
				sprite.drop.posX = sprite.posX;
				if ((sprite.flags & 0x400) != 0x0) {
					sprite.drop.posX += GameCanvas.layers[GameCanvas.focusIndex][6] - sprite.layerRow[6];
				}
				sprite.drop.posY = sprite.posY;
				sprite.drop.hidden = false;
				if (sprite.drop.behavior == null) {
					sprite.drop.velocityX = -256;
					sprite.drop.velocityY = -512;
					sprite.drop.lifetime = 25;
				}
				sprite.drop = null;
			}
		}
		else if ((sprite.anim.animIndex - 1) % 3 == 0) {
			// A surviving block at step 0 moves on to step 1. A block already at step 1 or 2 keeps
			// its frame.
			sprite.anim.play(sprite.anim.animIndex + 1);
		}
	}

	/**
	 * Spawns count debris actors of type kind into list 4, 16 pixels apart along the column, all
	 * sharing one drop made from typeStats[kind][4]. When the pool runs out, the remaining pieces
	 * are not spawned.
	 */
	public static final void spawnDebris(final Scene scene, final int kind, final int count) {
		final Scene target = createDrop(GameCanvas.typeStats[kind][4]);
		for (int i = 0; i < count; ++i) {
			final Scene effect;
			if ((effect = acquireSprite(4)) != null) {
				// x is corrected by the 8.8 scroll difference between the last layer and the focus
				// layer, and y starts 5 pixels higher.
				effect.setup(kind, scene.posX - (GameCanvas.layers[GameCanvas.layers.length - 1][6] - GameCanvas.layers[GameCanvas.focusIndex][6]), scene.posY - 5 * 256, -1, false);
				effect.velocityX = randomInRange(128, 192);
				effect.flags |= 0x40;
				// Each piece starts at a random point of its animation, so the pieces do not move
				// in step.
				effect.anim.cursor += randomInRange(0, effect.anim.cursorEnd - effect.anim.cursor - 1);
				effect.posX += 16 * i << 8;
				effect.posY -= randomInRange(0, 8) << 8;
				// Every piece holds the same drop, and knockDown ends the drop when the last piece
				// holding it goes.
				effect.drop = target;
			}
		}
	}

	/**
	 * Ends a list-4 actor: it shows frame 3, gets 0x2000, is halted and pays its type score.
	 */
	public static final void knockDown(final Scene scene) {
		scene.anim.play(3);
		scene.flags |= 0x2000;
		scene.moveSpeed = 0;
		scene.stopped = true;
		addScore(GameCanvas.typeStats[scene.typeIndex][7]);
		if (scene.drop != null) {
			// The drop is deactivated only when no other sprite in the same list still points at
			// it.
			if (!isDropShared(scene)) {
				scene.drop.active = false;
				scene.drop.anim.done = true;
			}
			scene.drop = null;
		}
	}

	/**
	 * Each hit raises shakeLevel: the first lifts it to at least 6, the second to at least 9, and
	 * later hits to at least 14. Nothing happens while invulnerable is set.
	 */
	public static final void damagePlayer(final int hits) {
		if (!GameCanvas.invulnerable) {
			++GameCanvas.hitsTaken;
			GameCanvas.playerHit = true;
			if (GameCanvas.hitsTaken == 1) {
				if (GameCanvas.shakeLevel <= 3) {
					GameCanvas.shakeLevel = 6;
				}
			}
			else if (GameCanvas.hitsTaken == 2) {
				if (GameCanvas.shakeLevel <= 6) {
					GameCanvas.shakeLevel = 9;
				}
			}
			else if (GameCanvas.shakeLevel <= 11) {
				GameCanvas.shakeLevel = 14;
			}
			if (GameCanvas.hitsTaken < 2) {
				playMusic(12, 1, 100);
			}
			else {
				playMusic(11, 1, 100);
			}
			// A hit of more than 1 costs two seconds, otherwise one; consumeTime also marks the
			// timer for redraw.
			consumeTime((hits > 1) ? 2 : 1);
			showBanner(28);
			// Each hit also costs one unit of energy; loseEnergy ends the game when energy drops
			// below -6.
			loseEnergy();
		}
	}

	/**
	 * Moves one point from streak into comboTierIdx, capped at 4, and restarts comboTimer. At a
	 * streak of 0 it does nothing.
	 */
	public static final void decayStreak() {
		if (GameCanvas.streak > 0) {
			--GameCanvas.streak;
			++GameCanvas.comboTierIdx;
			if (GameCanvas.comboTierIdx > 4) {
				GameCanvas.comboTierIdx = 4;
			}
			GameCanvas.comboTimer = 0;
		}
	}

	/**
	 * Applies a hit to a hazard. other is the hitting actor, or null for the bomb. With byRelease
	 * true, other is an enemy colliding with the hazard; with it false, other is a player shot.
	 */
	public static final void hitHazard(final Scene scene, final Scene other, final boolean byRelease) {
		// This branch runs when other touches only through the secondary test: a shot on the
		// hazard's flagged attack boxes, or the hazard's attack boxes on an enemy. It deals no
		// damage. A shot adds to hitStreak, and every third one sets 0x2000000 and resets the
		// count.
		if (other != null && (byRelease || !attackHitsBody(other, scene)) && (!byRelease || !bodiesOverlap(other, scene))) {
			if ((!byRelease && !isHitByAttack(other, scene)) || (byRelease && !attackHitsBody(scene, other))) {
				return;
			}
			if (byRelease) {
				killEnemy(other, other.flags & 0x4000, false);
			}
			else {
				if (other.moveSpeed == 1228800) {
					decayStreak();
				}
				removeShot(other, 20);
				++scene.hitStreak;
				if (scene.hitStreak == 3) {
					scene.hitStreak = 0;
					scene.flags |= 0x2000000;
					return;
				}
			}
		}
		else {
			// Direct contact, or the bomb when other is null. The shot is ended or the colliding
			// enemy killed before the damage rules.
			if (other != null) {
				if (!byRelease && other.moveSpeed == 1228800) {
					decayStreak();
				}
				if (!byRelease) {
					removeShot(other, 20);
				}
				else {
					killEnemy(other, other.flags & 0x4000, false);
				}
			}
			else if (scene.currentAnim == scene.animSet[3] || scene.currentAnim == scene.animSet[4]) {
				return;
			}
			// 0x1000000 blocks all damage.
			if ((scene.flags & 0x1000000) != 0x0) {
				return;
			}
			// Damage lands only on a 0x1000 hazard without 0x4000. The bomb deals 10; anything
			// else deals its own health.
			if ((scene.flags & 0x1000) != 0x0 && (scene.flags & 0x4000) == 0x0) {
				if (other != null) {
					scene.health -= other.health;
				}
				else {
					scene.health -= 10;
				}
			}
			if (scene.health <= 0) {
				// The same typeStats column 6 refills the health here and selects the pickup
				// type in collectPickup.
				scene.health = GameCanvas.typeStats[scene.typeIndex][6];
				// Bits 26..29 hold the damage stage; move the set bit one stage on.
				for (int i = 26; i < 30; ++i) {
					if ((scene.flags & 1 << i) != 0x0) {
						scene.flags &= ~(1 << i);
						if (i + 1 < 30) {
							scene.flags |= 1 << i + 1;
						}
						break;
					}
				}
				// A stage bit that is still set plays frame baseIndex + stage and keeps the hazard
				// alive; bit 27 gives stage 1 and frame baseIndex + 1. When bit 29 was the set
				// bit, it is cleared with nothing after it, and the hazard is destroyed below; a
				// hazard with no stage bit at all is destroyed at its first depletion.
				if ((scene.flags & 0x3C000000) != 0x0) {
					int bit;
					for (bit = 26; bit < 30 && (scene.flags & 1 << bit) == 0x0; ++bit) {}
					final int stage = bit - 26;
					if (GameCanvas.typeStats[scene.typeIndex][4] == 1) {
						scene.extra[0] = (short)stage;
					}
					if (stage < 4) {
						scene.anim.play(scene.baseIndex + stage);
					}
					return;
				}
				// Destruction plays animSet[3] and pays 100 times the type score.
				scene.setAnim(scene.animSet[3]);
				addScore(GameCanvas.typeStats[scene.typeIndex][7] * 100);
				if (GameCanvas.shakeLevel <= 6) {
					GameCanvas.shakeLevel = 9;
				}
				if (GameCanvas.typeStats[scene.typeIndex][4] == 1) {
					scene.anim.playLoose(scene.extra[1]);
				}
			}
			else {
				// A surviving hazard that can still take damage reacts. With an animSet[1], it
				// switches to it and remembers the current animation in lastAnim.
				if ((scene.flags & 0x1000) != 0x0 && (scene.flags & 0x4000) == 0x0) {
					if (scene.animSet[1] != -1) {
						scene.lastAnim = scene.currentAnim;
						scene.setAnim(scene.animSet[1]);
						return;
					}
					// 0x4000 is set unless the other sprite's health is 3 or less.
					if (other == null || (other != null && other.health > 3)) {
						scene.flags |= 0x4000;
					}
					if (GameCanvas.typeStats[scene.typeIndex][4] == 1) {
						scene.anim.playLoose(GameCanvas.typeStats[scene.typeIndex][3]);
					}
					else {
						scene.overlay.play(GameCanvas.typeStats[scene.typeIndex][3]);
					}
					scene.delay = 4;
					return;
				}
				return;
			}
		}
	}

	/**
	 * Ends the pickup and acts on typeStats column 6: 1 gives a life, 2 gives energy with its
	 * sound, 3 gives score. Other values only remove the pickup.
	 */
	public static final void collectPickup(final Scene scene) {
		scene.active = false;
		scene.anim.done = true;
		switch (GameCanvas.typeStats[scene.typeIndex][6]) {
			case 1: {
				showBanner(30);
				addLife();
				return;
			}
			case 2: {
				showBanner(31);
				stopMusic();
				playMusic(10, 1, 100);
				addEnergy();
				return;
			}
			case 3: {
				showBanner(29);
				addScore(GameCanvas.typeStats[scene.typeIndex][7]);
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Scans the whole list in both directions from scene for another actor holding the same drop.
	 * Both callers check scene.drop for null first; with null, any neighbour without a drop would
	 * match.
	 */
	public static final boolean isDropShared(final Scene scene) {
		for (Scene other = scene.prev; other != null; other = other.prev) {
			if (other.drop == scene.drop) {
				return true;
			}
		}
		for (Scene other = scene.next; other != null; other = other.next) {
			if (other.drop == scene.drop) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Leaves scene as the only holder of its drop by clearing that reference on every other actor
	 * in the list.
	 */
	public static final void unlinkSharedDrop(final Scene scene) {
		for (Scene other = scene.prev; other != null; other = other.prev) {
			if (other.drop == scene.drop) {
				other.drop = null;
			}
		}
		for (Scene other = scene.next; other != null; other = other.next) {
			if (other.drop == scene.drop) {
				other.drop = null;
			}
		}
	}

	public static final void drawTiledLayer(final int layer, final int x, final int y) {
		// A layer with no tile map is drawn from one wide strip image. Otherwise it is drawn from
		// the 192-pixel ring buffer in layerBuffers.
		if (GameCanvas.layerMaps[layer] == null) {
			drawStripLayer(layer, x, y);
		}
		else {
			drawBufferedLayer(layer, x, y);
		}
	}

	/**
	 * Draws a strip layer across the 176-pixel screen from its single tileset image, one run at a
	 * time. Inside segment s, the columns from the previous segment's end up to its own end repeat
	 * a slice segWidth wide, starting at segOffset in the image.
	 */
	public static final void drawStripLayer(final int layer, final int x, final int y) {
		final int[] layerData = GameCanvas.layers[layer];
		// layers[layer][10] caches the segment at the left screen edge. The loop updates it only
		// for the first run (drawn == 0), so the cache follows the scroll.
		int segment = layerData[10];
		// layerSegments entries are in 16-pixel tiles: [0] is the image offset, [1] the repeat width
		// and [2] the end column.
		int segOffset, segWidth, segEnd;
		int segStart = 0;
		int span = 0;
		int drawn = 0;
		int pos = layerData[0];
		if (segment != 0) {
			segStart = GameCanvas.layerSegments[layer][segment - 1][2] * 16;
		}
		// Loops while drawn ≤ 176, so the last run may reach past the right edge.
		while (drawn <= 176) {
			if (segment < GameCanvas.layerSegments[layer].length - 1 && pos / 16 >= GameCanvas.layerSegments[layer][segment][2]) {
				if (drawn == 0) {
					++layerData[10];
				}
				++segment;
				segStart = GameCanvas.layerSegments[layer][segment - 1][2] * 16;
			}
			else if (segment > 0 && pos / 16 < GameCanvas.layerSegments[layer][segment - 1][2]) {
				if (drawn == 0) {
					--layerData[10];
				}
				if (--segment != 0) {
					segStart = GameCanvas.layerSegments[layer][segment - 1][2] * 16;
				}
				else {
					segStart = 0;
				}
			}
			// Each strip takes the image offset, width and end of the segment it lies in.
			segOffset = GameCanvas.layerSegments[layer][segment][0] * 16;
			segWidth = GameCanvas.layerSegments[layer][segment][1] * 16;
			segEnd = GameCanvas.layerSegments[layer][segment][2] * 16;
			// A position past the segment's end wraps back into its repeating range.
			if (pos >= segEnd) {
				pos = (pos - segEnd) % segWidth + segStart;
			}
			// Example: segment {2, 4, 10} after a segment ending at column 6 gives segStart 96,
			// segWidth 64 and segEnd 160. At pos 120, offset is (120 − 96) % 64 = 24 and span is
			// (160 − 120) % 64 = 40, so image x 56 onward is shown for 40 pixels.
			final int offset = (pos - segStart) % segWidth;
			if ((span = (segEnd - pos) % segWidth) == 0) {
				span = segWidth;
			}
			setClipArea(x + drawn, y, span, GameCanvas.tilesetImages[layer].getHeight());
			// Drawing the whole image shifted left by offset + segOffset puts the wanted slice at
			// x + drawn, and the clip shows just span pixels of it.
			GameCanvas.graphics.drawImage(GameCanvas.tilesetImages[layer], x - offset - segOffset + drawn, y, Graphics.TOP | Graphics.LEFT);
			drawn += span;
			pos += span;
		}
	}

	/**
	 * Draws a tile-mapped layer from its 192-pixel ring buffer, after first drawing any newly
	 * exposed columns into that buffer. The buffer column for scroll x is x mod 192, so the
	 * visible window is the two pieces on either side of the wrap.
	 */
	public static final void drawBufferedLayer(final int layer, final int x, final int y) {
		final int[] layerData = GameCanvas.layers[layer];
		// A negative x uses x/16 − 1, so −5 maps to column −1.
		final int col = (layerData[0] < 0) ? (layerData[0] / 16 - 1) : (layerData[0] / 16);
		final int row = layerData[1] / 16;
		// moved is true when the last step stored in layers[4] crossed a tile boundary, and only
		// the newly exposed columns are then drawn. A step of 192, set by startLevel, redraws the
		// whole buffer.
		final boolean moved = layerData[4] != 0 && (layerData[0] - layerData[4]) / 16 != col;
		if (moved) {
			if (layerData[4] > 0) {
				if (layerData[4] > 192) {
					layerData[4] = 192;
				}
				// Scrolling right draws the columns from col + 1 − step/16 to col + 1. shift 11
				// addresses the map columns at the right screen edge, 11 tiles on; shift 1 below
				// addresses those at the left.
				drawLayerRange(layer, col, row, col + 1 - layerData[4] / 16, col + 1, 11);
			}
			else {
				if (layerData[4] <= -192) {
					layerData[4] = -191;
				}
				drawLayerRange(layer, col, row, col, col - layerData[4] / 16, 1);
			}
		}
		// offset is the scroll x mod 192, made non-negative.
		int offset = layerData[0] % 192;
		if (layerData[0] < 0) {
			offset = 192 + offset;
		}
		final int rowOffset = layerData[1] % ((layerData[3] + 1) * 16);
		// Two draws cover the wrap: the buffer from x offset + 16 to its end first, then the
		// buffer from x 0 after it. Together they span 192 − 16 = 176 pixels, the screen width.
		final int leftWidth = 192 - offset - 16;
		final int height = layerData[3] * 16 - rowOffset;
		if (leftWidth > 0) {
			setClipArea(x, y, leftWidth, height);
			GameCanvas.graphics.drawImage(GameCanvas.layerBuffers[layer], x - offset - 16, y - rowOffset, Graphics.TOP | Graphics.LEFT);
		}
		setClipArea(x + leftWidth, y, offset, height);
		GameCanvas.graphics.drawImage(GameCanvas.layerBuffers[layer], x + leftWidth, y - rowOffset, Graphics.TOP | Graphics.LEFT);
		// A full redraw request is cleared once it has been served.
		if (layerData[4] == 192) {
			layerData[4] = 0;
		}
	}

	/**
	 * Draws the tile columns from..to into the layer's ring buffer, every row of each column.
	 * shift turns a loop index into a map column, and the segment cache in layers[10] follows the
	 * columns as they are drawn.
	 */
	public static final void drawLayerRange(final int layer, final int col, final int row, final int from, final int to, final int shift) {
		final int[] layerData = GameCanvas.layers[layer];
		// From here on, bufferGraphics draws into the ring buffer image, not onto the screen.
		GameCanvas.bufferGraphics = GameCanvas.layerBuffers[layer].getGraphics();
		for (int i = from; i <= to; ++i) {
			int destX;
			// The buffer x is the column's position mod 192. Java's % keeps the sign, so negative
			// values are lifted by 192.
			if ((destX = (shift + i) * 16 % 192) < 0) {
				destX += 192;
			}
			final int tileCol = shift + i - 1;
			int segment = layerData[10];
			if (segment < GameCanvas.layerSegments[layer].length - 1 && tileCol >= GameCanvas.layerSegments[layer][segment][2]) {
				++layerData[10];
				++segment;
			}
			else if (segment > 0 && tileCol < GameCanvas.layerSegments[layer][segment - 1][2]) {
				--layerData[10];
				--segment;
			}
			final short segStart = (segment == 0) ? 0 : GameCanvas.layerSegments[layer][segment - 1][2];
			final short segWidth = GameCanvas.layerSegments[layer][segment][1];
			final short segBase = GameCanvas.layerSegments[layer][segment][0];
			int tile;
			// Repeats the segment's tiles. With segStart 6, segWidth 4 and segBase 20, map column
			// 13 gives (13 − 6) % 4 + 20 = 23.
			if ((tile = (tileCol - segStart) % segWidth + segBase) < segBase) {
				tile += segWidth;
			}
			for (int j = 0; j <= layerData[3]; ++j) {
				final int tileRow = row + j;
				// Rows wrap within a buffer layers[3] tiles high.
				final int destY = (tileRow - 1) * 16 % (layerData[3] * 16);
				// The map index is row-major with a width of layers[2] tiles.
				drawTile(layer, tile + (tileRow - 1) * layerData[2], destX, destY);
			}
		}
	}

	/**
	 * Copies one 16x16 tile from the layer's tileset sheet into the buffer; map indices out of
	 * range draw nothing. Tile t sits at column t mod (sheet width / 16) and row t / (sheet width
	 * / 16), so with a 128-pixel sheet tile 10 is at x 32, y 16.
	 */
	public static final void drawTile(final int layer, final int index, final int x, final int y) {
		if (index < 0 || index >= GameCanvas.layerMaps[layer].length) {
			return;
		}
		// & 0xFF reads the stored byte as 0 to 255.
		final int tile = GameCanvas.layerMaps[layer][index] & 0xFF;
		final int srcX = tile * 16 % GameCanvas.tilesetImages[layer].getWidth();
		final int srcY = tile / (GameCanvas.tilesetImages[layer].getWidth() / 16) * 16;
		// setClip is needed first because clipRect can only narrow the current clip.
		GameCanvas.bufferGraphics.setClip(x, y, 16, 16);
		GameCanvas.bufferGraphics.clipRect(x, y, 16, 16);
		GameCanvas.bufferGraphics.drawImage(GameCanvas.tilesetImages[layer], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
	}

	// Moves each layer by its speed (8.8 fixed point) and keeps the pixel step in slot 4.
	public static final void advanceLayers() {
		for (int i = 0; i < GameCanvas.layerCount; ++i) {
			GameCanvas.layers[i][6] += GameCanvas.layers[i][7];
			final int delta;
			// Example: with [6] at 0x0A80 (10.5 pixels) and [0] at 10 the delta is 0; after
			// another 0x80 step [6] reaches 11.0 and the delta is 1.
			if ((delta = (GameCanvas.layers[i][6] >> 8) - GameCanvas.layers[i][0]) != 0) {
				GameCanvas.layers[i][4] = delta;
			}
			else {
				GameCanvas.layers[i][4] = 0;
			}
			GameCanvas.layers[i][0] += GameCanvas.layers[i][4];
		}
	}

	/**
	 * Sets the focus speed in layers[7] as speed × 16, then derives every other layer's speed as
	 * its ratio in [8] over 256 times the focus speed, plus [9]. With a focus speed of 256 and a
	 * ratio of 128, a layer moves at 128, half speed.
	 */
	public static final void setFocusLayerSpeed(final int speed) {
		GameCanvas.layers[GameCanvas.focusIndex][7] = speed * 16;
		for (int i = 0; i < GameCanvas.layerCount; ++i) {
			if (i != GameCanvas.focusIndex) {
				GameCanvas.layers[i][7] = GameCanvas.layers[GameCanvas.focusIndex][7] * GameCanvas.layers[i][8] / 256 + GameCanvas.layers[i][9];
			}
		}
	}

	/**
	 * Each list head is the most recently added sprite, and older ones are reached through next.
	 * Adding makes the new sprite the head and clears its prev.
	 */
	public static final void addToList(final int index, final Scene scene) {
		scene.prev = null;
		scene.next = spriteLists[index];
		if (spriteLists[index] != null) {
			spriteLists[index].prev = scene;
		}
		spriteLists[index] = scene;
	}

	/**
	 * If the sprite is the head, the head moves on to its next. Otherwise the neighbours are
	 * joined around it. The sprite must belong to this list, or the head is left untouched.
	 */
	public static final void removeFromList(final int index, final Scene scene) {
		if (scene.next != null) {
			scene.next.prev = scene.prev;
		}
		if (spriteLists[index] == scene) {
			spriteLists[index] = scene.next;
		}
		else if (scene.prev != null) {
			scene.prev.next = scene.next;
		}
		scene.prev = null;
		scene.next = null;
	}

	// Lists 7..13 hold the free sprites for lists 0..6.
	public static final Scene acquireSprite(final int index) {
		// Returns null for an index outside 0..6 or an empty free list, and every caller tests for
		// that.
		if (index < 7 && index >= 0 && spriteLists[index + 7] != null) {
			final Scene head = spriteLists[index + 7];
			removeFromList(index + 7, head);
			addToList(index, head);
			return head;
		}
		return null;
	}
    /**
     * Current text page from TEXT.pak. Page 0 holds the menu and HUD strings and page 1 the
     * credits; switching pages replaces this array.
     */
    public static byte[][] texts;
    /**
     * General player for HUD icons, the title flashes and the level-start animation; callers set
     * its data before each use.
     */
    public static AnimPlayer animPlayer = new AnimPlayer(null);
    public static int phaseStep = 0;
    public static int phase = 0;
    /**
     * While set, setClipArea trims drawing to the play area between y 14 and y 190. The play frame
     * sets it before the layers, and drawScene clears it.
     */
    public static boolean clipToPlayArea = false;
    public static byte[] timerDigits = new byte[4];
    public static int score = 0;
    /**
     * Gauge energy, at most 25. It may fall as low as -6 before the game ends.
     */
    public static byte energy = 2;
    public static int[][] floatPositions = null; // float text
    public static byte[][] floatVelocities = null; // float text
    public static byte[] floatTiers = null;
    public static byte[] floatDelays = null;
    public static byte floatCount = 0; // queue length
    /**
     * Index into texts of the banner shown in the HUD strip, or -1 for none.
     */
    public static int bannerId = -1;
    /**
     * 0, 1 or 2. At 1 a type 8 event adds an eighth less time, and at 2 a quarter less.
     */
    public static byte difficulty = 0;
    public static byte highestChapter = 0;
    /**
     * Level events read by loadLevel; the length of a row depends on its type in column 0.
     */
    public static short[][] eventData = null;
    /**
     * Four shorts per trigger: type, value, first event and event count.
     */
    public static short[][] triggers = null;
    public static int phaseTimer;
    public static int phaseCounter;
    public static int triggerIndex;
    public static short triggerDelay = 0;
    /**
     * Frames left of a type 4 event; state 33 lasts until it runs out.
     */
    public static int eventTimer = 0;
    public static byte shakeAmount = 0;
    public static int eventTrack = -1;
    public static int eventBanner = -1;

    /**
     * Runs at most one trigger per call. When the trigger at triggerIndex is due, every event in
     * its range runs in order and triggerIndex moves on. A spawn that finds no free actor is
     * skipped without notice.
     */
    public static final void processScript() {
        Scene result = null;
        if (triggerIndex >= triggers.length) {
            return;
        }
        // A type 1 row is a countdown held in triggerDelay. The first call finds it at 0, so it goes
        // to -1 and is reloaded from column 1. The row fires on the call that brings it back to 0.
        // With a value of 3 it fires on the fourth call and leaves triggerDelay at 0 for the next
        // such row.
        if (triggers[triggerIndex][0] == 1) {
            triggerDelay--;
            if (triggerDelay != 0) {
                if (triggerDelay < 0) {
                    triggerDelay = triggers[triggerIndex][1];
                }
                return;
            }
        }
        if (triggers[triggerIndex][0] == 0) {
            // A type 0 row fires once the player's x, in steps of 16, plus 11 (176 / 16) reaches
            // column 1. For example, x = 320 gives 20 + 11 = 31. A row that is not yet due returns
            // before triggerIndex++, so it is tried again on the next call.
            int column = layers[focusIndex][0] / 16;
            column += 11;
            if (column < triggers[triggerIndex][1]) {
                return;
            }
        }

        // A paired type, with bit 0x100 in typeStats[5], is not spawned alone. Its type and
        // parameter wait here and are attached as the partner of the next spawn.
        short pendingType = -1;
        short pendingParam = -1;

        short start = triggers[triggerIndex][2];
        int end = start + triggers[triggerIndex][3];
        for (int i = start; i < end; i++) {
            short type;
            switch (type = eventData[i][0]) {
                case 0:
                case 7: {
                    // Type 0 takes an enemy from the free list of list 0, and type 7 takes a
                    // hazard for list 6.
                    if ((type == 0 && (result = acquireSprite(0)) == null)
                            || (type == 7 && (result = acquireSprite(6)) == null)) {
                        pendingType = -1;
                        pendingParam = -1;
                        break;
                    }

                    int em = eventData[i][1];

                    // paired enemy: remember it and spawn it with the next entry
                    if ((typeStats[em][5] & 0x100) != 0) {
                        pendingType = eventData[i][1];
                        pendingParam = eventData[i][2];
                        break;
                    }

                    result.setup(eventData[i][1], eventData[i][7], eventData[i][8], eventData[i][2], true);

                    if (pendingType != -1 && pendingParam != -1) {
                        Scene partner;
                        if ((partner = acquireSprite(0)) == null) {
                            pendingParam = pendingType = -1;
                            break;
                        }

                        partner.setup(pendingType, eventData[i][7], eventData[i][8], pendingParam, true);
                        result.partner = partner;
                        partner.partner = result;

                        if ((result.flags & 0x2) == 0) {
                            result.active = true;
                        }

                        // The carrier loses 0x400 and gains 0x400000, the bit hitEnemy uses to
                        // release the partner.
                        result.flags &= ~0x400;
                        result.flags |= 0x400000;

                        pendingParam = pendingType = -1;
                    }

                    if ((result.flags & 0x2) != 0) {
                        result.flags |= 0x4000;
                    }

                    // packed values: bits 0-3, 4-10 and 11-15
                    result.fireFlags = (byte) (eventData[i][4] & 0xF);
                    // For example, 0x1234 gives fireFlags 4, startDelay 0x23 (35) and drawState 2.
                    // The 0xF800 mask drops the sign extension of the short, so drawState stays
                    // within 0 to 31.
                    result.startDelay = (byte) ((eventData[i][4] & 0x7F0) >> 4);

                    result.drawState = (byte) ((eventData[i][4] & 0xF800) >> 11);

                    result.frameStart = (byte) (eventData[i][5] & 0xFF);
                    result.frameCount = (byte) ((eventData[i][5] & 0xFF00) >> 8);

                    result.stat = eventData[i][6];

                    result.frameCount--;

                    // At the last event of a run of type 7 events, every hazard already in list 6
                    // gets the newest one as its partner, and the newest gets none. hitHazard's
                    // upward-motion test then follows that one hazard.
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

                    Scene drop;
                    if (type == 0 && (drop = createDrop(eventData[i][3])) != null) {
                        result.drop = drop;
                    }

                    // Column 8 equal to 10 attaches the enemy to a block with the same
                    // spawnColumn, placed on top of it by the block's extent in pixels.
                    if (eventData[i][8] == 0x0A) {
                        Scene base = null;

                        // There is no break, so the last sprite in spriteLists[3] with the same
                        // spawnColumn is the one chosen.
                        for (Scene candidate = spriteLists[3]; candidate != null; candidate = candidate.next) {
                            if (candidate.spawnColumn == result.spawnColumn) {
                                base = candidate;
                            }
                        }

                        if (base != null) {
                            result.partner = base;
                            base.partner = result;

                            result.posY = base.posY - (base.extent << 8);
                        }
                    }

                    if (type == 0) {
                        stats[0x6]++;
                    }

                    break;
                }

                // Type 2 spawns a formation of memberCount enemies at one spot, each with a
                // memberDelay larger by column 12. Type 3, below, moves each member by columns 12
                // and 13 instead.
                case 2: {
                    Scene drop = createDrop(eventData[i][6]);

                    int stagger = 0;

                    short memberCount = eventData[i][1];
                    short leader = eventData[i][2];
                    short fireMask = eventData[i][3];

                    for (int j = 0; j < memberCount; j++) {
                        if ((result = acquireSprite(0)) != null) {
                            result.setup(eventData[i][4], eventData[i][10], eventData[i][11], eventData[i][5], true);

                            if (pendingType != -1 && pendingParam != -1) {
                                Scene partner;
                                if ((partner = acquireSprite(0)) == null) {
                                    continue;
                                }

                                partner.setup(pendingType, eventData[i][10], eventData[i][11], pendingParam, true);

                                result.partner = partner;
                                partner.partner = result;

                                if ((result.flags & 0x2) == 0) {
                                    result.active = true;
                                }

                                result.flags &= ~0x400;
                                result.flags |= 0x400000;
                            }

                            result.formationId = (short) i;
                            result.memberDelay = (short) stagger;

                            result.fireFlags = (byte) (eventData[i][7] & 0xF);
                            result.startDelay = (byte) ((eventData[i][7] & 0x7F0) >> 4);

                            result.drawState = (byte) ((eventData[i][7] & 0xF800) >> 11);

                            result.frameStart = (byte) (eventData[i][8] & 0xFF);
                            result.frameCount = (byte) ((eventData[i][8] & 0xFF00) >> 8);

                            result.stat = eventData[i][9];

                            result.frameCount--;

                            // If bit j of fireMask is 0, bits 2 and 3 of fireFlags are cleared. For
                            // example, fireMask = 5 keeps them only for sprites 0 and 2.
                            if ((fireMask & (1 << j)) == 0) {
                                result.fireFlags &= ~0xc;
                            }

                            // The leader and every bit-2 member carry 0x4000, so their deaths
                            // count as chained.
                            if (j == leader || (result.flags & 0x2) != 0) {
                                result.flags |= 0x4000;
                            }

                            // The column advances by column 12 per sprite and is stored as
                            // memberDelay. For example, a step of 2 gives 0, 2, 4 and so on.
                            stagger += eventData[i][12];

                            // Only the sprite at index leader is recorded. formationIds,
                            // formationCounts and formationLast hold at most 6 such entries, and
                            // extra ones are not recorded.
                            if (j == leader && formationCount < 6) {
                                formationIds[formationCount] = (short) i;
                                formationCounts[formationCount] = (byte) memberCount;

                                formationLast[formationCount] = result;
                                formationCount++;

                                stats[0x3]++;
                            }

                            if (drop != null) {
                                result.drop = drop;
                            }

                            stats[0x6]++;
                        }
                    }

                    pendingType = -1;
                    pendingParam = -1;

                    break;
                }

                case 3: {
                    Scene drop = createDrop(eventData[i][6]);

                    short memberCount = eventData[i][1];
                    short leader = eventData[i][2];
                    short fireMask = eventData[i][3];

                    int cycleX = eventData[i][10];
                    int cycleY = eventData[i][11];

                    for (int j = 0; j < memberCount; j++) {
                        if ((result = acquireSprite(0)) != null) {
                            result.setup(eventData[i][4], cycleX, cycleY,
                                    eventData[i][5], true);

                            if (pendingType != -1 && pendingParam != -1) {
                                Scene partner;
                                if ((partner = acquireSprite(0)) == null) {
                                    continue;
                                }
                                partner.setup(pendingType, cycleX, cycleY, pendingParam, true);
                                result.partner = partner;
                                partner.partner = result;

                                if ((result.flags & 0x2) == 0) {
                                    result.active = true;
                                }

                                result.flags &= ~0x400;
                                result.flags |= 0x400000;
                            }

                            result.formationId = (short) i;

                            result.fireFlags = (byte) (eventData[i][7] & 0xF);
                            result.startDelay = (byte) ((eventData[i][7] & 0x7F0) >> 4);

                            result.drawState = (byte) ((eventData[i][7] & 0xF800) >> 11);

                            result.frameStart = (byte) (eventData[i][8] & 0xFF);
                            result.frameCount = (byte) ((eventData[i][8] & 0xFF00) >> 8);

                            result.stat = eventData[i][9];

                            result.frameCount--;

                            if ((fireMask & (1 << j)) == 0) {
                                result.fireFlags &= ~0xc;
                            }

                            if (j == leader || (result.flags & 0x2) != 0) {
                                result.flags |= 0x4000;
                            }

                            cycleX += eventData[i][12];
                            cycleY += eventData[i][13];

                            if (j == leader && formationCount < 6) {
                                formationIds[formationCount] = (short) i;
                                formationCounts[formationCount] = (byte) memberCount;

                                formationLast[formationCount] = result;
                                formationCount++;

                                stats[3]++;
                            }

                            if (drop != null) {
                                result.drop = drop;
                            }

                            stats[0x6]++;
                        }
                    }

                    pendingType = -1;
                    pendingParam = -1;

                    break;
                }

                // Type 4 starts a timed event. State 33 lasts eventTimer frames with the shake
                // held at least at shakeAmount, and entryPending makes the play frame start the
                // event's track and banner once.
                case 4:
                    eventTimer = eventData[i][2];
                    shakeAmount = (byte) eventData[i][1];
                    eventTrack = eventData[i][3];
                    eventBanner = eventData[i][4];
                    gameState = 0x21;
                    entryPending = true;

                    break;

                // Type 6 spawns a block in list 3 moving at column 2 and stacks the earlier blocks
                // of the same spawnColumn above it.
                case 6: {
                    result = acquireSprite(3);

                    Scene drop = createDrop(eventData[i][3]);

                    if (result == null) {
                        break;
                    }

                    result.setup(eventData[i][1], eventData[i][4], eventData[i][5], -1, true);

                    result.moveSpeed = eventData[i][2];
                    result.pathFrame = 0;
                    result.stopped = false;

                    // height of the sprite's current frame
                    int ts = result.anim.startIndex * 4;
                    // Reads the little-endian frame id from pointData at startIndex × 4. Its low
                    // 13 bits index 6-byte descriptors, and byte 4 of the descriptor is used as
                    // the height.
                    int tileId = (((result.anim.data.pointData[ts]) & 0xFF) | (((result.anim.data.pointData[ts + 1]) & 0xFF) << 8));
                    if (typeStats[eventData[i][1]][0] == 0x0017) {
                        result.extent = 0;
                    } else {
                        result.extent = (result.anim.data.descData[((tileId & 0x1FFF) * 6) + 4] & 0xFF);
                    }

                    // stack the following sprites of the same spawnColumn on top of this one
                    int es = 0;
                    Scene lastSpawned = result;
                    while (((lastSpawned.next != null)) && (lastSpawned.next.spawnColumn == lastSpawned.spawnColumn)) {
                        lastSpawned.next.posY -= (result.extent << 8);
                        lastSpawned = lastSpawned.next;
                        es++;
                    }

                    // Only the last block event of a column sets 0x80, together with es, the
                    // number of blocks stacked with it; hitBlock uses this to spawn debris once.
                    if (i == end - 1 || eventData[i + 1][0] != 6 || eventData[i][4] != eventData[i + 1][4]) {
                        result.chainCount = (0x80 | es);
                    }

                    if (drop != null) {
                        result.drop = drop;
                    }

                    break;
                }

                // Type 8 adds time, less on higher difficulty: 800 becomes 700 at difficulty 1.
                // Type 9 adds time and ends the round.
                case 8:
                case 9: {
                    int time = eventData[i][1];
                    if (type == 8) {
                        if (difficulty == 1) {
                            time -= (time * 0x1) / 8;
                        } else if (difficulty == 2) {
                            time -= (time * 0x1) / 4;
                        }
                    }
                    timeLeft += time;
                    if (type == 9) {
                        endRound();
                        // This sets bannerTimer, which drawHud counts down as a flash timer for the
                        // banner.
                        bannerTimer = (short) time;
                    }
                    break;
                }

                default:
                    break;
            }
        }
        // Reached only when the trigger fired, so each trigger runs once.
        triggerIndex++;
    }

    /**
     * Takes a drop actor from the free list of list 5. Returns null for type -1 or an empty pool.
     * Every drop starts active and hidden, with 0x80000000 set.
     */
    public static final Scene createDrop(int type) {
        if (type == -1) {
            return null;
        }
        Scene sprite;
        if ((sprite = acquireSprite(5)) == null) {
            return null;
        }
        sprite.setup(type, 0, 0, typeStats[type][4], true);
        sprite.flags |= 0x80000000;
        sprite.active = true;
        // held until its carrier lets it go (killEnemy, hitBlock)
        sprite.hidden = true;
        return sprite;
    }

    /**
     * Ends the round. Odd chapters go to state 41 and add the list-0 actors still alive to
     * stats[5]; even chapters go to state 39. Then chapter advances and the phase counters restart
     * at phase 1.
     */
    public static final void endRound() {
        if ((chapter & 1) != 0) {
            gameState = 0x29;
            Scene first = spriteLists[0];
            while (first != null) {
                if ((first.flags & 0x2000) == 0) {
                    stats[0x5]++;
                }
                first = first.next;
            }
        } else {
            gameState = 0x27;
        }

        hudRedrawMask = 0;
        chapter++;

        phaseCounter = 0;
        phase = 1;
        phaseTimer = 0;
        phaseStep = 0;

        // highestChapter keeps the highest chapter reached.
        if (chapter > highestChapter) {
            highestChapter = chapter;
        }
    }

    /**
     * Draws the float texts every frame, then whichever HUD parts hudRedrawMask marks, and clears
     * the mask. The HUD is a 14-pixel band at the top with lives, score and timer, and a strip
     * from y 190 with the gauge and the banner.
     */
    public static final void drawHud() {
        graphics.setClip(0, 0, 176, 176 + 32);
        graphics.clipRect(0, 32 - 18, 176, 176);

        // Each queued float text first waits while its floatDelays counter stays at or above 0,
        // showing texts[27]. It then moves by its velocity until it reaches x 144 and y 14.
        for (int i = 0; i < floatCount; i++) {
            // A float text first sits at its spawn point for 9 frames showing texts[27], because
            // floatDelays starts at 8 and counts down through 0.
            if (floatDelays[i] >= 0) {
                floatDelays[i]--;

                fontAnim.data = animData[0];
                fontAnim.variant = 1;

                if (floatPositions[i][1] <= 32 - 18) {
                    floatPositions[i][1] = 32 - 18;
                }

                drawText(texts[27], 0, floatPositions[i][0],
                        floatPositions[i][1], Graphics.TOP | Graphics.LEFT);

                fontAnim.variant = 0;

                hudRedrawMask |= 0xff;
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

                fontAnim.data = animData[0];
                fontAnim.variant = 1;

                drawString("+" + (2 + floatTiers[i]) + "s", 0, floatPositions[i][0],
                        floatPositions[i][1], Graphics.TOP | Graphics.LEFT);

                fontAnim.variant = 0;

                hudRedrawMask |= 0xff;

                // the text reached the timer: credit it and drop it from the queue
                if (floatPositions[i][0] >= 160 - 16 && floatPositions[i][1] <= 32 - 18) {
                    // The credit is floatTiers + 2 seconds, the same amount shown in the "+Ns"
                    // text.
                    stats[0x4] += floatTiers[i] + 2;

                    addTime(floatTiers[i] + 2);

                    // The remaining entries shift down and i is decremented, so the shifted entry
                    // is drawn this frame too. Removing the last entry only shrinks floatCount.
                    if (i < --floatCount) {
                        for (int j = i; j < floatCount; j++) {
                            floatPositions[j][0] = floatPositions[j + 1][0];
                            floatPositions[j][1] = floatPositions[j + 1][1];

                            floatVelocities[j][0] = floatVelocities[j + 1][0];
                            floatVelocities[j][1] = floatVelocities[j + 1][1];

                            floatTiers[j] = floatTiers[j + 1];
                            floatDelays[j] = floatDelays[j + 1];
                        }

                        i--;
                    }
                }
            }
        }

        int x = 0;
        // Bits above 0xff, including the red flag, are dropped before this frame's reasons are
        // collected.
        hudRedrawMask &= 0xff;
        // While bannerTimer is at least -1 it counts down once per call and forces a banner redraw.
        // It stops at -2. On screens 0x1c and 0x24 every element is redrawn, and when bit 1 of
        // bannerTimer is set the background turns red. So a count of 7 gives red on 7, 6, 3 and 2.
        if (bannerTimer >= -1) {
            if (bannerId == 0x1c || bannerId == 0x24) {
                hudRedrawMask = 0xff;
                if ((bannerTimer & 0x2) == 0x2) {
                    x = 0x00ff0000;
                    hudRedrawMask |= 0x100;
                }
            }

            bannerTimer--;
            hudRedrawMask |= 0x08;
        }

        // The timer is redrawn only when timeLeft crosses a whole displayed second (16 units).
        if (timeLeft % 16 == 0) {
            hudRedrawMask |= 0x4;
        }

        // While energy is negative the gauge redraws every frame, so its blinking backing keeps
        // updating.
        if (energy < 0) {
            hudRedrawMask |= 0x2;
        }

        // A value of 0xff in hudRedrawMask means a full redraw. It clears the bottom strip to black
        // and the top band and the 190 to 203 strip to the background colour.
        if ((hudRedrawMask & 0xff) != 0) {
            if ((hudRedrawMask & 0xff) == 0xff) {
                graphics.setColor(0);
                graphics.setClip(0, 0, 176, 176 + 32);
                graphics.clipRect(0, 203, 176, 5);
                graphics.fillRect(0, 203, 176, 5);

                // x is the background colour: 0, or red while the warning banners flash.
                graphics.setColor(x);
                graphics.setClip(0, 0, 176, 176 + 32);
                graphics.clipRect(0, 0, 176, 32 - 18);
                graphics.fillRect(0, 0, 176, 32 - 18);

                graphics.setClip(0, 0, 176, 176 + 32);
                graphics.clipRect(0, 190, 176, 13);
                graphics.fillRect(0, 190, 176, 13);
            }

            if ((hudRedrawMask & 0x08) != 0) {
                drawBanner(x);
            }

            // A full redraw also draws HUD icon frame 2 at the lower right, then puts animPlayer
            // back on animData[1] frame 8, which the play frame draws during the level intro.
            if ((hudRedrawMask & 0xff) == 0xff) {
                animPlayer.data = animData[0x1f];
                animPlayer.play(2);

                graphics.setClip(0, 0, 176, 176 + 32);
                graphics.clipRect(0, 0, 176, 176 + 32);
                animPlayer.draw(176 - 7, 207);

                animPlayer.data = animData[1];
                animPlayer.play(8);
            }

            if ((hudRedrawMask & 0x2) != 0) {
                drawGauge();
            }

            if ((hudRedrawMask & 0x1) != 0) {
                graphics.setClip(0, 0, 176, 176 + 32);
                graphics.clipRect(44, -1, 90, 15);
                graphics.setColor(x);
                graphics.fillRect(44, -1, 90, 15);

                fontAnim.data = animData[0];

                drawNumber(score, 0, 44, -1, Graphics.TOP | Graphics.LEFT);
            }

            if ((hudRedrawMask & 0x4) != 0) {
                graphics.setClip(0, 0, 176, 176 + 32);
                graphics.clipRect(176 - 48, -1, 48, 12);
                graphics.setColor(x);
                graphics.fillRect(176 - 40 - 8, -1, 40, 12);

                // timeLeft is in sixteenths of a second. Only three digits are shown, so 1234
                // displays as "234s".
                int seconds = timeLeft / 16;

                // three digits followed by 's'
                timerDigits[0] = (byte) (seconds / 100 % 10 + '0');
                timerDigits[1] = (byte) (seconds / 10 % 10 + '0');
                timerDigits[2] = (byte) (seconds % 10 + '0');

                timerDigits[3] = 's';

                // The bannerId test makes showBanner(0x24) run once instead of on every redraw
                // at 10 seconds or less.
                if (seconds <= 10 && bannerId != 0x24) {
                    showBanner(0x24);
                }

                fontAnim.data = animData[0];
                drawText(timerDigits, 0, 167, -1, Graphics.TOP | Graphics.RIGHT);
            }

            if ((hudRedrawMask & 0x10) != 0) {
                graphics.setClip(0, 0, 176, 176 + 32);
                graphics.clipRect(0, 0, 12 * 3, 32 - 18);
                graphics.setColor(x);
                graphics.fillRect(-2, 0, 12 * 3, 32 - 18);
                animPlayer.data = animData[0x1f];
                animPlayer.play(0);
                // One icon per life, 12 pixels apart, starting at x 4.
                for (int i = 0; i < lives; i++) {
                    animPlayer.draw(0 + 4 + (12 * i), 0 + 5);
                }

                animPlayer.data = animData[1];
                animPlayer.play(8);
            }

            hudRedrawMask = 0;
        }
    }

    /**
     * Adds to the score and marks the score area for redraw.
     */
    public static final void addScore(int i) {
        score += i;

        hudRedrawMask |= 0x1;
    }

    /**
     * At 3 lives the count stays at 3 and nothing is redrawn.
     */
    public static final void addLife() {
        lives++;

        if (lives > 3) {
            lives = 3;
        } else {
            hudRedrawMask |= 0x10;
        }
    }

    /**
     * A pickup first lifts negative energy to 0 and then adds 2, up to 25, so -3 becomes 2.
     * Crossing a gauge band shows banner 0x20.
     */
    public static final void addEnergy() {
        if (energy < 0) {
            energy = 0;
        }

        energy += 2;

        if (energy > 25) {
            energy = 25;
        }

        hudRedrawMask |= 0x2;

        if (updateGaugeLevel()) {
            showBanner(0x20);
        }
    }
    /**
     * For each font, the glyph frame index by character code, or -1 where there is none.
     */
    public static short[][] glyphFrames;
    /**
     * For each font: [0] letter spacing, [1] line height, [2] space width.
     */
    public static short[][] fontMetrics;
    /**
     * Sprite sheets by id, each an array of frames. initImages gives set 0 two frames and every
     * other set one.
     */
    public static Image[][] frameImages = null;
    public static boolean aimDotMoving = true;
    public static byte aimDot = 0;
    /**
     * The current level's load commands, two bytes each: a first byte with the kind in its low 5
     * bits and 3 extra bits above them, then the id.
     */
    public static byte[] commandBytes = null;
    /**
     * Next layer slot for tileset and tilemap commands. State 28 resets it to 0 before
     * applyCommands and again before the runLoadCommand calls.
     */
    public static int layerSlot;
    /**
     * 0 to 5, derived from energy by updateGaugeLevel. It picks the weapon row, and at 5 fire
     * becomes the beam.
     */
    public static byte gaugeLevel = 0;
    /**
     * Crosshair screen position that drawAimLine points at.
     */
    public static short aimX = 0;
    public static short aimY = 0;
    public static Scene[] blocks = null;
    public static Scene[] debris = null;
    public static Scene[] drops = null;
    public static byte[][] scriptBytes = null;
    public static short[][][] scriptPaths = null;
    public static Image[][] oldFrameImages = null;
    public static AnimData[] oldAnimData = null;
    public static Image[] oldLayerBuffers = null;
    public static byte[][] oldLayerMaps = null;
    public static int[][] oldLayers = null;
    public static int[] tilesetIds = null;
    public static int[] tileMapIds = null;
    public static short[][][] oldScriptPaths = null;
    public static byte[][] oldScriptBytes = null;
    /**
     * Sheet frame used for sprite ids 2, 3 and 25, indexed by groupsOf6(chapter).
     */
    public static byte[] sheetVariants = new byte[]{0, 1, 2, 3, 4};

    // Recomputes the gauge level from the energy value; true when it changed.
    public static final boolean updateGaugeLevel() {
        byte previousMode = gaugeLevel;
        // Bands: 0–3 give 0, 4–6 give 1, 7–10 give 2, 11–14 give 3, 15–19 give 4 and 20 or more
        // give 5. Negative energy is level 0.
        if(energy < 4) {
            gaugeLevel = 0;
        } else if(energy < 7) {
            gaugeLevel = 1;
        } else if(energy < 11) {
            gaugeLevel = 2;
        } else if(energy < 15) {
            gaugeLevel = 3;
        } else if(energy < 20) {
            gaugeLevel = 4;
        } else {
            gaugeLevel = 5;
        }

        return previousMode != gaugeLevel;
    }

    /**
     * Costs one unit of energy. Below -6 the game is over (state 35); otherwise the gauge redraws.
     */
    public static final void loseEnergy() {
        --energy;
        if(energy < -6) {
            gameState = 35;
        } else {
            hudRedrawMask |= 2;
            // These values are the top of each lower band in updateGaugeLevel (3, 6, 10, 14, 19),
            // so gaugeLevel steps down exactly when energy falls across a band boundary. Change
            // both places together.
            if(energy == 3 || energy == 6 || energy == 10 || energy == 14 || energy == 19) {
                --gaugeLevel;
                showBanner(33);
            }

        }
    }

    /**
     * Draws the six-band energy bar at y 193. The bands hold 3, 3, 4, 4, 5 and 6 cells, 25 in all;
     * each cell is 2 pixels wide, with a 1-pixel gap between bands. Filled cells take their band's
     * colour, over a backing that shows where cells could fill.
     */
    public static final void drawGauge() {
        int offset = 0;
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(3, 193, 59, 7);
        graphics.setColor(0);
        graphics.fillRect(3, 193, 58, 6);
        graphics.setColor(10526880);
        graphics.drawRect(3, 193, 58, 6);

        int segmentWidth;
        int segment;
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

            // At energy 0 or more every band gets its backing. Below zero only energy + 6 bands
            // keep it, so at -2 four bands blink and at -6 none are left.
            if(segment < energy + 6) {
                // Below zero the empty part of the bar blinks
                if(energy < 0) {
                    // The blink follows bit 2 of timeLeft, so it toggles every 4 units of timeLeft.
                    if(((timeLeft) & 4) != 0) {
                        graphics.setColor(16776960);
                    } else {
                        graphics.setColor(0);
                    }
                } else {
                    graphics.setColor(5263440);
                }

                // A band starts at offset × 2 + 2 + segment + 3: 2 pixels for each earlier cell
                // plus one gap for each earlier band.
                graphics.fillRect(offset * 2 + 2 + segment + 3, 195, segmentWidth * 2, 3);
            }

            graphics.setColor(color);

            // Cells below energy are filled. With energy 8, bands 0 and 1 fill completely (cells 0
            // to 5) and band 2 fills cells 6 and 7.
            for(int cell = offset; cell < energy && cell < offset + segmentWidth; ++cell) {
                graphics.fillRect(cell * 2 + 2 + segment + 3, 195, 2, 3);
            }

            offset += segmentWidth;
        }

    }

    public static final void addTime(int seconds) {
        // One second is 16 in timeLeft. The value 4 in hudRedrawMask marks the change.
        timeLeft += seconds * 16;
        hudRedrawMask |= 4;
    }
    
    /**
     * Takes whole seconds off the clock, never going below 0, and marks the timer for redraw.
     */
    public static final void consumeTime(int seconds) {
    	timeLeft -= seconds * 16;
    	if(timeLeft < 0) {
    		timeLeft = 0;
    	}
    	hudRedrawMask |= 4;
    }
    /**
     * Queues a "+Ns" text at the kill spot, with at most 6 at once; further ones are dropped. The
     * velocities aim at the timer corner (x 144, y 14) with 2 added on each axis, so the text
     * always moves. From x 58, y 100 the step is 86/29 + 2 = 4 to the right and −86/34 − 2 = −4
     * upward.
     */
    public static final void addFloatText(byte tier, int x, int y) {
        if(floatCount < 6) {
            floatPositions[floatCount][0] = x < 114 ? x : 114;
            floatPositions[floatCount][1] = y < 178 ? y : 178;
            floatVelocities[floatCount][0] = (byte)((144 - floatPositions[floatCount][0]) / 29 + 2);
            floatVelocities[floatCount][1] = (byte)((14 - floatPositions[floatCount][1]) / 34 - 2);
            floatTiers[floatCount] = tier;
            floatDelays[floatCount] = 8;
            ++floatCount;
        }

    }

    public static final void showBanner(int banner) {
        // If 0x100 is set, every bit above the low byte is cleared and all 8 low bits are set.
        if((hudRedrawMask & 256) == 256) {
            hudRedrawMask &= 255;
            hudRedrawMask |= 255;
        }

        // bannerId still holds the previous banner here, so leaving banner 28 or 36 raises
        // all 8 low bits.
        if(bannerId == 28 || bannerId == 36) {
            hudRedrawMask |= 255;
        }

        bannerId = banner;
        // drawBanner hides the message once bannerTimer is negative, so 8 restarts its display
        // window.
        bannerTimer = 8;
        hudRedrawMask |= 8;
    }

    public static final void drawBanner(int backgroundColor) {
        // This clears 0x100 and every higher flag on each banner draw.
        hudRedrawMask &= 255;
        if(bannerTimer < 0) {
            bannerId = -1;
        }

        if(bannerId >= 0) {
            // Alternates between the message color and black while blinking
            if((bannerTimer + 1 & 2) == 2) {
                // Banners 28 and 36 always flash red; the others use their own colour.
                if(bannerId != 28 && bannerId != 36) {
                    switch(bannerId) {
                        case 29:
                            graphics.setColor(10855587);
                            break;
                        case 30:
                            graphics.setColor(8703);
                            break;
                        case 31:
                            graphics.setColor(16711805);
                            break;
                        case 32:
                            graphics.setColor(12387261);
                            break;
                        case 33:
                            graphics.setColor(16711680);
                            break;
                        case 34:
                        case 35:
                        case 37:
                            graphics.setColor(16448000);
                            break;
                        case 38:
                            graphics.setColor(16438528);
                            break;
                        case 39:
                            graphics.setColor(16428800);
                            break;
                        case 40:
                            graphics.setColor(16418304);
                            break;
                        case 41:
                            graphics.setColor(16409600);
                            break;
                    }
                } else {
                    graphics.setColor(16711680);
                }
            } else {
                graphics.setColor(0);
            }

            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(63, 190, 114, 14);
            graphics.fillRect(63, 190, 113, 12);
            fontAnim.data = animData[0];
            // The banner text is centred in the strip at x 118, y 194.
            drawText(texts[bannerId], 0, 118, 194, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            // With no banner, the strip is cleared to the HUD background colour passed in.
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(63, 190, 114, 14);
            graphics.setColor(backgroundColor);
            graphics.fillRect(63, 190, 113, 12);
        }

    }

    // Draws a dotted line from the player towards the camera target, with a moving highlight.
    public static final void drawAimLine() {
        // Starts at the player's screen position plus its animShorts offset, in 8.8 fixed point.
        int x = (player.screenX + player.animShorts[0]) << 8;
        int y = (player.screenY + player.animShorts[1]) << 8;
        int angle = atan2Angle((aimX << 8) - x, (aimY << 8) - y);
        int stepX = sine(angle) * 4096 >> 8;
        int stepY = cosine(angle) * 4096 >> 8;

        // Eleven dots are drawn. aimDot picks where the highlight sits: dots aimDot and aimDot+2
        // are 3x3, and dot aimDot+1 is a 4x4 white dot.
        for(int dot = 0; dot < 11; ++dot) {
            x += stepX;
            y += stepY;
            int width;
            int height;
            if(dot != aimDot && dot != aimDot + 2) {
                if(dot == aimDot + 1) {
                    graphics.setColor(16777215);
                    width = 4;
                    height = 4;
                    x -= 2;
                    y -= 2;
                } else {
                    graphics.setColor(9575078);
                    width = 2;
                    height = 2;
                }
            } else {
                graphics.setColor(16738303);
                width = 3;
                height = 3;
                x -= 3;
                y -= 3;
            }

            graphics.fillRect(x >> 8, y >> 8, width, height);
        }

        graphics.setColor(0);
        // The highlight advances only while aimDotMoving is set, and it wraps back to 0 after dot
        // 10.
        if(aimDotMoving) {
            ++aimDot;
            if(aimDot == 11) {
                aimDot = 0;
            }
        }
    }

    /**
     * Key events only set bits in keyState. paint turns them into edges once per frame, so a press
     * that happens between frames is still seen.
     */
    public final void keyPressed(int keyCode) {
        keyState |= keyToFlag(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        keyState |= keyToFlag(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // For a key whose bit is in keysHeld, release clears the held bit. For any other key the
        // release is only recorded in keysToClear, and the held bit stays set.
        if((keysHeld & keyToFlag(keyCode)) != 0) {
            keyState &= ~keyToFlag(keyCode);
        } else {
            keysToClear |= keyToFlag(keyCode);
        }
    }

    // Maps a key code to its bit in the key masks.
    private static int keyToFlag(int keyCode) {
        // Codes -1 to -4 give bits 1, 2, 4 and 8, which the play frame uses for up, down, left and
        // right. -5 gives 16, the fire bit it shares with '5'. -6 and -7 give 0x200000 and
        // 0x400000, the keys that open the pause. 48 to 57 are the digit keys '0' to '9', and 42
        // and 35 are '*' and '#'. Unknown codes give 0.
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

    /**
     * Reads both fonts from FONT.pak entry 0. For each font the entry holds the glyph count, the
     * highest character code, three metrics and then one character code per glyph, all
     * little-endian shorts. Read errors are swallowed and leave the tables partly filled.
     */
    public static final void loadFonts() {
        glyphFrames = new short[2][];
        fontMetrics = new short[2][3];
        openStream("/FONT.pak");
        skipToEntry(0);

        try {
            for(int font = 0; font < 2; ++font) {
                short glyphCount = (short)((dataStream.read() & 255) | (dataStream.read() & 255) << 8);
                // Sized to the highest character code + 1, so a code indexes the array directly.
                glyphFrames[font] = new short[(dataStream.read() & 255 | (dataStream.read() & 255) << 8) + 1];

                int index;
                for(index = 0; index < 3; ++index) {
                    fontMetrics[font][index] = (short) ((dataStream.read() & 0xFF) | ((dataStream.read() & 0xFF) << 8));
                }

                for(index = 0; index < glyphFrames[font].length; ++index) {
                    glyphFrames[font][index] = -1;
                }

                // Maps each character code to its glyph index
                for(index = 0; index < glyphCount; ++index) {
                    int code = (dataStream.read() & 255) | (dataStream.read() & 255) << 8;
                    glyphFrames[font][code] = (short)index;
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * One step of loading a chapter. State 28 calls it with 0, 1, 2 and 3 on separate frames, in
     * that order.
     */
    public static final void loadStage(int step) {
        switch(step) {
            case 0:
                floatPositions = new int[6][2];
                floatVelocities = new byte[6][2];
                floatTiers = new byte[6];
                floatDelays = new byte[6];
                // Step 0 frees the title screen's images and bank 26 and allocates the float-text
                // queues.
                frameImages[40][0] = null;
                frameImages[41][0] = null;
                frameImages[42][0] = null;
                frameImages[43][0] = null;

                for(int index = 0; index < 1; ++index) {
                    frameImages[26][index] = null;
                }

                if(animData[26] != null) {
                    animData[26].clear();
                }

                animPlayer.data = null;
                animPlayer.img = null;
                System.gc();
                break;
            case 1:
                // This shares the same array as layers; it does not copy it.
                oldLayers = layers;
                loadLevel();
                break;
            case 2:
                // Step 2 puts every pooled actor on its free list. Actors are allocated only the
                // first time, and later chapters reuse the same objects.
                if(spriteLists == null) {
                    spriteLists = new Scene[14];
                }

                if(drops == null) {
                    drops = new Scene[10];
                }

                // Free lists: 7 enemies, 8 enemyShots, 9 playerShots, 10 blocks, 11 debris, 12
                // drops and 13 hazards. Each serves the active list numbered 7 lower.
                int index;
                for(index = 0; index < 10; ++index) {
                    if(drops[index] == null) {
                        drops[index] = new Scene(5);
                    }

                    drops[index].active = false;
                    addToList(12, drops[index]);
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

                if(enemyShots == null) {
                    enemyShots = new Scene[12];
                }

                for(index = 0; index < 12; ++index) {
                    if(enemyShots[index] == null) {
                        enemyShots[index] = new Scene(5);
                    }

                    enemyShots[index].active = false;
                    addToList(8, enemyShots[index]);
                }

                if(playerShots == null) {
                    playerShots = new Scene[40];
                }

                for(index = 0; index < 40; ++index) {
                    if(playerShots[index] == null) {
                        playerShots[index] = new Scene(5);
                    }

                    playerShots[index].active = false;
                    addToList(9, playerShots[index]);
                }

                if(blocks == null) {
                    blocks = new Scene[16];
                }

                for(index = 0; index < 16; ++index) {
                    if(blocks[index] == null) {
                        blocks[index] = new Scene(2);
                    }

                    blocks[index].active = false;
                    addToList(10, blocks[index]);
                }

                if(debris == null) {
                    debris = new Scene[6];
                }

                for(index = 0; index < 6; ++index) {
                    if(debris[index] == null) {
                        debris[index] = new Scene(2);
                    }

                    debris[index].active = false;
                    addToList(11, debris[index]);
                }

                if(hazards == null) {
                    hazards = new Scene[10];
                }

                for(index = 0; index < 10; ++index) {
                    if(hazards[index] == null) {
                        hazards[index] = new Scene(15);
                    }

                    hazards[index].active = false;
                    addToList(13, hazards[index]);
                }

                // Keep the previous resources aside and start fresh tables
                int length = layers.length;
                oldTilesetImages = tilesetImages;
                tilesetImages = new Image[length];
                oldLayerBuffers = layerBuffers;
                layerBuffers = new Image[length];
                oldLayerMaps = layerMaps;
                layerMaps = new byte[length][];
                oldFrameImages = frameImages;
                frameImages = new Image[44][];
                // Only font sheets 0 and 29 and set 41 carry over directly, as do banks 0 and 29.
                frameImages[0] = oldFrameImages[0];
                frameImages[29] = oldFrameImages[29];
                frameImages[41] = oldFrameImages[41];
                oldAnimData = animData;
                animData = new AnimData[39];
                animData[0] = oldAnimData[0];
                animData[29] = oldAnimData[29];
                oldScriptPaths = scriptPaths;
                // Kind 4 load commands address these 76 script slots by id.
                scriptPaths = new short[76][][];
                oldScriptBytes = scriptBytes;
                scriptBytes = new byte[76][];
                // Six formation slots, the limit that processScript checks.
                formationIds = new short[6];
                formationCounts = new byte[6];
                formationLast = new Scene[6];
                break;
            case 3:
                loadMathTables();
        }

    }

    // Runs one load command: the low 5 bits pick the resource kind, the next byte is its id.
    public static final void runLoadCommand(int command) {
        int kind = commandBytes[command * 2] & 31;
        byte id = commandBytes[command * 2 + 1];
        // Bits 5 to 7 of the first byte give extra, which is passed to loadImageFrame.
        int extra = (commandBytes[command * 2] & 224) >> 5 & 31;
        switch (kind) {
            case 0:
                // layerSlot does not advance here. The following kind 1 command uses the same slot
                // and then advances it, so a tileset command must come before its tilemap command.
                tilesetIds[layerSlot] = id;
                if(tilesetImages[layerSlot] != null) {
                    break;
                }

                // Loads frame 0 of the tileset entry with flags 0, so the image is returned and
                // not stored in frameImages.
                tilesetImages[layerSlot] = loadImage("/TILESET.pak", id, 0, 0);
                break;
            case 1:
                tileMapIds[layerSlot] = id;
                // id -1 marks a strip layer: it has no map, and its size in tiles comes from the
                // tileset image.
                if(id != -1) {
                    if(layerMaps[layerSlot] != null) {
                        ++layerSlot;
                        break;
                    }

                    // loadSection fills layerMaps[layerSlot] and layers[layerSlot][2..3] from the
                    // TILEMAP.pak entry.
                    loadSection("/TILEMAP.pak", layerSlot, id);
                    // The buffer is 192 px, 12 tiles, wide. Its height is read from
                    // layers[layerSlot][3] after loadSection has run.
                    layerBuffers[layerSlot] = Image.createImage(192, layers[layerSlot][3] * 16);
                } else {
                    layers[layerSlot][2] = tilesetImages[layerSlot].getWidth() / 16;
                    layers[layerSlot][3] = tilesetImages[layerSlot].getHeight() / 16;
                    layerMaps[layerSlot] = null;
                    layerBuffers[layerSlot] = null;
                }

                ++layerSlot;
                break;
            case 2:
                if(animData[id] != null) {
                    break;
                }

                animData[id] = new AnimData();
                animData[id].load(id);
                break;
            case 3:
                // Sheets already present, for example ones applyCommands carried over, are
                // skipped.
                if(frameImages[id][0] != null) {
                    break;
                }
                // flags 1 stores frame 0 in frameImages[id][0].
                if(id != 2 && id != 3 && id != 25) {
                    loadImageFrame("/SPRITE.pak", id, 0, 1, extra);
                } else {
                    // For ids 2, 3 and 25 the variant comes from sheetVariants. When
                    // groupsOf6(chapter) is 5 or more, variant 0 is used.
                    if(groupsOf6(chapter) < sheetVariants.length) {
                        frameImages[id][0] = loadImageFrame("/SPRITE.pak", id, sheetVariants[groupsOf6(chapter)], 2, extra);
                    } else {
                        frameImages[id][0] = loadImageFrame("/SPRITE.pak", id, 0, 2, extra);
                    }
                }
                break;
            case 4:
                if(scriptPaths[id] != null) {
                    break;
                }

                loadScript(id);
        }

    }
    // -1: the archive stream is closed after each entry; otherwise the running read offset
    public static int packOffset = 0;
    public static int[] sineTable = null;
    public static int[] cosineTable = null;
    // Byte sizes of the .pak archives, indexed as in pakIndexOf
    public static int[] pakSizes = {41939, 16672, 377, 37581, 3103, 23527, 63486, 7270, 3341, 45130, 0};
    /**
     * The whole contents of each archive, filled once by readPakBytes; every later read comes from
     * memory.
     */
    public static byte[][] pakData = new byte[10][];

    /**
     * Before the load commands run, copies into the new tables every resource the previous chapter
     * already held under the same id, so runLoadCommand finds those slots filled and skips them.
     * It must walk the commands in the same order as runLoadCommand so that layerSlot lines up.
     */
    public static final void applyCommands() {
        for (int index = 0; index < commandBytes.length / 2; index++) {
            switch (commandBytes[index * 2] & 31) {
                case 0: {
                    if (oldTilesetImages == null)
                        continue;
                    byte id = commandBytes[index * 2 + 1];
                    // The loop has no break, so when an id appears twice the last matching old
                    // slot wins.
                    for (int i = 0; i < tilesetIds.length; i++) {
                        if (id == tilesetIds[i])
                            tilesetImages[layerSlot] = oldTilesetImages[i];
                    }
                    break;
                }

                case 1: {
                    if (oldLayerMaps == null) {
                        // layerSlot advances once per type-1 command even when nothing is copied.
                        // This keeps type-0 commands addressing the slot the next type-1 command
                        // fills.
                        layerSlot++;
                        continue;
                    }
                    int id = commandBytes[index * 2 + 1];
                    // A strip layer (id -1) has nothing to copy.
                    if (id != -1) {
                        for (int i = 0; i < tileMapIds.length; i++) {
                            if (id == tileMapIds[i]) {
                                layerMaps[layerSlot] = oldLayerMaps[i];
                                layerBuffers[layerSlot] = oldLayerBuffers[i];
                                // The map size travels with the map, because loadLevel made layers
                                // a new array.
                                layers[layerSlot][2] = oldLayers[i][2];
                                layers[layerSlot][3] = oldLayers[i][3];
                            }
                        }
                    }
                    layerSlot++;
                    break;
                }

                case 2: {
                    if (oldAnimData == null)
                        continue;
                    int id = commandBytes[index * 2 + 1];
                    animData[id] = oldAnimData[id];
                    break;
                }

                case 3: {
                    if (oldFrameImages == null)
                        continue;
                    int id = commandBytes[index * 2 + 1];
                    // Ids 2, 3 and 25 go with player, playerWeapon and playerEffect. When this
                    // level's sheetVariants entry differs from the previous level's, the sprite's
                    // frame and the slot are cleared instead of copied. For level 0, or a group
                    // past the end of sheetVariants, the value used is 0.
                    if (id == 2 || id == 3 || id == 25) {
                        byte p1 = groupsOf6(chapter) < sheetVariants.length ? sheetVariants[groupsOf6(chapter)]
                                : 0;
                        byte p2 = chapter - 1 >= 0 && groupsOf6(chapter - 1) < sheetVariants.length
                                ? sheetVariants[groupsOf6(chapter - 1)]
                                : 0;
                        if (p1 != p2) {
                            if (id == 2) {
                                if (player != null && player.anim != null)
                                    player.anim.img = null;
                            } else if (id == 3) {
                                if (playerWeapon != null && playerWeapon.anim != null)
                                    playerWeapon.anim.img = null;
                            } else if (playerEffect != null && playerEffect.anim != null)
                                playerEffect.anim.img = null;
                            frameImages[id] = null;
                            continue;
                        }
                    }
                    // The row array is shared with oldFrameImages, not copied.
                    frameImages[id] = oldFrameImages[id];
                    break;
                }

                case 4:
                    if (oldScriptPaths == null)
                        continue;
                    int id = commandBytes[index * 2 + 1];
                    // Fills the same scriptPaths and scriptBytes slots that loadScript fills, but
                    // from tables already held.
                    scriptPaths[id] = oldScriptPaths[id];
                    scriptBytes[id] = oldScriptBytes[id];
                    break;
            }
        }
    }

    /**
     * Shorthand for loadImageFrame with variant 0.
     */
    public static final Image loadImage(String name, int number, int frame, int flags) {
        return loadImageFrame(name, number, frame, flags, 0);
    }

    /**
     * Builds an Image from an entry laid out as three lengths, a header, pixel data, a frame count
     * and same-sized frame blocks. The bytes are assembled as header, chosen frame, pixels before
     * decoding. Returns null on a short read, a frame beyond the count, or any exception.
     */
    public static final Image loadImageFrame(String name, int number, int frame, int flags, int variant) {
        Image pixels = null;
        try {
            openStream(name);
            if (packOffset == -1)
                skipToEntry(number);
            else
                seekToEntry(number);
            int header = dataStream.read() & 255 | (dataStream.read() & 255) << 8;
            int pixelLen = dataStream.read() & 255 | (dataStream.read() & 255) << 8;
            int frameLen = dataStream.read() & 255 | (dataStream.read() & 255) << 8;
            byte[] pixelData = new byte[header + frameLen + pixelLen];
            if (dataStream.read(pixelData, 0, header) != header)
                return null;
            if (dataStream.read(pixelData, header + frameLen, pixelLen) != pixelLen)
                return null;
            int frameCount = dataStream.read() & 255 | (dataStream.read() & 255) << 8;
            // In streamed mode the running offset moves past what was read: 6 length bytes, the
            // header, the pixels, 2 count bytes and frames 0 to frame.
            if (packOffset != -1)
                packOffset += header + pixelLen + frameLen * (frame + 1) + 8;
            // frameCount < frame rejects only frames past the count, so frame equal to frameCount
            // is still read.
            if (frameCount < frame)
                return null;
            if (frame != 0)
                dataStream.skip(frame * frameLen);
            if (dataStream.read(pixelData, header, frameLen) != frameLen)
                return null;
            pixels = Image.createImage(pixelData, 0, header + frameLen + pixelLen);
            // Bit 0 stores the image in frameImages[number]; bit 1 then selects slot frame,
            // otherwise slot 0.
            if ((flags & 1) != 0 && (flags & 2) == 0) {
                for (int i = 0; i < 1; i++)
                    frameImages[number][i] = pixels;
            } else if ((flags & 1) != 0 && (flags & 2) != 0)
                frameImages[number][frame] = pixels;
        } catch (Exception e) {
            return null;
        }
        // In unstreamed mode each load closes its stream and runs a collection.
        if (packOffset == -1) {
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

    /**
     * Parses the chapter's LEVEL.pak entry in order: the command count and command pairs, the
     * layer count, the focus layer, then for each layer its speed, offset and segments, then type
     * stats, triggers and events, all little-endian shorts. Parsing stops at the first exception,
     * which is swallowed.
     */
    public static final void loadLevel() {
        openStream("/LEVEL.pak");
        skipToEntry(chapter);
        try {
            int commandCount = dataStream.read();
            commandBytes = new byte[commandCount * 2];
            for (int i = 0; i < commandCount * 2; i++)
                commandBytes[i] = (byte) dataStream.read();
            layerCount = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
            layers = new int[layerCount][];
            for (int i = 0; i < layerCount; i++)
                layers[i] = new int[11];
            focusIndex = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
            layerSegments = new short[layerCount][][];
            for (int i = 0; i < layerCount; i++) {
                short layerParam = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                short layerSize = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                // Only the layer whose index equals focusIndex keeps its parameter in slot 7.
                // Every other layer keeps it in slot 8 and has 0 in slot 7.
                if (i == focusIndex) {
                    layers[i][7] = layerParam;
                    layers[i][8] = 0;
                } else {
                    layers[i][8] = layerParam;
                    layers[i][7] = 0;
                }
                // The layer size from the file, times 16, becomes the speed offset that
                // setFocusLayerSpeed adds.
                layers[i][9] = layerSize * 16;
                short itemCount = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                layerSegments[i] = new short[itemCount][];
                for (int j = 0; j < itemCount; j++) {
                    layerSegments[i][j] = new short[3];
                    for (int k = 0; k < 3; k++)
                        layerSegments[i][j][k] = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                }

            }
            // focusIndex must be below layerCount; otherwise this throws and the catch skips
            // everything after it.
            setFocusLayerSpeed(layers[focusIndex][7]);
            short typeCount = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
            typeStats = new short[typeCount][];
            for (int i = 0; i < typeCount; i++) {
                typeStats[i] = new short[8];
                for (int j = 0; j < 8; j++)
                    typeStats[i][j] = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
            }

            short triggerCount = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
            triggers = new short[triggerCount][];
            for (int i = 0; i < triggerCount; i++) {
                triggers[i] = new short[4];
                for (int j = 0; j < 4; j++)
                    triggers[i][j] = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
            }

            short eventCount = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
            eventData = new short[eventCount][];
            for (int i = 0; i < eventCount; i++) {
                short type = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                // An unknown type gets no row and has no fields read.
                switch (type) {
                    case 0:
                    case 7:
                        eventData[i] = new short[9];
                        eventData[i][0] = type;
                        for (int j = 1; j <= 8; j++)
                            eventData[i][j] = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                        break;

                    case 2:
                        eventData[i] = new short[13];
                        eventData[i][0] = type;
                        for (int j = 1; j <= 12; j++)
                            eventData[i][j] = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                        break;

                    case 4:
                        eventData[i] = new short[5];
                        eventData[i][0] = type;
                        for (int j = 1; j <= 4; j++)
                            eventData[i][j] = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                        break;

                    case 3:
                        eventData[i] = new short[14];
                        eventData[i][0] = type;
                        for (int j = 1; j <= 13; j++)
                            eventData[i][j] = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                        break;

                    case 5:
                        eventData[i] = new short[3];
                        eventData[i][0] = type;
                        for (int j = 1; j <= 2; j++)
                            eventData[i][j] = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                        break;

                    case 6:
                        eventData[i] = new short[6];
                        eventData[i][0] = type;
                        for (int j = 1; j <= 5; j++)
                            eventData[i][j] = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                        break;

                    case 8:
                    case 9:
                        eventData[i] = new short[2];
                        eventData[i][0] = type;
                        eventData[i][1] = (short) (dataStream.read() & 255 | (dataStream.read() & 255) << 8);
                        break;
                }

            }

        } catch (Exception e) {
        }
    }

    public static final void loadSection(String name, int slot, int entry) {
        try {
            openStream(name);
        } catch (Exception e) {
        }
        // slot is the destination slot and entry is the archive entry. A failure to open the
        // archive is ignored.
        loadTileBitmap(slot, entry);
    }

    /**
     * Reads a tile map entry. Its first bytes must be 10, 16, 16, then two ignored bytes, then 16,
     * or nothing is loaded. Width and height in tiles follow, then one byte per cell, row by row.
     */
    public static final void loadTileBitmap(int slot, int entry) {
        skipToEntry(entry);
        try {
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
            layers[slot][2] = width;
            layers[slot][3] = height;
            int size = width * height;
            byte[] data = new byte[size];
            layerMaps[slot] = data;
            for (int i = 0; i < size; i++)
                layerMaps[slot][i] = (byte) dataStream.read();

            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads a script entry: a count of 4-short records, then a byte block whose length is the sum
     * of each record's columns 1, 2 and 3. Records {_, 4, 2, 0} and {_, 3, 0, 1} give 10 bytes.
     */
    public static final void loadScript(int index) {
        openStream("/SCRIPT.pak");
        if (packOffset == -1)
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
                total = (total += entries[i][1]) + entries[i][2] + entries[i][3];
            }

            byte[] bytes = new byte[total];
            for (int i = 0; i < total; i++)
                bytes[i] = (byte) dataStream.read();

            // 2 count bytes, 8 bytes per record, and the block.
            if (packOffset != -1)
                packOffset += 2 + entryCount * 8 + total;
            scriptBytes[index] = bytes;
            scriptPaths[index] = entries;
        } catch (Exception e) {
        }
        if (packOffset == -1) {
            try {
                if (dataStream != null)
                    dataStream.close();
                dataStream = null;
            } catch (Exception e) {
            }
            System.gc();
        }
    }

    /**
     * Returns the page's strings as byte arrays: a count, then for each string a length and its
     * bytes. On a read error the array comes back with the remaining entries null.
     */
    public static final byte[][] loadText(int number) {
        byte[][] entries = null;
        openStream("/TEXT.pak");
        skipToEntry(number);
        try {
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

    /**
     * Reads three 257-entry tables of little-endian ints from MATH.pak entries 0, 1 and 2.
     */
    public static final void loadMathTables() {
        try {
            openStream("/MATH.pak");
            skipToEntry(0);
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
            sineTable[128] = -256;
            // skipToEntry opens a fresh stream each time, so the stream closed just above is not
            // needed again.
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
            atanTable = new int[257];
            for (int i = 0; i < 257; i++)
                atanTable[i] = dataStream.read() & 255 | (dataStream.read() & 255) << 8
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
        atanTable = null;
    }

    /**
     * Angles lie on a 256-step circle. & 255 wraps any int, negative ones too, so -1 reads entry
     * 255.
     */
    public static final int sine(int angle) {
        return sineTable[angle & 255];
    }

    public static final int cosine(int angle) {
        return cosineTable[angle & 255];
    }

    /**
     * Approximates the arctangent of a ratio given in 8.8 (arg 256 means 1), in 1/256 turns.
     * Ratios up to 1 use the first form and larger ones subtract the reciprocal form from
     * amplitude. arg 256 gives 65536 / 1968 = 33, close to the 32 steps of 45 degrees.
     */
    public static final int angleCurve(int base, int amplitude, int arg) {
        return arg <= 256 ? base + (arg << 8) / (1536 + arg * arg * 432 / 65536)
                : amplitude - ((arg << 8) / (432 + arg * arg * 6 / 256));
    }

    // Angle of (dx, dy) on a 256-step circle
    public static final int atan2Angle(int dx, int dy) {
        // 0 points along +x and 64 along +y (down the screen), so (10, 10) gives 33 and (0, -5)
        // gives 192.
        if (dx > 0) {
            if (dy > 0)
                return angleCurve(0, 64, (dy << 8) / dx);
            if (dy == 0)
                return 0;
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
        // built at run time returns -1. The order must match pakSizes.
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
            // getResourceAsStream with a leading '/' looks the name up from the JAR root. A
            // missing resource gives null, and the read below then throws.
            InputStream is = name.getClass().getResourceAsStream(name);
            int index = pakIndexOf(name);
            if (index != -1) {
                // Reads exactly pakSizes[index] bytes, and a shorter resource fills the rest with
                // (byte) -1 without error. A missing resource throws and returns false. An unknown
                // name returns true with nothing stored.
                byte[] buf = new byte[pakSizes[index]];
                for (int i = 0; i < pakSizes[index]; i++)
                    buf[i] = (byte) is.read();

                pakData[index] = buf;
            }
            is.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }
	/**
	 * Entry start offsets of the open archive, counted from the end of its table.
	 */
	public static int entryOffsets[];
	/**
	 * Byte size of each entry except the last, taken from consecutive offsets; the last stays 0.
	 */
	public static int sizeTable[];
	/**
	 * 2 + 4 per entry, the size of the archive's table.
	 */
	public static int headerSize;
	/**
	 * Archive whose table is loaded. It is compared by reference, like pakIndexOf does.
	 */
	public static String currentFile;
	public static int dataEntryCount;
	/**
	 * Scratch space for seekToEntry's skipping. openArchiveStreamed creates it and closeStream
	 * drops it.
	 */
	public static byte[] buffer = null;
	public static byte[][] boltSegments = new byte[14][2];
	/**
	 * 15 bolts: [0] frames before the bolt appears, [1] life frames left, [2] screen x.
	 */
	public static short[][] bolts = new short[15][3];
	/**
	 * While set, bolts start 44 pixels further left and do not drift with the scroll.
	 */
	public static boolean boltsStill = true;
	/**
	 * Master sound switch; playMusic does nothing while it is off.
	 */
	public static boolean musicOn = false;
	/**
	 * 15 realized players: tracks 0 to 10 are MIDI and 11 to 14 WAV.
	 */
	public static Player[] players;
	public static final byte[] digitBuffer = new byte[10];

	/**
	 * Creates and realizes a player for each of the first 15 BGM_MID.pak entries from in-memory
	 * copies. The entries are read back to back from the end of the table, where
	 * openArchiveStreamed leaves the stream. A failure stops at that track and leaves the rest
	 * null, which playMusic then ignores.
	 */
	public static final void loadMusic()
	{
		openArchiveStreamed("/BGM_MID.pak");
		if (players == null)
		{
			players = new Player[15];
		}
	
		try // Load the sounds from the pack file
		{
			for (int track = 0; track < 15; track++)
			{
				byte[] temp = new byte[sizeTable[track]];
				for (int i=0; i < sizeTable[track]; i++)
				{
					temp[i] = (byte) dataStream.read();
				}
	
				ByteArrayInputStream stream = new ByteArrayInputStream(temp);
	
				// Entries from 11 on are wave samples, the rest MIDI
				if (track>=11)
				{
					players[track] = Manager.createPlayer(stream, "audio/x-wav");
				}
				else
				{
					players[track] = Manager.createPlayer(stream, "audio/midi");
				}
				// realize here takes the costly set-up out of playMusic, which only prefetches and
				// starts.
				players[track].realize();
			}
		}
		catch (Exception ioe)
		{
		}
		try
		{
			if (dataStream != null)
			{
				dataStream.close();
			}
			dataStream = null;
		}
		catch (Exception e)
		{
		}
		System.gc();
	}
	
	public static final void playMusic(int track, int loopCount, int option)
	{
		if (players == null || players[track] == null || track >= players.length)
		{
			return;
		}
	
		if (!musicOn)
		{
			return;
		}
	
		// Track 13 is not restarted while it still plays, so many hits in one frame sound only
		// once.
		if (track==13 && players[13]!=null && players[13].getState() == Player.STARTED)
		{
			return;
		}
	
		try
		{
			for (int i =0 ; i < 15 ; i++)
			{
				if (players[i] != null && players[i].getState() == Player.STARTED)
				{
					players[i].stop();
				}
			}
	
			VolumeControl volumeControl = (VolumeControl) players[track].getControl("VolumeControl");
			// VolumeControl levels run from 0 to 100 in MMAPI; the settings menu cycles
			// musicVolume through 0, 33, 66 and 99.
			volumeControl.setLevel(musicVolume);
			players[track].setLoopCount(loopCount);
	
			players[track].prefetch();
			players[track].start();
		}
		catch (Exception e)
		{
			System.out.println("ERROR: exception for playMusic:" + e + players[track]);
		}
	}
	
	/**
	 * Stops every started player; the players stay realized and can be started again.
	 */
	public static final void stopMusic()
	{
		try
		{
			if (players != null)
			{
				for (int i=0 ; i < 15 ; i++)
				{
					if (players[i] != null && players[i].getState() == Player.STARTED)
					{
						players[i].stop();
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	
	
	/* Opens a pack file and reads its entry table. Returns false on failure. */
	public static final boolean openStream(String name)
	{
	
		// Unknown names fail at once, and a name that is already open returns without rereading
		// its table.
		if (pakIndexOf(name) == -1)
			return false;
	
		if (name == currentFile)
			return true;
	
		currentFile = name;
	
		// closeStream also drops buffer and sets packOffset to -1, so a streamed open must follow
		// before seekToEntry is used.
		if (packOffset != -1)
			closeStream();
	
		try
		{
			// The table is read and the stream closed; skipToEntry later opens a new stream at the
			// wanted entry.
			dataStream = new ByteArrayInputStream(pakData[pakIndexOf(currentFile)]);
			dataEntryCount = ((dataStream.read() & 0xff) | ((dataStream.read() & 0xff) << 8));
			headerSize = 2 + (dataEntryCount << 2);
			entryOffsets = new int[dataEntryCount];
			sizeTable = new int[dataEntryCount];
			for (int i = 0; i < dataEntryCount; i++)
			{
				entryOffsets[i] = ((dataStream.read() & 0xff) | ((dataStream.read() & 0xff) << 8) | ((dataStream.read() & 0xff) << 16) | ((dataStream.read() & 0xff) << 24));
				if (i != 0)
				{
					sizeTable[i-1] = entryOffsets[i] - entryOffsets[i-1];
				}
			}
			dataStream.close();
			dataStream = null;
			System.gc();
			return true;
		}
		catch (Exception x)
		{
			return false;
		}
	}
	
	
	
	/**
	 * Opens a fresh stream on the current pack and leaves it at the start of entry index; packOffset
	 * is not changed.
	 */
	public static final void skipToEntry(int index)
	{
		if (index < 0 || index >= dataEntryCount)
			return;
		// Offsets count from the end of the table, so headerSize is added. With 3 entries
		// headerSize is 14, and offset 100 lands on byte 114.
		int remaining = (entryOffsets[index]) + headerSize;
		byte[] skipBuffer = new byte[1024];
		try
		{
			dataStream = new ByteArrayInputStream(pakData[pakIndexOf(currentFile)]);
			for ( ; remaining > 1024; remaining -= 1024)
			{
				for (int i = 0; i < 1024; i++)
				{
					skipBuffer[i] = (byte) dataStream.read();
				}
			}
			if (remaining > 0)
			{
				for (int i = 0; i < remaining; i++)
				{
					skipBuffer[i] = (byte) dataStream.read();
				}
			}
			System.gc();
		}
		catch (Exception x)
		{
		}
	}
	
	public static final boolean openArchiveStreamed(String start)
	{
		//Only load the file if it differs from the current one
		//Or if the stream is closed
		if (start == currentFile && packOffset != -1)
			return true;
		// packOffset is -1 whenever no stream is open, and closeStream may have dropped buffer.
		if (packOffset == -1)
		{
			buffer = new byte[1024];
		}
		try
		{
			if (dataStream != null)
				dataStream.close();
			dataStream = null;
		}
		catch (Exception x)
		{
		}
		//Set to -1 as "no streamed pack open"
		packOffset = -1;
		System.gc();
	
		currentFile = start;
	
		try
		{
			dataStream = new ByteArrayInputStream(pakData[pakIndexOf(currentFile)]);
			dataEntryCount = ((dataStream.read() & 0xff) | ((dataStream.read() & 0xff) << 8));
			headerSize = 2 + (dataEntryCount << 2);
			entryOffsets = new int[dataEntryCount];
			sizeTable = new int[dataEntryCount];
			for (int i = 0; i < dataEntryCount; i++)
			{
				entryOffsets[i] = ((dataStream.read() & 0xff) | ((dataStream.read() & 0xff) << 8) | ((dataStream.read() & 0xff) << 16) | ((dataStream.read() & 0xff) << 24));
				if (i != 0)
				{
					sizeTable[i-1] = entryOffsets[i] - entryOffsets[i-1];
				}
			}
			// packOffset is now an absolute position: the first byte after the table.
			packOffset = headerSize;
			//The stream is left open for later seeks
			return true;
		}
		catch (Exception x)
		{
			return false;
		}
	}
	
	/**
	 * Moves the open pack stream to the start of entry index and keeps the absolute byte position
	 * in packOffset. openArchiveStreamed must run first, because it supplies buffer and the stream. A
	 * forward move reads on from where the stream is; a backward move reopens the pack and reads
	 * from byte 0.
	 */
	public static final void seekToEntry(int index)
	{
		if (index < 0 || index >= dataEntryCount)
		{
			return;
		}
		int target = (entryOffsets[index]) + headerSize;
	
		//Was the last read beyond the new one?
		try
		{
			//If so, null the stream and restart from beginning
			if (target < packOffset)
			{
				try
				{
					if (dataStream != null)
					{
						dataStream.close();
					}
					dataStream = null;
				}
				catch (Exception x)
				{
				}
				packOffset = -1;
				System.gc();
				dataStream = new ByteArrayInputStream(pakData[pakIndexOf(currentFile)]);
				// packOffset is set before the bytes are read, so it already names the target.
				packOffset = target;
				for ( ; target > 1024; target -= 1024)
				{
					for (int i = 0; i < 1024; i++)
					{
						buffer[i] = (byte) dataStream.read();
					}
				}
				if (target > 0)
				{
					for (int i = 0; i < target; i++)
					{
						buffer[i] = (byte) dataStream.read();
					}
				}
			}
			else
			{
				//New read is beyond last one,
				//so let's skip some bytes..
				int skip = target - packOffset;
				packOffset += skip;
				// Reads forward by skip bytes; when the target equals packOffset nothing is read.
				for ( ; skip > 1024; skip -= 1024)
				{
					for (int i = 0; i < 1024; i++)
					{
						buffer[i] = (byte) dataStream.read();
					}
				}
				if (skip > 0)
				{
					for (int i = 0; i < skip; i++)
					{
						buffer[i] = (byte) dataStream.read();
					}
				}
			}
		}
		catch (Exception x)
		{
		}
	}
	
	/**
	 * Leaves no stream and no scratch buffer, so openArchiveStreamed has to run again before
	 * seekToEntry.
	 */
	public static final void closeStream()
	{
		try
		{
			if (dataStream != null)
			{
				dataStream.close();
			}
			dataStream = null;
		}
		catch (Exception x)
		{
		}
		packOffset = -1;
		buffer = null;
		System.gc();
	}
	
	
	/**
	 * Chapter group for sheetVariants: chapters 0 to 3 give 0, 4 to 9 give 1 and 10 to 15 give 2.
	 * The +2 makes the first group four chapters long.
	 */
	public static final int groupsOf6(int groups)
	{
		return (groups + 2 ) / 6;
	}
	
	
	/**
	 * Randomizes the 14 segments and schedules the 15 bolts. Each bolt starts 0 to 6 frames after
	 * the previous one and lives 10 to 24 frames. Its x is last % 140 + 35, where last starts at
	 * 88 and grows by 50 to 74 per bolt, so the first bolt sits at 123.
	 */
	public static final void initLightning()
	{
		short shiftTime=0;
		short lastEndTimeX = 88;
	
		// Column 1 is a segment's weight and column 0 its sway phase, as segmentOffset reads them.
		for (short i = 0; i < boltSegments.length; i++)
		{
			boltSegments[i][1] = (byte) randomInRange(50,100);
			boltSegments[i][0] = (byte) randomInRange(0,100);
		}
	
		for (short i = 0; i < bolts.length; i++)
		{
			bolts[i][0] = shiftTime;
			shiftTime+=( (short) randomInRange(0, 7));
			bolts[i][1] = (short) randomInRange(10, 25);
			bolts[i][2] = (short) (lastEndTimeX%140+48-8-5);
			if (boltsStill)
			{
				bolts[i][2] -= 44;
			}
			lastEndTimeX += randomInRange(50,75);
		}
	}
	
	/**
	 * A bolt first counts its delay down to 0 and then counts its life down; it shows while its
	 * life is 0 or more.
	 */
	public static final void updateLightning()
	{
		for (int i = 0; i < bolts.length; i++)
		{
			if (bolts[i][0] <= 0)
			{
				bolts[i][1]--;
			}
			else
			{
				bolts[i][0]--;
			}
		}
	}
	
	/**
	 * Sideways sway of segment arg1 for bolt arg2, scaled by arg3. The phase is scrambled with
	 * arg2 + 10, folded into −49..50 and scaled by the weight over 300. Phase 37 for bolt 0: 37/10
	 * + 7·10 = 73, folded to −27; with weight 60 and sway 2 that gives −27·60·2/300 = −10.
	 */
	public static final int segmentOffset(int arg1, int arg2, int arg3)
	{
		int offset = boltSegments[arg1][0];
		offset = offset/(arg2+10) + ((offset%(arg2+10))*(arg2+10));
	
		while (offset > 50)
		{
			offset -= 100;
		}
		return ((offset * boltSegments[arg1][1] * arg3) / 300);
	}
	
	/**
	 * Draws each visible bolt as a column of 14 connected segments whose heights follow their
	 * weights. A bolt starts at y 14, or y 30 or y 46 for the shorter kinds, and spans the height
	 * of its kind.
	 */
	public static final void drawLightning()
	{
		int weightSum = 0;
	
		for (int i = 0; i < boltSegments.length; i++)
		{
			weightSum += boltSegments[i][1];
		}
	
		for (int i = 0; i < bolts.length; i++)
		{
			if (bolts[i][0] <= 0 && bolts[i][1] >= 0)
			{
				int x = bolts[i][2];
				int y = 0 + 14;
				int height;
				int maxWidth;
				int sway;
				// Every fifth bolt is a main one, full height and three units wide; the others are
				// shorter, narrower and start lower.
				if ((i%5) == 0 )
				{
					height = 176;
					maxWidth = 3;
					sway = 3;
				}
				else if (( (i%5) == 1 ) || ( (i%5) == 2 ))
				{
					height = 144;
					y += 16;
					maxWidth = 2;
					sway = 2;
				}
				else
				{
					height = 96;
					y += 32;
					maxWidth = 1;
					sway = 1;
				}
	
				// Life 0 draws the last, grey frame and sets life to -1, so the bolt is gone on
				// the next frame.
				if (bolts[i][1] == 0)
				{
					bolts[i][1]--;
					graphics.setColor(0x999999);
					maxWidth = 1;
				}
				else
				{
					// Otherwise the colour follows the life left, and several bands also make the
					// bolt one unit thinner, so its width pulses as the life counts down.
					switch( bolts[i][1])
					{
						case 0:
							graphics.setColor(0x998899);
							break;
						case 1:
							graphics.setColor(0x999999);
							if (maxWidth > 1)
							{
								maxWidth --;
							}
							break;
						case 2:
							graphics.setColor(0xFFFFFF);
							break;
						case 3: 
						case 4: 
						case 5:
							graphics.setColor(0xffffff);
							break;
						case 6: 
						case 7: 
						case 8:
							graphics.setColor(0xbbaabd);
							if (maxWidth > 1)
							{
								maxWidth--;
							}
							break;
						case 9:
							graphics.setColor(0xffffff);
							break;
						case 10: 
						case 11: 
						case 12: 
						case 13:
							graphics.setColor(0xffffff);
							break;
						case 14: 
						case 15: 
						case 16:
							graphics.setColor(0xaaaaaa);
							if (maxWidth > 1)
							{
								maxWidth--;
							}
							break;
						case 17: 
						case 18: 
						case 19: 
						case 20:
							graphics.setColor(0xffffff);
							break;
						case 21: 
						case 22: 
						case 23:
							graphics.setColor(16777215);
							break;
						case 24:
							graphics.setColor(13421789);
							if (maxWidth > 1)
							{
								maxWidth--;
							}
							break;
						default: graphics.setColor(16777215);
					}
				}
	
				// xUnit is the number of lines drawn per segment: widths 3, 2 and 1 give 3, 2 and
				// 1.
				int xUnit = ((maxWidth * 16) / 14);
				int i2 = 0;
				for (i2 = 0; i2 < boltSegments.length; i2++)
				{
					for (int j = 0; j < xUnit; j++)
					{
						if (i2 == 0)
						{
							// Segment heights follow each weight over the weight sum, so the
							// pieces add up to about height. Pixel offsets are segmentOffset * 32 /
							// 100.
							graphics.drawLine(x + j,
									(y),
									(x + j + segmentOffset(i2,i,sway) * 16 * 2/100),
									(y) + (height*boltSegments[i2][1])/weightSum);
						}
						else
						{
							graphics.drawLine(x + j +  (((segmentOffset(i2-1,i,sway) * 16 * 2/100)* 3) / 4),
									y,
									x + j + segmentOffset(i2,i,sway) * 16 * 2/100,
									(y) + (height*boltSegments[i2][1])/weightSum);
	
						}
					}
				y+=(height*boltSegments[i2][1])/weightSum;
				x+= (segmentOffset(i2,i,sway) * 16 *2/100)/4;
	
				}
				// i2 ends at boltSegments.length, so this steps back to the last segment for the tip.
				i2--;
				x += (segmentOffset(i2,i,sway) * 16 *2/100*3/4);
				graphics.setColor(0xDDDDFF);
				int row = -1;
				// Bolts at least 3 lines wide end in a short horizontal flash at the tip, in three
				// rows at y − 2, y and y + 2.
				while (xUnit > 2 && row < 2)
				{
					graphics.drawLine(x - xUnit*5 + row*row*3,
							y + row*2,
							x + xUnit*5 - row*row*3,
							y + row*2);
					row++;
				}
				// While the focus layer scrolls and boltsStill is clear, the entry drifts left by its
				// width each frame.
				if (layers[focusIndex][7] != 0 && !boltsStill )
				{
					bolts[i][2] -= xUnit;
				}
			}
		}
	}
	
	
	public static final void drawNumber(int number, int fontGroup, int x, int y, int alignment)
	{
		// Fills the shared ten-byte digitBuffer right-aligned, with ASCII digits and leading spaces:
		// 305 gives seven spaces then "305". Zero and negative numbers give only spaces.
		for (int i = 0; i < digitBuffer.length; i++)
		{
			if (number > 0)
			{
				digitBuffer[digitBuffer.length-(i+1)] = (byte)((((number%10)+48)));
			}
			else
			{
				digitBuffer[digitBuffer.length-(i+1)] = 0x20;
			}
			number/=10;
		}
		drawText(digitBuffer,fontGroup,x,y,alignment);
	}
	

	/**
	 * Returns text broken again into lines no wider than widthLimit pixels, and at most
	 * heightLimit / line height lines. Words are measured with the font's frames and spacing, and
	 * newlines already in the text force a break.
	 */
	public static final byte[] wrapText(byte[] text, int fontGroup, int widthLimit, int heightLimit)
	{
		short[] defs = glyphFrames[fontGroup]; 	// Frame index per character
		short[] info = fontMetrics[fontGroup]; 	// Spacing, line height and space width
		int lineWidth = 0;
		int heightCount = 0;
		fontAnim.play(0);
		int height = heightLimit / info[1];
		byte buffer[] = new byte[256];
		byte nearok[] = new byte[text.length + (text.length / (widthLimit / (info[1]-1)))];
		int nearwptr = 0;
		int wordWidth = 0;
		int spaceWidth = 0;
		int wordStart = 0;
		int bufferLength = 0;
		for (int pos = 0; pos < text.length; pos++)
		{
			int t3 = pos;
			// Measure leading white space
			if (pos < text.length && text[t3] == 0x20)
			{
				spaceWidth = 0;
				while (t3 < text.length && text[t3] == 0x20)
				{
					spaceWidth += info[2];
					t3++;
				}
			}
			//Find end of word
			if (t3 < text.length && text[t3] != 0x20 && text[t3] != 0x0a )
			{
				wordWidth = 0;
				wordStart = t3; // Mark beginning of word
	
				while (t3 < text.length && text[t3] != 0x20 && text[t3] != 0x0a )
				{
					if ((text[t3] & 0xff) < defs.length)
					{
						fontAnim.setFrame(defs[(text[t3] & 0xff)]);
						wordWidth += fontAnim.frameWidth + info[0];
					}
					t3++;
				}
			}
	
			// See if there is enough room to put the word on the current line:
			if (wordWidth+spaceWidth+lineWidth <= widthLimit)
			{
				lineWidth += wordWidth+spaceWidth;
				wordWidth = 0;
				spaceWidth = 0;
	
				int copyPos = pos;
	
				while (copyPos < t3)
				{
					buffer[bufferLength] = text[copyPos];
					copyPos++;
					bufferLength++;
				}
	
				if (t3 < text.length)
				{
					pos = (t3-1); // the loop increment moves on to t3
				}
	
			}
			//Line is full, text has ended or a manual line-break follows
			if ((((lineWidth + wordWidth +spaceWidth) > widthLimit) ||
			(t3 == text.length)) || (text[t3] == 0x0a))
			{
				// A non-empty buffer is flushed up to its first zero byte; this works because the
				// buffer is zeroed after each flush.
				if (bufferLength != 0)
				{
					//Add the buffered line to the output
					for (int i = 0; buffer[i] != 0; i++)
					{
						nearok[nearwptr++] = buffer[i];
					}
					//Line is added, clear the buffer:
					for (int i = 0; i < 256; i++)
					{
						buffer[i] = 0;
					}
					//If the word did not fit, continue with it on the next line
					if (wordWidth + spaceWidth + lineWidth > widthLimit)
					{
						// Rewinding to wordStart − 1 lets the loop's pos++ restart the word on the
						// next line.
						pos = wordStart - 1;
					}
					else
					{
						pos = t3;
					}
					wordWidth = 0;
					spaceWidth = 0;
					bufferLength = 0;
				}
				else
				{
					// A word wider than a whole line stands on a line of its own
					while (pos < t3)
					{
						nearok[nearwptr++] = text[pos++];
					}
					wordWidth = 0;
					spaceWidth = 0;
				}
				// No newline is added after the last line.
				if (pos != text.length)
				{
					nearok[nearwptr++] = 0x0a;
				}
	
				lineWidth = 0;
				heightCount++;
				// Lines beyond the height limit are cut off.
				if (heightCount == height)
				{
					break;
				}
			}
		}
		byte newnearok[] = new byte[nearwptr];
		System.arraycopy(nearok,0,newnearok,0,nearwptr);
		return newnearok;
	}
	
	/* Draws a string, each char truncated to one byte */
	public static final void drawString(String str, int fontGroup, int x, int y, int alignment)
	{
		byte buf[] = new byte[str.length()];
		for (int i = 0; i < str.length(); i++)
		{
			buf[i] = (byte)str.charAt(i);
		}
		drawText(buf,fontGroup,x,y,alignment);
	}
	
	/**
	 * Draws a byte string in font group fontGroup through fontAnim, applying the Graphics anchor
	 * bits line by line. The first line is measured before drawing starts, and each later line is
	 * measured when its newline is reached.
	 */
	public static final void drawText(byte[] buf, int fontGroup, int x, int y, int alignment)
	{
		int lineWidth = 0;
		short defs[] = glyphFrames[fontGroup]; // Frame index per character
		short info[] = fontMetrics[fontGroup]; // Spacing, line height and space width
		int maxHeight = info[1];
		int width = 0;
		int index;
		int drawX = x;
		int drawY = y;
		fontAnim.play(0);
	
		// Measure the width of the first line and the total height
		for (index = 0; index < buf.length; index++)
		{
			int data = buf[index]&0xff;
	
			// Codes with no slot in the glyph table are skipped while measuring but drawn as
			// spaces below.
			if (data >= defs.length)
				continue;
	
			if (data != 0x0a)
			{
				// Width is summed for the first line only. After the first newline maxHeight has
				// grown, so the characters are skipped and only the lines are counted.
				if (maxHeight != info[1])
					continue;
				if (( data == 0x20) || (defs[data] < 0))
				{
					width += info[2];
				}
				else
				{
					fontAnim.setFrame( defs[data] );
					width += fontAnim.frameWidth + info[0];
				}
	
			}
			else
		 	{
				 maxHeight += info[1];
			}
		}
	
		// The alignment bits are those of Graphics. Other values draw with x, y as the top-left
		// corner.
		if ((alignment&Graphics.RIGHT)!=0)
		{
			// RIGHT puts the line's last pixel at x, so a 40-pixel line starts at x − 39.
			drawX -= (width -1);
		}
		else if ((alignment&Graphics.HCENTER)!=0)
		{
			drawX -= (width>>1);
		}
	
		if ((alignment&Graphics.BOTTOM)!=0)
		{//BOTTOM
	
			// BOTTOM and VCENTER use the full text height, one line height per line.
			drawY -= (maxHeight);
		}
		else if ((alignment&Graphics.VCENTER)!=0)
		{
			drawY -= (maxHeight>>1);
		}
	
		//Draw
		for (index = 0; index < buf.length; index++)
		{
			int data = buf[index]&0xff;
	
			if (data >= defs.length)
				data = 0x20;
	
			if (data != 0x0a)
			{
				// A character with no glyph advances by the space width.
				if (defs[data] < 0)
				{
					drawX += info[2];
				}
				else
				{
					fontAnim.setFrame(defs[data] );
					fontAnim.draw( drawX,drawY);
					drawX += fontAnim.frameWidth + info[0];
				}
			
	
			}
			else
		 	{
				 drawX = x;
				 lineWidth = 0;
				 // Measure the next line for its alignment
		 	 for (int loopfeed = index+1; loopfeed < buf.length; loopfeed++)
				 {
					 int data1 = buf[loopfeed]&0xff;
					 if (data1 >= defs.length)
						 continue;
					 if (data1 != 0x0a)
					 {
	
						if (( data1 == 0x20) || (defs[data1] < 0))
						{
							lineWidth += info[2];
						}
						else
						{
							fontAnim.setFrame( defs[data1] );
		
			
							lineWidth += fontAnim.frameWidth + info[0];
			
						}
					 }
					else
					{
						break;
		 		 }
				 }
	
				if ((alignment&Graphics.RIGHT)!=0)
					drawX -= lineWidth -1;
				else if ((alignment&Graphics.HCENTER)!=0 )
				{
					drawX -= (lineWidth>>1);
				}
	
				drawY += info[1];
			}
		}
	}
    /**
     * Set by onResume and by event 4. In play it opens the pause menu; in state 33 it first starts
     * the event's sound and banner.
     */
    public static boolean entryPending = false;
    /**
     * 0 asks drawBackground for one white frame. It becomes -1 after that frame and 2 while a
     * flash strip shows.
     */
    public static int flashState = 0;
    /**
     * Step of the current multi-frame job: loading in states 0 and 28, the credit scroll in states
     * 10 and 11.
     */
    public static int stepCounter = 0;
    /**
     * Title background scroll: [0] frame counter, [1] extra tiles to draw, [2] strip tile width.
     */
    public static short[] scrollParams = new short[4];
    /**
     * A score held back, to be added when startLevel runs.
     */
    public static boolean pendingAward = false;
    public static int pendingAmount = 0;
    public static byte bonusStep = 0;
    public static boolean warningShown = false;
    public static byte waveIndex = 0;
    /**
     * -1 when there is no beam. It counts from 1 to 10 while the beam is out, and drawScene draws
     * the beam for 1 to 9.
     */
    public static int beamTimer = -1;
    public static int killCount = 0;
    public static int shotCount = 0;
    /**
     * True during the level intro. The aim line, the crosshair and the bomb's effect on actors
     * wait until it clears.
     */
    public static boolean hudHidden = true;
    public static byte phase2 = 0;
    /**
     * The level-start animation runs while this is set, for 31 frames counted in introStep.
     */
    public static boolean introActive = false;
    public static byte introStep = 0;
    // frames left of the title's flash on the lower and the upper strip
    public static int lowerFlashTimer = 0;
    public static int upperFlashTimer = 0;
    public static byte spawnIndex = 0;
    /**
     * The score a continue restarts from, set at the end of each round and when progress is
     * loaded.
     */
    public static int checkpointScore = 0;
    /**
     * Bit 0 is set when a continue is bought; startLevel then reloads the chapter and clears it.
     */
    public static byte continueFlags = 0;
    public static int bonusCount = 0;
    public static int bonusTotal = 0;
    public static int bonusShown = 0;
    public static Scene playerEffect = null;
    public static Scene crosshair = null;
    /**
     * Key bits held this frame; paint derives the held, pressed and released masks from keyState.
     */
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    /**
     * Raw key bits from the event callbacks; keysToClear lists the bits to drop after the frame.
     */
    private static int keyState;
    private static int keysToClear;
    /**
     * Sub-row offset of the credit scroll, 0 to 10 in steps of 2.
     */
    public static int scrollOffset = 2;
    public static String versionText;
    /**
     * true until run has built the image tables; paint ignores frames until then.
     */
    private static boolean initializing = true;
    public static int lastRandom = 0;
    public static long frameStart;
    /**
     * Target frame time in milliseconds, about 15 frames a second.
     */
    public static long frameDuration = 66L;

    /**
     * Title and menu backdrop. Two strips from frames 42 and 43 scroll at different speeds, with
     * random flashes and an optional logo from frame 40. scrollParams[0] counts frames and wraps
     * at 4096.
     */
    public static final void drawBackground(boolean addLogo) {

        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);

        graphics.setColor(0x0);
        graphics.fillRect(0, frameImages[42][0].getHeight(), 176, 106 - frameImages[42][0].getHeight());
        graphics.fillRect(0, 106 + frameImages[43][0].getHeight(), 176, 208 - (106 + frameImages[43][0].getHeight()));

        if (scrollParams[0] > 4095) {
            scrollParams[0] = 0;
        }
        // The lower strip moves one pixel a frame and the upper one two, both wrapped to the tile
        // width. With width 64 and a counter of 70, they sit at 6 and 12.
        int x = scrollParams[0] * 1 % scrollParams[2];
        int y = scrollParams[0] * 2 % scrollParams[2];
        for (int i = 0; i <= scrollParams[1]; i++) {
            graphics.drawImage(frameImages[42][0], i * scrollParams[2] - y, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(frameImages[43][0], i * scrollParams[2] - x, 106, Graphics.TOP | Graphics.LEFT);
        }

        if (upperFlashTimer > 0) {
            animPlayer.seek(0);
            animPlayer.draw(scrollParams[2]-x*2, 0);
            upperFlashTimer--;
            flashState = 2;
        } else {
            // On each frame without a flash there is a 2-in-100 chance of starting one that lasts
            // two frames.
            if (randomInRange(0, 100) > 97) {
                upperFlashTimer = 2;
            }
        }

        if (lowerFlashTimer > 0) {
            animPlayer.seek(1);
            animPlayer.draw(scrollParams[2]-x, 106);
            lowerFlashTimer--;
            flashState = 2;
        } else {
            if (randomInRange(0, 100) > 97) {
                lowerFlashTimer = 2;
            }
        }

        // flashState 0, set when the title is entered, whites out one frame.
        if (flashState == 0) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(0x0);
            flashState = -1;
        }

        if (addLogo) {
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 176, 208);
            // The logo sits at y 62 on the title screen and at y 18 on the other menus.
            graphics.drawImage(frameImages[40][0], 88, gameState == 5 ? 62 : 18, Graphics.TOP | Graphics.HCENTER);
        }

        scrollParams[0]++;
    }

    /**
     * Draws a soft-key label from texts in a bottom corner with font group 1, with a '|' mark
     * below it, then restores the default font bank.
     */
    public static final void drawLabel(int textIndex, boolean alignLeft) {
        fontAnim.data = animData[29];
        fontAnim.variant = 0;
        if (alignLeft) {
            drawText(texts[textIndex], 1, 4, 202, Graphics.BOTTOM | Graphics.LEFT);
            drawString("|", 1, 4, 206, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            drawText(texts[textIndex], 1, 172, 202, Graphics.BOTTOM | Graphics.RIGHT);
            drawString("|", 1, 172, 206, Graphics.BOTTOM | Graphics.RIGHT);
        }
        fontAnim.data = animData[0];
    }

    /**
     * Resets the run for a chapter that has just loaded. After a continue (bit 0 of continueFlags)
     * it unloads instead and returns to state 28, so the chapter loads again and this runs a
     * second time without the bit.
     */
    public static final void startLevel() {
        // A restart goes back to the checkpoint score with 3 lives and 2 energy.
        score = checkpointScore;
        lives = 3;
        energy = 2;
        initLevelData();
        // The clock starts empty; the chapter's type 8 events add its time.
        timeLeft = 0;
        if (pendingAward) {
            addScore(pendingAmount);
            pendingAmount = 0;
            pendingAward = false;
        }
        if ((continueFlags & 1) == 1 ) {
            prepareLevel(false);
            continueFlags--;
            stepCounter = 1;
            phaseCounter = 0;
            phaseTimer = 0;
            switchScreen(true, false);
            gameState = 28;
            return;
        }
        switchScreen(true, false);
        gameState = 29;
        hudRedrawMask = 255;
        resetLevelState();
        // move every active list onto the end of its spare list
        for (int i = 0; i < 7; i++) {
            Scene s2;
            if ((s2 = spriteLists[i]) != null) {
                s2.active = false;
                s2.reset();
                while (s2.next != null) {
                    s2 = s2.next;
                    s2.active = false;
                    s2.reset();
                }
                // The active chain is spliced in front of the spare nodes, so spriteLists[i + 7]
                // ends up headed by the former active head, and slot i becomes empty.
                s2.next = spriteLists[i + 7];
                if (spriteLists[i + 7] != null) {
                    spriteLists[i + 7].prev = s2;
                }
                spriteLists[i + 7] = spriteLists[i];
                spriteLists[i].prev = null;
                spriteLists[i] = null;
            }
        }

        int t1;
        for (int layer = 0; layer < layerCount; layer++) {
            layers[layer][0] = 0;
            layers[layer][1] = 0;
            layers[layer][4] = 192;
            layers[layer][5] = 0;
            layers[layer][6] = 0;
            layers[layer][10] = 0;
            // Layers with a negative ratio in [8] scroll the other way, so they start at the far
            // end: 11 tiles, one screen width, before the last segment's end, with the segment
            // cache set to match.
            if (layers[layer][8] < 0) {
                t1 = layerSegments[layer][layerSegments[layer].length - 1][2] - 11;
                layers[layer][0] = t1 * 16;
                layers[layer][1] = 0;
                layers[layer][4] = 192;
                layers[layer][5] = 0;
                layers[layer][6] = t1 * 16 << 8;
                int jj;
                // Finds the first segment whose end is at or past column t1.
                for (jj = 0; t1 > layerSegments[layer][jj][2] && jj != layerSegments[layer].length - 1; jj++);
                layers[layer][10] = jj;
            }
        }
        if (player == null) {
            player = new Scene(7);
        }
        if (playerWeapon == null) {
            playerWeapon = new Scene(0);
        }
        if (playerEffect == null) {
            playerEffect = new Scene(0);
        }
        if (crosshair == null) {
            crosshair = new Scene(0);
        }
        hudHidden = true;
        introActive = true;
        introStep = 0;
        stopMusic();
        playMusic(9, 1, 100);
        player.setup(0, -2, 6, 2, true);
        playerWeapon.setup(1, -2, 6, -1, true);
        playerEffect.setup(2, 2, 10, -1, true);
        crosshair.setup(3, 3, 6, -1, true);
        animPlayer.data = animData[1];
        animPlayer.play(8);
        menuIndex = 0;
    }

    /**
     * Clears the per-round script, banner, bonus and counter state; the time and the stats survive
     * only a continue.
     */
    public static final void resetLevelState() {

        phase2 = 0;
        triggerIndex = 0;
        bannerId = -1;
        shakeLevel = 0;
        floatCount = 0;
        spawnIndex = 0;
        bannerTimer = -1;
        introStep = 0;
        introActive = false;
        bossActive = false;
        bonusStep = 0;
        pendingAmount = 0;
        pendingAward = false;
        warningShown = false;
        triggerDelay = 0;
        waveIndex = 0;
        beamTimer = -1;
        killCount = 0;
        shotCount = 0;
        // When the continue bit is set, the time left and stats carry over.
        if ((continueFlags & 1) == 0) {
            timeLeft = 0;
        }
        if ((continueFlags & 1) == 0) {
            stats[6] = 0;
            stats[3] = 0;
            stats[5] = 0;
            stats[0] = 0;
            stats[1] = 0;
            stats[2] = 0;
            stats[4] = 0;
        }
        bonusCount = 0;
        bonusTotal = 0;
        bonusShown = 0;
        // Energy is clamped so a negative value never carries into the level.
        if (energy < 0) {
            energy = 0;
        }
        hudRedrawMask = 255;
    }

    /**
     * Reads the MIDlet-Version attribute from the application descriptor.
     */
    public static final void initVersionText() {
        versionText = "VERSION " + cMIDlet.instance.getAppProperty("MIDlet-Version");
    }

    /**
     * Scrolls the 79 credit rows of the current text page upward, 10 pixels every 6 calls, drawing
     * only rows between y 52 and y 173. Returns true once the scroll has run out. With deloadData,
     * the ending version, the player actors are drawn beside the text and their sheets are
     * released at the end.
     */
    public static final boolean drawCredits(boolean deloadData) {
        fontAnim.data = animData[29];
        fontAnim.variant = 0;
        if (scrollOffset == 10) {
            scrollOffset = 0;
            ++stepCounter;
        } else {
            scrollOffset += 2;
        }
        if (stepCounter - 1 < 79) {
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 176, 208);

            int dy = 104 - stepCounter * 10;
            if (dy - 25 > 52 && dy - 25 < 173) {
                drawString(versionText, 1, 88 + (deloadData ? 20 : 0), dy - 25 - scrollOffset, Graphics.TOP | Graphics.HCENTER);
            }
            for (int i = 0; i < 79; i++) {
                int y = dy + i * 10;
                if (y > 52 && y < 173) {
                    // A row holding only a newline byte is a blank spacer and is skipped.
                    if (texts[0 + i].length != 1 || texts[0 + i][0] != 10) {
                        drawText(texts[0 + i], 1, 88 + (deloadData ? 20 : 0), y - scrollOffset, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
        } else {
            // After the last row the scroll keeps going until that row has left the window, and
            // only then finishes.
            if (stepCounter > 79 + 128 / (fontMetrics[1][1] + 10)) {
                stepCounter = 1;
                if (deloadData) {
                    releaseActor(player);
                    player = null;
                    releaseActor(playerWeapon);
                    playerWeapon = null;
                    releaseActor(playerEffect);
                    playerEffect = null;
                    animData[2].clear();
                    animData[2] = null;
                    animData[3].clear();
                    animData[3] = null;
                    animData[4].clear();
                    animData[4] = null;
                    for (int i = 0; i < 1; i++) {
                        frameImages[2][i] = null;
                        frameImages[3][i] = null;
                        frameImages[25][i] = null;
                    }
                    return true;
                }
                return true;
            }
        }
        scrollParams[3] = 0;

        if (deloadData) {
            playerWeapon.render();
            if (player.anim.done) {
                player.anim.play(12);
            }
            player.render();
            playerEffect.render();
        }

        return false;
    }

    /**
     * Menu input. Up or '2' and down or '8' move menuIndex with wrap-around and return 0. Fire,
     * '5' or key -7 return 1 to select, and key -6 returns -1 to go back.
     */
    public static final int ReadDirection(int optionCount) {
        if ((keysPressed & 0x201) != 0) {
            menuIndex = menuIndex == 0 ? optionCount - 1 : menuIndex - 1;
            return 0;
        } else if ((keysPressed & 0x8002) != 0) {
            menuIndex = menuIndex == optionCount - 1 ? 0 : menuIndex + 1;
            return 0;
        } else if ((keysPressed & 0x401010) != 0) {
            return 1;
        } else if ((keysPressed & 0x200000) != 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Draws the play area back to front: list 4, blocks, the weapon, the aim line, the beam, the
     * player and its effect, hazards, enemies, list 1, shots, visible drops and the crosshair, all
     * shifted by offsetX for the shake. Hazards are also updated here, because the play frame's
     * update loop covers only lists 0 to 5.
     */
    public static final void drawScene(int offsetX) {
        if (offsetX != 0) {
            graphics.translate(offsetX, 0);
        }

        for (Scene sprite = spriteLists[4]; sprite != null; sprite = sprite.next) {
            if ((sprite.flags & 0x200000) != 0) {
                sprite.render();
            }
        }

        for (Scene sprite = spriteLists[3]; sprite != null; sprite = sprite.next) {
            if ((sprite.flags & 0x200000) != 0) {
                sprite.render();
            }
        }

        playerWeapon.render();

        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 14, 176, 176);
        if (!hudHidden) {
            drawAimLine();
        }

        // beam from the player towards its target, or towards the crosshair
        if (beamTimer > 0 && beamTimer < 10 && playerWeapon.anim.animIndex == 22) {
            short _sx = player.screenX;
            short _sy = player.screenY;

            // With a locked target the beam reaches it at full length; otherwise it grows toward
            // the crosshair by beamTimer tenths.
            if (player.target != null) {
                if (player.target.screenX != 0 && player.target.screenY != 0) {
                    graphics.setColor(0x666699);
                    graphics.drawLine(_sx, _sy - 2, player.target.screenX, player.target.screenY);
                    graphics.setColor(0);
                    graphics.drawLine(_sx, _sy + 2, player.target.screenX, player.target.screenY);
                    graphics.drawLine(_sx, _sy + 1, player.target.screenX, player.target.screenY);
                    graphics.setColor(0x555555);
                    graphics.drawLine(_sx, _sy - 1, player.target.screenX, player.target.screenY);
                    graphics.drawLine(_sx, _sy, player.target.screenX, player.target.screenY);
                    graphics.setColor(0);

                }
            } else {
                int _dx = (crosshair.screenX + 10 - _sx) * beamTimer / 10;
                int _dy = (crosshair.screenY + 10 - _sy) * beamTimer / 10;
                int _tx = _dx + _sx;
                int _ty = _dy + _sy;

                graphics.setColor(0x666699);
                graphics.drawLine(_sx, _sy - 2, _tx, _ty);

                graphics.setColor(0);
                graphics.drawLine(_sx, _sy + 1, _tx, _ty);
                graphics.drawLine(_sx, _sy + 2, _tx, _ty);
                graphics.setColor(0x555555);
                graphics.drawLine(_sx, _sy - 1, _tx, _ty);
                graphics.drawLine(_sx, _sy, _tx, _ty);
                graphics.setColor(0);
            }
        }

        player.render();
        playerEffect.render();
        for (Scene sprite = spriteLists[6]; sprite != null; sprite = sprite.next) {
            sprite.render();
        }
        for (Scene sprite = spriteLists[6]; sprite != null; sprite = sprite.next) {
            sprite.update();
        }

        for (Scene sprite = spriteLists[0]; sprite != null; sprite = sprite.next) {
            if ((sprite.flags & 0x200000) != 0) {
                sprite.render();
            }
        }

        for (Scene sprite = spriteLists[1]; sprite != null; sprite = sprite.next) {
            sprite.render();
        }

        for (Scene sprite = spriteLists[2]; sprite != null; sprite = sprite.next) {
            sprite.render();
        }

        for (Scene sprite = spriteLists[5]; sprite != null; sprite = sprite.next) {
            if (!sprite.hidden) {
                sprite.render();
            }
        }
        if (!hudHidden) {
            crosshair.render();
        }
        clipToPlayArea = false;

        // The translate is undone before the HUD is drawn, so the HUD does not shake.
        if (offsetX != 0) {
            graphics.translate(-offsetX, 0);
        }
        drawHud();

    }

    /**
     * When the system hides the canvas, the game and its sound pause.
     */
    public final void hideNotify() {
        onPause();
    }

    public final void showNotify() {
        onResume();
    }

    /**
     * Coming back from a pause throws away keys held across it and sets entryPending, so play
     * resumes into the pause menu. In the pause menu itself the selection moves to the resume row.
     */
    public final void onResume() {
        if (paused) {
            paused = false;
            entryPending = true;
            if (gameState == 53) {
                menuIndex = 1;
            }
            keysPressed = 0;
            // Bit 0x1000, key '5', is reported released and queued for clearing.
            keysReleased = 0x1000;
            keysToClear = 0x1000;
            keyState = 0;
            keysHeld = 0;
        }
        repaint();
    }

    public static final void onPause() {
        paused = true;
        stopMusic();
    }

    /**
     * The game loop: one repaint per frame, serviced at once, then a sleep until frameDuration has
     * passed since the frame began. gameState -1 ends the loop, frees the images and destroys the
     * MIDlet through cMIDlet.instance.
     */
    public final void run() {
        initImages();
        initializing = false;
        random = new Random(System.currentTimeMillis());
        while (gameState != -1) {

            frameStart = System.currentTimeMillis();

            if (!paused) {
                this.repaint();
                this.serviceRepaints();
                Thread.yield();
            }
            try {

                // Sleeps 1 ms at a time until the frame time is reached, then once more, so each
                // frame takes at least frameDuration + 1 ms.
                while (System.currentTimeMillis() - frameStart < frameDuration) {
                    Thread.sleep(1);
                }
                Thread.sleep(1);
            } catch (Exception ex) {
            }
        }
        releaseImages();
        cMIDlet.instance.destroyApp(true);
    }

    /**
     * keysPressed holds the bits down now but not last frame, and keysReleased the reverse: held
     * 0x10 and state 0x11 give pressed 0x01. Exceptions from the frame are printed so the loop
     * keeps going.
     */
    public final void paint(Graphics g) {
        if (initializing) {
            return;
        }
        if (paused) {
            return;
        }

        // keys that went down / up since the previous frame
        keysPressed = (~keysHeld) & keyState;
        keysReleased = keysHeld & (~keyState);
        keysHeld = keyState;
        graphics = g;
        try {
            updateState();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A key released before paint saw it held is dropped only now, after the frame has seen it
        // as pressed, so a quick tap still registers.
        keyState &= ~keysToClear;
        keysToClear = 0;
    }

    /**
     * Returns a value from low to high − 1, or high itself when the two are equal; (50, 75) gives
     * 50 to 74.
     */
    public static final int randomInRange(int low, int high) {
        if (high != low) {
            lastRandom = random.nextInt();
            if (lastRandom < 0) {
                lastRandom *= -1;
            }
            return low + lastRandom % (high - low);
        }
        return high;
    }
    public static boolean firstRun = true; //(saved)
    public static byte startCredits = 3; //(saved)
    public static byte credits = startCredits; //(saved)

    public static int[] highScores = new int[10]; //High scores
    public static char[][] highScoreNames = new char[10][3]; //High score player initials
    public static int musicLevel = 66; //(saved together with musicOn)
    public static boolean volumeOn = false; //(saved)
    public static int musicVolume = 33; //(saved together with volumeOn)

    // Writes settings and high scores; with saveProgress the current progress too,
    // otherwise the progress already in the store is kept.
    public static final boolean saveState(boolean saveProgress, boolean restoreProgress) {
        try {
            byte[] data = new byte[84];
            // Record layout, 84 bytes: 0 volume, 1 musicLevel, 2 firstRun, 3 difficulty, 4
            // startCredits, 5-44 ten big-endian scores, 45-74 ten sets of initials, 75
            // highestChapter, 76-83 progress. A zero byte reads back as off, so a volume of 0 loads
            // with volumeOn false; values must fit in a signed byte.
            data[0] = volumeOn ? (byte) musicVolume : (byte) 0;
            data[1] = musicOn ? (byte) musicLevel : (byte) 0;
            data[2] = firstRun ? (byte) 1 : (byte) 0;
            data[3] = difficulty;
            data[4] = startCredits;
            for (int i = 0; i < 10; i++) {
                data[5 + (i * 4) + 0] = (byte) ((highScores[i] >>> 24) & 255);
                data[5 + (i * 4) + 1] = (byte) ((highScores[i] >>> 16) & 255);
                data[5 + (i * 4) + 2] = (byte) ((highScores[i] >>> 8) & 255);
                data[5 + (i * 4) + 3] = (byte) (highScores[i] & 255);
                data[45 + (i * 3) + 0] = (byte) highScoreNames[i][0];
                data[45 + (i * 3) + 1] = (byte) highScoreNames[i][1];
                data[45 + (i * 3) + 2] = (byte) highScoreNames[i][2];
            }
            data[75] = highestChapter;
            if (saveProgress && chapter > 0) {
                data[76] = chapter;
                data[77] = credits;
                data[78] = energy;
                data[79] = (byte) ((score >>> 24) & 255);
                data[80] = (byte) ((score >>> 16) & 255);
                data[81] = (byte) ((score >>> 8) & 255);
                data[82] = (byte) (score & 255);
                data[83] = lives;
            }
            // Without saveProgress the stored progress is kept: loadState reads it back into
            // chapter, credits and the rest, and those values go into bytes 76 to 83 below.
            if (!saveProgress) {
                byte savedChapter = 0;
                byte savedCredits = 0;
                byte savedEnergy = 0;
                byte savedLives = 0;
                int savedBonusScore = 0;
                if (restoreProgress) {
                    savedChapter = chapter;
                    savedCredits = credits;
                    savedEnergy = energy;
                    savedBonusScore = score;
                    savedLives = lives;
                }
                // Loading overwrites the settings, so they are taken back from the buffer afterwards
                loadState();
                highestChapter = data[75];
                musicOn = data[1] != 0;
                musicLevel = data[1];
                volumeOn = data[0] != 0;
                musicVolume = data[0];
                firstRun = data[2] != 0;
                difficulty = data[3];
                startCredits = data[4];
                for (int i = 0; i < 10; i++) {
                    highScores[i] = ((((((data[(5 + (i * 4)) + 0] & 255) << 24) | ((data[(5 + (i * 4)) + 1] & 255) << 16)) | ((data[(5 + (i * 4)) + 2] & 255) << 8)) | (data[(5 + (i * 4)) + 3] & 255)));
                    highScoreNames[i][0] = (char) data[(45 + (i * 3)) + 0];
                    highScoreNames[i][1] = (char) data[(45 + (i * 3)) + 1];
                    highScoreNames[i][2] = (char) data[(45 + (i * 3)) + 2];
                }
                // chapter, credits, energy, score and lives here are the values loadState has just
                // read, so the record keeps its saved progress.
                data[76] = chapter;
                data[77] = credits;
                data[78] = energy;
                data[79] = (byte) ((score >>> 24) & 255);
                data[80] = (byte) ((score >>> 16) & 255);
                data[81] = (byte) ((score >>> 8) & 255);
                data[82] = (byte) (score & 255);
                data[83] = lives;
                // With restoreProgress, the running game's values saved above replace the ones
                // loadState put in memory.
                if (restoreProgress) {
                    chapter = savedChapter;
                    credits = savedCredits;
                    energy = savedEnergy;
                    // Called after chapter, credits and energy are set and before score and
                    // lives, the same order loadState uses.
                    updateGaugeLevel();
                    score = savedBonusScore;
                    lives = savedLives;
                }
            }
            // The store holds one record; the first save adds it as record 1 and later saves
            // overwrite that ID. It is opened after loadState, which closes it.
            RecordStore store = RecordStore.openRecordStore("Wotw", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Resets progress and loads the saved state; returns false when nothing was stored yet.
    public static final boolean loadState() {
        try {
            RecordStore store;
            chapter = (byte) 0;
            highestChapter = (byte) 0;
            // Uses startCredits as it is before the store is read.
            credits = startCredits;
            energy = (byte) 2;
            updateGaugeLevel();
            score = 0;
            checkpointScore = 0;
            lives = (byte) 3;
            // An empty store sets the default table, from 500000 down to 50000, and the default
            // settings, and returns false.
            if ((store = RecordStore.openRecordStore("Wotw", true)).getNumRecords() == 0) {
                for (int i = 0; i < 10; i++) {
                    highScores[i] = (10 - i) * 50000;
                    highScoreNames[i][0] = 'G';
                    highScoreNames[i][1] = 'K';
                    highScoreNames[i][2] = 'T';
                }
                highestChapter = (byte) 0;
                volumeOn = false;
                musicVolume = 0;
                musicOn = false;
                musicLevel = 0;
                firstRun = true;
                difficulty = (byte) 0;
                startCredits = (byte) 3;
                store.closeRecordStore();
                return false;
            }
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            musicOn = record[1] != 0;
            musicLevel = record[1];
            volumeOn = record[0] != 0;
            musicVolume = record[0];
            firstRun = record[2] != 0;
            difficulty = record[3];
            startCredits = record[4];
            for (int i = 0; i < 10; i++) {
                highScores[i] = ((((((record[(5 + (i * 4)) + 0] & 255) << 24) | ((record[(5 + (i * 4)) + 1] & 255) << 16)) | ((record[(5 + (i * 4)) + 2] & 255) << 8)) | (record[(5 + (i * 4)) + 3] & 255)));
                highScoreNames[i][0] = (char) record[(45 + (i * 3)) + 0];
                highScoreNames[i][1] = (char) record[(45 + (i * 3)) + 1];
                highScoreNames[i][2] = (char) record[(45 + (i * 3)) + 2];
            }
            highestChapter = record[75];
            // Byte 76 holds the chapter; 0 means no progress, so the reset values above stay.
            if (record[76] > (byte) 0) {
                chapter = record[76];
                credits = record[77];
                energy = record[78];
                updateGaugeLevel();
                score = ((((((record[79] & 255) << 24) | ((record[80] & 255) << 16)) | ((record[81] & 255) << 8)) | (record[82] & 255)));
                // checkpointScore starts equal to the restored score.
                checkpointScore = score;
                lives = record[83];
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Creates the 44 sprite sets with one frame slot each; set 0 gets two slots for the two font
     * frames.
     */
    public static final void initImages() {
        frameImages = new Image[44][];
        for (int i = 0; i < 44; i++) {
            frameImages[i] = new Image[1];
        }
        frameImages[0] = null;
        frameImages[0] = new Image[2];
    }
    
    public static final void releaseImages() {
        for (int i = 0; i < 44; i++) {
            if (frameImages[i] != null) {
                for (int j = 0; j < 1; j++) {
                    frameImages[i][j] = null;
                }
                frameImages[i] = null;
            }
        }
        frameImages = null;
        System.gc();
    }
    
    /**
     * Progress bar 50 pixels wide at y 196. The filled width is progress / total × 50, so 2 of 4
     * fills 25 pixels.
     */
    public static final void drawProgress(int progress, int total, boolean withIntro) {
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        graphics.setColor(4737096);
        graphics.fillRect(63, 196, 50, 2);
        if (progress > 0) {
            graphics.setColor(16711680);
            graphics.fillRect(63, 196, ((progress * 100) / total) / 2, 2);
        }
        if (withIntro) {
            drawIntro(false);
        }
    }

    public static final void drawIntro(boolean clearScreen) {
        if (clearScreen) {
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
        }
        // The animation data is swapped only while the text is drawn, then set back to animData[0].
        fontAnim.data = animData[29];
        fontAnim.variant = 0;
        // texts[0] is drawn centred under the bar at y 184.
        drawText(texts[0], 1, 88, 184, Graphics.TOP | Graphics.HCENTER);
        fontAnim.data = animData[0];
    }

    /**
     * Clips to the given rectangle. While clipToPlayArea is set, the rectangle is first trimmed to
     * the play area, x 0 to 176 and y 14 to 190: y 10 with height 30 becomes y 14 with height 26.
     */
    public static final void setClipArea(int x, int y, int width, int height) {
        if (!clipToPlayArea) {
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(x, y, width, height);
            return;
        }
        if (x < 0) {
            width -= 0 - x;
            x = 0;
        }
        if (y < 14) {
            height -= 14 - y;
            y = 14;
        }
        if ((x + width) > 176) {
            width = 176 - x;
        }
        if ((y + height) > 190) {
            height = 190 - y;
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(x, y, width, height);
    }

    // Set each frame from the held keys: the scene whose animation left/right steps
    public static Scene steeredScene = null;
    public static boolean leftHeld = false;
    public static boolean rightHeld = false;

    /**
     * One frame of the game by gameState: 0 start (and the way back to the title), 5 title, 6 menu,
     * 7 settings, 8 high scores, 9 help, 10 credits, 11 ending credits, 12 name entry, 13 a game
     * is left, 28 a chapter loads, 29 play, 33 a level event, 35 game over, 39 and 41 a round is
     * over, 53 pause, -1 quit.
     */
    public static final void updateState() {
        Scene s;
        Scene t;
        int i;
        switch (gameState) {
            case 0:
                // A step a frame: 0 the packs, the record store, fonts and texts, 1 the sounds, 2 the
                // title's images, 3 the title. The way back from a game starts at 1.
                if (stepCounter == 0) {
                    // loadState runs before the packs are read; it only touches the record store.
                    loadState();
                    String[] paks = {"/ANIM.pak", "/BGM_MID.pak", "/FONT.pak", "/LEVEL.pak", "/MATH.pak", "/SCRIPT.pak",
                            "/SPRITE.pak", "/TEXT.pak", "/TILEMAP.pak", "/TILESET.pak"};
                    // Every archive is copied into memory here, and all later loading reads
                    // pakData.
                    for (i = 0; i < 10; i++) {
                        readPakBytes(paks[i]);
                    }
                    loadFonts();
                    texts = loadText(0);
                    initVersionText();
                    animData = new AnimData[39];
                    animData[0] = new AnimData();
                    animData[0].load(0);
                    animData[29] = new AnimData();
                    animData[29].load(29);
                    // the first font has a white and a yellow frame
                    loadImageFrame("/SPRITE.pak", 0, 0, 3, 0);
                    loadImageFrame("/SPRITE.pak", 0, 1, 3, 0);
                    loadImageFrame("/SPRITE.pak", 29, 0, 1, 0);
                    fontAnim.data = animData[0];
                    drawIntro(true);
                } else if (stepCounter == 1) {
                    if (players == null) {
                        loadMusic();
                    }
                } else if (stepCounter == 2) {
                    // the logo, the spare sheet, the two strips and the flashes
                    for (i = 40; i <= 44; i++) {
                        int id = i < 44 ? i : 26;
                        if (frameImages[id] == null) {
                            frameImages[id] = new Image[1];
                        }
                        loadImageFrame("/SPRITE.pak", id, 0, 1, 0);
                    }
                    animData[26] = new AnimData();
                    animData[26].load(26);
                } else {
                    animPlayer.data = animData[26];
                    animPlayer.play(0);
                    scrollParams[1] = 3;
                    scrollParams[2] = 64;
                    flashState = 0;
                    lowerFlashTimer = 0;
                    upperFlashTimer = 0;
                    stepCounter = 1;
                    gameState = 5;
                    switchScreen(true, false);
                    // Track 0 loops for the menus.
                    playMusic(0, -1, 100);
                    break;
                }
                stepCounter++;
                drawProgress(stepCounter, 4, true);
                break;
            case 5:
                drawBackground(true);
                drawLabel(13, false);
                if (keysPressed != 0) {
                    menuIndex = 0;
                    gameState = 6;
                }
                break;
            case 6:
                drawBackground(true);
                for (i = 0; i < 7; i++) {
                    fontAnim.variant = (byte) (i == menuIndex ? 1 : 0);
                    drawText(texts[1 + i], 0, 88, 68 + i * 14, Graphics.TOP | Graphics.HCENTER);
                }
                fontAnim.variant = 0;
                drawLabel(14, true);
                drawLabel(13, false);
                i = ReadDirection(7);
                if (i == -1) {
                    gameState = 5;
                } else if (i == 1) {
                    // new game, or the progress the store holds
                    if (menuIndex == 0 || menuIndex == 1 && loadState() && chapter > 0) {
                        if (menuIndex == 0) {
                            chapter = 0;
                            checkpointScore = 0;
                            credits = startCredits;
                        }
                        continueFlags = 0;
                        stepCounter = 1;
                        phaseCounter = 0;
                        phaseTimer = 0;
                        switchScreen(true, false);
                        gameState = 28;
                    } else if (menuIndex > 1 && menuIndex < 6) {
                        // settings, high scores, help and credits are states 7 to 10, in the menu's order
                        gameState = (byte) (menuIndex + 5);
                        menuIndex = 0;
                        if (gameState == 10) {
                            texts = loadText(1);
                            stepCounter = 1;
                            playMusic(7, -1, 100);
                        }
                    } else if (menuIndex == 6) {
                        ReleaseAudio();
                        gameState = -1;
                    }
                }
                break;
            case 7:
                // the values saveState writes: music on (byte 1) and the volume (byte 0)
                drawBackground(true);
                drawText(texts[3], 0, 88, 68, Graphics.TOP | Graphics.HCENTER);
                fontAnim.variant = (byte) (menuIndex == 0 ? 1 : 0);
                drawText(texts[musicOn ? 8 : 9], 0, 88, 90, Graphics.TOP | Graphics.HCENTER);
                fontAnim.variant = (byte) (menuIndex == 1 ? 1 : 0);
                drawText(texts[10], 0, 88, 104, Graphics.TOP | Graphics.HCENTER);
                drawString(String.valueOf(musicVolume), 0, 88, 118, Graphics.TOP | Graphics.HCENTER);
                fontAnim.variant = 0;
                drawLabel(14, true);
                drawLabel(13, false);
                i = ReadDirection(2);
                if (i == 1) {
                    if (menuIndex == 0) {
                        musicOn = !musicOn;
                        // musicLevel follows the switch, 66 when on and 0 when off, and is the
                        // value byte 1 of the record stores.
                        musicLevel = musicOn ? 66 : 0;
                    } else {
                        musicVolume = (musicVolume + 33) % 132;
                        volumeOn = musicVolume != 0;
                    }
                    stopMusic();
                    playMusic(0, -1, 100);
                } else if (i == -1) {
                    saveState(false, false);
                    menuIndex = 2;
                    gameState = 6;
                }
                break;
            case 8:
            case 9:
                drawBackground(true);
                if (gameState == 8) {
                    for (i = 0; i < 10; i++) {
                        drawString(new String(highScoreNames[i]), 0, 30, 64 + i * 12, Graphics.TOP | Graphics.LEFT);
                        drawNumber(highScores[i], 0, 146, 64 + i * 12, Graphics.TOP | Graphics.RIGHT);
                    }
                } else {
                    fontAnim.data = animData[29];
                    drawText(wrapText(texts[42], 1, 164, 126), 1, 88, 64, Graphics.TOP | Graphics.HCENTER);
                    fontAnim.data = animData[0];
                }
                drawLabel(14, true);
                if (ReadDirection(1) != 0) {
                    menuIndex = gameState - 5;
                    gameState = 6;
                }
                break;
            case 10:
            case 11:
                // the credit rows of text page 1; the ending's walk past them ends the game
                i = ReadDirection(1);
                switchScreen(true, true);
                if (drawCredits(gameState == 11) || i != 0) {
                    fontAnim.data = animData[0];
                    texts = loadText(0);
                    stepCounter = 1;
                    if (gameState == 11) {
                        gameState = 13;
                        break;
                    }
                    menuIndex = 5;
                    gameState = 6;
                    playMusic(0, -1, 100);
                }
                break;
            case 12:
                // three initials for table row selectedIndex, menuIndex is the one being picked
                switchScreen(true, true);
                drawText(texts[24], 0, 88, 64, Graphics.TOP | Graphics.HCENTER);
                drawString(String.valueOf(score), 0, 88, 84, Graphics.TOP | Graphics.HCENTER);
                char[] n = highScoreNames[selectedIndex];
                for (i = 0; i < 3; i++) {
                    fontAnim.variant = (byte) (i == menuIndex ? 1 : 0);
                    drawString(String.valueOf(n[i]), 0, 76 + i * 12, 104, Graphics.TOP | Graphics.LEFT);
                }
                fontAnim.variant = 0;
                drawLabel(15, false);
                // Up or '2' moves the letter forward and down or '8' moves it back, wrapping
                // between A and Z, so 'Z' moved up gives 'A'.
                if ((keysPressed & 0x201) != 0) {
                    n[menuIndex] = (char) ((n[menuIndex] - 'A' + 1) % 26 + 'A');
                } else if ((keysPressed & 0x8002) != 0) {
                    n[menuIndex] = (char) ((n[menuIndex] - 'A' + 25) % 26 + 'A');
                } else if ((keysPressed & 0x804) != 0 && menuIndex > 0) {
                    menuIndex--;
                } else if ((keysPressed & 0x403018) != 0 && ++menuIndex == 3) {
                    // Reached when right, '6', fire, '5' or key -7 moves past the third initial.
                    // The table is saved, and state 0 rebuilds the title from step 1.
                    saveState(false, false);
                    gameState = 0;
                }
                break;
            case 13:
                // everything of the game goes; a score that beats the table asks for initials
                unloadLevel(true);
                stepCounter = 1;
                gameState = 0;
                if (score > highScores[9]) {
                    // Shifts the lower entries down to open the row. Names are moved by reference,
                    // so the new row gets a fresh array.
                    for (selectedIndex = 9; selectedIndex > 0 && highScores[selectedIndex - 1] < score; selectedIndex--) {
                        highScores[selectedIndex] = highScores[selectedIndex - 1];
                        highScoreNames[selectedIndex] = highScoreNames[selectedIndex - 1];
                    }
                    highScores[selectedIndex] = score;
                    highScoreNames[selectedIndex] = new char[] {'A', 'A', 'A'};
                    menuIndex = 0;
                    gameState = 12;
                }
                break;
            case 28:
                // A chapter loads a step a frame: 1 stage 0, 2 the level, 3 the tables and what the
                // last chapter left, then a load command a frame, then the math tables.
                if (stepCounter == 1) {
                    drawIntro(true);
                    loadStage(0);
                } else if (stepCounter == 2) {
                    loadStage(1);
                } else if (stepCounter == 3) {
                    loadStage(2);
                    layerSlot = 0;
                    applyCommands();
                    // The id arrays grow only when a chapter has more layers than any chapter
                    // before it.
                    if (tilesetIds == null || tilesetIds.length < layerCount) {
                        tilesetIds = new int[layerCount];
                        tileMapIds = new int[layerCount];
                    }
                    for (i = 0; i < 44; i++) {
                        if (frameImages[i] == null) {
                            frameImages[i] = new Image[1];
                        }
                    }
                    layerSlot = 0;
                } else if (phaseCounter < commandBytes.length / 2) {
                    // One load command per frame. stepCounter is held back so this branch repeats
                    // until every command has run.
                    runLoadCommand(phaseCounter++);
                    stepCounter--;
                } else {
                    loadStage(3);
                    stepCounter = 1;
                    startLevel();
                    break;
                }
                stepCounter++;
                // The total is 5 fixed steps plus one per command.
                drawProgress(stepCounter + phaseCounter, commandBytes == null ? 5 : 5 + commandBytes.length / 2, true);
                break;
            case 35:
                // game over: a continue while credits last, else the game is left
                if (phaseTimer++ == 0) {
                    playMusic(6, 1, 100);
                }
                switchScreen(true, true);
                drawText(texts[22], 0, 88, 80, Graphics.TOP | Graphics.HCENTER);
                // The continue offer appears after 30 frames while credits remain; with none left,
                // the screen ends after 60 frames.
                if (phaseTimer > 30 && credits > 0) {
                    drawText(texts[23], 0, 88, 100, Graphics.TOP | Graphics.HCENTER);
                    drawString(String.valueOf(credits), 0, 88, 114, Graphics.TOP | Graphics.HCENTER);
                    drawLabel(17, true);
                    drawLabel(16, false);
                    i = ReadDirection(1);
                    if (i == 1) {
                        credits--;
                        continueFlags |= 1;
                        startLevel();
                    } else if (i == -1) {
                        gameState = 13;
                    }
                } else if (phaseTimer > 60) {
                    gameState = 13;
                }
                break;
            case 53:
                // the frozen play under a panel: music, resume, quit
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0);
                graphics.fillRect(38, 64, 100, 72);
                drawText(texts[21], 0, 88, 70, Graphics.TOP | Graphics.HCENTER);
                for (i = 0; i < 3; i++) {
                    fontAnim.variant = (byte) (i == menuIndex ? 1 : 0);
                    drawText(texts[i == 0 ? (musicOn ? 8 : 9) : 18 + i], 0, 88, 90 + i * 14, Graphics.TOP | Graphics.HCENTER);
                }
                fontAnim.variant = 0;
                i = ReadDirection(3);
                if (i == 1 && menuIndex == 0) {
                    musicOn = !musicOn;
                    musicLevel = musicOn ? 66 : 0;
                    saveState(false, true);
                } else if (i == -1 || i == 1 && menuIndex == 1) {
                    hudRedrawMask = 255;
                    // Returns to play, or to the running event if its timer is not over, and
                    // restarts the level track.
                    gameState = (byte) (eventTimer > 0 ? 33 : 29);
                    // Odd chapters play track 3 and even ones track 2.
                    playMusic(2 + (chapter & 1), -1, 100);
                } else if (i == 1) {
                    gameState = 13;
                }
                break;
            case 39:
            case 41:
                // A round is over: the chapter plays on under the banner a second, then the time
                // left goes into the score, then the next chapter or, after the last, the ending.
                phaseTimer++;
                if (phase != 1) {
                    switchScreen(true, true);
                    drawText(texts[25], 0, 88, 70, Graphics.TOP | Graphics.HCENTER);
                    drawString("+" + timeLeft / 16 + "s", 0, 88, 90, Graphics.TOP | Graphics.HCENTER);
                    drawString(String.valueOf(score), 0, 88, 104, Graphics.TOP | Graphics.HCENTER);
                    // the formations that paid a bonus of those that came
                    drawString(stats[2] + "/" + stats[3], 0, 88, 118, Graphics.TOP | Graphics.HCENTER);
                    // Each frame turns one second of time into 100 points and restarts the wait,
                    // so the score counts up. 30 idle frames after the last second move on.
                    if (timeLeft >= 16) {
                        timeLeft -= 16;
                        addScore(100);
                        phaseTimer = 0;
                    } else if (phaseTimer > 30) {
                        checkpointScore = score;
                        stepCounter = 1;
                        openStream("/LEVEL.pak");
                        // More LEVEL.pak entries remain, so the progress is saved and the next
                        // chapter loads.
                        if (chapter < dataEntryCount) {
                            saveState(true, false);
                            prepareLevel(false);
                            phaseCounter = 0;
                            phaseTimer = 0;
                            switchScreen(true, false);
                            gameState = 28;
                        } else {
                            // no progress is kept after the last chapter
                            chapter = 0;
                            saveState(true, false);
                            texts = loadText(1);
                            playMusic(7, -1, 100);
                            gameState = 11;
                        }
                    }
                    break;
                }
                // In phase 1 the player is invulnerable while the chapter plays on for 15 frames
                // under the banner.
                invulnerable = true;
                if (phaseTimer > 15) {
                    phase = 2;
                    phaseTimer = 0;
                    playMusic(5, 1, 100);
                }
                // falls through: the chapter plays on
            case 29:
            case 33:
                if (gameState == 33 && entryPending) {
                    // the event starts: its sound and its banner
                    entryPending = false;
                    if (eventTrack >= 0) {
                        playMusic(eventTrack, 1, 100);
                    }
                    if (eventBanner >= 0) {
                        showBanner(eventBanner);
                    }
                }
                // gameState < 35 keeps the round-over states 39 and 41 out of the pause.
                if (gameState < 35 && (entryPending || (keysPressed & 0x600000) != 0)) {
                    // a soft key, or the way back from a system pause, opens the pause menu on resume
                    entryPending = false;
                    stopMusic();
                    menuIndex = 1;
                    gameState = 53;
                    break;
                }
                steeredScene = player;
                leftHeld = (keysHeld & 0x804) != 0;
                rightHeld = (keysHeld & 0x2008) != 0;
                processScript();
                // the player walks in under the level-start animation while the scroll and the time wait
                if (!introActive || ++introStep > 30) {
                    if (introActive) {
                        introActive = false;
                        hudHidden = false;
                        hudRedrawMask = 255;
                        playMusic(2 + (chapter & 1), -1, 100);
                    }
                    // arrows move the player two pixels a frame between the HUD and the ground
                    if (leftHeld && player.posX > 8 << 8) {
                        // 512 is two pixels in 8.8. x stays between 8 and 160 and y between 40 and
                        // 160.
                        player.posX -= 512;
                    }
                    if (rightHeld && player.posX < 160 << 8) {
                        player.posX += 512;
                    }
                    if ((keysHeld & 0x201) != 0 && player.posY > 40 << 8) {
                        player.posY -= 512;
                    }
                    if ((keysHeld & 0x8002) != 0 && player.posY < 160 << 8) {
                        player.posY += 512;
                    }
                    // aim at the middle of the nearest live enemy ahead, else straight ahead
                    player.target = null;
                    for (s = spriteLists[0]; s != null; s = s.next) {
                        // (flags & 0x202000) == 0x200000 means 0x200000 is set and 0x2000 is
                        // clear.
                        if ((s.flags & 0x202000) == 0x200000 && !s.hidden && s.screenX > player.screenX && s.screenX < 176
                                && (player.target == null || s.screenX < player.target.screenX)) {
                            player.target = s;
                        }
                    }
                    // Without a target the crosshair sits 48 pixels ahead of the player and 14
                    // pixels above it.
                    crosshair.posX = player.target != null ? player.target.screenX << 8 : player.posX + (48 << 8);
                    crosshair.posY = player.target != null ? player.target.screenY - 6 << 8 : player.posY - (14 << 8);
                    aimX = crosshair.screenX;
                    aimY = crosshair.screenY;
                    if ((keysPressed & 0x1010) != 0 && gaugeLevel == 5) {
                        // at the top gauge level fire is the beam: a shot that strikes where it points
                        if (beamTimer < 0 && (s = acquireSprite(2)) != null) {
                            s.setup(4, crosshair.posX, crosshair.posY, -1, false);
                            s.moveSpeed = 1228800;
                            s.lifetime = 10;
                            playerWeapon.anim.play(22);
                            beamTimer = 1;
                        }
                    } else if ((keysPressed & 0x1010) != 0) {
                        // a volley from the gun towards the crosshair, of the gauge level's speed and width
                        int a = atan2Angle(crosshair.posX - player.posX, crosshair.posY - player.posY + (14 << 8));
                        int w = weaponLevelTable[gaugeLevel][1];
                        for (i = 0; i <= w && (s = acquireSprite(2)) != null; i++) {
                            s.setup(4, player.posX, player.posY - (14 << 8), -1, false);
                            s.velocityX = sine(a + (2 * i - w) * 6) * weaponLevelTable[gaugeLevel][0];
                            s.velocityY = cosine(a + (2 * i - w) * 6) * weaponLevelTable[gaugeLevel][0];
                        }
                    }
                    // the bomb costs a unit of energy
                    if ((keysPressed & 0xE0000) != 0 && !bombActive && energy > 0) {
                        bombActive = true;
                        bombFrame = 0;
                        loseEnergy();
                    }
                    advanceLayers();
                }
                if (beamTimer > 0 && ++beamTimer == 10) {
                    beamTimer = -1;
                    playerWeapon.anim.play(0);
                }
                player.update();
                // the weapon is held at the player, the effect keeps its row under the player
                playerWeapon.posX = player.posX;
                playerWeapon.posY = player.posY;
                playerEffect.posX = player.posX;
                playerWeapon.update();
                playerEffect.update();
                crosshair.update();
                for (i = 0; i < 6; i++) {
                    for (s = spriteLists[i]; s != null; s = s.next) {
                        s.update();
                    }
                }
                // actors that are over go back to their free lists
                for (i = 0; i < 7; i++) {
                    for (s = spriteLists[i]; s != null; s = t) {
                        t = s.next;
                        if (!s.active) {
                            removeFromList(i, s);
                            addToList(i + 7, s);
                        }
                    }
                }
                // the shake moves the play area sideways, less each frame
                i = (shakeLevel & 1) == 0 ? shakeLevel >> 1 : -(shakeLevel >> 1);
                if (shakeLevel > 0) {
                    shakeLevel--;
                }
                clipToPlayArea = true;
                for (int l = 0; l < layerCount; l++) {
                    // Strip layers draw from y 14, and mapped layers are aligned to their bottom
                    // at y 190.
                    drawTiledLayer(l, i, layerMaps[l] == null ? 14 : 190 - layers[l][3] * 16);
                }
                drawScene(i);
                // During the intro the level-start animation is drawn, and the collisions and the
                // clock wait.
                if (introActive) {
                    animPlayer.draw(88, 100);
                    break;
                }
                updateCollisions();
                // a hit leaves the player unhurt a while
                if (playerHit) {
                    // Twenty frames of invulnerability follow the frame of a hit.
                    playerHit = false;
                    invulnerable = true;
                    invulnerableTimer = 20;
                } else if (invulnerableTimer > 0 && --invulnerableTimer == 0 && gameState < 35) {
                    invulnerable = false;
                }
                if (gameState == 33) {
                    if (shakeLevel < shakeAmount) {
                        shakeLevel = shakeAmount;
                    }
                    if (--eventTimer <= 0) {
                        gameState = 29;
                    }
                }
                // the time left runs out
                if (gameState < 35 && --timeLeft <= 0) {
                    timeLeft = 0;
                    gameState = 35;
                }
                if (gameState == 35) {
                    phaseTimer = 0;
                    stopMusic();
                }
                break;
            default:
                break;
        }
    }

    // A new screen: with clear it starts black; the music stops unless kept.
    public static final void switchScreen(boolean clear, boolean keepMusic) {
        if (clear) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
        }
        // A screen drawn whole needs no redraw request left from a pause.
        entryPending = false;
        if (!keepMusic) {
            stopMusic();
        }
    }

    // Drops the running chapter, with full its images, banks, actors and sounds too, so that a
    // chapter can load again (state 28).
    public static final void prepareLevel(boolean full) {
        unloadLevel(full);
    }

    // Play values of a chapter that startLevel and resetLevelState leave alone.
    public static final void initLevelData() {
        bombActive = false;
        bombFrame = 0;
        hitsTaken = 0;
        playerHit = false;
        invulnerable = false;
        invulnerableTimer = 0;
        comboChain = 0;
        streak = 0;
        comboTierIdx = 0;
        eventTimer = 0;
        updateGaugeLevel();
    }

    // The math tables and the previous chapter's tables that loadStage(2) kept for applyCommands.
    public static final void releaseStage() {
        clearMathTables();
        oldTilesetImages = null;
        oldLayerBuffers = null;
        oldLayerMaps = null;
        oldFrameImages = null;
        oldAnimData = null;
        oldScriptPaths = null;
        oldScriptBytes = null;
        oldLayers = null;
    }

    /**
     * Stops and closes every player and sets players to null, so loadMusic can build them again.
     */
    public static final void ReleaseAudio() {
        stopMusic();
        for (int i = 0; players != null && i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
            }
        }
        players = null;
    }
}
