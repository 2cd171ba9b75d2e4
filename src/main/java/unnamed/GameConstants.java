/*
 * Holds the fixed tables the game reads at start-up: resource counts per type and their initial
 * flag bytes, which ResourceLoader uses as its own arrays, plus the menu, prompt, hint and cheat
 * texts. All fields are static constants of the interface, so implementing classes can use them
 * unqualified.
 */
package unnamed;

public interface GameConstants {
    /**
     * The index is the resource type used by ResourceLoader, where type 1 is .png files as
     * FILE_EXTENSIONS shows. Only type 1 has resources, and it has 30 of them.
     */
    public static final int[] typeCounts = {0, 30, 0, 0, 0, 0, 0};
    /**
     * Holds one flag byte per resource, 30 in all to match the sum of typeCounts. ResourceLoader
     * keeps a reference to this same array and sets and clears bits in it, so its contents change
     * at run time.
     */
    public static final byte[] resourceFlagsInit = {0, 2, 2, 2, 2, 0, 0, 0, 0, 2, 2, 2, 0, 2, 0, 2, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0};
    public static final String[] mainMenuItems = {"Undercover", "Driving Games", "High Scores", "How to Play", "About"};
    public static final String[] startMenuItems = {"Continue Game", "New Game"};
    public static final String[] pauseMenuItems = {"Return to game", "Show Mission", "Quick Guide", "Exit to menu"};
    public static final String[] exitMenuItems = {"Return to game", "Exit Game"};
    /**
     * Filled by calling memoryWarningText while the interface is initialised.
     */
    public static final String memoryWarning = memoryWarningText();
    /**
     * Runs parallel to levelCounts; each holds 12 entries.
     */
    public static final int[] levelNumbers = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    public static final int[] levelCounts = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public static final String[] initialsPrompts = {"\nPress the OK button\non the D-pad to\nenter your initials.", "\nEnter your initials."};
    public static final String[] driverHints = {"Careful Tanner!", "Careful Tanner!", "Hurry up!", "Slow down!", "Faster!", "Too close!", "Too far!", "Blocked!", "Stay in car!", "Too fast!", "Denied!", "Walk!", "Real Steering!", "Dir. Steering!"};
    public static final String[] cheatDescriptions = {"All weapons\nPS2: L1, L2, Square, Circle, R1, R2, R2\nXBOX: L, L, X, Y, Y, R, R", "Infinite ammo\nPS2: L1, L2, R1, R2, Square, Circle, Square\nXBOX: L, L, R, R, X, Y, Y", "Invincibility\nPS2: Square, Circle, L1, R1, L2, R2, R2\nXBOX: X, Y, L, R, L, R, R", "Immunity\nPS2: Square, Circle, L1, L2, R1, R2, Square\nXBOX: X, Y, L, L, R, R, Y", "Unlock all Cities\nPS2: Square, Circle, Circle, R1, R2, L1, L1\nXBOX: X, Y, X, Y, R, L, R", "Unlock all Missions\nPS2: R1, R1, L1, L2, Square, Square, Circle\nXBOX: X, X, Y, Y, R, R, L", "Unlock all Vehicles\nPS2: R1, L1, Square, Circle, L1, R1, Circle\nXBOX: X, X, Y, Y, L, R, L"};
    public static final String[] drivingGameNames = {"Evade", "Kill", "Defend", "*Speed Demon*", "*Fugitive*"};

    static String memoryWarningText() {
        return "High score requires 5k minimum of memory.";
    }
}
