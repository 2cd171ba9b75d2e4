package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// The rules the in-game jobs rest on, on an engine with the shipped map and no phone.
public class EngineRulesTest {
    MissionController engine;
    PhaseShiftController ctrl;

    @Before
    public void setUp() {
        engine = MissionRulesTest.engine();
        for (int i = 0; i < 8; i++) {
            engine.cars[i].setSlot(i);
            // Radius 10240 is 10 pixels in 22.10.
            engine.cars[i].setModel(0, 10240, null, 0);
        }
        MissionController.loadLevel(1);
        engine.track = new TrackPhysics(null, 0, 0, 176, 180);
        engine.track.render(0, null, MissionController.cellSize, MissionController.zoneCount, MissionController.layers[0],
                MissionController.boxes, null, null);
        ctrl = engine.bodies[0];
    }

    @Test
    public void directionalKeysTurnTheShortWayRoundAndFiveBrakes() {
        assertEquals(1, PhaseShiftController.classifyPhaseFlags(ctrl, 1));
        assertEquals(0, ctrl.level);
        // RIGHT from up is clockwise, and a turn from standstill starts the car
        assertEquals(8, PhaseShiftController.classifyPhaseFlags(ctrl, 8));
        // 9216 * 337 >> 10 = 9 * 337 = 3033.
        assertEquals(9216 * 337 >> 10, ctrl.level);
        // Key bits are as in GameScreen.keyBit: 256 is NUM4, 512 NUM5.
        assertEquals(4, PhaseShiftController.classifyPhaseFlags(ctrl, 256));
        assertEquals(2, PhaseShiftController.classifyPhaseFlags(ctrl, 2));
        // a diagonal wins over the single directions; 5 and FIRE override all
        assertEquals(8, PhaseShiftController.classifyPhaseFlags(ctrl, 1 | 8));
        ctrl.phase = 2;
        assertEquals(1, PhaseShiftController.classifyPhaseFlags(ctrl, 1 | 8));
        assertEquals(2, PhaseShiftController.classifyPhaseFlags(ctrl, 512 | 1));
        assertEquals(2, PhaseShiftController.classifyPhaseFlags(ctrl, 16));
        assertEquals(0, PhaseShiftController.classifyPhaseFlags(ctrl, 0));
    }

    @Test
    public void realSteeringKeysMapToForwardBackAndTurns() {
        // In this mapping the number keys steer: NUM2 forward, NUM1 and NUM3 forward with left or
        // right, NUM7 and NUM9 back with a turn, NUM8 back.
        assertEquals(1, PhaseShiftController.classifyFlags(ctrl, 64));
        assertEquals(1 | 4, PhaseShiftController.classifyFlags(ctrl, 32));
        assertEquals(1 | 8, PhaseShiftController.classifyFlags(ctrl, 128));
        assertEquals(2 | 4, PhaseShiftController.classifyFlags(ctrl, 2048));
        assertEquals(2 | 8, PhaseShiftController.classifyFlags(ctrl, 8192));
        assertEquals(2, PhaseShiftController.classifyFlags(ctrl, 4096));
        assertEquals(0, PhaseShiftController.classifyFlags(ctrl, 512 | 16));
    }

    @Test
    public void levelRisesToItsCapHoldsAfterReleaseAndBrakesToAStop() {
        ctrl.accelState = 1;
        PhaseShiftController.updateLevel(ctrl, 50);
        assertEquals(512, ctrl.level);
        PhaseShiftController.setMaxLevel(ctrl, 512);
        for (int i = 0; i < 20; i++) {
            PhaseShiftController.updateLevel(ctrl, 100);
        }
        // However long the key is held, the level stops at 4608.
        assertEquals(4608, ctrl.level);
        PhaseShiftController.setMaxLevel(ctrl, 1024);
        // released: the delta goes on for 250 ms, then the level holds
        ctrl.accelState = 2;
        PhaseShiftController.updateLevel(ctrl, 200);
        // 200 ms after release the level has risen another 1200.
        assertEquals(4608 + 1200, ctrl.level);
        PhaseShiftController.updateLevel(ctrl, 100);
        assertEquals(0, ctrl.accelState);
        PhaseShiftController.updateLevel(ctrl, 100);
        assertEquals(5808, ctrl.level);
        ctrl.brakeState = 1;
        for (int i = 0; i < 6; i++) {
            PhaseShiftController.updateLevel(ctrl, 100);
        }
        // Six 100 ms ticks of braking bring 5808 down to 0.
        assertEquals(0, ctrl.level);
        // held at a stop for 500 ms the brake lets go
        for (int i = 0; i < 4; i++) {
            PhaseShiftController.updateLevel(ctrl, 100);
        }
        // After 400 ms at a stop the brake is in state 2, and after 500 ms it is off.
        assertEquals(2, ctrl.brakeState);
        PhaseShiftController.updateLevel(ctrl, 100);
        assertEquals(0, ctrl.brakeState);
    }

