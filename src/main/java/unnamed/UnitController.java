/*
 * Runs up to five road units over a node graph taken from the track's first tile layer, and turns
 * their routes into steering input. buildNodeGraph turns flagged tiles into battle.nodes and links
 * neighbours along rows and columns into four-slot arrays: 0 toward smaller y, 1 toward larger x,
 * 2 toward larger y, 3 toward smaller x. Each updateUnits tick recomputes the view rectangles,
 * steps slots 0 and 1 with AI commands and slots 2 to 4 as traffic that despawns off view, then
 * may spawn traffic on a node in the band between the inner and outer view rectangles. For each
 * unit, advanceUnit picks the next node once flag 0x1000 marks arrival, moveUnit turns the node
 * pair into a lane target point, and computeStep and evaluateUnit turn that target into four
 * button presses. All state lives in the shared MissionController and the scratch arrays are
 * reused, so a result held in one must be read before the next call that writes it.
 */
package unnamed;

import com.ixvovio.game.GameMIDletDRV;

import javax.microedition.lcdui.Form;

public class UnitController {
    /**
     * Shared state that every method reads and writes: units, nodes, candidate lists, view
     * rectangles and spawn counters.
     */
    public MissionController battle;

    /**
     * Reusable two-element buffers shared between methods. scratchTile and scratchDiff are used by
     * faceUnit, turnUnit and evaluateUnit, and scratchVel by addCandidate, getUnitAtNode and
     * turnTowardTarget, so no buffer may hold a value across another call that uses it.
     */
    public int[] scratchPosA = new int[2];
    public int[] scratchPosB = new int[2];
    public int[] scratchDelta = new int[2];
    public int[] scratchClamped = new int[2];
    public int[] scratchOffset = new int[2];
    public int[] scratchVel = new int[2];
    public int[] scratchDist = new int[2];
    public int[] scratchTile = new int[2];
    public int[] scratchDiff = new int[2];
    public int[] scratchSpeed = new int[2];
    /**
     * Has five slots because track.worldToCell and cellToWorld fill it. worldToTile reads cell
     * indices from slots 2 and 3, and tileToWorld reads the world position from slots 0 and 1.
     */
    public int[] scratchScreen = new int[5];
    /**
     * Layer-0 info array stored by initGrid.
     */
    public int[] viewport;
    /**
     * Cell range that buildNodeGraph walks; initGrid sets the start to 0 and the end is exclusive.
     */
    public int gridStartX;
    public int gridStartY;
    public int gridEndX;
    public int gridEndY;

    public UnitController(MissionController battle) {
        this.battle = battle;
    }

    /**
     * Resets all five slots and the spawn weights, so spawnUnit does nothing until setCounter
     * supplies a positive weight; lane offsets go to the laneMode 2 side. With buildGraph false
     * the existing battle.nodes graph is kept. Slots 0 and 1 then get flag 1, which resolveContact
     * treats as not dealing contact damage. Each active one is registered with AI commands 1 and 2
     * and placed on its nearest clear node.
     */
    public void initBattle(boolean buildGraph) {
        resetUnits();
        battle.laneMode = 2;
        battle.weightTotal = 0;
        battle.type2Weight = 0;
        battle.type3Weight = 0;
        battle.type4Weight = 0;
        if (buildGraph) {
            buildNodeGraph();
        }
        battle.configureAi(2, 0);
        for (int i = 0; i < 2; i++) {
            Unit unit = battle.units[i];
            unit.flags |= 1;
            if (isActive(unit)) {
                // Command 2 is sent only after command 1 succeeds; if either fails the slot goes
                // back to state 0 and updateUnits skips it.
                boolean spawned = battle.applyAiCommand(1, 0, false, unit.id, i);
                if (spawned) {
                    spawned = battle.applyAiCommand(2, 0, false, unit.id, i);
                }
                if (spawned) {
                    Tile origin = null;
                    // With a null blocked tile, findPath returns the nearest clear node.
                    // linkUnitToTile(unit, null) then leaves nextNode empty, so the next moveUnit
                    // aims at that node.
                    unit.lastNode = findPath(getPosition(unit), origin);
                    linkUnitToTile(unit, origin);
                    unit.flags &= ~0x1000;
                } else {
                    unit.state = 0;
                }
            }
        }
    }

    /**
     * Bounds are refreshed first because updateUnitStatus and spawnUnit test cells against them in
     * the same tick. Slots 0 and 1 go through processUnit, slots 2 to 4 through updateUnitStatus,
     * and inactive slots are skipped. A spawn is tried only while trafficCount is below
     * trafficLimit, which resetUnits sets to 0.
     */
    public void updateUnits(int elapsed) {
        updateViewBounds(elapsed);
        int i = 0;
        try {
            for (; i < 5; i++) {
                Unit unit = battle.units[i];
                if (!isActive(unit)) {
                    continue;
                }
                if (i < 2) {
                    processUnit(unit, elapsed);
                } else {
                    updateUnitStatus(unit, elapsed);
                }
            }
            if (battle.trafficCount < battle.trafficLimit) {
                spawnUnit(elapsed);
            }
        } catch (Exception e) {
            // Any exception stops the tick at that point, and its message is shown on a new LCDUI
            // Form made current on the display, replacing whatever was current.
            Form form = new Form("ERROR: tell Sam");
            form.append(e.getMessage());
            GameMIDletDRV.display.setCurrent(form);
        }
    }

    /**
     * State 0 frees the slot, since isActive tests only state. Ids 3 and 4 (slots 0 and 1) get
     * targetIndex 8, which faceUnit and turnUnit reject because they only accept car indexes below
     * 8. Flags, nodes and position are left as they were.
     */
    public void resetUnit(Unit unit) {
        unit.state = 0;
        unit.waitUntil = 0;
        unit.followTarget = null;
        unit.turnAccum = 0;
        unit.throttleAccum = 0;
        unit.boostTicks = 0;
        if (unit.id < 5) {
            unit.targetIndex = 8;
        }
    }

    /**
     * Keeps cell in step with pos; isInView and updateUnitStatus read cell, not pos.
     */
    public void setUnitPosition(Unit unit, int[] pos) {
        unit.pos[0] = pos[0];
        unit.pos[1] = pos[1];
        worldToTile(pos, unit.cell);
    }

