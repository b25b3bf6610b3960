import javax.microedition.lcdui.Graphics;

/**
 * Base of every entity in Game.entities: position, animation on a sheet of Game.sprites, boxes,
 * visibility tests and the one update and draw entry that Game calls on each entity. Unit and
 * PlayerEntity extend it; the other kinds (missiles and bombs, the lock reticle, sparks, shields,
 * shells, debris, placed, trigger and route objects) are plain Sprite2 objects run from here.
 * Positions are fixed point with 10 fractional bits (1024 = 1 pixel); x is the centre.
 */
class Sprite2 {
    private static final int VIEW_W = 240 << 10;
    private static final int VIEW_H = 320 << 10;
    /** Margin of isNearCamera, 64 px (chosen). */
    private static final int NEAR_MARGIN = 64 << 10;
    /** Ticks a player missile drifts ahead before it ignites (chosen). */
    private static final int LAUNCH_TICKS = 5;
    /** Flying missiles blow up after this many ticks, so a homing one cannot circle forever. */
    private static final int MAX_AGE = 150;
    /** Damage of an enemy missile to the player and to a flanker (chosen). */
    private static final int MISSILE_DAMAGE = 5;
    /** The reticle locks enemies within 80 px either side of the player, the column Game uses. */
    private static final int LOCK_COLUMN = 80 << 10;

    static PlayerEntity player;
    /** The two flankers. */
    static PlayerEntity leftFlanker;
    static PlayerEntity rightFlanker;
    /** The type-10 object kept under the player. */
    static Sprite2 underPlayerSprite;
    static Sprite2 partnerSprite;
    /** Route object whose script opened the current dialog; Game calls runStageScript on it. */
    static Sprite2 dialogOwner;
    /** Object the camera follows while followMode is set. */
    static Sprite2 followTarget;
    static Sprite2 shotFlash;
    static Sprite beamEffect;
    static boolean sideSwitchPending;
    /** Jamming: set when the player launches a type-15 spark, cleared when none is left. */
    static boolean jammingActive;
    static boolean retreatPending;
    static boolean retreatOrdered;
    static boolean inTransition;
    static boolean isFrozen;
    static boolean isHidden;
    static boolean followMode;
    static int dockPrevX;
    static int beamSweepTicks;
    static int selectedId;
    static int followOffsetX;
    static int followOffsetY;
    /** 0 or more while a route script holds the camera; -1 leaves the camera to Game. */
    static int scriptCameraHold = -1;
    static int panTicksLeft;
    static int scrollStepX;
    static int scrollStepY;
    static int shakeTicksLeft;
    static int shakeStrengthX;
    static int shakeStrengthY;
    static int routeCount;
    static short[] stepCounts;
    static short[] stageOwners;
    static int[][] routePointXs;
    static int[][] routePointYs;
    /** Per route, events of {kind, value, x, y, 0, 0}. */
    static int[][][] stageEvents;

    int type;
    /** Sheet in Game.sprites; -1 draws nothing. */
    short spriteId;
    /** Draw depth, the first sort key of Game.entities. */
    int layer;
    int posX;
    int posY;
    int prevY;
    int[] params;
    short animIndex;
    byte frameIndex;
    int frameTick;
    int animTime;
    /** Set when the animation has run through once or stands on a frame of delay 0. */
    boolean frameHeld;
    /** Bits 1 and 2 mirror, 512 holds the player, 0x1000 applies offsetX and offsetY. */
    int flags;
    int offsetX;
    int offsetY;
    int speedY;
    int stateTimer;
    int attackCooldown;
    boolean removable;
    Sprite effect;
    Sprite gunFire;
    Sprite2 target;
    Sprite2 parent;
    Sprite2[] children;
    int[] pathX;
    int[] pathY;
    int[] pathFlags;
    int pathIndex;
    /** Trail histories of 10 points a row: fixed point for Units, pixels for type-70 missiles. */
    int[][] trailX;
    int[][] trailY;
    int trailIndex;
    int boxCount;
    private int[][] boxes;

