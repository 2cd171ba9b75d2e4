/*
 * Checks the storage and resource rules under the menus by calling private MIDlet methods through
 * reflection and reading its private fields directly. Every test shares the one MIDlet started for
 * the class. The score arrays it reads are the MIDlet's own, so writing to them changes its state.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixvovio.game.GameMIDletDRV;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules under the menus: the s.dat store, the high score table and the resource flags.
public class StoreTest {
    static GameMIDletDRV midlet;

    @BeforeClass
    public static void start() {
        midlet = Phone.start();
    }

    /**
     * Looks up a declared method by its exact parameter types and invokes it on the shared MIDlet;
     * an exception thrown inside arrives wrapped in InvocationTargetException.
     */
    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameMIDletDRV.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(midlet, args);
    }

    static Object field(String name) throws Exception {
        Field f = GameMIDletDRV.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(midlet);
    }

    @Test
    public void aBadHeaderResetsTheStoreAndAGoodOneKeepsIt() throws Exception {
        int[] scores = (int[]) field("scores");
        Phone.serially(() -> {
            try {
                // Zeroing the lowest entry lets 900 beat it, so the insert changes the table.
                scores[4] = 0;
                call("insertScore", new Class<?>[] {String.class, int.class}, "KEP", 900);
                assertTrue((Boolean) call("loadSettings", new Class<?>[0]));
                call("readScores", new Class<?>[0]);
                assertEquals(900, scores[0]);
                // Overwriting the header record makes the next load reset the store: the scores
                // read back as zeros, and the header and record 4 are rewritten.
                assertTrue(MissionController.saveRecordStore("s.dat", 1, new byte[] {1, 1, 1, 0}));
                call("loadSettings", new Class<?>[0]);
                call("readScores", new Class<?>[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertArrayEquals(new int[5], scores);
        assertArrayEquals(new byte[] {1, 1, 1, 1}, MissionController.loadRecordStore("s.dat", 1));
        assertEquals(2048, MissionController.loadRecordStore("s.dat", 4).length);
    }

    @Test
    public void aScoreGoesBelowEqualOnesAndTheLastDropsOff() throws Exception {
        String[] names = (String[]) field("names");
        int[] scores = (int[]) field("scores");
        int[] table = {500, 400, 300, 200, 100};
        System.arraycopy(table, 0, scores, 0, 5);
        // A score equal to the lowest entry is not enough; it must be above it.
        assertFalse(midlet.isHighScore(100));
        assertTrue(midlet.isHighScore(101));
        Phone.serially(() -> {
            try {
                // Tracing {500, 400, 300, 200, 100}: the new 300 goes after the existing 300, the
                // 200 moves down one place and the 100 falls off.
                call("insertScore", new Class<?>[] {String.class, int.class}, "NEW", 300);
                call("readScores", new Class<?>[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertArrayEquals(new int[] {500, 400, 300, 300, 200}, scores);
        assertEquals("NEW", names[3]);
        assertEquals("NEW", field("lastName"));
    }

    @Test
    public void aScoreThatCannotBeSavedLeavesTheWarningShowingUntilBack() throws Exception {
        // One above the lowest entry, so the score qualifies and a name is asked for in the
        // TextBox.
        midlet.engine.totalScore = ((int[]) field("scores"))[4] + 1;
        Phone.serially(() -> midlet.setState(29));
        Phone.serially(() -> { });
        ((TextBox) Phone.current()).setString("BAD");
        // the table's record is gone from the store, so the save fails
        RecordStore store = RecordStore.openRecordStore("s.dat", true);
        store.deleteRecord(2);
        store.closeRecordStore();
        try {
            Phone.ok();
            // The failed save shows the memory warning, which stays until Back returns to the main
            // menu.
            assertEquals("null|" + GameConstants.memoryWarning, Phone.text());
            Phone.press(midlet.backCommand);
            assertTrue(Phone.isMainMenu());
        } finally {
            // Deleting the broken store and loading settings again keeps the removed record from
            // reaching the other tests.
            RecordStore.openRecordStore("s.dat", true).closeRecordStore();
            RecordStore.deleteRecordStore("s.dat");
            call("loadSettings", new Class<?>[0]);
        }
    }

    @Test
    public void resourcesLoadWhenBundledAndReloadAfterUnloading() {
        ResourceLoader loader = GameMIDletDRV.loader;
        assertTrue(loader.loadImage(3, 0) != null);
        // A load sets bits 2 and 8. Unloading clears only bit 8 and empties the cached slot. A
        // reload sets bit 8 again and returns the same image that getImage gives.
        assertEquals(2 | 8, loader.resourceFlags[3]);
        loader.unloadResource(1, 3);
        assertNull(loader.resources[1][3]);
        assertEquals(2, loader.resourceFlags[3]);
        assertSame(loader.loadImage(3, 0), loader.getImage(3));
        assertEquals(2 | 8, loader.resourceFlags[3]);
        // image 5 has no source: it stays unloaded, so a later call tries again
        assertNull(loader.loadImage(5, 0));
        assertEquals(0, loader.resourceFlags[5]);
    }
}