    /**
     * Sets unit.target for this tick, along with the arrival flags. targetNext is the next node's
     * lane point and targetFar the last node's lane point, both shifted by offsetByDirection for
     * the travel direction dir.
     */
    public void moveUnit(Unit unit, int step) {
        int[] targetNext = scratchPosA;
        int[] targetFar = scratchPosB;
        int[] diff = scratchDelta;
        if (unit.nextNode != null) {
            unit.flags &= ~0x1000;
            int dir = directionBetween(unit.lastNode, unit.nextNode);
            offsetByDirection(unit.nextNode, dir, targetNext);
            if (unit.lastNode != null) {
                offsetByDirection(unit.lastNode, dir, targetFar);
            } else {
                targetFar[0] = unit.target[0];
                targetFar[1] = unit.target[1];
            }
            // The distance to the next node's lane point decides the arrival flags further down.
            int distNow = unitDistanceTo(unit, targetNext);
            Vec2.subtract(diff, targetNext, targetFar);
            // When the two lane points lie within 1024 of each other (Manhattan), the next node
            // counts as reached at once: the target becomes that node, and 0x1000 asks advanceUnit
            // for a new one.
            if (Math.abs(diff[0]) + Math.abs(diff[1]) < 1024) {
                unit.target[0] = targetNext[0];
                unit.target[1] = targetNext[1];
                unit.flags |= 0x1000;
            } else {
                int[] pos = scratchClamped;
                int offset;
                int extra;
                // Otherwise the target is a point on the lane line through the last node, level
                // with the unit, pushed forward along dir by 40960 minus the unit's sideways
                // distance from that line. Example: heading 2 with the unit 10240 to the side
                // gives extra 30720, so the target is (laneX, unit y + 30720). A unit 40960 or
                // more to the side gets no push and aims straight across. With dir 4 the x branch
                // is taken and no push is added.
                if (dir == 0 || dir == 2) {
                    pos[0] = targetFar[0];
                    pos[1] = unit.pos[1];
                    offset = Math.abs(targetFar[0] - unit.pos[0]);
                } else {
                    pos[0] = unit.pos[0];
                    pos[1] = targetFar[1];
                    offset = Math.abs(targetFar[1] - unit.pos[1]);
                }
                extra = 40960 - offset;
                unit.target[0] = pos[0];
                unit.target[1] = pos[1];
                if (extra > 0) {
                    switch (dir) {
                    case 0: unit.target[1] -= extra; break;
                    case 1: unit.target[0] += extra; break;
                    case 2: unit.target[1] += extra; break;
                    case 3: unit.target[0] -= extra; break;
                    default: break;
                    }
                }
                // Within 40960 of the next node the unit counts as arrived (0x1000 set, 0x2000
                // cleared). From 40960 up to 112639 it is marked approaching with 0x2000, which
                // findNearestNeighbor uses. Farther away, 0x1000 stays cleared and 0x2000 keeps
                // its old value.
                if (distNow < 112640) {
                    if (distNow < 40960) {
                        unit.flags &= ~0x2000;
                        unit.flags |= 0x1000;
                    } else {
                        unit.flags |= 0x2000;
                    }
                }
            }
        } else {
            // Without a next node the unit is treated as arrived and aims at the last node's plain
            // world position, with no lane offset.
            unit.flags |= 0x1000;
            if (unit.lastNode != null) {
                getTileWorldPos(unit.lastNode, unit.target);
            }
        }
    }

    /**
     * Returns the unit's own pos array, not a copy; writing into it moves the unit without
     * updating cell.
     */
    public int[] getPosition(Unit unit) {
        return unit.pos;
    }

    /**
     * Snaps the unit onto tile with no next node, so moveUnit then marks it arrived and the
     * following advanceUnit picks a neighbour of tile. Uses scratchOffset, which offsetByDirection
     * also overwrites.
     */
    public void moveUnitToTile(Unit unit, Tile tile) {
        int[] pos = scratchOffset;
        unit.lastNode = tile;
        linkUnitToTile(unit, null);
        getTileWorldPos(tile, pos);
        setUnitPosition(unit, pos);
    }

    /**
     * Prepares a slot for use. linkUnitToTile runs before lastNode is cleared, so the old next
     * node still gets this unit as owner. Flags are replaced by 0x110: 0x100 lets advanceUnit run
     * and 0x10 issues command 3 each tick, while flags 1, 0x1000, 0x2000 and 0x4000 are dropped.
     * lastNode becomes the nearest clear node to the current pos. State 1 makes the unit active,
     * but advanceUnit does nothing with it until a caller sets a real state.
     */
    public void initUnit(Unit unit) {
        resetUnit(unit);
        linkUnitToTile(unit, null);
        unit.lastNode = null;
        unit.nextInCell = null;
        unit.flags = 0x110;
        unit.range = 92160;
        unit.lastNode = findPath(unit.pos, null);
        unit.state = 1;
    }

    /**
     * Called on arrival. The reached node becomes lastNode, and a random neighbour other than the
     * node just left becomes nextNode, so units only reverse at dead ends. Before any next node
     * exists, any neighbour of lastNode may be picked.
     */
    public void chooseTile(Unit unit) {
        Tile tile = null;
        if (unit.nextNode != null) {
            tile = pickNeighbor(unit.nextNode, unit.lastNode);
            unit.lastNode = unit.nextNode;
        } else {
            tile = pickNeighbor(unit.lastNode, null);
        }
        linkUnitToTile(unit, tile);
    }

    /**
     * Steers toward car carIndex by taking the neighbour in directionOf(car position minus unit
     * position) when that neighbour exists. Otherwise the highest-numbered neighbour other than
     * reverse (the way back to the previous node) wins, and reverse is kept only when no other
     * neighbour exists. Example: neighbours at 0 and 2, car to the right, coming from 2 gives 0.
     * With carIndex 8 or more, or no car there, best stays null and the unit stays at the node it
     * reached.
     */
    public void faceUnit(Unit unit, int carIndex) {
        SpawnPoint car = null;
        Tile best = null;
        Tile[] neighbors = null;
        int[] tilePos = scratchTile;
        int[] diff = scratchDiff;
        if (carIndex < 8) {
            car = battle.cars[carIndex];
            if (car != null) {
                if (unit.nextNode != null) {
                    neighbors = unit.nextNode.neighbors;
                } else {
                    neighbors = unit.lastNode.neighbors;
                }
                tilePos[0] = car.pos[0];
                tilePos[1] = car.pos[1];
                Vec2.subtract(diff, tilePos, unit.pos);
                int targetDir = directionOf(diff);
                int reverse = directionBetween(unit.nextNode, unit.lastNode);
                int i;
                for (i = 0; i < 4; i++) {
                    Tile candidate = neighbors[i];
                    if (candidate != null) {
                        if (i == targetDir) {
                            best = candidate;
                            break;
                        }
                        if (best == null) {
                            best = candidate;
                        } else if (i != reverse) {
                            best = candidate;
                        }
                    }
                }
            }
        }
        if (unit.nextNode != null) {
            unit.lastNode = unit.nextNode;
        }
        linkUnitToTile(unit, best);
    }

    /**
     * Steers away from car carIndex, preferring the neighbour opposite the car's direction.
     * Otherwise, after the first neighbour found, a later one replaces best if it is neither
     * toward the car nor reverse, or if it is reverse while best is the toward-car neighbour.
     * Example: neighbours at 1 and 2, car to the right (targetDir 1), reverse 2: best first
     * becomes 1, then 2 replaces it, so turning back beats driving at the car. State 3 calls this
     * with car 0.
     */
    public void turnUnit(Unit unit, int carIndex) {
        SpawnPoint car = null;
        Tile best = null;
        Tile[] neighbors = null;
        int[] tilePos = scratchTile;
        int[] diff = scratchDiff;
        if (carIndex < 8) {
            car = battle.cars[carIndex];
            if (car != null) {
                if (unit.nextNode != null) {
                    neighbors = unit.nextNode.neighbors;
                } else {
                    neighbors = unit.lastNode.neighbors;
                }
                tilePos[0] = car.pos[0];
                tilePos[1] = car.pos[1];
                Vec2.subtract(diff, tilePos, unit.pos);
                int targetDir = directionOf(diff);
                int oppositeTarget = oppositeDirection(targetDir);
                int reverse = directionBetween(unit.nextNode, unit.lastNode);
                int i;
                for (i = 0; i < 4; i++) {
                    Tile candidate = neighbors[i];
                    if (candidate != null) {
                        if (i == oppositeTarget) {
                            best = candidate;
                            break;
                        }
                        if (best == null) {
                            best = candidate;
                        } else if (i != targetDir) {
                            if (i != reverse) {
                                best = candidate;
                            } else if (best == neighbors[targetDir]) {
                                best = candidate;
                            }
                        }
                    }
                }
            }
        }
        if (unit.nextNode != null) {
            unit.lastNode = unit.nextNode;
        }
        linkUnitToTile(unit, best);
    }

