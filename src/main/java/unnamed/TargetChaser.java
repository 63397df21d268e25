/*
 * Moves a fixed-point body (positions scaled by 1024, as draw shows with its shift by 10) that
 * drifts with damped velocity and bounces off tiles and world edges, or orbits a picked flower
 * while chasing. update() either integrates velocity or calls chase(), and render() picks a
 * 16-step sprite frame from the heading or the orbit angle. setActive() is the only caller of
 * startChase() and stopChase(), and startChase() must run first so that startTime, the target and
 * turnDir are set before chase() reads them. The static phase and offset are shared by every
 * instance, and each render call advances them.
 */
package unnamed;

public final class TargetChaser {
    /**
     * Scratch box that updateTransform rebuilds around the current position; outBuf receives a
     * copy with its y entries halved.
     */
    private int[] workBuf;
    /**
     * Position saved by updateTransform (the target's while chasing) and read back by
     * getLastGroundHeight.
     */
    public int lastX;
    public int lastY;
    public Vec2 velocity;
    public int[] outBuf;
    private boolean active;
    /**
     * Movement angle set by moveBy from the velocity direction; render and stopChase treat adding
     * 512 as facing the opposite way.
     */
    private int heading;

    public int posX;
    public int posY;
    public boolean chasing;

    /**
     * -1 means no flower is targeted.
     */
    public int targetIndex;
    public int targetX;
    public int targetY;

    private int startX;
    private int startY;

    /**
     * Angle of the body around the target; chase() adds turnTimer to it every frame.
     */
    private int targetAngle;
    /**
     * Per-frame angle step while chasing: 60 at the start, falling to 40, with its sign taken from
     * turnDir.
     */
    private int turnTimer;
    private int turnDir;

    private int startTime;
    /**
     * Orbit radius; chase() places the body this far from the target along targetAngle.
     */
    private int chaseScale;
    /**
     * Makes sure collectFlower is called only once per chase.
     */
    private boolean notified;
    private static int phase;

    private static int[] offset;
    public int score;

    static {
        phase = 0;
        offset = new int[2];
    }

    public TargetChaser() {
        this.workBuf = new int[4];
        this.velocity = new Vec2();
        this.outBuf = new int[4];
        this.targetIndex = -1;
        this.targetAngle = -1;
        this.turnTimer = 0;
        this.turnDir = 0;
        this.chaseScale = 1024;
        this.notified = false;
        this.startTime = -1;
        this.targetX = 0;
        this.targetY = 0;
        this.startX = 0;
        this.startY = 0;
        this.chasing = false;
    }

    /**
     * The world bounds are read in the order left, top, right, bottom at indices 0, 1, 3 and 2.
     * The loop ends only when bounceOffTile reports no tile hit.
     */
    public final void reset() {
        Matrix.clearCounter(46);
        this.score = 0;
        final int[] bounds = HandsOnCanvas.worldBounds;
        final int left = bounds[0];
        final int right = bounds[2];
        final int top = bounds[1];
        final int bottom = bounds[3];
        // pick random positions until a free spot is found
        do {
            this.posX = Graphics2.randomRange(left, right);
            this.posY = Graphics2.randomRange(top, bottom);
        } while (HandsOnCanvas.bounceOffTile(this));
        this.velocity.set(0, 0);
        this.chasing = false;
        this.heading = 0;
        this.active = false;
    }

    public final void stop() {
        // Runs before chasing is cleared, so a body stopped mid-chase saves the target's position
        // as its last position.
        this.updateTransform();
        this.chasing = false;
        this.velocity.set(0, 0);
        this.heading = 0;
    }

    public final void draw() {
        // Shifting by 10 turns fixed point into pixels; y is then raised by 80 and halved, so a
        // posY of 20480 draws at (20+80)>>1 = 50.
        int x = this.posX >> 10;
        int y = this.posY >> 10;
        y += 80;
        Graphics2.drawSpriteFrame(4, x, y >> 1, 0);
    }

    private void computeOffset() {
        // The wobble scale falls linearly from 1024 at rest to 0 at the 14336 speed cap set in
        // moveBy; a speed of 7168 gives 512.
        int n = 1024 - (int)(this.velocity.length() * 1024L / 14336L);
        if (this.chasing) {
            n = 0;
        }
        // X and Y step through the tables at different rates (phase/2 and phase*3), so the wobble
        // does not trace a straight line.
        TargetChaser.offset[0] = 10 * n * Graphics2.sineLookup(TargetChaser.phase >> 1) >> 10;
        TargetChaser.offset[1] = 10 * n * Graphics2.cosLookup(TargetChaser.phase * 3) >> 10;
        TargetChaser.phase += 20;
    }

