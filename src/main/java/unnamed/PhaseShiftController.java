/*
 * Simulates a vehicle's throttle and steering in 1/1024 fixed point. Input arrives through
 * handleEvent or applyFlags, which set held and released states, and update then advances the
 * level, the heading phase and drift, in that order. The heading is one of 16 phases, which
 * computeOffsets turns into a direction vector; computeVelocity, updateOffset and updateSegment
 * scale that vector by the level. Per-mode tuning comes from the paramTable row chosen by
 * setParamSet, and the static tables turn collision type, material and segment into damage and
 * scale values. Every instance shares the static scratch vectors, so their contents last only
 * within one call.
 */
package unnamed;

public class PhaseShiftController {
	/**
	 * Scratch vectors shared by all instances and all methods below; each call overwrites them, so
	 * nothing may rely on their contents between calls.
	 */
	public static final int[] tmpVecA = new int[2];
	public static final int[] tmpVecB = new int[2];
	public static final int[] tmpVecC = new int[2];
	public static final short[] carImageIds = new short[]{10, 11, 13, 15};
	public static final int[] radiusTable = new int[]{15360, 15360, 13312, 10240};
	// Per mode: forward max, reverse max, slow threshold, -, skid threshold, skid ratio, accel, brake, slow turn delay, fast turn delay
	public static final int[][] paramTable = new int[][]{
			{9216, 7168, 5529, 6912, 3686, 51, 6, -14, 300, 150},
			{9216, 8192, 4608, 7372, 3686, 20, 4, -14, 400, 300},
			{10240, 2048, 5120, 5120, 8192, 10, 13, -16, 150, 150},
			{6144, 3072, 2304, 3072, 0, 0, 6, -6, 150, 150}
	};
	/**
	 * Rows by type; the column is otherType*4 + segment, as read by getCarHitDamage.
	 */
	public static final byte[][] carHitDamageTable = new byte[][]{
			{5, 10, 10, 10, 5, 10, 10, 10, 5, 0, 10, 5, 5, 5, 10, 5},
			{5, 10, 10, 10, 5, 10, 10, 10, 5, 0, 10, 5, 5, 5, 10, 5},
			{10, 5, 20, 10, 10, 5, 20, 10, 5, 0, 10, 5, 10, 10, 20, 10},
			{17, 17, 34, 34, 17, 17, 34, 34, 17, 17, 34, 34, 5, 5, 10, 5}
	};
	/**
	 * The column is material*4 + segment; getWallHitDamage chooses the row from the type.
	 */
	public static final byte[][] wallHitDamageTable = new byte[][]{
			{0, 0, 0, 0, 0, 0, 10, 0, 0, 0, 15, 5, 5, 5, 20, 10},
			{0, 0, 0, 0, 0, 0, 5, 0, 5, 0, 10, 5, 5, 5, 15, 5}
	};
	/**
	 * Percentages; getCarHitScale turns each value p into 10*(100 - p).
	 */
	public static final byte[][] carHitScaleTable = new byte[][]{
			{90, 10, 95, 10},
			{90, 90, 95, 95}
	};
	public static final byte[][] wallHitScaleTable = new byte[][]{{70, 0, 75, 0, 70, 0, 75, 0, 80, 0, 85, 5, 80, 5, 95, 10}};
	public static final int[] stageImageIds = new int[]{18, 39, 45};
	public static final int[] stageImageCounts = new int[]{1, 6, 5};
	public static final int[] stageMapIds = new int[]{1, 6, 11};
	/**
	 * Selects classifyPhaseFlags rather than classifyFlags in handleEvent for modes other than 3.
	 */
	public static boolean directionalSteering = true;
	/**
	 * When set, a released turn pulls an odd phase back onto an even step in updatePhaseCounters.
	 */
	public static boolean snapPhase = false;
	/**
	 * When false, updateOffset keeps following savedPhase while a turn is held.
	 */
	public static boolean useSavedPhase = true;
	public int pattern;
	public int mode;
	public int[] params;
	public int level;
	public int savedLevel;
	public int extraLevel;
	public int levelDelta;
	/**
	 * Heading step 0..15, wrapping; pattern mirrors it and drives getPhaseAngle.
	 */
	public int phase;
	public int savedPhase;
	public int levelLimit;
	public int maxLevel;
	/**
	 * 1 while in reverse: computeOffsets flips the vector and updateLevel limits the level by
	 * params[1].
	 */
	public int inverted;
	public int timer;
	public int phaseCounter;
	public int extraCounter;
	public int holdCounter;
	/**
	 * These four states are 0 idle, 1 held, and 2 released and waiting for updateLevel or
	 * updatePhaseCounters to finish them.
	 */
	public int accelState;
	public int brakeState;
	public int turnRightState;
	public int turnLeftState;
	public int segment;
	public int direction;

