import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// AnimPlayer — keyframe animation playback over an AnimData bank.
//
// When a Scene owns this player, marker (type 2) and hitbox (type 3)
// rectangles found in the current frame are written into that scene while drawing.
//
// Key record (frameData, 5 bytes):
//   key0..key1[12:0] = frame index into segmentTable, mask 0x1FFF
//                      (0x1FFF = jump marker, key2 holds the target key)
//   key1[7:5]        = flip bits (bit5 = H-flip, bit6 = V-flip)
//   key2             = frame duration, halved on load (0 = hold)
//   key3             = X offset (signed byte, added to the part's X)
//   key4             = Y offset (signed byte, added to the part's Y)

public final class AnimPlayer {

    public AnimData     data;
    public boolean      done;
    public boolean      faceRight;
    public Scene        scene;
    // Image variant index into GameCanvas.frameImages
    public byte         variant = 0;
    public Image        img;
    public int          frameWidth;
    public int          srcX, srcY, srcW, srcH;
    public int          imgW, imgH;

    public short        animIndex;
    public short        step, cursor, cursorEnd;
    public short        startIndex, endIndex;
    public short        regionIdx, dataIndex, partIndex;
    public short        timer1, delay;
    public short        flipBase, transform;

    public AnimPlayer(Scene pScene) {
        scene       = pScene;
        data        = null;
        done        = false;
        faceRight   = true;
    }