    private static int directionIndex(int quadrant, final int n) {
        quadrant += 64;
        final int cos = Graphics2.cosLookup(quadrant);
        final int sin = Graphics2.sineLookup(quadrant);
        final int n2 = 3;
        final int n3 = -3;
        final int n4 = 4;
        final int n5 = 0;
        final int n6 = cos >> 8;
        final int n7 = sin >> 8;
        final int clamp;
        quadrant = (clamp = Graphics2.clampInt(n6, n3, n2));
        final int n8 = 12;
        final int n9 = 8;
        final int clamp2 = Graphics2.clampInt(n7, n3, n2);
        // A 16-step sprite index is built from direction signs: each axis is clamped to -3..3 and
        // combined into 0..15; 8 and 4 directions shift it down.
        if (clamp2 < (quadrant = n5)) {
            // A negative sine clamp gives 4 minus the cosine clamp (1..7) and a positive one gives
            // 12 plus it (9..15). When the sine clamp is zero, the result is 8 for a negative
            // cosine and 0 otherwise, so a cosine clamp of 3 with a sine clamp of -3 gives 1.
            quadrant = n4 - clamp;
        } else if (clamp2 > n5) {
            quadrant = n8 + clamp;
        } else if (clamp < n5) {
            quadrant = n9;
        }
        switch (n) {
            case 16: {
                break;
            }
            case 8: {
                quadrant >>= 1;
                break;
            }
            case 4: {
                quadrant >>= 2;
                break;
            }
        }
        return quadrant;
    }

    public final void render() {
        int n;
        // While chasing, the sprite faces along the orbit angle, reversed when the turn step is
        // negative. Otherwise the movement heading is mirrored and offset by 256 into sprite-angle
        // space.
        if (this.chasing) {
            if (this.turnTimer >= 0) {
                n = this.targetAngle;
            } else {
                n = this.targetAngle + 512;
            }
        } else {
            n = 256 + (512 - this.heading);
        }
        final int directionIndex = directionIndex(n, 16);
        this.computeOffset();
        final int x = this.posX + TargetChaser.offset[0];
        final int y = this.posY + TargetChaser.offset[1];
        final int isoX = HandsOnCanvas.scaleDown(x);
        final int isoY = HandsOnCanvas.centerScreenY(x, y);
        Graphics2.drawSpriteFrame(12, isoX, isoY, directionIndex);
        // The second sprite is drawn only on odd frames, so it flickers over the first.
        if ((Graphics2.getFrameCount() & 1) == 1) {
            Graphics2.drawSpriteFrame(13, isoX, isoY, directionIndex);
        }
    }

    public final void moveBy(int n, int n2) {
        // The input is negated and scaled by 750, so moveBy(1, 0) from rest gives velocity.x =
        // -750. Heading is recomputed only when the speed is nonzero, so a zero velocity keeps the
        // old heading.
        n = -n;
        n2 = -n2;
        this.velocity.x += 750 * n;
        this.velocity.y += 750 * n2;
        final int length;
        if ((length = this.velocity.length()) > 0) {
            this.heading = MathUtil.atan2Angle(this.velocity.x * 1024 / length, this.velocity.y * 1024 / length);
        }
        this.velocity.limitLength(14336);
    }

    public final void update() {
        if (this.chasing) {
            this.chase();
            return;
        }
        // With 1024 as unity (the half-speed scale(512) elsewhere relies on the same convention),
        // this takes off about 6/1024 of the speed each frame.
        this.velocity.scale(1018);
        // X is subtracted and Y added here, which matches the negated X kept by chase(); stepBack()
        // uses the opposite sign convention.
        this.posX -= this.velocity.x;
        this.posY += this.velocity.y;
    }