	public PhaseShiftController() {
		reset(this);
	}

	/**
	 * Puts every field back to its start value, with mode 0 selected through setParamSet and
	 * maxLevel at 1024, the full limit.
	 */
	public static final void reset(PhaseShiftController ctrl) {
		ctrl.pattern = 0;
		setParamSet(ctrl, 0);
		ctrl.level = 0;
		ctrl.savedLevel = 0;
		ctrl.extraLevel = 0;
		ctrl.levelDelta = 0;
		ctrl.phase = 0;
		ctrl.savedPhase = 0;
		ctrl.inverted = 0;
		ctrl.levelLimit = ctrl.params[0];
		ctrl.maxLevel = 1024;
		ctrl.timer = 0;
		ctrl.holdCounter = 0;
		ctrl.phaseCounter = 0;
		ctrl.accelState = 0;
		ctrl.brakeState = 0;
		ctrl.turnRightState = 0;
		ctrl.turnLeftState = 0;
		ctrl.segment = 4;
		ctrl.direction = 2;
	}

	public static final int getDirection(PhaseShiftController ctrl) {
		return ctrl.direction;
	}

	/**
	 * Switching mode clears the turn and hold timers, so delays from the old row do not carry
	 * over; levelLimit stays at the full forward max until updateLevel recomputes it from
	 * maxLevel.
	 */
	public static final void setParamSet(PhaseShiftController ctrl, int set) {
		ctrl.mode = set;
		ctrl.params = paramTable[set];
		ctrl.levelLimit = ctrl.params[0];
		ctrl.timer = 0;
		ctrl.holdCounter = 0;
		ctrl.phaseCounter = 0;
	}

	/**
	 * Takes a fraction of the mode's forward max in 1/1024 units: mode 0 with value 512 gives
	 * 512*9216>>10 = 4608. Results from 1 to 511 become 0.
	 */
	public static final void setLevel(PhaseShiftController ctrl, int value) {
		ctrl.level = value * ctrl.params[0] >> 10;
		ctrl.level = Math.min(ctrl.level, ctrl.levelLimit);
		if (ctrl.level > 0 && ctrl.level < 512) {
			ctrl.level = 0;
		}
	}

	// Level relative to the mode's maximum, in 1/1024 units
	public static final int getLevel(PhaseShiftController ctrl) {
		// Inverse of setLevel, rounded down twice: level 4608 in mode 0 gives 1048576/9216 = 113,
		// then 4608*113>>10 = 508, not 512.
		return ctrl.level * (1048576 / ctrl.params[0]) >> 10;
	}

	/**
	 * Multiplies level by factor/1024, with the same cap and 1..511 cut-off as setLevel; factor
	 * 512 halves it.
	 */
	public static final void scaleLevel(PhaseShiftController ctrl, int factor) {
		ctrl.level = factor * ctrl.level >> 10;
		ctrl.level = Math.min(ctrl.level, ctrl.levelLimit);
		if (ctrl.level > 0 && ctrl.level < 512) {
			ctrl.level = 0;
		}
	}

	/**
	 * Cap in 1/1024 of the forward or reverse max; it takes effect on the next updateLevel call.
	 */
	public static final void setMaxLevel(PhaseShiftController ctrl, int maxLevel) {
		ctrl.maxLevel = maxLevel;
	}

	/**
	 * The level is advanced first, so turn delays and drift thresholds read the new level;
	 * updateSecondary runs after released turns (state 2) have been reset to 0.
	 */
	public static final void update(PhaseShiftController ctrl, int dt) {
		updateLevel(ctrl, dt);
		updatePhaseCounters(ctrl, dt);
		updateSecondary(ctrl, dt);
	}