    /**
     * Dispatches on state. Neighbour choice happens only when 0x1000 marks arrival, while moveUnit
     * refreshes the target every tick. States 2 and 4 pick random neighbours, 3 turns away from
     * car 0, 5 and 6 head for car targetIndex, and 7 turns away from it. Other states, and states
     * 5 and 6 while flag 2 is set, do nothing, so target and flags stay as they were.
     */
    public void advanceUnit(Unit unit, int dt) {
        switch (unit.state) {
        case 2:
        case 4:
            if ((unit.flags & 0x1000) != 0) {
                chooseTile(unit);
            }
            moveUnit(unit, dt);
            break;
        case 3:
            if ((unit.flags & 0x1000) != 0) {
                turnUnit(unit, 0);
            }
            moveUnit(unit, dt);
            break;
        case 5:
        case 6:
            if ((unit.flags & 2) != 0) {
                break;
            }
            if ((unit.flags & 0x1000) != 0) {
                faceUnit(unit, unit.targetIndex);
            }
            moveUnit(unit, dt);
            break;
        case 7:
            if ((unit.flags & 0x1000) != 0) {
                turnUnit(unit, unit.targetIndex);
            }
            moveUnit(unit, dt);
            break;
        default:
            break;
        }
    }

    // world positions carry 10 fractional bits
    public void worldToTile(int[] pos, int[] tilePos) {
        int[] out = scratchScreen;
        // Shifting right by 10 drops the fraction before the layer-0 lookup, e.g. x 37888 becomes
        // 37.
        battle.track.worldToCell(0, pos[0] >> 10, pos[1] >> 10, out);
        tilePos[0] = out[2];
        tilePos[1] = out[3];
    }

    public void tileToWorld(int[] tilePos, int[] pos) {
        int[] out = scratchScreen;
        battle.track.cellToWorld(0, tilePos[0], tilePos[1], out);
        // The cell's world origin comes back in whole units and is shifted up by 10, so the
        // fraction is zero, e.g. 37 becomes 37888.
        pos[0] = out[0] << 10;
        pos[1] = out[1] << 10;
    }

    // directions are 0..3; 4 means none
    public int oppositeDirection(int dir) {
        if (dir >= 4 || dir < 0) {
            return 4;
        }
        // Adding 2 mod 4 pairs 0 with 2 and 1 with 3, the same pairs linkNodesXAxis and
        // linkNodesYAxis use for the two ends of a link.
        return (dir + 2) % 4;
    }

    /**
     * Maps a vector to its dominant axis using the slot numbers of Tile.neighbors; ties and the
     * zero vector fall to the y test. Example: (5,-5) gives 0, (6,-5) gives 1 and (0,0) gives 0.
     */
    public int directionOf(int[] diff) {
        if (Math.abs(diff[0]) > Math.abs(diff[1])) {
            if (diff[0] > 0) {
                return 1;
            }
            return 3;
        }
        if (diff[1] > 0) {
            return 2;
        }
        return 0;
    }

    /**
     * dt here is a duration: computeStep returns a zero step until tickTotal reaches the stored
     * tickTotal + dt. Units in states 5 and 7 never pause.
     */
    public void scheduleTimer(Unit unit, int dt) {
        if (unit.state == 5 || unit.state == 7) {
            return;
        }
        unit.waitUntil = dt + battle.tickTotal;
    }

    /**
     * Used for slots 0 and 1 only; unit.id minus 3 is the slot index, 0 or 1, passed with AI
     * command 3.
     */
    public void processUnit(Unit unit, int dt) {
        if ((unit.flags & 0x100) != 0) {
            advanceUnit(unit, dt);
        }
        if ((unit.flags & 0x10) != 0) {
            battle.applyAiCommand(3, dt, true, unit.id, unit.id - 3);
        }
    }

    /**
     * Handles traffic slots 2 to 4. A unit whose cell leaves the outer view rectangle is
     * unregistered with command 4, removed from trafficCount and freed. toSlot turns ids 5 to 7
     * into 0 to 2.
     */
    public void updateUnitStatus(Unit unit, int dt) {
        if (!isInView(unit)) {
            battle.applyCommand(4, dt, false, unit.id, toSlot(unit.id));
            battle.trafficCount -= 1;
            resetUnit(unit);
            return;
        }
        if ((unit.flags & 0x100) != 0) {
            advanceUnit(unit, dt);
        }
        if ((unit.flags & 0x10) != 0) {
            battle.applyCommand(3, dt, true, unit.id, toSlot(unit.id));
        }
    }

    /**
     * Nothing spawns before tickTotal reaches 7000, when slots 2 to 4 are all busy, when no band
     * node lies far enough from every unit, or when all weights are zero. The first free slot
     * found is used.
     */
    public void spawnUnit(int dt) {
        if (battle.tickTotal < 7000) {
            return;
        }
        Unit unit = null;
        for (int i = 0; i < 3; i++) {
            if (battle.units[i + 2].state == 0) {
                unit = battle.units[i + 2];
                break;
            }
        }
        if (unit == null) {
            return;
        }
        Tile tile = pickBestCandidate();
        if (tile == null) {
            return;
        }
        if (battle.weightTotal <= 0) {
            return;
        }
        // weighted pick of the unit type from the three counters
        int pick = MissionController.randomInt(battle.weightTotal);
        // Draws below the combined count: values under type2Weight give type 2, the next type3Weight
        // values type 3, the rest type 4. Example: counts 2,1,3 give 2 with 2/6 chance.
        int rand = pick - battle.type2Weight;
        int type;
        if (rand < 0) {
            type = 2;
        } else {
            rand -= battle.type3Weight;
            if (rand < 0) {
                type = 3;
            } else {
                type = 4;
            }
        }
        // initUnit has to come first because it sets state 1, which would otherwise overwrite the
        // type; the unit is then placed on the spawn node.
        initUnit(unit);
        unit.state = type;
        moveUnitToTile(unit, tile);
        int slot = toSlot(unit.id);
        boolean ok = battle.applyCommand(1, dt, false, unit.id, slot);
        if (ok) {
            ok = battle.applyCommand(2, dt, false, unit.id, slot);
        }
        // Only a fully registered spawn counts toward trafficCount; failure frees the slot.
        if (ok) {
            battle.trafficCount += 1;
        } else {
            unit.state = 0;
        }
    }

    /**
     * Assigns ids 3 to 7 to slots 0 to 4; findUnit, toSlot, toUnitIndex and node ownerId all rely
     * on this offset. A trafficLimit of 0 blocks spawning until setUnitLimit is called.
     */
    public void resetUnits() {
        for (int i = 0; i < 5; i++) {
            Unit unit = battle.units[i];
            unit.id = 3 + i;
            resetUnit(unit);
        }
        battle.trafficCount = 0;
        battle.trafficLimit = 0;
    }