    // Advances the key cursor when the current frame's time is up, then draws
    // every sprite part of the frame at (x, y). Non-sprite parts feed the
    // owning scene's marker and hitbox tables.
    public final void draw(int x, int y) {
        int scaleY, scaleX, absX, absYReal, desc1, desc0;
        boolean animated = false;
        int offsetX, offsetY;

        // delay -1 marks a hold key (duration 0 on load), so the cursor never advances by time;
        // only play, seek or playLoose move it.
        if (delay != -1) {
            // The key advances only once timer1 exceeds delay, so a key with halved delay d is
            // shown for d+1 draws after its load; a delay of 2 stays up for 3 calls.
            if (timer1 > delay) {
                // For the special scene, a held left key steps backward and a held right key steps
                // forward two keys at a time; any other scene always advances by one.
                if (scene == GameCanvas.steeredScene && GameCanvas.leftHeld) {
                    step--; cursor--;
                    // Stepping back past the first key wraps to the last key before cursorEnd,
                    // keeping step equal to cursor minus the animation's first key.
                    if (step < 0) { step = (short)(cursorEnd - cursor - 3); cursor = (short)(cursorEnd - 2); }
                } else if (scene == GameCanvas.steeredScene && GameCanvas.rightHeld) {
                    step = (short)(step + 2); cursor = (short)(cursor + 2);
                    // Clamping to cursorEnd (step with it) sends the next check into the end
                    // branch, so a double step never reads past the animation.
                    if (cursor >= cursorEnd) { step = (short)(step - (cursor - cursorEnd)); cursor = cursorEnd; }
                } else { step++; cursor++; }
                animated = true;
                if (cursor < cursorEnd) load(true);
                else                    { step--; cursor--; done = true; animated = false; }
            } else if (timer1 == 0) {
                // timer1 is 0 on the first draw after a load, so rectangles are rebuilt from the
                // new key.
                animated = true;
            }
        }

        // Counts restart each draw so the scene's tables hold only this frame's rectangles; other
        // players sharing the scene leave them alone.
        if (scene != null && scene.owner == this) { scene.hitboxCount = 0; scene.markerCount = 0; }

        partIndex = startIndex;
        while (partIndex < endIndex) {
            // A frame part is 4 bytes: region index in the low 13 bits, part flip bits in bits
            // 5..7 of byte 1, then signed X and Y offsets.
            regionIdx = (short)(((data.pointData[partIndex*4  ] & 0xFF) | ((data.pointData[partIndex*4+1] & 0xFF)<<8)) & 0x1FFF);
            flipBase  = (short)((data.frameData[cursor*5+1] & 0xFF) >> 5);
            transform = (short)((data.pointData[partIndex*4+1] & 0xFF) >> 5);
            absX      = data.frameData[cursor*5+3] + data.pointData[partIndex*4+2];
            absYReal  = data.frameData[cursor*5+4] + data.pointData[partIndex*4+3];

            // Facing left inverts the key's H-flip, so both offsets and transform bits mirror
            // about x.
            if (!faceRight) {
                if ((flipBase & 0x01) == 0) flipBase |= 1; else flipBase &= ~1;
            }
            // A key-level flip negates the offset and toggles the matching part transform bit, so
            // the two flips cancel when both are set.
            if ((flipBase & 0x02) != 0) {
                absYReal *= -1;
                if ((transform & 0x02) != 0) transform &= ~2; else transform |= 2;
            }
            if ((flipBase & 0x01) != 0) {
                absX *= -1;
                if ((transform & 0x01) != 0) transform &= ~1; else transform |= 1;
            }
            absX     += x;
            absYReal += y;

            // Descriptor byte 0 has bit 7 set for a sprite part and holds the sprite sheet index
            // in bits 0..6; otherwise bits 0..6 are the part type.
            desc0 = data.descData[regionIdx*6] & 0xFF;
            if ((desc0 & 0x80) != 0) {
                // Sprite part
                desc0 &= 0x7F;
                img  = GameCanvas.frameImages[desc0][variant];
                srcX = data.descData[regionIdx*6+1] & 0xFF;
                srcY = data.descData[regionIdx*6+2] & 0xFF;
                srcW = data.descData[regionIdx*6+3] & 0xFF;
                srcH = data.descData[regionIdx*6+4] & 0xFF;
                imgW = img.getWidth();
                imgH = img.getHeight();

                boolean override;
                // Transform bit 2 swaps axes: the source rectangle is moved into the rotated
                // image's coordinates and width and height are exchanged before the mirrors are
                // applied.
                if ((transform & 0x04) != 0) {
                    int t = srcX; srcX = imgH - (srcY + srcH); srcY = t;
                    t = imgW; imgW = imgH; imgH = t;
                    t = srcW; srcW = srcH; srcH = t;
                    override = true;
                } else { override = false; }
                // Mirroring moves the source rectangle to the opposite edge; with imgW 64, srcX
                // 10, srcW 16 the new srcX is 38.
                if ((transform & 0x01) != 0) { srcX = imgW - srcX - srcW; override = true; }
                if ((transform & 0x02) != 0) { srcY = imgH - srcY - srcH; override = true; }

                // Facing left the part is anchored on its right edge, so it moves left by its
                // width.
                if (!faceRight) absX -= srcW;
                GameCanvas.setClipArea(absX, absYReal, srcW, srcH);
                // The whole image is drawn shifted so the source rectangle lands at (absX,
                // absYReal); setClipArea is called first with that rectangle.
                int dstX = absX - srcX, dstY = absYReal - srcY;
                // Any flip or rotation goes through DirectGraphics with the mode looked up by
                // transform; plain parts use the standard drawImage.
                if (override) {
                    DirectUtils.getDirectGraphics(GameCanvas.graphics).drawImage(img, dstX, dstY, Graphics.TOP | Graphics.LEFT, GameCanvas.transformTable[transform]);
                } else {
                    GameCanvas.graphics.drawImage(img, dstX, dstY, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // Marker / hitbox part — only collected for the scene's owner
                offsetX = offsetY = 0;
                desc1 = data.descData[regionIdx*6] & 0xFF & 0x7F;
                if (scene != null && scene.owner == this) {
                    if (animated) {
                        // Rectangles are stored as center and half sizes, so the center is absX
                        // plus half the width, or minus it when facing left.
                        scaleY = (data.descData[regionIdx*6+ 4] & 0xFF) >> 1;  // height/2
                        scaleX = (data.descData[regionIdx*6+ 3] & 0xFF) >> 1;  // width/2
                        // The ID is 12 bits: byte 1 low, low nibble of byte 2 high.
                        desc0  = data.descData[regionIdx*6+ 1] & 0xFF | (data.descData[regionIdx*6+2] & 0x0F & 0xFF)<<8;  // ID
                    } else { scaleX = scaleY = desc0 = 0; offsetX = scene.targetX - scene.originX; offsetY = scene.targetY - scene.originY; }
                    if (desc1 == 2) {
                        if (animated) {
                            if (faceRight) scene.markers[scene.markerCount][0] = (short)(absX + scaleX); else scene.markers[scene.markerCount][0] = (short)(absX - scaleX);
                            scene.markers[scene.markerCount][1] = (short)(absYReal + scaleY);
                            scene.markers[scene.markerCount][2] = (short)scaleX;
                            scene.markers[scene.markerCount][3] = (short)scaleY;
                            scene.markers[scene.markerCount][4] = (short)desc0;
                        } else { scene.markers[scene.markerCount][0] += offsetX; scene.markers[scene.markerCount][1] += offsetY; }
                        ++scene.markerCount;
                    } else if (desc1 == 3) {
                        if (animated) {
                            if (faceRight) scene.hitboxes[scene.hitboxCount][0] = (short)(absX + scaleX); else scene.hitboxes[scene.hitboxCount][0] = (short)(absX - scaleX);
                            scene.hitboxes[scene.hitboxCount][1] = (short)(absYReal + scaleY);
                            scene.hitboxes[scene.hitboxCount][2] = (short)scaleX;
                            scene.hitboxes[scene.hitboxCount][3] = (short)scaleY;
                            scene.hitboxes[scene.hitboxCount][4] = (short)desc0;
                        } else { scene.hitboxes[scene.hitboxCount][0] += offsetX; scene.hitboxes[scene.hitboxCount][1] += offsetY; }
                        ++scene.hitboxCount;
                    }
                }
            }
            partIndex++;
        }
        timer1++;
    }

    // play(n)      — start animation n from its first key
    // playLoose(n) — switch to animation n keeping the current step
    public final void play(int animIndex) {
        // A new animation starts at its first key; cursorEnd is the next animation's first key, so
        // animOffsets needs animCount+1 entries.
        done = false; this.animIndex = (short)animIndex;
        step = 0; cursor = (short)(data.animOffsets[this.animIndex] & 0xFFFF); cursorEnd = (short)(data.animOffsets[this.animIndex+1] & 0xFFFF);
        load(true);
    }
    public final void playLoose(int animIndex) {
        done = false; this.animIndex = (short)animIndex;
        // Keeps step as the relative key position in the new animation and leaves timer1 running,
        // so the switch keeps the timing of the current key.
        cursor = (short)((data.animOffsets[this.animIndex] & 0xFFFF) + step); cursorEnd = (short)(data.animOffsets[this.animIndex+1] & 0xFFFF);
        load(false);
    }

    // Loads the key at the cursor: its part range and its duration.
    // A key whose frame index is 0x1FFF jumps to the key given in key2.
    // pFrameData resets the frame timer.
    public final void load(boolean pFrameData) {
        dataIndex = (short)(((data.frameData[cursor*5] & 0xFF) | ((data.frameData[cursor*5+1] & 0xFF)<<8)) & 0x1FFF);
        // Only one jump is followed; a jump that lands on another jump key would read 0x1FFF as a
        // frame index.
        if (dataIndex == 0x1FFF) {
            // The jump target is relative to the current animation's first key, and step is reset
            // to match.
            step = (short)(data.frameData[cursor*5+2] & 0xFF);
            cursor = (short)((data.animOffsets[animIndex] & 0xFFFF) + (data.frameData[cursor*5+2] & 0xFF));
            dataIndex = (short)(((data.frameData[cursor*5] & 0xFF) | ((data.frameData[cursor*5+1] & 0xFF)<<8)) & 0x1FFF);
        }
        if (pFrameData) { timer1 = 0; }
        // A frame's parts run from segmentTable[frame] up to segmentTable[frame+1].
        startIndex = (short)(data.segmentTable[dataIndex] & 0xFFFF); endIndex = (short)(data.segmentTable[dataIndex+1] & 0xFFFF);
        // Durations are halved, so odd values lose their low bit and a stored 1 gives delay 0,
        // which still advances after one draw.
        delay = (short)(data.frameData[cursor*5+2] & 0xFF);
        if (delay == 0) { delay = -1; }
        else            { delay /= 2; }
    }

    // seek(n)            — jump to key n of the current animation, reset timer1
    // setFrame(n)        — seek and cache the width of the frame's first part in frameWidth
    // applyAttachment(n) — seek and copy the first part's rectangle into the scene
    public final void seek(int animFrame) { cursor = (short)((data.animOffsets[animIndex] & 0xFFFF) + animFrame); load(true); }

    public final void setFrame(int idx) {
        cursor = (short)((data.animOffsets[animIndex] & 0xFFFF) + idx); load(true);
        partIndex = startIndex; regionIdx = (short)(((data.pointData[partIndex*4] & 0xFF) | ((data.pointData[partIndex*4+1] & 0xFF)<<8)) & 0x1FFF);
        // Reads descriptor byte 3, which is the part's width.
        frameWidth = (data.descData[regionIdx*6+3] & 0xFF);
    }

    public final void applyAttachment(int idx) {
        if (scene == null) return;
        seek(idx);
        partIndex = startIndex; regionIdx = (short)(((data.pointData[partIndex*4] & 0xFF) | ((data.pointData[partIndex*4+1] & 0xFF)<<8)) & 0x1FFF);
        int frameType = data.descData[regionIdx*6] & 0xFF & 0x7F;
        // Only marker (2) and hitbox (3) first parts are copied; sprite or other parts leave the
        // scene untouched.
        if (frameType != 2 && frameType != 3) return;
        byte absX = data.pointData[partIndex*4+2]; byte absY = data.pointData[partIndex*4+3];
        if (frameType == 2) {
            // Markers go to animShorts and hitboxes to animBytes; both take the raw part offsets
            // and full width and height, not halves.
            scene.animShorts[0] = (short)absX; scene.animShorts[1] = (short)absY;
            scene.animShorts[2] = (short)(data.descData[regionIdx*6+3] & 0xFF); scene.animShorts[3] = (short)(data.descData[regionIdx*6+4] & 0xFF);
            return;
        }
        scene.animBytes[0] = absX; scene.animBytes[1] = absY;
        scene.animBytes[2] = (byte)(data.descData[regionIdx*6+3] & 0xFF); scene.animBytes[3] = (byte)(data.descData[regionIdx*6+4] & 0xFF);
    }
}