	public static final void updateOffset(PhaseShiftController ctrl, int[] pos, int[] out, int w, int h) {
		int[] tmpVecA = PhaseShiftController.tmpVecA;
		// Mode 3 sets out directly to pos minus half of w and h, shifted into 1/1024 units, with
		// no lead and no easing.
		if (ctrl.mode == 3) {
			out[0] = pos[0] - (w >> 1 << 10);
			out[1] = pos[1] - (h >> 1 << 10);
		} else {
			int phaseSel;
			// savedPhase is used only when useSavedPhase is false and a turn is held, so the
			// output keeps the heading from the start of the turn.
			if (!useSavedPhase && (ctrl.turnLeftState == 1 || ctrl.turnRightState == 1)) {
				phaseSel = ctrl.savedPhase;
			} else {
				phaseSel = ctrl.phase;
			}

			computeOffsets(ctrl, phaseSel, tmpVecA);
			// Level as a fraction of the forward max, times the direction, times half the size:
			// mode 0 at full level 9216, phase 4 and w 240 gives 113*1024>>10 = 113, then
			// 113*9216>>10 = 1017, then 1017*120 = 122040, close to 120<<10.
			int invMax = 1048576 / ctrl.params[0];
			int offsetX = (invMax * tmpVecA[0] >> 10) * ctrl.level >> 10;
			offsetX *= w >> 1;
			int offsetY = (invMax * tmpVecA[1] >> 10) * ctrl.level >> 10;
			offsetY *= h >> 1;
			offsetX += pos[0] - (w >> 1 << 10);
			offsetY += pos[1] - (h >> 1 << 10);
			// Ease the output a quarter of the way towards the target
			out[0] += offsetX - out[0] >> 2;
			// Each call closes only a quarter of the gap, so out must be the same array from call
			// to call: a gap of 400 shrinks to 300, then 225.
			out[1] += offsetY - out[1] >> 2;
		}
	}

	public static final int getPhaseAngle(PhaseShiftController ctrl) {
		// 16 phases times 23040 give 368640 = 360*1024, so the result is degrees in 1/1024 units,
		// 22.5 degrees per phase.
		return ctrl.pattern * 23040;
	}

	/**
	 * Without drift, the velocity is the heading vector scaled by level. While updateSecondary
	 * holds extraLevel above 0, the heading part is scaled by level*716>>10, and a second part
	 * along savedPhase, scaled by extraLevel*25600>>10 (25 times extraLevel), is added.
	 */
	public static final void computeVelocity(PhaseShiftController ctrl, int[] velocity) {
		int[] tmpVecA = PhaseShiftController.tmpVecA;
		if (ctrl.extraLevel > 0) {
			int[] tmpVecB = PhaseShiftController.tmpVecB;
			computeOffsets(ctrl, ctrl.phase, tmpVecA);
			Vec2.scale(velocity, tmpVecA, ctrl.level * 716 >> 10);
			computeOffsets(ctrl, ctrl.savedPhase, tmpVecA);
			Vec2.scale(tmpVecB, tmpVecA, ctrl.extraLevel * 25600 >> 10);
			Vec2.add(velocity, velocity, tmpVecB);
		} else {
			computeOffsets(ctrl, ctrl.phase, tmpVecA);
			Vec2.scale(velocity, tmpVecA, ctrl.level);
		}
	}

	public static final int getSegment(PhaseShiftController ctrl) {
		return ctrl.segment;
	}