    @Test
    public void traceFindsTheWallAheadOnly() {
        MissionController.Collision hit = new MissionController.Collision();
        SpawnPoint car = engine.cars[0];
        int[] limit = {20};
        // road from x 800 to 863, a building from 864
        car.setPosition(850 << 10, 740 << 10);
        assertFalse(engine.track.trace(car, 0, new int[] {0, -9 << 10}, true, engine.paths, limit, hit));
        assertEquals(20 - 4, limit[0]);
        limit[0] = 20;
        // Moved 9 pixels right, the box covers cells 53..54. The nearest wall centre is 872, 744,
        // 22 pixels to the car's right, so the normal points left.
        assertTrue(engine.track.trace(car, 0, new int[] {9 << 10, 0}, true, engine.paths, limit, hit));
        assertArrayEquals(new int[] {-1024, 0}, hit.normal);
        assertEquals(54, engine.paths[1][2]);
        assertEquals(54 * 16 + 8, hit.wallX);
        assertEquals(850 + 10 << 10, hit.contactPoint[0]);
        short[] wall = engine.track.getTileData(new int[] {hit.wallX, hit.wallY, 54, 46, 0}, null);
        assertEquals(3, wall[10]);
        // probes are capped by limit: the first cell is road
        limit[0] = 1;
        // With one probe only cell 53, 45 is tried.
        assertFalse(engine.track.trace(car, 0, new int[] {9 << 10, 0}, true, engine.paths, limit, hit));
        assertEquals(0, limit[0]);
    }

    @Test
    public void carsTouchWhenBothAxesOverlapAndTheMarkerIsKindOne() {
        MissionController.Collision hit = new MissionController.Collision();
        SpawnPoint car = engine.cars[0];
        SpawnPoint other = engine.cars[5];
        car.setPosition(100 << 10, 100 << 10);
        other.setPosition(115 << 10, 130 << 10);
        // Radii 10 make reach 20. dx 15 overlaps, but dy 30 does not.
        assertFalse(TrackPhysics.contact(car, other, new int[2], true, hit));
        // Moved 12 up, dy is 18 < 20. dy outweighs dx, and other is below, so the normal points
        // up.
        assertTrue(TrackPhysics.contact(car, other, new int[] {0, -12 << 10}, true, hit));
        assertEquals(0, hit.kind);
        assertArrayEquals(new int[] {0, -1024}, hit.normal);
        // Out of range the overlap is still reported.
        assertTrue(TrackPhysics.contact(car, other, new int[] {0, -12 << 10}, false, hit));
        engine.cars[1].setPosition(105 << 10, 95 << 10);
        assertTrue(TrackPhysics.contact(car, engine.cars[1], new int[2], true, hit));
        // cars[1] is slot 1, so any contact with it is kind 1.
        assertEquals(1, hit.kind);
    }

    @Test
    public void theRoadGraphLinksEveryCrossingAndFindsTheNearestReachable() {
        engine.ai.buildNodeGraph();
        assertEquals(49, engine.nodeCount);
        for (int i = 0; i < 49; i++) {
            int links = 0;
            for (int k = 0; k < 4; k++) {
                links += engine.nodes[i].neighbors[k] != null ? 1 : 0;
            }
            assertTrue(links >= 2);
        }
        Tile first = engine.nodes[0];
        assertArrayEquals(new int[] {11, 1}, first.neighbors[1].cell);
        assertArrayEquals(new int[] {1, 11}, first.neighbors[2].cell);
        assertNull(first.neighbors[0]);
        Tile near = engine.ai.findPath(new int[] {192 << 10, 300 << 10}, null);
        assertArrayEquals(new int[] {11, 21}, near.cell);
        // in the fenced park every way to a crossing is walled off
        assertNull(engine.ai.findPath(new int[] {26 * 16 << 10, 26 * 16 << 10}, null));
    }

    @Test
    public void aUnitTurnsAndThrottlesThroughItsAccumulators() {
        Unit unit = engine.units[0];
        // out is {left, right, faster, brake}.
        boolean[] out = new boolean[4];
        unit.state = 5;
        unit.id = 3;
        Vec2.set(unit.pos, 500 << 10, 500 << 10);
        Vec2.set(unit.velocity, 0, -4096);
        // far ahead: more speed
        Vec2.set(unit.target, 500 << 10, 400 << 10);
        engine.ai.evaluateUnit(unit, out);
        assertTrue(!out[0] && !out[1] && out[2] && !out[3]);
        // well to the right: a right turn at once, slowing into it
        Vec2.set(unit.target, 600 << 10, 500 << 10);
        engine.ai.evaluateUnit(unit, out);
        assertTrue(!out[0] && out[1] && !out[2] && out[3]);
        // a little to the left: a left turn only once the accumulator has built up
        Vec2.set(unit.target, 480 << 10, 400 << 10);
        unit.turnAccum = 0;
        int presses = 0;
        for (int i = 0; i < 10; i++) {
            engine.ai.evaluateUnit(unit, out);
            presses += out[0] ? 1 : 0;
            assertFalse(out[1]);
        }
        // Ten calls build the accumulator up to exactly one press.
        assertEquals(1, presses);
        // a little to the right: a right turn, as slowly
        Vec2.set(unit.target, 520 << 10, 400 << 10);
        unit.turnAccum = 0;
        presses = 0;
        for (int i = 0; i < 10; i++) {
            engine.ai.evaluateUnit(unit, out);
            presses += out[1] ? 1 : 0;
            assertFalse(out[0]);
        }
        assertEquals(1, presses);
        // at the target: full brake
        Vec2.set(unit.target, 500 << 10, 501 << 10);
        unit.throttleAccum = 0;
        engine.ai.evaluateUnit(unit, out);
        assertTrue(out[3] && !out[2] && !out[0] && !out[1]);
    }

