/*
 * Runs the mission engine with no display and checks its rules directly. Each test gets a fresh
 * engine, loads records of level 47 where it needs shipped data, sets fields by hand and calls one
 * engine method. Calls such as computeScore, advanceCheckpoint and updateTimers are judged by the
 * fields they change and the state they leave: 3 while running, 10 on success, 11 on failure.
 * Saves are read back as byte arrays through DataInputStream.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

// The mission rules, on an engine with no phone: data, score, progress, checkpoints and limits.
public class MissionRulesTest {
    MissionController engine;

    // An engine with its cars and no phone.
    static MissionController engine() {
        // Given null, the engine has no display; all eight car and body slots are filled so code
        // indexing any of them finds an object.
        MissionController engine = new MissionController(null);
        engine.mission = new LevelLoader();
        for (int i = 0; i < 8; i++) {
            engine.cars[i] = new SpawnPoint();
            engine.bodies[i] = new PhaseShiftController();
        }
        return engine;
    }

    @Before
    public void setUp() {
        engine = engine();
    }

    void load(int record) {
        // Reads the given record of level 47 into engine.mission.
        LevelLoader.load(47, record, engine.mission);
    }

    @Test
    public void everyShippedRecordReadsAfterSkippingTheOnesBefore() {
        String[] titles = new String[15];
        // All fifteen records load one after another into the same mission object, and stage must
        // read 0 after each.
        for (int i = 0; i < 15; i++) {
            load(i);
            titles[i] = LevelLoader.getTitle(engine.mission);
            assertTrue(titles[i], LevelLoader.getDescription(engine.mission) != null && LevelLoader.getHint(engine.mission) != null);
            assertEquals(0, engine.mission.stage);
        }
        assertEquals("Mission 1: The Avenue", titles[0]);
        assertEquals("Mission 10: Endgame", titles[9]);
        // Records 10 to 14 are titled exactly as drivingGameNames, in order.
        assertArrayEquals(GameConstants.drivingGameNames, java.util.Arrays.copyOfRange(titles, 10, 15));
        load(0);
        assertEquals(60, engine.mission.timeLimit);
        assertArrayEquals(new int[] {192, 560, 10, -1}, LevelLoader.getLayoutRow(engine.mission, (short) 0));
        // a string of length 0 reads as null, and names past nameCount stay null
        assertEquals("Checkpoint two.", LevelLoader.getName(engine.mission, 1));
        assertNull(LevelLoader.getName(engine.mission, 2));
        assertNull(LevelLoader.getName(engine.mission, 3));
        load(14);
        assertEquals(1, engine.mission.carSwitch);
        assertEquals(3, engine.mission.unitLimit);
        // a level with no data file leaves the strings cleared
        LevelLoader.load(99, 0, engine.mission);
        assertNull(LevelLoader.getTitle(engine.mission));
    }

    @Test
    public void scoreAddsBaseTimeAndDamageBonuses() {
        engine.missionNumber = 2;
        engine.mission.timeLimit = 60;
        engine.timeLeft = 30500;
        engine.mission.maxDamage = 80;
        engine.cars[0].damage = 20;
        engine.missionTime = 45000;
        engine.computeScore();
        // 1100 is the base for mission 2, as the second run shows with both bonuses gone; 300 and
        // 6000 are the two bonuses.
        assertEquals(1100 + 300 + 6000, engine.missionTotal);
        // no time limit: no time bonus; damage past the limit gives no negative bonus
        engine.mission.timeLimit = -1;
        engine.cars[0].damage = 90;
        engine.computeScore();
        assertEquals(-1, engine.timeBonus);
        assertEquals(1100, engine.missionTotal);
        // Each computeScore adds missionTotal to totalScore and missionTime to the play time: 7400
        // + 1100, and 45 s twice making 90.
        assertEquals(7400 + 1100, engine.totalScore);
        assertEquals(90, engine.totalPlaySeconds);
    }

    @Test
    public void onlyAProgressSavedWithHeader42Continues() {
        engine.savedSlot = 1;
        engine.missionNumber = 4;
        engine.totalScore = 5000;
        engine.totalPlaySeconds = 321;
        byte[] saved = engine.saveProgress(false);
        // Saved with true, this one does not continue: loading it returns false and missionNumber
        // keeps the 0 that resetProgress left.
        byte[] finished = engine.saveProgress(true);
        engine.resetProgress();
        assertFalse(engine.loadProgress(new DataInputStream(new ByteArrayInputStream(finished)), true));
        assertEquals(0, engine.missionNumber);
        // With false the stream is only checked: the call returns true yet missionNumber stays 0;
        // passing true applies the saved fields.
        assertTrue(engine.loadProgress(new DataInputStream(new ByteArrayInputStream(saved)), false));
        assertEquals(0, engine.missionNumber);
        assertTrue(engine.loadProgress(new DataInputStream(new ByteArrayInputStream(saved)), true));
        assertEquals(4, engine.missionNumber);
        assertEquals(5000, engine.totalScore);
        assertEquals(321, engine.totalPlaySeconds);
        assertFalse(engine.loadProgress(new DataInputStream(new ByteArrayInputStream(new byte[2048])), true));
    }

    @Test
    public void aCheckpointAddsTimeRepairsAndMovesTheMarkerUntilTheLast() {
        load(9);
        engine.checkpointCount = 5;
        engine.checkpointIdx = 0;
        engine.currentCheckpoint = LevelLoader.getLayoutRow(engine.mission, (short) 0);
        engine.timeLeft = 1000;
        engine.cars[0].damage = 15;
        engine.state = 3;
        // From checkpoint 0: 15000 ms is added to 1000, the 15 damage is fully repaired, and the
        // index moves on.
        assertEquals(1, engine.advanceCheckpoint());
        assertEquals(16000, engine.timeLeft);
        assertEquals(0, engine.cars[0].damage);
        assertEquals(1, engine.checkpointIdx);
        // Positions are held shifted left by 10 bits, so the marker car in slot 1 has moved to x
        // 992.
        assertEquals(992 << 10, engine.cars[1].pos[0]);
        // the last one adds nothing (-1) and ends the route with success
        engine.checkpointIdx = 4;
        engine.currentCheckpoint = LevelLoader.getLayoutRow(engine.mission, (short) 4);
        engine.cars[0].damage = 30;
        assertEquals(-1, engine.advanceCheckpoint());
        assertEquals(30, engine.cars[0].damage);
        assertEquals(16000, engine.timeLeft);
        assertEquals(10, engine.state);
    }

    /**
     * A running (state 3) mode 0 mission with the given limits and no damage; -1 turns a limit
     * off, and a time of -1 leaves timeLeft at -1000.
     */
    void limits(int time, int damage, int minSpeed, int maxSpeed) {
        engine.mission.mode = 0;
        engine.mission.timeLimit = time;
        engine.mission.maxDamage = damage;
        engine.mission.minSpeed = minSpeed;
        engine.mission.maxSpeed = maxSpeed;
        engine.timeLeft = time * 1000;
        engine.missionDone = false;
        engine.state = 3;
        engine.cars[0].damage = 0;
    }

    @Test
    public void eachLimitEndsTheMissionInFailure() {
        limits(60, 80, -1, -1);
        // 44 of 60 seconds used leaves 16 s; one more reaches 15 s, where the warning shows, and
        // 15 more reach 0, which fails.
        engine.updateTimers(44000);
        assertFalse(engine.missionDone);
        engine.updateTimers(1000);
        assertEquals("Hurry up!", engine.msgText);
        engine.updateTimers(15000);
        assertEquals(0, engine.timeLeft);
        assertEquals(11, engine.state);

        limits(-1, 80, -1, -1);
        engine.cars[0].damage = 60;
        engine.updateTimers(100);
        assertEquals("Careful Tanner!", engine.msgText);
        assertEquals(3, engine.state);
        // Damage equal to maxDamage fails; 60 of 80 only warns and keeps state 3.
        engine.cars[0].damage = 80;
        engine.updateTimers(100);
        assertEquals(11, engine.state);

        limits(-1, -1, 25, -1);
        PhaseShiftController.setLevel(engine.bodies[0], 450);
        engine.updateTimers(100);
        assertEquals(3, engine.state);
        // 450 passes the minimum of 25 and 200 does not; the message and the failure come on the
        // same update.
        PhaseShiftController.setLevel(engine.bodies[0], 200);
        engine.updateTimers(100);
        assertEquals("Faster!", engine.msgText);
        assertEquals(11, engine.state);

        limits(-1, -1, -1, 70);
        PhaseShiftController.setLevel(engine.bodies[0], 600);
        engine.updateTimers(100);
        assertEquals(3, engine.state);
        // 600 passes and 800 breaks the limit of 70, again failing on its first update.
        PhaseShiftController.setLevel(engine.bodies[0], 800);
        engine.updateTimers(100);
        assertEquals("Slow down!", engine.msgText);
        assertEquals(11, engine.state);
    }

    @Test
    public void modesEndOnTheirTargets() {
        limits(-1, -1, -1, -1);
        engine.mission.mode = 3;
        engine.mission.targetAType = 0;
        engine.mission.targetBType = -1;
        // In mode 3 the mission runs until target A is done, then succeeds.
        engine.updateTimers(100);
        assertEquals(3, engine.state);
        engine.targetADone = true;
        engine.updateTimers(100);
        assertEquals(10, engine.state);

        limits(-1, -1, -1, -1);
        // targetAType and targetBType carry over from above, since limits does not set them; in
        // mode 4 target B done alone keeps state 3, and target A done fails.
        engine.mission.mode = 4;
        engine.targetBDone = true;
        engine.targetADone = false;
        engine.updateTimers(100);
        assertEquals(3, engine.state);
        engine.targetADone = true;
        engine.updateTimers(100);
        assertEquals(11, engine.state);
    }
}
