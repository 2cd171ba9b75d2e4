/*
 * Runs one driving mission. A numeric state machine moves between briefing, message and result
 * screens. While state 3 is active, each tick moves every car, resolves car and wall contacts,
 * then updates the camera, the direction needle, the AI and the mission timers. Up to eight cars
 * live in fixed slots that share one index across cars, bodies, bodyVel and contacted: slot 0 is
 * the player, slot 1 is the checkpoint car placed by initPartner, and slot 2 takes the wreck left
 * by performRescue. setView must run before startMission, because startMission reads the view's
 * sprite array and sizes the track from the view. Campaign progress is packed into four ints and
 * stored as one record in the record store.
 */
package unnamed;

import com.ixvovio.game.GameMIDletDRV;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class MissionController
{
    /**
     * The owning MIDlet receives every screen change (setState, setStateWithInfo,
     * setStateWithItems), the high-score query and the campaign save request.
     */
    private GameMIDletDRV ownerMIDlet;
    public GameScreen view;
    public TrackPhysics track;

    public long clock;
    /**
     * Milliseconds of the last frame, written by the caller; tick clamps it to 100..250 before it
     * drives any update.
     */
    public long frameTime;
    public long stepTime;
    public int phase;

    /**
     * Both are replaced on every saveProgress call, so the bytes returned by one call are never
     * appended to by the next.
     */
    private DataOutputStream saveOut;
    private ByteArrayOutputStream saveBuffer;

    public int spawnPos[];

    /**
     * Scratch vectors reused by many methods so that the frame loop allocates no arrays. Their
     * contents mean something only inside the call that filled them. For example, vecA holds the
     * relative velocity in resolveCollisions and the camera point in updateCamera.
     */
    public int vecA[] = new int[2];
    public int relVec[] = new int[2];
    public int dirVec[] = new int[2];
    public int velVec[] = new int[2];
    public int pathBuf[] = new int[5];
    /**
     * A one-element array passed by reference. track.trace receives it as the iteration budget
     * after it is set to 20, and applyAiCommand also uses it to receive a tile value from
     * findTargetTile.
     */
    public int iterLimit[] = new int[1];
    /**
     * collision receives the results of per-frame contact and trace tests; isPathClear uses
     * altCollision instead.
     */
    public Collision collision = new Collision();
    public Collision altCollision = new Collision();
    /**
     * Passed to contact and trace. It is forced true for any test involving the player and
     * otherwise depends on the view check in resolveCollisions.
     */
    public boolean inRange = true;

    /**
     * Fixed slots 0..7 that stay null until initCars; each slot index also selects bodies[],
     * bodyVel[] and a row of contacted[].
     */
    public SpawnPoint cars[];
    public PhaseShiftController bodies[];
    /**
     * Per-slot velocity computed in the first pass of updateGame; it is zeroed for inactive slots
     * and for slot 1, which never moves under physics.
     */
    public int bodyVel[][];
    /**
     * A symmetric pair matrix cleared every frame. Each car calls resolveCollisions, so marking
     * both [a][b] and [b][a] makes each pair resolve only once per frame.
     */
    public boolean contacted[][];
    public LevelLoader mission;

    public UnitController ai;
    public int paths[][];
    public int checkpoints[];
    public int lapData[];

    public Object lock = new Object();

    /**
     * Static level grid data filled by loadLevel and shared by every instance; the next loadLevel
     * call replaces all of it.
     */
    public static int chunkCount;
    public static int layerCount;
    public static int chunkCols[];
    public static int chunkRows[];
    public static int cellSize;
    public static int zoneCount;
    public static int startX;
    public static int startY;
    public static int boxCount;
    public static int rowCount;
    public static int frameCount;
    public static short layers[][][];
    public static short boxes[][];
    public static short markers[][];
    public static short extras[];
    public static Class resourceOwner;

    /**
     * Resource ids read into hudIcons by index: entry 0 becomes the needle frames and entry 1 the
     * damage bar image.
     */
    public static final int imageIds[] =
    {
        4, 3, 17, 26
    };

    /**
     * Used in two ways: as frame counts for the HUD sprites (needle 2, bar 1), and as the number
     * of 400 ms firings an effect slot of a given kind lasts before updateSlots frees it.
     */
    public static final int hitLimits[] =
    {
        2, 1, 2, 1
    };

    /**
     * Lets enterState tell a fresh entry from a repeat, so screens guarded by its changed flag
     * show their message only once.
     */
    public int prevState;
    public int state;
    public int savedSlot;
    public int missionMode;
    public int replayIdx;
    public int tickTotal;
    public int missionTime;
    public int buttons;
    public int pressed;
    public int inputLatch;
    public int missionNumber;
    public int pendingAction;
    public int totalScore;
    public int totalPlaySeconds;
    /**
     * Set by setState and consumed by tick, which then calls enterState once before running the
     * frame.
     */
    public boolean stateChanged;
    public Sprite needle;
    public Sprite speedBar;
    /**
     * Row 0 is the bar's x,y and row 1 its width,height. updateNeedle keeps the right edge at 82
     * by setting x to 82 minus the width.
     */
    public int barBounds[][];
    public int checkpointCount;
    public int checkpointIdx;
    /**
     * A layout row from the mission: [0],[1] are the position in whole units, [2] is the seconds
     * added when it is reached and [3] is the damage repaired; a negative value in [2] or [3]
     * means no reward.
     */
    public int currentCheckpoint[];
    public boolean missionDone;
    public boolean flipSteer;

    /**
     * Milliseconds remaining; it only counts down when the mission has a non-negative timeLimit.
     */
    public int timeLeft;
    public boolean targetADone;
    public boolean targetBDone;
    public int goalCount;
    /**
     * Eight effect slots held as parallel arrays indexed 0..7. Each slot has a timer, a kind (an
     * index into hitLimits), a world position, a firing count and an owning car slot (-1 or out of
     * range for none).
     */
    public boolean slotInUse[];
    public int slotTimers[][];
    public int slotKind[];
    public int slotTarget[][];
    public int slotTicks[];
    public int slotOwner[];
    public boolean halfDamageSent;
    public boolean fullDamageSent;
    public boolean warnSent;
    public boolean showingMsg;
    /**
     * A one-shot 2000 ms timer for the hint message, in the {period, remaining, running} layout.
     */
    public int msgTimer[];
    public String msgText;
    public int missionTotal;
    public int baseScore;
    public int timeBonus;
    public int damageBonus;
    public Image hudIcons[];
    public int viewBounds[][];
    /**
     * Index of the mission and stage currently loaded; both start at -1, so the first startMission
     * always loads both.
     */
    private int loadedMission;
    private int loadedStage;
    private boolean stageChanged;
    public int outerMin[];
    public int outerMax[];
    public int innerMin[];
    public int innerMax[];
    public Tile nodes[] = new Tile[256];
    public Unit units[] = new Unit[5];
    public int nodeCount;
    public int trafficCount;
    public int trafficLimit;
    public int laneMode;
    public int weightTotal;
    public int type2Weight;
    public int type3Weight;
    public int type4Weight;
    public Tile candidates[];
    public int candidateDistances[];
    public int candidateCount;
    public int searchCell[];
    public int lapScore;
    public int farthestSlot;
    public Tile closestNodes[];
    public int closestDistances[];
    /**
     * Created on the first randomInt call, seeded from the system clock.
     */
    private static Random rng = null;

    public MissionController(GameMIDletDRV owner)
    {
        // Every fixed-size array is allocated here once, and mission restarts reuse it. cars[]
        // entries are filled later by initCars and bodies[] entries by startMission.
        needle = new Sprite();
        speedBar = new Sprite();
        barBounds = new int[2][2];
        bodies = new PhaseShiftController[8];
        bodyVel = new int[8][2];
        contacted = new boolean[8][8];
        slotInUse = new boolean[8];
        slotTimers = new int[8][3];
        slotKind = new int[8];
        slotTarget = new int[8][2];
        slotTicks = new int[8];
        slotOwner = new int[8];
        msgTimer = new int[3];
        hudIcons = new Image[4];
        outerMin = new int[2];
        outerMax = new int[2];
        innerMin = new int[2];
        innerMax = new int[2];
        candidates = new Tile[4];
        candidateDistances = new int[4];
        searchCell = new int[2];
        closestNodes = new Tile[6];
        closestDistances = new int[6];
        ownerMIDlet = owner;
        ai = new UnitController(this);

        for(int i = 0; i < 256; i++)
        {
            nodes[i] = new Tile();
        }

        for(int i = 0; i < 5; i++)
        {
            units[i] = new Unit();
        }

        // loadLevel is static and opens map resources through this class reference, so it cannot
        // run until an instance has been constructed.
        resourceOwner = getClass();
        spawnPos = new int[2];
        cars = new SpawnPoint[8];
        paths = new int[20][];
        for(int i = 0; i < 20; i++)
        {
            paths[i] = new int[5];
        }

        checkpoints = new int[1];
        lapData = new int[2];
        viewBounds = new int[2][2];
        // -1 never equals a real mission index or stage, which forces the first startMission to
        // load mission data and stage assets.
        loadedMission = -1;
        loadedStage = -1;
    }

    /**
     * Reads "/<mapId><ext>" from the jar: chunk count, layer count, per-chunk column and row
     * counts, seven ints of grid and marker settings, then tile bytes row by row and boxCount
     * records of 12 shorts. Must run after the constructor sets resourceOwner.
     */
    public static void loadLevel(int mapId)
    {
        // The previous map's arrays are dropped first. If a read throws partway through, the
        // arrays keep only what was filled before the exception.
        layers = null;
        markers = null;
        boxes = null;
        extras = null;
        DataInputStream in = null;
        try
        {
            in = new DataInputStream(resourceOwner.getResourceAsStream((new StringBuffer()).append("/").append(mapId).append(ResourceLoader.FILE_EXTENSIONS[5]).toString()));
            chunkCount = in.readInt();
            layerCount = in.readInt();
            // The stored layer count is read to keep the stream aligned, but only one layer is
            // built from it.
            layerCount = 1;
            chunkCols = new int[chunkCount];
            chunkRows = new int[chunkCount];
            for(int i = 0; i < chunkCount; i++)
            {
                chunkCols[i] = in.readInt();
                chunkRows[i] = in.readInt();
            }

            cellSize = in.readInt();
            zoneCount = in.readInt();
            startX = in.readInt();
            startY = in.readInt();
            boxCount = in.readInt();
            rowCount = in.readInt();
            frameCount = in.readInt();
            layers = new short[layerCount][][];
            // One row buffer, sized from the first chunk's column count, is reused for every row
            // read.
            byte tile[] = new byte[chunkCols[0]];
            for(int k = 0; k < layerCount; k++)
            {
                layers[k] = new short[chunkRows[k]][chunkCols[k]];
                for(int row0 = 0; row0 < chunkRows[k]; row0++)
                {
                    in.readFully(tile, 0, chunkCols[k]);
                    for(int col0 = 0; col0 < chunkCols[k]; col0++)
                    {
                        // Bytes are signed in Java, so a stored tile value of 128..255 becomes a
                        // negative short after this cast.
                        layers[k][row0][col0] = (short)tile[col0];
                    }

                }

                mapId++;
            }

            // With zero boxes the array stays null, and render receives null for the box list.
            if(boxCount > 0)
            {
                boxes = new short[boxCount][12];
                for(int row1 = 0; row1 < boxCount; row1++)
                {
                    for(int col1 = 0; col1 < 12; col1++)
                    {
                        boxes[row1][col1] = in.readShort();
                    }

                }

            } else
            {
                boxes = null;
            }
            in.close();
        }
        catch(IOException ioe) { }
    }

    /**
     * Sets the view rectangle in viewBounds: row 0 is the origin (0,0) and row 1 is the size taken
     * from GameScreen's static view dimensions.
     */
    public void setView(GameScreen gameScreen)
    {
        view = gameScreen;
        viewBounds[0][0] = 0;
        viewBounds[0][1] = 0;
        viewBounds[1][0] = GameScreen.viewWidth;
        viewBounds[1][1] = GameScreen.viewHeight;
    }

    public void resetTiming(boolean isPlaying)
    {
        // The parameter is ignored. All counters and input masks are zeroed so that a new mission
        // starts without held buttons or leftover time.
        phase = 0;
        tickTotal = 0;
        missionTime = 0;
        frameTime = 0L;
        stepTime = 0L;
        buttons = 0;
        pressed = 0;
        inputLatch = 0;
    }

    public void updateGame(int tick)
    {
        // Accumulates the clamped step, so missionTime advances by at least 100 ms per played
        // frame. The stats screen and totalPlaySeconds read it.
        missionTime += tick;
        // Bit 0x10000 flips the steering mode and queues hint 13 or 12 to report the new mode.
        // tick clears buttons after every update, so each time the bit is set it flips the mode
        // once.
        if((buttons & 0x10000) != 0)
        {
            PhaseShiftController.directionalSteering = !PhaseShiftController.directionalSteering;
            queueMessage(PhaseShiftController.directionalSteering ? 13 : 12);
        }
        // Bit 0x4000 makes a car-driving player leave the car through performRescue, while a type
        // 3 player tries to take over a nearby car.
        if((buttons & 0x4000) != 0)
        {
            if(cars[0].type != 3)
            {
                performRescue();
            } else
            {
                takeOverCar();
            }
        }
        track.advance(tick);
        updateSlots(tick);
        // Steering input reaches only a car that is neither destroyed nor finished; otherwise body
        // 0 keeps moving under update alone.
        if(!cars[0].destroyed && !cars[0].finished)
        {
            PhaseShiftController.handleEvent(bodies[0], buttons, pressed, inputLatch);
        }
        // The first pass integrates every active body except slot 1 and stores its velocity. All
        // velocities must exist before any resolveCollisions call, because each call reads the
        // other car's velocity. The contact matrix row is cleared in the same pass.
        for(int k = 0; k < 8; k++)
        {
            if(k != 1 && cars[k].active)
            {
                PhaseShiftController.update(bodies[k], tick);
                PhaseShiftController.computeVelocity(bodies[k], bodyVel[k]);
            } else
            {
                Vec2.clear(bodyVel[k]);
            }
            for(int j1 = 0; j1 < 8; j1++)
            {
                contacted[k][j1] = false;
            }

        }

        for(int i = 0; i < 8; i++)
        {
            if(i != 1 && cars[i].active)
            {
                resolveCollisions(tick, i);
            }
        }

        // Poses are written only after every collision has adjusted the bodies, so sprites show
        // the resolved motion.
        for(int l = 0; l < 8; l++)
        {
            if(l != 1 && cars[l].active)
            {
                updateCarPose(tick, l);
            }
        }

        // The camera follows the settled player position, and updateTimers runs last so it sees
        // this frame's damage and speed when it decides whether the mission ends.
        updateCamera(tick);
        updateNeedle();
        ai.updateUnits(tick);
        updateTimers(tick);
    }

    /**
     * Resolves car-to-car contacts for one slot, then contact with the track.
     */
    public void resolveCollisions(int tick, int slot)
    {
        // Local aliases for the shared scratch buffers; vecA becomes the pair's relative velocity.
        int pointBuf[] = pathBuf;
        int delta[] = vecA;
        Collision hit = collision;
        int limit[] = iterLimit;
        SpawnPoint car = cars[slot];
        PhaseShiftController phaseInfo = bodies[slot];
        int activeVel[] = bodyVel[slot];
        for(int slot2 = 0; slot2 < 8; slot2++)
        {
            // Skips the car itself, inactive slots and any pair already resolved this frame from
            // the other car's side.
            if(slot2 == slot || !cars[slot2].active || contacted[slot][slot2] || contacted[slot2][slot])
            {
                continue;
            }
            SpawnPoint other = cars[slot2];
            PhaseShiftController phase2 = bodies[slot2];
            int otherVel[] = bodyVel[slot2];
            Vec2.subtract(delta, otherVel, activeVel);
            // Pairs that include the player are always tested fully. Two AI cars get inRange true
            // only when both cars' tile coordinates minus the track origin are below the track's
            // view width and height.
            if(slot == 0 || slot2 == 0)
            {
                inRange = true;
            } else
            {
                inRange = false;
                if(car.tileX - track.originX < track.viewWidth && car.tileY - track.originY < track.viewHeight && other.tileX - track.originX < track.viewWidth && other.tileY - track.originY < track.viewHeight)
                {
                    inRange = true;
                }
            }
            if(TrackPhysics.contact(car, other, delta, inRange, hit))
            {
                contacted[slot][slot2] = true;
                contacted[slot2][slot] = true;
                // A contact of kind 1 counts as reaching the checkpoint rather than a crash. It is
                // accepted from the player in modes 0 and 2, or from the first AI unit's car in
                // modes 1 and 4. A named checkpoint first shows its name in state 8; an unnamed
                // one advances at once. No damage is applied, and the loop moves to the next pair
                // either way.
                if(hit.kind == 1)
                {
                    boolean allowed = false;
                    if(slot == 0 && (mission.mode == 0 || mission.mode == 2))
                    {
                        allowed = true;
                    }
                    if(slot == ai.toUnitIndex(0) && (mission.mode == 1 || mission.mode == 4))
                    {
                        allowed = true;
                    }
                    if(allowed)
                    {
                        if(LevelLoader.getName(mission, checkpointIdx) != null)
                        {
                            setState(8);
                        } else
                        {
                            advanceCheckpoint();
                        }
                    }
                    continue;
                }
                // Each side is evaluated from its own point of view: its segment, the damage for
                // its type against the other type, and an impulse scale applied only while its
                // direction is 0. The second block repeats this with the types swapped.
                PhaseShiftController.updateSegment(phaseInfo, car.pos, hit, activeVel);
                int segX = PhaseShiftController.getSegment(phaseInfo);
                int carDamage = PhaseShiftController.getCarHitDamage(car.type, other.type, segX);
                applyDamage(slot, slot2, segX, hit.normal, carDamage, false);
                if(PhaseShiftController.getDirection(phaseInfo) == 0)
                {
                    PhaseShiftController.scaleLevel(phaseInfo, PhaseShiftController.getCarHitScale(car.type, other.type, segX));
                }
                PhaseShiftController.updateSegment(phase2, other.pos, hit, otherVel);
                int segY = PhaseShiftController.getSegment(phase2);
                int otherDamage = PhaseShiftController.getCarHitDamage(other.type, car.type, segY);
                applyDamage(slot2, slot, segY, hit.normal, otherDamage, false);
                if(PhaseShiftController.getDirection(phase2) == 0)
                {
                    PhaseShiftController.scaleLevel(phase2, PhaseShiftController.getCarHitScale(other.type, car.type, segY));
                }
                // The AI is told about the contact only after both cars have been damaged and
                // scaled.
                ai.resolveContact(tick, slot, slot2);
            }
        }

        // The wall trace gets a budget of 20 iterations, and only the player traces with inRange
        // set.
        limit[0] = 20;
        if(slot == 0)
        {
            inRange = true;
        } else
        {
            inRange = false;
        }
        // A type 3 car traces against walls with half its radius, which is restored right after,
        // so walls stop it later than another car of the same radius would be stopped.
        if(car.type == 3)
        {
            car.radius /= 2;
        }
        boolean hasHit = track.trace(car, 0, activeVel, inRange, paths, limit, hit);
        if(car.type == 3)
        {
            car.radius *= 2;
        }
        if(hasHit)
        {
            // The hit point is mapped to a cell to read that tile's record. A non-zero entry [4]
            // is applied as the cell's new offset, and entry [5] selects the wall damage and scale
            // for the car's type and segment.
            track.worldToCell(0, hit.wallX, hit.wallY, pointBuf);
            short wallTile[] = track.getTileData(pointBuf, null);
            if(wallTile != null)
            {
                PhaseShiftController.updateSegment(phaseInfo, car.pos, hit, activeVel);
                ai.turnTowardTarget(tick, slot, activeVel);
                int segZ = PhaseShiftController.getSegment(phaseInfo);
                if(wallTile[4] != 0)
                {
                    track.setOffset(pointBuf, wallTile[4]);
                }
                int wallDamage = PhaseShiftController.getWallHitDamage(car.type, wallTile[5], segZ);
                // targetSlot -1 marks a wall hit, which applyDamage uses to grant the AI units
                // their wall immunity.
                applyDamage(slot, -1, segZ, hit.normal, wallDamage, true);
                int wallScale = PhaseShiftController.getWallHitScale(car.type, wallTile[5], segZ);
                PhaseShiftController.scaleLevel(phaseInfo, wallScale);
            }
        }
    }

    public void updateCarPose(int tick, int slot)
    {
        int pointBuf[] = pathBuf;
        SpawnPoint car = cars[slot];
        PhaseShiftController phaseInfo = bodies[slot];
        // The phase angle is fixed point with 10 fractional bits, so >>10 gives degrees. An angle
        // in an odd 45-degree band snaps down by one band: 60 becomes 0 and 150 becomes 90, while
        // 100 stays 100.
        int ang = PhaseShiftController.getPhaseAngle(phaseInfo) >> 10;
        if(ang / 45 % 2 == 1)
        {
            car.heading = (ang / 45 - 1) * 45;
        } else
        {
            car.heading = ang;
        }
        // While a type 3 car moves, its frame alternates between the pairs 0/1 and 2/3 on each
        // update. For example, frame 0 with direction 4 becomes 2, and on the next update it
        // returns to 0.
        if(car.type == 3)
        {
            if(bodyVel[slot][0] != 0 || bodyVel[slot][1] != 0)
            {
                car.animFrame = (phaseInfo.direction % 4 != 0 ? 1 : 0) + (car.animFrame >= 2 ? 0 : 2);
            }
        } else
        {
            car.animFrame = phaseInfo.direction % 4 != 0 ? 1 : 0;
        }
        car.setVelocity(bodyVel[slot][0], bodyVel[slot][1]);
        // The tile under the car caps its level at ten times entry [6]; for example, 50 gives a
        // cap of 500. Tiles without a positive entry fall back to 1024.
        track.worldToCell(0, car.pos[0] >> 10, car.pos[1] >> 10, pointBuf);
        short cell[] = track.getTileData(pointBuf, null);
        if(cell != null && cell[6] > 0)
        {
            PhaseShiftController.setMaxLevel(phaseInfo, 10 * cell[6]);
        } else
        {
            PhaseShiftController.setMaxLevel(phaseInfo, 1024);
        }
    }

    /**
     * targetSlot is -1 for the track. Type 3 cars fill 'progress' instead of
     * damage and become both destroyed and finished at 100.
     */
    public void applyDamage(int slot, int targetSlot, int segment, int normal[], int damage, boolean trackHit)
    {
        SpawnPoint car = cars[slot];
        // Zero or negative damage changes nothing, including for type 3 cars.
        if(damage > 0)
        {
            if(car.type == 3)
            {
                car.progress += damage;
                car.progress = Math.min(car.progress, 100);
                if(!car.finished && !car.destroyed && car.progress >= 100)
                {
                    car.destroyed = true;
                    car.finished = true;
                }
            } else
            {
                // Wall hits cost the two AI units (unit indices 0 and 1) nothing.
                if(trackHit)
                {
                    boolean friendly = false;
                    for(int k = 0; k < 2; k++)
                    {
                        if(slot == ai.toUnitIndex(k))
                        {
                            friendly = true;
                            break;
                        }
                    }

                    if(friendly)
                    {
                        damage = 0;
                    }
                } else
                if(mission.mode == 3 || mission.mode == 4)
                {
                    if(slot == 0)
                    {
                        damage >>= 2;
                    }
                } else
                if(mission.mode == 1)
                {
                    for(int k = 0; k < 2; k++)
                    {
                        if(targetSlot != 0 && slot == ai.toUnitIndex(k))
                        {
                            damage = 0;
                            break;
                        }
                    }

                }
                // Damage is capped at 100. The first time a car that is neither finished nor
                // destroyed reaches 100, a kind 2 effect starts at its position and the car is
                // marked destroyed; updateSlots sets finished later, once the car's last effect
                // slot is freed.
                car.damage += damage;
                car.damage = Math.min(car.damage, 100);
                if(!car.finished && !car.destroyed && car.damage >= 100)
                {
                    startSlot(slot, car.pos, 2);
                    car.destroyed = true;
                }
            }
        }
    }

    public void updateCamera(int tick)
    {
        // The track origin is turned into the same <<10 fixed point as the car position so that
        // updateOffset can move it toward the player; the result is shifted back to whole units
        // for setFocus.
        int point[] = vecA;
        Vec2.set(point, track.originX << 10, track.originY << 10);
        PhaseShiftController.updateOffset(bodies[0], cars[0].pos, point, track.viewWidth, track.viewHeight);
        track.setFocus(point[0] >> 10, point[1] >> 10);
    }

    public void showMessage(String text, boolean loop, String title)
    {
        // The menu is cleared first, and then the owner switches to its info screen (owner state
        // 44) with this text.
        view.clearMenu();
        ownerMIDlet.setStateWithInfo(44, text, loop, title);
    }

    public void showChoice(String items[], boolean loop, String title)
    {
        // Like showMessage, but switches the owner to its choice screen (owner state 43) with the
        // given items.
        view.clearMenu();
        ownerMIDlet.setStateWithItems(43, items, loop, title);
    }

    public void tick()
    {
        // Clamps the step, so a 40 ms frame counts as 100 ms and a 400 ms frame as 250 ms; physics
        // never advances more than 250 ms in one update.
        frameTime = Math.max(frameTime, 100L);
        frameTime = Math.min(frameTime, 250L);
        int step = (int)frameTime;
        tickTotal += step;
        // A pending change, or state 8 itself, runs enterState before the frame. State 8 is
        // entered again on every tick, so its checkpoint message is shown again each tick until
        // handleKey leaves the state.
        if(stateChanged || state == 8)
        {
            stateChanged = false;
            enterState();
        }
        switch(state)
        {
            case 1:
                setState(5);
                break;

            // buttons and inputLatch are cleared after each update so their flags act for one
            // frame only; pressed is kept.
            case 3:
                updateGame(step);
                buttons = 0;
                inputLatch = 0;
                view.repaint();
                break;

            case 4:
                buttons = 0;
                inputLatch = 0;
                break;
        }
    }

    public void requestScreen(int screen)
    {
        // All cars are parked before leaving. Screen 1 goes straight to owner state 1, and any
        // other value asks the owner whether totalScore is a high score, choosing owner state 29
        // or 30.
        resetCars();
        pendingAction = screen;
        view.reset();
        switch(pendingAction)
        {
            case 1:
                ownerMIDlet.setState(1);
                break;

            default:
                if(ownerMIDlet.isHighScore(totalScore))
                {
                    ownerMIDlet.setState(29);
                } else
                {
                    ownerMIDlet.setState(30);
                }
                break;
        }
    }

    public int handleKey(int choice)
    {
        // The current state decides what a key does; choice is read only in the Yes/No states 14
        // and 15, where 0 means Yes. A result of 24, 25 or 1 is returned to the caller. A result
        // of -1 means this controller keeps the screen, so enterState runs at once.
        int result = -1;
        switch(state)
        {
            case 5:
                setState(6);
                break;

            case 6:
                setState(3);
                result = 24;
                break;

            case 7:
                setState(3);
                result = 25;
                break;

            case 8:
                // Returns 24 while more checkpoints remain (advanceCheckpoint has set state 3) and
                // -1 after the last one, when the state has become 10.
                result = advanceCheckpoint() != -1 ? 24 : -1;
                break;

            case 10:
                setState(12);
                break;

            case 11:
                setState(13);
                break;

            case 13:
                requestScreen(1);
                result = 1;
                break;

            case 14:
            case 15:
                switch(choice)
                {
                    case 0:
                        setState(2);
                        break;

                    case 1:
                        requestScreen(1);
                        result = 1;
                        break;
                }
                break;

            // After the stats screen, a campaign with fewer than 10 missions done asks for the
            // next mission. Reaching 10 saves and shows the code screen (state 17). Non-campaign
            // play goes straight to state 20.
            case 16:
                if(missionMode == 0)
                {
                    if(missionNumber < 10)
                    {
                        setState(14);
                    } else
                    {
                        saveGame();
                        setState(17);
                    }
                } else
                {
                    setState(20);
                }
                break;

            case 17:
                setState(20);
                break;

            case 21:
            case 22:
                setState(16);
                break;
        }
        if(result == -1)
        {
            enterState();
        }
        return result;
    }

    public void setState(int newState)
    {
        // A second request for the same target while a change is still pending is ignored. Without
        // this check, prevState would be overwritten with the new state and enterState would see
        // the entry as unchanged.
        if(!stateChanged || newState != state)
        {
            prevState = state;
            state = newState;
            stateChanged = true;
        }
    }

    public void enterState()
    {
        // changed is false only when the state was entered again without moving, for example
        // setState(x) while already in x, so guarded screens are not redrawn.
        boolean changed = state != prevState;
        switch(state)
        {
            case 0:
            case 9:
            case 18:
            case 19:
            default:
                break;

            // Loading shows a wait message, builds the whole mission synchronously, then shows the
            // title and moves on to state 5.
            case 2:
                showMessage("Loading...", true, null);
                startMission();
                showMessage(LevelLoader.getTitle(mission), false, null);
                setState(5);
                break;

            case 3:
                buttons = 0;
                pressed = 0;
                inputLatch = 0;
                break;

            case 5:
                if(changed)
                {
                    showMessage(LevelLoader.getTitle(mission), false, null);
                }
                break;

            case 6:
            case 7:
                if(changed)
                {
                    showMessage(LevelLoader.getDescription(mission), false, null);
                }
                break;

            case 8:
                showMessage(LevelLoader.getName(mission, checkpointIdx), false, null);
                break;

            case 10:
                if(changed)
                {
                    showMessage(LevelLoader.getAuthor(mission), false, null);
                }
                break;

            case 11:
                if(changed)
                {
                    showMessage(LevelLoader.getHint(mission), false, null);
                }
                break;

            // Mission complete. The score is added and the cars parked. In the campaign the
            // mission number advances and the owner saves, giving state 21 or 22; the tenth
            // mission goes to stats instead. The nested enterState runs the next state's entry
            // within this call.
            case 12:
                computeScore();
                resetCars();
                if(missionMode == 0)
                {
                    missionNumber++;
                    if(missionNumber < 10)
                    {
                        if(ownerMIDlet.saveGame())
                        {
                            setState(21);
                        } else
                        {
                            setState(22);
                        }
                    } else
                    {
                        setState(16);
                    }
                } else
                {
                    setState(16);
                }
                enterState();
                break;

            // The failure path parks the cars and goes through to the replay prompt in state 15.
            case 13:
                resetCars();
                setState(15);
                enterState();
                break;

            case 14:
                if(changed)
                {
                    showChoice(new String[] {
                        "Yes", "No"
                    }, true, "Next Mission?");
                }
                break;

            case 15:
                if(changed)
                {
                    showChoice(new String[] {
                        "Yes", "No"
                    }, true, "Replay Mission?");
                }
                break;

            case 16:
                if(changed)
                {
                    showMessage(getMissionStats(), true, null);
                }
                break;

            case 17:
                if(changed)
                {
                    showMessage(getCheatMessage(), true, "Victory!");
                }
                break;

            // The campaign ends through requestScreen(0), which checks for a high score; other
            // modes return to owner state 1.
            case 20:
                if(missionMode == 0)
                {
                    requestScreen(0);
                } else
                {
                    requestScreen(1);
                }
                break;

            case 21:
                if(changed)
                {
                    showMessage("Your game was saved successfully", true, "Game Saved");
                }
                break;

            case 22:
                if(changed)
                {
                    showMessage("There was an error saving your game. You may continue, but your saved game will not be preserved when you exit the application. Please delete some files from your phone to free up memory.", true, "Save Error");
                }
                break;
        }
    }

    public String getCheatMessage()
    {
        // randomInt(7) picks one of the first seven descriptions, index 0..6, so each win can show
        // a different entry.
        String info = "Enter the following cheat codes into your console version of DRIV3R to unlock hidden features.\n\n";
        info = (new StringBuffer()).append(info).append(GameConstants.cheatDescriptions[randomInt(7)]).append("\n").toString();
        info = (new StringBuffer()).append(info).append("\nEach time you beat DRIV3R Mobile, different codes will be revealed.\n").toString();
        return info;
    }

    public String getMissionStats()
    {
        String info = "**Mission Stats**\n\n";
        if(missionMode == 0)
        {
            info = (new StringBuffer()).append(info).append("Mission #: ").append(missionNumber).append("\n").toString();
        }
        // For example, missionTime 125000 gives 125 seconds, shown as "2:05"; the zero pad is
        // added only below 10 seconds.
        int sec = missionTime / 1000 % 60;
        info = (new StringBuffer()).append(info).append("Time:  ").append(missionTime / 1000 / 60).append(":").append(sec >= 10 ? "" : "0").append(sec).append("\n").toString();
        info = (new StringBuffer()).append(info).append("Damage:  ").append(cars[0].damage).append("\n\n").toString();
        info = (new StringBuffer()).append(info).append("**Mission Score**\n").toString();
        info = (new StringBuffer()).append(info).append("Base Score:  ").append(baseScore).append("\n").toString();
        // timeBonus is -1 when the mission has no time limit, and the line is left out.
        if(timeBonus >= 0)
        {
            info = (new StringBuffer()).append(info).append("Time Bonus:  ").append(timeBonus).append("\n").toString();
        }
        info = (new StringBuffer()).append(info).append("Damage Bonus:  ").append(damageBonus).append("\n").toString();
        info = (new StringBuffer()).append(info).append("Total:  ").append(missionTotal).append("\n\n").toString();
        if(missionMode == 0)
        {
            info = (new StringBuffer()).append(info).append("**Game Summary**\n").toString();
            info = (new StringBuffer()).append(info).append("Score:  ").append(totalScore).append("\n").toString();
            sec = totalPlaySeconds % 60;
            info = (new StringBuffer()).append(info).append("Time:  ").append(totalPlaySeconds / 60).append(":").append(sec >= 10 ? "" : "0").append(sec).append("\n").toString();
        }
        return info;
    }

    public void initCars()
    {
        // Only missing cars and sprites are created, so slots keep their objects across missions.
        // Slot 1 always uses image 9, because initCar is never called for it here.
        for(int i = 0; i < 8; i++)
        {
            if(cars[i] == null)
            {
                cars[i] = new SpawnPoint();
            }
            if(view.sprites[i] == null)
            {
                view.sprites[i] = new Sprite();
            }
        }

        cars[1].imageId = 9;
    }

    public void initCar(int slot)
    {
        // The image follows the car type; the frame count is 4 for type 3 and 2 for every other
        // type.
        SpawnPoint car = cars[slot];
        car.imageId = PhaseShiftController.carImageIds[car.type];
        car.frameCount = getCarFrames(car.type);
        car.animFrame = 0;
    }

    public int getCarFrames(int type)
    {
        if(type == 3)
        {
            return 4;
        } else
        {
            return 2;
        }
    }

    public void updateSprites()
    {
        // sprRefY and sprCellW start at -1 and are set from the first visible car's image; later
        // sprites reuse those values.
        int k = 0;
        int imgIdx = 0;
        int sprRefY = -1;
        int sprCellW = -1;
        int len = cars.length;
        for(int j = 0; j < len; j++)
        {
            SpawnPoint car = cars[j];
            // Screen position is the view offset plus the car's tile position minus the track
            // origin, so cars scroll with the map.
            int sx = (GameScreen.viewX + car.tileX) - track.originX;
            int sy = (GameScreen.viewY + car.tileY) - track.originY;
            Sprite sprite = view.sprites[j];
            sprite.owner = car;
            if(car != null && car.isAlive() && car.isVisible())
            {
                imgIdx = car.imageId;
                int frames = car.frameCount;
                Image imgToUse = GameMIDletDRV.loader.loadImage(imgIdx, k != 0 ? car.variant : 0);
                sprite.setImage(imgToUse, imgToUse.getWidth() / frames, 0);
                // The reference point is half a frame wide and half the image high. For example, a
                // 64x40 image with 2 frames gives refX 16 and refY 20.
                if(sprCellW == -1)
                {
                    sprCellW = imgToUse.getWidth() / (frames << 1);
                }
                if(sprRefY == -1)
                {
                    sprRefY = imgToUse.getHeight() >> 1;
                }
                sprite.setVisible(true);
                sprite.setPosition(sx, sy);
                sprite.setFrame(car.animFrame);
                sprite.angle = car.heading;
                sprite.refX = sprCellW;
                sprite.refY = sprRefY;
            } else
            {
                sprite.setVisible(false);
            }
        }

    }

    public void resetProgress()
    {
        // Clears campaign progress only; the record store is untouched until the next save.
        savedSlot = 0;
        missionNumber = 0;
        totalScore = 0;
        totalPlaySeconds = 0;
    }

    public void saveGame()
    {
        // Campaign progress always goes to record 4 of the store named s.dat, written with the
        // header flag set.
        saveRecordStore("s.dat", 4, saveProgress(true));
    }

    public byte[] saveProgress(boolean includeHeader)
    {
        byte data[] = null;
        try
        {
            saveBuffer = new ByteArrayOutputStream();
            saveOut = new DataOutputStream(saveBuffer);
            // The record is five ints (20 bytes): a leading marker of 41 when includeHeader is
            // true and 42 otherwise, then slot, mission number, score and seconds.
            if(includeHeader)
            {
                saveOut.writeInt(41);
            } else
            {
                saveOut.writeInt(42);
            }
            saveOut.writeInt(savedSlot);
            saveOut.writeInt(missionNumber);
            saveOut.writeInt(totalScore);
            saveOut.writeInt(totalPlaySeconds);
        }
        catch(IOException ioe) { }
        data = saveBuffer.toByteArray();
        return data;
    }

    public boolean loadProgress(DataInputStream in, boolean readBack)
    {
        boolean success = false;
        try
        {
            // Only a stream starting with 42 is accepted. With readBack false the record is just
            // checked and no field changes. A short stream throws, is caught, and returns false.
            int header = in.readInt();
            if(header == 42)
            {
                if(readBack)
                {
                    savedSlot = in.readInt();
                    missionNumber = in.readInt();
                    totalScore = in.readInt();
                    totalPlaySeconds = in.readInt();
                }
                success = true;
            }
        }
        catch(IOException ioe) { }
        return success;
    }

    public void loadStageAssets(int stage)
    {
        // Stage tiles come from consecutive image ids. The loop counts down only as a counter, so
        // gfx[0] holds the first id and the array runs upward from there.
        int imageId = PhaseShiftController.stageImageIds[stage];
        int len = PhaseShiftController.stageImageCounts[stage];
        Image gfx[] = new Image[len];
        int k = 0;
        for(int i = len; i > 0;)
        {
            i--;
            gfx[k++] = GameMIDletDRV.loader.getImage(imageId++);
        }

        int w = GameScreen.viewWidth;
        // The track area is the view minus the height of the bar image, so hudIcons must be loaded
        // first; startMission loads them before calling this.
        int h = GameScreen.viewHeight - hudIcons[1].getHeight();
        // An existing track is reconfigured in place rather than rebuilt.
        if(track != null)
        {
            track.setup(view, GameScreen.viewX, GameScreen.viewY, w, h);
        } else
        {
            track = new TrackPhysics(view, GameScreen.viewX, GameScreen.viewY, w, h);
        }
        // The map is loaded after track setup, then every layer is handed to the track together
        // with the static box data.
        loadLevel(PhaseShiftController.stageMapIds[stage]);
        for(int layer = 0; layer < layerCount; layer++)
        {
            track.render(layer, gfx, cellSize, zoneCount, layers[layer], boxes, markers, extras);
        }

    }

    /**
     * Mission data and stage assets reload only when the mission or stage index changes. Campaign
     * missions are records 0..9 and replays use 10 + replayIdx.
     */
    public boolean startMission()
    {
        resetCars();
        resetTiming(false);
        // 47 is the resource id of the mission data passed to LevelLoader. Replay 2, for example,
        // reads mission index 12.
        int missionFile = 47;
        int missionIdx;
        if(missionMode == 0)
        {
            missionIdx = missionNumber;
        } else
        {
            missionIdx = 10 + replayIdx;
        }
        if(mission == null)
        {
            mission = new LevelLoader();
        }
        if(loadedMission != missionIdx)
        {
            loadedMission = missionIdx;
            LevelLoader.load(missionFile, missionIdx, mission);
        }
        for(int i = 0; i < 4; i++)
        {
            hudIcons[i] = GameMIDletDRV.loader.getImage(imageIds[i]);
        }

        // stageChanged is later passed to ai.initBattle, so the AI also knows whether the map was
        // rebuilt.
        if(loadedStage != mission.stage)
        {
            loadedStage = mission.stage;
            stageChanged = true;
            loadStageAssets(mission.stage);
        } else
        {
            stageChanged = false;
        }
        // Bodies are created on first use and reset afterwards, so no physics state carries over
        // between missions.
        for(int k = 0; k < 8; k++)
        {
            if(bodies[k] == null)
            {
                bodies[k] = new PhaseShiftController();
            } else
            {
                PhaseShiftController.reset(bodies[k]);
            }
        }

        int hudX = GameScreen.viewX;
        int hudY = (GameScreen.viewY + GameScreen.viewHeight) - hudIcons[1].getHeight();
        speedBar.setImageFrames(hudIcons[1], hitLimits[1]);
        speedBar.setPosition(hudX, hudY);
        speedBar.setVisible(true);
        barBounds[0][0] = 36;
        barBounds[0][1] = speedBar.getHeight() + 9;
        barBounds[1][0] = 0;
        barBounds[1][1] = 7;
        needle.setImageFrames(hudIcons[0], hitLimits[0]);
        needle.setPosition(96, speedBar.getHeight() + 5);
        needle.setVisible(true);
        // The camera first focuses on the last checkpoint when the mission has any; otherwise it
        // focuses on target A's position.
        checkpointCount = LevelLoader.getNameCount(mission);
        checkpointIdx = 0;
        if(checkpointCount > 0)
        {
            currentCheckpoint = LevelLoader.getLayoutRow(mission, (short)0);
            int last[] = LevelLoader.getLayoutRow(mission, (short)(checkpointCount - 1));
            track.setFocus(last[0], last[1]);
        } else
        {
            currentCheckpoint = null;
            track.setFocus(mission.targetAX, mission.targetAY);
        }
        // The limit is in seconds, so 90 becomes 90000 ms. A negative limit gives a negative
        // timeLeft, which updateTimers never counts down.
        timeLeft = mission.timeLimit * 1000;
        missionDone = false;
        // Stage 0 sets flipSteer, stages 1 and 2 clear it, and any other stage keeps the previous
        // value. It flips the side performRescue steps to and the AI mode.
        switch(mission.stage)
        {
            default:
                break;

            case 1:
            case 2:
                flipSteer = false;
                break;

            case 0:
                flipSteer = true;
                break;
        }
        targetADone = false;
        targetBDone = false;
        goalCount = 0;
        // Only mode 3 counts its goals: one for each target whose type is non-negative.
        if(mission.mode == 3)
        {
            if(mission.targetAType >= 0)
            {
                goalCount++;
            }
            if(mission.targetBType >= 0)
            {
                goalCount++;
            }
        }
        for(int k = 0; k < 8; k++)
        {
            slotInUse[k] = false;
            slotKind[k] = 0;
            slotOwner[k] = 0;
            slotTicks[k] = 0;
            slotTarget[k][0] = slotTarget[k][1] = 0;
            clearVec(slotTimers[k]);
        }

        halfDamageSent = false;
        fullDamageSent = false;
        warnSent = false;
        showingMsg = false;
        clearVec(msgTimer);
        msgText = GameConstants.driverHints[0];
        missionTotal = 0;
        baseScore = 0;
        timeBonus = 0;
        damageBonus = 0;
        initCars();
        for(int k = 0; k < 8; k++)
        {
            cars[k].reset();
        }

        for(int i = 0; i < 8; i++)
        {
            for(int k = 0; k < 8; k++)
            {
                contacted[i][k] = false;
            }

        }

        // The player is rebuilt from mission data; the stored position is in whole units and is
        // shifted into the <<10 fixed point.
        SpawnPoint player = cars[0];
        player.type = mission.playerType;
        PhaseShiftController.setParamSet(bodies[0], mission.playerType);
        player.damage = 0;
        player.progress = 0;
        player.slotRefs = 0;
        player.destroyed = false;
        player.finished = false;
        player.reset();
        player.setSlot(0);
        player.setActive(true);
        player.setMoving(true);
        player.setModel(0, PhaseShiftController.getRadius(player.type), null, 0);
        player.setBounds(startX, startY);
        player.setPosition(mission.playerX << 10, mission.playerY << 10);
        initCar(0);
        // A mission with a minimum speed starts the player above its low-speed warning. For
        // example, minSpeed 30 and maxSpeed 80 give 30 + (204*80 >> 10) = 45, so the level is 450.
        if(mission.minSpeed >= 0)
        {
            int t = mission.maxSpeed >= 0 ? mission.maxSpeed : 100;
            t = mission.minSpeed + ((204 * t) >> 10);
            PhaseShiftController.setLevel(bodies[0], 10 * t);
        }
        // Mode 3 places no checkpoint car.
        if(mission.mode != 3)
        {
            initPartner();
        }
        ai.initBattle(stageChanged);
        return true;
    }

    public void resetCars()
    {
        // Parks every existing car (inactive and not moving); slots still null are skipped, so
        // this is safe before initCars.
        for(int i = 0; i < 8; i++)
        {
            if(cars[i] != null)
            {
                cars[i].setActive(false);
                cars[i].setMoving(false);
            }
        }

    }

    public void updateTimers(int elapsed)
    {
        // The hint disappears when its one-shot timer fires.
        if(showingMsg && tickSlotTimer(msgTimer, elapsed))
        {
            showingMsg = false;
        }
        if(mission.timeLimit >= 0)
        {
            timeLeft -= elapsed;
            // Warns once at a quarter of the limit. For example, a 120 s limit gives (256*120 >>
            // 10) = 30, so the warning comes at 30000 ms left.
            if(!warnSent && timeLeft <= 1000 * ((256 * mission.timeLimit) >> 10))
            {
                queueMessage(2);
                warnSent = true;
            }
            if(timeLeft <= 0)
            {
                timeLeft = 0;
                missionDone = true;
            }
        }
        if(mission.maxDamage >= 0)
        {
            // The damage warnings fire once each at a quarter and at three quarters of maxDamage.
            // For example, maxDamage 80 gives thresholds of 20 and 60.
            if(!halfDamageSent && cars[0].damage >= ((256 * mission.maxDamage) >> 10))
            {
                queueMessage(0);
                halfDamageSent = true;
            }
            if(!fullDamageSent && cars[0].damage >= ((768 * mission.maxDamage) >> 10))
            {
                queueMessage(1);
                fullDamageSent = true;
            }
            if(cars[0].damage >= mission.maxDamage || cars[0].finished)
            {
                missionDone = true;
            }
        } else
        if(cars[0].finished)
        {
            missionDone = true;
        }
        if(mission.minSpeed >= 0 || mission.maxSpeed >= 0)
        {
            // The speed is a percentage of a level of 1024. The low warning sits about 20% of
            // maxSpeed (or of 100) above minSpeed, and the high warning at about 80% of maxSpeed.
            // For example, maxSpeed 90 warns from 73710 >> 10 = 71.
            int vel = Math.abs(PhaseShiftController.getLevel(bodies[0]) * 100) >> 10;
            if(mission.minSpeed >= 0)
            {
                int t = mission.maxSpeed >= 0 ? mission.maxSpeed : 100;
                t = mission.minSpeed + ((204 * t) >> 10);
                if(vel <= t)
                {
                    queueMessage(4);
                }
                if(vel <= mission.minSpeed)
                {
                    missionDone = true;
                }
            }
            if(mission.maxSpeed >= 0)
            {
                if(vel >= ((819 * mission.maxSpeed) >> 10))
                {
                    queueMessage(3);
                }
                if(vel >= mission.maxSpeed)
                {
                    missionDone = true;
                }
            }
        }
        // Mode 3 succeeds through state 10 once every present target is done. In modes 1 and 4 the
        // targets instead end the mission through state 11, which leads to the replay prompt.
        switch(mission.mode)
        {
            default:
                break;

            case 3:
                if((mission.targetAType < 0 || targetADone) && (mission.targetBType < 0 || targetBDone))
                {
                    setState(10);
                }
                break;

            case 1:
                if(targetADone || targetBDone)
                {
                    missionDone = true;
                }
                break;

            case 4:
                if(targetADone)
                {
                    missionDone = true;
                }
                break;
        }
        // When both paths fire in the same call, this setState(11) replaces the pending 10.
        if(missionDone)
        {
            setState(11);
        }
    }

    public void queueMessage(int id)
    {
        // Ids 0..13 show a hint for 2000 ms, replacing any current one; 14 or higher only hides
        // the current message.
        if(id < 14)
        {
            msgText = GameConstants.driverHints[id];
            setVecRange(msgTimer, 2000);
            showingMsg = true;
        } else
        {
            showingMsg = false;
        }
    }

    public void computeScore()
    {
        // For example, mission 2 with 45500 ms left and 25 damage against maxDamage 60 scores base
        // 1100, time 450 and damage 3500, for a total of 5050. The damage bonus never goes below
        // zero.
        baseScore = 1000 + 50 * missionNumber;
        if(mission.timeLimit >= 0)
        {
            timeBonus = (timeLeft / 1000) * 10;
        } else
        {
            timeBonus = -1;
        }
        if(mission.maxDamage >= 0)
        {
            damageBonus = (mission.maxDamage - cars[0].damage) * 100;
        } else
        {
            damageBonus = (100 - cars[0].damage) * 100;
        }
        damageBonus = Math.max(0, damageBonus);
        missionTotal = baseScore + damageBonus;
        if(timeBonus >= 0)
        {
            missionTotal += timeBonus;
        }
        totalScore += missionTotal;
        // Play time is added in whole seconds, so the fractional second of each mission is
        // dropped.
        totalPlaySeconds += missionTime / 1000;
    }

    public void initPartner()
    {
        // The checkpoint car is placed on the current layout row. It moves only in modes 0 and 2;
        // in other modes it stands still.
        currentCheckpoint = LevelLoader.getLayoutRow(mission, (short)checkpointIdx);
        SpawnPoint partner = cars[1];
        partner.reset();
        partner.setSlot(1);
        partner.setActive(true);
        if(mission.mode != 0 && mission.mode != 2)
        {
            partner.setMoving(false);
        } else
        {
            partner.setMoving(true);
        }
        partner.setPosition(currentCheckpoint[0] << 10, currentCheckpoint[1] << 10);
        partner.setModel(0, 17408, null, 0);
    }

    public int advanceCheckpoint()
    {
        // With no checkpoints, any trigger completes the mission through state 10.
        if(checkpointCount <= 0 || currentCheckpoint == null)
        {
            setState(10);
            return -1;
        }
        // Reaching a checkpoint applies its rewards. For example, a row [x, y, 15, 20] adds 15000
        // ms and repairs 20 damage, and damage never falls below zero.
        if(currentCheckpoint[2] >= 0)
        {
            timeLeft += currentCheckpoint[2] * 1000;
        }
        if(currentCheckpoint[3] >= 0)
        {
            cars[0].damage -= currentCheckpoint[3];
            cars[0].damage = Math.max(0, cars[0].damage);
        }
        checkpointIdx++;
        if(checkpointIdx < checkpointCount)
        {
            initPartner();
            if(state != 3)
            {
                setState(3);
            }
            return 1;
        } else
        {
            setState(10);
            return -1;
        }
    }

    public void updateNeedle()
    {
        int target[] = null;
        int delta[] = vecA;
        switch(mission.mode)
        {
            case 0:
            case 2:
                // The needle points at the checkpoint car in modes 0 and 2, at the first AI unit's
                // car in modes 1 and 4, and at target A and then target B in mode 3.
                target = cars[1].pos;
                break;

            case 1:
            case 4:
                target = cars[ai.toUnitIndex(0)].pos;
                break;

            case 3:
                if(!targetADone)
                {
                    target = cars[ai.toUnitIndex(0)].pos;
                } else
                if(!targetBDone)
                {
                    target = cars[ai.toUnitIndex(1)].pos;
                }
                break;
        }
        Vec2.subtract(delta, target, cars[0].pos);
        // scale far distances down so the angle computation stays in range
        if(Math.abs(delta[0]) > 0x7d000 || Math.abs(delta[1]) > 0x7d000)
        {
            // 0x7d000 is 500 whole units in the <<10 fixed point. Beyond it both axes are divided
            // by 1024, which keeps the direction.
            delta[0] >>= 10;
            delta[1] >>= 10;
        }
        int angle = Vec2.angleDegrees(delta);
        // The angle is rounded to eight 45-degree sectors and shifted by two, wrapping at 8. Even
        // sectors use frame 0 and odd sectors frame 1, rotated in 90-degree steps. For example, 0
        // degrees gives sector 2 (angle 90, frame 0) and 45 degrees gives sector 3 (angle 90,
        // frame 1).
        int slot = (angle + 22) / 45;
        slot += 2;
        if(slot >= 8)
        {
            slot -= 8;
        }
        needle.angle = 90 * (slot / 2);
        int frame = slot % 2;
        if(frame != needle.getFrame())
        {
            needle.setFrame(frame);
        }
        if(cars[0].type != 3)
        {
            // The bar width is about 46% of damage (or of type 3 progress). For example, 100 gives
            // 47100 >> 10 = 45 and moves the bar's x to 37.
            barBounds[1][0] = (471 * cars[0].damage) >> 10;
        } else
        {
            barBounds[1][0] = (471 * cars[0].progress) >> 10;
        }
        barBounds[0][0] = 82 - barBounds[1][0];
    }

    public void startSlot(int owner, int pos[], int type)
    {
        boolean allocated = false;
        int slot = 0;
        // Takes the first free slot and arms a repeating 400 ms timer. The owner's slotRefs counts
        // its live effects, so updateSlots knows when the last one ends.
        while(slot < 8) 
        {
            if(slotInUse[slot])
            {
                slot++;
                continue;
            }
            slotInUse[slot] = true;
            setVec(slotTimers[slot], 400);
            slotKind[slot] = type;
            slotTarget[slot][0] = pos[0];
            slotTarget[slot][1] = pos[1];
            slotTicks[slot] = 0;
            slotOwner[slot] = owner;
            if(owner >= 0 && owner < 8)
            {
                SpawnPoint carRef = cars[owner];
                carRef.slotRefs++;
            }
            allocated = true;
            break;
        }
        // When all eight slots are busy, an owner with no live effects is marked finished at once
        // and no effect runs for it.
        if(!allocated && owner >= 0 && owner < 8)
        {
            SpawnPoint car = cars[owner];
            if(car.slotRefs == 0)
            {
                car.finished = true;
            }
        }
    }

    public void updateSlots(int elapsed)
    {
        for(int i = 0; i < 8; i++)
        {
            // Counts firings of each busy slot. A kind 2 effect, with hitLimits[2] = 2, is freed
            // on its second firing, about 800 ms after startSlot.
            if(!slotInUse[i] || !tickSlotTimer(slotTimers[i], elapsed))
            {
                continue;
            }
            slotTicks[i]++;
            if(slotTicks[i] >= hitLimits[slotKind[i]])
            {
                slotInUse[i] = false;
                if(slotOwner[i] >= 0 && slotOwner[i] < 8)
                {
                    SpawnPoint car = cars[slotOwner[i]];
                    car.slotRefs--;
                    // A destroyed car becomes finished and is removed from play only when its last
                    // effect slot is freed.
                    if(car.destroyed && car.slotRefs <= 0)
                    {
                        car.finished = true;
                        car.setActive(false);
                        car.setMoving(false);
                    }
                }
            }
        }

    }

    public void performRescue()
    {
        int pos[] = vecA;
        int offset[] = relVec;
        int dir[] = dirVec;
        SpawnPoint host = cars[0];
        // Leaving the car is refused with a message when car switching is off, and also when level
        // 307 (about 30% of 1024) is exceeded; a destroyed or finished player is ignored silently.
        if(mission.carSwitch != 1)
        {
            queueMessage(8);
            return;
        }
        if(host.destroyed || host.finished)
        {
            return;
        }
        if(PhaseShiftController.getLevel(bodies[0]) > 307)
        {
            queueMessage(9);
            return;
        }
        // The car's position is saved first; the player is moved to the side and tested there, and
        // on failure is moved back.
        pos[0] = host.pos[0];
        pos[1] = host.pos[1];
        // step out sideways from the car
        Vec2.setFromAngle(dir, PhaseShiftController.getPhaseAngle(bodies[0]) >> 10);
        // flipSteer picks which side the player steps out on: one perpendicular is used when it is
        // set and the opposite one when it is clear.
        if(flipSteer)
        {
            Vec2.set(dir, dir[1], -dir[0]);
        } else
        {
            Vec2.set(dir, -dir[1], dir[0]);
        }
        // one pixel past the car and the player on foot, so the wreck does not touch him
        Vec2.scale(dir, dir, 1024 + host.radius + PhaseShiftController.radiusTable[3]);
        Vec2.add(offset, host.pos, dir);
        host.setPosition(offset[0], offset[1]);
        // On success, slot 2 becomes a destroyed wreck of the old car type at the saved position,
        // with its own effect slot. The player becomes type 3 with zero damage, and hint 14 clears
        // any message shown.
        if(isPathClear(0))
        {
            SpawnPoint wreck = cars[2];
            wreck.type = cars[0].type;
            wreck.damage = 100;
            wreck.slotRefs = 0;
            wreck.destroyed = true;
            wreck.finished = false;
            wreck.animFrame = 0;
            wreck.pathStep = 0;
            wreck.spin = 0;
            wreck.reset();
            wreck.setSlot(2);
            wreck.setActive(true);
            wreck.setMoving(true);
            wreck.setModel(0, PhaseShiftController.getRadius(wreck.type), null, 0);
            wreck.setBounds(startX, startY);
            wreck.setPosition(pos[0], pos[1]);
            initCar(2);
            startSlot(2, wreck.pos, 2);
            SpawnPoint player = cars[0];
            player.type = 3;
            player.damage = 0;
            player.setModel(0, PhaseShiftController.getRadius(player.type), null, 0);
            PhaseShiftController.setParamSet(bodies[0], player.type);
            initCar(0);
            queueMessage(14);
        } else
        {
            host.setPosition(pos[0], pos[1]);
            queueMessage(7);
        }
    }

    public void takeOverCar()
    {
        int delta[] = vecA;
        // Starts with message 6 for when nothing is in reach.
        int msg = 6;
        SpawnPoint player = cars[0];
        if(mission.carSwitch == 1)
        {
            // Scans the three enemy slots first and then the two AI unit slots. The gap on each
            // axis is the centre distance minus both radii, and it must be at most 10240 (10 whole
            // units).
            for(int i = 0; i < 5; i++)
            {
                int slot;
                if(i < 3)
                {
                    slot = ai.enemyIndex(i);
                } else
                {
                    slot = ai.toUnitIndex(i - 3);
                }
                if(cars[slot].active && !cars[slot].destroyed && !cars[slot].finished)
                {
                    Vec2.subtract(delta, player.pos, cars[slot].pos);
                    delta[0] = Math.abs(delta[0]) - player.radius - cars[slot].radius;
                    delta[1] = Math.abs(delta[1]) - player.radius - cars[slot].radius;
                    if(delta[0] <= 10240 && delta[1] <= 10240)
                    {
                        if(PhaseShiftController.getLevel(bodies[slot]) <= 307)
                        {
                            // Only an enemy car can be taken: the player gets its type, damage and
                            // position, and the enemy is removed from the AI. A car in reach from
                            // the unit list only sets message 10. Later candidates overwrite msg,
                            // so the message reported comes from the last car checked.
                            if(i < 3)
                            {
                                player.type = cars[slot].type;
                                player.damage = cars[slot].damage;
                                player.setPosition(cars[slot].pos[0], cars[slot].pos[1]);
                                player.setModel(0, PhaseShiftController.getRadius(player.type), null, 0);
                                PhaseShiftController.setParamSet(bodies[0], player.type);
                                initCar(0);
                                cars[slot].setMoving(false);
                                cars[slot].setActive(false);
                                ai.removePlayer(i);
                                msg = 14;
                                break;
                            }
                            msg = 10;
                        } else
                        {
                            msg = 9;
                        }
                    } else
                    {
                        msg = 6;
                    }
                }
            }

        } else
        {
            msg = 11;
        }
        queueMessage(msg);
    }

    public boolean isPathClear(int skip)
    {
        boolean blocked = false;
        int delta[] = velVec;
        Collision hit = altCollision;
        int q[] = iterLimit;
        SpawnPoint car = cars[skip];
        // Probes with a 0x200 step on each axis (half a unit in fixed point) against the walls,
        // then tests overlap with every other active, unfinished car.
        delta[0] = delta[1] = 0x200;
        q[0] = 20;
        blocked = track.trace(car, 0, delta, false, paths, q, hit);
        if(!blocked)
        {
            for(int i = 0; i < 8; i++)
            {
                if(i != skip && cars[i].active && !cars[i].finished)
                {
                    blocked = TrackPhysics.contact(car, cars[i], delta, false, hit);
                    if(blocked)
                    {
                        break;
                    }
                }
            }

        }
        return !blocked;
    }

    public void configureAi(int slotType, int index)
    {
        int pos[] = vecA;
        switch(slotType)
        {
            case 2:
                ai.resetUnits();
                // Slot type 2 rebuilds the AI units from the mission targets; flipSteer selects AI
                // mode 2 and otherwise mode 1.
                ai.setMode(flipSteer ? 2 : 1);
                if(mission.targetAType >= 0)
                {
                    pos[0] = mission.targetAX << 10;
                    pos[1] = mission.targetAY << 10;
                    ai.setUnitPositionByIndex(0, pos);
                    switch(mission.mode)
                    {
                        case 1:
                            ai.setUnitState(0, 6);
                            ai.setUnitDelay(0, 1);
                            break;

                        case 2:
                            ai.setUnitState(0, 5);
                            ai.setUnitDelay(0, 0);
                            break;

                        case 3:
                            ai.setUnitState(0, 7);
                            ai.setUnitDelay(0, 0);
                            break;

                        case 4:
                            ai.setUnitState(0, 6);
                            ai.setUnitDelay(0, 1);
                            break;
                    }
                }
                if(mission.targetBType >= 0)
                {
                    pos[0] = mission.targetBX << 10;
                    pos[1] = mission.targetBY << 10;
                    ai.setUnitPositionByIndex(1, pos);
                    switch(mission.mode)
                    {
                        case 2:
                            ai.setUnitState(1, 5);
                            ai.setUnitDelay(1, 0);
                            break;

                        case 3:
                            ai.setUnitState(1, 7);
                            ai.setUnitDelay(1, 0);
                            break;

                        case 4:
                            ai.setUnitState(1, 5);
                            ai.setUnitDelay(1, ai.toUnitIndex(0));
                            break;
                    }
                }
                // The unit limit is capped at three: a mission asking for 5 gets 3.
                int limit = mission.unitLimit < 3 ? mission.unitLimit : 3;
                ai.setUnitLimit(limit);
                ai.setCounter(2, mission.backdropId);
                ai.setCounter(3, mission.weather);
                ai.setCounter(4, mission.enemyCount);
                break;

            case 4:
                ai.resetUnits();
                break;
        }
    }

    public boolean applyAiCommand(int type, int index, boolean spawn, int slot, int layer)
    {
        boolean ok = true;
        int pos[] = vecA;
        SpawnPoint car = cars[slot];
        switch(type)
        {
            // Type 2 spawns the target car for the given layer (0 is target A, 1 is target B) at
            // its unit position. It is activated only if isPathClear accepts the spot; otherwise
            // false tells the caller the spawn failed.
            case 2:
                if(layer == 0)
                {
                    car.type = mission.targetAType;
                } else
                if(layer == 1)
                {
                    car.type = mission.targetBType;
                }
                car.damage = 0;
                car.slotRefs = 0;
                car.destroyed = false;
                car.finished = false;
                car.progress = 0;
                car.animFrame = 0;
                ai.getUnitPosition(layer, pos);
                car.reset();
                car.setSlot(slot);
                car.setBounds(startX, startY);
                car.setModel(0, PhaseShiftController.getRadius(car.type), null, 0);
                car.setPosition(pos[0], pos[1]);
                if(isPathClear(slot))
                {
                    car.setActive(true);
                    car.setMoving(true);
                    short imageId = PhaseShiftController.carImageIds[car.type];
                    if(imageId != car.imageId)
                    {
                        car.imageId = imageId;
                        car.frameCount = getCarFrames(car.type);
                    }
                } else
                {
                    ok = false;
                }
                break;

            case 4:
                car.setActive(false);
                break;

            case 3:
                // The distance rules apply to every target in modes other than 4, and only to
                // target A in mode 4.
                if((mission.minDistance >= 0 || mission.maxDistance >= 0) && (mission.mode != 4 || layer == 0))
                {
                    int delta[] = relVec;
                    Vec2.subtract(delta, car.pos, cars[0].pos);
                    delta[0] = Math.abs(delta[0]) - car.radius - cars[0].radius;
                    delta[1] = Math.abs(delta[1]) - car.radius - cars[0].radius;
                    if(mission.minDistance >= 0)
                    {
                        // The near warning uses a box of minDistance plus 15% of maxDistance (or
                        // of 200), checked on both axes. For example, minDistance 5 with no
                        // maximum gives 5 + 29 = 34 whole units; closing to 5 ends the mission.
                        int t = mission.maxDistance >= 0 ? mission.maxDistance : 200;
                        t = mission.minDistance + ((153 * t) >> 10);
                        if(delta[0] >> 10 <= t && delta[1] >> 10 <= t)
                        {
                            queueMessage(5);
                        }
                        if(delta[0] >> 10 <= mission.minDistance && delta[1] >> 10 <= mission.minDistance)
                        {
                            missionDone = true;
                        }
                    }
                    if(mission.maxDistance >= 0)
                    {
                        // The far warning compares the raw fixed-point gap with 870 per unit,
                        // about 85% of maxDistance: maxDistance 100 warns at 87000 and fails at
                        // 100 whole units on either axis.
                        if(delta[0] >= 870 * mission.maxDistance || delta[1] >= 870 * mission.maxDistance)
                        {
                            queueMessage(6);
                        }
                        if(delta[0] >> 10 >= mission.maxDistance || delta[1] >> 10 >= mission.maxDistance)
                        {
                            missionDone = true;
                        }
                    }
                }
                // A finished target marks its goal done. In mode 2, and for target B in mode 4, it
                // respawns at a new tile when the spot is clear and the AI accepts a target;
                // otherwise it is cancelled and parked.
                if(car.finished)
                {
                    if(layer == 0)
                    {
                        targetADone = true;
                    } else
                    {
                        targetBDone = true;
                    }
                    ai.clearUnitAction(layer);
                    if(mission.mode == 2 || (mission.mode == 4 && layer == 1))
                    {
                        int tmp[] = iterLimit;
                        Vec2.clear(pos);
                        ai.findTargetTile(null, pos, tmp);
                        int tex = tmp[0];
                        ai.setUnitPositionByIndex(layer, pos);
                        ai.onUnitEvent(layer, tex);
                        car.setPosition(pos[0], pos[1]);
                        if(isPathClear(slot) && ai.assignTarget(layer))
                        {
                            car.damage = 0;
                            car.slotRefs = 0;
                            car.finished = false;
                            car.progress = 0;
                            car.destroyed = false;
                            car.setActive(true);
                            car.setMoving(true);
                        }
                    } else
                    {
                        ai.cancelUnit(layer);
                        car.setActive(false);
                        car.setMoving(false);
                    }
                    break;
                }
                if(car.destroyed)
                {
                    ai.clearUnitAction(layer);
                    break;
                }
                // A live target reports its velocity and position to the AI, which answers with
                // four control flags applied to its body.
                PhaseShiftController phase = bodies[slot];
                boolean flags[] = new boolean[4];
                int push[] = relVec;
                int fromCar[] = dirVec;
                PhaseShiftController.computeVelocity(phase, push);
                ai.setUnitVector(layer, push);
                fromCar[0] = car.pos[0];
                fromCar[1] = car.pos[1];
                ai.setUnitPositionByIndex(layer, fromCar);
                ai.evaluateUnitAt(layer, flags);
                PhaseShiftController.applyFlags(phase, flags[0], flags[1], flags[2], flags[3]);
                break;
        }
        return ok;
    }

    public boolean applyCommand(int type, int index, boolean spawn, int slot, int layer)
    {
        boolean ok = true;
        int pos[] = vecA;
        SpawnPoint car = cars[slot];
        switch(type)
        {
            default:
                break;

            // Type 3 is the per-frame update for a car listed under player indices: a finished car
            // is removed from the AI list, a destroyed one has its actions disabled, and a live
            // one is steered by the AI's four flags.
            case 3:
                if(car.finished)
                {
                    ai.removePlayer(layer);
                    ai.enablePlayerAction(layer);
                    break;
                }
                if(car.destroyed)
                {
                    ai.disablePlayerAction(layer);
                    break;
                }
                PhaseShiftController phase = bodies[slot];
                boolean flags[] = new boolean[4];
                int push[] = relVec;
                int fromCar[] = dirVec;
                PhaseShiftController.computeVelocity(phase, push);
                fromCar[0] = car.pos[0];
                fromCar[1] = car.pos[1];
                ai.setPlayerPosition(layer, fromCar);
                ai.setPlayerVector(layer, push);
                ai.evaluatePlayer(layer, flags);
                PhaseShiftController.applyFlags(phase, flags[0], flags[1], flags[2], flags[3]);
                break;

            case 2:
                // Spawns a car of random type 0..2 that already carries 30 damage, activated only
                // when its spot is clear.
                car.type = randomInt(3);
                car.damage = 30;
                car.progress = 0;
                car.slotRefs = 0;
                car.destroyed = false;
                car.finished = false;
                car.animFrame = 0;
                car.pathStep = 0;
                car.spin = 0;
                ai.getPlayerPosition(layer, pos);
                car.reset();
                car.setSlot(slot);
                car.setBounds(startX, startY);
                car.setModel(0, PhaseShiftController.getRadius(car.type), null, 0);
                car.setPosition(pos[0], pos[1]);
                if(isPathClear(slot))
                {
                    car.setActive(true);
                    car.setMoving(true);
                    short imageId = PhaseShiftController.carImageIds[car.type];
                    if(imageId != car.imageId)
                    {
                        car.imageId = imageId;
                        car.frameCount = getCarFrames(car.type);
                    }
                } else
                {
                    ok = false;
                }
                break;

            case 4:
                car.setActive(false);
                break;
        }
        return ok;
    }

    // Timer arrays are laid out as {period, remaining, running}.
    public static final void clearVec(int v[])
    {
        // Stops the timer and clears the remaining time; the period in [0] is kept.
        v[1] = 0;
        v[2] = 0;
    }

    public static final void setVecRange(int v[], int remaining)
    {
        // A one-shot timer: with a period of 0, tickSlotTimer stops it after its first firing.
        v[0] = 0;
        v[1] = remaining;
        v[2] = 1;
    }

    public static final void setVec(int v[], int remaining)
    {
        // A repeating timer: the period equals the first delay, so it fires every 'remaining' ms.
        v[0] = remaining;
        v[1] = remaining;
        v[2] = 1;
    }

    // Returns true when the timer expires; repeating timers are rearmed with their period.
    public static final boolean tickSlotTimer(int v[], int elapsed)
    {
        // Overshoot carries into the next period. For example, {400, 150, 1} ticked by 250 reaches
        // -100, fires, and is re-armed to 300.
        boolean fired = false;
        if(v[2] == 1)
        {
            v[1] -= elapsed;
            if(v[1] <= 0)
            {
                if(v[0] > 0)
                {
                    v[1] += v[0];
                } else
                {
                    v[2] = 0;
                }
                fired = true;
            }
        }
        return fired;
    }

    public static int randomInt(int limit)
    {
        // Returns 0..limit-1 for a positive limit; a limit of 0 throws ArithmeticException from
        // the modulo.
        if(rng == null)
        {
            rng = new Random(System.currentTimeMillis());
        }
        return Math.abs(rng.nextInt()) % limit;
    }

    public static boolean saveRecordStore(String name, int count, byte data[])
    {
        boolean saved = true;
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Records are added until the store holds at least 'count' entries, so on a fresh
            // store record 4 exists before setRecord(4, ...) runs. Any exception makes the method
            // return false.
            byte pad[] = {
                0
            };
            while(store.getNumRecords() < count) 
            {
                store.addRecord(pad, 0, pad.length);
            }
            store.setRecord(count, data, 0, data.length);
            store.closeRecordStore();
        }
        catch(Exception e)
        {
            saved = false;
        }
        return saved;
    }

    public static byte[] loadRecordStore(String name, int record)
    {
        // Returns null when the store or record cannot be read; the store is always closed in
        // finally.
        byte data[] = null;
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(name, true);
            data = new byte[store.getRecordSize(record)];
            System.arraycopy(store.getRecord(record), 0, data, 0, data.length);
        }
        catch(InvalidRecordIDException e) { }
        catch(Exception e) { }
        finally
        {
            try
            {
                if(store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch(Exception e) { }
        }
        return data;
    }

    public static void deleteStore(String name)
    {
        try
        {
            // Removes the whole named store; failures, including a missing store, are ignored.
            RecordStore.deleteRecordStore(name);
        }
        catch(Exception e) { }
    }

    public static DataInputStream openRecordStream(String name, int record)
    {
        DataInputStream stream = null;
        // Wraps the record bytes for reading, or returns null when loadRecordStore found nothing.
        byte data[] = loadRecordStore(name, record);
        if(data != null)
        {
            stream = new DataInputStream(new ByteArrayInputStream(data));
        }
        return stream;
    }

    public static int getRecordFree(String name)
    {
        // -1 means the store could not be opened; it is not created here, so a missing store gives
        // -1.
        int bytes = -1;
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            bytes = store.getSizeAvailable();
            store.closeRecordStore();
        }
        catch(Exception e) { }
        return bytes;
    }

    /**
     * Result of one contact or trace test, filled by TrackPhysics. kind 1 marks a checkpoint
     * trigger, normal is passed on to applyDamage, and wallX,wallY is the hit point that
     * resolveCollisions maps to a tile.
     */
    public static class Collision
    {

        public int time;
        public boolean hit;
        public int kind;
        public int normal[];
        public int contactPoint[];
        public SpawnPoint other;
        public int wallX;
        public int wallY;

        /**
         * The normal and contact point arrays are allocated once and refilled by each test rather
         * than replaced.
         */
        public Collision()
        {
            hit = false;
            normal = new int[2];
            contactPoint = new int[2];
        }
    }

}