	/**
	 * Reacts to a collision: sets segment to a value from 0 to 3, may nudge the phase, and writes
	 * into out a push along the heading. These segment values are the column offset used by the
	 * damage and scale tables.
	 */
	public static final void updateSegment(PhaseShiftController ctrl, int[] pos, MissionController.Collision hit, int[] out) {
		int[] tmpVecA = PhaseShiftController.tmpVecA;
		int[] tmpVecB = PhaseShiftController.tmpVecB;
		int[] tmpVecC = PhaseShiftController.tmpVecC;
		computeOffsets(ctrl, ctrl.phase, tmpVecB);
		Vec2.copy(tmpVecA, hit.normal);
		Vec2.subtract(tmpVecC, hit.contactPoint, pos);
		// A hit whose heading lies within 5 of 90 to the normal gets 0 or 2, and any other hit
		// gets 1 or 3; the slow threshold params[2] picks the lower or the higher value.
		if (Math.abs(Math.abs(Vec2.angleBetween(tmpVecB, tmpVecA)) - 90) <= 5) {
			ctrl.segment = ctrl.level < ctrl.params[2] ? 0 : 2;
		} else {
			ctrl.segment = ctrl.level < ctrl.params[2] ? 1 : 3;
			if (ctrl.mode != 3) {
				if (Vec2.angleBetween(tmpVecB, tmpVecC) >= 0) {
					// Outside mode 3, randomInt(2) decides whether the heading moves one step (2
					// phases) at all; the sign of the angle to the contact point picks the
					// direction, wrapping within 0..14.
					ctrl.phase -= MissionController.randomInt(2) == 0 ? 0 : 2;
					if (ctrl.phase < 0) {
						ctrl.phase = 14;
					}
				} else {
					ctrl.phase += MissionController.randomInt(2) == 0 ? 0 : 2;
					if (ctrl.phase >= 16) {
						ctrl.phase = 0;
					}
				}

				ctrl.pattern = ctrl.phase;
			}
		}

		// The push is at least a quarter of the forward max: mode 0 at level 4000 gives max(2000,
		// 2304) = 2304. It is negated when the contact point lies ahead (dot >= 0), so out points
		// back along the heading.
		int max = Math.max(ctrl.level >> 1, ctrl.params[0] >> 2);
		if (Vec2.dot(tmpVecC, tmpVecB) >= 0) {
			ctrl.direction = 0;
			max = -max;
		} else {
			ctrl.direction = 0;
		}

		Vec2.scale(out, tmpVecB, max);
	}

	/**
	 * Mode 3 maps the held directions straight to a phase; the other modes turn input into flags
	 * and act through handleThrottle and startTurn.
	 */
	public static final void handleEvent(PhaseShiftController ctrl, int event, int input, int extra) {
		if (ctrl.mode == 3) {
			ctrl.inverted = 0;
			ctrl.turnLeftState = 0;
			ctrl.turnRightState = 0;
			// Bits come in pairs: 1 or 64 point to phase 0, 8 or 1024 to phase 4, 2 or 4096 to
			// phase 8, and 4 or 256 to phase 12. Two pairs held together give the diagonal between
			// them, so 1 with 8 gives phase 2. With none held, accelState 0 and brakeState 1 bring
			// the level down.
			if ((input & 1) == 0 && (input & 64) == 0 || (input & 8) == 0 && (input & 1024) == 0) {
				if ((input & 1) == 0 && (input & 64) == 0 || (input & 4) == 0 && (input & 256) == 0) {
					if ((input & 2) == 0 && (input & 4096) == 0 || (input & 8) == 0 && (input & 1024) == 0) {
						if ((input & 2) == 0 && (input & 4096) == 0 || (input & 4) == 0 && (input & 256) == 0) {
							if ((input & 1) == 0 && (input & 64) == 0) {
								if ((input & 2) == 0 && (input & 4096) == 0) {
									if ((input & 4) == 0 && (input & 256) == 0) {
										if ((input & 8) == 0 && (input & 1024) == 0) {
											ctrl.accelState = 0;
											ctrl.brakeState = 1;
										} else {
											ctrl.phase = 4;
											ctrl.pattern = 4;
											ctrl.accelState = 1;
											ctrl.brakeState = 0;
										}
									} else {
										ctrl.phase = 12;
										ctrl.pattern = 12;
										ctrl.accelState = 1;
										ctrl.brakeState = 0;
									}
								} else {
									ctrl.phase = 8;
									ctrl.pattern = 8;
									ctrl.accelState = 1;
									ctrl.brakeState = 0;
								}
							} else {
								ctrl.phase = 0;
								ctrl.pattern = 0;
								ctrl.accelState = 1;
								ctrl.brakeState = 0;
							}
						} else {
							ctrl.phase = 10;
							ctrl.pattern = 10;
							ctrl.accelState = 1;
							ctrl.brakeState = 0;
						}
					} else {
						ctrl.phase = 6;
						ctrl.pattern = 6;
						ctrl.accelState = 1;
						ctrl.brakeState = 0;
					}
				} else {
					ctrl.phase = 14;
					ctrl.pattern = 14;
					ctrl.accelState = 1;
					ctrl.brakeState = 0;
				}
			} else {
				ctrl.phase = 2;
				ctrl.pattern = 2;
				ctrl.accelState = 1;
				ctrl.brakeState = 0;
			}
		} else {
			int flags;
			if (directionalSteering) {
				// event and input are merged, so a bit set in either one counts as pressed.
				flags = classifyPhaseFlags(ctrl, event | input);
			} else {
				flags = classifyFlags(ctrl, event | input);
			}

			if ((flags & 1) != 0) {
				handleThrottle(ctrl, true);
			} else if ((flags & 2) != 0) {
				handleThrottle(ctrl, false);
			}

			// Turns need a level above 0; while inverted the flag meanings swap, so flag 4 turns
			// right.
			if (((flags & 4) != 0 || (flags & 8) != 0) && ctrl.level > 0) {
				if (ctrl.inverted == 0) {
					startTurn(ctrl, (flags & 8) != 0);
				} else {
					startTurn(ctrl, (flags & 4) != 0);
				}
			}

			// A flag that is no longer present moves its held state to 2; in reverse the throttle
			// pair is swapped, because handleThrottle used flag 1 to brake.
			if (ctrl.inverted == 0) {
				if ((flags & 1) == 0 && ctrl.accelState == 1) {
					ctrl.accelState = 2;
				}

				if ((flags & 2) == 0 && ctrl.brakeState == 1) {
					ctrl.brakeState = 2;
				}

				if ((flags & 4) == 0 && ctrl.turnLeftState == 1) {
					ctrl.turnLeftState = 2;
				}

				if ((flags & 8) == 0 && ctrl.turnRightState == 1) {
					ctrl.turnRightState = 2;
				}
			} else {
				if ((flags & 1) == 0 && ctrl.brakeState == 1) {
					ctrl.brakeState = 2;
				}

				if ((flags & 2) == 0 && ctrl.accelState == 1) {
					ctrl.accelState = 2;
				}

				if ((flags & 4) == 0 && ctrl.turnRightState == 1) {
					ctrl.turnRightState = 2;
				}

				if ((flags & 8) == 0 && ctrl.turnLeftState == 1) {
					ctrl.turnLeftState = 2;
				}
			}
		}
	}

