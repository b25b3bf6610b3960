import javax.microedition.lcdui.Graphics;

/**
 * Positions are fixed point with 10 fractional bits; setPosition(3, 5) stores 3072 and 5120, and
 * draw shifts them back to pixels.
 */
final class Sprite {
    TileMap map;

    int posX;
    int posY;

    int currentAnim = -1;
    int step;

    private int tickCount;
    private int elapsed;

    private boolean finished;

    Sprite() {
    }

    Sprite(TileMap tileMap) {
        map = tileMap;
    }

    /**
     * Runs one tick of the current animation; currentAnim -1 or no map means nothing is playing.
     */
    final void advance() {
        if (map == null || currentAnim == -1) return;

        short delay = map.frameDelays[currentAnim][step];
        // A zero delay marks a held frame, so the animation counts as finished without stepping.
        if (delay == 0) {
            elapsed = 0;
            finished = true;
            return;
        }

        elapsed++;

        tickCount++;
        if (tickCount >= delay) {
            tickCount = 0;
            step++;

            // After the last entry of the layer the animation wraps to step 0 and is flagged
            // finished.
            if (step >= map.layerSizes[currentAnim]) {
                finished = true;
                elapsed = 0;
                step = 0;
                tickCount = 0;
            }
        }
    }

    final void draw(Graphics g) {
        if (map == null || currentAnim == -1) return;

        int x = posX >> 10;
        int y = posY >> 10;

        map.drawFrame(g, currentAnim, step, x, y, 0);
    }

    /**
     * Outside modes 4 and 1, the gunFire sprites of the player and the two flankers pick animation
     * ids offset by 14 per player spriteId; ids 0 and 1 are shared and never offset.
     */
    final void setAnimation(short animId) {
        if (4 != Game.gameMode && 1 != Game.gameMode) {
            boolean isGunFire =
                    (Sprite2.player != null && this == Sprite2.player.gunFire)
                            || (Sprite2.leftFlanker != null && this == Sprite2.leftFlanker.gunFire)
                            || (Sprite2.rightFlanker != null && this == Sprite2.rightFlanker.gunFire);

            if (isGunFire && animId != 1 && animId != 0) {
                // Each spriteId owns a block of 14 ids, so spriteId 2 turns id 5 into 33.
                animId = (short) (animId + 14 * Sprite2.player.spriteId);
            }

            if (Sprite2.player != null && this == Sprite2.player.gunFire
                    && animId != 1 && animId != 0
                    && !PlayerEntity.highAltitude) {
                // Adds a net 7 to the id for the player's gunFire when highAltitude is false.
                animId = (short) ((animId + 9) - 2);
            }
        }

        // Setting the same id again keeps the animation running instead of restarting it.
        if (animId == currentAnim) return;

        currentAnim = animId;
        reset();
    }

    final void reset() {
        elapsed = 0;
        step = 0;
        tickCount = 0;
        finished = false;
    }

    /**
     * Also true before the first tick, since elapsed is still 0 after a reset.
     */
    final boolean isDone() {
        return elapsed == 0 || finished;
    }

    final void setPosition(int xPixels, int yPixels) {
        posX = xPixels << 10;
        posY = yPixels << 10;
    }
}