    /**
     * The timeout stops the test if choosing a tile never returns.
     */
    @Test(timeout = 5000)
    public void aFleeingUnitKeepsOnAndAWandererTurnsBackAtADeadEnd() {
        Unit unit = engine.units[0];
        Tile back = new Tile();
        Tile node = new Tile();
        Tile ahead = new Tile();
        // a road north from back through node to ahead, where it ends
        back.neighbors[0] = node;
        node.neighbors[0] = ahead;
        node.neighbors[2] = back;
        ahead.neighbors[2] = node;
        unit.lastNode = back;
        // The unit is between back and node, heading north.
        unit.nextNode = node;
        // the car to flee is east, where no road goes: on ahead, not back
        Vec2.set(unit.pos, 500 << 10, 500 << 10);
        engine.cars[0].setPosition(900 << 10, 500 << 10);
        engine.ai.turnUnit(unit, 0);
        assertSame(ahead, unit.nextNode);
        // at the dead end the way back is taken, at once or after heading for the node it is at
        engine.ai.chooseTile(unit);
        if (unit.nextNode == ahead) {
            engine.ai.chooseTile(unit);
        }
        assertSame(node, unit.nextNode);
    }

    @Test
    public void damageFollowsTheModeRules() {
        int[] normal = {0, 1024};
        engine.mission.mode = 0;
        engine.applyDamage(0, 5, 3, normal, 10, false);
        assertEquals(10, engine.cars[0].damage);
        // modes 3 and 4: the player takes a quarter
        engine.mission.mode = 3;
        engine.applyDamage(0, 5, 3, normal, 10, false);
        // The player takes 10 / 4 = 2, so 10 becomes 12.
        assertEquals(12, engine.cars[0].damage);
        // mode 1: the targets take nothing but from the player; walls never hurt the targets
        engine.mission.mode = 1;
        engine.applyDamage(3, 5, 3, normal, 10, false);
        assertEquals(0, engine.cars[3].damage);
        engine.applyDamage(3, 0, 3, normal, 10, false);
        assertEquals(10, engine.cars[3].damage);
        engine.applyDamage(4, -1, 3, normal, 10, true);
        assertEquals(0, engine.cars[4].damage);
        engine.applyDamage(0, -1, 3, normal, 10, true);
        // Wall hits on the player still count in full in mode 1: 12 + 10 = 22.
        assertEquals(22, engine.cars[0].damage);
        // on foot the hits fill progress, and 100 ends it
        engine.cars[0].type = 3;
        engine.applyDamage(0, 5, 3, normal, 120, false);
        // Progress is capped at 100 although the hit was 120.
        assertEquals(100, engine.cars[0].progress);
        assertTrue(engine.cars[0].destroyed && engine.cars[0].finished);
        // a car at 100 is destroyed, with a wreck effect to run before it goes
        engine.applyDamage(5, 0, 3, normal, 150, false);
        // Damage is capped at 100 although the hit was 150.
        assertEquals(100, engine.cars[5].damage);
        assertTrue(engine.cars[5].destroyed && !engine.cars[5].finished);
        assertEquals(1, engine.cars[5].slotRefs);
    }

    @Test
    public void effectsEndAfterTheirFiringsAndTheirCarWithThem() {
        SpawnPoint car = engine.cars[5];
        car.setActive(true);
        car.destroyed = true;
        engine.startSlot(5, car.pos, 2);
        engine.startSlot(6, car.pos, 1);
        assertTrue(engine.slotInUse[0] && engine.slotInUse[1]);
        // Each firing lasts 400 ms: the one firing effect ends at 400, the two firing one at 800.
        engine.updateSlots(400);
        assertFalse(engine.slotInUse[1]);
        assertTrue(engine.slotInUse[0]);
        assertFalse(car.finished);
        engine.updateSlots(399);
        assertTrue(engine.slotInUse[0]);
        engine.updateSlots(1);
        assertFalse(engine.slotInUse[0]);
        assertTrue(car.finished && !car.active);
        // with every slot busy, a car with no effect pending is finished at once
        for (int i = 0; i < 8; i++) {
            // Effects with car -1 belong to no car and fill every slot.
            engine.startSlot(-1, car.pos, 0);
        }
        engine.startSlot(7, car.pos, 2);
        assertTrue(engine.cars[7].finished);
    }
}