	/**
	 * accelState 2 keeps accelerating for 250 time units after release, while brakeState 2 ends at
	 * once. With both held, the delta is params[6] - params[7], so mode 0 gets 6 + 14 = 20.
	 */
	public static final void updateLevel(PhaseShiftController ctrl, int dt) {
		if (ctrl.accelState == 2) {
			ctrl.timer += dt;
			if (ctrl.timer > 250) {
				ctrl.timer = 0;
				ctrl.holdCounter = 0;
				ctrl.accelState = 0;
			}
		}

		if (ctrl.brakeState == 2) {
			ctrl.brakeState = 0;
		}

		if (ctrl.accelState == 0 && ctrl.brakeState == 0) {
			ctrl.levelDelta = 0;
		} else if (ctrl.brakeState == 0) {
			ctrl.levelDelta = ctrl.params[6];
		} else if (ctrl.accelState == 0) {
			ctrl.levelDelta = ctrl.params[7];
		} else {
			ctrl.levelDelta = ctrl.params[6] - ctrl.params[7];
		}

		if (ctrl.inverted == 0) {
			// maxLevel 512 in mode 0 caps the level at 4608; in reverse, params[1] is used
			// instead.
			ctrl.levelLimit = ctrl.maxLevel * ctrl.params[0] >> 10;
		} else {
			ctrl.levelLimit = ctrl.maxLevel * ctrl.params[1] >> 10;
		}

		// Braking below 512 holds the level at 0; after 500 time units of this, brakeState turns
		// to 2 and is cleared on the next call.
		if (ctrl.brakeState != 0 && ctrl.level < 512) {
			ctrl.level = 0;
			ctrl.holdCounter += dt;
			if (ctrl.holdCounter >= 500) {
				ctrl.holdCounter = 0;
				ctrl.brakeState = 2;
			}
		} else {
			// levelDelta is per time unit: mode 0 accelerating with dt 16 adds 96, which the floor
			// then raises to 512.
			ctrl.level += ctrl.levelDelta * dt;
			ctrl.level = Math.min(ctrl.level, ctrl.levelLimit);
			if (ctrl.level > 0 && ctrl.level < 512) {
				ctrl.level = 512;
			}
		}
	}