    public void setMode(int mode) {
        // laneMode 1 and 2 put the lane on opposite sides in offsetByDirection; any other value
        // means no lane offset.
        battle.laneMode = mode;
    }

    /**
     * A free slot is first set up from its current position. Forcing 0x1000 makes the next
     * advanceUnit choose a node for the new state straight away.
     */
    public void setUnitState(int unitIndex, int state) {
        Unit unit = battle.units[unitIndex];
        if (unit.state == 0) {
            initUnit(unit);
        }
        unit.state = state;
        unit.flags |= 0x1000;
    }

    public void setUnitPositionByIndex(int unitIndex, int[] pos) {
        setUnitPosition(battle.units[unitIndex], pos);
    }

    public void onUnitEvent(int unitIndex, int event) {
    }

    public void setUnitVector(int unitIndex, int[] vec) {
        storeUnitVector(battle.units[unitIndex], vec);
    }

    public void setUnitDelay(int unitIndex, int delay) {
        // The value is stored as targetIndex, the car index advanceUnit passes to faceUnit and
        // turnUnit in states 5, 6 and 7; 8 or more means no car.
        battle.units[unitIndex].targetIndex = delay;
    }

    public void setUnitLimit(int limit) {
        battle.trafficLimit = limit;
    }

    /**
     * Negative values become zero, and weightTotal always stays the sum of the three so spawnUnit's
     * weights add up.
     */
    public void setCounter(int kind, int value) {
        if (value < 0) {
            value = 0;
        }
        // Kinds other than 2, 3 and 4 change nothing except recomputing the total.
        switch (kind) {
        case 2: battle.type2Weight = value; break;
        case 3: battle.type3Weight = value; break;
        case 4: battle.type4Weight = value; break;
        default: break;
        }
        battle.weightTotal = battle.type2Weight + battle.type3Weight + battle.type4Weight;
    }

    /**
     * playerIndex 0 to 2 addresses traffic slots 2 to 4.
     */
    public void setPlayerPosition(int playerIndex, int[] pos) {
        setUnitPosition(battle.units[playerIndex + 2], pos);
    }

    public void setPlayerVector(int playerIndex, int[] vec) {
        storeUnitVector(battle.units[playerIndex + 2], vec);
    }

    /**
     * Same teardown as updateUnitStatus; the isActive check stops trafficCount dropping a second
     * time for a slot already freed.
     */
    public void removePlayer(int playerIndex) {
        Unit unit = battle.units[playerIndex + 2];
        if (isActive(unit)) {
            battle.applyCommand(4, 0, false, unit.id, toSlot(unit.id));
            battle.trafficCount--;
            resetUnit(unit);
        }
    }

    public void getPlayerPosition(int playerIndex, int[] pos) {
        Unit unit = battle.units[playerIndex + 2];
        pos[0] = unit.pos[0];
        pos[1] = unit.pos[1];
    }

    public void evaluatePlayer(int playerIndex, boolean[] out) {
        evaluateUnit(battle.units[playerIndex + 2], out);
    }

    /**
     * For AI slots: unregisters the unit with AI command 4 using the slot index and frees the
     * slot; trafficCount is not touched.
     */
    public void cancelUnit(int unitIndex) {
        Unit unit = battle.units[unitIndex];
        if (isActive(unit)) {
            battle.applyAiCommand(4, 0, false, unit.id, unitIndex);
            resetUnit(unit);
        }
    }

    /**
     * Re-anchors the unit on the nearest clear node to its position, and lastNode takes the result
     * even when it is null. On success, flag 2 is cleared so states 5 and 6 move again, nextNode
     * is emptied, and 0x100 lets advanceUnit run. Returns whether a node was found.
     */
    public boolean assignTarget(int unitIndex) {
        Unit unit = battle.units[unitIndex];
        Tile exclude = null;
        int result = 0;
        Tile next = null;
        next = findPath(getPosition(unit), exclude);
        unit.lastNode = next;
        if (next != null) {
            unit.flags &= ~0x2;
            unit.lastNode = next;
            linkUnitToTile(unit, exclude);
            unit.flags &= ~0x1000;
            unit.flags |= 0x100;
            result = 1;
        }
        return result != 0;
    }

    public void disablePlayerAction(int playerIndex) {
        battle.units[playerIndex + 2].flags &= ~0x100;
    }

    public void enablePlayerAction(int playerIndex) {
        battle.units[playerIndex + 2].flags |= 0x100;
    }

    /**
     * 5 + index is the id of traffic slot index; e.g. 0 gives 5, the id of units[2].
     */
    public int enemyIndex(int index) {
        return 5 + index;
    }

    public void evaluateUnitAt(int unitIndex, boolean[] out) {
        evaluateUnit(battle.units[unitIndex], out);
    }

    public void clearUnitAction(int unitIndex) {
        battle.units[unitIndex].flags &= ~0x100;
    }

    /**
     * 3 + slot is the id of units[slot], the inverse of findUnit's id minus 3.
     */
    public int toUnitIndex(int slot) {
        return 3 + slot;
    }

    /**
     * Maps traffic ids 5 to 7 to command slots 0 to 2 and any other id to -1; e.g. 4 gives -1 and
     * 7 gives 2.
     */
    public int toSlot(int unitIndex) {
        int slot = unitIndex - 5;
        if (slot < 0) {
            return -1;
        }
        if (slot >= 3) {
            return -1;
        }
        return slot;
    }

    public void getUnitPosition(int unitIndex, int[] pos) {
        Unit unit = battle.units[unitIndex];
        pos[0] = unit.pos[0];
        pos[1] = unit.pos[1];
    }

    /**
     * Takes a unit id (3 to 7), not an array index, and returns null for any other id.
     */
    public Unit findUnit(int unitIndex) {
        Unit unit = null;
        int i = unitIndex - 3;
        if (i >= 0 && i < 5) {
            unit = battle.units[i];
        }
        return unit;
    }

    /**
     * Takes two unit ids. Each unit found that is not in state 5 or 7 is made to wait: 3000 when
     * its flag 1 is clear, 2000 when it is set. Damage needs both units present and neither in
     * state 6. It comes from the first unit with flag 1 clear, a before b, passing that unit's
     * target. Example: a from slot 0 (flag 1 set by initBattle) and b as traffic (flags 0x110)
     * give applyDamage(bIndex, aIndex, ...).
     */
    public void resolveContact(int tick, int aIndex, int bIndex) {
        Unit a = findUnit(aIndex);
        Unit b = findUnit(bIndex);
        boolean solidA = false;
        boolean solidB = false;
        if (a != null) {
            solidA = (a.flags & 1) == 0;
            if (a.state != 5 && a.state != 7) {
                scheduleTimer(a, solidA ? 3000 : 2000);
            }
        }
        if (b != null) {
            solidB = (b.flags & 1) == 0;
            if (b.state != 5 && b.state != 7) {
                scheduleTimer(b, solidB ? 3000 : 2000);
            }
        }
        if (a == null || b == null) {
            return;
        }
        if (a.state == 6 || b.state == 6) {
            return;
        }
        if (solidA) {
            battle.applyDamage(aIndex, bIndex, 2, a.target, 50, false);
        } else if (solidB) {
            battle.applyDamage(bIndex, aIndex, 2, b.target, 50, false);
        }
    }

