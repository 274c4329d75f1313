/*
 * Runs one actor's rules against chapter 0 as the game's own loading states build it. startLevel
 * loads the chapter once, by stepping updateState while frames are paused, and restarts the level
 * before each test. spawn fires a level trigger through processScript. frame repeats the play
 * loop: update, sweep to free lists, draw. The tests check a path walk, a kill that scores and
 * frees a drop, a falling block stack, a strip layer seam and an enemy shot's cost, and each one
 * lets the frames run again when it is done.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

// The actor's rules the collisions rest on, on chapter 0 as the game's own states load it.
public class SceneTest {
    /**
     * Static, so the slow chapter load happens once for the class and later tests only restart the
     * level.
     */
    static boolean loaded;

    /**
     * Reflection widens values but never narrows them, so an int is first cast to the field's byte
     * or short type.
     */
    static void put(String n, int v) throws Throwable {
        Field f = Game.field(Game.cls("GameCanvas"), n);
        Class<?> t = f.getType();
        f.set(null, t == byte.class ? (Object) (byte) v : t == short.class ? (Object) (short) v : (Object) v);
    }

    static int i(Object o, String f) throws Throwable {
        return ((Number) Game.of(o, f)).intValue();
    }

    static boolean is(Object o, String f) throws Throwable {
        return (Boolean) Game.of(o, f);
    }

    static Object list(int l) throws Throwable {
        return ((Object[]) Game.get("spriteLists"))[l];
    }

    /**
     * Follows n links; it may land on the null after the last actor but must not step past it.
     */
    static Object next(Object s, int n) throws Throwable {
        for (; n > 0; n--)
            s = Game.of(s, "next");
        return s;
    }

    @Before
    public void startLevel() throws Throwable {
        Game.stop();
        Game.set("graphics", Image.createImage(176, 208).getGraphics());
        if (!loaded) {
            put("chapter", 0);
            put("continueFlags", 0);
            put("stepCounter", 1);
            put("phaseCounter", 0);
            put("phaseTimer", 0);
            put("gameState", 28);
            // Frames are paused, so the test steps the loading state (28) itself until it moves
            // on; 300 steps is the upper bound.
            for (int k = 0; k < 300 && Game.num("gameState") == 28; k++)
                Game.gc("updateState");
            loaded = true;
        }
        Game.gc("startLevel");
        // Hits must count, and the fixed time of 1000 is what the shot test subtracts from.
        Game.set("invulnerable", false);
        put("timeLeft", 1000);
    }

    // fires the chapter's trigger at a column, as processScript does once the ground scrolls there
    static Object spawn(int col) throws Throwable {
        short[][] pd = (short[][]) Game.get("triggers");
        int t = 0;
        // The chapter must have a type-0 trigger at this column, since the search has no bound.
        while (pd[t][0] != 0 || pd[t][1] != col)
            t++;
        put("triggerIndex", t);
        int[] focus = ((int[][]) Game.get("layers"))[Game.num("focusIndex")];
        // layer[0] is the scroll in pixels and [6] the same in 8.8, which render subtracts. For
        // column 14 these are 48 and 12288.
        focus[0] = (col - 11) * 16;
        focus[6] = focus[0] << 8;
        Game.gc("processScript");
        return list(0);
    }

    // a frame of play for the actors: their updates, the sweep to the free lists, the drawing
    static void frame() throws Throwable {
        // Only lists 0-5 are updated, but the sweep covers 0-6 and moves each inactive actor to
        // list l + 7, its free list.
        for (int l = 0; l < 6; l++)
            for (Object s = list(l); s != null; s = Game.of(s, "next"))
                Game.call(s, "update");
        for (int l = 0; l < 7; l++)
            for (Object s = list(l), t; s != null; s = t) {
                t = Game.of(s, "next");
                if (!is(s, "active")) {
                    Game.gc("removeFromList", l, s);
                    Game.gc("addToList", l + 7, s);
                }
            }
        Game.gc("drawScene", 0);
    }

    static Object shot(int x, int y) throws Throwable {
        // A type-4 player shot at pixel (x, y) with no path; render fills its boxes for
        // updateCollisions.
        Object s = Game.gc("acquireSprite", 2);
        Game.call(s, "setup", 4, x << 8, y << 8, -1, false);
        Game.call(s, "render");
        return s;
    }

    @Test
    public void enemyFromTheLevelScriptWalksByItsPath() throws Throwable {
        Object w = spawn(14);
        assertEquals(6, i(w, "typeIndex"));
        int x = i(w, "posX");
        for (int k = 0; k < 3; k++)
            Game.call(w, "update");
        // The path's step moves it 1 px left each frame, 256 in 8.8, so three updates give 768.
        assertEquals(x - 3 * 256, i(w, "posX"));
        Game.call(w, "render");
        // spawned at tile 12 (192 px) of the screen, 3 px walked
        assertEquals(189, i(w, "screenX"));
        assertEquals(160, i(w, "screenY"));
        assertTrue(is(Game.of(w, "drop"), "hidden"));
        // Stop paused the frames; this lets them run again.
        Game.set("paused", false);
    }

    @Test
    public void playerShotKillsTheEnemyAndScores() throws Throwable {
        Object w = spawn(14), drop = Game.of(w, "drop");
        // Moving 92 px left puts the enemy's feet at 192 - 92 = 100 px, under the shot.
        Game.put(w, "posX", i(w, "posX") - (92 << 8));
        Game.call(w, "render");
        shot(100, 152);
        int score = Game.num("score");
        Game.gc("updateCollisions");
        assertEquals(score + 100, Game.num("score"));
        assertFalse(is(drop, "hidden"));
        assertEquals(i(w, "posX"), i(drop, "posX"));
        // Frames run until the death anim ends, and then the sweep takes the enemy out of list 0.
        for (int k = 0; k < 30 && is(w, "active"); k++)
            frame();
        assertFalse(is(w, "active"));
        assertNotSame(w, list(0));
        Game.set("paused", false);
    }

    @Test
    public void brokenColumnDropsTheBlockAboveAndLetsTheDebrisDropGo() throws Throwable {
        // The walker stands one tile (16 px) above the top block of the stack that spawn put in
        // list 3.
        Object walker = spawn(34), bottom = next(list(3), 2), top = next(bottom, 2);
        assertEquals(i(top, "posY") - (16 << 8), i(walker, "posY"));
        // Each block needs a render so that it has boxes the shots can hit.
        for (int k = 0; k < 3; k++)
            Game.call(next(list(3), k), "render");
        for (int k = 0; k < 2; k++) {
            shot(192, 152);
            Game.gc("updateCollisions");
        }
        assertNotNull(list(4));
        // In 40 frames the debris and the top block have time to fall onto the ground row at 160
        // px.
        for (int k = 0; k < 40; k++)
            frame();
        // the two lower blocks are gone, the top one fell to the ground with the walker on it
        assertSame(top, next(list(3), 2));
        assertNull(next(list(3), 3));
        assertEquals(160 << 8, i(top, "posY"));
        assertEquals(144 << 8, i(walker, "posY"));
        Object item = list(5);
        assertEquals(16, i(item, "typeIndex"));
        assertFalse(is(item, "hidden"));
        assertEquals(160 << 8, i(item, "posY"));
        Game.set("paused", false);
    }

    // a strip layer whose second segment shows another part of its image from the column it starts at
    @Test
    public void stripLayerDrawsEachSegmentFromItsOwnPartOfTheImage() throws Throwable {
        Image screen = Image.createImage(176, 208);
        Game.set("graphics", screen.getGraphics());
        int[] px = new int[96 * 16];
        for (int k = 0; k < px.length; k++)
            px[k] = k % 96 < 32 ? 0xFFFF0000 : 0xFF0000FF;
        Image[] images = (Image[]) Game.get("tilesetImages");
        short[][][] tiles = (short[][][]) Game.get("layerSegments");
        int[] layer = ((int[][]) Game.get("layers"))[0];
        Image img = images[0];
        short[][] segs = tiles[0];
        int pos = layer[0], seg = layer[10];
        // image tiles 0-1 repeat up to column 4, then tiles 2-5 up to column 20
        images[0] = Image.createRGBImage(px, 96, 16, false);
        tiles[0] = new short[][] {{0, 2, 4}, {2, 4, 20}};
        layer[0] = 40;
        layer[10] = 0;
        Game.gc("drawTiledLayer", 0, 0, 0);
        // The shared tables are restored so that later tests draw the chapter's real layer.
        images[0] = img;
        tiles[0] = segs;
        layer[0] = pos;
        layer[10] = seg;
        int[] rgb = new int[2];
        screen.getRGB(rgb, 0, 2, 23, 8, 2, 1);
        assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
        assertEquals(0x0000FF, rgb[1] & 0xFFFFFF);
        Game.set("paused", false);
    }

    @Test
    public void enemyShotThatReachesThePlayerCostsEnergyAndTime() throws Throwable {
        Object flyer = next(spawn(24), 2), player = Game.get("player");
        // The flyer's path fires its shot during these updates, and the shot goes into list 1.
        for (int k = 0; k < 9; k++)
            Game.call(flyer, "update");
        Object s = list(1);
        assertEquals(5, i(s, "typeIndex"));
        Game.call(s, "render");
        // The player is placed 24 px left of the shot and 8 px below it, where the shot reaches
        // it. The loop ends once the hit sets the shot's dying flag.
        Game.put(player, "posX", (i(s, "screenX") - 24) << 8);
        Game.put(player, "posY", (i(s, "screenY") + 8) << 8);
        int energy = Game.num("energy");
        for (int k = 0; k < 10 && (i(s, "flags") & 0x2000) == 0; k++) {
            Game.call(s, "update");
            Game.call(s, "render");
            Game.call(player, "render");
            Game.gc("updateCollisions");
        }
        assertEquals(energy - 1, Game.num("energy"));
        // One hit costs 1 energy and 16 of the 1000 time units set by startLevel.
        assertEquals(1000 - 16, Game.num("timeLeft"));
        Game.set("paused", false);
    }
}