	/**
	 * Both turn directions share phaseCounter. startTurn primes it with params[8], and no row has
	 * a fast delay above that, so the first step comes on the first update; braking makes the
	 * delay 0, which steps on every call.
	 */
	public static final void updatePhaseCounters(PhaseShiftController ctrl, int dt) {
		int turnDelay;
		if (ctrl.brakeState == 1) {
			turnDelay = 0;
		} else {
			turnDelay = ctrl.level < ctrl.params[2] ? ctrl.params[8] : ctrl.params[9];
		}

		if (ctrl.turnRightState == 1) {
			ctrl.phaseCounter += dt;
			if (ctrl.phaseCounter >= turnDelay) {
				ctrl.phaseCounter = 0;
				// Each step is 2 phases, so a held turn walks the even phases 0, 2, ..., 14 and
				// wraps.
				ctrl.phase += 2;
				if (ctrl.phase >= 16) {
					ctrl.phase = 0;
				}

				ctrl.pattern = ctrl.phase;
			}
		}

		if (ctrl.turnLeftState == 1) {
			ctrl.phaseCounter += dt;
			if (ctrl.phaseCounter >= turnDelay) {
				ctrl.phaseCounter = 0;
				ctrl.phase -= 2;
				if (ctrl.phase < 0) {
					ctrl.phase = 14;
				}

				ctrl.pattern = ctrl.phase;
			}
		}

		// A released turn is finished here and its state set back to 0.
		if (ctrl.turnRightState == 2) {
			if (snapPhase && (ctrl.phase & 1) == 1) {
				ctrl.phase -= 2;
				if (ctrl.phase < 0) {
					ctrl.phase = 14;
				}
			}

			ctrl.pattern = ctrl.phase;
			ctrl.turnRightState = 0;
		}

		if (ctrl.turnLeftState == 2) {
			if (snapPhase && (ctrl.phase & 1) == 1) {
				ctrl.phase += 2;
				if (ctrl.phase >= 16) {
					ctrl.phase = 0;
				}
			}

			ctrl.pattern = ctrl.phase;
			ctrl.turnLeftState = 0;
		}
	}

	/**
	 * Drifts while a turn is held at or above the skid threshold params[4]. After each turn delay,
	 * it moves a share of level and of savedLevel according to how far the level is past the
	 * threshold, scaled by the skid ratio params[5].
	 */
	public static final void updateSecondary(PhaseShiftController ctrl, int dt) {
		if ((ctrl.turnLeftState == 1 || ctrl.turnRightState == 1) && ctrl.level >= ctrl.params[4]) {
			int turnDelay = ctrl.level < ctrl.params[2] ? ctrl.params[8] : ctrl.params[9];
			ctrl.extraCounter += dt;
			if (ctrl.extraCounter >= turnDelay) {
				ctrl.extraCounter = 0;
				// Shift part of the level into the saved direction while turning above the threshold
				int transferRatio = (ctrl.level - ctrl.params[4] << 10) / (ctrl.params[0] - ctrl.params[4]);
				// Mode 0 at full level 9216: (5530<<10)/5530 = 1024, and 1024*51>>10 = 51, so
				// level becomes 9216*973>>10 = 8757; with savedLevel 9216, extraLevel becomes 459
				// and savedLevel 8757. Mode 3's zero ratio moves nothing.
				transferRatio = transferRatio * ctrl.params[5] >> 10;
				ctrl.level = ctrl.level * (1024 - transferRatio) >> 10;
				ctrl.extraLevel = ctrl.savedLevel * transferRatio >> 10;
				ctrl.savedLevel -= ctrl.extraLevel;
			}
		} else {
			// Releasing the turn or falling below the threshold ends the second velocity part in
			// computeVelocity.
			ctrl.extraLevel = 0;
		}
	}

	// Unit vector for one of 16 steps, in 1/1024 fixed point
	public static final void computeOffsets(PhaseShiftController ctrl, int step, int[] out) {
		int x = 0;
		int y = 0;
		// The first switch picks the vector for the matching step in the first quarter, and the
		// second mirrors the signs by quarter: step 6 starts as (723, -723) and becomes (723,
		// 723). Steps outside 0..15 give (0, 0).
		switch (step) {
			case 0:
			case 8:
				x = 0;
				y = -1024;
				break;
			case 1:
			case 7:
			case 9:
			case 15:
				x = 392;
				y = -631;
				break;
			case 2:
			case 6:
			case 10:
			case 14:
				x = 723;
				y = -723;
				break;
			case 3:
			case 5:
			case 11:
			case 13:
				x = 631;
				y = -392;
				break;
			case 4:
			case 12:
				x = 1024;
				y = 0;
		}

		switch (step) {
			case 5:
			case 6:
			case 7:
			case 8:
				y = -y;
				break;
			case 9:
			case 10:
			case 11:
				x = -x;
				y = -y;
				break;
			case 12:
			case 13:
			case 14:
			case 15:
				x = -x;
		}

		// In reverse the vector points backwards, so velocity and push follow the reversed
		// heading.
		if (ctrl.inverted == 1) {
			x = -x;
			y = -y;
		}

		Vec2.set(out, x, y);
	}

