package unnamed;

/**
 * A node of the road graph: a map cell flagged 0x40. Neighbours are indexed 0 up, 1 right, 2 down
 * and 3 left; ownerId 8 means no unit owns the node.
 */
public class Tile {
    /**
     * cell is {col, row}.
     */
    public int[] cell = new int[2];
    public byte flags;
    public Tile[] neighbors = new Tile[4];
    public Unit occupants;
    public byte ownerId = 8;
}
