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
    public int[]        layerRow;

    public int          typeIndex, flags, health, lifetime, moveSpeed, pathFrame;
    public boolean      active, hidden, stopped, immune, hitFromAbove;
    public short[]      animSet;
    public int          currentAnim, lastAnim, baseIndex, hitStreak, delay;
    public short[]      extra = new short[2];

    // List links, the partner (rider/carrier, block below), the drop it carries
    public Scene        next, prev, partner, drop, target;
    // Its script's paths (scriptPaths[script]) and the payload it is following
    // (scriptBytes[script]; null once a path ends with "stay")
    public short[][]    behavior;
    public byte[]       path;
    public Object       polygon, mirror, nextScene, actor, direction, focus, speed, controller, atk7;
    // The path it follows, its next step and the end of its steps in the payload, frames left of the step
    public int          pathIndex, pathPos, pathEnd, stepLeft;

    // Formation and block-stack bookkeeping, script fields set by processScript
    public short        formationId, memberDelay, stat;
    public int          spawnColumn, chainCount, extent;
    public byte         fireFlags, startDelay, drawState, frameStart, frameCount;

    // n is how many boxes of each kind it holds (0: none, it never collides); the
    // hazards (n 15) get a second player for their hit flash.
    public Scene(int n) {
        anim = new AnimPlayer(this);
        owner = n > 0 ? anim : null;
        hitboxes = new short[n][5];
        markers = new short[n][5];
        animSet = new short[5];
        if (n > 7) overlay = new AnimPlayer(this);
    }

    // A fresh actor of the type: typeStats[type] gives its bank, first anim (animSet is the
    // five from it; [1] is -1 when the type has a hit anim), script, hit anim, param (1 on a
    // hazard: damage stages), flags, health and score. With flag, (x, y) are 16-px tiles
    // from the screen's top-left, else 8.8 values. param is its script path, -1 none.
    public final void setup(int type, int x, int y, int param, boolean flag) {
        short[] st = GameCanvas.typeStats[type];
        typeIndex = type;
        flags = (st[5] & 0xFFFF) | 0x200000;
        if ((flags & 0x1000) != 0 && st[4] == 1) flags |= 1 << 26;
        health = st[6];
        // The player's own actors and shots (types 0-4) are placed on the screen, the rest in
        // their layer: the focus layer, or layer 0 with 0x400.
        layerRow = type < 5 ? null : GameCanvas.layers[(flags & 0x400) != 0 ? 0 : GameCanvas.focusIndex];
        posX = flag ? (x << 12) + (layerRow == null ? 0 : layerRow[6]) : x;
        posY = flag ? y << 12 : y;
        spawnColumn = posX >> 12;
        velocityX = velocityY = lifetime = moveSpeed = pathFrame = delay = hitStreak = chainCount = extent = 0;
        hitboxCount = markerCount = memberDelay = extra[0] = 0;
        startDelay = fireFlags = 0;
        extra[1] = st[3];
        formationId = -1;
        active = true;
        hidden = stopped = immune = hitFromAbove = false;
        partner = drop = target = null;
        for (int i = 0; i < 5; i++) animSet[i] = (short) (st[1] + i);
        if (st[3] != -1) animSet[1] = -1;
        baseIndex = st[1] + 5;
        lastAnim = pathIndex = -1;
        anim.data = GameCanvas.animData[st[0]];
        anim.faceRight = true;
        if (overlay != null) { overlay.data = anim.data; overlay.done = true; }
        setAnim(animSet[0]);
        behavior = st[2] < 0 || param < 0 ? null : GameCanvas.scriptPaths[st[2]];
        path = behavior == null ? null : GameCanvas.scriptBytes[st[2]];
        if (behavior != null) go(param);
    }

    // Takes the actor out of play; the caller, or the sweep after the updates, moves it to
    // its free list. A held drop no other actor holds goes with it; a partner lets go.
    public final void reset() {
        if (drop != null && drop.hidden && !GameCanvas.isDropShared(this)) drop.reset();
        if (partner != null && partner.partner == this) partner.partner = null;
        active = false;
        anim.done = true;
        flags = velocityX = velocityY = hitboxCount = markerCount = 0;
        drop = partner = null;
    }

    public final void setAnim(int n) {
        currentAnim = n;
        anim.play(n);
    }

    // Feet on the screen: the 8.8 position less its layer's scroll. Drawing fills the boxes.
    public final void render() {
        int x = (posX - (layerRow == null ? 0 : layerRow[6])) >> 8, y = posY >> 8;
        screenX = (short) x;
        screenY = (short) y;
        originX = targetX; originY = targetY; targetX = x; targetY = y;
        if (layerRow != null && velocityX != 0) anim.faceRight = velocityX > 0;
        anim.draw(x, y);
        if (overlay != null && !overlay.done) { overlay.faceRight = anim.faceRight; overlay.draw(x, y); }
    }

    // One frame: the end of a hazard's hit, a start delay, the steps and shots of its path, or
    // with no behaviour a fall onto what is below it in its column or the ground row; then the
    // move by its velocity. It goes out of play when its anim or lifetime is over, its path
    // leaves or it is off the play area; the player's own actors never do.
    public final void update() {
        if (!active || hidden) return;
        if (lastAnim >= 0 && delay == 0) delay = 8;
        if (delay > 0 && --delay == 0) {
            flags &= ~0x4000;
            if (lastAnim >= 0) setAnim(lastAnim != animSet[1] ? lastAnim : animSet[0]);
            else if (anim.animIndex == extra[1]) anim.play(baseIndex + extra[0]);
            lastAnim = -1;
        }
        // a dying actor (0x2000) drifts on without its path
        if (path != null && !stopped && (flags & 0x2000) == 0) {
            if (startDelay > 0) startDelay--;
            else if (memberDelay > 0) memberDelay--;
            else {
                int shots = behavior[pathIndex][2];
                for (int i = pathEnd; i < pathEnd + shots && (fireFlags & 0xC) != 0; i += 2) {
                    Scene s;
                    if ((path[i] & 0xFF) == pathFrame && (s = GameCanvas.acquireSprite(1)) != null) s.setup(path[i + 1], posX, posY, 0, false);
                }
                pathFrame++;
                if (stepLeft == 0 && pathPos == pathEnd) {
                    int n = path[pathEnd + shots];
                    velocityX = velocityY = 0;
                    if (n == -2) { reset(); return; }
                    if (n < 0) path = null; else go(n);
                }
                if (stepLeft == 0 && pathPos < pathEnd) {
                    velocityX = path[pathPos] << 8;
                    velocityY = path[pathPos + 1] << 8;
                    stepLeft = path[pathPos + 2] & 0xFF;
                    pathPos += 3;
                }
                if (stepLeft > 0) stepLeft--;
            }
        }
        // a carrier that lost its rider charges
        if ((flags & 0x800) != 0) velocityX = anim.faceRight ? 768 : -768;
        if (behavior == null && typeIndex > 4 && !stopped) {
            int g = 160 << 8;
            for (Scene b = prev; b != null && b.posX == posX; b = b.prev)
                if (b.active && b.health > 0 && (b.flags & 0x2000) == 0) { g = b.posY - (b.extent << 8); break; }
            if ((velocityY += 64) + posY >= g) {
                velocityX = velocityY = 0;
                posY = g;
                // the last piece of debris down lets the column's drop go
                if ((flags & 0x40) != 0) {
                    if (drop != null && !GameCanvas.isDropShared(this)) { drop.posX = posX; drop.posY = posY; drop.hidden = false; }
                    drop = null;
                }
            }
        }
        if (!stopped) { posX += velocityX; posY += velocityY; }
        // a block carries what stands on it; a rider sits on its carrier
        if (partner != null && extent > 0) partner.posY = posY - (extent << 8);
        if ((flags & 0x100) != 0 && partner != null && partner.markerCount > 0) {
            posX = partner.posX;
            posY = partner.posY - (partner.markers[0][3] << 9);
        }
        if (typeIndex < 4) return;
        int x = (posX - (layerRow == null ? 0 : layerRow[6])) >> 8, y = posY >> 8;
        if (anim.done && delay == 0 && anim.data != GameCanvas.animData[8] || lifetime > 0 && --lifetime == 0
                || x < -48 || x > 272 || y < -48 || y > 256) reset();
    }

    // Starts path p: its anim when it comes from another path (an offset in the type's anims;
    // -1 keeps the one playing), then its steps from the first.
    private void go(int p) {
        if (behavior[p][0] >= 0 && p != pathIndex) setAnim(animSet[0] + behavior[p][0]);
        pathIndex = p;
        pathPos = 0;
        for (int i = 0; i < p; i++) pathPos += behavior[i][1] + behavior[i][2] + behavior[i][3];
        pathEnd = pathPos + behavior[p][1];
        stepLeft = pathFrame = velocityX = velocityY = 0;
    }
}