	/**
	 * Each flag is set by two single bits or by two combined bits: 32 sets flags 1 and 4, 128 sets
	 * 1 and 8, 2048 sets 2 and 4, and 8192 sets 2 and 8.
	 */
	public static final int classifyFlags(PhaseShiftController ctrl, int mask) {
		int bits = 0;
		if ((mask & 1) != 0 || (mask & 32) != 0 || (mask & 64) != 0 || (mask & 128) != 0) {
			bits |= 1;
		}

		if ((mask & 2) != 0 || (mask & 2048) != 0 || (mask & 4096) != 0 || (mask & 8192) != 0) {
			bits |= 2;
		}

		if ((mask & 4) != 0 || (mask & 32) != 0 || (mask & 256) != 0 || (mask & 2048) != 0) {
			bits |= 4;
		}

		if ((mask & 8) != 0 || (mask & 128) != 0 || (mask & 1024) != 0 || (mask & 8192) != 0) {
			bits |= 8;
		}

		return bits;
	}

	public static final int classifyPhaseFlags(PhaseShiftController ctrl, int mask) {
		int bits = 0;
		int targetPhase;
		// Bit 512 or 16 returns only flag 2; otherwise the pressed direction becomes a target
		// phase, and the flags steer toward it.
		if ((mask & 512) == 0 && (mask & 16) == 0) {
			if ((mask & 32) == 0 && ((mask & 1) == 0 || (mask & 4) == 0)) {
				if ((mask & 128) == 0 && ((mask & 1) == 0 || (mask & 8) == 0)) {
					if ((mask & 2048) == 0 && ((mask & 2) == 0 || (mask & 4) == 0)) {
						if ((mask & 8192) == 0 && ((mask & 2) == 0 || (mask & 8) == 0)) {
							if ((mask & 64) == 0 && (mask & 1) == 0) {
								if ((mask & 1024) == 0 && (mask & 8) == 0) {
									if ((mask & 4096) == 0 && (mask & 2) == 0) {
										if ((mask & 256) == 0 && (mask & 4) == 0) {
											targetPhase = 16;
										} else {
											targetPhase = 12;
										}
									} else {
										targetPhase = 8;
									}
								} else {
									targetPhase = 4;
								}
							} else {
								targetPhase = 0;
							}
						} else {
							targetPhase = 6;
						}
					} else {
						targetPhase = 10;
					}
				} else {
					targetPhase = 2;
				}
			} else {
				targetPhase = 14;
			}

			// 16 means no direction pressed
			if (targetPhase < 16) {
				int diff;
				int clockwise;
				// diff < 8 on the way up means the target lies clockwise. Phase 14 with target 2
				// gives diff 12 on the way down, so clockwise is 1, and flag 8 turns through 0 to
				// 2.
				if (targetPhase >= ctrl.phase) {
					diff = targetPhase - ctrl.phase;
					clockwise = diff < 8 ? 1 : 0;
				} else {
					diff = ctrl.phase - targetPhase;
					clockwise = diff < 8 ? 0 : 1;
				}

				if (diff == 0) {
					bits |= 1;
				} else if (diff == 8) {
					bits |= 2;
				} else {
					bits |= clockwise != 0 ? 8 : 4;
					// handleEvent turns only with a level above 0, so a near standstill is raised
					// to 337/1024 of the forward max, which is 3033 in mode 0.
					if (ctrl.level <= 512) {
						ctrl.level = ctrl.params[0] * 337 >> 10;
					}
				}
			}
		} else {
			bits |= 2;
		}

		return bits;
	}

