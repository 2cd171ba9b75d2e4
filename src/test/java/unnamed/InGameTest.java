package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvovio.game.GameMIDletDRV;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// In a game, with the phone's keys on the game screen; each test goes on from the one before.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameTest {
    /**
     * These are static and shared because the test order is fixed by name: each test starts from
     * the screen, car and mission the one before left.
     */
    static GameMIDletDRV midlet;
    static MissionController engine;
    static GameScreen screen;

    @BeforeClass
    public static void start() {
        midlet = Phone.start();
        engine = midlet.engine;
        screen = midlet.gameScreen;
        // Index 6 shows as Mission 7 because indexes count from 0 and titles from 1.
        play(6, "Mission 7: Hot Wheels");
    }

    // Continues the campaign at mission index: its title, briefing, then the game screen.
    static void play(int index, String title) {
        Phone.saveAt(index);
        Phone.select("Undercover");
        Phone.select("Continue Game");
        Phone.okUntil(title);
        // The first Ok passes the title screen and the second the briefing.
        Phone.ok();
        Phone.ok();
        // State 3 is what the rule tests treat as playing; 10 and 11 end the mission.
        Phone.waitFor(() -> Phone.current() == screen && engine.state == 3, 10000);
        // entering the game drops the keys held before it
        ticks(2);
    }

    static void ticks(int n) {
        // tickTotal counts game milliseconds (7000 is the 7 s of test6), so a tick here is 100 ms:
        // ticks(2) waits for 200 more.
        int end = engine.tickTotal + 100 * n;
        Phone.waitFor(() -> engine.tickTotal >= end, 20000);
        // the count goes up as a tick begins: this waits for that tick to end
        Phone.serially(() -> { });
    }

    static void key(int code, boolean down) {
        // Keys go through the event thread so they never land in the middle of a tick.
        Phone.serially(() -> {
            if (down) {
                screen.keyPressed(code);
            } else {
                screen.keyReleased(code);
            }
        });
    }

    static void tap(int code) {
        key(code, true);
        key(code, false);
        // Down and up both fall between ticks, so the two ticks let the engine act on the press
        // before the result is read.
        ticks(2);
    }

    static PhaseShiftController body() {
        return engine.bodies[0];
    }

    // Holds the key until the condition holds, then lets it go.
    static void holdUntil(int code, java.util.function.BooleanSupplier done) {
        key(code, true);
        Phone.waitFor(done, 20000);
        key(code, false);
    }

    // 5 brakes in directional steering; in real steering the key against the motion does.
    static void stop(int code) {
        // Level is the speed, and 0 is standing still.
        holdUntil(code, () -> body().level == 0);
        ticks(6);
    }

    @Test
    public void test1SteeringModes() {
        assertTrue(PhaseShiftController.directionalSteering);
        // directional: 4 faces the car left, 9 down-right
        holdUntil(Canvas.KEY_NUM4, () -> body().phase == 12);
        holdUntil(Canvas.KEY_NUM9, () -> body().phase == 6);
        stop(Canvas.KEY_NUM5);
        tap(Canvas.KEY_STAR);
        assertFalse(PhaseShiftController.directionalSteering);
        assertEquals("Real Steering!", engine.msgText);
        // real: 2 drives forward whatever the heading, 6 turns right, 8 brakes then reverses
        holdUntil(Canvas.KEY_NUM2, () -> body().level > 3000);
        assertEquals(0, body().inverted);
        holdUntil(Canvas.KEY_NUM6, () -> body().phase == 8);
        stop(Canvas.KEY_NUM8);
        holdUntil(Canvas.KEY_NUM8, () -> body().inverted == 1 && body().level > 1000);
        stop(Canvas.KEY_NUM2);
        tap(Canvas.KEY_STAR);
        assertTrue(PhaseShiftController.directionalSteering);
        assertEquals("Dir. Steering!", engine.msgText);
        assertTrue(engine.showingMsg);
    }

    // Puts a car at a pixel position, facing phase (0 up, 4 right), at level.
    static void place(int slot, int x, int y, int phase, int level) {
        Phone.serially(() -> {
            // Positions are fixed point with 10 fraction bits, so pixel 832 is 832 << 10 = 851968.
            engine.cars[slot].setPosition(x << 10, y << 10);
            engine.bodies[slot].phase = phase;
            engine.bodies[slot].pattern = phase;
            engine.bodies[slot].level = level;
        });
    }

    // The slot (5..7) of a traffic car driving, not destroyed, or -1.
    static int trafficNow() {
        // Slots 5 to 7 hold traffic; 0 is the player, 1 the marker, 2 the car he left and 3 a
        // target.
        for (int i = 5; i < 8; i++) {
            if (engine.cars[i].active && !engine.cars[i].destroyed) {
                return i;
            }
        }
        return -1;
    }

    // Waits for traffic; the slot is taken again on the event thread, where it cannot change.
    static void traffic() {
        Phone.waitFor(() -> trafficNow() >= 0, 20000);
    }

    @Test
    public void test2ZeroKeyOutOfTheCarAndIntoAnother() {
        place(0, 832, 700, 0, 0);
        // A speed over 307 is enough for the 0 key to be refused with Too fast!.
        holdUntil(Canvas.KEY_NUM2, () -> PhaseShiftController.getLevel(body()) > 307);
        tap(Canvas.KEY_NUM0);
        assertEquals("Too fast!", engine.msgText);
        stop(Canvas.KEY_NUM5);
        int type = engine.cars[0].type;
        tap(Canvas.KEY_NUM0);
        // Getting out turns slot 0 into type 3 and leaves the old car, with its type, destroyed in
        // slot 2, more than 20 pixels to the right.
        assertEquals(3, engine.cars[0].type);
        assertEquals(type, engine.cars[2].type);
        assertTrue(engine.cars[2].destroyed);
        assertTrue(engine.cars[2].tileX - engine.cars[0].tileX > 20);
        tap(Canvas.KEY_NUM0);
        assertEquals("Too far!", engine.msgText);
        // out of reach of the wreck: nothing has hurt him
        assertEquals(0, engine.cars[0].progress);
        // a stopped car within reach is taken over; it leaves the traffic
        int[] taken = new int[4];
        traffic();
        Phone.serially(() -> {
            taken[3] = trafficNow();
            SpawnPoint car = engine.cars[taken[3]];
            taken[0] = car.type;
            taken[1] = car.tileX;
            taken[2] = car.tileY;
            // 25 pixels below the traffic car is within reach of it.
            engine.cars[0].setPosition(car.pos[0], car.pos[1] + (25 << 10));
            engine.bodies[taken[3]].level = 0;
            // This is set in the same step as the move, so the next tick sees the stopped car in
            // reach and the button together.
            engine.buttons |= 0x4000;
        });
        ticks(1);
        assertEquals(taken[0], engine.cars[0].type);
        assertTrue(Math.abs(engine.cars[0].tileX - taken[1]) + Math.abs(engine.cars[0].tileY - taken[2]) < 20);
        // that traffic unit was freed, and the slot may already hold a new car
        assertTrue(!engine.cars[taken[3]].active || engine.cars[taken[3]].tileX != taken[1] || engine.cars[taken[3]].tileY != taken[2]);
    }

    @Test
    public void test3WallsCarsAndTheMarker() {
        // driving right into a building: stopped short of it, and damaged
        Phone.serially(() -> engine.cars[0].damage = 0);
        place(0, 850, 740, 4, body().params[0]);
        ticks(2);
        // Level 0 holds the car where the two ticks left it, so the checks read a car that is
        // still.
        place(0, engine.cars[0].tileX, engine.cars[0].tileY, body().phase, 0);
        assertTrue(engine.cars[0].tileX < 855);
        assertTrue(engine.cars[0].damage > 0);
        // a car-to-car contact damages both
        int[] before = new int[3];
        traffic();
        Phone.serially(() -> {
            before[2] = trafficNow();
            SpawnPoint car = engine.cars[before[2]];
            before[0] = engine.cars[0].damage;
            before[1] = car.damage;
            // two type 0 cars: every contact pattern between them deals damage
            car.type = 0;
            engine.cars[0].type = 0;
            // At 5 pixels below the traffic car, close enough to touch on the next tick.
            engine.cars[0].setPosition(car.pos[0], car.pos[1] + (5 << 10));
            // the view follows at once, so the car stays in view and in the traffic
            engine.track.setFocus(car.tileX - 88, car.tileY - 80);
        });
        ticks(1);
        assertTrue(engine.cars[0].damage > before[0]);
        assertTrue(engine.cars[before[2]].damage > before[1]);
        // the marker: its message, time added and damage repaired
        int time = engine.timeLeft;
        int damage = engine.cars[0].damage;
        Phone.serially(Phone::toMarker);
        Phone.waitFor(() -> Phone.text().contains("A garage fixed some damage."), 5000);
        Phone.ok();
        assertEquals(1, engine.checkpointIdx);
        // The marker repairs 30 and never goes below 0: damage 50 becomes 20, and 20 becomes 0.
        assertEquals(Math.max(0, damage - 30), engine.cars[0].damage);
        assertTrue(engine.timeLeft <= time);
        Phone.waitFor(() -> Phone.current() == screen, 5000);
    }

    @Test
    public void test4Hud() {
        // the marker straight above: the needle's straight frame turned to point up
        SpawnPoint marker = engine.cars[1];
        Phone.serially(() -> {
            engine.cars[0].setPosition(marker.pos[0], marker.pos[1] + (100 << 10));
            engine.cars[0].damage = 50;
            engine.updateNeedle();
        });
        assertEquals(90, engine.needle.angle);
        assertEquals(0, engine.needle.getFrame());
        assertEquals(22, engine.barBounds[1][0]);
        assertEquals(82 - 22, engine.barBounds[0][0]);
        Image shot = Image.createImage(screen.getWidth(), screen.getHeight());
        Phone.serially(() -> screen.paint(shot.getGraphics()));
        int[] pixel = new int[1];
        // Reads one pixel inside the bar's corner; the mask drops the alpha byte before comparing
        // with red.
        shot.getRGB(pixel, 0, 1, engine.barBounds[0][0] + 1, engine.barBounds[0][1] + 1, 1, 1);
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
        // up and to the right, a crossing away: the diagonal frame
        Phone.serially(() -> {
            // 160 left of and 160 below the marker, so the marker lies at 45° up-right.
            engine.cars[0].setPosition(marker.pos[0] - (160 << 10), marker.pos[1] + (160 << 10));
            engine.updateNeedle();
        });
        assertEquals(1, engine.needle.getFrame());
    }

    @Test
    public void test5PauseMenu() {
        Phone.press(midlet.exitCommand);
        // The pause list has no title, which text() prints as null.
        assertEquals("null|Return to game|Show Mission|Quick Guide|Exit to menu", Phone.text());
        // Game time must stay frozen while the pause menu and its screens show.
        int frozen = engine.tickTotal;
        Phone.select("Show Mission");
        assertTrue(Phone.text(), Phone.text().contains("Your car is falling apart."));
        Phone.ok();
        Phone.select("Quick Guide");
        assertTrue(Phone.text(), Phone.text().contains("Quick Guide"));
        Phone.ok();
        assertEquals("null|Return to game|Show Mission|Quick Guide|Exit to menu", Phone.text());
        assertEquals(frozen, engine.tickTotal);
        Phone.select("Return to game");
        assertTrue(Phone.current() == screen);
        ticks(2);
        // the phone interrupts: the pause menu, and after the phone gives the MIDlet back, play on
        Phone.serially(midlet::pauseApp);
        // The screen set by pauseApp is queued on the event thread; this empty step lets it show.
        Phone.serially(() -> { });
        assertTrue(screen.paused);
        assertEquals("null|Return to game|Show Mission|Quick Guide|Exit to menu", Phone.text());
        Phone.serially(midlet::startApp);
        Phone.select("Return to game");
        ticks(1);
        // Exit to menu ends the game: the next one starts afresh
        Phone.exitToMenu();
        assertTrue(Phone.isMainMenu());
        play(6, "Mission 7: Hot Wheels");
        assertEquals(0, engine.checkpointIdx);
        assertEquals(0, engine.cars[0].damage);
        assertEquals(1, engine.cars[0].type);
    }

    static int distance(SpawnPoint a, SpawnPoint b) {
        return Math.abs(a.tileX - b.tileX) + Math.abs(a.tileY - b.tileY);
    }

    @Test
    public void test6AiCarsAndTraffic() {
        SpawnPoint[] cars = engine.cars;
        // traffic comes after 7 s, just off screen, and goes once far out of view
        int[] spawn = {-1, 0, 0};
        Phone.waitFor(() -> {
            Phone.serially(() -> {
                spawn[0] = trafficNow();
                if (spawn[0] >= 0) {
                    TrackPhysics track = engine.track;
                    // The offset from the view's origin, taken in the same step as the slot.
                    spawn[1] = cars[spawn[0]].tileX - track.originX;
                    spawn[2] = cars[spawn[0]].tileY - track.originY;
                }
            });
            return spawn[0] >= 0;
        }, 20000);
        int slot = spawn[0];
        assertTrue(engine.tickTotal >= 7000);
        TrackPhysics track = engine.track;
        assertTrue(spawn[1] + "," + spawn[2] + " in " + track.viewWidth + "x" + track.viewHeight,
                spawn[1] < 0 || spawn[2] < 0 || spawn[1] > track.viewWidth || spawn[2] > track.viewHeight);
        // no new traffic from now, so the slot stays empty once its car goes
        Phone.serially(() -> {
            engine.ai.setUnitLimit(0);
            // Near the map's top-left, far from the traffic car, so it falls out of view.
            cars[0].setPosition(32 << 10, 32 << 10);
        });
        Phone.waitFor(() -> !cars[slot].active, 10000);
        Phone.exitToMenu();
        // mode 2: the targets chase the player
        play(2, "Mission 3: Heat");
        tap(Canvas.KEY_NUM0);
        assertEquals("Stay in car!", engine.msgText);
        int start = distance(cars[3], cars[0]);
        Phone.waitFor(() -> distance(cars[3], cars[0]) < start - 50, 10000);
        Phone.exitToMenu();
        // mode 3: they flee from him
        play(3, "Mission 4: Takedown");
        // 60 pixels below the target and stopped; 30 ticks give it 3 s to get over 120 away.
        place(0, cars[3].tileX, cars[3].tileY + 60, 0, 0);
        ticks(30);
        assertTrue(distance(cars[3], cars[0]) > 120);
        Phone.exitToMenu();
        // mode 4: target A drives for the checkpoint
        play(4, "Mission 5: Bodyguard");
        // cars[1] is the checkpoint marker.
        int far = distance(cars[3], cars[1]);
        Phone.waitFor(() -> distance(cars[3], cars[1]) < far - 50, 10000);
    }
}
