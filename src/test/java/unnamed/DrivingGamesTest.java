package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvovio.game.GameMIDletDRV;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class DrivingGamesTest {

    @Test
    public void eachGameStartsItsOwnMissionAndOneEndsInTheHighScoreTable() {
        GameMIDletDRV midlet = Phone.start();
        for (int i = 0; i < GameConstants.rankNames.length; i++) {
            Phone.select("Driving Games");
            assertEquals("Driving Games|Evade|Kill|Defend|*Speed Demon*|*Fugitive*", Phone.text());
            Phone.select(GameConstants.rankNames[i]);
            Phone.okUntil("null|" + GameConstants.rankNames[i]);
            Phone.ok();
            Phone.ok();
            Phone.exitToMenu();
        }
        Phone.select("Driving Games");
        Phone.select("Evade");
        Phone.play(Phone::toMarker, "You got away.");
        Phone.ok();
        assertTrue(Phone.text(), Phone.text().startsWith("null|**Mission Stats**\n\nTime:"));
        Phone.ok();
        ((TextBox) Phone.current()).setString("EVA");
        Phone.ok();
        assertTrue(Phone.text(), Phone.text().startsWith("High Scores|EVA\n" + midlet.engine.totalScore + "\n---"));
        Phone.ok();
        assertTrue(Phone.isMainMenu());
    }
}