	public static final void handleThrottle(PhaseShiftController ctrl, boolean forward) {
		if (forward) {
			// While reversing and still moving, the forward input brakes instead of
			// flipping direction; only a stop lets it switch. The timers reset only when the state
			// is entered.
			if (ctrl.inverted != 0 && (ctrl.level > 0 || ctrl.brakeState == 1)) {
				if (ctrl.brakeState != 1) {
					ctrl.timer = 0;
					ctrl.holdCounter = 0;
				}

				ctrl.brakeState = 1;
				ctrl.inverted = 1;
			} else {
				if (ctrl.accelState != 1) {
					ctrl.timer = 0;
					ctrl.holdCounter = 0;
				}

				ctrl.accelState = 1;
				ctrl.inverted = 0;
			}
		} else if (ctrl.inverted != 1 && (ctrl.level > 0 || ctrl.brakeState == 1)) {
			if (ctrl.brakeState != 1) {
				ctrl.timer = 0;
				ctrl.holdCounter = 0;
			}

			ctrl.brakeState = 1;
			ctrl.inverted = 0;
		} else {
			if (ctrl.accelState != 1) {
				ctrl.timer = 0;
				ctrl.holdCounter = 0;
			}

			ctrl.accelState = 1;
			ctrl.inverted = 1;
		}
	}

	/**
	 * Phase, level and counter are captured only when the turn is newly pressed, so holding it
	 * keeps the turn's starting point.
	 */
	public static final void startTurn(PhaseShiftController ctrl, boolean right) {
		if (right && ctrl.turnRightState != 1 || !right && ctrl.turnLeftState != 1) {
			ctrl.phaseCounter = ctrl.params[8];
			ctrl.savedPhase = ctrl.phase;
			ctrl.savedLevel = ctrl.level;
		}

		if (right) {
			ctrl.turnRightState = 1;
		} else {
			ctrl.turnLeftState = 1;
		}
	}

	/**
	 * Sets the states directly from four booleans, always in forward. While down is true, each
	 * call cancels acceleration and restarts the brake timers. Unlike startTurn, it refreshes
	 * savedPhase and savedLevel on every call with a turn held while moving.
	 */
	public static final void applyFlags(PhaseShiftController ctrl, boolean left, boolean right, boolean up, boolean down) {
		ctrl.inverted = 0;
		if (left) {
			ctrl.turnLeftState = 1;
		} else if (ctrl.turnLeftState == 1) {
			ctrl.turnLeftState = 2;
		}

		if (right) {
			ctrl.turnRightState = 1;
		} else if (ctrl.turnRightState == 1) {
			ctrl.turnRightState = 2;
		}

		if (left || right) {
			if (ctrl.level > 0) {
				ctrl.savedPhase = ctrl.phase;
				ctrl.savedLevel = ctrl.level;
			}
		}

		if (up) {
			ctrl.accelState = 1;
		} else if (ctrl.accelState == 1) {
			ctrl.accelState = 2;
		}

		if (down) {
			ctrl.brakeState = 1;
			ctrl.timer = 0;
			ctrl.holdCounter = 0;
			ctrl.accelState = 0;
		} else if (ctrl.brakeState == 1) {
			ctrl.brakeState = 2;
		}
	}

	/**
	 * Type 0 with material 2 and segment 2 reads index 10, giving 15.
	 */
	public static final int getWallHitDamage(int type, int material, int segment) {
		int value = 0;
		if (material >= 0 && material < 4) {
			// Types up to 2 share row 0, and type 3 uses row 1.
			int tableIndex = type <= 2 ? 0 : type - 2;
			value = wallHitDamageTable[tableIndex][material * 4 + segment];
		}

		return value;
	}

	public static final int getRadius(int type) {
		// Only type 3 is used in full; the others are cut to two thirds, so 15360 becomes 10240.
		return type == 3 ? radiusTable[type] : radiusTable[type] * 2 / 3;
	}

	/**
	 * Type 2 hitting type 0 in segment 2 reads row 2 at index 2, giving 20.
	 */
	public static final int getCarHitDamage(int type, int otherType, int segment) {
		return carHitDamageTable[type][otherType * 4 + segment];
	}

	public static final int getCarHitScale(int type, int otherType, int segment) {
		int tableIndex = type <= 2 ? 0 : type - 2;
		// A percentage p becomes 10*(100 - p), so 90 gives 100 and 10 gives 900.
		return 10 * (100 - carHitScaleTable[tableIndex][segment]);
	}

	public static final int getWallHitScale(int type, int material, int segment) {
		int value = 0;
		if (material >= 0 && material < 4) {
			// Materials outside 0..3 return 0.
			value = 10 * (100 - wallHitScaleTable[0][material * 4 + segment]);
		}

		return value;
	}
}