    /**
     * Rotates vec toward the unit's target by the angle angleBetween reports, capped at 115 either
     * way per call. Example: raw -200 gives -115, while raw 60 stays 60. Unknown ids leave vec
     * unchanged.
     */
    public void turnTowardTarget(int tick, int unitIndex, int[] vec) {
        Unit unit = findUnit(unitIndex);
        if (unit != null) {
            int[] vel = scratchVel;
            Vec2.subtract(vel, unit.target, unit.pos);
            int raw = Vec2.angleBetween(vec, vel);
            int mag = Math.abs(raw);
            int sign = raw == mag ? 1 : -1;
            int clamped = raw;
            if (mag > 115) {
                clamped = 115 * sign;
            }
            Vec2.rotate(vec, vec, clamped);
        }
    }

    /**
     * dir stays 4, so out receives the chosen spawn node's world position with no lane offset and
     * dirOut[0] is 4. The return value says whether any node qualified.
     */
    public boolean findTargetTile(int[] from, int[] out, int[] dirOut) {
        Tile target = null;
        int dir = 4;
        target = pickBestCandidate();
        if (target != null) {
            offsetByDirection(target, dir, out);
        }
        dirOut[0] = dir;
        return target != null;
    }

    /**
     * Centres both rectangles on the cell under the middle of the view: inner is ±6 by ±8 cells,
     * outer ±10 by ±12. Example: centre cell (20,30) gives inner 14..26 by 22..38 and outer 10..30
     * by 18..42.
     */
    public void updateViewBounds(int elapsed) {
        TrackPhysics track = battle.track;
        int startX = track.originX;
        int startY = track.originY;
        int[] screenBuf = scratchScreen;
        track.worldToCell(0, startX + track.viewWidth / 2, startY + track.viewHeight / 2, screenBuf);
        battle.innerMin[0] = screenBuf[2] - 6;
        battle.innerMin[1] = screenBuf[3] - 8;
        battle.innerMax[0] = screenBuf[2] + 6;
        battle.innerMax[1] = screenBuf[3] + 8;
        battle.outerMin[0] = screenBuf[2] - 10;
        battle.outerMin[1] = screenBuf[3] - 12;
        battle.outerMax[0] = screenBuf[2] + 10;
        battle.outerMax[1] = screenBuf[3] + 12;
    }

    /**
     * With outer true, a cell passes anywhere in the outer rectangle, bounds inclusive. With outer
     * false it must be in the outer rectangle but outside the inner one, the band used for spawn
     * nodes. With centre (20,30) as above and outer false, (28,30) passes and (20,30) fails.
     */
    public boolean isInsideView(int[] pos, boolean outer) {
        int inOuter = 0;
        int inInner = 0;
        if (pos[0] >= battle.outerMin[0] && pos[0] <= battle.outerMax[0] && pos[1] >= battle.outerMin[1] && pos[1] <= battle.outerMax[1]) {
            inOuter = 1;
            if (!outer && pos[0] >= battle.innerMin[0] && pos[0] <= battle.innerMax[0] && pos[1] >= battle.innerMin[1] && pos[1] <= battle.innerMax[1]) {
                inInner = 1;
            }
        }
        boolean inside = false;
        if (inOuter != 0 && inInner == 0) {
            inside = true;
        }
        return inside;
    }

    /**
     * Adds a band node along with its distance to the nearest active unit. The return value turns
     * true once four are held, which ends scanNodes(1, true) after the fourth.
     */
    public boolean addCandidate(Tile tile) {
        int[] worldPos = scratchVel;
        if (tile != null && isInsideView(tile.cell, false)) {
            battle.candidates[battle.candidateCount] = tile;
            getTileWorldPos(tile, worldPos);
            battle.candidateDistances[battle.candidateCount] = nearestUnitDistance(worldPos);
            battle.candidateCount++;
        }
        return battle.candidateCount == 4;
    }

    /**
     * Looks only at the first four band nodes in nodes order and keeps the one farthest from its
     * nearest active unit, the earliest on ties. That distance must exceed 102400, else the result
     * is null. With no active unit every distance is 1024000, so the first band node wins.
     */
    public Tile pickBestCandidate() {
        Tile best = null;
        battle.candidateCount = 0;
        scanNodes(1, true);
        if (battle.candidateCount <= 0) {
            return best;
        }
        int bestIndex = 0;
        for (int i = 0; i < battle.candidateCount; i++) {
            if (battle.candidateDistances[i] > battle.candidateDistances[bestIndex]) {
                bestIndex = i;
            }
        }
        if (battle.candidateDistances[bestIndex] > 102400) {
            best = battle.candidates[bestIndex];
        }
        return best;
    }

    public void onEnterNode(Tile tile, Unit ignored) {
    }

    public void onLeaveNode(Tile tile, Unit unit) {
    }

    /**
     * Converts the node's cell to world, then subtracts layer-0 info[5] from x and info[4] from y,
     * each shifted up 10 bits. Each subtraction is skipped when tile flag 0x10 (for x) or 0x20
     * (for y) is set.
     */
    public void getTileWorldPos(Tile tile, int[] pos) {
        tileToWorld(tile.cell, pos);
        int[] viewport = battle.track.getLayerInfo(0);
        if ((tile.flags & 0x10) == 0) {
            pos[0] -= viewport[5] << 10;
        }
        if ((tile.flags & 0x20) == 0) {
            pos[1] -= viewport[4] << 10;
        }
    }

    /**
     * Lane offset of 13 cells to one side of the heading; laneMode 1 and 2 use opposite sides,
     * other modes none.
     */
    public void offsetByDirection(Tile tile, int dir, int[] pos) {
        int[] offset = scratchOffset;
        int offsetMagnitude = 0;
        switch (battle.laneMode) {
        case 1: offsetMagnitude = -13312; break;
        case 2: offsetMagnitude = 13312; break;
        default: break;
        }
        getTileWorldPos(tile, pos);
        offset[0] = 0;
        offset[1] = 0;
        // The offset runs across the heading: headings 0 and 2 shift x, 1 and 3 shift y, with
        // opposite signs for opposite headings. Example: laneMode 2 and heading 2 give x minus
        // 13312; dir 4 adds nothing.
        switch (dir) {
        case 0: offset[0] = offsetMagnitude; break;
        case 1: offset[1] = offsetMagnitude; break;
        case 2: offset[0] = -offsetMagnitude; break;
        case 3: offset[1] = -offsetMagnitude; break;
        default: break;
        }
        Vec2.add(pos, pos, offset);
    }

    /**
     * Before nextNode is replaced, the old next node records this unit as owner (ownerId and flag
     * 0x4000). getUnitAtNode can then report the unit as holding that node until it moves away.
     */
    public void linkUnitToTile(Unit unit, Tile tile) {
        if (unit.nextNode != null) {
            onEnterNode(unit.nextNode, unit);
            setNodeOccupant(unit.nextNode, unit);
        }
        unit.nextNode = tile;
        if (tile != null) {
            onLeaveNode(tile, unit);
        }
    }

