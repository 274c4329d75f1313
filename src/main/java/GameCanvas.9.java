import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static int[] angleTable = new int[]{ 0, 8192, 16384, 180, 270, 8462, 16654, 90 }; //flip/rotate transform values, indexed by direction
    public static short[][] shortGrid;
    public static byte[][] byteTable;
    public static AnimData[] sprites = null; //Animation data
    public static Image[][] frameImages = null; //Frame images
    public static boolean busy = false; //When set, setClipArea keeps clipping inside the area between y 14 and 190
    public static Graphics graphics2 = null; //Graphics instance used for drawing

    public static int state = 0; //Current game state
    public static int subState = 0;
    public static boolean firstRun = true; //(saved)

    public static AnimPlayer cursorAnim = new AnimPlayer(null);
    public static byte lives = 0; //(saved)
    public static int bonusScore = 0; //(saved)
    public static byte energy = 2; //Player's current wizard energy (saved)
    public static int bonus = 0;
    public static byte difficulty = 0; //(saved)
    public static byte chapter = 0; //Current chapter (saved)
    public static byte difficulty2 = 3; //(saved)
    public static byte credits = difficulty2; //(saved)
    public static byte extraFlag = 0; //(saved)

    public static int[] highScores = new int[10]; //High scores
    public static char[][] highScoreNames = new char[10][3]; //High score player initials

    public static int lastKey = -1;
    public static int lastKeyHeld = -1;
    public static boolean musicOn = false; //(saved)
    public static int maxFrames = 66; //(saved together with musicOn)
    public static boolean exitFlag = false; //(saved)
    public static int musicVolume = 33; //(saved together with exitFlag)

    // Writes settings and high scores; with saveProgress the current progress too,
    // otherwise the progress already in the store is kept.
    public static final boolean saveState(boolean saveProgress, boolean restoreProgress) {
        try {
            byte[] data = new byte[84];
            RecordStore store = RecordStore.openRecordStore("Wotw", true);
            // Record layout, 84 bytes: 0 volume, 1 maxFrames, 2 firstRun, 3-4 difficulties, 5-44
            // ten big-endian scores, 45-74 ten sets of initials, 75 extraFlag, 76-83 progress. A
            // zero byte reads back as off, so a volume of 0 loads with exitFlag false; values must
            // fit in a signed byte.
            data[0] = exitFlag ? (byte) musicVolume : (byte) 0;
            data[1] = musicOn ? (byte) maxFrames : (byte) 0;
            data[2] = firstRun ? (byte) 1 : (byte) 0;
            data[3] = difficulty;
            data[4] = difficulty2;
            for (int i = 0; i < 10; i++) {
                data[5 + (i * 4) + 0] = (byte) ((highScores[i] >>> 24) & 255);
                data[5 + (i * 4) + 1] = (byte) ((highScores[i] >>> 16) & 255);
                data[5 + (i * 4) + 2] = (byte) ((highScores[i] >>> 8) & 255);
                data[5 + (i * 4) + 3] = (byte) (highScores[i] & 255);
                data[45 + (i * 3) + 0] = (byte) highScoreNames[i][0];
                data[45 + (i * 3) + 1] = (byte) highScoreNames[i][1];
                data[45 + (i * 3) + 2] = (byte) highScoreNames[i][2];
            }
            data[75] = extraFlag;
            // With chapter 0, bytes 76-83 stay zero, which loadState reads as no saved progress.
            if (saveProgress && chapter > 0) {
                data[76] = chapter;
                data[77] = credits;
                data[78] = energy;
                data[79] = (byte) ((bonusScore >>> 24) & 255);
                data[80] = (byte) ((bonusScore >>> 16) & 255);
                data[81] = (byte) ((bonusScore >>> 8) & 255);
                data[82] = (byte) (bonusScore & 255);
                data[83] = lives;
            }
            // Without saveProgress the stored progress is read back and written again unchanged;
            // restoreProgress also keeps the in-memory progress, which loadState would otherwise
            // replace.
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
                    savedBonusScore = bonusScore;
                    savedLives = lives;
                }
                // Loading overwrites the settings, so they are taken back from the buffer afterwards
                loadState();
                musicOn = data[1] != 0;
                maxFrames = data[1];
                exitFlag = data[0] != 0;
                musicVolume = data[0];
                firstRun = data[2] != 0;
                difficulty = data[3];
                difficulty2 = data[4];
                for (int i = 0; i < 10; i++) {
                    // Masking with 255 stops sign extension, so bytes 0x00,0x01,0x86,0xA0 give
                    // 100000.
                    highScores[i] = (int) ((((((data[(5 + (i * 4)) + 0] & 255) << 24) | ((data[(5 + (i * 4)) + 1] & 255) << 16)) | ((data[(5 + (i * 4)) + 2] & 255) << 8)) | (data[(5 + (i * 4)) + 3] & 255)));
                    highScoreNames[i][0] = (char) data[(45 + (i * 3)) + 0];
                    highScoreNames[i][1] = (char) data[(45 + (i * 3)) + 1];
                    highScoreNames[i][2] = (char) data[(45 + (i * 3)) + 2];
                }
                // These now hold the progress loadState read from the store, or its defaults when
                // none was stored.
                data[76] = chapter;
                data[77] = credits;
                data[78] = energy;
                data[79] = (byte) ((bonusScore >>> 24) & 255);
                data[80] = (byte) ((bonusScore >>> 16) & 255);
                data[81] = (byte) ((bonusScore >>> 8) & 255);
                data[82] = (byte) (bonusScore & 255);
                data[83] = lives;
                if (restoreProgress) {
                    chapter = savedChapter;
                    credits = savedCredits;
                    energy = savedEnergy;
                    // Called after chapter, credits and energy are set and before bonusScore and
                    // lives, the same order loadState uses.
                    levelChanged();
                    bonusScore = savedBonusScore;
                    lives = savedLives;
                }
            }
            // The store holds one record; the first save adds it as record 1 and later saves
            // overwrite that ID.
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
            // Progress is reset first so the defaults hold when the store is empty or holds no
            // progress.
            chapter = (byte) 0;
            extraFlag = (byte) 0;
            // Uses difficulty2 as it is before the store is read.
            credits = difficulty2;
            energy = (byte) 2;
            levelChanged();
            bonusScore = 0;
            bonus = 0;
            lives = (byte) 3;
            if ((store = RecordStore.openRecordStore("Wotw", true)).getNumRecords() == 0) {
                for (int i = 0; i < 10; i++) {
                    // Default table runs from 500000 down to 50000 in steps of 50000.
                    highScores[i] = (10 - i) * 50000;
                    highScoreNames[i][0] = 'G';
                    highScoreNames[i][1] = 'K';
                    highScoreNames[i][2] = 'T';
                }
                extraFlag = (byte) 0;
                exitFlag = false;
                musicVolume = 0;
                musicOn = false;
                maxFrames = 0;
                firstRun = true;
                difficulty = (byte) 0;
                difficulty2 = (byte) 3;
                return false;
            }
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            musicOn = record[1] != 0;
            maxFrames = record[1];
            exitFlag = record[0] != 0;
            musicVolume = record[0];
            firstRun = record[2] != 0;
            difficulty = record[3];
            difficulty2 = record[4];
            for (int i = 0; i < 10; i++) {
                highScores[i] = (int) ((((((record[(5 + (i * 4)) + 0] & 255) << 24) | ((record[(5 + (i * 4)) + 1] & 255) << 16)) | ((record[(5 + (i * 4)) + 2] & 255) << 8)) | (record[(5 + (i * 4)) + 3] & 255)));
                highScoreNames[i][0] = (char) record[(45 + (i * 3)) + 0];
                highScoreNames[i][1] = (char) record[(45 + (i * 3)) + 1];
                highScoreNames[i][2] = (char) record[(45 + (i * 3)) + 2];
            }
            extraFlag = record[75];
            // The byte is signed, so only chapters 1 to 127 count as saved progress.
            if (record[76] > (byte) 0) {
                chapter = record[76];
                credits = record[77];
                energy = record[78];
                levelChanged();
                bonusScore = (int) ((((((record[79] & 255) << 24) | ((record[80] & 255) << 16)) | ((record[81] & 255) << 8)) | (record[82] & 255)));
                // bonus starts equal to the restored bonusScore.
                bonus = bonusScore;
                lives = record[83];
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    public static final void initImages() {
        // 44 slots with one image each; slot 0 gets two.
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
        // Drops every slot and requests a collection so the images can be freed.
        System.gc();
    }
    
    public static final void drawProgress(int progress, int total, boolean withIntro) {
        graphics2.setClip(0, 0, 176, 208);
        graphics2.clipRect(0, 0, 176, 208);
        graphics2.setColor(4737096);
        // 50-pixel bar; filled width is half the percentage, e.g. 3 of 6 gives 25 pixels. total
        // must be nonzero when progress is above 0.
        graphics2.fillRect(63, 196, 50, 2);
        if (progress > 0) {
            graphics2.setColor(16711680);
            graphics2.fillRect(63, 196, ((progress * 100) / total) / 2, 2);
        }
        if (withIntro) {
            drawIntro(false);
        }
    }

    public static final void drawIntro(boolean clearScreen) {
        if (clearScreen) {
            graphics2.setClip(0, 0, 176, 208);
            graphics2.clipRect(0, 0, 176, 208);
            graphics2.setColor(0);
            graphics2.fillRect(0, 0, 176, 208);
        }
        // The animation data is swapped only while the text is drawn, then set back to sprites[0].
        cursorAnim.data = sprites[29];
        cursorAnim.variant = 0;
        drawText(byteTable[0], 1, 88, 184, 17);
        cursorAnim.data = sprites[0];
    }

    public static final void setClipArea(int x, int y, int width, int height) {
        if (!busy) {
            // clipRect intersects with the current clip, so the full 176x208 screen is set first.
            graphics2.setClip(0, 0, 176, 208);
            graphics2.clipRect(x, y, width, height);
            return;
        }
        // Clamps to x 0-176 and y 14-190, e.g. y 10 height 20 becomes y 14 height 16. A rectangle
        // wholly outside ends with a negative size and an empty clip.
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
        graphics2.setClip(0, 0, 176, 208);
        graphics2.clipRect(x, y, width, height);
    }
}
