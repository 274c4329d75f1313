import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
	/** Nokia DirectGraphics transform values. */
	public static int[] transforms = {0, 8192, 16384, 180, 270, 8462, 16654, 90};
	public static ByteArrayInputStream resourceStream;
	public static short[][] frameTable;
	public static short[][] moduleTable;
	public static byte[][] byteTables;
	public static AnimData[] sprites = null;
	public static ResourceSet resources = new ResourceSet(null);
	public static Image[][] imageSets = null;
	public static Graphics graphics = null;
	public static Image[] images = null;
	public static Image[] images2 = null;
	public static byte[][] byteRows = null;
	public static int[][] actorStats = null;
	public static int actorCount;
	public static int focusIndex;
	public static Graphics graphics2 = null;
	public static int ammo = 0;
	public static int cameraX2 = 0;
	public static int state = 0;
	public static int animationIndex = 0;
	public static int stateTimer = 0;
	public static int[] counters = null;
	public static int keyMask = 0;
	public static byte[][] _charset = new byte[14][2];
	public static short[][] entryTable = new short[15][3];
	public static int score = 0;
	public static byte totalHits = 0;
	public static boolean alarm = false;
	public static boolean mmapVisible = false;
	public static int selectedIndex = -1;
	public static boolean enabled = true;
	public static byte alertLevel = 0;
	public static boolean paused = false;
	public static byte[][] levelBytes = null;
	public static short[][][] levelTiles = null;
	public static short[][] enemyStats = null;
	public static int frameCounter;
	public static int comboTierIdx = 0;
	public static int streak = 0;
	public static int comboTimer = 0;
	public static Scene laser = null;
	public static Scene[] spriteLists = null;

	public static final void detachSprite(final Scene sprite, final boolean force) {
		if ((sprite.flags & 0x400000) != 0x0) {
			final Scene linked;
			(linked = sprite.linked).reset();
			removeFromList(0, linked);
			addToList(7, linked);
			sprite.linked = null;
			linked.linked = null;
			release(sprite, sprite.flags & 0x4000, force);
		}
		else if ((sprite.flags & 0x2) != 0x0) {
			if (sprite.linked != null) {
				sprite.linked.linked = null;
				sprite.linked = null;
			}
			if (sprite.currentAnim == sprite.animSet[0]) {
				sprite.setAnim(sprite.animSet[1]);
			}
		}
		else if ((sprite.flags & 0x100) != 0x0) {
			final Scene linked2 = sprite.linked;
			sprite.reset();
			// The mask is ~0x400000, which clears the flag that the first branch checks on the
			// partner.
			linked2.flags &= 0xFFBFFFFF;
			linked2.flags |= 0x800;
			sprite.linked = null;
			linked2.linked = null;
		}
		else {
			release(sprite, sprite.flags & 0x4000, force);
		}
	}

	public static final void updateSprite(final Scene sprite, final boolean force, final boolean checkKind, final boolean noFloat) {
		if (sprite.player.data == GameCanvas.sprites[8]) {
			return;
		}
		if (sprite.cooldown <= 0 || force) {
			// Walk to the topmost sprite in the run of consecutive sprites that share this posX.
			Scene top = sprite;
			while (top.next != null) {
				if (top.next.posX != top.posX) {
					break;
				}
				top = top.next;
			}
			if ((top.level & 0x80) > 0 && top.value > 0) {
				// Clearing bit 0x80 makes the effects spawn only once. The band is 1 for level 0,
				// 2 for levels 1-2, 3 for levels 3-4, and 4 for higher levels.
				top.level &= 0xFFFFFF7F;
				int band;
				if (top.level < 1) {
					band = 1;
				}
				else if (top.level < 3) {
					band = 2;
				}
				else if (top.level < 5) {
					band = 3;
				}
				else {
					band = 4;
				}
				spawnEffects(top, top.value, band);
			}
			if ((sprite.player.animIndex - 1) % 3 != 2) {
				// (animIndex - 1) % 3 is the phase within a group of three animations; this jumps
				// to phase 2. For example, animIndex 4 (phase 0) and animIndex 5 (phase 1) both
				// play 6.
				sprite.player.play(sprite.player.animIndex + 2 - (sprite.player.animIndex - 1) % 3);
				playSound(13, 1, 100);
			}
			if (sprite.next == null || sprite.next.posX != sprite.posX || force) {
				if (sprite.prev != null && sprite.posX == sprite.prev.posX) {
					if ((sprite.prev.player.animIndex - 1) % 3 != 2) {
						sprite.prev.flags |= 0x2000;
						sprite.prev.cooldown = 0;
						sprite.prev.player.play(sprite.prev.player.animIndex + 2 - (sprite.prev.player.animIndex - 1) % 3);
					}
					sprite.prev._hit = true;
					int length = 0;
					Scene below;
					// Counts how many sprites below this one share its posX. A run longer than 2
					// raises alertLevel to 9, and any run raises it to 6.
					for (Scene link = sprite; link.prev != null; link = below) {
						if (link.prev.posX != link.posX) {
							break;
						}
						below = link.prev;
						++length;
					}
					if (length > 2 && GameCanvas.alertLevel <= 6) {
						GameCanvas.alertLevel = 9;
					}
					else if (length >= 1 && GameCanvas.alertLevel <= 3) {
						GameCanvas.alertLevel = 6;
					}
					// Bit 0x80 is masked off before comparing the run length with the level.
					if (checkKind && length == (sprite.level & 0xFFFFFF7F)) {
						setState(37);
					}
				}
				if (sprite.next != null && sprite.next.posX == sprite.posX) {
					sprite.flags |= 0x2000;
				}
			}
			else {
				sprite.flags |= 0x2000;
			}
			if (sprite.linked != null) {
				if ((sprite.linked.flags & 0x2) != 0x0) {
					sprite.linked.setAnim(sprite.linked.animSet[1]);
				}
				else {
					release(sprite.linked, sprite.flags & 0x4000, false);
				}
				sprite.linked.linked = null;
				sprite.linked = null;
			}
			addScore(GameCanvas.enemyStats[sprite.kind][7]);
			if (sprite.owner != null && !noFloat) {
				sprite.owner.posX = sprite.posX;
				if ((sprite.flags & 0x400) != 0x0) {
					sprite.owner.posX += GameCanvas.actorStats[GameCanvas.focusIndex][6] - sprite.stats[6];
				}
				sprite.owner.posY = sprite.posY;
				sprite.owner.grounded = false;
				if (sprite.owner.attachment == null) {
					sprite.owner.velX = -256;
					sprite.owner.velY = -512;
					sprite.owner.lifetime = 25;
				}
				sprite.owner = null;
			}
		}
		else if ((sprite.player.animIndex - 1) % 3 == 0) {
			sprite.player.play(sprite.player.animIndex + 1);
		}
	}

	public static final void spawnEffects(final Scene scene, final int kind, final int count) {
		final Scene target = createUnitSprite(GameCanvas.enemyStats[kind][4]);
		for (int i = 0; i < count; ++i) {
			final Scene effect;
			if ((effect = acquireSprite(4)) != null) {
				effect.setup(kind, scene.posX - (GameCanvas.actorStats[GameCanvas.actorStats.length - 1][6] - GameCanvas.actorStats[GameCanvas.focusIndex][6]), scene.posY - 5 * 256, -1, false);
				effect.velX = random(128, 192);
				effect.flags |= 0x40;
				effect.player.next += random(0, effect.player.cursorEnd - effect.player.cursor - 1);
				// Positions are 8.8 fixed point, so each effect sits 16 pixels further right than
				// the previous one and starts 5 pixels up.
				effect.posX += 16 * i << 8;
				effect.posY -= random(0, 8) << 8;
				effect.owner = target;
			}
		}
	}

	public static final void knockDown(final Scene scene) {
		scene.player.play(3);
		scene.flags |= 0x2000;
		scene.value = 0;
		scene.dead = true;
		addScore(GameCanvas.enemyStats[scene.kind][7]);
		if (scene.owner != null) {
			// The owner is deactivated only when no other sprite in the same list still points at
			// it.
			if (!hasSharedTarget(scene)) {
				scene.owner.active = false;
				scene.owner.player.ended = true;
			}
			scene.owner = null;
		}
	}

	/**
	 * alertLevel is only ever raised here. The first hit lifts it to at least 6, the second to at
	 * least 9, and later hits to at least 14. Nothing happens while mmapVisible is set.
	 */
	public static final void triggerAlarm(final int hits) {
		if (!GameCanvas.mmapVisible) {
			++GameCanvas.totalHits;
			GameCanvas.alarm = true;
			if (GameCanvas.totalHits == 1) {
				if (GameCanvas.alertLevel <= 3) {
					GameCanvas.alertLevel = 6;
				}
			}
			else if (GameCanvas.totalHits == 2) {
				if (GameCanvas.alertLevel <= 6) {
					GameCanvas.alertLevel = 9;
				}
			}
			else if (GameCanvas.alertLevel <= 11) {
				GameCanvas.alertLevel = 14;
			}
			if (GameCanvas.totalHits < 2) {
				playSound(12, 1, 100);
			}
			else {
				playSound(11, 1, 100);
			}
			consumeEnergy((hits > 1) ? 2 : 1);
			setState(28);
			decrementStage();
		}
	}

	public static final void decayStreak() {
		if (GameCanvas.streak > 0) {
			--GameCanvas.streak;
			++GameCanvas.comboTierIdx;
			// comboTierIdx is capped at 4.
			if (GameCanvas.comboTierIdx > 4) {
				GameCanvas.comboTierIdx = 4;
			}
			GameCanvas.comboTimer = 0;
		}
	}

	public static final void resolveAttack(final Scene scene, final Scene other, final boolean byRelease) {
		if (other != null && (byRelease || !overlapsMixed(other, scene)) && (!byRelease || !overlapsFrames(other, scene))) {
			if ((!byRelease && !overlapsActive(other, scene)) || (byRelease && !overlapsMixed(scene, other))) {
				return;
			}
			if (byRelease) {
				release(other, other.flags & 0x4000, false);
			}
			else {
				if (other.value == 1228800) {
					decayStreak();
				}
				kill(other, 20);
				++scene.hitStreak;
				// Every third hit resets the streak and sets 0x2000000 instead of going on.
				if (scene.hitStreak == 3) {
					scene.hitStreak = 0;
					scene.flags |= 0x2000000;
					return;
				}
			}
		}
		else {
			if (other != null) {
				if (!byRelease && other.value == 1228800) {
					decayStreak();
				}
				if (!byRelease) {
					kill(other, 20);
				}
				else {
					release(other, other.flags & 0x4000, false);
				}
			}
			else if (scene.currentAnim == scene.animSet[3] || scene.currentAnim == scene.animSet[4]) {
				return;
			}
			if ((scene.flags & 0x1000000) != 0x0) {
				return;
			}
			if ((scene.flags & 0x1000) != 0x0 && (scene.flags & 0x4000) == 0x0) {
				if (other != null) {
					scene.cooldown -= other.cooldown;
				}
				else {
					scene.cooldown -= 10;
				}
			}
			if (scene.cooldown <= 0) {
				// The same enemyStats column 6 refills the cooldown here and selects the pickup
				// type in applyStateEffect.
				scene.cooldown = GameCanvas.enemyStats[scene.kind][6];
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
				// When the last stage bit (29) shifts out, no stage bit is left and the sprite
				// falls through to its animSet[3] animation.
				if ((scene.flags & 0x3C000000) != 0x0) {
					int bit;
					for (bit = 26; bit < 30 && (scene.flags & 1 << bit) == 0x0; ++bit) {}
					final int stage = bit - 26;
					if (GameCanvas.enemyStats[scene.kind][4] == 1) {
						scene.extra[0] = (short)stage;
					}
					if (stage < 4) {
						scene.player.play(scene.baseIndex + stage);
					}
					return;
				}
				scene.setAnim(scene.animSet[3]);
				addScore(GameCanvas.enemyStats[scene.kind][7] * 100);
				if (GameCanvas.alertLevel <= 6) {
					GameCanvas.alertLevel = 9;
				}
				if (GameCanvas.enemyStats[scene.kind][4] == 1) {
					scene.player.playReverse(scene.extra[1]);
				}
			}
			else {
				if ((scene.flags & 0x1000) != 0x0 && (scene.flags & 0x4000) == 0x0) {
					if (scene.animSet[1] != -1) {
						scene.lastAnim = scene.currentAnim;
						scene.setAnim(scene.animSet[1]);
						return;
					}
					// 0x4000 is set unless the other sprite's cooldown is 3 or less.
					if (other == null || (other != null && other.cooldown > 3)) {
						scene.flags |= 0x4000;
					}
					if (GameCanvas.enemyStats[scene.kind][4] == 1) {
						scene.player.playReverse(GameCanvas.enemyStats[scene.kind][3]);
					}
					else {
						scene.secondary.play(GameCanvas.enemyStats[scene.kind][3]);
					}
					scene.delay = 4;
					return;
				}
				return;
			}
		}
	}

	public static final void applyStateEffect(final Scene scene) {
		scene.active = false;
		scene.player.ended = true;
		// The sprite is deactivated for every type, but only types 1-3 have further effects.
		switch (GameCanvas.enemyStats[scene.kind][6]) {
			case 1: {
				setState(30);
				addLife();
				return;
			}
			case 2: {
				setState(31);
				stopSound();
				playSound(10, 1, 100);
				addEnergy();
				return;
			}
			case 3: {
				setState(29);
				addScore(GameCanvas.enemyStats[scene.kind][7]);
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Searches both directions from the scene and never compares the scene with itself.
	 */
	public static final boolean hasSharedTarget(final Scene scene) {
		for (Scene other = scene.next; other != null; other = other.next) {
			if (other.owner == scene.owner) {
				return true;
			}
		}
		for (Scene other = scene.prev; other != null; other = other.prev) {
			if (other.owner == scene.owner) {
				return true;
			}
		}
		return false;
	}

	public static final void unlinkSharedTargets(final Scene scene) {
		for (Scene other = scene.next; other != null; other = other.next) {
			if (other.owner == scene.owner) {
				other.owner = null;
			}
		}
		for (Scene other = scene.prev; other != null; other = other.prev) {
			if (other.owner == scene.owner) {
				other.owner = null;
			}
		}
	}

	public static final void drawTiledLayer(final int layer, final int x, final int y) {
		// A layer with no tile map is drawn from one wide strip image. Otherwise it is drawn from
		// the 192-pixel ring buffer in images2.
		if (GameCanvas.byteRows[layer] == null) {
			drawHorizontalLayer(layer, x, y);
		}
		else {
			drawVerticalLayer(layer, x, y);
		}
	}

	public static final void drawHorizontalLayer(final int layer, final int x, final int y) {
		final int[] layerData = GameCanvas.actorStats[layer];
		int segment = layerData[10];
		// levelTiles entries are in 16-pixel tiles: [0] is the image offset, [1] the repeat width
		// and [2] the end column.
		final int segOffset = GameCanvas.levelTiles[layer][segment][0] * 16;
		final int segWidth = GameCanvas.levelTiles[layer][segment][1] * 16;
		final int segEnd = GameCanvas.levelTiles[layer][segment][2] * 16;
		int segStart = 0;
		int span = 0;
		int drawn = 0;
		int pos = layerData[0];
		if (segment != 0) {
			segStart = GameCanvas.levelTiles[layer][segment - 1][2] * 16;
		}
		// Strips are drawn until more than 176 pixels are covered. Only the first strip moves the
		// stored segment in slot 10.
		while (drawn <= 176) {
			if (segment < GameCanvas.levelTiles[layer].length - 1 && pos / 16 >= GameCanvas.levelTiles[layer][segment][2]) {
				if (drawn == 0) {
					++layerData[10];
				}
				++segment;
				segStart = GameCanvas.levelTiles[layer][segment - 1][2] * 16;
			}
			else if (segment > 0 && pos / 16 < GameCanvas.levelTiles[layer][segment - 1][2]) {
				if (drawn == 0) {
					--layerData[10];
				}
				if (--segment != 0) {
					segStart = GameCanvas.levelTiles[layer][segment - 1][2] * 16;
				}
				else {
					segStart = 0;
				}
			}
			if (pos >= segEnd) {
				// Wraps pos back into the segment. With segStart 0, segWidth 64 and segEnd 64, pos
				// 70 becomes 6, giving offset 6 and span 58.
				pos = (pos - segEnd) % segWidth + segStart;
			}
			final int offset = (pos - segStart) % segWidth;
			if ((span = (segEnd - pos) % segWidth) == 0) {
				span = segWidth;
			}
			setClipArea(x + drawn, y, span, GameCanvas.images[layer].getHeight());
			GameCanvas.graphics2.drawImage(GameCanvas.images[layer], x - offset - segOffset + drawn, y, 0x14);
			drawn += span;
			pos += span;
		}
	}

	public static final void drawVerticalLayer(final int layer, final int x, final int y) {
		final int[] layerData = GameCanvas.actorStats[layer];
		// Java division truncates toward zero, so negative positions are shifted one column lower;
		// for example, -5 gives -1.
		final int col = (layerData[0] < 0) ? (layerData[0] / 16 - 1) : (layerData[0] / 16);
		final int row = layerData[1] / 16;
		final boolean moved = layerData[4] != 0 && (layerData[0] - layerData[4]) / 16 != col;
		// Columns are redrawn only when the step crosses a column boundary. The step is clamped to
		// ±192, so at most the whole 12-column buffer is redrawn.
		if (moved) {
			if (layerData[4] > 0) {
				if (layerData[4] > 192) {
					layerData[4] = 192;
				}
				drawLayerRange(layer, col, row, col + 1 - layerData[4] / 16, col + 1, 11);
			}
			else {
				if (layerData[4] <= -192) {
					layerData[4] = -191;
				}
				drawLayerRange(layer, col, row, col, col - layerData[4] / 16, 1);
			}
		}
		// offset is the position inside the 192-pixel ring buffer, made non-negative. The buffer
		// is drawn in two clipped parts so the wrap seam lines up.
		int offset = layerData[0] % 192;
		if (layerData[0] < 0) {
			offset = 192 + offset;
		}
		final int rowOffset = layerData[1] % ((layerData[3] + 1) * 16);
		final int leftWidth = 192 - offset - 16;
		final int height = layerData[3] * 16 - rowOffset;
		if (leftWidth > 0) {
			setClipArea(x, y, leftWidth, height);
			GameCanvas.graphics2.drawImage(GameCanvas.images2[layer], x - offset - 16, y - rowOffset, 0x14);
		}
		setClipArea(x + leftWidth, y, offset, height);
		GameCanvas.graphics2.drawImage(GameCanvas.images2[layer], x + leftWidth, y - rowOffset, 0x14);
		if (layerData[4] == 192) {
			layerData[4] = 0;
		}
	}

	public static final void drawLayerRange(final int layer, final int col, final int row, final int from, final int to, final int shift) {
		final int[] layerData = GameCanvas.actorStats[layer];
		// From here on, graphics draws into the ring buffer image, not onto the screen.
		GameCanvas.graphics = GameCanvas.images2[layer].getGraphics();
		for (int i = from; i <= to; ++i) {
			int destX;
			// Wraps the destination into 0..191; Java's % keeps the sign, so negative results are
			// corrected.
			if ((destX = (shift + i) * 16 % 192) < 0) {
				destX += 192;
			}
			final int tileCol = shift + i - 1;
			int segment = layerData[10];
			// The stored segment moves by at most one per column.
			if (segment < GameCanvas.levelTiles[layer].length - 1 && tileCol >= GameCanvas.levelTiles[layer][segment][2]) {
				++layerData[10];
				++segment;
			}
			else if (segment > 0 && tileCol < GameCanvas.levelTiles[layer][segment - 1][2]) {
				--layerData[10];
				--segment;
			}
			final short segStart = (segment == 0) ? 0 : GameCanvas.levelTiles[layer][segment - 1][2];
			final short segWidth = GameCanvas.levelTiles[layer][segment][1];
			final short segBase = GameCanvas.levelTiles[layer][segment][0];
			int tile;
			if ((tile = (tileCol - segStart) % segWidth + segBase) < 0) {
				tile = (tile - segStart) % segWidth + (segWidth + segBase);
			}
			for (int j = 0; j <= layerData[3]; ++j) {
				final int tileRow = row + j;
				final int destY = (tileRow - 1) * 16 % (layerData[3] * 16);
				drawTile(layer, tile + (tileRow - 1) * layerData[2], destX, destY);
			}
		}
	}

	public static final void drawTile(final int layer, final int index, final int x, final int y) {
		// Out-of-range indices are skipped instead of throwing.
		if (index < 0 || index >= GameCanvas.byteRows[layer].length) {
			return;
		}
		final int tile = GameCanvas.byteRows[layer][index] & 0xFF;
		// The tileset is a grid of 16-pixel tiles. With a width of 128 (8 per row), tile 10 comes
		// from x 32, y 16.
		final int srcX = tile * 16 % GameCanvas.images[layer].getWidth();
		final int srcY = tile / (GameCanvas.images[layer].getWidth() / 16) * 16;
		GameCanvas.graphics.setClip(x, y, 16, 16);
		GameCanvas.graphics.clipRect(x, y, 16, 16);
		GameCanvas.graphics.drawImage(GameCanvas.images[layer], x - srcX, y - srcY, 0x14);
	}

	// Moves each layer by its speed (8.8 fixed point) and keeps the pixel step in slot 4.
	public static final void advanceLayers() {
		for (int i = 0; i < GameCanvas.actorCount; ++i) {
			// Slot 6 holds the 8.8 position and slot 7 the speed, so the step is the change in
			// whole pixels. For example, 0x380 plus 0x100 gives 0x480, and pixel 3 moves to 4.
			GameCanvas.actorStats[i][6] += GameCanvas.actorStats[i][7];
			final int delta;
			if ((delta = (GameCanvas.actorStats[i][6] >> 8) - GameCanvas.actorStats[i][0]) != 0) {
				GameCanvas.actorStats[i][4] = delta;
			}
			else {
				GameCanvas.actorStats[i][4] = 0;
			}
			GameCanvas.actorStats[i][0] += GameCanvas.actorStats[i][4];
		}
	}

	public static final void setFocusLayerSpeed(final int speed) {
		GameCanvas.actorStats[GameCanvas.focusIndex][7] = speed * 16;
		for (int i = 0; i < GameCanvas.actorCount; ++i) {
			if (i != GameCanvas.focusIndex) {
				// Slot 8 is a ratio in 1/256 and slot 9 is an offset. With speed 4 the focus speed
				// is 64, and a ratio of 128 gives 32 plus the offset.
				GameCanvas.actorStats[i][7] = GameCanvas.actorStats[GameCanvas.focusIndex][7] * GameCanvas.actorStats[i][8] / 256 + GameCanvas.actorStats[i][9];
			}
		}
	}

	/**
	 * Each list head is the most recently added sprite, and older ones are reached through prev.
	 * Adding makes the new sprite the head and clears its next.
	 */
	public static final void addToList(final int index, final Scene scene) {
		scene.next = null;
		scene.prev = spriteLists[index];
		if (spriteLists[index] != null) {
			spriteLists[index].next = scene;
		}
		spriteLists[index] = scene;
	}

	/**
	 * If the sprite is the head, the head moves back to its prev. Otherwise the neighbours are
	 * joined around it. The sprite must belong to this list, or the head is left untouched.
	 */
	public static final void removeFromList(final int index, final Scene scene) {
		if (scene.prev != null) {
			scene.prev.next = scene.next;
		}
		if (spriteLists[index] == scene) {
			spriteLists[index] = scene.prev;
		}
		else if (scene.next != null) {
			scene.next.prev = scene.prev;
		}
		scene.next = null;
		scene.prev = null;
	}

	// Lists 7..13 hold the free sprites for lists 0..6.
	public static final Scene acquireSprite(final int index) {
		// Returns null for an index outside 0..6 or when the matching free list is empty.
		// Otherwise the free head moves to the active list.
		if (index < 7 && index >= 0 && spriteLists[index + 7] != null) {
			final Scene head = spriteLists[index + 7];
			removeFromList(index + 7, head);
			addToList(index, head);
			return head;
		}
		return null;
	}

}
