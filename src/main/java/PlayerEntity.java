/*
 * Runs the player's craft and its two flanker wingmen. Each frame updatePlayer dispatches on
 * Game.gameMode to flight (modes 0 and 5), a rotating-gun stage (1), a stay-in-frame stage (3), a
 * laser boss stage (4) or an orbit boss stage (6), and draw, paintBullets and paintGroundShots
 * render the results. Nearly all state is static, so the player and the flankers driven by
 * updateWingman share the air bullet buffer and fire-rate level. Positions are in 1/1024 pixel
 * units. updatePlayer saves prevX last, which checkWallCollision reads next frame to push the
 * craft back; saveState and restoreState bracket a game mode change.
 */
import javax.microedition.lcdui.Graphics;

final class PlayerEntity extends Sprite2 {
    /**
     * Player mode: 0 free flight, 1 launch animation, 2 altitude switch, 50 and 51 dying. It is
     * changed through setPlayerMode, which ignores negative values and the current mode, so asking
     * for the same mode again never restarts its animation.
     */
    static int mode;
    static int bonus;
    static int arrivalTextId;
    /**
     * X position at the end of the last updatePlayer call. checkWallCollision pairs it with prevY
     * to get last frame's move and shoves the craft back along it.
     */
    private static int prevX;
    static int prevY;
    /**
     * Game mode that restoreState writes into Game.gameMode before placing the player for it.
     */
    static byte nextGameMode;
    /**
     * Values that restoreState copies back into health, highAltitude, tally and bonus; saveState
     * does not write them.
     */
    static int savedHealth;
    static boolean savedHighAltitude;
    static int savedTally;
    static int savedBonus;
    static boolean restored;
    static int reserveValue;
    /**
     * In multiplayer the launch action (tap mask 2) in updateFlight is accepted only while this is
     * true; single player ignores it.
     */
    static boolean canFire;
    static int tally;
    /**
     * Game mode 1, stage variant 1: a beam may start only while this is nonzero, and a zero value
     * forces beamState back to 0 on every frame fire is not starting a beam.
     */
    static int beamCharge;
    /**
     * Single five-int box for the beam's damage area, created on the first beam frame and
     * rewritten on every frame after.
     */
    private static int[][] hitArea = null;
    static int turnSpeed;
    /**
     * Vertical speed in position units per frame. Input changes it by 1024 (one pixel) per frame,
     * clamped to -maxScrollUp and maxScrollDown; with no input it drops straight to 0, so the
     * craft stops without coasting.
     */
    static int scrollVelocity;
    static int maxTurnSpeed;
    static int maxScrollUp;
    static int maxScrollDown;
    static int maxHealth;
    /**
     * Gun upgrade: the player's and the flankers' gun cooldown is 7 - fireRateLevel frames, so
     * level 2 fires every 5 frames. groundFireRateLevel plays the same role for ground shots.
     */
    static int fireRateLevel;
    static int groundFireRateLevel;
    /**
     * Game mode 1 shot timer. It counts down only while positive; starting a beam sets it to 10,
     * and in the beam variant it only counts down while beamState is 0.
     */
    static int shotCooldown;
    /**
     * Weapon cooldowns: slots 0-1 missiles, slots 2-3 bombs
     */
    static int[] cooldowns;
    /**
     * Current hit points, changed here only by takeDamage and restoreState. takeDamage floors it
     * at 0 and, in single player, starts the dying mode 50 at that point.
     */
    static int health;
    /**
     * Game mode 3 grace counter for a human pilot: reset to 30 every frame the craft is inside
     * cameraFrame, decremented each frame outside, and the game ends when it goes below 0.
     */
    static int escapeTimer;
    /**
     * Ring buffer indices over 54 slots: bulletHead is the next free slot, bulletTail the oldest
     * kept one. Equal means empty, and a write is refused when head + 1 would reach tail, so at
     * most 53 bullets are held.
     */
    static short bulletHead;
    static short bulletTail;
    /**
     * Frames until the player's auto-fire may shoot again; both guns fire on the same frame and
     * share this one timer.
     */
    static short gunCooldown;
    /**
     * Per-slot bullet state. A hit clears bulletActive but leaves the slot in place; it is
     * reclaimed only when bulletTail moves past it.
     */
    static boolean[] bulletActive;
    static int[] bulletX;
    static int[] bulletY;
    static short groundShotHead;
    static short groundShotTail;
    /**
     * Second 54-slot ring buffer, used for shots fired while highAltitude is false; same head/tail
     * rules as the bullet buffer.
     */
    static boolean[] groundShotActive;
    static int[] groundShotX;
    static int[] groundShotY;
    static short specialCooldown;
    private static short specialDuration;
    /**
     * Frames left after the launch action (tap mask 2); a new launch is accepted only at 0, and
     * draw hides gunFire on the frame it is set to 70.
     */
    static int launchTimer;
    /**
     * Angle in degrees. Game mode 1 uses it as the gun direction; game mode 6 uses it as the
     * player's position on the circle around orbitBoss.
     */
    static int heading;
    /**
     * Length in pixels the last ray in updateLaserBossMode reached, a multiple of 16; draw turns
     * it into rayLength / 15 cross lines.
     */
    static int rayLength;
    /**
     * Game mode 4 timer: restoreState sets 104, reaching laserBoss with the ray sets 105, and
     * other frames count it down while positive; once it passes 0 the game ends.
     */
    static int exitCountdown = 0;
    /**
     * Two-entry [min, max] angle span reused by updateLaserBossMode; created on first use.
     */
    private static int[] sweepAngles = null;
    static Sprite2 specialObject = null;
    /**
     * Unit whose bounds the player must stay inside in game mode 3, and whose posY places the
     * player there in restoreState.
     */
    static Unit cameraFrame = null;
    /**
     * Boss of game mode 4: its params[8] heading and params[14] range decide laser damage, and the
     * ray aims at the centre of its bounds.
     */
    static Unit laserBoss = null;
    /**
     * Boss of game mode 6: the player orbits its position at 128 pixels and shoots at it, and its
     * params[10] sets the shielded arc.
     */
    static Unit orbitBoss = null;
    static int[] aircraftSheetSlots = { 3, 1, 6, 5, 2, 7, 0 };
    static int[] aircraftSheets = { 3, 1, 6, 5, 2, 7, 0 };
    /**
     * Camera kick limiter: takeDamage only kicks the camera while this is 0 and then sets it to
     * 10, so kicks come at most once every 10 frames of the update loops that count it down.
     */
    static int shakeCooldown;
    /**
     * takeDamage sets this to 20 only when it is 0, so further hits do not restart a running
     * count.
     */
    static int staticNoiseTimer;
    /**
     * true is the air layer, where shots use the bullet buffer and missiles and the special attack
     * are available. false is the ground layer, with ground shots, bombs, the bomb sight and wall
     * damage.
     */
    static boolean highAltitude = true;
    /**
     * Set on the frame the death effect finishes; on the next frame the death handler clears it
     * and ends the game, and draw hides both the sprite and the effect while it is set.
     */
    static boolean finishing;
    /**
     * -1 or +1: the side the last player missile left from. Shifted by 14 it becomes a 16-pixel
     * horizontal offset; flanker missiles reuse the same value.
     */
    private static int lastDirection;
    /**
     * Game mode 1 beam: 0 idle, 2 firing. Only 2 makes draw show the beam and makes the beam box
     * deal damage.
     */
    static int beamState;
    /**
     * Beam reserve from 0 to 50: it drains 1 per frame while beamState is nonzero and refills 1 on
     * every odd tick while idle, so a full refill from 0 takes 100 frames.
     */
    static int beamEnergy;
    static byte reserveByte;
    /**
     * Game mode 6: while set, the opening animation restarts from its first frame and steering and
     * launching are ignored.
     */
    static boolean pendingReset;
    /**
     * When true, movement steers towards anchorX and anchorScreenY with an 8-pixel dead zone
     * instead of reading keys; missiles, bombs, launch and the special attack are refused, and the
     * game mode 3 escape check and enemy body collisions are skipped.
     */
    static boolean isAi = false;
    /**
     * Steering goals for isAi: anchorX is compared with posX in world units, anchorScreenY with
     * Game.playerScreenY.
     */
    static int anchorX;
    static int anchorY;
    static int anchorScreenY;
    /**
     * Live enemies: one per type-50 entity added, one less per kill; phase 1 ends at 0.
     */
    static int enemiesRemaining;
    static int killCount;
    static int savedPosY;
    static Sprite2 current;
    static int hitCount;
    static boolean shieldOn;
    static int shotCount;
    static int targetIndex;
    static int targetTimer;
    /**
     * Two attached sprites drawn with the body; positionTracks places them on the body's boxes
     * tagged 1, and their animations follow climbing and banking.
     */
    Sprite leftTrack = null;
    Sprite rightTrack = null;
    /**
     * Single-box rectangle returned by getBombSightBox; the same array is rewritten on every call.
     */
    private int[][] bombSightBox = new int[1][4];

    /**
     * Shortcut for kind 0 with variant -1.
     */
    PlayerEntity(int x, int y, int spriteId, int layer) {
        this(0, x, y, spriteId, layer, -1);
    }

    PlayerEntity(int kind, int x, int y, int spriteId, int layer, int variant) {
        super(kind, x, y, spriteId, layer, variant);
    }

    /**
     * State transition, sets the animation for the new mode
     */
    final void setPlayerMode(int newMode) {
        if (newMode < 0) {
            return;
        }
        if (newMode == mode) {
            return;
        }
        // Every real mode change clears bit 0x400 of flags and restarts stateTimer.
        flags &= ~0x400;
        mode = newMode;
        stateTimer = 0;
        switch (newMode) {
            case 0:
                setAnimation(0);
                return;
            case 1:
                setAnimation(10);
                // Entering modes 1, 2 and 50 levels the bank state params[0] (-1, 0 or +1 in
                // updateBanking); note it writes to Sprite2.player.
                Sprite2.player.params[0] = 0;
                return;
            case 2:
                setAnimation(9);
                Sprite2.player.params[0] = 0;
                return;
            // Mode 50 starts the effect animation from tile map 41; game state 6 uses animation 17
            // instead of 8.
            case 50:
                effect.map = Game.sprites[41];
                effect.setAnimation((short) 0);
                effect.reset();
                Sprite2.player.params[0] = 0;
                if (6 == Game.gameMode) {
                    setAnimation(17);
                    return;
                }
                setAnimation(8);
                break;
            default:
                break;
        }
    }

