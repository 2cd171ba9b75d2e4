/*
 * Holds a camera's fixed-point position and the tile it falls in, optionally clamped to a
 * rectangle set by setBounds, plus active and paused flags. setPosition and move both go through
 * the same clamp, so setBounds must come first for clamping to take effect. reset clears bounds,
 * step and flags but leaves position, lockedId and scale as they were.
 */
package unnamed;

public class Camera {
    public int[] position;
    public int offsetX;
    public int tileX, tileY;
    public int targetX, targetY;
    public int lockedId;
    public int mapWidth;
    public int shakeTimer;
    public int scale;
    public int zoom;
    public int minX, minY, maxX, maxY;
    public boolean active;
    public boolean isPausedFlag;
    public boolean wrapping;
    public int step;
    public int delay;
    public boolean bounded;
    public int boundWidth;
    public int boundHeight;
    public boolean paused;

    public Camera() {
        this.position = new int[2];
        this.offsetX = 0;
        this.shakeTimer = 0;
        this.lockedId = -1;
        this.step = 0;
        this.delay = 0;
        this.bounded = false;
        this.scale = 1;
        // Runs after the field setup above, so step and bounded end up as reset sets them, and
        // position stays at its zero origin.
        reset();
    }

    public void reset() {
        this.step = 0;
        this.isPausedFlag = false;
        this.active = false;
        this.bounded = false;
        this.boundWidth = 0;
        this.boundHeight = 0;
    }

    public void setStep(int step) {
        this.step = step;
    }

    // Positions are fixed-point with 10 fractional bits; tile coordinates are the integer part
    public void setPosition(int x, int y) {
        // Clamping applies only after setBounds, and the limits are inclusive. With a 20-tile
        // width, x may reach 20480 exactly, whose tile is 20, one past index 19.
        if (this.bounded) {
            if (x < 0) {
                x = 0;
            } else if (x > this.boundWidth) {
                x = this.boundWidth;
            }
            if (y < 0) {
                y = 0;
            } else if (y > this.boundHeight) {
                y = this.boundHeight;
            }
        }
        this.position[0] = x;
        this.tileX = this.position[0] >> 10;
        this.position[1] = y;
        this.tileY = this.position[1] >> 10;
    }

    public void setBounds(int tileWidth, int tileHeight) {
        this.bounded = true;
        // Converts tile counts to fixed-point units, for example 20 tiles gives 20 << 10 = 20480.
        this.boundWidth = tileWidth << 10;
        this.boundHeight = tileHeight << 10;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isPaused() {
        return this.isPausedFlag;
    }

    public void setPaused(boolean paused) {
        this.isPausedFlag = paused;
    }

    public void setMapWidth(int layerCount, int mapWidth, int[][] tileData, int tileSetId) {
        // Only the width is kept; the other arguments are accepted and ignored.
        this.mapWidth = mapWidth;
    }

    public void move(int dx, int dy) {
        // Deltas are in fixed-point units, so a dx of 1024 moves one tile, and the sum passes
        // through the same clamp as setPosition.
        setPosition(this.position[0] + dx, this.position[1] + dy);
    }
}