    Sprite2(int type, int x, int y, int spriteId, int layer) {
        this(type, x, y, spriteId, layer, -1);
    }

    /**
     * subType goes to params[1]: the missile kind of type 70, the variant of a flanker.
     */
    Sprite2(int type, int x, int y, int spriteId, int layer, int subType) {
        this.type = type;
        posX = x;
        posY = y;
        prevY = y;
        this.spriteId = (short) spriteId;
        this.layer = layer;
        params = new int[19];
        params[1] = subType;
        // A flanker keeps its sheet in params[8]; it takes it again each time it enters (state 9).
        if (type == 1) params[8] = spriteId;
    }

    static void setPlayer(PlayerEntity p) {
        player = p;
        // A new level starts with the camera under Game's control, not a script's.
        scriptCameraHold = -1;
        followMode = false;
    }

    /**
     * True if any of the first na rows of a overlaps any of the first nb rows of b (columns 0-3
     * only); counts are clamped to the array lengths.
     */
    static boolean boxesOverlap(int[][] a, int na, int[][] b, int nb) {
        if (a == null || b == null) return false;
        if (na > a.length) na = a.length;
        if (nb > b.length) nb = b.length;
        for (int i = 0; i < na; i++) {
            for (int j = 0; j < nb; j++) {
                if (a[i][0] <= b[j][2] && b[j][0] <= a[i][2]
                        && a[i][1] <= b[j][3] && b[j][1] <= a[i][3]) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean rangesOverlap(int a0, int a1, int b0, int b1) {
        return a0 <= b1 && b0 <= a1;
    }

    /**
     * Setting the running animation again keeps it running, as Sprite.setAnimation does.
     */
    void setAnimation(int anim) {
        if (anim == animIndex) return;
        animIndex = (short) anim;
        frameIndex = 0;
        frameTick = 0;
        animTime = 0;
        frameHeld = false;
    }

    /**
     * Unlike Sprite.isDone this is not true before the first tick of a new animation.
     */
    boolean isFinished() {
        return frameHeld;
    }

    private TileMap sheet() {
        return spriteId < 0 ? null : Game.sprites[spriteId];
    }

    /**
     * One tick of the animation, the same steps as Sprite.advance.
     */
    private void advanceAnim() {
        TileMap m = sheet();
        if (m == null) return;
        short delay = m.frameDelays[animIndex][frameIndex];
        if (delay == 0) {
            animTime = 0;
            frameHeld = true;
            return;
        }
        animTime++;
        if (++frameTick >= delay) {
            frameTick = 0;
            if (++frameIndex >= m.layerSizes[animIndex]) {
                frameHeld = true;
                animTime = 0;
                frameIndex = 0;
            }
        }
    }

    /**
     * The cell on show; debris (type 30) keeps a cell id in animIndex.
     */
    private int cell(TileMap m) {
        return type == 30 ? animIndex : m.frameCells[animIndex][frameIndex];
    }

    private int drawFlags(TileMap m) {
        return type == 30 ? flags : flags ^ m.frameMirrors[animIndex][frameIndex];
    }

    /**
     * Sub-rectangles of the current cell as {x1, y1, x2, y2, tag} in world fixed point, relative
     * to the origin and mirrored with the sprite. A cell without any gives one body row (tag 0)
     * equal to computeBounds. The array belongs to this sprite and is rewritten by the next call.
     */
    int[][] buildBoxes() {
        TileMap m = sheet();
        int n = 0;
        int c = 0;
        if (m != null) {
            c = cell(m);
            if (m.cellBoxCounts != null && m.cellBoxCounts[c] > 0) {
                n = m.cellBoxCounts[c];
            }
        }
        int rows = n > 0 || m == null ? n : 1;
        if (boxes == null || boxes.length != rows) boxes = new int[rows][5];
        boxCount = rows;
        if (n == 0) {
            if (rows == 1) {
                int[] b = computeBounds();
                System.arraycopy(b, 0, boxes[0], 0, 4);
                boxes[0][4] = 0;
            }
            return boxes;
        }
        boolean mirror = (drawFlags(m) & 1) != 0;
        for (int j = 0; j < n; j++) {
            int[] row = boxes[j];
            int w = m.boxWidths[c][j] << 10;
            row[0] = mirror ? posX - (m.boxOffsetX[c][j] << 10) - w : posX + (m.boxOffsetX[c][j] << 10);
            row[1] = posY + (m.boxOffsetY[c][j] << 10);
            row[2] = row[0] + w;
            row[3] = row[1] + (m.boxHeights[c][j] << 10);
            row[4] = m.boxTags[c][j];
        }
        return boxes;
    }

    int getBoxCount() {
        return boxCount;
    }

    /**
     * A fresh {left, top, right, bottom} of the drawn cell, placed as TileMap.drawFrame places it.
     */
    int[] computeBounds() {
        TileMap m = sheet();
        if (m == null) return new int[] {posX, posY, posX, posY};
        int c = cell(m);
        int fl = drawFlags(m);
        int x = type == 30 ? 0 : m.frameDx[animIndex][frameIndex];
        int y = type == 30 ? 0 : m.frameDy[animIndex][frameIndex];
        if ((fl & 1) == 0) {
            x -= m.getOffsetX(c);
        } else {
            x = x - m.cellWidth[c] + m.getOffsetX(c);
        }
        y -= m.getOffsetY(c);
        if ((fl & 2) != 0) {
            y -= m.cellHeight[c] >> 1;
        }
        x = posX + (x << 10);
        y = posY + (y << 10);
        return new int[] {x, y, x + (m.cellWidth[c] << 10), y + (m.cellHeight[c] << 10)};
    }

    boolean hitsPoint(int x, int y) {
        int[][] b = buildBoxes();
        for (int i = 0; i < boxCount; i++) {
            if (x >= b[i][0] && x <= b[i][2] && y >= b[i][1] && y <= b[i][3]) return true;
        }
        return false;
    }

    /** Vertical test only: the bounds reach into the 320 px band below the camera top. */
    boolean isInScreenBand() {
        int[] b = computeBounds();
        return b[3] >= Game.cameraY && b[1] <= Game.cameraY + VIEW_H;
    }

    /** The origin lies in the 240 x 320 view. */
    boolean isInCameraRect() {
        return posX >= Game.cameraX && posX <= Game.cameraX + VIEW_W
                && posY >= Game.cameraY && posY <= Game.cameraY + VIEW_H;
    }

    /** The origin lies in the view grown by NEAR_MARGIN on every side. */
    boolean isNearCamera() {
        int x = posX - Game.cameraX;
        int y = posY - Game.cameraY;
        return x >= -NEAR_MARGIN && x <= VIEW_W + NEAR_MARGIN
                && y >= -NEAR_MARGIN && y <= VIEW_H + NEAR_MARGIN;
    }

    /** Some part of the bounds lies in the view. */
    boolean isOnScreen() {
        int[] b = computeBounds();
        return b[2] >= Game.cameraX && b[0] <= Game.cameraX + VIEW_W
                && b[3] >= Game.cameraY && b[1] <= Game.cameraY + VIEW_H;
    }

    void drawSprite(Graphics g) {
        TileMap m = sheet();
        if (m == null) return;
        int x = posX - Game.cameraX >> 10;
        int y = posY - Game.cameraY >> 10;
        if ((flags & 0x1000) != 0) {
            x += offsetX >> 10;
            y += offsetY >> 10;
        }
        m.drawFrame(g, animIndex, frameIndex, x, y, flags & 3);
    }

    /**
     * The draw entry Game calls for every visible entity.
     */
    void renderByType(Graphics g) {
        if (this instanceof Unit) {
            ((Unit) this).drawUnit(g);
            // Mounted parts are not in Game.entities, so their carrier draws them.
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    if (children[i] != null) children[i].renderByType(g);
                }
            }
            return;
        }
        if (this instanceof PlayerEntity) {
            PlayerEntity p = (PlayerEntity) this;
            if (type == 0) {
                p.draw(g);
                return;
            }
            // A flanker is drawn like the player in play: wing states 1 and 11 are its modes 50
            // and 51, and 8 means gone.
            int state = params[0];
            if (state == 8) return;
            if (state == 1 || state == 11) {
                effect.setPosition(posX - Game.cameraX >> 10, posY - Game.cameraY >> 10);
                effect.draw(g);
            }
            if (state != 11) drawSprite(g);
            if (state != 1 && state != 11 && PlayerEntity.highAltitude) {
                p.positionTracks();
                p.leftTrack.draw(g);
                p.rightTrack.draw(g);
            }
            return;
        }
        TileMap m = sheet();
        if (m == null) return;
        switch (type) {
            case 30:
                m.drawCell(g, animIndex, posX - Game.cameraX >> 10, posY - Game.cameraY >> 10,
                        flags & 3);
                return;
            case 70:
                // The pixel trail in sheet 30's cells 0-8, oldest first, as Unit draws its trails.
                if (params[0] != 1 && trailX != null && trailY != null) {
                    for (int i = 0; i < 9; i++) {
                        Game.sprites[30].drawCell(g, i, trailX[0][i + 1] - (Game.cameraX >> 10),
                                trailY[0][i + 1] - (Game.cameraY >> 10), 0);
                    }
                }
                drawSprite(g);
                return;
            case 71:
                // The reticle is the air side's sight; the ground side draws its own.
                if (PlayerEntity.highAltitude && !PlayerEntity.isAi
                        && (Game.gameMode == 0 || Game.gameMode == 5)) {
                    drawSprite(g);
                }
                return;
            default:
                drawSprite(g);
        }
    }

    /**
     * The per-tick entry Game calls on every entity (and Unit on its parts): the animation first,
     * then the logic of the kind.
     */
    void update() {
        prevY = posY;
        if (type != 30) advanceAnim();
        if (this instanceof Unit) {
            ((Unit) this).updateUnit();
            return;
        }
        if (this instanceof PlayerEntity) {
            if (type == 0) {
                ((PlayerEntity) this).updatePlayer();
            } else {
                ((PlayerEntity) this).updateWingman();
            }
            return;
        }
        if (type >= 100 && type <= 121) {
            updateTrigger();
            return;
        }
        if (spriteId < 0 && layer < 0) {
            // Only route objects have no sheet and depth -1 outside 100-121.
            updateRoute();
            return;
        }
        switch (type) {
            case 70:
                updateMissile();
                break;
            case 71:
                updateReticle();
                break;
            case 15:
                if (frameHeld) {
                    removable = true;
                    boolean jamming = false;
                    for (int i = 0; i < Game.entityCount; i++) {
                        Sprite2 s = Game.entities[i];
                        if (s != null && s != this && s.type == 15 && !s.removable) jamming = true;
                    }
                    if (!jamming) jammingActive = false;
                }
                break;
            case 16:
                if (frameHeld) {
                    params[0] = 1;
                    removable = true;
                }
                break;
            case 2:
                // A shell rises params[2] px a tick to the y in params[1] (speed reading chosen).
                posY -= params[2] << 10;
                if (posY <= params[1]) removable = true;
                break;
            case 3:
                if (frameHeld) {
                    removable = true;
                    if (shotFlash == this) shotFlash = null;
                }
                break;
            case 30:
                posY += speedY;
                break;
            default:
                // 10 (placed by PlayerEntity), 40 and other placed objects only animate.
                break;
        }
    }

    /**
     * Called after a missile has been turned into an explosion; the explosion starts its clock.
     */
    void resetAnimTime() {
        animTime = 0;
    }

    private void explode() {
        params[0] = 1;
        spriteId = 40;
        setAnimation(1);
        frameIndex = 0;
        frameTick = 0;
        frameHeld = false;
        resetAnimTime();
    }

    /** A Unit that is dying or destroyed, a flanker dying or gone, or anything removed. */
    private static boolean isGone(Sprite2 s) {
        if (s.removable) return true;
        if (s instanceof Unit) return s.params[0] == 1 || s.params[0] == 33 || s.params[0] == 34;
        return s.type == 1 && (s.params[0] == 1 || s.params[0] == 8 || s.params[0] == 11);
    }

    private int angleTo(Sprite2 s) {
        int[] b = s.computeBounds();
        return Game.atan2Deg((b[0] + b[2]) / 2 - posX >> 10, (b[1] + b[3]) / 2 - posY >> 10);
    }

    /** Turns the heading in params[4] toward angle by at most step degrees. */
    private void steer(int angle, int step) {
        int d = ((angle - params[4]) % 360 + 540) % 360 - 180;
        if (d > step) d = step;
        if (d < -step) d = -step;
        params[4] = (params[4] + d + 360) % 360;
    }

    /**
     * Type 70. params[0]: 2 launch, 0 flying, 1 exploding; params[1]: 0/1 player/flanker missile,
     * 2/3 player/flanker bomb, 4 enemy missile; params[2] speed; params[3] the bomb's target y or
     * a missile's flight ticks; params[4] heading; params[6] 1 when the target dodges. Player
     * missile hits are PlayerEntity's, bomb blasts hit in its checkBulletHits on the first tick.
     */
    private void updateMissile() {
        if (params[0] == 1) {
            if (frameHeld) removable = true;
            return;
        }
        if (params[1] == 2 || params[1] == 3) {
            posY -= params[2];
            if (posY <= params[3]) explode();
            return;
        }
        if (params[0] == 2) {
            posY -= params[2] >> 2;
            if (++params[3] >= LAUNCH_TICKS) {
                params[0] = 0;
                params[3] = 0;
                params[4] = 270;
            }
        } else {
            params[3]++;
            if (target != null && isGone(target)) target = null;
            if (params[1] == 4) {
                // One 15-degree step every attackCooldown (6) ticks; the frame is heading / 15.
                if (--attackCooldown <= 0) {
                    attackCooldown = 6;
                    if (target != null) {
                        int a = angleTo(target);
                        if (a % 15 > 7) a += 15;
                        steer(a / 15 * 15 % 360, 15);
                    }
                    setAnimation(params[4] / 15);
                }
            } else if (target != null && params[6] != 1) {
                steer(angleTo(target), 15);
            }
            posX += Game.cos(params[4]) * params[2] / 1000;
            posY += Game.sin(params[4]) * params[2] / 1000;
        }
        if (trailX != null && trailY != null) pushTrail();
        if (params[1] == 4) hitPlayerSide();
        if (params[0] == 0 && params[3] > MAX_AGE) {
            explode();
        } else if (params[0] != 1 && !isNearCamera()) {
            removable = true;
        }
    }

    /** Drops the oldest trail point and adds the exhaust point (entry 2 of the cell) in pixels. */
    private void pushTrail() {
        TileMap m = sheet();
        int[] tx = trailX[0];
        int[] ty = trailY[0];
        for (int i = 0; i < 9; i++) {
            tx[i] = tx[i + 1];
            ty[i] = ty[i + 1];
        }
        short c = m.frameCells[animIndex][frameIndex];
        int fl = flags ^ m.frameMirrors[animIndex][frameIndex];
        short tile = m.tileIndices[c][2];
        tx[9] = (posX >> 10) + m.getAnchorX(tile, c, 2, fl) + m.frameDx[animIndex][frameIndex];
        ty[9] = (posY >> 10) + m.getAnchorY(tile, c, 2, 0, fl) + m.frameDy[animIndex][frameIndex];
    }

    /**
     * An enemy missile is used up by a jammer spark, or hits the player or a flanker in the order
     * Game tests enemy bullets.
     */
    private void hitPlayerSide() {
        for (int i = 0; i < Game.jammerSparkCount; i++) {
            if (Game.jammerSparks[i] != null && Game.jammerSparks[i].hitsPoint(posX, posY)) {
                explode();
                return;
            }
        }
        if (1 != PlayerEntity.mode && player.hitsPoint(posX, posY)) {
            PlayerEntity.takeDamage(MISSILE_DAMAGE);
        } else if (leftFlanker != null && leftFlanker.params[0] != 8 && leftFlanker.hitsPoint(posX, posY)) {
            leftFlanker.applyHit(MISSILE_DAMAGE);
        } else if (rightFlanker != null && rightFlanker.params[0] != 8 && rightFlanker.hitsPoint(posX, posY)) {
            rightFlanker.applyHit(MISSILE_DAMAGE);
        } else {
            return;
        }
        explode();
    }

    /**
     * Type 71, Game.lockReticle. Without a lock it sits a quarter view ahead of the player; it locks
     * the nearest live air enemy on screen ahead of the player within LOCK_COLUMN, then sits on it
     * with params[0] = 1 and target set. attackCooldown is the wait before the next search.
     */
    private void updateReticle() {
        if (attackCooldown > 0) attackCooldown--;
        boolean active = PlayerEntity.highAltitude && !PlayerEntity.isAi;
        if (target != null && (!active || isGone(target) || !target.isOnScreen()
                || target.posY >= player.posY)) {
            target = null;
            attackCooldown = 10;
        }
        if (target == null && active && attackCooldown == 0) {
            int best = 0;
            for (int i = 0; i < Game.enemyUnitCount; i++) {
                Sprite2 e = Game.enemyUnits[i];
                if (!(e instanceof Unit) || isGone(e) || ((Unit) e).isGroundUnit()
                        || e.posY >= player.posY || !e.isOnScreen()) {
                    continue;
                }
                int dx = e.posX > player.posX ? e.posX - player.posX : player.posX - e.posX;
                int d = dx + player.posY - e.posY;
                if (dx <= LOCK_COLUMN && (target == null || d < best)) {
                    target = e;
                    best = d;
                }
            }
        }
        if (target != null) {
            params[0] = 1;
            int[] b = target.computeBounds();
            posX = (b[0] + b[2]) / 2;
            posY = (b[1] + b[3]) / 2;
        } else {
            params[0] = 0;
            posX = player.posX;
            posY = player.posY - (Game.viewHeight / 4 & ~0x3ff);
        }
    }

    /**
     * Types 100-121 act once the camera top reaches them (chosen): 100 is passed and removed; 106,
     * armed by Game (params[4] = 1) when no 100 is left, ends the stage; 119 releases the members
     * that wait with params[4] = 2. The others are markers read by Game (117 is
     * PlayerEntity.specialObject).
     */
    private void updateTrigger() {
        if (posY < Game.cameraY) return;
        switch (type) {
            case 100:
                removable = true;
                break;
            case 106:
                if (params[4] == 1) {
                    Game.endRequested = true;
                    removable = true;
                }
                break;
            case 119:
                for (int i = 0; i < children.length; i++) {
                    if (children[i] != null && children[i].params[4] == 2) {
                        children[i].params[4] = 0;
                    }
                }
                removable = true;
                break;
            default:
                break;
        }
    }

    /**
     * Route object of route params[3]. Once the camera top reaches it, it moves through the
     * route's points (stepCounts ticks a leg) and runs the route's events. params[7] is 0 idle, 1
     * running, 2 done; params[8] the next event; params[9] ticks left to wait; params[10] ticks
     * left in the leg to point params[11].
     */
    private void updateRoute() {
        int r = params[3];
        if (stageEvents == null || r < 0 || r >= stageEvents.length || params[7] == 2) return;
        if (params[7] == 0) {
            if (posY < Game.cameraY) return;
            params[7] = 1;
        }
        if (params[11] < routePointXs[r].length) {
            if (params[10] <= 0) params[10] = stepCounts[r] > 0 ? stepCounts[r] : 1;
            posX += (routePointXs[r][params[11]] - posX) / params[10];
            posY += (routePointYs[r][params[11]] - posY) / params[10];
            if (--params[10] == 0) params[11]++;
        }
        if (params[9] > 0) {
            params[9]--;
            return;
        }
        runEvents();
    }

    /**
     * Continues the script after a dialog opened with flag 2 (a dialog followed by another).
     */
    void runStageScript() {
        if (params[7] == 1) {
            runEvents();
        } else if (dialogOwner == this) {
            dialogOwner = null;
        }
    }

    /**
     * Runs events until one waits or opens a dialog. The kind numbers are chosen, except 10 whose
     * mode and point the level loader reads: 0 wait value ticks; 1 dialog of text value; 2 camera
     * follows this object, value = its height in percent of the view; 3 camera pans onto this
     * object in value ticks; 4 camera back to Game; 5 shake for value ticks; 6 Units retreat; 7
     * hold the player (value != 0) or free it; 10 the player flies by AI to (x, y) and then
     * switches to game mode value.
     */
    private void runEvents() {
        int r = params[3];
        if (stageEvents == null || r < 0 || r >= stageEvents.length) return;
        int[][] events = stageEvents[r];
        while (params[8] < events.length) {
            int[] e = events[params[8]++];
            int value = e[1];
            switch (e[0]) {
                case 0:
                    params[9] = value;
                    return;
                case 1: {
                    // A dialog straight after this one is opened from runStageScript.
                    dialogOwner = this;
                    boolean chained = params[8] < events.length && events[params[8]][0] == 1;
                    Game.beginScreen(value, 1, chained ? 2 : 0);
                    return;
                }
                case 2:
                    followTarget = this;
                    followMode = true;
                    followOffsetX = 50;
                    followOffsetY = value;
                    scriptCameraHold = 0;
                    break;
                case 3: {
                    int ticks = value > 0 ? value : 1;
                    followMode = false;
                    panTicksLeft = ticks;
                    scrollStepX = (posX - VIEW_W / 2 - Game.cameraX) / ticks;
                    scrollStepY = (posY - VIEW_H / 2 - Game.cameraY) / ticks;
                    scriptCameraHold = 0;
                    break;
                }
                case 4:
                    releaseCamera();
                    break;
                case 5:
                    shakeTicksLeft = value;
                    shakeStrengthX = 1;
                    shakeStrengthY = 1;
                    break;
                case 6:
                    retreatPending = true;
                    break;
                case 7:
                    if (value != 0) {
                        player.flags |= 512;
                    } else {
                        player.flags &= ~512;
                    }
                    break;
                case 10:
                    PlayerEntity.isAi = true;
                    PlayerEntity.nextGameMode = (byte) value;
                    PlayerEntity.anchorX = e[2] << 10;
                    PlayerEntity.anchorScreenY = e[3] << 10;
                    PlayerEntity.arrivalTextId = -1;
                    break;
                default:
                    break;
            }
        }
        params[7] = 2;
        releaseCamera();
        if (dialogOwner == this) dialogOwner = null;
        removable = true;
    }

    private void releaseCamera() {
        followMode = false;
        if (followTarget == this) followTarget = null;
        panTicksLeft = 0;
        scriptCameraHold = -1;
    }
}
