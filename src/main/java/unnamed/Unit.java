package unnamed;

/**
 * One entry of the AI pool: ids 3..4 are the mission's target cars, 5..7 traffic. Positions and
 * vectors are 22.10 fixed point; cell is the map cell under pos.
 */
public class Unit {
    public int id;
    public int state;
    public int flags;
    public int waitUntil;
    public Unit followTarget;
    public int turnAccum;
    public int throttleAccum;
    public int boostTicks;
    public int targetIndex = 8;
    public int range;
    public int[] pos = new int[2];
    public int[] cell = new int[2];
    /**
     * target is a point in the same 22.10 form as pos.
     */
    public int[] target = new int[2];
    public int[] velocity = new int[2];
    public Tile lastNode;
    public Tile nextNode;
    public Unit nextInCell;
}