    /**
     * Mode 0 frame for the flying player. Steps run in a fixed order: side switch, docking,
     * special attack, launch, vertical movement, banking, missiles, bombs, then the gun. A side
     * switch returns at once, and a launch at high altitude returns after entering mode 1, so on
     * those frames nothing later moves or fires.
     */
    private void updateFlight() {
        if (shakeCooldown > 0) {
            shakeCooldown--;
        }
        // A pending side switch (sideSwitchPending) is consumed once here and switches to mode 2,
        // so the rest of this frame is skipped.
        if (Sprite2.sideSwitchPending) {
            // The switch flag is consumed here so it acts once; the flash text is chosen from the
            // altitude before the switch.
            Sprite2.sideSwitchPending = false;
            Game.flashTimer = 60;
            Game.flashTextId = highAltitude ? 120 : 121;
            setPlayerMode(2);
            return;
        }
        // Docking check: the horizontal distance to the partner's target must be within 32 pixels,
        // and the front edge must lie inside the dock box. dockPrevX holds last frame's posX, so
        // a fast pass that jumps across the box in one frame still counts.
        if (Game.dockingPhase) {
            if (Sprite2.partnerSprite.params[1] == 0) {
                int[][] dockBoxes = Sprite2.partnerSprite.buildBoxes();
                int[] bounds = computeBounds();
                if ((posX - Sprite2.partnerSprite.target.posX > 0 ? posX - Sprite2.partnerSprite.target.posX
                        : -(posX - Sprite2.partnerSprite.target.posX)) >> 10 <= 32 && bounds[1] >= dockBoxes[0][1]
                        && bounds[1] < dockBoxes[0][3] && (posX <= dockBoxes[0][2] && posX >= dockBoxes[0][0]
                        || Sprite2.dockPrevX <= dockBoxes[0][0] && posX >= dockBoxes[0][2]
                        || posX <= dockBoxes[0][0] && Sprite2.dockPrevX >= dockBoxes[0][2])) {
                    // Each frame in contact adds 10 to bonus, marks the partner's params[2] as in
                    // contact and takes one tick off Game.dockTicksLeft.
                    bonus += 10;
                    Sprite2.partnerSprite.params[2] = 1;
                    Game.dockTicksLeft--;
                } else if (1 == Sprite2.partnerSprite.params[2]
                        && (posX - Sprite2.partnerSprite.target.posX > 0 ? posX - Sprite2.partnerSprite.target.posX
                        : -(posX - Sprite2.partnerSprite.target.posX)) >> 10 <= 32
                        && bounds[1] >= dockBoxes[0][1] - 1024 && bounds[1] <= dockBoxes[0][3] + 1024
                        && (posX <= dockBoxes[0][2] && posX >= dockBoxes[0][0]
                        || Sprite2.dockPrevX <= dockBoxes[0][0] && posX >= dockBoxes[0][2]
                        || posX <= dockBoxes[0][0] && Sprite2.dockPrevX >= dockBoxes[0][2])) {
                    bonus += 10;
                    Sprite2.partnerSprite.params[2] = 1;
                    Game.dockTicksLeft--;
                } else {
                    // Any other position, or a partner whose params[1] is nonzero, clears the
                    // contact mark; dockPrevX is updated in every case.
                    Sprite2.partnerSprite.params[2] = 0;
                }
            } else {
                Sprite2.partnerSprite.params[2] = 0;
            }
            Sprite2.dockPrevX = posX;
        }
        if (specialCooldown > 0) {
            specialCooldown--;
        }
        // Special attack: 750 frames cooldown and 300 frames active; after the active time runs
        // out the flankers are sent away by dismissFlankers.
        if (Game.isTapped(128L) && !Game.dockingPhase && specialCooldown == 0 && highAltitude && !isAi
                && (!Game.multiplayer || Game.sharedControl) && (!Game.multiplayer || (Game.buttons & 8) != 0)) {
            // Accepted only when not docking, at high altitude, for a human pilot, and in
            // multiplayer only with shared control and button bit 8; placeFlankers checks bit 8
            // again.
            Game.messageId = 145;
            specialCooldown = 750;
            specialDuration = 300;
            placeFlankers();
            Game.playTrack(8219, 1);
        }
        // launchTimer counts 70 frames down. While jammingActive is set, a second spark is spawned
        // halfway through, when the elapsed frames equal half the layer size of tile map 43.
        if (launchTimer > 0) {
            launchTimer--;
            if (Sprite2.jammingActive && 70 - launchTimer == Game.sprites[43].getLayerSize(0) / 2) {
                Sprite2 spark = new Sprite2(15, posX, posY, 43, 4);
                spark.setAnimation(0);
                spark.params[0] = 0;
                Game.addEntity(spark);
                Game.playTrack(8207, 1);
            }
        } else if (Game.isTapped(2L) && !isAi && (!Game.multiplayer || canFire)) {
            // At high altitude the launch also enters mode 1 and ends the frame; at low altitude
            // the same spark, jamming flag and timer are set but control carries on.
            if (highAltitude) {
                launchTimer = 70;
                setPlayerMode(1);
                Sprite2 spark = new Sprite2(15, posX, posY, 43, 4);
                spark.setAnimation(0);
                spark.params[0] = 0;
                Game.addEntity(spark);
                Sprite2.jammingActive = true;
                Game.playTrack(8207, 1);
                return;
            }
            launchTimer = 70;
            Sprite2 spark = new Sprite2(15, posX, posY, 43, 4);
            spark.setAnimation(0);
            spark.params[0] = 0;
            Game.addEntity(spark);
            Sprite2.jammingActive = true;
            Game.playTrack(8207, 1);
        }
        // Pre-decrement, so dismissFlankers runs exactly once, on the frame the 300 active frames
        // end.
        if (specialDuration > 0 && --specialDuration == 0) {
            dismissFlankers();
        }
        // AI units follow anchorScreenY with an 8-pixel dead zone (8192 = 8 << 10); a human uses the
        // held or pressed key masks instead.
        if (isAi && anchorScreenY + 8192 < Game.playerScreenY || !isAi && Game.isTapped(131076L)) {
            // The first frame of an upward press restarts the track animations 0 and 1 and
            // advances them one step.
            leftTrack.setAnimation((short) 0);
            rightTrack.setAnimation((short) 1);
            leftTrack.advance();
            rightTrack.advance();
        }
        if (isAi && anchorScreenY + 8192 < Game.playerScreenY || !isAi && Game.held(131076L)) {
            // Upward speed grows by one pixel per frame each frame: from 0 with maxScrollUp 4096
            // it reaches the cap after 4 frames.
            scrollVelocity -= 1024;
            if (!isAi || anchorX + 8192 >= posX || !isAi && Game.held(32784L) && (!isAi || anchorX - 8192 <= posX)
                    || !isAi && Game.held(65600L)) {
                // When the start animations finish, the tracks switch to animations 2 and 3.
                if (leftTrack.isDone()) {
                    leftTrack.setAnimation((short) 2);
                }
                if (rightTrack.isDone()) {
                    rightTrack.setAnimation((short) 3);
                }
            }
            if (scrollVelocity < -maxScrollUp) {
                scrollVelocity = -maxScrollUp;
            }
        } else if (isAi && anchorScreenY - 8192 > Game.playerScreenY || !isAi && Game.held(262400L)) {
            // Downward acceleration mirrors the upward one and is capped at maxScrollDown.
            if ((scrollVelocity += 1024) > maxScrollDown) {
                scrollVelocity = maxScrollDown;
            }
        } else {
            scrollVelocity = 0;
        }
        // Apply the scroll only while it stays within 5 pixels (5120) of the top, unless
        // Game.advanceStopped (set for the flight out at the stage end) is set, and below 320 minus the
        // sprite height, less 5 fixed-point units, at the bottom. posY moves with Game.playerScreenY so
        // the craft holds its screen position.
        if (scrollVelocity < 0 && (Game.playerScreenY + scrollVelocity > 5120 || Game.advanceStopped)
                || scrollVelocity > 0 && Game.playerScreenY + scrollVelocity
                < (320 - Game.sprites[super.spriteId].getCellHeight(0) << 10) - 5) {
            Game.playerScreenY += scrollVelocity;
            posY += scrollVelocity;
        }
        // Banking runs after the vertical move, on every frame that gets this far, with or without
        // vertical input.
        updateBanking();
        // Missiles, high altitude only: at most two in flight, one per cooldown slot (60 frames).
        // Slot 0 launches from the left, slot 1 from the right.
        if (!isAi && Game.isTapped(16416L) && Game.playerMissileCount < 2 && highAltitude) {
            boolean launched = false;
            // In multiplayer a missile also needs button bit 2 and shared control; slot 0 is tried
            // before slot 1.
            if (!Game.multiplayer || (Game.buttons & 2) != 0 && Game.sharedControl) {
                for (int slot = 0; slot < 2; slot++) {
                    if (cooldowns[slot] == 0) {
                        cooldowns[slot] = 60;
                        launched = true;
                        if (slot == 0) {
                            lastDirection = -1;
                            break;
                        }
                        lastDirection = 1;
                        break;
                    }
                }
            }
            // launched stays false when both slots are still cooling down or the multiplayer
            // button rule fails.
            if (launched) {
                Sprite2 missile;
                (missile = new Sprite2(70, Sprite2.player.posX + (lastDirection << 14), Sprite2.player.posY + 32768,
                        8, 11, 0)).setAnimation(27);
                Game.addEntity(missile);
                missile.params[0] = 2;
                missile.params[6] = 0;
                missile.params[2] = 12288;
                // It homes on the lock reticle's target only when the reticle's params[0] is 1;
                // otherwise it flies without a target, and the missile hit check in updatePlayer
                // skips it.
                if (Game.lockReticle.params[0] == 1) {
                    missile.target = Game.lockReticle.target;
                } else {
                    missile.target = null;
                }
                // A ten-point trail is created with every point at the missile's current drawing
                // anchor, so the trail starts as a single point rather than a line from the
                // origin.
                missile.trailX = new int[1][];
                missile.trailY = new int[1][];
                missile.trailX[0] = new int[10];
                missile.trailY[0] = new int[10];
                // The anchor comes from column 2 of the tile for the missile's current frame cell
                // in tile map 8, with the frame's mirror flags combined by XOR, plus the frame's
                // offset.
                short module = Game.sprites[8].frameCells[missile.animIndex][missile.frameIndex];
                int drawFlags = missile.flags ^ Game.sprites[8].frameMirrors[missile.animIndex][missile.frameIndex];
                short image = Game.sprites[8].tileIndices[module][2];
                int anchorOffsetX = Game.sprites[8].getAnchorX(image, module, 2, drawFlags);
                int anchorOffsetY = Game.sprites[8].getAnchorY(image, module, 2, 0, drawFlags);
                for (int i = 0; i <= 9; i++) {
                    missile.trailX[0][i] = (missile.posX >> 10) + anchorOffsetX
                            + Game.sprites[8].frameDx[missile.animIndex][missile.frameIndex];
                    missile.trailY[0][i] = (missile.posY >> 10) + anchorOffsetY
                            + Game.sprites[8].frameDy[missile.animIndex][missile.frameIndex];
                }
                Game.playTrack(8210, 1);
            }
        }
        // Bombs, low altitude only: at most two, in cooldown slots 2-3 (70 frames). The bomb targets
        // a quarter of the view height ahead, rounded down to a whole pixel.
        if (!isAi && Game.isTapped(16416L) && Game.playerBombCount < 2 && !highAltitude
                && (!Game.multiplayer || Game.sharedControl)) {
            boolean dropped = false;
            // Slot 2 is tried before slot 3; in multiplayer only shared control is needed, no
            // button bit.
            for (int slot = 2; slot < 4; slot++) {
                if (cooldowns[slot] == 0) {
                    cooldowns[slot] = 70;
                    dropped = true;
                    break;
                }
            }
            if (dropped) {
                Sprite2 bomb;
                (bomb = new Sprite2(70, Sprite2.player.posX, Sprite2.player.posY, 8, 4, 2)).setAnimation(26);
                Game.addEntity(bomb);
                bomb.params[0] = 0;
                // Target height, e.g. a viewHeight of 300000 gives 75000, masked to 74752 (73
                // pixels) above the release point; getBombSightBox and draw use the same offset.
                bomb.params[3] = Sprite2.player.posY - (Game.viewHeight / 4 & ~0x3ff);
                bomb.params[2] = 5120;
                // Game.nextBombAlt is set to the opposite of bombAlt; draw picks sight cell 3 or 4
                // from bombAlt.
                Game.nextBombAlt = !Game.bombAlt;
                Game.playTrack(8205, 1);
            }
        }
        if (gunCooldown > 0) {
            gunCooldown--;
        }
        // The gun fires only while Game.enemyAhead is set; in multiplayer it also needs button bit
        // 1. gunFire is advanced every such frame even while cooling down.
        if (Game.enemyAhead && (!Game.multiplayer || (Game.buttons & 1) != 0)) {
            gunFire.advance();
            if (gunCooldown <= 0 && (!Game.multiplayer || (Game.buttons & 1) != 0)) {
                // Auto-fire fires from two gun attach points (boxes) of the gunFire sprite's current
                // frame; each shot resets gunCooldown to 7 - fireRateLevel frames.
                for (int gun = 0; gun < 2; gun++) {
                    // Gun number g fires from box g of the current gunFire frame cell; the box
                    // offsets are in pixels.
                    short gunX = gunFire.map.boxOffsetX[gunFire.map.getFrameCell(gunFire.currentAnim, gunFire.step)][gun];
                    short gunY = gunFire.map.boxOffsetY[gunFire.map.getFrameCell(gunFire.currentAnim, gunFire.step)][gun];
                    if (highAltitude) {
                        short next;
                        // If the buffer is full the shot is dropped without resetting gunCooldown,
                        // so firing is tried again next frame.
                        if ((next = (short) ((bulletHead + 1) % 54)) != bulletTail) {
                            // ring buffer kept ordered by y: shift lower bullets up to make room
                            short slot = bulletHead;
                            short prev = (short) ((bulletHead - 1 + 54) % 54);
                            // The backward walk stops at the tail and wraps through slot 53: with
                            // tail 50 and head 2 it can compare slots 1, 0, 53, 52, 51 and 50 with
                            // the player's posY.
                            for (; slot != bulletTail && bulletY[prev] > posY; slot = prev, prev = (short) ((prev - 1 + 54) % 54)) {
                                bulletX[slot] = bulletX[prev];
                                bulletY[slot] = bulletY[prev];
                                bulletActive[slot] = bulletActive[prev];
                            }
                            bulletX[slot] = posX + (gunX << 10);
                            // Spawn y is the gun box offset plus 25 pixels, less the height of
                            // cell 13 in tile map 19, the same cell height the update loop uses to
                            // retire bullets.
                            bulletY[slot] = posY + (-Game.sprites[19].getCellHeight(13) << 10) + 25600 + (gunY << 10);
                            bulletActive[slot] = true;
                            bulletHead = next;
                            // Inside this branch the cooldown is always 7 - fireRateLevel; e.g.
                            // level 3 gives 4 frames.
                            gunCooldown = (short) (highAltitude ? 7 - fireRateLevel : 7 - groundFireRateLevel);
                        }
                    } else {
                        short next;
                        if ((next = (short) ((groundShotHead + 1) % 54)) != groundShotTail) {
                            // Ground shots are appended at the head with no y ordering.
                            groundShotX[groundShotHead] = posX + (gunX << 10);
                            groundShotY[groundShotHead] = posY + (-Game.sprites[19].getCellHeight(13) << 10) + 25600 + (gunY << 10);
                            groundShotActive[groundShotHead] = true;
                            groundShotHead = next;
                            gunCooldown = (short) (highAltitude ? 7 - fireRateLevel : 7 - groundFireRateLevel);
                        }
                    }
                }
            }
        }
    }

    /**
     * Bank state machine kept in params[0]: -1 banks towards smaller x (mask 32784, or an AI
     * anchor more than 8 pixels left), +1 towards larger x (mask 65600), 0 is level. Entering a
     * bank plays animation 2 or 3, then 6 or 7 once finished; letting go plays 4 or 5 back to 0.
     * Reversing first plays the return animation and enters the new bank only when it finishes,
     * e.g. from +1 holding left runs animation 5, then 2, then 6.
     */
    private void updateBanking() {
        if (isAi && anchorX + 8192 < posX || !isAi && Game.held(32784L)) {
            if (params[0] == 0) {
                if (9 != Game.stage) {
                    // Stage 9 leaves underPlayerSprite's animation unchanged while banking.
                    Sprite2.underPlayerSprite.setAnimation(1);
                }
                params[0] = -1;
                setAnimation(2);
                gunFire.setAnimation((short) 3);
                leftTrack.setAnimation((short) 4);
                rightTrack.setAnimation((short) 5);
                // turnSpeed is set to 1024 only on the frame a bank begins.
                turnSpeed = 1024;
                return;
            }
            if (params[0] == -1) {
                if (isFinished()) {
                    setAnimation(6);
                    gunFire.setAnimation((short) 7);
                    leftTrack.setAnimation((short) 12);
                    rightTrack.setAnimation((short) 13);
                    return;
                }
            } else if (params[0] == 1) {
                setAnimation(5);
                leftTrack.setAnimation((short) 10);
                rightTrack.setAnimation((short) 11);
                if (isFinished()) {
                    if (9 != Game.stage) {
                        Sprite2.underPlayerSprite.setAnimation(1);
                    }
                    params[0] = -1;
                    setAnimation(2);
                    gunFire.setAnimation((short) 3);
                    leftTrack.setAnimation((short) 4);
                    rightTrack.setAnimation((short) 5);
                    turnSpeed = 1024;
                    return;
                }
            }
        } else if (isAi && anchorX - 8192 > posX || !isAi && Game.held(65600L)) {
            if (params[0] == 0) {
                if (9 != Game.stage) {
                    Sprite2.underPlayerSprite.setAnimation(1);
                }
                params[0] = 1;
                gunFire.setAnimation((short) 4);
                leftTrack.setAnimation((short) 6);
                rightTrack.setAnimation((short) 7);
                setAnimation(3);
                turnSpeed = 1024;
                return;
            }
            if (params[0] == 1) {
                if (isFinished()) {
                    setAnimation(7);
                    gunFire.setAnimation((short) 8);
                    leftTrack.setAnimation((short) 14);
                    rightTrack.setAnimation((short) 15);
                    return;
                }
            } else if (params[0] == -1) {
                setAnimation(4);
                leftTrack.setAnimation((short) 8);
                rightTrack.setAnimation((short) 9);
                if (isFinished()) {
                    if (9 != Game.stage) {
                        Sprite2.underPlayerSprite.setAnimation(1);
                    }
                    params[0] = 1;
                    setAnimation(3);
                    gunFire.setAnimation((short) 4);
                    leftTrack.setAnimation((short) 6);
                    rightTrack.setAnimation((short) 7);
                    turnSpeed = 1024;
                    return;
                }
            }
        } else {
            // With no steering input the return animation for the current side is set each frame
            // until it finishes.
            if (params[0] == -1) {
                gunFire.setAnimation((short) 5);
                setAnimation(4);
                leftTrack.setAnimation((short) 8);
                rightTrack.setAnimation((short) 9);
            } else if (params[0] == 1) {
                gunFire.setAnimation((short) 6);
                setAnimation(5);
                leftTrack.setAnimation((short) 10);
                rightTrack.setAnimation((short) 11);
            }
            // Once the animation finishes the craft is level again; the tracks go to idle
            // animation 16 only after their current animations end and only when no climb is
            // requested.
            if (isFinished()) {
                params[0] = 0;
                setAnimation(0);
                Sprite2.underPlayerSprite.setAnimation(0);
                gunFire.setAnimation((short) 2);
                if ((!isAi || anchorScreenY + 8192 >= Game.playerScreenY) && (isAi || !Game.held(131076L))) {
                    if (leftTrack.isDone()) {
                        leftTrack.setAnimation((short) 16);
                    }
                    if (rightTrack.isDone()) {
                        rightTrack.setAnimation((short) 16);
                    }
                }
            }
        }
    }

