// Scene - one actor of the game: the player and its weapon, effect and
// crosshair, enemies, shots, blocks, debris, drops and multi-part hazards.
// GameCanvas keeps them in the linked lists of spriteLists.

public final class Scene {

    // Animation players; owner is the player whose draw fills the boxes below
    public AnimPlayer   anim, overlay, owner;

    // Collision boxes {centerX, centerY, halfWidth, halfHeight, id}:
    // hitboxes (type-3 parts) attack, markers (type-2 parts) body
    public short[][]    hitboxes, markers;
    public int          hitboxCount, markerCount;
    public int          targetX, targetY, originX, originY;
    public short[]      animShorts = new short[4];
    public byte[]       animBytes = new byte[4];

    // Position and velocity in 8.8 fixed point, pixel position on screen
    public int          posX, posY, velocityX, velocityY;
    public short        screenX, screenY;
    public int[]        stats;

    public int          typeIndex, flags, health, lifetime, moveSpeed, moveStep;
    public boolean      active, hidden, stopped, immune, _hit;
    public short[]      animSet;
    public int          currentAnim, lastAnim, baseIndex, hitStreak, delay;
    public short[]      extra = new short[2];

    // List links, the partner (rider/carrier, block below), the drop it carries
    public Scene        next, prev, partner, drop, target;
    public Object       behavior, path, polygon, mirror, nextScene, actor, direction, focus, speed, controller, atk7;

    // Formation and block-stack bookkeeping, script fields set by processScript
    public short        formationId, pointIndex, stat;
    public int          group, chainCount, extent;
    public byte         iframes, state, drawState, frameStart, frameCount;

    public Scene(int n) {
    }

    public final void setup(int type, int x, int y, int param, boolean flag) {
    }

    public final void reset() {
    }

    public final void setAnim(int n) {
    }

    public final void render() {
    }

    public final void update() {
    }
}
