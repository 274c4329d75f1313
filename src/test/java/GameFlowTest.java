import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The game played through its own start, states and keys: one fresh MIDlet, one test for each
// thing the player does, in order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, KEY_0 = 48;

    @BeforeClass
    public static void fresh() throws Exception {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--resizableDevice", "176", "208", "--propertiesjad", "target/midp-game.jad",
                "--appclasspath", "target/classes", "cMIDlet"});
        for (int i = 0; i < 200 && (Game.midlet = MIDletBridge.getCurrentMIDlet()) == old; i++)
            Thread.sleep(50);
    }

    static void until(String field, int v) throws Exception {
        for (int i = 0; i < 400 && Game.num(field) != v; i++)
            Thread.sleep(50);
        assertEquals(field, v, Game.num(field));
    }

    // a key pressed and let go, each seen by a frame
    static void press(int code) throws Exception {
        Game.key(code);
        Thread.sleep(100);
    }

    // stops the frames (paint returns while paused) so that the test may change the game's state
    static void hold(boolean on) throws Exception {
        Game.set("paused", on);
        Thread.sleep(150);
    }

    // the player takes no hits for a while, so that waits in play cannot end the game
    static void shield() throws Exception {
        Game.set("invulnerableTimer", (byte) 127);
        Game.set("invulnerable", true);
    }

    static int count(int list) throws Exception {
        int n = 0;
        for (Object s = ((Object[]) Game.get("spriteLists"))[list]; s != null; s = Game.of(s, "next"))
            n++;
        return n;
    }

    static int playing(int track) throws Exception {
        return ((Player) ((Object[]) Game.get("players"))[track]).getState();
    }

    // the MIDlet loads the packs, fonts, texts, sounds and title images and shows the title
    @Test
    public void aStart() throws Exception {
        until("gameState", 5);
        assertTrue(((byte[][]) Game.get("texts")).length > 42);
        assertNotNull(((Object[]) Game.get("players"))[0]);
        assertNotNull(((Object[][]) Game.get("frameImages"))[40][0]);
        assertEquals("VERSION 1.0.0", Game.get("versionText"));
    }

    // the menu wraps; settings play or stop the music and are saved; the screens go back
    @Test
    public void bMenu() throws Exception {
        press(FIRE);
        until("gameState", 6);
        press(UP);
        assertEquals(6, Game.num("menuIndex"));
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        until("gameState", 7);
        boolean on = (Boolean) Game.get("musicOn");
        press(FIRE);
        assertEquals(!on, Game.get("musicOn"));
        if (on)
            press(FIRE);
        assertEquals(Player.STARTED, playing(0));
        int vol = Game.num("musicVolume");
        press(DOWN);
        press(FIRE);
        assertEquals((vol + 33) % 132, Game.num("musicVolume"));
        hold(true);
        Game.set("highestChapter", (byte) 3);
        hold(false);
        press(LEFT_SOFT);
        until("gameState", 6);
        assertEquals(3, Game.num("highestChapter"));
        hold(true);
        Game.set("musicVolume", 5);
        Game.set("musicOn", false);
        Game.gc("loadState");
        assertEquals((vol + 33) % 132, Game.num("musicVolume"));
        assertEquals(true, Game.get("musicOn"));
        hold(false);
        // high scores, help and credits (text page 1) each go back to their menu item
        for (int state = 8; state <= 10; state++) {
            press(DOWN);
            press(FIRE);
            until("gameState", state);
            if (state == 10) {
                assertEquals(79, ((byte[][]) Game.get("texts")).length);
                Thread.sleep(500);
                assertTrue(Game.num("stepCounter") > 1);
            }
            press(LEFT_SOFT);
            until("gameState", 6);
            assertEquals(state - 5, Game.num("menuIndex"));
        }
        assertTrue(((byte[][]) Game.get("texts")).length > 42);
        // a font whose table ends at its highest glyph code, 'z', and a code past it on a later line
        hold(true);
        short[][] fonts = (short[][]) Game.get("glyphFrames");
        short[] font = fonts[0];
        fonts[0] = java.util.Arrays.copyOf(font, 'z' + 1);
        Game.set("graphics", javax.microedition.lcdui.Image.createImage(176, 208).getGraphics());
        try {
            Game.gc("drawText", new byte[] {'A', 0x0a, 'B', (byte) 0xE9}, 0, 88, 90, 17);
        } finally {
            fonts[0] = font;
        }
        hold(false);
    }

    // a new game loads chapter 0 and starts it; the player moves, fires and bombs
    @Test
    public void cPlay() throws Exception {
        press(UP);
        press(UP);
        press(UP);
        press(UP);
        press(UP);
        press(FIRE);
        until("gameState", 28);
        until("gameState", 29);
        assertEquals(0, Game.num("chapter"));
        assertEquals(2, Game.num("layerCount"));
        assertEquals(true, Game.get("introActive"));
        until("introStep", 31);
        shield();
        assertEquals(false, Game.get("hudHidden"));
        assertEquals(Player.STARTED, playing(2));
        int time = Game.num("timeLeft");
        assertTrue(time > 1000);
        Object player = Game.get("player");
        int x = (Integer) Game.of(player, "posX");
        Game.call(Game.canvas(), "keyPressed", -4);
        Thread.sleep(1000);
        Game.call(Game.canvas(), "keyReleased", -4);
        assertTrue((Integer) Game.of(player, "posX") > x);
        Object anim = Game.of(player, "anim");
        short[] keys = (short[]) Game.of(Game.of(anim, "data"), "animOffsets");
        assertEquals((Short) Game.of(anim, "cursor") - keys[(Short) Game.of(anim, "animIndex")], (short) (Short) Game.of(anim, "step"));
        int shots = count(2);
        press(FIRE);
        assertTrue(count(2) > shots);
        int energy = Game.num("energy");
        press(KEY_0);
        assertEquals(true, Game.get("bombActive"));
        assertEquals(energy - 1, Game.num("energy"));
        assertTrue(Game.num("timeLeft") < time);
    }

    // a system pause and the second startApp open the pause menu on "resume"
    @Test
    public void dPause() throws Exception {
        shield();
        Game.call(Game.canvas(), "hideNotify");
        assertEquals(true, Game.get("paused"));
        Game.call(Game.canvas(), "showNotify");
        until("gameState", 53);
        assertEquals(1, Game.num("menuIndex"));
        assertNotEquals(Player.STARTED, playing(2));
        press(FIRE);
        until("gameState", 29);
        shield();
        Game.midlet.getClass().getMethod("pauseApp").invoke(Game.midlet);
        Game.midlet.getClass().getMethod("startApp").invoke(Game.midlet);
        until("gameState", 53);
        assertEquals(1, Game.num("menuIndex"));
        press(FIRE);
        until("gameState", 29);
    }

    // the end of chapter 0 saves the progress and loads chapter 1
    @Test
    public void eNextChapter() throws Exception {
        hold(true);
        Game.gc("endRound");
        Game.set("timeLeft", 32);
        assertEquals(39, Game.num("gameState"));
        hold(false);
        until("gameState", 28);
        until("gameState", 29);
        assertEquals(1, Game.num("chapter"));
        hold(true);
        Game.set("chapter", (byte) 0);
        Game.gc("loadState");
        assertEquals(1, Game.num("chapter"));
        hold(false);
    }

    // the gauge below -6 ends the game; a continue costs a credit and restarts the chapter
    @Test
    public void fContinue() throws Exception {
        until("introStep", 31);
        hold(true);
        int credits = Game.num("credits");
        Game.set("energy", (byte) -6);
        Game.gc("loseEnergy");
        assertEquals(35, Game.num("gameState"));
        hold(false);
        for (int i = 0; i < 100 && Game.num("phaseTimer") < 32; i++)
            Thread.sleep(50);
        press(FIRE);
        until("gameState", 28);
        until("gameState", 29);
        assertEquals(credits - 1, Game.num("credits"));
        assertEquals(1, Game.num("chapter"));
    }

    // after the last chapter the ending credits roll, then a top score takes three initials
    @Test
    public void gEnding() throws Exception {
        hold(true);
        Game.set("score", 9999999);
        int enemies = count(0);
        Game.gc("endRound");
        assertEquals(enemies, count(0));
        Game.set("timeLeft", 0);
        assertEquals(41, Game.num("gameState"));
        hold(false);
        until("gameState", 11);
        assertEquals(79, ((byte[][]) Game.get("texts")).length);
        press(FIRE);
        until("gameState", 12);
        // the round's last frames may still score
        int score = Game.num("score");
        assertEquals(0, Game.num("selectedIndex"));
        press(UP);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        until("gameState", 5);
        hold(true);
        Game.set("highScores", new int[10]);
        Game.gc("loadState");
        assertEquals(score, ((int[]) Game.get("highScores"))[0]);
        assertEquals("BAA", new String(((char[][]) Game.get("highScoreNames"))[0]));
        assertEquals(0, Game.num("chapter"));
        hold(false);
    }

    // exit ends the MIDlet (then a fresh one is left for the tests that follow)
    @Test
    public void hExit() throws Exception {
        press(FIRE);
        until("gameState", 6);
        press(UP);
        press(FIRE);
        for (int i = 0; i < 100 && Game.get("frameImages") != null; i++)
            Thread.sleep(50);
        assertEquals(-1, Game.num("gameState"));
        assertNull(Game.get("frameImages"));
        fresh();
    }
}
