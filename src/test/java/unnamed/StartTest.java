/*
 * Drives the running MIDlet through its start and main menu and checks each screen by its text.
 * The MIDlet is started once for the class and shared by every test. Each test that leaves the
 * main menu goes back to it before ending, so the next test starts at the same screen whatever
 * order JUnit runs them in.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvovio.game.GameMIDletDRV;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

// The start and the main menu's screens, through the running MIDlet.
public class StartTest {
    static GameMIDletDRV midlet;

    @BeforeClass
    public static void start() {
        midlet = Phone.start();
    }

    @Test
    public void startsThroughLoadingAndSplashToTheMainMenu() {
        assertEquals(30, GameMIDletDRV.loader.loadedCount);
        // Phone.seen holds the screens shown so far; the splash screen must appear in it and the
        // list must be the last one shown.
        int splash = Phone.seen.indexOf(midlet.gameScreen);
        assertTrue(Phone.seen.toString(), splash >= 0 && Phone.seen.get(Phone.seen.size() - 1) == midlet.list);
        // The first five characters of the text are left out of the comparison, so only the menu's
        // items are checked.
        assertEquals("Undercover|Driving Games|High Scores|How to Play|About", Phone.text().substring(5));
        assertEquals(null, midlet.gameScreen.backdrop);
    }

    @Test
    public void highScoresShowFiveDefaultEntries() {
        Phone.select("High Scores");
        assertEquals("High Scores|XXX\n0\n----------\nXXX\n0\n----------\nXXX\n0\n----------\nXXX\n0\n----------\nXXX\n0\n----------\n", Phone.text());
        Phone.press(midlet.okCommand);
        assertTrue(Phone.isMainMenu());
    }

    @Test
    public void howToPlayAndAboutShowTheirTextsAndGoBack() {
        Phone.select("How to Play");
        assertTrue(Phone.text(), Phone.text().startsWith("How to Play|Undercover\nYou are FBI"));
        Phone.press(midlet.backCommand);
        assertTrue(Phone.isMainMenu());
        Phone.select("About");
        assertTrue(Phone.text(), Phone.text().contains("\nDevice: 33\n"));
        Phone.press(midlet.backCommand);
        assertTrue(Phone.isMainMenu());
    }

    @Test
    public void quitOpensTheExitMenuWhoseFirstItemReturns() {
        Phone.press(midlet.quitCommand);
        assertEquals("|Return to game|Exit Game", Phone.text().substring(Phone.text().indexOf('|')));
        Phone.select("Return to game");
        assertTrue(Phone.isMainMenu());
    }
}