    /**
     * Produces the AI's four presses by comparing the current velocity with computeStep's wanted
     * step. Steering and throttle each keep an accumulator: large errors jump it to ±200, smaller
     * ones add ±100 or ±20 per call, and near-zero angles halve it. A press fires when the
     * accumulator reaches ±200, which then takes 200 back, so small steady errors give spaced
     * taps. Example: angle -20 adds 100 per call, so turnLeft fires every second call.
     */
    public void evaluateUnit(Unit unit, boolean[] presses) {
        boolean turnLeft = false;
        boolean turnRight = false;
        boolean speedUp = false;
        boolean speedDown = false;
        int[] forward = scratchTile;
        int[] toTarget = scratchDiff;
        loadUnitVector(unit, forward);
        int forwardLen = Vec2.length(forward);
        computeStep(unit, toTarget);
        int targetLen = Vec2.length(toTarget);
        int turning = 0;
        int angle = Vec2.angleBetween(forward, toTarget);
        // Angles below -180 or above 180 leave turnAccum unchanged.
        if (angle >= -180) {
            if (angle < -28) {
                unit.turnAccum = 200;
            } else if (angle < -16) {
                unit.turnAccum += 100;
            } else if (angle < -8) {
                unit.turnAccum += 20;
            } else if (angle < 8) {
                unit.turnAccum >>= 1;
            } else if (angle < 16) {
                unit.turnAccum -= 20;
            } else if (angle < 28) {
                unit.turnAccum -= 100;
            } else if (angle <= 180) {
                unit.turnAccum = -200;
            }
        }
        // Between ±100 and ±200 the unit counts as turning without a press, which caps the wanted
        // speed at 2048; flag 0x1000 or 0x2000 caps it at 4096.
        if (unit.turnAccum > 100) {
            turning = 1;
            if (unit.turnAccum >= 200) {
                turnLeft = true;
                unit.turnAccum -= 200;
            }
        } else if (unit.turnAccum < -100) {
            turning = 1;
            if (unit.turnAccum <= -200) {
                turnRight = true;
                unit.turnAccum += 200;
            }
        }
        if (turning != 0 && targetLen > 2048) {
            targetLen = 2048;
        }
        if ((unit.flags & 0x3000) != 0 && targetLen > 4096) {
            targetLen = 4096;
        }
        // Throttle bands use wanted speed minus current speed: below -1024 subtracts 200,
        // -1024..-513 subtracts 50, -512..249 leaves it, 250..499 adds 50, and 500 or more adds
        // 200. A wanted speed under 10 forces -200. Example: current 3000 and wanted 4096 give
        // 1096, so speedUp fires at once if throttleAccum was 0.
        int diffLen = targetLen - forwardLen;
        if (targetLen < 10) {
            unit.throttleAccum = -200;
        } else if (diffLen < -1024) {
            unit.throttleAccum -= 200;
        } else if (diffLen < -512) {
            unit.throttleAccum -= 50;
        } else if (diffLen >= 250) {
            if (diffLen < 500) {
                unit.throttleAccum += 50;
            } else {
                unit.throttleAccum += 200;
            }
        }
        if (unit.throttleAccum > 100) {
            if (unit.throttleAccum >= 200) {
                speedUp = true;
                unit.throttleAccum -= 200;
            }
        } else if (unit.throttleAccum < -100) {
            if (unit.throttleAccum <= -200) {
                speedDown = true;
                unit.throttleAccum += 200;
            }
        }
        // No steering when the unit should stop, below speed 1024, or below 2048 while braking.
        if (targetLen < 10) {
            turnLeft = false;
            turnRight = false;
        } else if (forwardLen < 2048) {
            if (speedDown || forwardLen < 1024) {
                turnLeft = false;
                turnRight = false;
            }
        }
        // Fifteen consecutive calls with speedUp send applyDamage(unit.id, 8, ...) and restart the
        // count; any call without speedUp resets it.
        if (speedUp) {
            unit.boostTicks += 1;
            if (unit.boostTicks >= 15) {
                unit.boostTicks = 0;
                battle.applyDamage(unit.id, 8, 2, unit.target, 100, false);
            }
        } else {
            unit.boostTicks = 0;
        }
        // Order in presses: turn left, turn right, speed up, speed down.
        presses[0] = turnLeft;
        presses[1] = turnRight;
        presses[2] = speedUp;
        presses[3] = speedDown;
    }

    /**
     * Returns the closest other unit ahead of this one on its next node, measured in Manhattan
     * units and below maxRange, and stores it as followTarget; computeStep stops the unit while
     * one exists.
     */
    public Unit findNearestNeighbor(Unit unit, int maxRange) {
        Unit best = null;
        int bestDist = maxRange;
        int[] center = scratchDist;
        Tile tile = unit.nextNode;
        if (tile != null) {
            Unit cached = null;
            // While approaching (0x2000), the node's recorded owner is used directly, without the
            // maxRange test or the occupant scan.
            if ((unit.flags & 0x2000) != 0) {
                cached = getUnitAtNode(tile);
                if (cached != null && cached != unit) {
                    best = cached;
                } else {
                    cached = null;
                }
            }
            // Otherwise only occupants at least as close to the node as this unit count, and the
            // one nearest this unit within maxRange wins. Example: this unit is 30000 from the
            // node; a neighbour 20000 from the node and 12000 from this unit is taken.
            if (cached == null) {
                getTileWorldPos(tile, center);
                int selfDist = unitDistanceTo(unit, center);
                for (Unit neighbor = tile.occupants; neighbor != null; neighbor = neighbor.nextInCell) {
                    if (neighbor != unit) {
                        int tileDist = unitDistanceTo(neighbor, center);
                        if (tileDist <= selfDist) {
                            int dist = unitDistanceTo(unit, neighbor.pos);
                            if (dist < bestDist) {
                                bestDist = dist;
                                best = neighbor;
                            }
                        }
                    }
                }
            }
        }
        // drop a target whose follow chain leads back to this unit
        Unit cycle = best;
        // Example: if best is B and B.followTarget is this unit, best becomes null, so the two
        // units do not wait on each other.
        while (cycle != null) {
            if (cycle == unit) {
                best = null;
                break;
            }
            cycle = cycle.followTarget;
        }
        unit.followTarget = best;
        return best;
    }

    /**
     * Sum of absolute differences, used for world positions and cell indices alike.
     */
    public int manhattanDistance(int[] a, int[] b) {
        return (Math.abs(a[0] - b[0])
                + Math.abs(a[1] - b[1]));
    }

    public int unitDistanceTo(Unit unit, int[] target) {
        return manhattanDistance(unit.pos, target);
    }

