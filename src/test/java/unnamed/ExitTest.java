/*
 * Drives the MIDlet's quit path: the quit command's list, its second item confirmed with Ok, then
 * a cleared display and game screen, and the emulator no longer reporting this MIDlet as current.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.ixvovio.game.GameMIDletDRV;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitGameEndsTheMidlet() {
        GameMIDletDRV midlet = Phone.start();
        Phone.press(midlet.quitCommand);
        javax.microedition.lcdui.List menu = (javax.microedition.lcdui.List) Phone.current();
        menu.setSelectedIndex(1, true);
        // the display is gone after this, so nothing follows on its thread
        Phone.serially(() -> midlet.commandAction(midlet.okCommand, menu));
        assertEquals(null, GameMIDletDRV.display);
        assertEquals(null, midlet.gameScreen);
        // Polls for up to 5000 ms instead of checking once.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
    }
}
