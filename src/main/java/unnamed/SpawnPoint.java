package unnamed;

/**
 * A car slot: 0 the player, 1 the checkpoint marker, 2 a wreck, 3..4 the targets, 5..7 traffic.
 * The camera's position is the car's; its step is the slot and its pause flag stops the car.
 */
public class SpawnPoint extends Camera {
    /**
     * This shares the camera's position array, so moving the camera moves the car and the reverse.
     */
    public int[] pos = position;
    public int type;
    public int radius;
    public int heading;
    public int damage;
    public int progress;
    public int slotRefs;
    public boolean destroyed;
    public boolean finished;
    public int imageId;
    // slot 1 gets no initCar, and updateSprites divides by this
    public int frameCount = 1;
    public int animFrame;
    public int variant;
    public int pathStep;
    public int spin;

    public void setSlot(int slot) {
        setStep(slot);
    }

    public void setMoving(boolean moving) {
        setPaused(!moving);
    }

    public void setModel(int layerCount, int radius, int[][] tileData, int tileSetId) {
        setMapWidth(layerCount, radius, tileData, tileSetId);
        this.radius = this.mapWidth;
    }

    public void setVelocity(int dx, int dy) {
        move(dx, dy);
    }

    public boolean isAlive() {
        return isActive();
    }

    /**
     * A car is drawn exactly while it is set moving, since both read the camera's pause flag.
     */
    public boolean isVisible() {
        return !isPaused();
    }
}