    /**
     * Scans all five slots; 1024000 comes back when no active unit is nearer.
     */
    public int nearestUnitDistance(int[] pos) {
        Unit best = null;
        int bestDist = 1024000;
        for (int i = 0; i < 5; i++) {
            Unit unit = battle.units[i];
            if (isActive(unit)) {
                int dist = unitDistanceTo(unit, pos);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = unit;
                }
            }
        }
        return bestDist;
    }

    /**
     * State 0 is the only inactive value.
     */
    public boolean isActive(Unit unit) {
        boolean active = false;
        if (unit != null && unit.state != 0) {
            active = true;
        }
        return active;
    }

    /**
     * Uses the outer rectangle only, so a unit stays in view across the whole outer area.
     */
    public boolean isInView(Unit unit) {
        return isInsideView(unit.cell, true);
    }

    /**
     * Grid size comes from layer-0 info as integer ratios: gridEndX is info[1] / info[3] and
     * gridEndY is info[0] / info[2].
     */
    public void initGrid() {
        int[] tileSize = battle.track.getLayerInfo(0);
        viewport = tileSize;
        gridStartX = 0;
        gridStartY = 0;
        gridEndX = tileSize[1] / tileSize[3];
        gridEndY = tileSize[0] / tileSize[2];
    }

    /**
     * velocity holds the supplied vector that evaluateUnit compares with the wanted step.
     */
    public void storeUnitVector(Unit unit, int[] vec) {
        unit.velocity[0] = vec[0];
        unit.velocity[1] = vec[1];
    }

    public void loadUnitVector(Unit unit, int[] out) {
        out[0] = unit.velocity[0];
        out[1] = unit.velocity[1];
    }

    /**
     * Writes the wanted velocity into result. It is zero while the unit waits on waitUntil, while
     * it follows another unit within 102400 (except in states 5 and 7), or within 2048 of its
     * target. Otherwise the direction to the target is normalised and scaled: 4096 within 10240 of
     * the target and 7168 beyond, or 3072 and 5120 for state 6 when the mission mode is 4.
     */
    public void computeStep(Unit unit, int[] result) {
        int[] diff = scratchSpeed;
        result[0] = 0;
        result[1] = 0;
        if (battle.tickTotal < unit.waitUntil) {
            return;
        }
        if (unit.state != 5) {
            if (unit.state != 7) {
                if (findNearestNeighbor(unit, 102400) != null) {
                    return;
                }
            }
        }
        Vec2.subtract(diff, unit.target, unit.pos);
        int dist = 0;
        try {
            // If length throws, dist stays 0 and the step is zero.
            dist = Vec2.length(diff);
        } catch (Exception ignored) {
        }
        if (dist < 2048) {
            Vec2.clear(result);
            return;
        }
        Vec2.normalize(diff, diff, dist);
        if (unit.state == 6 && battle.mission.mode == 4) {
            if (dist < 10240) {
                Vec2.scale(result, diff, 3072);
            } else {
                Vec2.scale(result, diff, 5120);
            }
            return;
        }
        if (dist < 10240) {
            Vec2.scale(result, diff, 4096);
        } else {
            Vec2.scale(result, diff, 7168);
        }
    }

    /**
     * Builds the graph in three passes over the layer grid: every tile with flag 0x40 becomes a
     * node, then each row and each column links consecutive nodes. A tile between two nodes with
     * either of the two low flag bits set breaks the link, while tiles without data are skipped.
     * Example row: nodes at x 2 and 5 with a plain tile at 3 are linked, but a flag-1 tile at 4
     * keeps them apart.
     */
    public void buildNodeGraph() {
        // nodeCount is the live node count in nodes; zeroing it discards any earlier graph.
        battle.nodeCount = 0;
        int[] link = scratchScreen;
        initGrid();
        for (int gy = gridStartY; gy < gridEndY; gy++) {
            for (int gx = gridStartX; gx < gridEndX; gx++) {
                // cellToWorld writes the cell's world position into link, which is then passed to
                // getTileData.
                battle.track.cellToWorld(0, gx, gy, link);
                short[] data = battle.track.getTileData(link, null);
                if (data != null) {
                    // The flags are the low byte of entry 10.
                    int flags = data[10] & 0xFF;
                    if ((flags & 0x40) != 0) {
                        addNode((byte)flags, gx, gy);
                    }
                }
            }
        }
        for (int gy = gridStartY; gy < gridEndY; gy++) {
            int lastIndex = -1;
            for (int gx = gridStartX; gx < gridEndX; gx++) {
                battle.track.cellToWorld(0, gx, gy, link);
                short[] data = battle.track.getTileData(link, null);
                if (data == null) {
                    continue;
                }
                int flags = data[10] & 0xFF;
                if ((flags & 0x40) != 0) {
                    int index = findNodeIndex((byte)flags, gx, gy);
                    if (lastIndex != -1) {
                        linkNodesXAxis((byte)flags, lastIndex, index);
                    }
                    lastIndex = index;
                } else if ((flags & 0x03) != 0) {
                    lastIndex = -1;
                }
            }
        }
        for (int gx = gridStartX; gx < gridEndX; gx++) {
            int lastIndex = -1;
            for (int gy = gridStartY; gy < gridEndY; gy++) {
                battle.track.cellToWorld(0, gx, gy, link);
                short[] data = battle.track.getTileData(link, null);
                if (data == null) {
                    continue;
                }
                int flags = data[10] & 0xFF;
                if ((flags & 0x40) != 0) {
                    int index = findNodeIndex((byte)flags, gx, gy);
                    if (lastIndex != -1) {
                        linkNodesYAxis((byte)flags, lastIndex, index);
                    }
                    lastIndex = index;
                } else if ((flags & 0x03) != 0) {
                    lastIndex = -1;
                }
            }
        }
    }

    /**
     * Returns the neighbour slot of fromTile that holds toTile, or 4 when either tile is null or
     * they are not directly linked.
     */
    public int directionBetween(Tile fromTile, Tile toTile) {
        if (fromTile == null || toTile == null) {
            return 4;
        }
        for (int i = 0; i < 4; i++) {
            if (fromTile.neighbors[i] == toTile) {
                return i;
            }
        }
        return 4;
    }

    /**
     * ownerId 8 means no owner. A recorded owner is dropped and 8 written back when it is
     * inactive, lacks flag 0x4000, or is more than 56320 from the node; e.g. an owner 60000 away
     * is cleared.
     */
    public Unit getUnitAtNode(Tile tile) {
        Unit unit = null;
        int[] worldPos = scratchVel;
        if (tile.ownerId != 8) {
            // Unit ids run 3..7, so id minus 3 is the units index.
            unit = battle.units[tile.ownerId - 3];
            if (!isActive(unit)) {
                tile.ownerId = 8;
                unit = null;
            } else if ((unit.flags & 0x4000) == 0) {
                tile.ownerId = 8;
                unit = null;
            } else {
                getTileWorldPos(tile, worldPos);
                if (unitDistanceTo(unit, worldPos) > 56320) {
                    tile.ownerId = 8;
                    unit = null;
                }
            }
        }
        return unit;
    }

    /**
     * Stores the id (3 to 7) as a byte and sets 0x4000 on the unit; a null unit clears the node to
     * 8.
     */
    public void setNodeOccupant(Tile tile, Unit unit) {
        if (unit != null) {
            tile.ownerId = (byte)unit.id;
            unit.flags |= 0x4000;
        } else {
            tile.ownerId = 8;
        }
    }

    /**
     * Points farthestSlot at the slot offerCandidate replaces next: the first empty slot, else the
     * filled slot with the largest distance, earliest on ties. Example: distances 5, 9, 9, 3, 7, 2
     * give slot 1.
     */
    public void updateFarthestSlot() {
        battle.farthestSlot = 0;
        for (int i = 0; i < 6; i++) {
            if (battle.closestNodes[i] == null) {
                battle.farthestSlot = i;
                return;
            }
            if (battle.closestDistances[i] > battle.closestDistances[battle.farthestSlot]) {
                battle.farthestSlot = i;
            }
        }
    }

    /**
     * The search origin is the cell under origin. All six slots start empty at 32767, so the first
     * six offers fill slots 0 to 5 in order.
     */
    public void initCandidateList(int[] origin) {
        worldToTile(origin, battle.searchCell);
        for (int i = 0; i < 6; i++) {
            battle.closestNodes[i] = null;
            battle.closestDistances[i] = 32767;
        }
        updateFarthestSlot();
    }

    /**
     * Returns the stored tile with the smallest distance and empties its slot. With every slot
     * empty it returns closestNodes[0], which is then null.
     */
    public Tile popNearest() {
        int best = 0;
        for (int i = 0; i < 6; i++) {
            if (battle.closestNodes[i] == null) {
                continue;
            }
            if (battle.closestNodes[best] == null) {
                best = i;
            } else if (battle.closestDistances[i] < battle.closestDistances[best]) {
                best = i;
            }
        }
        Tile result = battle.closestNodes[best];
        battle.closestNodes[best] = null;
        battle.closestDistances[best] = 32767;
        return result;
    }

    /**
     * Keeps the six nodes nearest to searchCell by cell Manhattan distance; a node replaces the
     * worst slot only when strictly nearer. It returns false for any node, so scanNodes(3, true)
     * visits all nodeCount nodes.
     */
    public boolean offerCandidate(Tile tile) {
        int dist = manhattanDistance(tile.cell, battle.searchCell);
        if (dist < battle.closestDistances[battle.farthestSlot]) {
            battle.closestNodes[battle.farthestSlot] = tile;
            battle.closestDistances[battle.farthestSlot] = dist;
        }
        updateFarthestSlot();
        return tile == null;
    }

    /**
     * Collects the six nodes nearest to origin, then pops them nearest first and returns the first
     * whose cell rectangle with the origin cell passes isAreaClear. Returns null if none of the
     * six does, and a clear node outside those six is not considered.
     */
    public Tile findPath(int[] origin, Tile blocked) {
        Tile first = null;
        Tile second = null;
        if (blocked != null) {
            blocked = null;
        }
        initCandidateList(origin);
        scanNodes(3, true);
        while (true) {
            Tile candidate = popNearest();
            if (candidate == null) {
                break;
            }
            if (!isAreaClear(battle.searchCell, candidate.cell)) {
                continue;
            }
            if (first != null) {
                if (!isAdjacent(first, candidate)) {
                    continue;
                }
                second = candidate;
            } else {
                first = candidate;
                if (blocked != null) {
                    continue;
                }
            }
            break;
        }
        return first;
    }

    /**
     * Feeds nodes 0 to nodeCount - 1 to addCandidate (mode 1) or offerCandidate (mode 3), stopping
     * at the first node whose callback returns expected and returning it. A full run returns null,
     * as does any other mode.
     */
    public Tile scanNodes(int mode, boolean expected) {
        Tile result = null;
        Tile[] nodes = battle.nodes;
        int count = battle.nodeCount;
        int i = 0;
        while (i < count) {
            Tile tile = nodes[i];
            if (mode == 1) {
                if (addCandidate(tile) == expected) {
                    break;
                }
            } else if (mode == 3) {
                if (offerCandidate(tile) == expected) {
                    break;
                }
            }
            i++;
        }
        if (i == count) {
            result = null;
        } else {
            result = nodes[i];
        }
        return result;
    }

    /**
     * Checks only a's neighbour slots. buildNodeGraph links both ends, so for its links the order
     * of a and b does not matter.
     */
    public boolean isAdjacent(Tile a, Tile b) {
        return directionBetween(a, b) != 4;
    }

    /**
     * Starts at a random side and walks clockwise to the first neighbour that exists and is not
     * exclude. At a node whose only neighbour is exclude the walk ends after the four sides, on
     * the last side looked at: exclude itself, or the node when that side is empty.
     */
    public Tile pickNeighbor(Tile tile, Tile exclude) {
        // Example: start 3 tries sides 3, 0, 1, 2 in that order.
        int start = MissionController.randomInt(4);
        Tile candidate = null;
        for (int i = 0; i < 4; i++) {
            candidate = tile.neighbors[start % 4];
            if (candidate != exclude && candidate != null) {
                break;
            }
            start++;
        }
        // When the last side looked at is empty, the unit heads for the node it is at.
        if (candidate == null) {
            candidate = tile;
        }
        return candidate;
    }

    /**
     * Tests every cell of the inclusive rectangle spanned by a and b, given in either order; e.g.
     * (4,7) and (2,9) cover x 2..4 and y 7..9, nine cells. A cell blocks only when both low flag
     * bits are set, and cells without data count as clear.
     */
    public boolean isAreaClear(int[] a, int[] b) {
        boolean blocked = false;
        int[] tile = scratchScreen;
        int x0;
        int x1;
        if (a[0] < b[0]) {
            x0 = a[0];
            x1 = b[0];
        } else {
            x0 = b[0];
            x1 = a[0];
        }
        int y0;
        int y1;
        if (a[1] < b[1]) {
            y0 = a[1];
            y1 = b[1];
        } else {
            y0 = b[1];
            y1 = a[1];
        }
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                battle.track.cellToWorld(0, x, y, tile);
                short[] data = battle.track.getTileData(tile, null);
                if (data == null) {
                    continue;
                }
                int flags = data[10] & 0xFF;
                if ((flags & 0x03) >= 3) {
                    blocked = true;
                    break;
                }
            }
            if (blocked) {
                break;
            }
        }
        return !blocked;
    }

    /**
     * Reuses preallocated Tile objects; nodeCount must stay below the nodes length or this
     * indexes past the array.
     */
    public int addNode(byte type, int x, int y) {
        int slot = battle.nodeCount;
        Tile node = battle.nodes[slot];
        battle.nodeCount++;
        node.cell[0] = x;
        node.cell[1] = y;
        node.flags = type;
        // Links, occupants and owner left from an earlier graph are cleared, so the node starts
        // unlinked and unowned (8).
        for (int i = 0; i < 4; i++) {
            node.neighbors[i] = null;
        }
        node.occupants = null;
        node.ownerId = 8;
        return slot;
    }

    /**
     * Linear search by cell; returns -1 when no node has that cell.
     */
    public int findNodeIndex(byte type, int x, int y) {
        Tile[] nodes = battle.nodes;
        int count = battle.nodeCount;
        int i = 0;
        while (i < count) {
            if (nodes[i].cell[0] == x && nodes[i].cell[1] == y) {
                break;
            }
            i++;
        }
        if (i == count) {
            i = -1;
        }
        return i;
    }

    /**
     * Sets slot 1 of the left node and slot 3 of the right node, so directionBetween works from
     * both ends.
     */
    public void linkNodesXAxis(byte type, int leftIndex, int rightIndex) {
        Tile left = battle.nodes[leftIndex];
        Tile right = battle.nodes[rightIndex];
        left.neighbors[1] = right;
        right.neighbors[3] = left;
    }

    /**
     * Sets slot 2 of the top node (smaller y) and slot 0 of the bottom one.
     */
    public void linkNodesYAxis(byte type, int topIndex, int bottomIndex) {
        Tile top = battle.nodes[topIndex];
        Tile bottom = battle.nodes[bottomIndex];
        top.neighbors[2] = bottom;
        bottom.neighbors[0] = top;
    }
}
