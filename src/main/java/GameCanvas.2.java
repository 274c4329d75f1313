import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: shared static game state and the per-frame collision handling.
public final class GameCanvas extends FullCanvas implements Runnable {
    public static int[] transforms = {0, 8192, 16384, 180, 270, 8462, 16654, 90};
    public static ByteArrayInputStream dataStream;
    public static short[][] tileMaps;
    public static short[][] tileLayers;
    public static byte[][] byteTables;
    public static Animation[] animations = null;
    public static SpriteData spriteData = new SpriteData(null);
    public static Image[][] imageSets = null;
    public static Graphics bufferGraphics = null;
    public static Image[] images = null;
    public static byte[][] imageData = null;
    public static int[][] levelParams = null;
    public static int levelIndex;
    public static Graphics screenGraphics = null;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int frameCounter = 0;
    public static int[] intBuffer = null;
    public static short[][] slotTable = new short[15][3];
    public static boolean menuActive = false;
    public static int selection = -1;
    public static boolean hideSprites = true;
    public static byte shakeTimer = 0;
    public static boolean paused = false;
    public static boolean bombActive = false;
    public static byte bombFrame = 0;
    public static int score = 0;
    public static byte comboChain = 0;
    public static int stageNumber = 0;
    public static byte[][] textData = null;
    public static int pendingIndex = -1;
    public static int[] stats = new int[7];
    public static short[][] enemyDefs = null;
    public static int tick;
    public static Scene player = null;
    public static Scene companion = null;
    public static Scene[] groups = null;
    public static short[] formationIds = null;
    public static byte[] formationCounts = null;
    public static Scene[] formationLast = null;
    public static byte formationCount = 0;

