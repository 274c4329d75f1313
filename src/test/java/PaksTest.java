import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

// Every pack loads through the game's own readers and fills the tables they fill.
public class PaksTest {
    static final String[] PAKS = {"/ANIM.pak", "/BGM_MID.pak", "/FONT.pak", "/LEVEL.pak", "/MATH.pak", "/SCRIPT.pak",
            "/SPRITE.pak", "/TEXT.pak", "/TILEMAP.pak", "/TILESET.pak"};

    @Test
    public void everyPackLoadsThroughItsReader() throws Exception {
        // the game's own start reads the same packs
        Game.stop();
        for (String p : PAKS)
            assertEquals(p, true, Game.gc("readPakBytes", p.intern()));
        for (int i = 0; i < PAKS.length; i++)
            assertEquals(PAKS[i], ((int[]) Game.get("pakSizes"))[i], ((byte[][]) Game.get("pakData"))[i].length);

        // ANIM: the banks the code names
        for (int bank : new int[] {0, 1, 2, 3, 4, 8, 26, 29, 31}) {
            Object ad = Game.cls("AnimData").newInstance();
            assertEquals("bank " + bank, true, Game.call(ad, "load", bank));
            assertTrue("bank " + bank, ((Short) Game.of(ad, "animCount")) > 0);
        }
        // FONT, TEXT, MATH
        Game.gc("loadFonts");
        assertNotNull(((short[][]) Game.get("glyphFrames"))[1]);
        assertTrue(((short[][]) Game.get("fontMetrics"))[0][1] > 0);
        assertTrue(((byte[][]) Game.gc("loadText", 0)).length > 42);
        assertEquals(79, ((byte[][]) Game.gc("loadText", 1)).length);
        Game.gc("loadMathTables");
        assertEquals(256, Game.gc("sine", 0));
        assertEquals(64, Game.gc("atan2Angle", 0, 100));
        // SPRITE and TILESET: PNG frames
        Image img = (Image) Game.gc("loadImageFrame", "/SPRITE.pak", 40, 0, 1, 0);
        assertTrue(img.getWidth() > 0);
        assertTrue(((Image) Game.gc("loadImage", "/TILESET.pak", 1, 0, 0)).getWidth() == 16);
        // LEVEL, TILEMAP, SCRIPT: both chapters
        for (int ch = 0; ch < 2; ch++) {
            Game.set("chapter", (byte) ch);
            Game.gc("loadStage", 1);
            assertTrue(((short[][]) Game.get("triggers")).length > 0);
            assertTrue(((short[][]) Game.get("eventData")).length > 0);
            assertTrue(((short[][]) Game.get("typeStats")).length > 0);
            assertTrue(((byte[]) Game.get("commandBytes")).length > 0);
            Game.set("layerMaps", new byte[2][]);
            Game.gc("loadSection", "/TILEMAP.pak", 1, ch);
            assertNotNull(((byte[][]) Game.get("layerMaps"))[1]);
        }
        Game.set("scriptPaths", new short[76][][]);
        Game.set("scriptBytes", new byte[76][]);
        Game.gc("loadScript", 1);
        assertTrue(((short[][][]) Game.get("scriptPaths"))[1].length > 0);
        // BGM_MID: the 11 MIDI players (the 4 WAV ones need a sound output, which CI lacks)
        Game.gc("loadMusic");
        assertNotNull(((Object[]) Game.get("players"))[10]);
        Game.set("paused", false);
    }
}
