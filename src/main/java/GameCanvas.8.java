import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas whose paint call drives one game update per frame. All game state lives in
 * static fields.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    public static int[] transforms = {0, 8192, 16384, 180, 270, 8462, 16654, 90};
    public static short[][] frameData;
    public static short[][] fontData;
    public static byte[][] texts;
    public static AnimData[] animData = null;
    public static AnimPlayer animPlayer = new AnimPlayer(null);
    public static Image[][] images = null;
    public static byte[][] tileData = null;
    public static int[][] layers = null;
    public static int layerCount;
    public static boolean repaintAll = false;
    public static boolean sceneChanged = false;
    public static Graphics graphics = null;
    public static int counter = 0;
    public static int flashState = 0;
    public static int menuIndex = 0;
    public static int stepCounter = 0;
    public static boolean settingEnabled = true;
    public static AnimPlayer fontPlayer = new AnimPlayer(null);
    public static int fadeLevel = 0;
    public static short[] scrollParams = new short[4];
    public static byte[][] pairTable = new byte[14][2];
    public static boolean pendingAward = false;
    public static int pendingAmount = 0;
    public static byte bonusStep = 0;
    public static boolean bossActive = false;
    public static boolean warningShown = false;
    public static byte waveIndex = 0;
    public static int beamTimer = -1;
    public static int killCount = 0;
    public static int shotCount = 0;
    public static int stageNumber;
    public static boolean hudHidden = true;
    public static byte phase = 0;
    public static boolean introActive = false;
    public static byte introStep = 0;
    public static byte lives = 0;
    public static int lowerFlashTimer = 0;
    public static int upperFlashTimer = 0;
    public static int score = 0;
    public static byte bombs = 2;
    public static byte spawnIndex = 0;
    public static int checkpointScore = 0;
    public static byte spawnTimer = 0;
    public static int targetIndex = -1;
    public static int[] stats = new int[7];
    public static byte continueFlags = 0;
    public static short[][][] layerKeys = null;
    public static int scrollX;
    public static int scrollY;
    public static int distance;
    public static short comboTimer = 0;
    public static int bonusCount = 0;
    public static int bonusTotal = 0;
    public static int bonusShown = 0;
    public static Scene player = null;
    public static Scene playerWeapon = null;
    public static Scene playerEffect = null;
    public static Scene crosshair = null;
    public static int spawnX = 0;
    public static int spawnY = 0;
    public static Scene[] sceneLists = null;
    public static byte alertLevel = 0;
    public static int menuTimer = 0;
    public static int selectedItem = -1;
    public static int previousItem = -1;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    private static int keyState;
    private static int keysToClear;
    public static int scrollOffset = 2;
    public static String versionText;
    private static boolean initializing = true;
    public static byte gameState = 0;
    public static boolean paused = false;
    public static Random random = null;
    public static int lastRandom = 0;
    public static long frameStart;
    public static long frameDuration = 66L;

    public static final void drawBackground(boolean addLogo) {

        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);

        graphics.setColor(0x0);
        // Blacks out the gap between the bottom of each strip image and the next strip or the
        // screen edge.
        graphics.fillRect(0, images[42][0].getHeight(), 176, 106 - images[42][0].getHeight());
        graphics.fillRect(0, 106 + images[43][0].getHeight(), 176, 208 - (106 + images[43][0].getHeight()));

        // Wrapping the counter keeps it far below the short limit, which it would otherwise
        // overflow by incrementing every frame.
        if (scrollParams[0] > 4095) {
            scrollParams[0] = 0;
        }
        // The upper strip moves twice as fast as the lower one. With a counter of 50 and a tile
        // width of 40, x = 10 and y = 20.
        int x = scrollParams[0] * 1 % scrollParams[2];
        int y = scrollParams[0] * 2 % scrollParams[2];
        // Draws scrollParams[1] + 1 tiles so the shifted strip still covers the full width.
        for (int i = 0; i <= scrollParams[1]; i++) {
            graphics.drawImage(images[42][0], i * scrollParams[2] - y, 0, 20);
            graphics.drawImage(images[43][0], i * scrollParams[2] - x, 106, 20);
        }

        if (upperFlashTimer > 0) {
            animPlayer.seek(0);
            animPlayer.draw(scrollParams[2]-x*2, 0);
            upperFlashTimer--;
            flashState = 2;
        } else {
            if (randomInRange(0, 100) > 97) {
                // A flash set here lasts two frames.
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

        // A zero flashState fills the screen white exactly once, then moves to -1 so the fill does
        // not repeat.
        if (flashState == 0) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(0x0);
            flashState = -1;
        }

        if (addLogo) {
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 176, 208);
            graphics.drawImage(images[40][0], 88, gameState == 5 ? 62 : 18, Graphics.TOP | Graphics.HCENTER);
        }

        scrollParams[0]++;
    }

    public static final void drawLabel(int textIndex, boolean alignLeft) {
        // Switches the font to animData[29] for the label. Callers rely on it being restored to
        // animData[0] afterwards.
        fontPlayer.data = animData[29];
        fontPlayer.variant = 0;
        if (alignLeft) {
            drawText(texts[textIndex], 1, 4, 202, Graphics.BOTTOM | Graphics.LEFT);
            drawString("|", 1, 4, 206, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            drawText(texts[textIndex], 1, 172, 202, Graphics.BOTTOM | Graphics.RIGHT);
            drawString("|", 1, 172, 206, Graphics.BOTTOM | Graphics.RIGHT);
        }
        fontPlayer.data = animData[0];
    }

    public static final void startLevel() {
        // A restart goes back to the checkpoint score with 3 lives and 2 bombs.
        score = checkpointScore;
        lives = 3;
        bombs = 2;
        initLevelData();
        lowerFlashTimer = 0;
        if (pendingAward) {
            addScore(pendingAmount);
            pendingAmount = 0;
            pendingAward = false;
        }
        if ((continueFlags & 1) == 1 ) {
            prepareLevel(false);
            // Bit 0 is known to be set here, so the decrement clears only that bit.
            continueFlags--;
            stepCounter = 1;
            scrollY = 0;
            scrollX = 0;
            switchScreen(true, false);
            gameState = 28;
            return;
        }
        switchScreen(true, false);
        gameState = 29;
        fadeLevel = 255;
        resetLevelState();
        // move every active list onto the end of its spare list
        for (int i = 0; i < 7; i++) {
            Scene s2;
            if ((s2 = sceneLists[i]) != null) {
                s2.dirty = false;
                s2.clear();
                while (s2.next != null) {
                    s2 = s2.next;
                    s2.dirty = false;
                    s2.clear();
                }
                // The active chain is spliced in front of the spare nodes, so sceneLists[i + 7]
                // ends up headed by the former active head, and slot i becomes empty.
                s2.next = sceneLists[i + 7];
                if (sceneLists[i + 7] != null) {
                    sceneLists[i + 7].prev = s2;
                }
                sceneLists[i + 7] = sceneLists[i];
                sceneLists[i].prev = null;
                sceneLists[i] = null;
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
            if (layers[layer][8] < 0) {
                // Layers with a negative [8] start at their last key minus 11 cells. For example,
                // a last key of 31 gives t1 = 20, so [0] = 320 and [6] = 320 << 8 = 81920.
                t1 = layerKeys[layer][layerKeys[layer].length - 1][2] - 11;
                layers[layer][0] = t1 * 16;
                layers[layer][1] = 0;
                layers[layer][4] = 192;
                layers[layer][5] = 0;
                layers[layer][6] = t1 * 16 << 8;
                int jj;
                // Stops at the first key whose [2] is at least t1, and never goes past the last
                // key.
                for (jj = 0; t1 > layerKeys[layer][jj][2] && jj != layerKeys[layer].length - 1; jj++);
                layers[layer][10] = jj;
            }
        }
        // The player scenes are created only once and then reused on later starts.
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

    public static final void resetLevelState() {

        phase = 0;
        distance = 0;
        targetIndex = -1;
        alertLevel = 0;
        spawnTimer = 0;
        spawnIndex = 0;
        upperFlashTimer = -1;
        introStep = 0;
        introActive = false;
        bossActive = false;
        bonusStep = 0;
        pendingAmount = 0;
        pendingAward = false;
        warningShown = false;
        comboTimer = 0;
        waveIndex = 0;
        beamTimer = -1;
        killCount = 0;
        shotCount = 0;
        // When the continue bit is set, the flash timer and stats carry over.
        if ((continueFlags & 1) == 0) {
            lowerFlashTimer = 0;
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
        // Bombs are clamped so a negative count never carries into the level.
        if (bombs < 0) {
            bombs = 0;
        }
        fadeLevel = 255;
    }

    public static final void initVersionText() {
        versionText = "VERSION " + ((MIDlet) cMIDlet.instance).getAppProperty("MIDlet-Version");
    }

    public static final boolean drawCredits(boolean deloadData) {
        fontPlayer.data = animData[29];
        fontPlayer.variant = 0;
        // The offset cycles 0, 2, 4, 6, 8, 10, and stepCounter advances once per cycle, i.e. every
        // six calls.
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
                // Only rows inside the 52..173 band are drawn.
                if (y > 52 && y < 173) {
                    // A text consisting of the single byte 10 is a blank line and is skipped.
                    if (texts[0 + i].length != 1 || texts[0 + i][0] != 10) {
                        drawText(texts[0 + i], 1, 88 + (deloadData ? 20 : 0), y - scrollOffset, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
        } else {
            // After the last text row, scrolling continues until enough extra steps have passed to
            // clear the band, then the method returns true.
            if (stepCounter > 79 + 128 / (fontData[1][1] + 10)) {
                stepCounter = 1;
                if (deloadData) {
                    releaseScene(player);
                    player = null;
                    releaseScene(playerWeapon);
                    playerWeapon = null;
                    releaseScene(playerEffect);
                    playerEffect = null;
                    animData[2].clear();
                    animData[2] = null;
                    animData[3].clear();
                    animData[3] = null;
                    animData[4].clear();
                    animData[4] = null;
                    for (int i = 0; i < 1; i++) {
                        images[2][i] = null;
                        images[3][i] = null;
                        images[25][i] = null;
                    }
                    return true;
                }
                return true;
            }
        }
        scrollParams[3] = 0;

        // When deloadData releases the scenes above, the method has already returned, so these
        // renders never touch the nulled objects.
        if (deloadData) {
            playerWeapon.render();
            if (player.anim.ended) {
                player.anim.play(12);
            }
            player.render();
            playerEffect.render();
        }

        return false;
    }

    /**
     * Returns 1 or -1 for the two other key groups, and 0 if the selection moved or nothing
     * matched.
     */
    public static final int ReadDirection(int optionCount) {
        if ((keysPressed & 0x201) != 0) {
            // The selection wraps at both ends. The up and down groups are tested first, so a
            // frame with both a move and a select bit only moves.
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

    public static final void drawScene(int offsetX) {
        if (offsetX != 0) {
            graphics.translate(offsetX, 0);
        }

        for (Scene sprite = sceneLists[4]; sprite != null; sprite = sprite.next) {
            if ((sprite.fAlpha | 0x200000) != 0) {
                sprite.render();
            }
        }

        for (Scene sprite = sceneLists[3]; sprite != null; sprite = sprite.next) {
            if ((sprite.fAlpha | 0x200000) != 0) {
                sprite.render();
            }
        }

        playerWeapon.render();

        // Clipping is narrowed to the band from y 14 to y 190 for the radar and everything drawn
        // after it.
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 14, 176, 176);
        if (!hudHidden) {
            drawRadar();
        }

        // beam from the player towards its target, or towards the crosshair
        if (beamTimer > 0 && beamTimer < 10 && playerWeapon.anim.animIndex == 22) {
            short _sx = player.x;
            short _sy = player.y;

            if (player.target != null) {
                // A target sitting on either axis at 0 gets no beam.
                if (player.target.x != 0 && player.target.y != 0) {
                    graphics.setColor(0x666699);
                    graphics.drawLine(_sx, _sy - 2, player.target.x, player.target.y);
                    graphics.setColor(0);
                    graphics.drawLine(_sx, _sy + 2, player.target.x, player.target.y);
                    graphics.drawLine(_sx, _sy + 1, player.target.x, player.target.y);
                    graphics.setColor(0x555555);
                    graphics.drawLine(_sx, _sy - 1, player.target.x, player.target.y);
                    graphics.drawLine(_sx, _sy, player.target.x, player.target.y);
                    graphics.setColor(0);

                }
            } else {
                // With no target, the beam grows toward a point 10 px past the crosshair by
                // beamTimer tenths per frame. With sx = 50, crosshair.x = 90 and beamTimer 5, dx =
                // 25.
                int _dx = (crosshair.x + 10 - _sx) * beamTimer / 10;
                int _dy = (crosshair.y + 10 - _sy) * beamTimer / 10;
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
        for (Scene sprite = sceneLists[6]; sprite != null; sprite = sprite.next) {
            sprite.render();
        }
        // List 6 is updated only after all of its nodes have been rendered, so this frame's
        // drawing uses the positions from before the update.
        for (Scene sprite = sceneLists[6]; sprite != null; sprite = sprite.next) {
            sprite.update();
        }

        for (Scene sprite = sceneLists[0]; sprite != null; sprite = sprite.next) {
            if ((sprite.fAlpha | 0x200000) != 0) {
                sprite.render();
            }
        }

        for (Scene sprite = sceneLists[1]; sprite != null; sprite = sprite.next) {
            sprite.render();
        }

        for (Scene sprite = sceneLists[2]; sprite != null; sprite = sprite.next) {
            sprite.render();
        }

        for (Scene sprite = sceneLists[5]; sprite != null; sprite = sprite.next) {
            if (!sprite.hidden) {
                sprite.render();
            }
        }
        if (!hudHidden) {
            crosshair.render();
        }
        sceneChanged = false;

        // The translation is undone before drawHud so the HUD is not shifted by offsetX.
        if (offsetX != 0) {
            graphics.translate(-offsetX, 0);
        }
        drawHud();

    }

    public final void hideNotify() {
        onPause();
    }

    public final void showNotify() {
        onResume();
    }

    public final void onResume() {
        if (paused) {
            paused = false;
            repaintAll = true;
            if (gameState == 53) {
                menuIndex = 1;
            }
            // Clears all input so keys held across the pause are not read as fresh presses on the
            // first frame back.
            keysPressed = 0;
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

    public final void run() {
        initImages();
        initializing = false;
        random = new Random(System.currentTimeMillis());
        // The loop runs until some state sets gameState to -1, then releases the images and
        // destroys the app.
        while (gameState != -1) {

            frameStart = System.currentTimeMillis();

            if (!paused) {
                this.repaint();
                this.serviceRepaints();
                Thread.yield();
            }
            try {

                // Paces each frame to frameDuration; 66 ms gives about 15 frames per second.
                // Exceptions thrown while sleeping are ignored.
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

    public final void paint(Graphics g) {
        // Nothing is updated until run has loaded the images.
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
        // Bits in keysToClear are dropped only after updateState has run, so a key that went down
        // and up between frames is still seen for exactly one frame.
        keyState &= ~keysToClear;
        keysToClear = 0;
    }

    public static final int randomInRange(int low, int high) {
        if (high != low) {
            lastRandom = random.nextInt();
            if (lastRandom < 0) {
                lastRandom *= -1;
            }
            // For high > low the result lies in [low, high). For example, randomInRange(0, 100)
            // gives 0..99, so "> 97" holds for 98 or 99, about 2 frames in 100.
            return low + lastRandom % (high - low);
        }
        // If the bounds are equal, high is returned and no random number is drawn.
        return high;
    }
}