    /**
     * Per-frame entry point, dispatched on Game.gameMode; game mode 2 and any value not listed
     * only record prevX.
     */
    final void updatePlayer() {
        switch (Game.gameMode) {
            case 0:
            case 5:
                {
                    if (Game.introActive && --Game.introTimer < 0) {
                        Game.introActive = false;
                        Game.introDone = true;
                    }
                    // Missile and bomb cooldown slots recover one frame per tick, but only in game
                    // modes 0 and 5.
                    for (int i = 0; i < 4; i++) {
                        if (cooldowns[i] > 0) {
                            cooldowns[i]--;
                        }
                    }
                    // Labelled block: the mode 50/51 finish breaks out of it, which skips bullet,
                    // missile and wall processing for that frame while still running
                    // placeUnderPlayerSprite.
                    modeUpdate: {
                        switch (mode) {
                            case 0:
                                updateFlight();
                                break;
                            // Launch animation: the tracks follow the body, and mode 0 resumes
                            // when the animation finishes; docking contact is cleared for its
                            // whole length.
                            case 1:
                                positionTracks();
                                if (isFinished()) {
                                    setPlayerMode(0);
                                }
                                if (Game.dockingPhase) {
                                    Sprite2.partnerSprite.params[2] = 0;
                                }
                                break;
                            case 2:
                                updateAltitudeSwitch();
                                break;
                            // Death: the body animation plays first, then mode 51 keeps only the
                            // effect running.
                            case 50:
                                if (isFinished()) {
                                    setPlayerMode(51);
                                }
                                // falls through
                            case 51:
                                // The effect is kept at the player's screen position while it
                                // plays.
                                effect.setPosition(posX - Game.cameraX >> 10, posY - Game.cameraY >> 10);
                                effect.advance();
                                // finishing was set on the frame the effect ended, so the game
                                // ends one frame later: music stops, menu 9 opens, and state 116
                                // is set with countdown 8.
                                if (finishing) {
                                    finishing = false;
                                    Game.stopActiveMusic();
                                    Game.openMenu(9);
                                    Game.setState(116);
                                    Game.countdown = 8;
                                    break modeUpdate;
                                }
                                if (effect.isDone()) {
                                    finishing = true;
                                }
                                break;
                            default:
                                break;
                        }
                        // Bullets rise 25 pixels (25600) per frame. When one passes above the
                        // camera top by more than the height of cell 13 in tile map 19, the tail
                        // jumps past it, retiring it and every older slot at once.
                        if (bulletHead != bulletTail) {
                            for (short slot = bulletTail; slot != bulletHead; slot = (short) ((slot + 1) % 54)) {
                                bulletY[slot] -= 25600;
                                if (bulletY[slot] < Game.cameraY - (Game.sprites[19].cellHeight[13] << 10)) {
                                    bulletTail = (short) ((slot + 1) % 54);
                                }
                            }
                        }
                        if (groundShotHead != groundShotTail) {
                            for (short slot = groundShotTail; slot != groundShotHead; slot = (short) ((slot + 1) % 54)) {
                                groundShotY[slot] -= 25600;
                                if (groundShotY[slot] < Game.cameraY - (Game.sprites[19].cellHeight[13] << 10)) {
                                    groundShotTail = (short) ((slot + 1) % 54);
                                }
                                // A ground shot dies on a wall tile (flag 1) at its position or 16
                                // pixels above it; the slot stays until the tail passes.
                                if (groundShotActive[slot] && (1 == Game.tileFlagAt(groundShotX[slot] >> 10, groundShotY[slot] >> 10)
                                        || 1 == Game.tileFlagAt(groundShotX[slot] >> 10, groundShotY[slot] - 16384 >> 10))) {
                                    groundShotActive[slot] = false;
                                }
                            }
                        }
                        checkBulletHits();
                        // Missiles are checked only while in flight (params[0] not 1), with
                        // params[1] 0 or 1 and a target set.
                        for (int i = 0; i < 10; i++) {
                            if (Game.missiles[i] != null && (0 == Game.missiles[i].params[1] || 1 == Game.missiles[i].params[1])
                                    && Game.missiles[i].target != null && 1 != Game.missiles[i].params[0]) {
                                int[][] missileBoxes = Game.missiles[i].buildBoxes();
                                int missileBoxCount = Game.missiles[i].getBoxCount();
                                // The target's missileShield is checked first: an overlap there
                                // stops the missile with no damage, turns it into tile map 40
                                // animation 1 from its first frame, and params[0] = 1 keeps it out
                                // of this loop afterwards.
                                if (null != ((Unit) Game.missiles[i].target).missileShield
                                        && Sprite2.boxesOverlap(((Unit) Game.missiles[i].target).missileShield.buildBoxes(),
                                        ((Unit) Game.missiles[i].target).missileShield.getBoxCount(), missileBoxes, missileBoxCount)) {
                                    Game.missiles[i].params[0] = 1;
                                    Game.missiles[i].spriteId = 40;
                                    Game.missiles[i].setAnimation(1);
                                    Game.missiles[i].frameIndex = 0;
                                    Game.missiles[i].frameIndex = 0;
                                    Game.missiles[i].frameTick = 0;
                                    Game.missiles[i].frameHeld = false;
                                    Game.missiles[i].resetAnimTime();
                                } else if (Sprite2.boxesOverlap(missileBoxes, missileBoxCount, Game.missiles[i].target.buildBoxes(),
                                        Game.missiles[i].target.getBoxCount())
                                        && (28 != Game.missiles[i].target.params[1] || 2 != Game.missiles[i].params[6])) {
                                    ((Unit) Game.missiles[i].target).takeHit(1000, 1);
                                    Game.missiles[i].target = null;
                                    Game.missiles[i].params[0] = 1;
                                    Game.missiles[i].spriteId = 40;
                                    Game.missiles[i].setAnimation(1);
                                    Game.missiles[i].frameIndex = 0;
                                    Game.missiles[i].frameIndex = 0;
                                    Game.missiles[i].frameTick = 0;
                                    Game.missiles[i].frameHeld = false;
                                    Game.missiles[i].resetAnimTime();
                                }
                            }
                        }
                        // Wall damage is checked last, after all movement of this frame.
                        checkWallCollision();
                    }
                    placeUnderPlayerSprite();
                    break;
                }
            case 1:
                {
                    // Game mode 1 has two weapons: stage variant 1 uses a held beam, any other
                    // variant taps out a three-shell cannon volley.
                    if (Game.stageVariant == 1) {
                        if (beamState == 0) {
                            if (shotCooldown > 0) {
                                shotCooldown--;
                            }
                        } else {
                            Sprite2.beamEffect.advance();
                            if (Sprite2.beamEffect.isDone()) {
                                Sprite2.beamEffect.setAnimation((short) 1);
                            }
                            Game.playTrack(8208, 1);
                        }
                    }
                    // Mask 65600 lowers heading and 32784 raises it, 5 degrees per frame, wrapping
                    // around 360.
                    if (Game.held(65600L) && (heading -= 5) < 0) {
                        heading += 360;
                    }
                    if (Game.held(32784L) && (heading += 5) > 360) {
                        heading -= 360;
                    }
                    if (Game.stageVariant == 1) {
                        // A beam starts only with fire held, shotCooldown 0, nonzero beamCharge
                        // and time not past Game.timeLimit; starting restarts the beam effect and
                        // gunFire animations.
                        if (Game.held(16416L) && shotCooldown == 0 && beamCharge != 0 && Game.tickCount <= Game.timeLimit) {
                            if (Game.stageVariant == 1) {
                                Sprite2.beamEffect.setAnimation((short) 0);
                                Sprite2.beamEffect.reset();
                                gunFire.reset();
                                beamState = 2;
                                shotCooldown = 10;
                            }
                        } else if (beamCharge == 0 || Game.tickCount >= Game.timeLimit) {
                            beamState = 0;
                        }
                    } else {
                        if (shotCooldown > 0) {
                            shotCooldown--;
                        }
                        if (Game.isTapped(16416L) && shotCooldown == 0) {
                            // Three shells start at Game.boundsBottom: one under the player and
                            // two offset sideways by 3/5 of a shell width and lower by 5/3 of a
                            // shell height, e.g. a 10 by 15 pixel shell gives 6 pixels sideways
                            // and 25 pixels down. Each stores the player's posY in params[1].
                            int shellHeight = Game.sprites[1].cellHeight[0] << 10;
                            int shellWidth = Game.sprites[1].cellWidth[0] << 10;
                            shotCooldown = -10;
                            Sprite2 flash;
                            Game.addEntity(flash = new Sprite2(3, Sprite2.player.posX, Sprite2.player.posY, 38, 4));
                            Sprite2.shotFlash = flash;
                            Sprite2 shell;
                            (shell = new Sprite2(2, Sprite2.player.posX, Game.boundsBottom, 1, 20)).setAnimation(0);
                            shell.params[0] = 0;
                            shell.params[1] = Sprite2.player.posY;
                            shell.params[2] = 3;
                            Game.addEntity(shell);
                            Sprite2 leftShell;
                            (leftShell = new Sprite2(2, Sprite2.player.posX - shellWidth * 3 / 5,
                                    Game.boundsBottom + shellHeight * 5 / 3, 1, 20)).setAnimation(0);
                            leftShell.params[0] = 0;
                            leftShell.params[1] = Sprite2.player.posY;
                            leftShell.params[2] = 3;
                            Game.addEntity(leftShell);
                            Sprite2 rightShell;
                            (rightShell = new Sprite2(2, Sprite2.player.posX + shellWidth * 3 / 5,
                                    Game.boundsBottom + shellHeight * 5 / 3, 1, 20)).setAnimation(0);
                            rightShell.params[0] = 0;
                            rightShell.params[1] = Sprite2.player.posY;
                            rightShell.params[2] = 3;
                            Game.addEntity(rightShell);
                        }
                    }
                    if (Game.stageVariant == 1) {
                        gunFire.setPosition(posX - Game.cameraX >> 10, posY - Game.cameraY >> 10);
                        gunFire.advance();
                        if (beamState != 0) {
                            if (--beamEnergy < 0) {
                                beamEnergy = 0;
                            }
                        } else if ((beamEnergy += Game.tickCount % 2) > 50) {
                            beamEnergy = 50;
                        }
                        // Releasing fire or running out of energy ends the beam.
                        if (2 == beamState && (!Game.held(16416L) || beamEnergy <= 0)) {
                            beamState = 0;
                        }
                    }
                    if (Game.stageVariant == 1) {
                        if (2 == beamState) {
                            // While the beam fires, a box around the player is tested against
                            // every entity of type 50, calling takeHit(150, 4) on each overlap,
                            // every frame.
                            if (hitArea == null) {
                                hitArea = new int[1][5];
                            }
                            hitArea[0][0] = posX - 20;
                            hitArea[0][1] = posY - 20;
                            hitArea[0][2] = posX + 20;
                            hitArea[0][3] = posY + 20;
                            for (int i = 0; i < Game.entityCount; i++) {
                                Sprite2 object;
                                if ((object = Game.entities[i]) != null && 50 == object.type) {
                                    int[][] objectBoxes = object.buildBoxes();
                                    int objectBoxCount = object.getBoxCount();
                                    if (Sprite2.boxesOverlap(hitArea, 1, objectBoxes, objectBoxCount)) {
                                        ((Unit) object).takeHit(150, 4);
                                    }
                                }
                            }
                        }
                        // The beam variant leaves here, so bullet hits are only checked for the
                        // cannon variant.
                        break;
                    }
                    checkBulletHits();
                    break;
                }
            case 3:
                updateStayInFrame();
                break;
            case 4:
                updateLaserBossMode();
                placeUnderPlayerSprite();
                break;
            case 6:
                updateOrbitBossMode();
                break;
            default:
                break;
        }
        prevX = posX;
    }

    /**
     * Keeps underPlayerSprite attached below the player: 70 pixels (71680) at high altitude, 60
     * (61440) otherwise. In mode 2 it slides by 10 pixels over the animation.
     */
    final void placeUnderPlayerSprite() {
        if (Sprite2.underPlayerSprite == null) {
            return;
        }
        switch (mode) {
            case 2:
                {
                    TileMap playerMap = Game.sprites[Sprite2.player.spriteId];
                    short anim = this.animIndex;
                    // totalTime sums the frame delays of the current animation, so animTime /
                    // totalTime is the fraction played. Halfway through, high altitude gives 70 -
                    // 5 = 65 pixels and low gives 60 + 5 = 65; at the end each has reached the
                    // other altitude's offset, which the flip then keeps.
                    int totalTime = 0;
                    for (int i = 0; i < playerMap.layerSizes[anim]; i++) {
                        totalTime += playerMap.frameDelays[anim][i];
                    }
                    if (highAltitude) {
                        Sprite2.underPlayerSprite.posX = Sprite2.player.posX + 0 * Sprite2.player.animTime / totalTime;
                        Sprite2.underPlayerSprite.posY = Sprite2.player.posY + 71680 + -10240 * Sprite2.player.animTime / totalTime;
                        return;
                    }
                    Sprite2.underPlayerSprite.posX = Sprite2.player.posX + 0 * Sprite2.player.animTime / totalTime;
                    Sprite2.underPlayerSprite.posY = Sprite2.player.posY + 61440 + 10240 * Sprite2.player.animTime / totalTime;
                    return;
                }
            // When dying, underPlayerSprite is marked removable and released.
            case 50:
            case 51:
                Sprite2.underPlayerSprite.removable = true;
                Sprite2.underPlayerSprite = null;
                return;
            default:
                if (highAltitude) {
                    Sprite2.underPlayerSprite.posX = Sprite2.player.posX;
                    Sprite2.underPlayerSprite.posY = Sprite2.player.posY + 71680;
                    return;
                }
                Sprite2.underPlayerSprite.posX = Sprite2.player.posX;
                Sprite2.underPlayerSprite.posY = Sprite2.player.posY + 61440;
                return;
        }
    }

    /**
     * Game state 6: the player orbits orbitBoss at 128 pixels (131072) on heading, and fires
     * shots that home on orbitBoss.
     */
    private void updateOrbitBossMode() {
        switch (mode) {
            case 50:
                if (isFinished()) {
                    setPlayerMode(51);
                }
                // falls through
            case 51:
                effect.setPosition(posX - Game.cameraX >> 10, posY - Game.cameraY >> 10);
                effect.advance();
                if (finishing) {
                    finishing = false;
                    Game.stopActiveMusic();
                    Game.openMenu(9);
                    Game.setState(116);
                    Game.countdown = 8;
                    return;
                }
                if (effect.isDone()) {
                    finishing = true;
                }
                break;
            default:
                {
                    // Animation 0 is the opening sequence: the player is held on the circle
                    // without input, restarted from frame 0 while pendingReset is set, and moved
                    // to animation 13 when it finishes.
                    if (animIndex == 0) {
                        if (pendingReset) {
                            pendingReset = false;
                            frameIndex = 0;
                            super.frameTick = 0;
                        } else if (isFinished()) {
                            setAnimation(13);
                        }
                        // Game.cos and Game.sin are scaled by 1000, so heading 90 with sin 1000
                        // puts the player 128 pixels below orbitBoss in y, the spot restoreState
                        // chooses.
                        posX = orbitBoss.posX + 131072 * Game.cos(heading) / 1000;
                        posY = orbitBoss.posY + 131072 * Game.sin(heading) / 1000;
                        return;
                    }
                    if (shakeCooldown > 0) {
                        shakeCooldown--;
                    }
                    if (launchTimer > 0) {
                        launchTimer--;
                    } else if (Game.isTapped(2L) && !pendingReset && !isAi) {
                        launchTimer = 70;
                        Sprite2 spark;
                        (spark = new Sprite2(15, posX, posY, 43, 4)).setAnimation(0);
                        spark.params[0] = 0;
                        Game.addEntity(spark);
                        Game.playTrack(8207, 1);
                    }
                    // Steering moves 3 degrees per frame and records the direction in params[0].
                    if (Game.held(32784L) && !pendingReset) {
                        params[0] = 1;
                        heading = (heading + 3) % 360;
                    } else if (Game.held(65600L) && !pendingReset) {
                        params[0] = -1;
                        heading = (heading - 3 + 360) % 360;
                    } else if (heading * 10 / 225 * 225 / 10 > heading - 3 && heading * 10 / 225 * 225 / 10 < heading + 3) {
                        params[0] = 0;
                    } else {
                        heading = (heading + 3 * params[0] + 360) % 360;
                    }
                    // Sixteen facing animations, 1 to 16, each covering 22.5 degrees; heading 90
                    // gives 270 * 10 / 225 + 1 = 13, the animation restoreState starts with.
                    setAnimation(1 + (180 + heading) % 360 * 10 / 225);
                    posX = orbitBoss.posX + 131072 * Game.cos(heading) / 1000;
                    posY = orbitBoss.posY + 131072 * Game.sin(heading) / 1000;
                    short next;
                    // One shot every other frame from the box tagged 10, falling back to the
                    // overall bounds; orbitBoss in states 1, 33 or 34 is not fired on.
                    if (34 != orbitBoss.params[0] && 1 != orbitBoss.params[0] && 33 != orbitBoss.params[0] && 0 == Game.tickCount % 2
                            && (next = (short) ((bulletHead + 1) % 54)) != bulletTail) {
                        int[][] boxes = buildBoxes();
                        int[] muzzle = computeBounds();
                        for (int i = 0; i < getBoxCount(); i++) {
                            if (boxes[i][4] == 10) {
                                muzzle = boxes[i];
                                break;
                            }
                        }
                        // The shot starts at the top-left corner of the muzzle box.
                        bulletX[bulletHead] = muzzle[0];
                        bulletY[bulletHead] = muzzle[1];
                        bulletActive[bulletHead] = true;
                        bulletHead = next;
                    }
                    break;
                }
        }
        // shots home in on orbitBoss; those arriving within its shielded arc are absorbed
        int shieldAngle = orbitBoss.params[10] * 10 / 225 * 225 / 10;
        if (bulletHead != bulletTail) {
            for (short slot = bulletTail; slot != bulletHead; slot = (short) ((slot + 1) % 54)) {
                // Only a spent shot at the tail is reclaimed; since the tail then equals the next
                // slot, a run of spent shots at the tail is reclaimed in one pass.
                if (slot == bulletTail && !bulletActive[slot]) {
                    bulletTail = (short) ((slot + 1) % 54);
                } else {
                    int angle = Game.atan2Deg(orbitBoss.posX - bulletX[slot] >> 10, orbitBoss.posY - bulletY[slot] >> 10);
                    // Move 15 pixels per frame towards orbitBoss.
                    bulletX[slot] += 15360 * Game.cos(angle) / 1000;
                    bulletY[slot] += 15360 * Game.sin(angle) / 1000;
                    // incoming is the direction from orbitBoss back to the shot.
                    int incoming = (angle + 180) % 360;
                    int arcStart = shieldAngle - 120;
                    int arcEnd = shieldAngle + 120;
                    int[] bossBounds = orbitBoss.computeBounds();
                    // A shot on a wall tile, or with incoming between 73 and 113 degrees, is
                    // removed with no damage.
                    if (1 != Game.tileFlagAt(bulletX[slot] >> 10, bulletY[slot] >> 10) && (incoming >= 114 || incoming <= 72)) {
                        // The arc test also tries incoming plus and minus 360 so arcs that cross 0
                        // still match: shieldAngle 0 gives -120 to 120, and incoming 350 matches
                        // as -10. Inside the boss bounds a matching shot is absorbed, and a shot
                        // outside the arc calls takeHit(10, 5).
                        if ((incoming < arcEnd && incoming > arcStart || incoming + 360 < arcEnd && incoming + 360 > arcStart
                                || incoming - 360 < arcEnd && incoming - 360 > arcStart)
                                && bulletX[slot] > bossBounds[0] && bulletY[slot] > bossBounds[1]
                                && bulletX[slot] < bossBounds[2] && bulletY[slot] < bossBounds[3]) {
                            bulletActive[slot] = false;
                        } else if (bulletX[slot] > bossBounds[0] && bulletY[slot] > bossBounds[1]
                                && bulletX[slot] < bossBounds[2] && bulletY[slot] < bossBounds[3]) {
                            bulletActive[slot] = false;
                            orbitBoss.takeHit(10, 5);
                        }
                    } else {
                        bulletActive[slot] = false;
                    }
                }
            }
        }
    }

