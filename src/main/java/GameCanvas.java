import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {
    // Nokia DirectGraphics manipulation values: none, flips and rotations
    public static int[] transformTable = {0, 8192, 16384, 180, 270, 8462, 16654, 90};
    public static ByteArrayInputStream resourceStream;
    public static short[][] moduleData;
    public static short[][] frameData;
    public static byte[][] frameModuleFlags;
    public static AnimData[] animData = null;
    public static Animation mainAnim = new Animation(null);
    public static Image[][] spriteImages = null;
    public static Graphics bufferGraphics = null;
    public static Image[] tileImages = null;
    public static Image[] backgroundImages = null;
    public static byte[][] tileMaps = null;
    public static int[][] tileLayers = null;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean paused = false;
    public static boolean stopped = false;
    public static Graphics screenGraphics = null;
    public static int frameCount = 0;
    public static long frameStartTime = 0L;
    public static int frameDelay = 0;
    public static long lastTickTime = 0L;
    public static boolean firstFrame = true;
    public static int pressedKeys = 0;
    public static int releasedKeys = 0;
    public static boolean repaintNeeded = true;
    public static byte[] saveData = null;
    public static int saveDataLength = 0;
    public static int[] mapColumns = null;
    public static int[] mapRows = null;
    public static int[] mapOffsets = null;
    public static Animation cursorAnim = new Animation(null);
    public static int menuIndex = 0;
    public static byte menuState = 0;
    public static short[] viewRect = new short[4];
    public static byte[][] actorTypeInfo = new byte[14][2];
    public static short[][] spawnPoints = new short[15][3];
    public static boolean soundEnabled = false;
    public static int tickCounter = 0;
    public static byte gameState = 0;
    public static boolean vibrationEnabled = false;
    public static boolean loadingDone = false;
    public static byte subState = 0;
    public static int selectedItem = -1;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int mapWidth;
    public static int mapHeight;
    public static boolean showHud = true;
    public static byte dialogState = 0;
    public static boolean dialogOpen = false;
    public static boolean bossActive = false;
    public static boolean levelCleared = false;
    public static byte lives = 0;
    public static byte continues = 0;
    public static int score = 0;
    public static int highScore = 0;
    public static byte[] inventory = new byte[4];
    public static int money = 0;
    public static byte difficulty = 2;
    public static byte weaponType = 0;
    public static int timeBonus = 0;
    public static int[][] collisionMap = null;
    public static byte[][] tileAttributes = null;
    public static byte[] layerFlags = null;
    public static byte[] layerSpeeds = null;
    public static byte stageIndex = 0;
    public static int musicIndex = -1;
    public static int[] stageScores = new int[7];
    public static byte chapter = 0;
    public static byte currentLevel = 0;
    public static byte maxLives = 3;
    /**
     * Relies on maxLives being initialised above, so this starts at 3.
     */
    public static byte remainingLives = maxLives;
    public static byte bonusCount = 0;
    public static int[] rankScores = new int[10];
    public static char[][] rankNames = new char[10][3];
    public static byte[] eventData = null;
    public static short[][][] eventScripts = null;
    public static short[][] pathData = null;
    public static short[][] triggerData = null;
    public static short[][] spawnData = null;
    public static int cameraX;
    public static int cameraY;
    public static int cameraSpeed;
    public static short cameraShake = 0;
    public static int shakeX = 0;
    public static int shakeY = 0;
    public static int shakeTimer = 0;
    public static byte playerIndex = 0;
    public static Scene player = null;
    public static Scene playerShadow = null;
    public static Scene playerWeapon = null;
    public static Scene bossActor = null;
    public static int spawnX = 0;
    public static int spawnY = 0;
    public static short checkpointX = 0;
    public static short checkpointY = 0;
    public static Scene target = null;
    public static Scene[] enemies = null;
    public static Scene[] bullets = null;
    public static Scene[] particles = null;
    public static Scene[] items = null;
    public static Scene[] enemyBullets = null;
    public static Scene[] effects = null;
    public static Scene[] decorations = null;
    public static Scene[] actorLists = null;
    public static byte[][] actorData = null;
    public static short[][][] actorAnimations = null;
    public static short[] hudValues = null;
    public static byte[] hudFlags = null;
    public static Scene[] lockedActors = null;
    public static byte lockedActorCount = 0;
    public static byte gameSpeed = 0;
    public static int comboCount = 0;
    public static byte comboTimer = 0;
    public static byte hitStop = 0;
    public static int lastHitX = -1;
    public static int lastHitY = -1;
    public static Animation effectAnim = new Animation(null);
    public static byte[][] weaponFrameTable = {{27, -1}, {34, -1}, {34, 49}, {34, 50}, {41, 50}, {41, 51}};
    public static byte[][] weaponLevelTable = {{10, 0}, {11, 0}, {11, 1}, {11, 2}, {12, 2}, {12, 3}};
    public static Image[][] menuImages = null;
    public static AnimData[] menuSheets = null;
    public static Image[] fontImages = null;
    public static Image[] iconImages = null;
    public static byte[][] fontWidths = null;
    public static int[][] palettes = null;
    public static int[] bgColors = null;
    public static int[] fgColors = null;
    public static short[][][] menuLayouts = null;
    public static byte[][] textLines = null;
    public static int textX;
    public static int textY;
    public static int textWidth;
    private static int textScroll;
    private static int textLength;
    public static String message;
    public static int messageTimer;
    public static int[] lineOffsets;
    public static int lineCount;
    public static int[] pageOffsets;
    public static int[] keyCodes = {41939, 16672, 377, 37581, 3103, 23527, 63486, 7270, 3341, 45130, 0};
    public static byte[][] textBuffers = new byte[10][];
    public static byte[][] textIdPairs = {{73, -1, 74}, {75, -1, 76}, {77, -1, 78}, {79, -1, 80}, {81, -1, 82}, {83, -1, 84},
            {85, -1, 86}, {87, -1, 88}, {89, -1, 90}, {91, -1, 92}, {93, -1, 94}, {95, -1, 96}, {97, -1, 98},
            {99, -1, 100}};
    public static byte[] menuOrder = {0, 1, 2, 3, 4};
    public static boolean musicEnabled = false;
    public static int musicVolume = 66;
    public static boolean soundFxEnabled = false;
    public static int soundVolume = 33;
    public static Player[] soundPlayers;
    public static final byte[] soundPriorities = new byte[10];
    public static int volumeLevel = 2;
    public static String statusText;
    private static boolean firstRun = true;
    public static byte languageIndex = 0;
    public static boolean demoMode = false;
    public static Random random = null;
    public static int randomSeed = 0;
    public static long gameStartTime;
    public static long frameInterval = 66L;

    /**
     * Drops the stage's scripts, triggers, spawns, paths and live actors. With z1 false that is
     * all that goes. With z1 true the maps, tile and sprite images, animations, actor pools and
     * audio are released as well.
     */
    public static final void ReloadTM(boolean z1) {
        hudValues = null;
        hudFlags = null;
        gameSpeed = 0;
        target = null;
        if (lockedActors != null) {
            for (int i1 = 0; i1 < lockedActors.length; i1++) {
                lockedActors[i1] = null;
            }
        }
        lockedActorCount = 0;
        if (eventScripts != null) {
            for (int i1 = 0; i1 < eventScripts.length; i1++) {
                // The null test skips rows that were never filled.
                for (int i2 = 0; eventScripts[i1] != null && i2 < eventScripts[i1].length; i2++) {
                    eventScripts[i1][i2] = null;
                }
                eventScripts[i1] = null;
            }
        }
        eventScripts = null;
        if (triggerData != null) {
            for (int i1 = 0; i1 < triggerData.length; i1++) {
                triggerData[i1] = null;
            }
        }
        triggerData = null;
        if (spawnData != null) {
            for (int i1 = 0; i1 < spawnData.length; i1++) {
                spawnData[i1] = null;
            }
        }
        spawnData = null;
        if (pathData != null) {
            for (int i1 = 0; i1 < pathData.length; i1++) {
                pathData[i1] = null;
            }
        }
        pathData = null;
        eventData = null;
        releaseStage();
        resourceStream = null;
        bufferGraphics = null;
        if (actorLists != null) {
            // The count is fixed at 14, so actorLists must have at least 14 entries whenever it is
            // non-null.
            for (int i1 = 0; i1 < 14; i1++) {
                // removeActor unlinks the head, so the loop ends when the list is empty
                while (actorLists[i1] != null) {
                    Scene la;
                    (la = actorLists[i1]).reset();
                    la.target = null;
                    la.polygon = null;
                    la.anim.data = null;
                    la.anim.frame = null;
                    if (la.overlay != null) {
                        la.overlay.data = null;
                        la.overlay.frame = null;
                    }
                    removeActor(i1, la);
                }
            }
        }
        // Runs once the actor lists are drained and again at the end, so a collection happens even
        // when z1 is false.
        System.gc();
        if (z1) {
            if (collisionMap != null) {
                for (int i1 = 0; i1 < collisionMap.length; i1++) {
                    collisionMap[i1] = null;
                }
            }
            if (tileAttributes != null) {
                for (int i1 = 0; i1 < tileAttributes.length; i1++) {
                    tileAttributes[i1] = null;
                }
            }
            collisionMap = null;
            tileAttributes = null;
            layerFlags = null;
            layerSpeeds = null;
            // from level 26 on the player actors are kept
            if (currentLevel < 26) {
                releaseActor(player);
                player = null;
                releaseActor(playerShadow);
                playerShadow = null;
                releaseActor(playerWeapon);
                playerWeapon = null;
            }
            releaseActor(bossActor);
            bossActor = null;
            bgColors = null;
            fgColors = null;
            if (tileImages != null) {
                for (int i1 = 0; i1 < tileImages.length; i1++) {
                    tileImages[i1] = null;
                }
            }
            tileImages = null;
            if (backgroundImages != null) {
                for (int i1 = 0; i1 < backgroundImages.length; i1++) {
                    backgroundImages[i1] = null;
                }
            }
            backgroundImages = null;
            if (tileMaps != null) {
                for (int i1 = 0; i1 < tileMaps.length; i1++) {
                    tileMaps[i1] = null;
                }
            }
            tileMaps = null;
            if (tileLayers != null) {
                for (int i1 = 0; i1 < tileLayers.length; i1++) {
                    tileLayers[i1] = null;
                }
            }
            tileLayers = null;
            if (actorData != null) {
                for (int i1 = 0; i1 < actorData.length; i1++) {
                    actorData[i1] = null;
                }
            }
            actorData = null;
            if (actorAnimations != null) {
                for (int i1 = 0; i1 < actorAnimations.length; i1++) {
                    for (int i2 = 0; actorAnimations[i1] != null && i2 < actorAnimations[i1].length; i2++) {
                        actorAnimations[i1][i2] = null;
                    }
                    actorAnimations[i1] = null;
                }
            }
            actorAnimations = null;
            if (spriteImages != null) {
                // The bound is fixed at 44, so spriteImages must hold at least 44 sets whenever it
                // is non-null.
                for (int i1 = 0; i1 < 44; i1++) {
                    // Sets 0 and 29 always survive. From level 26, sets 2, 3 and 25 survive too.
                    // Only image 0 of each other set is dropped, so any later images in that set
                    // stay referenced.
                    if (i1 != 29 && i1 != 0 && spriteImages[i1] != null && (currentLevel < 26 || i1 != 2 && i1 != 3 && i1 != 25)) {
                        for (int i2 = 0; i2 < 1; i2++) {
                            spriteImages[i1][i2] = null;
                        }
                    }
                }
            }
            if (animData != null) {
                for (int i1 = 0; i1 < animData.length; i1++) {
                    // Entries 0 and 29 always survive. From level 26, entries 2, 3 and 4 survive
                    // as well. Each dropped entry is cleared before its reference is removed.
                    if (i1 != 29 && i1 != 0 && (currentLevel < 26 || i1 != 2 && i1 != 3 && i1 != 4)) {
                        if (animData[i1] != null) {
                            animData[i1].clear();
                        }
                        animData[i1] = null;
                    }
                }
            }
            // Each count is the scan cap for that pool. It must not exceed the pool's length
            // unless a null slot ends the scan earlier.
            if (enemies != null) {
                ReloadTM(enemies, 18);
            }
            if (bullets != null) {
                ReloadTM(bullets, 12);
            }
            if (particles != null) {
                ReloadTM(particles, 40);
            }
            if (items != null) {
                ReloadTM(items, 16);
            }
            if (enemyBullets != null) {
                ReloadTM(enemyBullets, 6);
            }
            if (effects != null) {
                ReloadTM(effects, 10);
            }
            if (decorations != null) {
                ReloadTM(decorations, 10);
            }
            // The drain loop above has already emptied every list. This clears the heads and then
            // drops the array itself.
            if (actorLists != null) {
                for (int i1 = 0; i1 < 14; i1++) {
                    actorLists[i1] = null;
                }
            }
            actorLists = null;
            ReleaseAudio();
        }
        System.gc();
    }

    /**
     * Returns at once for null. Clears the animation data before dropping the references.
     * Afterwards la.anim is null, so the actor needs a new Animation before it can be used again.
     */
    public static final void releaseActor(Scene la) {
        if (la == null) {
            return;
        }
        if (la.anim.data != null) {
            la.anim.data.clear();
        }
        if (la.overlay != null) {
            if (la.overlay.data != null) {
                la.overlay.data.clear();
            }
            la.overlay.data = null;
            la.overlay.frame = null;
        }
        la.anim.data = null;
        la.anim.scene = null;
        la.anim.frame = null;
        la.anim = null;
        la.target = null;
        la.polygon = null;
    }

    /**
     * Detaches up to i1 actors of a fixed-size pool from their animations and links, then empties
     * their slots.
     */
    public static final void ReloadTM(Scene[] las, int i1) {
        if (las == null) {
            return;
        }
        // Stops at the first null slot, so live entries must be packed from index 0. i1 caps the
        // scan and must not exceed the array length unless a null comes first. Every visited entry
        // needs a non-null anim.
        for (int i2 = 0; i2 < i1 && las[i2] != null; i2++) {
            las[i2].anim.scene = null;
            las[i2].anim.frame = null;
            las[i2].anim = null;
            if (las[i2].overlay != null) {
                las[i2].overlay.scene = null;
                las[i2].overlay.frame = null;
                las[i2].overlay = null;
            }
            las[i2].overlay = null;
            las[i2].mirror = null;
            las[i2].nextScene = null;
            las[i2].actor = null;
            las[i2].direction = null;
            las[i2].focus = null;
            las[i2].speed = null;
            las[i2].controller = null;
            las[i2].atk7 = null;
            las[i2].target = null;
            las[i2].polygon = null;
            las[i2] = null;
        }
    }

    // Boxes are {centerX, centerY, halfWidth, halfHeight, flag}; returns the horizontal overlap depth
    public static final int attackOverlapDepth(Scene la, Scene la1) {
        for (int i1 = 0; i1 < la.attackBoxCount; i1++) {
            // Only boxes of la with flag 0 count as attacking. The boxes of la1 are tested
            // whatever their flag.
            if (la.attackBoxes[i1][4] == 0) {
                for (int i2 = 0; i2 < la1.attackBoxCount; i2++) {
                    int i3 = la.attackBoxes[i1][0] - la1.attackBoxes[i2][0];
                    int i4 = la.attackBoxes[i1][2] + la1.attackBoxes[i2][2];
                    // The comparison is strict, so boxes that only touch edges do not overlap. A
                    // hit therefore always yields a depth of at least 1, and 0 can only mean no
                    // hit. Example: centres 10 and 16 with half-widths 4 and 5 give |dx| 6 < 9, so
                    // the depth is 3.
                    if (Math.abs(i3) < i4) {
                        int i5 = la.attackBoxes[i1][1] - la1.attackBoxes[i2][1];
                        int i6 = la.attackBoxes[i1][3] + la1.attackBoxes[i2][3];
                        if (Math.abs(i5) < i6) {
                            // The first overlapping pair found decides the result, even if a later
                            // pair overlaps more deeply.
                            return i4 - Math.abs(i3);
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * True when any box of la overlaps a box of la1 whose flag is non-zero. The flags of la are
     * ignored, the reverse of attackOverlapDepth.
     */
    public static final boolean isHitByAttack(Scene la, Scene la1) {
        for (int i1 = 0; i1 < la.attackBoxCount; i1++) {
            for (int i2 = 0; i2 < la1.attackBoxCount; i2++) {
                if (la1.attackBoxes[i2][4] != 0) {
                    int i3 = la.attackBoxes[i1][0] - la1.attackBoxes[i2][0];
                    int i4 = la.attackBoxes[i1][2] + la1.attackBoxes[i2][2];
                    if (Math.abs(i3) < i4) {
                        int i5 = la.attackBoxes[i1][1] - la1.attackBoxes[i2][1];
                        int i6 = la.attackBoxes[i1][3] + la1.attackBoxes[i2][3];
                        if (Math.abs(i5) < i6) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Compares body boxes of both actors with no flag test, using the same strict centre-distance
     * check as the attack tests.
     */
    public static final boolean bodiesOverlap(Scene la, Scene la1) {
        for (int i1 = 0; i1 < la.bodyBoxCount; i1++) {
            for (int i2 = 0; i2 < la1.bodyBoxCount; i2++) {
                int i3 = la.bodyBoxes[i1][0] - la1.bodyBoxes[i2][0];
                int i4 = la.bodyBoxes[i1][2] + la1.bodyBoxes[i2][2];
                if (Math.abs(i3) < i4) {
                    int i5 = la.bodyBoxes[i1][1] - la1.bodyBoxes[i2][1];
                    int i6 = la.bodyBoxes[i1][3] + la1.bodyBoxes[i2][3];
                    if (Math.abs(i5) < i6) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tests every attack box of la, whatever its flag, against the body boxes of la1.
     */
    public static final boolean attackHitsBody(Scene la, Scene la1) {
        for (int i1 = 0; i1 < la.attackBoxCount; i1++) {
            for (int i2 = 0; i2 < la1.bodyBoxCount; i2++) {
                int i3 = la.attackBoxes[i1][0] - la1.bodyBoxes[i2][0];
                int i4 = la.attackBoxes[i1][2] + la1.bodyBoxes[i2][2];
                if (Math.abs(i3) < i4) {
                    int i5 = la.attackBoxes[i1][1] - la1.bodyBoxes[i2][1];
                    int i6 = la.attackBoxes[i1][3] + la1.bodyBoxes[i2][3];
                    if (Math.abs(i5) < i6) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