    public final void updateTransform() {
        if (this.chasing) {
            this.lastX = this.targetX;
            this.lastY = this.targetY;
        } else {
            this.lastX = this.posX;
            this.lastY = this.posY;
        }
        // The box is built around posX and posY, not lastX, even while chasing.
        Matrix.clearBox(this.workBuf);
        Matrix.translate(this.workBuf, this.posX, this.posY);
        Matrix.grow(this.workBuf, 10);
        Matrix.shift(this.workBuf, 2);
        this.outBuf[0] = this.workBuf[0];
        this.outBuf[2] = this.workBuf[2];
        // The y entries are halved in the same way draw halves screen y.
        this.outBuf[1] = this.workBuf[1] >> 1;
        this.outBuf[3] = this.workBuf[3] >> 1;
        Matrix.grow(this.outBuf, 0);
    }

    public final void clampToBounds() {
        // Tile collision is resolved before the edge clamps. Each edge crossed halves the whole
        // velocity, so a corner hit leaves a quarter.
        HandsOnCanvas.bounceOffTile(this);
        final int n3 = HandsOnCanvas.worldBounds[0];
        final int n4 = HandsOnCanvas.worldBounds[2];
        final int n5 = HandsOnCanvas.worldBounds[1];
        final int n6 = HandsOnCanvas.worldBounds[3];
        // bounce off the level edges at half speed
        if (this.posX < n3) {
            this.posX = n3;
            this.velocity.x = -this.velocity.x;
            this.velocity.scale(512);
        }
        if (this.posX > n4) {
            this.posX = n4;
            this.velocity.x = -this.velocity.x;
            this.velocity.scale(512);
        }
        if (this.posY < n5) {
            this.posY = n5;
            this.velocity.y = -this.velocity.y;
            this.velocity.scale(512);
        }
        if (this.posY > n6) {
            this.posY = n6;
            this.velocity.y = -this.velocity.y;
            this.velocity.scale(512);
        }
    }

    public final void bounceOff(final Vec2 vec2) {
        vec2.x *= 1000;
        vec2.y *= 1000;
        vec2.normalize();
        // The velocity has its projection onto the normal removed twice, mirroring it, and the
        // result is halved by scale(512). The normal is in screen axes, where x runs against the
        // velocity's (posX -= velocity.x), so its x part is taken negated.
        final int dot = vec2.dotWith(-this.velocity.x, this.velocity.y);
        this.velocity.set(2 * (dot * vec2.x >> 10) + this.velocity.x, -2 * (dot * vec2.y >> 10) + this.velocity.y);
        this.velocity.scale(512);
    }

    public final void stepBack() {
        // Moves back by about 2000/1024 frames of travel, using the signs opposite to update();
        // velocity.x = 1024 adds 2000 to posX.
        this.posX += this.velocity.x * 2000 >> 10;
        this.posY -= this.velocity.y * 2000 >> 10;
    }

    public final int getGroundHeight() {
        return HandsOnCanvas.groundHeight(this.posX, this.posY);
    }

    public final int getLastGroundHeight() {
        // Uses the position last saved by updateTransform, not the current one.
        return HandsOnCanvas.groundHeight(this.lastX, this.lastY);
    }

    // projects the target onto the line through the start point along the direction
    private static void computeIntercept(final Vec2 vec2, final Vec2 vec3, final Vec2 vec4, final Vec2 vec5) {
        final Vec2 obtain = Vec2Pool.obtain(vec3);
        final Vec2 obtain2 = Vec2Pool.obtain();
        obtain2.setDifference(vec4, vec2);
        final int length;
        // When the direction has zero length, the start point itself is the result; the pooled
        // vectors are released on both paths.
        if ((length = obtain.length()) == 0) {
            vec5.set(vec2);
            Vec2Pool.release(obtain2);
            Vec2Pool.release(obtain);
            return;
        }
        obtain.divideBy(length);
        final int n2 = obtain.dot(obtain2);
        vec5.set(vec2);
        vec5.addScaled(obtain, n2);
        Vec2Pool.release(obtain2);
        Vec2Pool.release(obtain);
    }

