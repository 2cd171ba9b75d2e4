/*
 * Opens each game from the Driving Games menu, whose items come in the order of
 * GameConstants.drivingGameNames, and leaves each one through exitToMenu. It then wins Evade and
 * checks that the game returns to the main menu and leaves the high score table as it was.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DrivingGamesTest {

    @Test
    public void eachGameStartsItsOwnMissionAndOneEndsAtTheMainMenu() {
        Phone.start();
        for (int i = 0; i < GameConstants.drivingGameNames.length; i++) {
            Phone.select("Driving Games");
            assertEquals("Driving Games|Evade|Kill|Defend|*Speed Demon*|*Fugitive*", Phone.text());
            Phone.select(GameConstants.drivingGameNames[i]);
            // These screens have no title, so their text begins with "null".
            Phone.okUntil("null|" + GameConstants.drivingGameNames[i]);
            Phone.ok();
            Phone.ok();
            Phone.exitToMenu();
        }
        Phone.select("High Scores");
        String scores = Phone.text();
        Phone.ok();
        Phone.select("Driving Games");
        Phone.select("Evade");
        Phone.play(Phone::toMarker, "You got away.");
        Phone.ok();
        assertTrue(Phone.text(), Phone.text().startsWith("null|**Mission Stats**\n\nTime:"));
        Phone.ok();
        assertTrue(Phone.text(), Phone.isMainMenu());
        Phone.select("High Scores");
        assertEquals(scores, Phone.text());
    }
}