    // Runs the screen-clearing bomb effect and resolves all collisions for one frame.
    public static final void updateCollisions() {
        int counter = 0;
        if (bombActive) {
            // Resets the clip to the full 176x208 screen, then narrows it to the play area, rows
            // 14 through 189.
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(0, 14, 176, 176);
            int phase;
            // phase is bombFrame capped at 20. Because the thresholds below use >=, each sweep
            // repeats on every later frame until the bomb ends. The 0x2000 tests skip sprites that
            // are already marked.
            if ((phase = bombFrame > 20 ? 20 : (int) bombFrame) >= 20 && !hideSprites) {
                for (Scene sprite = groups[3]; sprite != null; sprite = sprite.next) {
                    if ((sprite.flags & 0x200000) != 0 && (sprite.flags & 0x2000) == 0 && !sprite.immune
                            && (sprite.anchor == null || sprite.x != sprite.anchor.x)) {
                        destroyBlock(sprite, true, false, false);
                    }
                }
                // Hazards are only struck while bombFrame is between 20 and 39.
                if (bombFrame < 40) {
                    for (Scene sprite = groups[6]; sprite != null; sprite = sprite.next) {
                        hitHazard(sprite, null, true);
                    }
                }
            }
            // phase equals 18 only when bombFrame is 18, so the shake is set once.
            if (phase == 18) {
                shakeTimer = 14;
            }
            if (phase >= 15 && !hideSprites) {
                for (Scene sprite = groups[0]; sprite != null; sprite = sprite.next) {
                    if ((sprite.flags & 0x200000) != 0 && (sprite.flags & 0x2000) == 0) {
                        killActor(sprite, false);
                    }
                }
            }
            if (phase >= 14 && !hideSprites) {
                for (Scene sprite = groups[4]; sprite != null; sprite = sprite.next) {
                    if ((sprite.flags & 0x2000) == 0) {
                        removeItem(sprite);
                    }
                }
            }
            if (phase >= 13 && !hideSprites) {
                for (Scene sprite = groups[0]; sprite != null; sprite = sprite.next) {
                    if ((sprite.flags & 0x200000) != 0 && (sprite.flags & 0x2000) == 0 && (sprite.flags & 2) != 0) {
                        killActor(sprite, false);
                    }
                }
            }
            if (phase >= 11 && !hideSprites) {
                for (Scene sprite = groups[0]; sprite != null; sprite = sprite.next) {
                    if ((sprite.flags & 0x200000) != 0 && (sprite.flags & 0x2000) == 0 && (sprite.flags & 0x100) != 0) {
                        killActor(sprite, false);
                    }
                }
            }
            // The flash is drawn only for bombFrame 9 through 18. Frames 10, 11, 13 and 16 are
            // solid and the rest are striped.
            if (phase >= 9 && !hideSprites && bombFrame <= 18) {
                byte clamped;
                if ((clamped = bombFrame) > 13) {
                    clamped = 13;
                }
                screenGraphics.setColor(16777215);
                screenGraphics.setStrokeStyle(0);
                if (bombFrame != 10 && bombFrame != 11 && bombFrame != 13 && bombFrame != 16) {
                    for (phase = 0; phase < 176; phase += 2) {
                        // The width grows with clamped: at 9 it spans x 71–105, and at 13 it spans
                        // 0–176. bombFrame % 2 shifts the stripes to alternate rows on alternate
                        // frames.
                        screenGraphics.drawLine(88 - 88 * (clamped - 8) / 5, 14 + phase + bombFrame % 2, 88 + 88 * (clamped - 8) / 5,
                                14 + phase + bombFrame % 2);
                    }
                } else {
                    screenGraphics.setColor(16777215);
                    // The height is 161 + 15·(clamped − 8)/5, so it is 164 at clamped 9 and 176 at
                    // 13.
                    screenGraphics.fillRect(88 - 88 * (clamped - 8) / 5, 14, 176 * (clamped - 8) / 5, 161 + 15 * (clamped - 8) / 5);
                }
            }
            if (phase >= 1) {
                updateEffects();
                drawEffects();
                if (!hideSprites) {
                    for (Scene sprite = groups[1]; sprite != null; sprite = sprite.next) {
                        if ((sprite.flags & 0x2000) == 0) {
                            removeShot(sprite, 9);
                        }
                    }
                }
            } else {
                // Only the first frame has phase 0. It drops a carried sprite marked 0x40 and
                // restores the screen.
                if (player.carried != null && (player.carried.flags & 0x40) != 0) {
                    player.carried.release();
                    player.carried = null;
                }
                restoreScreen();
            }
            // The bomb lasts 61 frames (0 through 60). bombFrame never exceeds 61, so the byte
            // cannot overflow.
            bombFrame++;
            if (bombFrame > 60) {
                bombFrame = 0;
                bombActive = false;
            }
        }
        for (Scene sprite = groups[0]; sprite != null; sprite = sprite.next) {
            int handled = 0;
            if ((sprite.flags & 0x200000) != 0) {
                // A marked sprite with bit 2 still hurts the player on contact.
                if ((sprite.flags & 0x2000) != 0 && (sprite.flags & 2) != 0 && collides(sprite, player)) {
                    damagePlayer(1);
                }
                // A touch from a live, uncarried sprite lacking 0x400, 0x100 and 0x800000 always
                // costs the player a hit. A sprite with bit 2 switches to states[2] instead of
                // dying.
                if ((sprite.flags & 0x2000) == 0 && (sprite.flags & 0x400) == 0 && (sprite.flags & 0x100) == 0 && (sprite.flags & 0x800000) == 0
                        && sprite != player.carried && touches(player, sprite)) {
                    if ((sprite.flags & 2) != 0) {
                        sprite.setState(sprite.states[2]);
                        playTone(13, 1, 100);
                    } else {
                        killActor(sprite, true);
                    }
                    damagePlayer(1);
                } else {
                    if ((sprite.flags & 0x2000) == 0 && sprite != player.carried && collides(player, sprite)) {
                        killActor(sprite, true);
                    }
                    // Shots only affect sprites without bit 2, or bit-2 sprites that are in
                    // states[0] and lack 0x800.
                    if ((sprite.flags & 0x2000) == 0 && (sprite.flags & 0x800000) == 0
                            && ((sprite.flags & 2) == 0 || sprite.state == sprite.states[0] && (sprite.flags & 0x800) == 0)) {
                        for (Scene shot = groups[2]; shot != null; shot = shot.next) {
                            if ((shot.flags & 0x2000) == 0 && collides(shot, sprite)) {
                                if (shot.moveSpeed == 1228800) {
                                    triggerSpecialHit();
                                }
                                sprite.health -= shot.health;
                                // A killing shot ends at once and stops the scan; handled then
                                // skips the pair checks. A non-lethal shot explodes from frame 20
                                // and the scan goes on, so several shots can land in one frame.
                                if (sprite.health <= 0) {
                                    killActor(sprite, false);
                                    removeShot(shot, -1);
                                    handled = 1;
                                    break;
                                }
                                removeShot(shot, 20);
                            }
                        }
                    }
                    if (handled != 1) {
                        Scene other = groups[0];
                        // This loop pairs the sprite with the others in its group. Every path
                        // either continues to the next other or falls out. Once the scan ends, and
                        // only if nothing set handled, the group checks below run once and the
                        // final break leaves.
                        while (true) {
                            if (other != null) {
                                // A sprite already marked 0x2000 destroys live sprites it collides
                                // with. Unless it has a bit of 0x800002, this only reaches targets
                                // marked 0x4000 or sharing its formationId.
                                if ((sprite.flags & 0x2000) != 0 && (other.flags & 0x2000) == 0) {
                                    if ((sprite.flags & 0x800002) == 0 && (other.flags & 0x4000) == 0 && other.formationId != sprite.formationId) {
                                        other = other.next;
                                        continue;
                                    }
                                    if ((other.flags & 0x100) == 0 || other.carried == null || (other.carried.flags & 2) == 0
                                            || !collides(sprite, other.carried)) {
                                        if (collides(sprite, other)) {
                                            if ((other.flags & 2) != 0) {
                                                if ((other.flags & 0x400000) == 0) {
                                                    if (other.carried != null) {
                                                        other.carried.carried = null;
                                                        other.carried = null;
                                                    }
                                                    other.setState(other.states[3]);
                                                } else {
                                                    killActor(other, false);
                                                    if (shakeTimer <= 3) {
                                                        shakeTimer = 6;
                                                    }
                                                }
                                            } else {
                                                other.flags |= 0x4000;
                                                killActor(other, false);
                                                if (shakeTimer <= 3) {
                                                    shakeTimer = 6;
                                                }
                                            }
                                        }
                                        other = other.next;
                                        continue;
                                    }
                                    if ((other = other.next) != null) {
                                        killActor(other, false);
                                        if (shakeTimer <= 3) {
                                            shakeTimer = 6;
                                        }
                                        other = other.next;
                                        continue;
                                    }
                                } else {
                                    // A live sprite skips itself, marked others, and the sprite
                                    // the player carries.
                                    if ((sprite.flags & 0x2000) != 0 || sprite == other || (other.flags & 0x2000) != 0 || sprite == player.carried) {
                                        other = other.next;
                                        continue;
                                    }
                                    // A sprite with bit 2 and 0x800 (but not 0x800000) that
                                    // touches another stops. It breaks its carried link both ways,
                                    // is marked 0x4000 and ends the pair scan.
                                    if ((sprite.flags & 2) != 0 && (sprite.flags & 0x800) != 0 && (sprite.flags & 0x800000) == 0) {
                                        if (!touches(other, sprite)) {
                                            other = other.next;
                                            continue;
                                        }
                                        sprite.moveSpeed = 0;
                                        sprite.moveStep = 0;
                                        sprite.stopped = true;
                                        if (sprite.carried != null) {
                                            sprite.carried.carried = null;
                                            sprite.carried = null;
                                        }
                                        sprite.flags |= 0x4000;
                                        sprite.setState(sprite.states[2]);
                                        playTone(13, 1, 100);
                                        playSound(35);
                                        handled = 1;
                                    } else {
                                        // A sprite with 0x800000 that touches another kills both
                                        // of them.
                                        if ((sprite.flags & 0x800000) == 0 || !touches(other, sprite)) {
                                            other = other.next;
                                            continue;
                                        }
                                        sprite.moveSpeed = 0;
                                        sprite.moveStep = 0;
                                        sprite.stopped = true;
                                        // Passing each sprite's own 0x4000 bit as the cause keeps
                                        // a chain kill on the bonus path. Any other kill takes the
                                        // path that resets comboChain.
                                        killEnemy(sprite, sprite.flags & 0x4000, false);
                                        killEnemy(other, other.flags & 0x4000, false);
                                        if (shakeTimer <= 3) {
                                            shakeTimer = 6;
                                        }
                                        playSound(34);
                                        handled = 1;
                                    }
                                }
                            }
                            if (handled == 1) {
                                break;
                            }
                            // A group-1 entry that has a behavior kills the 0x800000 sprite and
                            // explodes. One without a behavior ends at once, after killing a bit-2
                            // sprite through the 0x4000 chain path.
                            for (Scene target = groups[1]; target != null; target = target.next) {
                                if ((target.flags & 0x2000) == 0) {
                                    if ((sprite.flags & 0x800000) != 0 && player.carried != sprite && collides(target, sprite)) {
                                        if (target.behavior != null) {
                                            killActor(sprite, false);
                                            removeShot(target, 9);
                                        } else {
                                            if ((sprite.flags & 2) != 0) {
                                                sprite.moveSpeed = 0;
                                                sprite.stopped = true;
                                                killEnemy(sprite, 16384, false);
                                            }
                                            removeShot(target, -1);
                                        }
                                    } else if ((sprite.flags & 0x2000) != 0 && overlaps(sprite, target)) {
                                        // Marked sprites clear any group-1 entry they overlap.
                                        removeShot(target, -1);
                                    }
                                }
                            }
                            for (Scene target = groups[4]; target != null; target = target.next) {
                                if ((sprite.flags & 0x2000) != 0 && collides(sprite, target)) {
                                    removeItem(target);
                                }
                            }
                            for (Scene target = groups[3]; target != null; target = target.next) {
                                if ((sprite.flags & 0x2000) != 0 && collides(sprite, target)) {
                                    destroyBlock(target, false, true, false);
                                }
                                // A live 0x800000 sprite touching a live block destroys both of
                                // them.
                                if ((sprite.flags & 0x800000) != 0 && (sprite.flags & 0x2000) == 0 && (target.flags & 0x2000) == 0
                                        && touches(target, sprite)) {
                                    sprite.moveSpeed = 0;
                                    sprite.moveStep = 0;
                                    sprite.stopped = true;
                                    killEnemy(sprite, sprite.flags & 0x4000, false);
                                    destroyBlock(target, true, true, false);
                                }
                            }
                            for (Scene target = groups[6]; target != null; target = target.next) {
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
        for (Scene sprite = groups[1]; sprite != null; sprite = sprite.next) {
            if ((sprite.flags & 0x2000) == 0) {
                for (Scene shot = groups[2]; shot != null; shot = shot.next) {
                    if ((shot.flags & 0x2000) == 0 && overlaps(sprite, shot)) {
                        if (shot.moveSpeed == 1228800) {
                            triggerSpecialHit();
                        }
                        // Entries with a behavior take damage from health. Those without one end
                        // on the first hit.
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
        for (Scene sprite = groups[4]; sprite != null; sprite = sprite.next) {
            if (collides(player, sprite)) {
                removeItem(sprite);
            }
        }
        for (Scene sprite = groups[1]; sprite != null; sprite = sprite.next) {
            if ((sprite.flags & 0x2000) == 0 && collides(sprite, player)) {
                removeShot(sprite, 21);
                damagePlayer(1);
            }
        }
        // The sprite the player carries is exempt from shots.
        for (Scene sprite = groups[4]; sprite != null; sprite = sprite.next) {
            for (Scene shot = groups[2]; shot != null; shot = shot.next) {
                if (sprite != player.carried && collides(shot, sprite)) {
                    if (shot.moveSpeed == 1228800) {
                        triggerSpecialHit();
                    }
                    sprite.health -= shot.health;
                    if (sprite.health > 0) {
                        removeShot(shot, 20);
                    } else {
                        removeItem(sprite);
                        removeShot(shot, -1);
                    }
                }
            }
        }
        for (Scene sprite = groups[6]; sprite != null; sprite = sprite.next) {
            for (Scene shot = groups[2]; shot != null; shot = shot.next) {
                if ((shot.flags & 0x2000) == 0) {
                    hitHazard(sprite, shot, false);
                }
            }
            int push;
            if ((push = pushOverlap(sprite, player)) != 0) {
                // The player is only damaged while the hazard, or the sprite it carries, moves
                // upward (velocityY < 0). The push applies regardless.
                if (sprite.carried == null && sprite.velocityY < 0 || sprite.carried != null && sprite.carried.velocityY < 0) {
                    damagePlayer(1);
                    // The shake is only raised when it is at most 6, so a longer shake already
                    // running is not cut short.
                    if (shakeTimer <= 6) {
                        shakeTimer = 9;
                    }
                }
                // push is shifted left 8 to match the scale of x: a push of 3 moves x by 768.
                player.x -= push << 8;
            }
        }
        // Only the first block the player collides with is handled each frame; the trailing break
        // ends the scan after it. Anchored blocks whose anchor shares their x are skipped, which
        // is the same test the bomb sweep uses.
        Scene block = groups[3];
        while (block != null) {
            if ((block.flags & 0x200000) == 0 || (block.flags & 0x2000) != 0 || block.anchor != null && block.anchor.x == block.x || !collides(player, block)) {
                block = block.next;
                continue;
            }
            // A block using animations[8] restarts from frame 2 instead of being destroyed.
            if (block.animator.animation == animations[8]) {
                block.animator.start(2);
            } else {
                int standing = 0;
                // Counts the run of consecutive list entries that share this block's x, starting
                // with the block itself. This relies on blocks in one column being adjacent in the
                // list. A frame with (frame - 1) % 3 == 2 (frames 3, 6, 9…) does not count toward
                // the total.
                for (Scene other = block; other != null && other.x == block.x; other = other.next) {
                    if ((other.animator.frame - 1) % 3 != 2) {
                        standing++;
                    }
                }
                // Three or more counted blocks in the column also cost the player a hit before the
                // block is destroyed.
                if (standing >= 3) {
                    damagePlayer(1);
                }
                destroyBlock(block, true, false, true);
            }
            break;
        }
        // Every hit calls destroyBlock after health is reduced. A shot ends with the explosion
        // from frame 20.
        for (Scene other = groups[3]; other != null; other = other.next) {
            if ((other.flags & 0x200000) != 0 && (other.flags & 0x2000) == 0 && other.animator.animation != animations[8]) {
                for (Scene shot = groups[2]; shot != null; shot = shot.next) {
                    if ((shot.flags & 0x2000) == 0 && collides(shot, other)) {
                        if (shot.moveSpeed == 1228800) {
                            triggerSpecialHit();
                        }
                        removeShot(shot, 20);
                        other.health -= shot.health;
                        destroyBlock(other, false, true, false);
                    }
                }
            }
        }
        for (Scene other = groups[5]; other != null; other = other.next) {
            if (!other.inactive && collides(other, player) && other.behavior != null) {
                collectItem(other);
            }
        }
    }

    // Removes a shot; plays the explosion from the given frame, or ends it at once when the frame is -1.
    public static final void removeShot(Scene sprite, int frame) {
        // Marking the shot with 0x2000 and clearing its behavior and path takes it out of every
        // later collision test and stops its motion.
        sprite.moveSpeed = 0;
        sprite.moveStep = 0;
        sprite.stopped = true;
        sprite.flags |= 0x2000;
        sprite.flags &= ~0x200;
        sprite.behavior = null;
        sprite.path = null;
        // A frame of -1 ends the shot at once with no explosion. Any other frame plays
        // animations[1] from that frame.
        if (frame != -1) {
            sprite.animator.animation = animations[1];
            sprite.animator.start(frame);
            return;
        }
        sprite.animator.finished = true;
    }

    /**
     * Stops the enemy, updates the formation and combo bookkeeping by cause, starts its explosion,
     * and unless silent, awards score and releases its drop.
     */
    public static final void killEnemy(Scene sprite, int cause, boolean silent) {
        if ((sprite.flags & 0x800) != 0) {
            sprite.flags &= ~0x800;
            sprite.moveSpeed = 0;
            sprite.moveStep = 0;
            sprite.stopped = true;
        }
        int explosionFrame;
        // Cause 0x4000 is the chain path. When the sprite's formation is down to its last counted
        // member and the sprite is not formationLast, this pays the formation bonus and raises
        // comboChain.
        if ((cause & 0x4000) != 0) {
            explosionFrame = randomBetween(14, 17);
            playTone(13, 1, 100);
            if (shakeTimer <= 3) {
                shakeTimer = 6;
            }
            if (sprite.formationId >= 0) {
                // find the slot of the sprite's formation
                int slot;
                // When the search ends with slot == formationCount, the formation is not tracked
                // and no bookkeeping happens.
                for (slot = 0; slot < formationCount && formationIds[slot] != sprite.formationId; slot++) {}
                if (slot < formationCount) {
                    if (sprite != formationLast[slot]) {
                        if (formationCounts[slot] <= 1) {
                            // comboChain is capped separately for each use: 3 for the bonus shown,
                            // 4 for the sound offset and 5 for the score. For example, comboChain
                            // 2 adds 2000, comboChain 7 adds 5000, and comboChain 0 adds nothing.
                            showBonus(3 < comboChain ? (byte) 3 : comboChain, sprite.screenX, sprite.screenY);
                            playSound(37 + (4 < comboChain ? (byte) 4 : comboChain));
                            score += 1000 * (comboChain < 5 ? comboChain : (byte) 5);
                            stats[2]++;
                            comboChain++;
                            formationLast[slot] = null;
                            // Removing a slot shifts the later entries down so that formationIds,
                            // formationCounts and formationLast stay packed and aligned in the
                            // first formationCount places.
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
            // A kill without cause 0x4000 resets comboChain and drops the whole formation slot, so
            // that formation can no longer pay a bonus.
            explosionFrame = randomBetween(9, 14);
            comboChain = 0;
            playTone(13, 1, 100);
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
        // The cause bits are merged into flags along with 0x2000, so a 0x4000 kill stays marked
        // 0x4000.
        sprite.animator.animation = animations[1];
        sprite.animator.start(explosionFrame);
        sprite.flags |= cause | 0x2000;
        // Breaks the carry link both ways so the player never holds a dying sprite.
        if (player.carried == sprite) {
            player.carried = null;
            sprite.carried = null;
        }
        // 0x29 is any of bits 0x20, 0x8 or 0x1. This stat counts even silent kills.
        if ((sprite.flags & 0x29) != 0) {
            stats[5]++;
        }
        if (silent) {
            return;
        }
        // Sprites with bit 2 give no score. Others give column 7 of their enemyDefs row.
        if ((sprite.flags & 2) == 0) {
            addScore(enemyDefs[sprite.typeIndex][7]);
        }
        if (sprite.drop != null) {
            // In a formation, a pending formation discards the drop instead of releasing it.
            if (sprite.formationId >= 0 && formationPending(sprite)) {
                sprite.drop = null;
                return;
            }
            sprite.drop.x = sprite.x;
            sprite.drop.y = sprite.y;
            if ((sprite.flags & 0x400) != 0) {
                sprite.drop.x += levelParams[levelIndex][6] - sprite.params[6];
            }
            sprite.drop.inactive = false;
            // A drop without a behavior gets 25 frames of life and a toss of −256 in y, and −256
            // in x (or −512 for 0x400 sprites).
            if (sprite.drop.behavior == null) {
                sprite.drop.lifetime = 25;
                if ((sprite.flags & 0x400) != 0) {
                    sprite.drop.velocityX = -512;
                } else {
                    sprite.drop.velocityX = -256;
                }
                sprite.drop.velocityY = -256;
            }
            // Clearing the link ensures the drop is released only once.
            sprite.drop = null;
        }
    }
}