    /**
     * Game state 4 update: movement, damage when laserBoss's sweep covers the player, and the
     * ray towards laserBoss that drives the exit countdown.
     */
    private void updateLaserBossMode() {
        switch (mode) {
            // Mode 2 runs only the altitude switch; nothing else moves this frame.
            case 2:
                updateAltitudeSwitch();
                return;
            case 50:
                if (isFinished()) {
                    setPlayerMode(51);
                }
                // falls through
            case 51:
                effect.setPosition(posX - Game.cameraX >> 10, posY - Game.cameraY >> 10);
                effect.advance();
                if (finishing) {
                    finishing = false;
                    Game.stopActiveMusic();
                    Game.openMenu(9);
                    Game.setState(116);
                    Game.countdown = 8;
                    return;
                }
                if (effect.isDone()) {
                    finishing = true;
                    return;
                }
                break;
            default:
                {
                    if (shakeCooldown > 0) {
                        shakeCooldown--;
                    }
                    // A countdown below 0 ends the game the same way death does; the rest of the
                    // frame still runs.
                    if (exitCountdown < 0) {
                        Game.stopActiveMusic();
                        Game.openMenu(9);
                        Game.setState(116);
                        Game.countdown = 8;
                    }
                    if (Sprite2.sideSwitchPending) {
                        Sprite2.sideSwitchPending = false;
                        Game.flashTimer = 60;
                        Game.flashTextId = highAltitude ? 120 : 121;
                        setPlayerMode(2);
                        return;
                    }
                    if (isAi && anchorScreenY + 8192 < Game.playerScreenY || !isAi && Game.held(131076L)) {
                        if ((scrollVelocity -= 1024) < -maxScrollUp) {
                            scrollVelocity = -maxScrollUp;
                        }
                    } else if (isAi && anchorScreenY - 8192 > Game.playerScreenY || !isAi && Game.held(262400L)) {
                        if ((scrollVelocity += 1024) > maxScrollDown) {
                            scrollVelocity = maxScrollDown;
                        }
                    } else {
                        scrollVelocity = 0;
                    }
                    // The move goes straight into posY, with only the bottom limit below and
                    // without changing Game.playerScreenY.
                    posY += scrollVelocity;
                    // Keep the sprite at least 16 pixels plus its width above Game.boundsBottom.
                    if (Game.boundsBottom < posY + (Game.sprites[super.spriteId].getFrameWidth(animIndex, frameIndex) + 16 << 10)) {
                        posY = Game.boundsBottom - (Game.sprites[super.spriteId].getFrameWidth(animIndex, frameIndex) + 16 << 10);
                    }
                    // Banking, then a camera tile refresh, before the laser and ray tests use the
                    // new position.
                    updateBanking();
                    Game.updateCameraTiles();
                    // angular span of this sprite's boxes as seen from laserBoss
                    int wrapSide = 0;
                    boolean started = false;
                    int[][] boxes = buildBoxes();
                    int count = getBoxCount();
                    if (sweepAngles == null) {
                        sweepAngles = new int[2];
                    }
                    // Only boxes tagged 0 count. For each, the two corners seen at the smallest
                    // and largest angle from laserBoss are chosen by where the box lies: right of
                    // it, left of it, straight below or straight above.
                    int box = 0;
                    int[] span;
                    while (true) {
                        if (box >= count) {
                            span = sweepAngles;
                            break;
                        }
                        boolean firstBox = false;
                        if (boxes[box][4] == 0) {
                            int startAngle;
                            int endAngle;
                            if (boxes[box][0] > laserBoss.posX) {
                                if (boxes[box][1] > laserBoss.posY) {
                                    startAngle = Unit.angleBetween(laserBoss.posX, laserBoss.posY, boxes[box][2], boxes[box][1]);
                                    endAngle = Unit.angleBetween(laserBoss.posX, laserBoss.posY, boxes[box][0], boxes[box][3]);
                                } else if (boxes[box][3] >= laserBoss.posY && boxes[box][1] != laserBoss.posY) {
                                    startAngle = Unit.angleBetween(laserBoss.posX, laserBoss.posY, boxes[box][0], boxes[box][1]);
                                    // A box on the right that crosses laserBoss's horizontal line
                                    // has corner angles on both sides of 0, so 360 is added to the
                                    // end to keep the span increasing, e.g. corners at 350 and 10
                                    // become 350 to 370.
                                    endAngle = Unit.angleBetween(laserBoss.posX, laserBoss.posY, boxes[box][0], boxes[box][3]) + 360;
                                } else {
                                    startAngle = Unit.angleBetween(laserBoss.posX, laserBoss.posY, boxes[box][0], boxes[box][1]);
                                    endAngle = Unit.angleBetween(laserBoss.posX, laserBoss.posY, boxes[box][2], boxes[box][3]);
                                }
                            } else if (boxes[box][2] < laserBoss.posX) {
                                if (boxes[box][1] > laserBoss.posY) {
                                    startAngle = Unit.angleBetween(laserBoss.posX, laserBoss.posY, boxes[box][2], boxes[box][3]);
                                    endAngle = Unit.angleBetween(laserBoss.posX, laserBoss.posY, boxes[box][0], boxes[box][1]);
                                } else if (boxes[box][3] < laserBoss.posY) {
                                    startAngle = Unit.angleBetween(laserBoss.posX, laserBoss.posY, boxes[box][0], boxes[box][3]);
                                    endAngle = Unit.angleBetween(laserBoss.posX, laserBoss.posY, boxes[box][2], boxes[box][1]);
                                } else {
                                    startAngle = Unit.angleBetween(laserBoss.posX, laserBoss.posY, boxes[box][2], boxes[box][3]);
                                    endAngle = Unit.angleBetween(laserBoss.posX, laserBoss.posY, boxes[box][2], boxes[box][1]);
                                }
                            } else if (boxes[box][1] > laserBoss.posY) {
                                startAngle = Unit.angleBetween(laserBoss.posX, laserBoss.posY, boxes[box][2], boxes[box][1]);
                                endAngle = Unit.angleBetween(laserBoss.posX, laserBoss.posY, boxes[box][0], boxes[box][1]);
                            } else {
                                // A box that straddles laserBoss on both axes contains it; the span
                                // becomes null and always causes damage.
                                if (boxes[box][3] >= laserBoss.posY) {
                                    span = null;
                                    break;
                                }
                                startAngle = Unit.angleBetween(laserBoss.posX, laserBoss.posY, boxes[box][0], boxes[box][3]);
                                endAngle = Unit.angleBetween(laserBoss.posX, laserBoss.posY, boxes[box][2], boxes[box][3]);
                            }
                            // The first body box sets wrapSide from its start angle (below 90
                            // gives -1, above 270 gives +1); later boxes at the other end of the
                            // circle are shifted by 360 into the same window before widening
                            // sweepAngles, e.g. with wrapSide +1 a box starting at 5 is taken as
                            // 365.
                            if (!started) {
                                started = true;
                                firstBox = true;
                            }
                            if (!firstBox) {
                                switch (wrapSide) {
                                    case -1:
                                        if (startAngle > 270) {
                                            startAngle -= 360;
                                            endAngle -= 360;
                                        }
                                        break;
                                    case 1:
                                        if (startAngle < 90) {
                                            startAngle += 360;
                                            endAngle += 360;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (startAngle < sweepAngles[0]) {
                                    sweepAngles[0] = startAngle;
                                }
                                if (endAngle > sweepAngles[1]) {
                                    sweepAngles[1] = endAngle;
                                }
                            } else {
                                wrapSide = 0;
                                if (startAngle < 90) {
                                    wrapSide = -1;
                                } else if (startAngle > 270) {
                                    wrapSide = 1;
                                }
                                sweepAngles[0] = startAngle;
                                sweepAngles[1] = endAngle;
                            }
                        }
                        box++;
                    }
                    if (span != null) {
                        int side = 0;
                        if (span[0] < 90) {
                            side = -1;
                        } else if (span[0] > 270) {
                            side = 1;
                        }
                        // Example: a span of 350 to 370 gives side +1, so a boss heading of 5
                        // becomes 365 and lies inside it.
                        int bossFrom = laserBoss.params[8];
                        int bossTo = laserBoss.params[8];
                        if (-1 == side && bossFrom > 270) {
                            bossFrom -= 360;
                            bossTo -= 360;
                        } else if (1 == side && bossFrom < 90) {
                            bossFrom += 360;
                            bossTo += 360;
                        }
                        // laserBoss's single heading params[8] is moved into the span's window;
                        // damage is 25 when it falls inside and the player is within laserBoss's
                        // range params[14].
                        if (Sprite2.rangesOverlap(bossFrom, bossTo, span[0], span[1]) && laserBossDistance() <= laserBoss.params[14]) {
                            takeDamage(25);
                        }
                    } else {
                        takeDamage(25);
                    }
                    // Wall damage comes after the laser test, so both can hit in the same frame.
                    checkWallCollision();
                    // cast a ray towards laserBoss until it hits a wall or leaves the screen
                    rayLength = 0;
                    // March in 16-pixel steps; stop at laserBoss, at a wall tile (coordinates
                    // clamped to the world), or when the tip or either ±10-degree edge leaves a
                    // 240 by 320 pixel view.
                    int reach = 16;
                    boolean reachedBoss = false;
                    int[] bossBounds;
                    // The ray aims at the centre of laserBoss's bounds, and bossDistance is that
                    // centre's distance in pixels.
                    int rayAngle = Game.atan2Deg(((bossBounds = laserBoss.computeBounds())[0] + bossBounds[2]) / 2 - posX >> 10,
                            (bossBounds[1] + bossBounds[3]) / 2 - posY >> 10);
                    int bossDistance = (int) Math.sqrt(((bossBounds[0] + bossBounds[2]) / 2 - posX >> 10)
                            * ((bossBounds[0] + bossBounds[2]) / 2 - posX >> 10)
                            + ((bossBounds[1] + bossBounds[3]) / 2 - posY >> 10) * ((bossBounds[1] + bossBounds[3]) / 2 - posY >> 10));
                    while (true) {
                        int tipX = posX + (reach << 10) * Game.cos(rayAngle) / 1000;
                        int tipY = posY + (reach << 10) * Game.sin(rayAngle) / 1000;
                        int leftEdgeX = posX + (reach << 10) * Game.cos(rayAngle - 10) / 1000;
                        int leftEdgeY = posY + (reach << 10) * Game.sin(rayAngle - 10) / 1000;
                        int rightEdgeX = posX + (reach << 10) * Game.cos(rayAngle + 10) / 1000;
                        int rightEdgeY = posY + (reach << 10) * Game.sin(rayAngle + 10) / 1000;
                        // Example: bossDistance 50 with a clear path fails at reach 16, 32 and 48
                        // and stops at 64, so rayLength is 64 and the boss counts as reached.
                        if (bossDistance <= reach) {
                            rayLength = reach;
                            reachedBoss = true;
                            break;
                        }
                        // The tip is clamped to the world (x from boundLeft to boundRight - 1, y
                        // from 0 to the last pixel row) before the tile lookup, so a tip outside
                        // the map reads an edge tile.
                        if (1 == Game.tileFlagAt((Game.boundRight - 1 <= (Game.boundLeft >= tipX ? Game.boundLeft : tipX) ? Game.boundRight - 1
                                : Game.boundLeft >= tipX ? Game.boundLeft : tipX) >> 10,
                                (Game.boundsBottom >> 10) - 1 <= (0 >= tipY >> 10 ? 0 : tipY >> 10) ? (Game.boundsBottom >> 10) - 1
                                : 0 >= tipY >> 10 ? 0 : tipY >> 10)) {
                            rayLength = reach;
                            break;
                        }
                        if (tipX < Game.cameraX || tipX > Game.cameraX + 245760 || tipY < Game.cameraY || tipY > Game.cameraY + 327680
                                || leftEdgeX < Game.cameraX || leftEdgeX > Game.cameraX + 245760 || leftEdgeY < Game.cameraY
                                || leftEdgeY > Game.cameraY + 327680 || rightEdgeX < Game.cameraX || rightEdgeX > Game.cameraX + 245760
                                || rightEdgeY < Game.cameraY || rightEdgeY > Game.cameraY + 327680) {
                            rayLength = reach;
                            break;
                        }
                        reach += 16;
                    }
                    // Example: restoreState starts the count at 104; with the ray blocked for 104
                    // frames it reaches 0, starts screen 156 and becomes -1, and on the next frame
                    // the check near the top ends the game.
                    if (!reachedBoss && exitCountdown > 0) {
                        exitCountdown--;
                    }
                    // Reaching laserBoss resets the countdown to 105 frames; otherwise it counts
                    // down, and at 0 a message is queued once before it turns negative.
                    if (reachedBoss) {
                        exitCountdown = 105;
                    }
                    if (exitCountdown == 0) {
                        exitCountdown--;
                        Game.beginScreen(156, 1, 0);
                    }
                    break;
                }
        }
    }

    /**
     * Distance in pixels from laserBoss to the player's bounds
     */
    static int laserBossDistance() {
        int[] bounds;
        // Measures to the nearest point of the player's bounds: diagonal regions use the corner's
        // Euclidean distance, side regions the gap along one axis, and a laserBoss inside the
        // bounds gives 0. Example: bounds starting 30 pixels right of and 40 pixels below
        // laserBoss give sqrt(900 + 1600) = 50.
        if ((bounds = Sprite2.player.computeBounds())[0] > laserBoss.posX) {
            if (bounds[1] > laserBoss.posY) {
                return (int) Math.sqrt((bounds[0] - laserBoss.posX >> 10) * (bounds[0] - laserBoss.posX >> 10)
                        + (bounds[1] - laserBoss.posY >> 10) * (bounds[1] - laserBoss.posY >> 10));
            }
            if (bounds[3] < laserBoss.posY) {
                return (int) Math.sqrt((bounds[0] - laserBoss.posX >> 10) * (bounds[0] - laserBoss.posX >> 10)
                        + (bounds[3] - laserBoss.posY >> 10) * (bounds[3] - laserBoss.posY >> 10));
            }
            if (bounds[0] - laserBoss.posX >> 10 > 0) {
                return bounds[0] - laserBoss.posX >> 10;
            }
            return -(bounds[0] - laserBoss.posX >> 10);
        }
        if (bounds[2] < laserBoss.posX) {
            if (bounds[1] > laserBoss.posY) {
                return (int) Math.sqrt((bounds[2] - laserBoss.posX >> 10) * (bounds[2] - laserBoss.posX >> 10)
                        + (bounds[1] - laserBoss.posY >> 10) * (bounds[1] - laserBoss.posY >> 10));
            }
            if (bounds[3] < laserBoss.posY) {
                return (int) Math.sqrt((bounds[2] - laserBoss.posX >> 10) * (bounds[2] - laserBoss.posX >> 10)
                        + (bounds[3] - laserBoss.posY >> 10) * (bounds[3] - laserBoss.posY >> 10));
            }
            if (bounds[2] - laserBoss.posX >> 10 > 0) {
                return bounds[2] - laserBoss.posX >> 10;
            }
            return -(bounds[2] - laserBoss.posX >> 10);
        }
        if (bounds[1] > laserBoss.posY) {
            if (bounds[1] - laserBoss.posY >> 10 > 0) {
                return bounds[1] - laserBoss.posY >> 10;
            }
            return -(bounds[1] - laserBoss.posY >> 10);
        }
        if (bounds[3] < laserBoss.posY) {
            if (bounds[3] - laserBoss.posY >> 10 > 0) {
                return bounds[3] - laserBoss.posY >> 10;
            }
            return -(bounds[3] - laserBoss.posY >> 10);
        }
        return 0;
    }

    /**
     * Game mode 3 frame: the same vertical movement and banking as flight, without weapons,
     * followed by the escape check for a human pilot.
     */
    private void updateStayInFrame() {
        if (isAi && anchorScreenY + 8192 < Game.playerScreenY || !isAi && Game.isTapped(131076L)) {
            leftTrack.setAnimation((short) 0);
            rightTrack.setAnimation((short) 1);
            leftTrack.advance();
            rightTrack.advance();
        }
        if (isAi && anchorScreenY + 8192 < Game.playerScreenY || !isAi && Game.held(131076L)) {
            if ((scrollVelocity -= 1024) < -maxScrollUp) {
                scrollVelocity = -maxScrollUp;
            }
            if (leftTrack.isDone()) {
                leftTrack.setAnimation((short) 2);
            }
            if (rightTrack.isDone()) {
                rightTrack.setAnimation((short) 3);
            }
        } else if (isAi && anchorScreenY - 8192 > Game.playerScreenY || !isAi && Game.held(262400L)) {
            if ((scrollVelocity += 1024) > maxScrollDown) {
                scrollVelocity = maxScrollDown;
            }
        } else {
            scrollVelocity = 0;
        }
        // Limits here are 5 pixels from the top and, at the bottom, 320 minus the first cell
        // height minus 5 pixels, with no exception for Game.advanceStopped.
        if (scrollVelocity < 0 && Game.playerScreenY + scrollVelocity > 5120
                || scrollVelocity > 0 && Game.playerScreenY + scrollVelocity < 320 - Game.sprites[super.spriteId].cellHeight[0] - 5 << 10) {
            Game.playerScreenY += scrollVelocity;
            posY += scrollVelocity;
        }
        updateBanking();
        int[][] boxes = buildBoxes();
        int[] frameBounds = cameraFrame.computeBounds();
        if (!isAi) {
            int margin = 0;
            // Only while escapeTimer is still at its full 30 may body boxes (tag 0) overhang
            // cameraFrame by 3 pixels; once counting, any overhang counts.
            if (escapeTimer == 30) {
                margin = 3072;
            }
            boolean outside = false;
            for (int i = 0; i < boxCount; i++) {
                if (boxes[i][4] == 0 && (boxes[i][0] < frameBounds[0] - margin || boxes[i][1] < frameBounds[1] - margin
                        || boxes[i][2] > frameBounds[2] + margin || boxes[i][3] > frameBounds[3] + margin)) {
                    outside = true;
                }
            }
            // Trace: outside from a full 30, the timer reaches 0 after 30 frames and goes negative
            // on the 31st, which ends the game; a single frame back inside restores 30.
            if (outside) {
                if (--escapeTimer < 0) {
                    Game.stopActiveMusic();
                    Game.openMenu(9);
                    Game.setState(116);
                    Game.countdown = 8;
                    return;
                }
            } else {
                escapeTimer = 30;
            }
        }
    }

    /**
     * Places leftTrack and rightTrack at the top-left corners of the body's boxes tagged 1, the
     * first for the left track and the last for the right, in screen pixels. With no such box a
     * track sits on the body's own screen position. Both advance only while Game.screenId is 90.
     */
    final void positionTracks() {
        int[][] boxes = buildBoxes();
        int leftOffsetX = 0;
        int leftOffsetY = 0;
        int rightOffsetX = 0;
        int rightOffsetY = 0;
        boolean foundLeft = false;
        for (int i = 0; i < boxCount; i++) {
            if (boxes[i][4] == 1) {
                if (!foundLeft) {
                    leftOffsetX = boxes[i][0] - posX >> 10;
                    leftOffsetY = boxes[i][1] - posY >> 10;
                    foundLeft = true;
                } else {
                    rightOffsetX = boxes[i][0] - posX >> 10;
                    rightOffsetY = boxes[i][1] - posY >> 10;
                }
            }
        }
        leftTrack.setPosition((posX - Game.cameraX >> 10) + leftOffsetX, (posY - Game.cameraY >> 10) + leftOffsetY);
        if (90 == Game.screenId) {
            leftTrack.advance();
        }
        rightTrack.setPosition((posX - Game.cameraX >> 10) + rightOffsetX, (posY - Game.cameraY >> 10) + rightOffsetY);
        if (90 == Game.screenId) {
            rightTrack.advance();
        }
    }

    /**
     * At the end of the mode 2 animation the altitude flips. Climbing (highAltitude) gives a
     * 30-frame flash; the other direction gives a short flash and a 60-frame pause.
     */
    private void updateAltitudeSwitch() {
        // Tracks follow the body during the switch.
        positionTracks();
        if (isFinished()) {
            // The assignment flips highAltitude and tests the new value.
            if (highAltitude = !highAltitude) {
                Game.flashTimer = 30;
            } else {
                Game.flashTimer = 3;
                Game.pauseTimer = 60;
            }
            setPlayerMode(0);
            effect.setAnimation((short) 2);
        }
    }

    private void checkWallCollision() {
        // Only at low altitude and not in mode 2: any body corner on a wall tile costs 20% of
        // max health.
        if (!highAltitude && mode != 2) {
            int[][] boxes = buildBoxes();
            for (int i = 0; i < boxCount; i++) {
                // Each of the four box corners is looked up as a tile, with x clamped to boundLeft
                // .. boundRight - 1 in pixels and y floored at 0; only boxes tagged 0 or below
                // count.
                if (boxes[i][4] <= 0 && (1 == Game.tileFlagAt((Game.boundRight >> 10) - 1
                        <= (Game.boundLeft >> 10 >= boxes[i][0] >> 10 ? Game.boundLeft >> 10 : boxes[i][0] >> 10) ? (Game.boundRight >> 10) - 1
                        : Game.boundLeft >> 10 >= boxes[i][0] >> 10 ? Game.boundLeft >> 10 : boxes[i][0] >> 10,
                        0 >= boxes[i][1] >> 10 ? 0 : boxes[i][1] >> 10) || 1 == Game.tileFlagAt((Game.boundRight >> 10) - 1
                        <= (Game.boundLeft >> 10 >= boxes[i][0] >> 10 ? Game.boundLeft >> 10 : boxes[i][0] >> 10) ? (Game.boundRight >> 10) - 1
                        : Game.boundLeft >> 10 >= boxes[i][0] >> 10 ? Game.boundLeft >> 10 : boxes[i][0] >> 10,
                        0 >= boxes[i][3] >> 10 ? 0 : boxes[i][3] >> 10) || 1 == Game.tileFlagAt((Game.boundRight >> 10) - 1
                        <= (Game.boundLeft >> 10 >= boxes[i][2] >> 10 ? Game.boundLeft >> 10 : boxes[i][2] >> 10) ? (Game.boundRight >> 10) - 1
                        : Game.boundLeft >> 10 >= boxes[i][2] >> 10 ? Game.boundLeft >> 10 : boxes[i][2] >> 10,
                        0 >= boxes[i][1] >> 10 ? 0 : boxes[i][1] >> 10) || 1 == Game.tileFlagAt((Game.boundRight >> 10) - 1
                        <= (Game.boundLeft >> 10 >= boxes[i][2] >> 10 ? Game.boundLeft >> 10 : boxes[i][2] >> 10) ? (Game.boundRight >> 10) - 1
                        : Game.boundLeft >> 10 >= boxes[i][2] >> 10 ? Game.boundLeft >> 10 : boxes[i][2] >> 10,
                        0 >= boxes[i][3] >> 10 ? 0 : boxes[i][3] >> 10))) {
                    // E.g. maxHealth 150 costs 30 per touching frame; only the first touching box
                    // counts, and the method returns after one push.
                    takeDamage(maxHealth * 20 / 100);
                    // bounce back by three steps, or one if three steps back is blocked too
                    int pushBack = 3;
                    // A step is the move since last frame, prevX - posX and prevY - posY; each
                    // body box is shifted by three steps and tested again. Example: a 2-pixel move
                    // right into a wall gives a step of -2048, so the craft goes back 6 pixels, or
                    // 2 if the 6-pixel spot is also on a wall.
                    for (int j = 0; j < boxCount; j++) {
                        if (boxes[j][4] <= 0 && (1 == Game.tileFlagAt((Game.boundRight >> 10) - 1 <= (Game.boundLeft >> 10
                                >= boxes[j][0] + 3 * (prevX - Sprite2.player.posX) >> 10 ? Game.boundLeft >> 10
                                : boxes[j][0] + 3 * (prevX - Sprite2.player.posX) >> 10) ? (Game.boundRight >> 10) - 1
                                : Game.boundLeft >> 10 >= boxes[j][0] + 3 * (prevX - Sprite2.player.posX) >> 10 ? Game.boundLeft >> 10
                                : boxes[j][0] + 3 * (prevX - Sprite2.player.posX) >> 10,
                                0 >= boxes[j][1] + 3 * (prevY - Sprite2.player.posY) >> 10 ? 0
                                : boxes[j][1] + 3 * (prevY - Sprite2.player.posY) >> 10) || 1
                                == Game.tileFlagAt((Game.boundRight >> 10) - 1 <= (Game.boundLeft >> 10
                                >= boxes[j][0] + 3 * (prevX - Sprite2.player.posX) >> 10
                                ? Game.boundLeft >> 10 : boxes[j][0] + 3 * (prevX - Sprite2.player.posX) >> 10) ? (Game.boundRight >> 10) - 1
                                : Game.boundLeft >> 10 >= boxes[j][0] + 3 * (prevX - Sprite2.player.posX) >> 10 ? Game.boundLeft >> 10
                                : boxes[j][0] + 3 * (prevX - Sprite2.player.posX) >> 10,
                                0 >= boxes[j][3] + 3 * (prevY - Sprite2.player.posY) >> 10 ? 0
                                : boxes[j][3] + 3 * (prevY - Sprite2.player.posY) >> 10) || 1
                                == Game.tileFlagAt((Game.boundRight >> 10) - 1 <= (Game.boundLeft >> 10
                                >= boxes[j][2] + 3 * (prevX - Sprite2.player.posX) >> 10
                                ? Game.boundLeft >> 10 : boxes[j][2] + 3 * (prevX - Sprite2.player.posX) >> 10) ? (Game.boundRight >> 10) - 1
                                : Game.boundLeft >> 10 >= boxes[j][2] + 3 * (prevX - Sprite2.player.posX) >> 10 ? Game.boundLeft >> 10
                                : boxes[j][2] + 3 * (prevX - Sprite2.player.posX) >> 10,
                                0 >= boxes[j][1] + 3 * (prevY - Sprite2.player.posY) >> 10 ? 0
                                : boxes[j][1] + 3 * (prevY - Sprite2.player.posY) >> 10) || 1
                                == Game.tileFlagAt((Game.boundRight >> 10) - 1 <= (Game.boundLeft >> 10
                                >= boxes[j][2] + 3 * (prevX - Sprite2.player.posX) >> 10
                                ? Game.boundLeft >> 10 : boxes[j][2] + 3 * (prevX - Sprite2.player.posX) >> 10) ? (Game.boundRight >> 10) - 1
                                : Game.boundLeft >> 10 >= boxes[j][2] + 3 * (prevX - Sprite2.player.posX) >> 10 ? Game.boundLeft >> 10
                                : boxes[j][2] + 3 * (prevX - Sprite2.player.posX) >> 10,
                                0 >= boxes[j][3] + 3 * (prevY - Sprite2.player.posY) >> 10 ? 0
                                : boxes[j][3] + 3 * (prevY - Sprite2.player.posY) >> 10))) {
                            pushBack = 1;
                            break;
                        }
                    }
                    Sprite2.player.posX += pushBack * (prevX - Sprite2.player.posX);
                    // Game.playerScreenY moves by the same amount and is clamped to 0 .. 320 minus
                    // the first cell height in pixels, so the screen position follows the world
                    // push.
                    if ((Game.playerScreenY += pushBack * (prevY - Sprite2.player.posY)) < 0) {
                        Game.playerScreenY = 0;
                    }
                    if (Game.playerScreenY > 320 - Game.sprites[super.spriteId].cellHeight[0] << 10) {
                        Game.playerScreenY = 320 - Game.sprites[super.spriteId].cellHeight[0] << 10;
                    }
                    Sprite2.player.posY += pushBack * (prevY - Sprite2.player.posY);
                    return;
                }
            }
            return;
        }
    }

    /**
     * Applies a hit to the static player state: camera kick, shake timer, vibration, health loss,
     * death and sound.
     */
    public static void takeDamage(int amount) {
        int previousMode = mode;
        if (shakeCooldown == 0) {
            // The camera speed keeps its sign but is raised to at least amount pixels per frame:
            // with amount 20 and cameraVelX -3000 it becomes -20480. A zero speed becomes
            // negative.
            Game.cameraVelX = (Game.cameraVelX > 0 ? 1 : -1) * ((Game.cameraVelX > 0 ? Game.cameraVelX : -Game.cameraVelX) >= amount << 10
                    ? Game.cameraVelX > 0 ? Game.cameraVelX : -Game.cameraVelX : amount << 10);
            if (Game.multiplayer) {
                // Multiplayer zeroes the vertical kick instead.
                Game.cameraVelY = 0;
            } else {
                Game.cameraVelY = (Game.cameraVelY > 0 ? 1 : -1)
                        * ((Game.cameraVelY > 0 ? Game.cameraVelY : -Game.cameraVelY) >= amount << 10
                        ? Game.cameraVelY > 0 ? Game.cameraVelY : -Game.cameraVelY : amount << 10);
            }
            shakeCooldown = 10;
        }
        if (staticNoiseTimer == 0) {
            staticNoiseTimer = 20;
        }
        if (health >= 0) {
            Game.vibrate();
        }
        // A hit equal to or above the remaining health sets it to exactly 0, e.g. 20 damage at 20
        // health; enemiesInView is cleared and single player enters mode 50 unless already dying.
        if (health - amount > 0) {
            health -= amount;
        } else {
            health = 0;
            Game.enemiesInView = false;
            if (50 != mode && 51 != mode && !Game.multiplayer) {
                Sprite2.player.setPlayerMode(50);
            }
        }
        // previousMode is read before the mode change, so the killing hit still plays the sound
        // while hits during death do not.
        if (50 != previousMode && 51 != previousMode) {
            Game.playTrack(8213, 1);
        }
    }

    /**
     * Resolves player-side hits against Game.enemyUnits each frame. Only type-50 enemies not in
     * states 33 or 34, on screen (any in game mode 1), and not params[1] 6 with nonzero params[8]
     * are tested. Air units meet the bullet buffer and the player's body; ground units meet ground
     * shots, their own parts, and missiles whose params[0] is 1.
     */
    private static void checkBulletHits() {
        int[][] playerBoxes = Sprite2.player.buildBoxes();
        int playerBoxCount = Sprite2.player.getBoxCount();
        int[][] bulletBox = new int[1][4];
        Sprite2[] enemies = Game.enemyUnits;
        int enemyCount = Game.enemyUnitCount;
        for (int i = 0; i < enemyCount; i++) {
            Sprite2 enemy;
            if ((enemy = enemies[i]) != null && 50 == enemy.type && 34 != enemy.params[0] && enemy.params[0] != 33 && 50 == enemy.type
                    && (enemy.isOnScreen() || 1 == Game.gameMode) && (enemy.params[1] != 6 || enemy.params[8] == 0)) {
                if (!((Unit) enemy).isGroundUnit() && bulletHead != bulletTail) {
                    for (short slot = bulletTail; slot != bulletHead; slot = (short) ((slot + 1) % 54)) {
                        // A shot's box runs from half a pixel left to one pixel right of its x,
                        // and 25 pixels down from its y, covering the stretch it rose through
                        // during the last frame.
                        bulletBox[0][0] = bulletX[slot] - 512;
                        bulletBox[0][1] = bulletY[slot];
                        bulletBox[0][2] = bulletX[slot] + 1024;
                        bulletBox[0][3] = bulletY[slot] + 25600;
                        int[][] enemyBoxes = enemy.buildBoxes();
                        int enemyBoxCount = enemy.getBoxCount();
                        if (bulletActive[slot] && Sprite2.boxesOverlap(bulletBox, 1, enemyBoxes, enemyBoxCount)) {
                            ((Unit) enemy).takeHit(5, 0);
                            ((Unit) enemy).wasHit = true;
                            // Each live shot hits once: takeHit(5, 0), wasHit set, and the slot
                            // marked spent.
                            bulletActive[slot] = false;
                        }
                    }
                }
                if (((Unit) enemy).isGroundUnit() && groundShotHead != groundShotTail) {
                    for (short slot = groundShotTail; slot != groundShotHead; slot = (short) ((slot + 1) % 54)) {
                        bulletBox[0][0] = groundShotX[slot] - 512;
                        bulletBox[0][1] = groundShotY[slot];
                        bulletBox[0][2] = groundShotX[slot] + 1024;
                        bulletBox[0][3] = groundShotY[slot] + 25600;
                        // For enemies with params[1] 8, 9, 4, 5 or 19, a ground shot first tests
                        // their child parts not in state 27: a hit takes 5 from the part's
                        // params[2], a part reaching 0 is set to state 27, and the enemy's
                        // params[11] is set to 15.
                        if ((8 == enemy.params[1] || 9 == enemy.params[1] || enemy.params[1] == 4 || enemy.params[1] == 5
                                || enemy.params[1] == 19) && enemy.children != null) {
                            for (int p = 0; p < enemy.children.length; p++) {
                                if (enemy.children[p] != null && enemy.children[p].params[0] != 27) {
                                    int[][] partBoxes = enemy.children[p].buildBoxes();
                                    int partBoxCount = enemy.children[p].getBoxCount();
                                    if (groundShotActive[slot] && Sprite2.boxesOverlap(bulletBox, 1, partBoxes, partBoxCount)) {
                                        Unit part;
                                        if ((part = (Unit) enemy.children[p]).params[2] - 5 > 0) {
                                            part.params[2] = part.params[2] - 5;
                                        } else {
                                            part.params[2] = 0;
                                            part.setUnitState(27);
                                        }
                                        ((Unit) enemy).wasHit = true;
                                        enemy.params[11] = 15;
                                        groundShotActive[slot] = false;
                                    }
                                }
                            }
                        }
                        // Because a part hit clears groundShotActive, the same shot cannot also
                        // damage the enemy body.
                        int[][] enemyBoxes = enemy.buildBoxes();
                        int enemyBoxCount = enemy.getBoxCount();
                        if (groundShotActive[slot] && Sprite2.boxesOverlap(bulletBox, 1, enemyBoxes, enemyBoxCount)) {
                            ((Unit) enemy).takeHit(5, 0);
                            ((Unit) enemy).wasHit = true;
                            groundShotActive[slot] = false;
                        }
                    }
                }
                if (((Unit) enemy).isGroundUnit()) {
                    int[][] enemyBoxes = enemy.buildBoxes();
                    int enemyBoxCount = enemy.getBoxCount();
                    for (short s = 0; s < Game.missileCount; s++) {
                        Sprite2 missile;
                        // A missile with params[0] 1 and params[1] 6, 2 or 3 calls takeHit(300, 2)
                        // on an overlapping ground unit only while at frame 0, tick 0.
                        if ((missile = Game.missiles[s]) != null && missile.frameIndex == 0 && missile.frameTick == 0
                                && (missile.params[1] == 6 || missile.params[1] == 2 || missile.params[1] == 3) && missile.params[0] == 1
                                && Sprite2.boxesOverlap(Game.missiles[s].buildBoxes(), missile.getBoxCount(), enemyBoxes, enemyBoxCount)) {
                            ((Unit) enemy).takeHit(300, 2);
                        }
                    }
                } else if (!Game.multiplayer && !isAi && highAltitude && enemy.params[0] != 33 && enemy.params[1] != 15
                        && enemy.params[1] != 23 && enemy.params[0] != 1 && (enemy.params[1] != 6 || enemy.params[8] == 0)
                        && Sprite2.boxesOverlap(playerBoxes, playerBoxCount, enemy.buildBoxes(), enemy.getBoxCount())) {
                    // Body contact in single player at high altitude costs 20% of maxHealth on
                    // every overlapping frame, while the camera kick stays limited by
                    // shakeCooldown; the enemy gets takeHit(200, 3) unless its params[1] is 28.
                    takeDamage(maxHealth * 20 / 100);
                    if (enemy.params[1] != 28) {
                        ((Unit) enemy).takeHit(200, 3);
                    }
                }
            }
        }
    }

    /**
     * Applies nextGameMode as the new game mode, places player and camera for it, then restores
     * the saved health, altitude, score and upgrade levels.
     */
    public final void restoreState() {
        // The assignment sets Game.gameMode before the switch reads it.
        switch (Game.gameMode = nextGameMode) {
            case 3:
                // Game mode 3: 16 pixels below cameraFrame's posY, 140 pixels down the screen,
                // centred across the stage.
                Sprite2.player.posY = cameraFrame.posY + 16384;
                Game.playerScreenY = 143360;
                Sprite2.player.posX = Game.boundsRight / 2;
                break;
            case 4:
                Game.playerScreenY = 186368;
                // Game mode 4: fixed start spots relative to the stage bottom, laserBoss centred,
                // and the camera placed so the player is 120 pixels from its left edge.
                Sprite2.player.posY = Game.boundsBottom - 294912;
                Sprite2.player.posX = 360448;
                laserBoss.posY = Game.boundsBottom - 344064;
                laserBoss.posX = Game.boundsRight / 2;
                Game.setCamera(Sprite2.player.posX - 122880, Sprite2.player.posY - Game.playerScreenY);
                highAltitude = false;
                Sprite2.player.setAnimation(0);
                exitCountdown = 104;
                Game.beginScreen(154, 1, 0);
                Game.playStageMusic();
                break;
            case 6:
                {
                    // Game mode 6: the player starts at the orbit radius below orbitBoss with
                    // heading 90, using tile map 45 and the opening animation 0 from its first
                    // frame.
                    posX = Game.boundsRight / 2;
                    posY = orbitBoss.posY + 131072;
                    Sprite2.player.spriteId = 45;
                    setAnimation(13);
                    animIndex = 0;
                    super.frameTick = 0;
                    super.frameHeld = false;
                    frameIndex = 0;
                    heading = 90;
                    int bossX = orbitBoss.posX;
                    int bossY = orbitBoss.posY;
                    int focusX = bossX;
                    int focusY = bossY;
                    // focus is the player's edge facing away from orbitBoss, half a frame width
                    // out on each axis (the width is used for y too). Camera example: boss at x
                    // 200 pixels and focus at 220 puts the camera at 80, centring the boss; with
                    // focus at 400, over 120 beyond, the camera goes to 160 and the focus sits on
                    // the right edge.
                    if (Sprite2.player.posX > bossX) {
                        focusX = Sprite2.player.posX + (Game.sprites[Sprite2.player.spriteId]
                                .getFrameWidth(Sprite2.player.animIndex, Sprite2.player.frameIndex) << 10) / 2;
                    } else if (Sprite2.player.posX < bossX) {
                        focusX = Sprite2.player.posX - (Game.sprites[Sprite2.player.spriteId]
                                .getFrameWidth(Sprite2.player.animIndex, Sprite2.player.frameIndex) << 10) / 2;
                    }
                    if (Sprite2.player.posY > bossY) {
                        focusY = Sprite2.player.posY + (Game.sprites[Sprite2.player.spriteId]
                                .getFrameWidth(Sprite2.player.animIndex, Sprite2.player.frameIndex) << 10) / 2;
                    } else if (Sprite2.player.posY < bossY) {
                        focusY = Sprite2.player.posY - (Game.sprites[Sprite2.player.spriteId]
                                .getFrameWidth(Sprite2.player.animIndex, Sprite2.player.frameIndex) << 10) / 2;
                    }
                    // Frames orbitBoss, moving the camera towards the player so the player's edge
                    // stays inside a 240 by 320 pixel half-window (122880 and 163840).
                    Game.setCamera(bossX - (122880 - (0 >= focusX - bossX - 122880 ? 0 : focusX - bossX - 122880) >= bossX - focusX
                            ? 122880 - (0 >= focusX - bossX - 122880 ? 0 : focusX - bossX - 122880) : bossX - focusX),
                            bossY - (163840 - (0 >= focusY - bossY - 163840 ? 0 : focusY - bossY - 163840) >= bossY - focusY
                            ? 163840 - (0 >= focusY - bossY - 163840 ? 0 : focusY - bossY - 163840) : bossY - focusY));
                    Game.cameraSet = true;
                    break;
                }
            default:
                break;
        }
        // Saved values are restored in every game mode after the placement above, highAltitude
        // included.
        health = savedHealth;
        highAltitude = savedHighAltitude;
        bonus = savedBonus;
        tally = savedTally;
        Game.gunLevel = Game.savedGunLevel;
        Game.missileLevel = Game.savedMissileLevel;
        Game.bombLevel = Game.savedBombLevel;
        Game.armorLevel = Game.savedArmorLevel;
        Game.engineLevel = Game.savedEngineLevel;
        Game.shieldLevel = Game.savedShieldLevel;
        Game.radarLevel = Game.savedRadarLevel;
        Game.cargoLevel = Game.savedCargoLevel;
        Game.flankersCalled = Game.savedFlankersActive;
        // A low-altitude restore gets the same 3-frame flash as a descent in updateAltitudeSwitch.
        if (!highAltitude) {
            Game.flashTimer = 3;
        }
    }

    /**
     * Square of half the height of cell 4 in tile map 37 on each side, centred on the bomb target
     * point a quarter view height (whole pixels) above the player, the same offset bombs aim at.
     */
    final int[][] getBombSightBox() {
        int half = Game.sprites[37].cellHeight[4] / 2 << 10;
        bombSightBox[0][0] = posX - half;
        bombSightBox[0][1] = posY - half - (Game.viewHeight / 4 & ~0x3ff);
        bombSightBox[0][2] = posX + half;
        bombSightBox[0][3] = posY + half - (Game.viewHeight / 4 & ~0x3ff);
        return bombSightBox;
    }

    /**
     * Only the upgrade levels are saved here; health, altitude and score come from the saved fields
     * set elsewhere.
     */
    public static void saveState() {
        Game.savedGunLevel = Game.gunLevel;
        Game.savedMissileLevel = Game.missileLevel;
        Game.savedBombLevel = Game.bombLevel;
        Game.savedArmorLevel = Game.armorLevel;
        Game.savedEngineLevel = Game.engineLevel;
        Game.savedShieldLevel = Game.shieldLevel;
        Game.savedRadarLevel = Game.radarLevel;
        Game.savedCargoLevel = Game.cargoLevel;
        Game.savedFlankersActive = Game.flankersCalled;
        restored = true;
    }

    /**
     * Draws the player for the current game mode; the death effect, the body, the tracks, the bomb
     * sight and gunFire are each shown only in the modes their tests allow.
     */
    final void draw(Graphics graphics) {
        if (45 == super.spriteId) {
            // Tile map 45 follows Game.currentPalette whenever this sprite uses it.
            Game.sprites[45].paletteFrame = Game.currentPalette;
        }
        switch (Game.gameMode) {
            case 0:
            case 5:
                {
                    if ((50 == mode || 51 == mode) && !finishing) {
                        effect.draw(graphics);
                    }
                    // The body is hidden in mode 51 and from the moment finishing is set.
                    if (51 != mode && !finishing) {
                        drawSprite(graphics);
                    }
                    if (highAltitude && mode != 2 && 50 != mode && 51 != mode && 1 != mode) {
                        // Tracks are repositioned just before drawing so they match this frame's
                        // body.
                        positionTracks();
                        leftTrack.draw(graphics);
                        rightTrack.draw(graphics);
                    }
                    if (!highAltitude && !isAi) {
                        int screenX = posX - Game.cameraX >> 10;
                        // The sight sits the same quarter view height above the craft that bombs
                        // aim at, shifted by offsetX and offsetY when flag 0x1000 is set.
                        int screenY = posY - Game.cameraY - (Game.viewHeight / 4 & ~0x3ff) >> 10;
                        if ((flags & 0x1000) != 0) {
                            screenX += offsetX >> 10;
                            screenY += offsetY >> 10;
                        }
                        if (mode != 50 && mode != 51 && mode != 2) {
                            if (!Game.bombAlt) {
                                Game.sprites[37].drawCell(graphics, 3, screenX, screenY, 0);
                            } else {
                                Game.sprites[37].drawCell(graphics, 4, screenX, screenY, 0);
                            }
                        }
                    }
                    // gunFire is placed only while Game.enemyAhead holds, outside death and
                    // altitude switch, and not on the frame launchTimer is set to 70; in
                    // multiplayer it is drawn only with button bit 1.
                    if (Game.enemyAhead && 50 != mode && 51 != mode && launchTimer < 70 && 2 != mode) {
                        gunFire.setPosition(posX - Game.cameraX >> 10, posY - Game.cameraY >> 10);
                        if (!Game.multiplayer || (Game.buttons & 1) != 0) {
                            gunFire.draw(graphics);
                        }
                    }
                    return;
                }
            case 1:
                {
                    int screenX = posX - Game.cameraX >> 10;
                    int screenY = posY - Game.cameraY >> 10;
                    if (Game.stageVariant == 1 && 2 == beamState) {
                        gunFire.draw(graphics);
                        Sprite2.beamEffect.draw(graphics);
                    }
                    // Base cell 6 of tile map 44 at the player's screen position.
                    Game.sprites[44].drawCell(graphics, 6, screenX, screenY, 0);
                    // The barrel cell sits along heading at half the base height plus half the
                    // barrel height, with y subtracting the sine. Example: heights 20 and 10 at
                    // heading 0, with cos 0 at 1000, put the barrel 15 pixels right of the base.
                    int barrelX = posX - Game.cameraX + Game.cos(heading)
                            * (Game.sprites[44].cellHeight[6] / 2 + Game.sprites[44].cellHeight[7] / 2 << 10) / 1000 >> 10;
                    int barrelY = posY - Game.cameraY - Game.sin(heading)
                            * (Game.sprites[44].cellHeight[6] / 2 + Game.sprites[44].cellHeight[7] / 2 << 10) / 1000 >> 10;
                    Game.sprites[44].drawCell(graphics, 7, barrelX, barrelY, 0);
                    return;
                }
            case 3:
                {
                    drawSprite(graphics);
                    positionTracks();
                    leftTrack.draw(graphics);
                    rightTrack.draw(graphics);
                    return;
                }
            case 4:
                {
                    if ((50 == mode || 51 == mode) && !finishing) {
                        effect.draw(graphics);
                    }
                    if (90 == Game.screenId && 50 != mode && 51 != mode) {
                        int[] bossBounds;
                        int rayAngle = Game.atan2Deg(((bossBounds = laserBoss.computeBounds())[0] + bossBounds[2]) / 2 - posX >> 10,
                                (bossBounds[1] + bossBounds[3]) / 2 - posY >> 10);
                        int screenX = posX - Game.cameraX >> 10;
                        int screenY = posY - Game.cameraY >> 10;
                        graphics.setColor(255);
                        // Draws rayLength / 15 cross lines, each spanning 20 degrees, 15 pixels
                        // apart. 3 * tickCount % 15 steps through 0, 3, 6, 9 and 12, so the lines
                        // crawl outward; grey brightens with distance, from 170 to 221 at 280
                        // pixels.
                        for (int step = 0; step < rayLength / 15; step++) {
                            for (int sub = 0; sub <= 0; sub++) {
                                int distance = step * 15 + sub + 3 * Game.tickCount % 15;
                                int fromX = Game.cos(rayAngle - 10) * distance / 1000 + screenX;
                                int fromY = Game.sin(rayAngle - 10) * distance / 1000 + screenY;
                                int toX = Game.cos(rayAngle + 10) * distance / 1000 + screenX;
                                int toY = Game.sin(rayAngle + 10) * distance / 1000 + screenY;
                                int shade = 170 + distance * 51 / 280;
                                graphics.setColor(shade | shade << 8 | shade << 16);
                                graphics.drawLine(fromX, fromY, toX, toY);
                            }
                        }
                    }
                    if (51 != mode && !finishing) {
                        drawSprite(graphics);
                    }
                    return;
                }
            case 6:
                {
                    if ((50 == mode || 51 == mode) && !finishing) {
                        effect.draw(graphics);
                    }
                    if (51 != mode && !finishing) {
                        drawSprite(graphics);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Draws live shots from tail to head; spent slots are skipped. Game mode 6 cycles cells 65,
     * 66, 67, 66 of tile map 8 by tickCount % 4; other modes draw frame 0 of gunFire's tile map.
     */
    final void paintBullets(Graphics graphics) {
        if (bulletHead != bulletTail) {
            for (short slot = bulletTail; slot != bulletHead; slot = (short) ((slot + 1) % 54)) {
                if (bulletActive[slot]) {
                    int screenX = bulletX[slot] - Game.cameraX >> 10;
                    int screenY = bulletY[slot] - Game.cameraY >> 10;
                    if (6 == Game.gameMode) {
                        int phase;
                        if ((phase = Game.tickCount % 4) == 0) {
                            Game.sprites[8].drawCell(graphics, 65, screenX, screenY, 0);
                        } else if (phase != 1 && phase != 3) {
                            Game.sprites[8].drawCell(graphics, 67, screenX, screenY, 0);
                        } else {
                            Game.sprites[8].drawCell(graphics, 66, screenX, screenY, 0);
                        }
                    } else {
                        gunFire.map.drawFrame(graphics, 0, 0, screenX, screenY, 0);
                    }
                }
            }
        }
    }

    /**
     * Same walk over the ground-shot buffer, always drawing frame 0 of gunFire's tile map.
     */
    final void paintGroundShots(Graphics graphics) {
        if (groundShotHead != groundShotTail) {
            for (short slot = groundShotTail; slot != groundShotHead; slot = (short) ((slot + 1) % 54)) {
                if (groundShotActive[slot]) {
                    int screenX = groundShotX[slot] - Game.cameraX >> 10;
                    int screenY = groundShotY[slot] - Game.cameraY >> 10;
                    gunFire.map.drawFrame(graphics, 0, 0, screenX, screenY, 0);
                }
            }
        }
    }

    /**
     * Flanker state in params[0]: 0 level, 2/4/6 banking towards smaller x (enter, hold, return),
     * 3/5/7 the same towards larger x, 1 hit effect, 8 inactive (updateWingman runs nothing for
     * it), 9 flying in, 10 leaving, 11 effect finishing. Setting the current state does nothing;
     * each change sets the body, gunFire and track animations that belong to it.
     */
    private void setWingState(int state) {
        if (state == params[0]) {
            return;
        }
        int previous = params[0];
        params[0] = state;
        switch (state) {
            case 0:
                setAnimation(0);
                gunFire.setAnimation((short) 2);
                leftTrack.setAnimation((short) 16);
                rightTrack.setAnimation((short) 16);
                return;
            case 1:
                // The hit state uses the same tile map 41 effect as the player's death, restarted
                // from the beginning.
                effect.map = Game.sprites[41];
                effect.setAnimation((short) 0);
                effect.reset();
                setAnimation(8);
                return;
            case 2:
                setAnimation(2);
                gunFire.setAnimation((short) 3);
                leftTrack.setAnimation((short) 4);
                rightTrack.setAnimation((short) 5);
                return;
            case 3:
                setAnimation(3);
                gunFire.setAnimation((short) 4);
                leftTrack.setAnimation((short) 6);
                rightTrack.setAnimation((short) 7);
                return;
            case 4:
                setAnimation(6);
                gunFire.setAnimation((short) 7);
                leftTrack.setAnimation((short) 12);
                rightTrack.setAnimation((short) 13);
                return;
            case 5:
                setAnimation(7);
                gunFire.setAnimation((short) 8);
                leftTrack.setAnimation((short) 14);
                rightTrack.setAnimation((short) 15);
                return;
            case 6:
                setAnimation(4);
                gunFire.setAnimation((short) 5);
                leftTrack.setAnimation((short) 8);
                rightTrack.setAnimation((short) 9);
                return;
            case 7:
                setAnimation(5);
                gunFire.setAnimation((short) 6);
                leftTrack.setAnimation((short) 10);
                rightTrack.setAnimation((short) 11);
                return;
            case 8:
                target = null;
                break;
            case 9:
                // Entering: the flanker's tile map comes from its own params[8].
                super.spriteId = (short) params[8];
                setAnimation(0);
                gunFire.setAnimation((short) 2);
                frameIndex = 0;
                super.frameTick = 0;
                return;
            case 10:
                // Leaving: the left flanker exits towards smaller x, the right one towards larger
                // x. From level it starts the matching bank; out of the opposite bank it plays
                // that bank's return first; from other states it keeps its current animation.
                if (this == Sprite2.leftFlanker) {
                    if (previous != 5 && previous != 3) {
                        if (previous == 0) {
                            setAnimation(2);
                            gunFire.setAnimation((short) 3);
                            leftTrack.setAnimation((short) 4);
                            rightTrack.setAnimation((short) 5);
                            return;
                        }
                        break;
                    }
                    setAnimation(5);
                    gunFire.setAnimation((short) 6);
                    leftTrack.setAnimation((short) 10);
                    rightTrack.setAnimation((short) 11);
                    return;
                }
                if (previous != 4 && previous != 2) {
                    if (previous == 0) {
                        setAnimation(3);
                        gunFire.setAnimation((short) 4);
                        leftTrack.setAnimation((short) 6);
                        rightTrack.setAnimation((short) 7);
                        return;
                    }
                    break;
                }
                setAnimation(4);
                gunFire.setAnimation((short) 5);
                leftTrack.setAnimation((short) 8);
                rightTrack.setAnimation((short) 9);
                return;
            default:
                break;
        }
    }

    /**
     * Brings both flankers in from just below the view in state 9, each beside the player by half
     * its own width plus two-thirds of the player's width, clamped so half its width stays inside
     * the stage. Example: a 30-pixel flanker next to a 36-pixel player starts 15 + 24 = 39 pixels
     * to the side. pathX[0] holds that spot and params[2] gets 30 hit points for applyHit.
     */
    private static void placeFlankers() {
        // Multiplayer needs button bit 8, as in updateFlight.
        if (Game.multiplayer && (Game.buttons & 8) == 0) {
            return;
        }
        Game.flankersCalled = true;
        Sprite2.leftFlanker.setWingState(9);
        Sprite2.leftFlanker.posY = Game.cameraY + Game.viewHeight
                + (Game.sprites[Sprite2.leftFlanker.spriteId].cellHeight[0] << 10) / 10;
        Sprite2.leftFlanker.posX = Sprite2.player.posX - (Game.sprites[Sprite2.leftFlanker.spriteId].cellWidth[0] / 2
                + 2 * Game.sprites[Sprite2.player.spriteId].cellWidth[0] / 3 << 10);
        if (Sprite2.leftFlanker.posX < Game.boundLeft + (Game.sprites[Sprite2.leftFlanker.spriteId].cellWidth[0] << 10) / 2) {
            Sprite2.leftFlanker.posX = Game.boundLeft + (Game.sprites[Sprite2.leftFlanker.spriteId].cellWidth[0] << 10) / 2;
        }
        Sprite2.leftFlanker.pathX[0] = Sprite2.leftFlanker.posX;
        Sprite2.leftFlanker.params[2] = 30;
        Sprite2.rightFlanker.setWingState(9);
        Sprite2.rightFlanker.posY = Game.cameraY + Game.viewHeight
                + (Game.sprites[Sprite2.rightFlanker.spriteId].cellHeight[0] << 10) / 10;
        Sprite2.rightFlanker.posX = Sprite2.player.posX + (Game.sprites[Sprite2.rightFlanker.spriteId].cellWidth[0] / 2
                + 2 * Game.sprites[Sprite2.player.spriteId].cellWidth[0] / 3 << 10);
        if (Sprite2.rightFlanker.posX > Game.boundRight - (Game.sprites[Sprite2.rightFlanker.spriteId].cellWidth[0] << 10) / 2) {
            Sprite2.rightFlanker.posX = Game.boundRight - (Game.sprites[Sprite2.rightFlanker.spriteId].cellWidth[0] << 10) / 2;
        }
        Sprite2.rightFlanker.pathX[0] = Sprite2.rightFlanker.posX;
        Sprite2.rightFlanker.params[2] = 30;
    }

    public static void dismissFlankers() {
        // The swap keeps leftFlanker the one with the smaller x, since state 10 picks the exit
        // side by identity, so the flanker on the left exits to the left.
        if (Sprite2.leftFlanker.posX > Sprite2.rightFlanker.posX) {
            PlayerEntity swap = Sprite2.leftFlanker;
            Sprite2.leftFlanker = Sprite2.rightFlanker;
            Sprite2.rightFlanker = swap;
        }
        // Flankers already hit (1, 11), inactive (8) or leaving (10) are left alone.
        if (1 != Sprite2.leftFlanker.params[0] && 11 != Sprite2.leftFlanker.params[0] && 8 != Sprite2.leftFlanker.params[0]
                && 10 != Sprite2.leftFlanker.params[0]) {
            Sprite2.leftFlanker.setWingState(10);
        }
        if (1 != Sprite2.rightFlanker.params[0] && 11 != Sprite2.rightFlanker.params[0] && 8 != Sprite2.rightFlanker.params[0]
                && 10 != Sprite2.rightFlanker.params[0]) {
            Sprite2.rightFlanker.setWingState(10);
        }
    }

    /**
     * Per-frame flanker update. States 0 and 2 to 7 fly in formation or towards a target, steer
     * with the bank state machine, move and fire; 1 and 11 run the hit effect and end in 8; 9
     * climbs into place from below; 10 flies out and ends in 8 past the stage edges. Tracks and
     * gunFire advance every frame in all states.
     */
    public final void updateWingman() {
        leftTrack.advance();
        rightTrack.advance();
        switch (params[0]) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                {
                    // other is whichever flanker this one is not.
                    Sprite2 other = this == Sprite2.leftFlanker ? Sprite2.rightFlanker : Sprite2.leftFlanker;
                    // Without Game.flankersAttack the goal is 32 pixels on the flanker's own side
                    // of the stage centre.
                    if (!Game.flankersAttack) {
                        if (posX > other.posX) {
                            pathX[pathIndex] = Game.boundsRight / 2 + 32768;
                        } else {
                            pathX[pathIndex] = Game.boundsRight / 2 - 32768;
                        }
                    }
                    int myWidth = Game.sprites[super.spriteId].getFrameWidth(animIndex, frameIndex) << 10;
                    int otherWidth = Game.sprites[other.spriteId].getFrameWidth(other.animIndex, other.frameIndex) << 10;
                    boolean crowded = false;
                    // crowded: the other flanker is not in state 8 and the gap between centres is
                    // less than half their summed widths, so the sprites overlap horizontally.
                    if (8 != other.params[0] && (posX - other.posX > 0 ? posX - other.posX : -(posX - other.posX)) < (myWidth + otherWidth) / 2) {
                        crowded = true;
                    }
                    // Without shared control the height is fixed each frame at 8 pixels plus the
                    // first cell height above the view bottom.
                    if (!Game.sharedControl) {
                        posY = Game.cameraY + Game.viewHeight - (Game.sprites[super.spriteId].getCellHeight(0) + 8 << 10);
                    }
                    // A target is dropped when its posY is greater than the flanker's, when it is
                    // in state 1, 2 or 33, or when it has params[1] 2 and state 9, 10 or 11.
                    if (this.target != null && (posY < this.target.posY || 1 == this.target.params[0] || 33 == this.target.params[0]
                            || 2 == this.target.params[0] || 2 == this.target.params[1]
                            && (9 == this.target.params[0] || 10 == this.target.params[0] || 11 == this.target.params[0]))) {
                        this.target = null;
                    }
                    // params[4] is a retarget timer: every 21 frames a missing target is looked
                    // up, skipping the other flanker's target, and the goal becomes the target's x
                    // or, without one, the current x.
                    if (params[4] < 0) {
                        params[4] = 20;
                        if (this.target == null) {
                            this.target = findNearestEnemy(this == Sprite2.leftFlanker ? Sprite2.rightFlanker.target : Sprite2.leftFlanker.target);
                        }
                        if (this.target != null) {
                            pathX[pathIndex] = this.target.posX;
                        } else {
                            pathX[pathIndex] = posX;
                        }
                    } else {
                        params[4]--;
                    }
                    int targetWidth;
                    if (this.target != null) {
                        targetWidth = Game.sprites[this.target.spriteId].getFrameWidth(this.target.animIndex, this.target.frameIndex) << 10;
                        // Targets with params[1] 9 count as a third of their width for the dead
                        // zone.
                        if (9 == this.target.params[1]) {
                            targetWidth /= 3;
                        }
                    } else {
                        targetWidth = myWidth;
                    }
                    // Steering uses a dead zone of half the target width around pathX: left of it
                    // the flanker banks towards larger x (3, then 5), cancelling a bank the other
                    // way through 6 first, and returns through 7 at the right stage edge. A level,
                    // crowded flanker waits while the other is banking the same way and is still
                    // over a quarter width short of its own goal.
                    if (posX < pathX[pathIndex] - targetWidth / 2) {
                        if (2 != params[0] && 4 != params[0]) {
                            if (6 == params[0]) {
                                if (isFinished()) {
                                    setWingState(0);
                                }
                            } else if (0 == params[0] && posX < Game.boundRight - targetWidth / 2 && (!crowded
                                    || 3 != other.params[0] && 5 != other.params[0] && 7 != other.params[0]
                                    || other.posX >= other.pathX[other.pathIndex] - otherWidth / 4)) {
                                setWingState(3);
                            } else if (7 == params[0]) {
                                if (posX < Game.boundRight - targetWidth / 2) {
                                    setWingState(3);
                                } else if (isFinished()) {
                                    setWingState(0);
                                }
                            } else if (3 == params[0]) {
                                if (posX < Game.boundRight - targetWidth / 2) {
                                    if (isFinished()) {
                                        setWingState(5);
                                    }
                                } else {
                                    setWingState(7);
                                }
                            } else if (5 == params[0] && posX >= Game.boundRight - targetWidth / 2) {
                                setWingState(7);
                            }
                        } else {
                            setWingState(6);
                        }
                    } else if (posX > pathX[pathIndex] + targetWidth / 2) {
                        if (3 != params[0] && 5 != params[0]) {
                            if (7 == params[0]) {
                                if (isFinished()) {
                                    setWingState(0);
                                }
                            } else if (0 == params[0] && posX > Game.boundLeft + targetWidth / 2 && (!crowded
                                    || 2 != other.params[0] && 4 != other.params[0] && 6 != other.params[0]
                                    || other.posX <= other.pathX[other.pathIndex] + otherWidth / 4)) {
                                setWingState(2);
                            } else if (6 == params[0]) {
                                if (posX > Game.boundLeft + targetWidth / 2) {
                                    setWingState(2);
                                } else if (isFinished()) {
                                    setWingState(0);
                                }
                            } else if (2 == params[0]) {
                                if (posX > Game.boundLeft + targetWidth / 2) {
                                    if (isFinished()) {
                                        setWingState(4);
                                    }
                                } else {
                                    setWingState(6);
                                }
                            } else if (4 == params[0] && posX <= Game.boundLeft + targetWidth / 2) {
                                setWingState(6);
                            }
                        } else {
                            setWingState(7);
                        }
                    } else if (3 != params[0] && 5 != params[0]) {
                        if (7 == params[0]) {
                            if (isFinished()) {
                                setWingState(0);
                            }
                        } else if (2 != params[0] && 4 != params[0]) {
                            if (6 == params[0] && isFinished()) {
                                setWingState(0);
                            }
                        } else {
                            setWingState(6);
                        }
                    } else {
                        setWingState(7);
                    }
                    // Two level, crowded flankers separate: one banks away with a goal myWidth
                    // plus half the other's width from the other's centre. When both or neither
                    // have targets, the one further left goes left; when only the other has a
                    // target, this one goes left if it is on the left with room, or if the other
                    // is near the right edge; when only this one has a target nothing changes
                    // here.
                    if (0 == params[0] && crowded && 0 == other.params[0]) {
                        if (this.target == null) {
                            if (other.target == null) {
                                if (posX < other.posX) {
                                    setWingState(2);
                                    pathX[pathIndex] = other.posX - myWidth - otherWidth / 2;
                                } else {
                                    setWingState(3);
                                    pathX[pathIndex] = other.posX + myWidth + otherWidth / 2;
                                }
                            } else if (other.posX > myWidth + otherWidth / 2 && posX < other.posX
                                    || other.posX > Game.boundRight - myWidth - otherWidth / 2) {
                                setWingState(2);
                                pathX[pathIndex] = other.posX - myWidth - otherWidth / 2;
                            } else {
                                setWingState(3);
                                pathX[pathIndex] = other.posX + myWidth + otherWidth / 2;
                            }
                        } else if (other.target != null) {
                            if (posX < other.posX) {
                                setWingState(2);
                                pathX[pathIndex] = other.posX - myWidth - otherWidth / 2;
                            } else {
                                setWingState(3);
                                pathX[pathIndex] = other.posX + myWidth + otherWidth / 2;
                            }
                        }
                    }
                    // States 4 and 5 move params[3] per frame, 2, 3, 6 and 7 half that, all
                    // clamped to keep half the width inside the stage. Example: params[3] 4096
                    // moves 4 pixels per frame while holding a bank and 2 while entering or
                    // returning.
                    if (5 == params[0]) {
                        posX += params[3];
                        if (posX > Game.boundRight - myWidth / 2) {
                            posX = Game.boundRight - myWidth / 2;
                        }
                    } else if (3 != params[0] && 7 != params[0]) {
                        if (4 == params[0]) {
                            posX -= params[3];
                            if (posX < Game.boundLeft + myWidth / 2) {
                                posX = Game.boundLeft + myWidth / 2;
                            }
                        } else if (2 == params[0] || 6 == params[0]) {
                            posX -= params[3] / 2;
                            // Half-speed moves snap onto pathX[0] when within a quarter width of
                            // it.
                            if (posX < pathX[0] && posX > pathX[0] - otherWidth / 4) {
                                posX = pathX[0];
                            }
                            if (posX < Game.boundLeft + myWidth / 2) {
                                posX = Game.boundLeft + myWidth / 2;
                            }
                        }
                    } else {
                        posX += params[3] / 2;
                        if (posX > pathX[0] && posX < pathX[0] + otherWidth / 4) {
                            posX = pathX[0];
                        }
                        if (posX > Game.boundRight - myWidth / 2) {
                            posX = Game.boundRight - myWidth / 2;
                        }
                    }
                    // params[5] delays ordnance. Attacking flankers with params[1] 1 fire a
                    // missile at an air target with a 1-in-11 chance per frame while fewer than
                    // two flanker ordnance exist; flankers with params[1] 0 and nonzero params[7]
                    // drop a bomb and wait 50 frames.
                    if (params[5] > 0) {
                        params[5]--;
                    } else if (Game.flankersAttack && 1 == params[1] && Game.flankerOrdnanceCount < 2
                            && (Game.random.nextInt() & 0x7fffffff) % 11 == 0) {
                        Sprite2 currentTarget;
                        if ((currentTarget = this.target) != null && !((Unit) currentTarget).isGroundUnit()) {
                            Sprite2 missile;
                            (missile = new Sprite2(70, posX + (lastDirection << 14), posY + 32768, 8, 11, 1)).setAnimation(27);
                            Game.addEntity(missile);
                            // params[6] 2 marks the missile as a flanker's, which lets it pass
                            // through targets with params[1] 28 in updatePlayer's missile check.
                            missile.params[6] = 2;
                            missile.params[0] = 2;
                            missile.params[2] = 12288;
                            missile.target = currentTarget;
                            missile.trailX = new int[1][];
                            missile.trailY = new int[1][];
                            missile.trailX[0] = new int[10];
                            missile.trailY[0] = new int[10];
                            short module = Game.sprites[8].frameCells[missile.animIndex][missile.frameIndex];
                            int drawFlags = missile.flags ^ Game.sprites[8].frameMirrors[missile.animIndex][missile.frameIndex];
                            short image = Game.sprites[8].tileIndices[module][2];
                            int anchorOffsetX = Game.sprites[8].getAnchorX(image, module, 2, drawFlags);
                            int anchorOffsetY = Game.sprites[8].getAnchorY(image, module, 2, 0, drawFlags);
                            for (int i = 0; i <= 9; i++) {
                                missile.trailX[0][i] = (missile.posX >> 10) + anchorOffsetX
                                        + Game.sprites[8].frameDx[missile.animIndex][missile.frameIndex];
                                missile.trailY[0][i] = (missile.posY >> 10) + anchorOffsetY
                                        + Game.sprites[8].frameDy[missile.animIndex][missile.frameIndex];
                            }
                            Game.playTrack(8210, 1);
                        }
                    } else if (0 == params[1] && 0 != params[7] && Game.flankerOrdnanceCount < 2) {
                        Sprite2 bomb;
                        (bomb = new Sprite2(70, posX, posY, 8, 4, 3)).setAnimation(26);
                        Game.addEntity(bomb);
                        bomb.params[0] = 0;
                        bomb.params[3] = posY - (Game.viewHeight / 4 & ~0x3ff);
                        // Flanker bombs store 2048 in params[2] where the player's store 5120.
                        bomb.params[2] = 2048;
                        params[5] = 50;
                        Game.playTrack(8205, 1);
                    }
                    if (params[6] > 0) {
                        params[6]--;
                    }
                    // Flanker guns write into the player's bullet buffer at the head without the y
                    // ordering the player's gun keeps, with params[6] as their cooldown of 7 -
                    // fireRateLevel.
                    if (Game.flankersAttack && params[6] <= 0) {
                        for (int gun = 0; gun < 2; gun++) {
                            short gunX = gunFire.map.boxOffsetX[gunFire.map.getFrameCell(gunFire.currentAnim, gunFire.step)][gun];
                            short gunY = gunFire.map.boxOffsetY[gunFire.map.getFrameCell(gunFire.currentAnim, gunFire.step)][gun];
                            short next;
                            if ((next = (short) ((bulletHead + 1) % 54)) != bulletTail) {
                                bulletX[bulletHead] = posX + (gunX << 10);
                                if (0 == params[0]) {
                                    // spread shots sideways while standing still
                                    if (Game.tickCount / (7 - fireRateLevel) % 3 == 1) {
                                        bulletX[bulletHead] += 3072;
                                    } else if (Game.tickCount / (7 - fireRateLevel) % 3 == 0) {
                                        bulletX[bulletHead] -= 3072;
                                    }
                                }
                                bulletY[bulletHead] = posY + (-Game.sprites[19].getCellHeight(13) << 10) + 25600 + (gunY << 10);
                                bulletActive[bulletHead] = true;
                                bulletHead = next;
                                params[6] = 7 - fireRateLevel;
                            }
                        }
                    }
                    break;
                }
            case 1:
                // Hit effect: after the body animation ends the state becomes 11; either way the
                // effect advances, and state 8 follows when it finishes.
                if (isFinished()) {
                    setWingState(11);
                }
                // falls through
            case 11:
                effect.advance();
                if (!effect.isDone()) {
                    break;
                }
                setWingState(8);
                break;
            case 9:
                // Flying in: climbs 3 pixels per frame until formation height, then levels out
                // with a 50-frame ordnance delay and a full gun cooldown.
                posY -= 3072;
                if (posY < Game.cameraY + Game.viewHeight - (Game.sprites[super.spriteId].getCellHeight(0) + 8 << 10)) {
                    setWingState(0);
                    params[5] = 50;
                    params[6] = 7 - fireRateLevel;
                    posY = Game.cameraY + Game.viewHeight - (Game.sprites[super.spriteId].getCellHeight(0) + 8 << 10);
                }
                break;
            case 10:
                if (isFinished()) {
                    // Leaving chains animations as each ends: level goes into the exit-side bank,
                    // an entering bank (2 or 3) moves to its held animation (6 or 7), and a return
                    // animation (4 or 5) turns into the opposite bank's entry.
                    switch (animIndex) {
                        case 0:
                            if (this == Sprite2.leftFlanker) {
                                setAnimation(2);
                                gunFire.setAnimation((short) 3);
                                leftTrack.setAnimation((short) 4);
                                rightTrack.setAnimation((short) 5);
                                break;
                            }
                            setAnimation(3);
                            gunFire.setAnimation((short) 4);
                            leftTrack.setAnimation((short) 6);
                            rightTrack.setAnimation((short) 7);
                            break;
                        case 2:
                            setAnimation(6);
                            gunFire.setAnimation((short) 7);
                            leftTrack.setAnimation((short) 2);
                            rightTrack.setAnimation((short) 3);
                            break;
                        case 3:
                            setAnimation(7);
                            gunFire.setAnimation((short) 8);
                            leftTrack.setAnimation((short) 2);
                            rightTrack.setAnimation((short) 3);
                            break;
                        case 4:
                            setAnimation(3);
                            gunFire.setAnimation((short) 4);
                            leftTrack.setAnimation((short) 6);
                            rightTrack.setAnimation((short) 7);
                            break;
                        case 5:
                            setAnimation(2);
                            gunFire.setAnimation((short) 3);
                            leftTrack.setAnimation((short) 4);
                            rightTrack.setAnimation((short) 5);
                            break;
                        default:
                            break;
                    }
                }
                // Animations 3, 5 and 7 move towards larger x and 2, 4 and 6 towards smaller x by
                // params[3]; 6 and 7 also climb by params[3]. Going more than 16 pixels past
                // either stage edge ends in state 8.
                if (animIndex != 5 && animIndex != 3 && animIndex != 7) {
                    if (animIndex == 4 || animIndex == 2 || animIndex == 6) {
                        posX -= params[3];
                    }
                } else {
                    posX += params[3];
                }
                if (animIndex == 6 || animIndex == 7) {
                    posY -= params[3];
                }
                if (posX >= Game.boundLeft - 16384 && posX <= Game.boundRight + 16384) {
                    break;
                }
                setWingState(8);
                break;
            default:
                break;
        }
        gunFire.advance();
    }

    /**
     * Chooses a target above the flanker from Game.enemyUnits. Candidates are air units not in
     * states 9 to 11, not the excluded enemy unless its params[1] is 9 or 28, and at or below the
     * camera top, or for params[1] 28 within two-thirds of its frame width above it. Distance is
     * the vertical plus horizontal difference in pixels.
     */
    private Sprite2 findNearestEnemy(Sprite2 excluded) {
        int bestIndex = -1;
        int bestDistance = 100000;
        Sprite2[] enemies = Game.enemyUnits;
        int enemyCount = Game.enemyUnitCount;
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i] != null && (enemies[i] != excluded || 9 == enemies[i].params[1] || 28 == enemies[i].params[1])
                    && (enemies[i].posY >= Game.cameraY || 28 == enemies[i].params[1]
                    && enemies[i].posY + (Game.sprites[enemies[i].spriteId].getFrameWidth(enemies[i].animIndex,
                    enemies[i].frameIndex) << 10 << 2) / 6 > Game.cameraY)
                    && enemies[i].posY < posY && !((Unit) enemies[i]).isGroundUnit() && enemies[i].params[0] != 9
                    && enemies[i].params[0] != 10 && enemies[i].params[0] != 11) {
                int distance = (posY - enemies[i].posY >> 10) + (posX - enemies[i].posX >> 10);
                // The first candidate is always taken; a later one replaces it only when closer
                // and more than 64 away. Example: first at 200, then 50 and 120: 50 is rejected
                // and 120 wins. With no candidate the result is null.
                if (-1 == bestIndex || distance < bestDistance && distance > 64) {
                    bestDistance = distance;
                    bestIndex = i;
                }
            }
        }
        if (bestIndex != -1) {
            return enemies[bestIndex];
        }
        return null;
    }

    /**
     * Subtracts from the flanker's params[2] hit points (30 from placeFlankers): 5 at 30 leaves
     * 25, and a hit that reaches 0 sets 0 and starts state 1, unless it is already in 1 or 11.
     */
    final void applyHit(int amount) {
        if (params[2] - amount > 0) {
            params[2] = params[2] - amount;
            return;
        }
        params[2] = 0;
        if (11 != params[0] && 1 != params[0]) {
            setWingState(1);
        }
    }
}