    private void startChase() {
        this.targetIndex = HandsOnCanvas.pickTargetFlower(this.posX, this.posY);
        // With no target, the body stays out of chasing even though setActive has already marked
        // it active.
        if (this.targetIndex == -1) {
            return;
        }
        final int targetX = HandsOnCanvas.flowerWorldX(this.targetIndex);
        final int targetY = HandsOnCanvas.flowerWorldY(this.targetIndex);
        final int dx = targetX - this.posX;
        final int dy = targetY - this.posY;
        final int n;
        // The squared distance is shifted down by 10 to stay in fixed point; its square root is
        // taken only when it comes out positive, and is not kept.
        if ((n = dx * dx + dy * dy >> 10) > 0) {
            Graphics2.fastSqrt(n);
        }
        final Vec2 vec2 = Vec2Pool.obtain();
        final Vec2 vec3 = Vec2Pool.obtain();
        final Vec2 position = Vec2Pool.obtain(this.posX, this.posY);
        final Vec2 target = Vec2Pool.obtain(targetX, targetY);
        computeIntercept(position, this.velocity, target, vec3);
        // The direction from the target to the closest point on the motion line becomes
        // targetAngle, so the orbit begins on the side the body is passing.
        vec2.setDifference(vec3, target);
        final int length;
        if ((length = vec2.length()) > 0) {
            vec2.divideBy(length);
        }
        this.targetAngle = MathUtil.atan2Angle(vec2.x, vec2.y);
        this.turnTimer = 60;
        // Comparing with the perpendicular of velocity picks the orbit direction, so the body
        // keeps turning the way it was already heading.
        this.turnDir = ((vec2.dotWith(this.velocity.y, -this.velocity.x) > 0) ? 1 : -1);
        Vec2Pool.release(target);
        Vec2Pool.release(position);
        Vec2Pool.release(vec3);
        Vec2Pool.release(vec2);
        this.chaseScale = 30720;
        this.startTime = Graphics2.getFrameCount();
        this.targetX = targetX;
        this.startX = this.posX;
        this.targetY = targetY;
        this.startY = this.posY;
        this.notified = false;
        this.chasing = true;
    }

    private void stopChase() {
        this.chasing = false;
        int x2;
        if (this.turnDir < 0) {
            x2 = this.targetAngle + 512;
        } else {
            x2 = this.targetAngle;
        }
        // Heading takes the final orbit angle, reversed by 512 when orbiting with a negative
        // turnDir.
        this.heading = x2;
        this.targetIndex = -1;
    }

    private void chase() {
        final int n = Graphics2.getFrameCount() - this.startTime;
        if (!this.notified && n > 20) {
            HandsOnCanvas.collectFlower(this.targetIndex, this);
            this.notified = true;
        }
        final int n3 = this.targetX + (Graphics2.sineLookup(this.targetAngle) * this.chaseScale >> 10);
        final int n4 = this.targetY + (Graphics2.cosLookup(this.targetAngle) * this.chaseScale >> 10);
        // Elapsed frames are scaled so that the clamp reaches 1024 at 150 frames; at 75 frames it
        // is 512, and the step becomes 60 - 10 = 50.
        final int n5 = (n << 10 << 10) / 153600;
        final int clamp = Graphics2.clampInt(n5, 0, 1024);
        this.turnTimer = 60;
        this.turnTimer += -20 * clamp >> 10;
        this.turnTimer *= this.turnDir;
        this.targetAngle += this.turnTimer;
        // Velocity is rebuilt from the orbit point and the current position, then x is negated to
        // match update's posX -= velocity.x. Its length eases from 14336 down to 10240.
        this.velocity.set(n3, n4);
        this.velocity.setFrom(this.posX, this.posY);
        this.velocity.x = -this.velocity.x;
        this.velocity.setLength(14336 + (-4096 * clamp >> 10));
        // blend from the start position onto the orbit during the first 20 frames
        if (this.startTime + 20 > Graphics2.getFrameCount()) {
            // At 10 frames, fraction = 10240/20 = 512, which puts the body halfway between the
            // start and the orbit point.
            final int fraction = ((Graphics2.getFrameCount() - this.startTime) << 10) / 20;
            this.posX = Graphics2.mulShift10(n3 - this.startX, fraction) + this.startX;
            this.posY = Graphics2.mulShift10(n4 - this.startY, fraction) + this.startY;
            return;
        }
        this.posX = n3;
        this.posY = n4;
    }

    public final void setActive(final boolean active) {
        final boolean b = this.active;
        this.active = active;
        // The change is edge-triggered: only false to true starts a chase and only true to false
        // ends one. Any inactive call also forces chasing off.
        if (this.active && !b) {
            this.startChase();
        } else if (!this.active && b) {
            this.stopChase();
        }
        if (!this.active) {
            this.chasing = false;
        }
    }
}
