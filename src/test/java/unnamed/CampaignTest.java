/*
 * Plays the Undercover campaign on one midlet started once, and checks each screen by its text, in
 * which the title and then its items or body are joined by "|". A mission is ended by passing
 * Phone.play an action and the text expected when the mission ends. The action is a held key, a
 * forced damage or time value, or a move to the marker.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvovio.game.GameMIDletDRV;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The campaign from the main menu, in order: each test starts where the one before it ended.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
    static GameMIDletDRV midlet;

    @BeforeClass
    public static void start() {
        midlet = Phone.start();
    }

    @Test
    public void test1MissionWonByDriving() {
        Phone.select("Undercover");
        assertTrue(Phone.text(), Phone.text().contains("Quick Guide"));
        // The mission's title and then its briefing come before play starts.
        Phone.okUntil("Mission 1: The Avenue");
        Phone.okUntil("Drive north up the avenue");
        Phone.ok();
        // 2 held: straight up the avenue through the checkpoints
        Phone.play(() -> midlet.gameScreen.keyPressed(Canvas.KEY_NUM2), "Well driven, Tanner.");
        Phone.ok();
        // A win leads to the save notice, then the stats for the mission number, then the
        // next-mission prompt.
        assertEquals("Game Saved|Your game was saved successfully", Phone.text());
        Phone.ok();
        assertTrue(Phone.text(), Phone.text().contains("Mission #: 1\n"));
        Phone.ok();
        assertEquals("Next Mission?|Yes|No", Phone.text());
        Phone.select("Yes");
        Phone.okUntil("Mission 2: Tail");
        // lost by the damage limit; No at the replay prompt goes back to the main menu
        Phone.play(() -> midlet.engine.cars[0].damage = 100, "You lost him or blew your cover.");
        Phone.ok();
        assertEquals("Replay Mission?|Yes|No", Phone.text());
        Phone.select("No");
        assertTrue(Phone.isMainMenu());
    }

    @Test
    public void test2SaveThenContinueAndNewGame() {
        Phone.select("Undercover");
        // Continue Game is offered here because test1 saved after mission 1.
        assertEquals("Undercover|Continue Game|New Game", Phone.text());
        Phone.select("Continue Game");
        Phone.okUntil("Mission 2: Tail");
        Phone.okUntil("Follow the green car");
        Phone.ok();
        // Leaves mission 2 while it is running.
        Phone.exitToMenu();
        assertTrue(Phone.isMainMenu());
        Phone.select("Undercover");
        Phone.select("New Game");
        Phone.okUntil("Mission 1: The Avenue");
    }

    @Test
    public void test3MissionLostByItsTimeLimitThenReplayed() {
        // Starts on the mission 1 title that test2 left open.
        Phone.okUntil("Drive north up the avenue");
        Phone.ok();
        // The time left is cut to at most 1 ms, so the limit runs out almost at once. Math.min
        // leaves a value already below that as it is.
        Phone.play(() -> midlet.engine.timeLeft = Math.min(midlet.engine.timeLeft, 1), "Too slow. Head straight up");
        Phone.ok();
        assertEquals("Replay Mission?|Yes|No", Phone.text());
        Phone.select("Yes");
        Phone.okUntil("Mission 1: The Avenue");
        Phone.okUntil("Drive north");
        Phone.ok();
        // Ends at the main menu, which is where test4 begins.
        Phone.exitToMenu();
    }

    @Test
    public void test4VictoryAfterTheTenthThenInitialsAndTable() {
        // With 9 missions saved, Continue Game leads to Mission 10.
        Phone.saveAt(9);
        Phone.select("Undercover");
        Phone.select("Continue Game");
        Phone.okUntil("Mission 10: Endgame");
        Phone.play(Phone::toMarker, "The boss is in cuffs");
        Phone.ok();
        assertTrue(Phone.text(), Phone.text().contains("Mission #: 10\n"));
        Phone.ok();
        assertTrue(Phone.text(), Phone.text().startsWith("Victory!|Enter the following cheat codes"));
        Phone.ok();
        // The initials are typed into the TextBox that is shown after the victory text.
        TextBox initials = (TextBox) Phone.current();
        initials.setString("ACE");
        Phone.ok();
        // The new row holds the initials and then the engine's total score.
        assertTrue(Phone.text(), Phone.text().startsWith("High Scores|ACE\n" + midlet.engine.totalScore + "\n"));
        Phone.ok();
        assertTrue(Phone.isMainMenu());
        // the finished campaign is saved with header 41, so it is not offered to continue
        Phone.select("Undercover");
        assertTrue(Phone.text(), Phone.text().contains("Quick Guide"));
    }
}
