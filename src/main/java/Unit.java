/**
 * Runs two layers of game logic: per-entity behaviour, where update dispatches on currentState to
 * small state handlers that move the unit, time transitions with stateAge and hand off through
 * setState, and static match-wide state for hp, boss energy, attack level, flags and the wave
 * schedule. An attack enters through applyAttack, which counts tagged entities per lane, lets
 * fireAtTargets resolve each one by type and add score, then lowers level by the strength it
 * returns. Waves start with initWave and advance each frame through tickWave, which walks a window
 * of up to five table rows and spawns units with spawnWaveUnit and spawnUnit. spawnUnit places a
 * unit at angles that computeSlotPos reads from edgeAngles, so layoutSprites must fill edgeAngles
 * before any spawn. Every position is a packed long, and each vector step in this code unpacks
 * both halves, combines them and repacks.
 */
public final class Unit extends Entity {
	// Positions are packed as (x << 32 | y & 0xffffffffL).
	public static final long topOffset = (long) 0 << 32 | -Entity.toFixed(39) & 0xffffffffL;
	public static final int walkStep = Entity.toFixed(12);
	/**
	 * getHitBox chooses among playerBox, shotBox and unitBox by type; the high word holds
	 * toFixed(18) and the low word toFixed(12).
	 */
	public static final long playerBox = (long) Entity.toFixed(18) << 32 | Entity.toFixed(12) & 0xffffffffL;
	public static final long shotBox = (long) Entity.toFixed(3) << 32 | Entity.toFixed(3) & 0xffffffffL;
	public static final long unitBox = (long) Entity.toFixed(18) << 32 | Entity.toFixed(12) & 0xffffffffL;
	public static final int shotSpeed = Entity.toFixed(9);
	public static final int pickupSpeed = Entity.toFixed(2);
	/**
	 * Indexed by table column 7 minus 1 to give lockRange in pixels, which inRangeOf converts with
	 * toFixed; targetDistance works out to toFixed(49), since 43 + ((55 - 43) >> 1) = 49.
	 */
	public static final int[] slotWidths = {43, 55, 71};
	public static final int boardSize = AppTHQswfb.min(176, 205) * 6 >> 4;
	/**
	 * dashState compares a unit's distance from targetPos against this fixed-point limit.
	 */
	public static final int boardLimit = Entity.toFixed(boardSize);
	// Midpoint between the first two slot widths
	public static final int targetDistance = Entity.toFixed(slotWidths[0] + ((slotWidths[1] - slotWidths[0]) >> 1));
	public static final int attackReach = Entity.toFixed(11);
	/**
	 * Indexed by table column 2 minus 1, so that column must hold 1 to 5. chaseState divides the
	 * distance by velocity, so 140 gives a smaller step per frame than 60.
	 */
	public static final int[] speeds = {140, 120, 100, 80, 60};
	public static final int flagSpeed = Entity.toFixed(0);
	/**
	 * Row counts of the wave tables, indexed by wave >> 1, so two consecutive waves share one
	 * table and wave must stay below 20.
	 */
	public static final int[] waveSizes = {26, 25, 17, 30, 27, 27, 27, 23, 19, 10};
	/**
	 * holdStart is the frozen elapsed time while a hold runs and -1 otherwise; holdTick is when
	 * the hold began, holdDuration its length, and holdTotal the base that holdElapsed subtracts
	 * from currentTime.
	 */
	public static int holdStart;
	public static int holdTick;
	public static int holdDuration;
	public static int holdTotal;
	/**
	 * enemyCount rises in enterTypeState for type 1 and caps spawnUnit; chargingCount is kept by
	 * setState as the number of units in state 13 or 54.
	 */
	public static int enemyCount;
	public static int projectileCount;
	public static int spinnerCount;
	public static int pickupCount;
	public static int chargingCount;
	public static int lastRate;
	/**
	 * Wraps modulo 1073741823 in the constructor, so ids stay in 0 to 1073741822.
	 */
	public static int instanceCounter;
	public int id;
	/**
	 * Stays -1 until update first finds the unit on screen; isTargetable and findOtherUnit skip
	 * units still at -1.
	 */
	public int appearTime = -1;
	public int currentState;
	public int stateTicks;
	public int stateStartTick;
	public int velocity;
	public int height;
	public int randomOffset;
	public int nextDelay;
	public int landingHeight;
	public int tier;
	public boolean visible = true;
	/**
	 * lane and laneSlot together select bit (lane << 2) + laneSlot in buildAvailableMask, so lane
	 * is 0 to 3 and laneSlot 0 to 3.
	 */
	public int lane;
	public int laneSlot;
	public int lockRange;
	/**
	 * chaseTime and chaseRange are milliseconds: retreatState waits chaseTime plus a random draw
	 * bounded by chaseRange, and chaseState swaps in the Next pair once the unit is within
	 * lockRange.
	 */
	public int chaseTime;
	public int chaseRange;
	public int chaseTimeNext;
	public int chaseRangeNext;
	public boolean useAltAnim;
	public int hitCount;
	public int lastMoveTick;
	public int lastSeenTick;
	public int effectId;
	/**
	 * A direction in 0 to 511; onAttackHit masks with 0x1ff after each turn.
	 */
	public int heading;
	public int shooterId;
	public boolean isAlerted;
	public static int towerCounter;
	public int animStep;
	/**
	 * Written by layoutSprites and read by computeSlotPos; each entry stays zero until
	 * layoutSprites has run.
	 */
	public static int[] edgeAngles = new int[8];
	/**
	 * Scratch list for markTargets; it is filled from index 0 and every filled entry is nulled
	 * again before markTargets returns.
	 */
	public static Unit[] candidates = new Unit[10];
	/**
	 * Rebuilt by applyAttack on each attack and read by gatherState to choose a lane.
	 */
	public static int[] laneCounts = new int[4];
	public static int[] spawnTotals = new int[4];
	/**
	 * waveIndex is the first table row still in the spawn window and ringIndex the ring slot
	 * paired with it; ringFlags counts units spawned per slot and ringTimes keeps the elapsed time
	 * of each slot's last spawn.
	 */
	private static int waveIndex;
	private static int waveBase;
	private static int waveCount;
	private static int ringIndex;
	private static byte[] ringFlags = new byte[5];
	private static int[] ringTimes = new int[5];
	/**
	 * waveDone stops updateWave. waveOffset counts restarts in survival or escalated play, adding
	 * to player damage and row quotas and dividing spawn delays and chase times.
	 */
	public static boolean waveDone;
	public static int waveOffset;
	public Effects sprite;
	public static boolean hasPending;
	public static boolean lastFlag;
	public static int maxHp;
	public static int hp;
	public static int lastHp;
	public static int lastHpTick;
	/**
	 * onAttackHit pushes this graceTicks into the future, so regenHp stays idle for graceTicks
	 * plus 250 ms after a hit.
	 */
	public static int lastRegenTick;
	public static int graceTicks;
	public static int maxEnergy;
	public static int energy;
	public static int lastEnergy;
	public static int lastEnergyTick;
	public static int lastFlagTime;
	/**
	 * Bit set written by addFlag: bit 4 comes from setState's charging bonus and bits 8 and up
	 * from startPick.
	 */
	public static int flagMask;
	public static int lastLevel;
	/**
	 * Kept in 0 to 5 by setLevel; applyAttack lowers it and applyPick raises it.
	 */
	public static int level;
	public static String statusText;
	public static int prevLevel;
	/**
	 * -1 means no pick is waiting; startPick sets it and applyPick consumes it.
	 */
	public static int pickLevel;
	/**
	 * -1 means no action is waiting; applyAttack stamps it and idleState clears it on its way to
	 * state 3.
	 */
	public static int pendingActionTime;
	public static int lastHitType;

	public Unit(int type) {
		super(type);
		instanceCounter = (instanceCounter + 1) % 1073741823;
		id = instanceCounter;
	}

	/**
	 * Ends early while input is locked, and in lock mode 0 also resets input and shows hint 66;
	 * that path returns before releaseAttack. Otherwise it counts tagged units per lane, lets
	 * fireAtTargets resolve them, and for hit types 0 and 1 lowers level by the returned strength.
	 * Example: level 3 with only type 1 units tagged returns strength 5, so level becomes max(0, 3
	 * - 5) = 0 and the player gets tag 2.
	 */
	public static final void applyAttack(int hitType) {
		if (AppTHQswfb.isInputLocked()) {
			if (AppTHQswfb.lockMode == 0) {
				AppTHQswfb.resetInput();
				AppTHQswfb.clearAttack();
				AppTHQswfb.showHint(66);
			}
			return;
		}
		int hit = 0;
		// laneCounts must start at zero because the loop below only increments it.
		clearLaneCounts();
		for (Entity entity = Entity.head; entity != null; entity = entity.next()) {
			if (entity.active && entity.hasTag(hitType)) {
				if (entity.type == 1) {
					Unit unit = (Unit) entity;
					laneCounts[unit.lane]++;
				} else {
					if (entity.type == 0) {
						// The continue skips setting hit, so a tagged type 0 entity starts a pick
						// but on its own never reaches fireAtTargets.
						startPick(hitType);
						continue;
					}
					// Type 8 counts toward lane 1; types 13 to 17 set hit without touching
					// laneCounts, and any other type is ignored.
					if (entity.type == 8) {
						laneCounts[1]++;
					} else if (entity.type != 15 && entity.type != 13 && entity.type != 16 && entity.type != 17 && entity.type != 14) {
						continue;
					}
				}
				hit = 1;
			}
		}
		if (hit != 0) {
			pendingActionTime = AppTHQswfb.currentTime();
			lastHitType = hitType;
			int strength = fireAtTargets(lastHitType);
			if (hitType == 0 || hitType == 1) {
				Effects.spawnBurst(AppTHQswfb.player, false, 0, 0, 4, 4, 6, 1000);
				if (hitType == 0) {
					if (level == 3) {
						// Uses level before the drop at setLevel below; with maxHp 50 this heals
						// 20, capped at maxHp.
						hp = AppTHQswfb.clamp(hp + maxHp * 40 / 100, 0, maxHp);
					} else if (level == 5) {
						// Starts a 1500 ms hold only when none is running, since holdStart is -1
						// only between holds.
						if (AppTHQswfb.isChallengeMode() && holdStart == -1) {
							startHold(1500);
						}
						Effects.spawnFlash(AppTHQswfb.player, 0, 0);
					}
				}
				// Tags are replaced after the level drop, so the new tag is 2 plus the new level.
				AppTHQswfb.player.releaseTags(false, -1);
				setLevel(AppTHQswfb.max(0, level - strength));
				AppTHQswfb.player.addTag(2 + level);
				prevLevel = level;
			}
		}
		// Runs whether or not anything was hit, but the locked-input path returns before this.
		AppTHQswfb.releaseAttack();
	}

	public static final void endAttack() {
		AppTHQswfb.releaseAttack();
	}

	/**
	 * Example: hit type 3 makes prevLevel 2 and sets flag bit 9, since offset is 1. Score goes
	 * through addScore, so difficulty scaling applies.
	 */
	private static void startPick(int hitType) {
		pickLevel = hitType;
		AppTHQswfb.player.setCollidable(false);
		int offset = pickLevel - 2;
		prevLevel = offset + 1;
		addScore(20);
		addFlag(8 + offset);
	}

	/**
	 * Clamps to 0 to 5, so setLevel(7) stores 5, then refreshes statusText and raises
	 * levelChanged.
	 */
	public static final void setLevel(int newLevel) {
		int previous = level;
		level = AppTHQswfb.clamp(newLevel, 0, 5);
		statusText = AppTHQswfb.levelName(level);
		// Targets are unmarked when level reaches 0 or rises.
		if (level == 0 || level > previous) {
			unmarkTargets();
		}
		AppTHQswfb.levelChanged = true;
	}

	/**
	 * picked is the level the pick stands for. Matching lastLevel or being one above the current
	 * level raises level by one; any other value only swaps the tag and sets prevLevel. Example:
	 * pickLevel 4 with level 2 gives picked 3, which is level + 1, so the player gets tag 5 and
	 * level becomes 3. Every path clears pickLevel.
	 */
	public static final void applyPick() {
		if (pickLevel == -1) {
			return;
		}
		int picked = pickLevel - 1;
		if (picked == lastLevel) {
			AppTHQswfb.player.removeTag(pickLevel, true, false);
			setLevel(level + 1);
		} else if (picked == level + 1) {
			AppTHQswfb.player.removeTag(pickLevel, true, false);
			AppTHQswfb.player.addTag(2 + picked);
			setLevel(level + 1);
		} else {
			AppTHQswfb.player.removeTag(pickLevel, true, false);
			AppTHQswfb.player.addTag(pickLevel + 1);
			prevLevel = picked + 1;
		}
		pickLevel = -1;
		AppTHQswfb.levelChanged = true;
	}

	public static final void resetFlags() {
		flagMask = 0;
		lastFlagTime = -1;
	}

	/**
	 * Each call also restamps lastFlagTime, so it records the newest flag.
	 */
	private static void addFlag(int bit) {
		flagMask |= 1 << bit;
		lastFlagTime = AppTHQswfb.currentTime();
	}

	public static final boolean hasFlag(int bit) {
		if ((flagMask & 1 << bit) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the flag mask first, then resolves every active entity that carries hitType by its
	 * type. result starts at 5 and is overwritten, not minimised: types 13 to 16 set 1 and type 17
	 * sets the current level, so the last such entity in list order decides the strength.
	 */
	private static int fireAtTargets(int hitType) {
		int now = AppTHQswfb.currentTime();
		resetFlags();
		int result = 5;
		for (Entity entity = Entity.head; entity != null; entity = entity.next()) {
			if (entity.active && entity.hasTag(hitType)) {
				if (entity.type == 1) {
					Unit unit = (Unit) entity;
					// tryEngage returns 1 only when the unit counts as a kill, and only then is
					// its cost scored.
					if (tryEngage(hitType, entity) > 0) {
						grantKillReward(unit, 39);
					}
				} else if (entity.type == 8) {
					Unit unit = (Unit) entity;
					unit.removeTag(hitType, false, false);
					if (hitType == 1) {
						if (AppTHQswfb.bossKind == 0) {
							Effects.spawnBurst(AppTHQswfb.boss, false, 0, 0, 8, 3, 4, 1000);
							// Boss damage goes to energy; at level 4 this removes 24.
							applyDamage(false, 6 * level, false);
						} else if (AppTHQswfb.bossKind == 1) {
							Effects.spawnRing(AppTHQswfb.boss, 0, 0, level);
						} else if (AppTHQswfb.bossKind == 2) {
							Effects.spawnBeam(AppTHQswfb.boss, 0, 0, 0, 0, 15);
							applyDamage(false, 6 * level, false);
						} else {
							Effects.spawnBolt(AppTHQswfb.boss, 0, 0, AppTHQswfb.random(176), 0, 20);
							applyDamage(false, 6 * level, false);
						}
						if (unit.currentState == 25) {
							// Sparks spread 16 units on either side of a random base angle offset
							// from 128.
							int angle = 128 + AppTHQswfb.random(256);
							Effects.spawnSparks(false, Entity.getX(unit.position), Entity.getY(unit.position) - AppTHQswfb.random(AppTHQswfb.bossHeight >> 1), 15,
									angle - 16, angle + 16, 650);
						}
						// Scored only while the boss still has energy after the damage above.
						if (energy > 0) {
							addScore(10 * level);
						}
					}
				} else if (entity.type == 15) {
					Unit unit = (Unit) entity;
					unit.setCollidable(false);
					grantKillReward(unit, 39);
					result = 1;
					unit.velocity = 0;
					unit.setState(118);
					if (AppTHQswfb.stageNumber == 16) {
						AppTHQswfb.shakeStart = now;
						AppTHQswfb.shakeDuration = 3000;
					}
					long pos = unit.position;
					Effects.spawnBurst(null, false, Entity.getX(pos), Entity.getY(pos) - 13, 20, 20, 7, 1000);
				} else if (entity.type == 13) {
					Unit unit = (Unit) entity;
					unit.setCollidable(false);
					unit.setState(120);
					long pos = unit.position;
					addScore(unit.computeCost());
					Effects.spawnStars(Entity.getX(pos), Entity.getY(pos) - 17, 40);
					Effects.spawnBolt(unit, 0, 0, AppTHQswfb.random(176), 0, 10);
					result = 1;
				} else if (entity.type == 16) {
					if (AppTHQswfb.demoMode != 0 && !AppTHQswfb.flagTaken && hitType == 9) {
						AppTHQswfb.flagTaken = true;
					}
					Unit unit = (Unit) entity;
					unit.setCollidable(true);
					unit.remove(false);
					addScore(unit.computeCost());
					result = 1;
				} else if (entity.type == 14) {
					Unit unit = (Unit) entity;
					unit.setCollidable(false);
					unit.setState(116);
					long pos = unit.position;
					addScore(unit.computeCost());
					int x = Entity.getX(pos);
					int y = Entity.getY(pos);
					Effects.spawnStars(x, y - 25, 20);
					Effects.spawnBurst(null, false, x, y - 25, 20, 20, 7, 1000);
					result = 1;
				} else if (entity.type == 17) {
					Entity counter = entity;
					counter.setCollidable(false);
					// Raises the target by the level, capped at 10. Example: value 3, target 3,
					// level 4 gives target 7, and the loop below scores 400 + 500 + 600 + 700 =
					// 2200 before difficulty scaling.
					AppTHQswfb.counterTarget = AppTHQswfb.min(10, AppTHQswfb.max(AppTHQswfb.counterTarget, AppTHQswfb.counterValue) + level);
					result = level;
					long pos = counter.position;
					Effects.spawnBurst(null, false, Entity.getX(pos), Entity.getY(pos), 20, 20, 7, 1000);
					int bonus = 0;
					for (int step = AppTHQswfb.counterValue + 1; step <= AppTHQswfb.counterTarget; step++) {
						bonus += step * 100;
					}
					addScore(bonus);
				}
			}
		}
		return result;
	}

	/**
	 * Scores the unit's computeCost through addScore, so difficulty scaling applies.
	 */
	private static void grantKillReward(Unit unit, int reason) {
		addScore(unit.computeCost());
	}

	/**
	 * Difficulty 2 doubles points and difficulty 1 multiplies by 1.5 with the shift rounding down,
	 * so 25 becomes 37; other difficulties pass points unchanged.
	 */
	private static void addScore(int points) {
		if (AppTHQswfb.difficulty == 2) {
			points <<= 1;
		} else if (AppTHQswfb.difficulty == 1) {
			points = points * 3 >> 1;
		}
		AppTHQswfb.addScore(points);
	}

	/**
	 * Returns 1 when the unit counts as a kill and 0 otherwise. Hit type 0 at levels 1 to 5 has
	 * fixed outcomes; every other case goes through the demo shortcut or the neighbour checks
	 * below.
	 */
	private static int tryEngage(int hitType, Entity entity) {
		Unit unit = (Unit) entity;
		unit.removeTag(hitType, true, false);
		if (hitType == 0) {
			switch (level) {
				case 1:
					// At level 1 the first hit only starts the 10000 ms hover in state 54; a later
					// hit while in state 13 or 54 sends the unit to state 52 and counts as a kill.
					unit.effectId = Effects.spawnBurst(unit, false, 0, 0, 15, 20, 8, 10000);
					if (unit.currentState != 13 && unit.currentState != 54) {
						unit.setState(54);
						return 0;
					}
					unit.setState(52);
					return 1;
				case 2:
					Effects.spawnRing(unit, 0, 0, level);
					Effects.stop(unit.effectId);
					// State 56 begins the chain stun, roar, rest and back to chase, and it is not
					// a kill.
					unit.height = 0;
					unit.setState(56);
					return 0;
				case 3:
					Effects.spawnBeam(unit, 0, 0, 0, 0, 15);
					Effects.stop(unit.effectId);
					unit.setState(59);
					unit.effectId = Effects.spawnBurst(unit, true, 0, -19, 5, 5, 2, 4000);
					return 1;
				case 4:
					Effects.spawnMarker(Entity.getX(AppTHQswfb.player.position) + hudOffsetX(), Entity.getY(AppTHQswfb.player.position) + hudOffsetY());
					// Alerted units are excluded by isTargetable and aim at another unit in
					// spawnProjectile until retreatState clears the flag.
					unit.isAlerted = true;
					unit.lastSeenTick = AppTHQswfb.currentTime();
					return 0;
				case 5: {
					int x = Entity.getX(unit.position);
					Effects.spawnBolt(unit, x, 0, x, Entity.getY(unit.position) - 24, 20);
					unit.setState(55);
					return 1;
				}
				default:
					break;
			}
		}
		if (AppTHQswfb.demoMode != 0) {
			unit.setState(52);
			return 1;
		}
		unit.countNeighbors();
		// A touching neighbour puts the unit into charging state 13 unless it is already charging;
		// it is never a kill.
		if (Entity.touchingCount > 0) {
			if (unit.currentState != 13 && unit.currentState != 54) {
				unit.setState(13);
				unit.effectId = Effects.spawnBurst(unit, false, 0, 0, 15, 20, 4, 5000);
			}
			return 0;
		}
		if (Entity.nearCount > 0) {
			unit.setState(52);
			AppTHQswfb.onUnitEngaged(unit);
			return 1;
		}
		if (unit.currentState != 13 && unit.currentState != 54) {
			long pos = entity.position;
			long target = AppTHQswfb.targetPos;
			// Packs pos minus targetPos per half and compares its length with targetDistance; a
			// close unit dashes in state 15 without counting as a kill.
			if (AppTHQswfb.withinDistance((long) ((int) (pos >> 32) - (int) (target >> 32)) << 32 | (int) pos - (int) target & 0xffffffffL,
					targetDistance)) {
				unit.setState(15);
				Effects.stop(unit.effectId);
				AppTHQswfb.onUnitEngaged(unit);
				return 0;
			}
		}
		unit.setState(52);
		Effects.stop(unit.effectId);
		AppTHQswfb.onUnitEngaged(unit);
		return 1;
	}

	/**
	 * toPlayer selects player hp; otherwise boss energy takes the hit. Player damage first gains
	 * waveOffset when escalating and is then multiplied by 5 on the full challenge counter, so 3
	 * with waveOffset 2 becomes 25. Both pools floor at 0, and the HUD is flagged only when the
	 * value changed.
	 */
	public static final void applyDamage(boolean toPlayer, int amount, boolean flag) {
		int now = AppTHQswfb.currentTime();
		if (toPlayer) {
			if (AppTHQswfb.invulnerable) {
				return;
			}
			if (AppTHQswfb.isSurvivalMode() || AppTHQswfb.escalated && !AppTHQswfb.escalationPaused) {
				amount += waveOffset;
			}
			if (AppTHQswfb.isChallengeMode() && AppTHQswfb.stageNumber == 18 && AppTHQswfb.counterValue == 10) {
				amount *= 5;
			}
			int previous = hp;
			hp = AppTHQswfb.max(0, hp - amount);
			lastHpTick = now;
			lastFlag = flag;
			if (hp != previous) {
				syncHpSnapshot();
				AppTHQswfb.hudDirty = true;
			}
			return;
		}
		int previous = energy;
		energy = AppTHQswfb.max(0, energy - amount);
		lastEnergyTick = now;
		if (energy != previous) {
			syncHpSnapshot();
			AppTHQswfb.hudDirty = true;
		}
		byte bossState;
		// While energy remains and the boss's base state is 22 or 23, each hit calls spawnAtBoss
		// again.
		if (energy > 0 && ((bossState = AppTHQswfb.bossStates[AppTHQswfb.bossKind]) == 22 || bossState == 23)) {
			AppTHQswfb.spawnAtBoss(AppTHQswfb.boss.position);
		}
	}

	/**
	 * Adds at most 1 hp per call and no more than once per 250 ms. It pauses while a boss is in
	 * state 24 and during challenge stage 18 with the counter at 10.
	 */
	public static final void regenHp() {
		if (AppTHQswfb.isChallengeMode() && AppTHQswfb.stageNumber == 18 && AppTHQswfb.counterValue == 10) {
			return;
		}
		int now = AppTHQswfb.currentTime();
		if (hp > 0 && hp < maxHp && now - lastRegenTick > 250 && (!AppTHQswfb.isBossStage() || AppTHQswfb.boss.currentState != 24)) {
			int previous = hp;
			hp = AppTHQswfb.min(maxHp, hp + 1);
			lastRegenTick = now;
			if (hp != previous) {
				syncHpSnapshot();
				AppTHQswfb.hudDirty = true;
			}
		}
	}

	/**
	 * lastEnergy is copied only on boss stages.
	 */
	public static final void syncHpSnapshot() {
		lastHp = hp;
		if (AppTHQswfb.isBossStage()) {
			lastEnergy = energy;
		}
	}

	/**
	 * Horizontal and vertical offsets from the player used to place the level 4 marker in
	 * tryEngage; they flip with facingRight.
	 */
	public static final int hudOffsetX() {
		if (AppTHQswfb.facingRight) {
			return 6;
		}
		return -2;
	}

	public static final int hudOffsetY() {
		if (AppTHQswfb.facingRight) {
			return -45;
		}
		return -41;
	}

	/**
	 * Zeroes every spawn counter, including lastRate, which setTargetRate compares against.
	 */
	public static final void resetSpawnCounts() {
		enemyCount = 0;
		projectileCount = 0;
		spinnerCount = 0;
		pickupCount = 0;
		chargingCount = 0;
		lastRate = 0;
	}

	/**
	 * Freezes the wave clock: holdElapsed keeps returning holdStart, and holdTotal grows so the
	 * clock resumes where it stopped. Example: holdTotal 1000 at time 5000 freezes elapsed at
	 * 4000; once the hold ends at 6600, elapsed reads 6600 - 2500 = 4100.
	 */
	private static void startHold(int duration) {
		holdStart = holdElapsed();
		holdTick = AppTHQswfb.currentTime();
		holdDuration = duration;
		holdTotal += duration;
	}

	private static void clearHold() {
		holdStart = -1;
		holdTick = -1;
		holdDuration = 0;
	}

	private static int holdElapsed() {
		if (holdStart != -1) {
			return holdStart;
		}
		return AppTHQswfb.currentTime() - holdTotal;
	}

	/**
	 * Clears the slot being left so it can serve row waveIndex + 5 when that row enters the
	 * window.
	 */
	private static void advanceRing() {
		ringFlags[ringIndex] = 0;
		ringTimes[ringIndex] = 0;
		ringIndex = (ringIndex + 1) % 5;
		waveIndex++;
	}

	/**
	 * Selects table 11 + (wave >> 1) and starts at the first row whose column 0 equals wave; no
	 * match marks the wave done. Example: wave 5 uses table 13 with 17 rows. Setting holdTotal to
	 * now makes the wave clock start at 0.
	 */
	public static final void initWave(int wave) {
		waveIndex = -1;
		waveBase = 11 + (wave >> 1);
		waveCount = waveSizes[wave >> 1];
		for (int row = 0; row < waveCount; row++) {
			if (wave == AppTHQswfb.tableValue(waveBase, row, 0)) {
				waveIndex = row;
				break;
			}
		}
		for (int slot = 4; slot >= 0; slot--) {
			ringFlags[slot] = 0;
			ringTimes[slot] = 0;
		}
		waveDone = waveIndex == -1;
		holdStart = -1;
		holdDuration = 0;
		holdTotal = AppTHQswfb.currentTime();
	}

	public static final void tickWave() {
		if (AppTHQswfb.demoMode != 0) {
			return;
		}
		updateWave();
	}

	/**
	 * Scans up to five rows from waveIndex, each paired with ring slot (ringIndex + offset) % 5.
	 * The first row whose wave or delay is not yet reached ends the pass. When the head row has
	 * met its quota, the ring advances by one row per call. When the head row is past the table or
	 * not yet due, the table restarts with a higher waveOffset in survival or escalated play, or
	 * the wave ends.
	 */
	private static void updateWave() {
		if (waveDone) {
			return;
		}
		if (holdStart != -1 && AppTHQswfb.currentTime() - holdTick > holdDuration) {
			clearHold();
		}
		int wave = AppTHQswfb.currentWave();
		int elapsed = holdElapsed();
		int offset = 0;
		while (offset < 5) {
			int row;
			if ((row = waveIndex + offset) <= waveCount - 1 && AppTHQswfb.tableValue(waveBase, row, 0) <= wave) {
				// Column 2 is in seconds; escalation divides it, so 6 s at waveOffset 2 becomes
				// 2000 ms.
				int delay = 1000 * AppTHQswfb.tableValue(waveBase, row, 2);
				if (AppTHQswfb.isSurvivalMode() || AppTHQswfb.escalated && !AppTHQswfb.escalationPaused) {
					delay /= waveOffset + 1;
				}
				if (delay > elapsed) {
					return;
				}
				int kind = AppTHQswfb.tableValue(waveBase, row, 1);
				int quota = AppTHQswfb.tableValue(waveBase, row, 3);
				if (AppTHQswfb.isSurvivalMode() || AppTHQswfb.escalated && !AppTHQswfb.escalationPaused) {
					quota += waveOffset;
				}
				int slot = (ringIndex + offset) % 5;
				byte spawned = ringFlags[slot];
				if (offset == 0 && spawned == quota) {
					advanceRing();
					return;
				}
				if (spawned < quota) {
					int minGap = 100 * AppTHQswfb.tableValue(10, kind, 0);
					// Table 10 columns 0 and 1 give the minimum and maximum gap in tenths of a
					// second. With 2 and 5, minGap is 200 and the random part is drawn with bound
					// 301.
					int gap = minGap + AppTHQswfb.random(1 + 100 * AppTHQswfb.tableValue(10, kind, 1) - minGap);
					if (elapsed - ringTimes[slot] > gap) {
						int lanes;
						if (((lanes = AppTHQswfb.tableValue(waveBase, row, 4)) & 0xff) != 0) {
							// A non-zero low byte moves up into bits 8 to 15, which are lanes 2
							// and 3 in buildAvailableMask.
							lanes <<= 8;
						}
						int free;
						if ((free = buildAvailableMask() & lanes) > 0) {
							spawnWaveUnit(kind, free, false);
						}
						// The count and time advance even when no slot was free, so a blocked
						// spawn still uses up quota.
						ringFlags[slot]++;
						ringTimes[slot] = elapsed;
					}
				}
				offset++;
				continue;
			}
			if (offset == 0) {
				// This restart skips the escalationPaused check that the delay and quota code
				// applies.
				if (AppTHQswfb.isSurvivalMode() || AppTHQswfb.escalated) {
					initWave(wave);
					waveOffset++;
					return;
				}
				waveDone = true;
			}
			return;
		}
	}

	/**
	 * Bit (lane << 2) + slot is set for every occupied type 1 slot, and free is the 16-bit
	 * complement. Boss stages clear lane 0's bits 0 to 3, and narrow stages keep only lanes 0 and
	 * 1. Example: a unit in lane 2 slot 1 occupies bit 9.
	 */
	private static int buildAvailableMask() {
		int used = 0;
		for (Entity entity = Entity.head; entity != null; entity = entity.next()) {
			if (entity.type == 1) {
				Unit unit = (Unit) entity;
				used |= 1 << ((unit.lane << 2) + unit.laneSlot);
			}
		}
		int free = ~used & 0xffff;
		if (AppTHQswfb.isBossStage()) {
			free &= 0xfff0;
		}
		if (AppTHQswfb.isNarrowStage()) {
			free &= 0xff;
		}
		return free;
	}

	private static void clearLaneCounts() {
		for (int index = 3; index >= 0; index--) {
			laneCounts[index] = 0;
		}
	}

	/**
	 * edge picks a pair of edgeData values, each scaled as (v + 2) * 205 / 100, so 48 becomes 102.
	 * blend is a percentage that pulls both tops toward 205. bottomEdge keeps 70 % of the gap
	 * below y, so y = 105 gives 135.
	 */
	public static final void layoutSprites(int edge, long center) {
		int left = (AppTHQswfb.edgeData[edge << 1] + 2) * 205 / 100;
		int right = (AppTHQswfb.edgeData[(edge << 1) + 1] + 2) * 205 / 100;
		int blend = AppTHQswfb.interpolate(205, 55, 11);
		int leftTop = left + blend * (205 - left) / 100;
		int rightTop = right + blend * (205 - right) / 100;
		int x = Entity.getX(center);
		int y = Entity.getY(center);
		long origin = (long) x << 32 | y & 0xffffffffL;
		int bottomEdge = 205 - (205 - y) * 70 / 100;
		// Entries 0 to 3 are the left, right, lower-right and lower-left edges. edgeAngles keeps
		// start angles in 0 to 3 and end angles in 4 to 7.
		setCoords(0, origin, 0, leftTop + (y - leftTop) * 80 / 100, 0, leftTop);
		setCoords(1, origin, 176, rightTop, 176, rightTop + (y - rightTop) * 80 / 100);
		setCoords(2, origin, 176, bottomEdge, 176 - (176 - x) * 70 / 100, 205);
		setCoords(3, origin, x * 70 / 100, 205, 0, bottomEdge);
	}

	// Stores the angles from the origin to both ends of a spawn edge
	private static void setCoords(int index, long origin, int startX, int startY, int endX, int endY) {
		long start = (long) startX << 32 | startY & 0xffffffffL;
		edgeAngles[index] = AppTHQswfb.angleOf((long) ((int) (start >> 32) - (int) (origin >> 32)) << 32 | (int) start - (int) origin & 0xffffffffL);
		long end = (long) endX << 32 | endY & 0xffffffffL;
		edgeAngles[4 + index] = AppTHQswfb.angleOf((long) ((int) (end >> 32) - (int) (origin >> 32)) << 32
				| (int) end - (int) origin & 0xffffffffL);
	}

	/**
	 * Reads columns 2 to 9 of table 10 row kind. Lane and slot come from one random bit of the
	 * free mask, split as pick >> 2 and pick & 3. Escalation divides the chase timings by
	 * waveOffset + 1 with a floor of 10, and rotates tier within 3 to 7. Example: tier 6 with
	 * waveOffset 3 becomes 3 + (3 + 3) % 5 = 4.
	 */
	private static void spawnWaveUnit(int kind, int lanes, boolean unused) {
		int pick = AppTHQswfb.randomBit(lanes, 16);
		int lane = pick >> 2;
		int slot = pick & 3;
		int tierBits = AppTHQswfb.tableValue(10, kind, 9);
		int tier = 3 + (tierBits == 0 ? AppTHQswfb.random(5) : AppTHQswfb.randomBit(tierBits, 5));
		int speed = speeds[AppTHQswfb.tableValue(10, kind, 2) - 1];
		int chaseMin = 100 * AppTHQswfb.tableValue(10, kind, 3);
		int chaseMax = 100 * AppTHQswfb.tableValue(10, kind, 4);
		int chaseTime = chaseMin;
		int chaseRange = chaseMax - chaseMin;
		int nextMin = 100 * AppTHQswfb.tableValue(10, kind, 5);
		int nextMax = 100 * AppTHQswfb.tableValue(10, kind, 6);
		int chaseTimeNext = nextMin;
		int chaseRangeNext = nextMax - nextMin;
		int lockRange = slotWidths[AppTHQswfb.tableValue(10, kind, 7) - 1];
		int rank = AppTHQswfb.tableValue(10, kind, 8);
		if (AppTHQswfb.isSurvivalMode() || AppTHQswfb.escalated && !AppTHQswfb.escalationPaused) {
			chaseTime = AppTHQswfb.max(10, chaseTime / (waveOffset + 1));
			chaseRange = AppTHQswfb.max(10, chaseRange / (waveOffset + 1));
			chaseTimeNext = AppTHQswfb.max(10, chaseTimeNext / (waveOffset + 1));
			chaseRangeNext = AppTHQswfb.max(10, chaseRangeNext / (waveOffset + 1));
			if (waveOffset > 3 && AppTHQswfb.random(3) == 0) {
				rank = 2;
			}
			tier = 3 + (tier - 3 + waveOffset) % 5;
		}
		spawnUnit(speed, chaseTime, chaseRange, chaseTimeNext, chaseRangeNext, lockRange, rank, tier, -1, lane, slot);
	}

	/**
	 * Stops at half the difficulty's enemy limit, but never below 2, so a limit of 7 allows 3
	 * units. enemyCount itself rises later, in enterTypeState. A tag other than -1 is added to the
	 * unit in place of setting rank.
	 */
	public static final void spawnUnit(int speed, int chaseTime, int chaseRange, int chaseTimeNext, int chaseRangeNext, int lockRange, int rank,
			int tier, int tag, int lane, int slot) {
		int limit = AppTHQswfb.max(2,
				50 * (AppTHQswfb.isBossStage() ? AppTHQswfb.bossEnemyLimits[AppTHQswfb.difficulty] : AppTHQswfb.enemyLimits[AppTHQswfb.difficulty]) / 100);
		if (enemyCount >= limit) {
			return;
		}
		if (AppTHQswfb.isBossStage() && (lane == 0 || lane == 3)) {
			lockRange = slotWidths[1];
		}
		int angle;
		if ((angle = computeSlotPos(lane, slot)) == -1) {
			return;
		}
		// Walk outward from the target until leaving walkable ground
		long spawnPos = AppTHQswfb.targetPos;
		// The unit spawns at the last walkable point along the angle; if the first step is not
		// walkable it stays at targetPos.
		for (long next = AppTHQswfb.moveInDirection(spawnPos, angle, 87381); Entity.isWalkable(next); next = AppTHQswfb.moveInDirection(next,
				angle, 87381)) {
			spawnPos = next;
		}
		Unit unit = new Unit(1);
		unit.setPosition(spawnPos);
		unit.setTier(tier);
		if (tag != -1) {
			unit.addTag(tag);
		} else {
			unit.rank = rank;
		}
		unit.velocity = speed;
		unit.chaseTime = chaseTime;
		unit.chaseRange = chaseRange;
		unit.chaseTimeNext = chaseTimeNext;
		unit.chaseRangeNext = chaseRangeNext;
		unit.lockRange = lockRange;
		unit.lane = lane;
		spawnTotals[lane]++;
		unit.laneSlot = slot;
		unit.hitCount = 0;
		applyLaneChoice(lane);
	}

	/**
	 * Lanes 0 and 1 have 3 slots and lanes 2 and 3 have 4, spread evenly with integer division; an
	 * unknown slot returns -1. Example: lane 0 from 100 to 160 gives spacing 30 and angles 100,
	 * 130 and 160.
	 */
	private static int computeSlotPos(int lane, int slot) {
		int start = edgeAngles[lane];
		int span = edgeAngles[4 + lane] - start;
		int slots = lane < 2 ? 3 : 4;
		if (slot > slots - 1) {
			return -1;
		}
		return start + slot * (span / (slots - 1));
	}

	public static final void setTargetRate(int rate) {
		// markTargets with a negative count tags nothing.
		if (rate != lastRate && (lastRate != enemyCount || rate <= lastRate)) {
			markTargets(rate - lastRate);
		}
	}

	/**
	 * With more enemies than count, it gathers up to 10 idle targetable units and tags count of
	 * them in random order; otherwise it tags the first eligible units in list order. The
	 * MAX_VALUE check keeps that value on the second path.
	 */
	private static void markTargets(int count) {
		if (enemyCount > count && count != Integer.MAX_VALUE) {
			int found = 0;
			for (Entity entity = Entity.head; entity != null && found < 10; entity = entity.next()) {
				Unit unit;
				if (isIdleUnit(entity) && isTargetable(unit = (Unit) entity)) {
					candidates[found++] = unit;
				}
			}
			// Runs once per gathered unit even after count reaches 0, so every entry is nulled and
			// the array starts empty on the next call.
			for (int remaining = found - 1; remaining >= 0; remaining--) {
				int start = AppTHQswfb.random(found);
				int index = start;
				Entity picked = candidates[index];
				int step = 1;
				// Probes forward from a random index to the next entry not yet taken; one always
				// exists because the loop runs at most found times.
				while (picked == null) {
					index = (start + step) % found;
					picked = candidates[index];
					step++;
				}
				candidates[index] = null;
				if (count > 0) {
					picked.addTag(0);
					count--;
				}
			}
			return;
		}
		for (Entity entity = Entity.head; entity != null && count > 0; entity = entity.next()) {
			if (isIdleUnit(entity) && isTargetable((Unit) entity)) {
				entity.addTag(0);
				count--;
			}
		}
	}

	/**
	 * Only units that are not alerted, have appeared, and sit in state 10, 11, 12, 50, 51 or 53
	 * can be tagged.
	 */
	private static final boolean isTargetable(Unit unit) {
		if (!unit.isAlerted && unit.appearTime != -1) {
			int state;
			if ((state = unit.currentState) != 10 && state != 11 && state != 12 && state != 50 && state != 51 && state != 53) {
				return false;
			}
			return true;
		}
		return false;
	}

	private static final boolean isIdleUnit(Entity entity) {
		if (entity.type == 1 && !entity.hasTag(0)) {
			return true;
		}
		return false;
	}

	private static void unmarkTargets() {
		for (Entity entity = Entity.head; entity != null; entity = entity.next()) {
			if (entity.type == 1) {
				entity.removeTag(0, false, false);
			}
		}
	}

	/**
	 * Below difficulty 2, tier 7 is stored as 6.
	 */
	public final void setTier(int newTier) {
		if (AppTHQswfb.difficulty < 2 && newTier == 7) {
			newTier = 6;
		}
		tier = newTier;
	}

	/**
	 * Tiers outside 3 to 7 count as 3. Each rank above 1 adds half the base. Example: a tierValues
	 * entry of 4 with rank 3 gives 40 + 20 * 2 = 80.
	 */
	private int computeCost() {
		int tierIndex;
		if ((tierIndex = tier) < 3 || tierIndex > 7) {
			tierIndex = 3;
		}
		int base = 10 * AppTHQswfb.tierValues[tierIndex - 3];
		return base + (base >> 1) * (rank - 1);
	}

	/**
	 * The target reacts only from state 0, guarding in state 5 while the projectile turns back.
	 * Every call still costs 3 hp through applyDamage and delays regen by graceTicks.
	 */
	public static final void onAttackHit(Unit target, Unit projectile) {
		if (target.currentState == 0) {
			target.setState(5);
			// Adding 256 in the 512-step circle reverses direction, so 100 becomes 356; the roll
			// then turns it 25 either way with odds of two in five.
			projectile.heading = projectile.heading + 256 & 0x1ff;
			int roll;
			if ((roll = AppTHQswfb.random(5)) == 0) {
				projectile.heading = projectile.heading + 25 & 0x1ff;
			} else if (roll == 1) {
				// Adding 512 keeps the value non-negative before masking, so heading 10 becomes
				// 497.
				projectile.heading = 512 + projectile.heading - 25 & 0x1ff;
			}
			Effects.spawnSparks(false, Entity.getX(target.position) - 15 + AppTHQswfb.random(31), Entity.getY(projectile.position) - projectile.height, 2,
					projectile.heading, projectile.heading + 8, 100 + AppTHQswfb.random(50));
		}
		projectile.hittable = false;
		applyDamage(true, 3, false);
		lastRegenTick = AppTHQswfb.currentTime() + graceTicks;
		if (AppTHQswfb.demoMode == 0) {
			AppTHQswfb.playSound(150, -1, false);
		}
	}

	public static final void onCounterHit(Unit unit, Unit projectile) {
		// Only alerted projectiles count. The shooter (shooterId) and units already in state 14 or
		// 55 are skipped, so one projectile scores at most once.
		if (projectile.isAlerted && unit.id != projectile.shooterId && unit.currentState != 14 && unit.currentState != 55) {
			unit.height = 0;
			unit.setState(14);
			addScore(50);
			projectile.remove(false);
			// height was zeroed above, so the burst sits 19 above the unit's y.
			Effects.spawnBurst(null, true, Entity.getX(unit.position), Entity.getY(unit.position) - unit.height - 19, 2, 2, 4, 300);
		}
	}

	/**
	 * Milliseconds since the last setState; every timed state handler below uses this.
	 */
	public final int stateAge() {
		return AppTHQswfb.currentTime() - stateStartTick;
	}

	/**
	 * Returns the first matching unit in list order, or null when none has appeared.
	 */
	public static final Unit findOtherUnit(int excludedId) {
		for (Entity entity = Entity.head; entity != null; entity = entity.next()) {
			Unit unit;
			if (entity.type == 1 && (unit = (Unit) entity).id != excludedId && unit.appearTime != -1) {
				return unit;
			}
		}
		return null;
	}

	public final boolean isVisibleUnit() {
		return true;
	}

	/**
	 * Type 7 gets shotBox, type 0 playerBox and every other type unitBox.
	 */
	public final long getHitBox() {
		if (type == 7) {
			return shotBox;
		}
		if (type == 0) {
			return playerBox;
		}
		return unitBox;
	}

	/**
	 * Sets each type's starting state and counters. hittable is reset first and turned back on
	 * only for types 0, 1 and 7. randomOffset later picks flagState's turning side. Type 8 starts
	 * with intro state 20 on stage 18 and its base state otherwise. Type 16 in demo mode before
	 * the flag is taken gets tag 9; otherwise it gets a drop tag.
	 */
	public final void enterTypeState() {
		super.hittable = false;
		randomOffset = AppTHQswfb.random(Integer.MAX_VALUE);
		switch (type) {
			case 0:
				super.hittable = true;
				setState(0);
				return;
			case 1:
				super.hittable = true;
				isAlerted = false;
				enemyCount++;
				setState(10);
				return;
			case 7:
				super.hittable = true;
				projectileCount++;
				velocity = shotSpeed;
				setState(65);
				height = 26;
				return;
			case 8:
				setTier(AppTHQswfb.bossTiers[AppTHQswfb.bossKind]);
				setState(AppTHQswfb.stageNumber == 18 ? 20 : AppTHQswfb.bossStates[AppTHQswfb.bossKind]);
				releaseTags(false, -1);
				towerCounter = 0;
				animStep = 0;
				if (currentState == 22 || currentState == 23) {
					AppTHQswfb.spawnAtBoss(super.position);
				}
				AppTHQswfb.escalated = true;
				return;
			case 9:
				setState(80);
				return;
			case 10:
			case 11:
				setState(81);
				return;
			case 12:
				setState(100);
				return;
			case 13:
				pickupCount++;
				setState(100);
				setTier(1);
				AppTHQswfb.escalated = true;
				return;
			case 14:
				pickupCount++;
				// Velocity is minus 1.5 times pickupSpeed, so it moves toward smaller x.
				velocity = -pickupSpeed * 9 / 6;
				setState(100);
				AppTHQswfb.escalated = true;
				return;
			case 15:
				setState(110);
				spinnerCount++;
				return;
			case 16:
				setTier(AppTHQswfb.flagTiers[AppTHQswfb.bossKind]);
				velocity = flagSpeed;
				if (AppTHQswfb.demoMode != 0 && !AppTHQswfb.flagTaken) {
					addTag(9);
					AppTHQswfb.flagDropped = true;
				} else {
					addDropTag();
				}
				setState(114);
				return;
			case 17:
				setTier(1);
				AppTHQswfb.counterValue = 0;
				AppTHQswfb.counterTarget = AppTHQswfb.counterValue;
				AppTHQswfb.counterProgress = 0;
				setState(115);
				break;
			default:
				break;
		}
	}

	/**
	 * Resets stateTicks and stateStartTick, so stateAge restarts at every call, even for the same
	 * state. Entering 13 or 54 adds to chargingCount and leaving one subtracts. A unit's first
	 * charge while another unit is already charging scores 100 and sets flag 4. Example:
	 * chargingCount 1 becomes 2, which is above 1 and above the previous value.
	 */
	public final void setState(int state) {
		int previousCharging = chargingCount;
		int previous = this.currentState;
		this.currentState = state;
		stateTicks = 0;
		stateStartTick = AppTHQswfb.currentTime();
		if (this.currentState == 13 || this.currentState == 54) {
			chargingCount++;
			hitCount++;
		}
		if (previous == 13 || previous == 54) {
			chargingCount--;
		}
		if (hitCount == 1 && chargingCount > 1 && chargingCount > previousCharging) {
			addScore(100);
			addFlag(4);
		}
		// These states release the unit's tags of its own type.
		if (state == 52 || state == 14 || state == 55 || state == 59 || state == 56) {
			releaseTags(true, type);
		}
	}

	/**
	 * On the first frame a type 1 or 15 unit is on screen, appearTime is stamped and, outside demo
	 * mode, one drop tag is added per rank. stateTicks counts frames spent in one state; a
	 * transition frame leaves it at the 0 that setState wrote.
	 */
	public final void update() {
		if (appearTime == -1 && (type == 1 || type == 15) && isOnScreen()) {
			appearTime = AppTHQswfb.currentTime();
			if (AppTHQswfb.demoMode == 0) {
				for (int remaining = this.rank; remaining > 0; remaining--) {
					addDropTag();
				}
			}
		}
		int state = this.currentState;
		switch (this.currentState) {
			case 0:
				idleState();
				break;
			case 1:
				walkState();
				break;
			case 2:
				walkBackState();
				break;
			case 3:
				gatherState();
				break;
			case 4:
				attackState();
				break;
			case 5:
				guardState();
				break;
			case 10:
				chaseState();
				break;
			case 11:
				retreatState();
				break;
			case 12:
				fireState();
				break;
			case 13:
				hoverFor(5000, true, false);
				break;
			case 14:
			case 55:
				blinkOutState();
				break;
			case 15:
				dashState();
				break;
			case 20:
				bossIntroState();
				break;
			case 21:
				AppTHQswfb.updateBoss();
				break;
			case 22:
				bossIdleState(true);
				break;
			case 23:
				AppTHQswfb.updateBoss();
				bossIdleState(false);
				break;
			case 24:
				shootState();
				break;
			case 25:
				finishWave();
				break;
			case 50:
				patrolState();
				break;
			case 51:
			case 53:
				slowMoveState();
				break;
			case 52:
				pauseState();
				break;
			case 54:
				hoverFor(10000, false, false);
				break;
			case 56:
				stunState();
				break;
			case 57:
				roarState();
				break;
			case 58:
				restState();
				break;
			case 59:
				hoverFor(2000, false, true);
				break;
			case 65:
				flightState();
				break;
			case 80:
				orbitState();
				break;
			case 66:
			case 81:
				riseOutState();
				break;
			case 110:
				rollState();
				break;
			case 111:
				slowDown();
				break;
			case 112:
				stoppedState();
				break;
			case 113:
				bounceState();
				break;
			case 114:
				flagState();
				break;
			case 115:
				counterState();
				break;
			case 116:
				leaveState();
				break;
			case 118:
				rollAwayState();
				break;
			case 120:
				sleepState();
				break;
			default:
				break;
		}
		if (state == this.currentState) {
			stateTicks++;
		}
	}

	/**
	 * A waiting action wins over wandering: state 3 gathers, state 4 attacks, and waitTicks brings
	 * the unit back to 0.
	 */
	private final void idleState() {
		if (pendingActionTime != -1) {
			pendingActionTime = -1;
			setState(3);
			return;
		}
		pickIdleAction();
	}

	/**
	 * A 1-in-50 roll flips idleToggle and skips the frame. Otherwise it acts only on every 40th
	 * frame and only when facingRight. idleToggle adds pose 3 off boss stages before stepping.
	 */
	private void pickIdleAction() {
		if (AppTHQswfb.random(50) == 0) {
			AppTHQswfb.idleToggle = !AppTHQswfb.idleToggle;
			return;
		}
		if (AppTHQswfb.frameCount % 40 == 0) {
			if (AppTHQswfb.idleToggle) {
				if (AppTHQswfb.facingRight) {
					if (AppTHQswfb.atRightSide) {
						setState(2);
						return;
					}
					if (!AppTHQswfb.isBossStage()) {
						AppTHQswfb.setPose(3);
					}
					setState(1);
					return;
				}
			} else if (AppTHQswfb.facingRight) {
				if (AppTHQswfb.atRightSide) {
					setState(2);
					return;
				}
				setState(1);
			}
		}
	}

	/**
	 * Waits 100 ms unless an action is waiting. The step angle is 38 facing right and 294 facing
	 * left, and walkBackState swaps them.
	 */
	private final void walkState() {
		int delay = hasPendingAction() ? 0 : 100;
		if (stateAge() > delay) {
			int angle = AppTHQswfb.facingRight ? 38 : 294;
			moveTo(AppTHQswfb.moveInDirection(super.position, angle, walkStep));
			AppTHQswfb.atRightSide = AppTHQswfb.facingRight;
			setState(0);
		}
	}

	private final void walkBackState() {
		int delay = hasPendingAction() ? 0 : 100;
		if (stateAge() > delay) {
			int angle = AppTHQswfb.facingRight ? 294 : 38;
			moveTo(AppTHQswfb.moveInDirection(super.position, angle, walkStep));
			setState(0);
			AppTHQswfb.atRightSide = !AppTHQswfb.facingRight;
		}
	}

	private static boolean hasPendingAction() {
		if (pendingActionTime != -1) {
			return true;
		}
		return false;
	}

	private final void guardState() {
		waitTicks(hasPendingAction() ? 0 : 300);
	}

	/**
	 * After 100 ms it picks the lane with the most counted targets. Ties go to the higher index
	 * because the scan runs downward with a strict compare, and lane 1 is used when all counts are
	 * 0. Example: counts 2, 0, 2, 1 choose lane 2.
	 */
	private final void gatherState() {
		if (stateAge() > 100) {
			int best = 0;
			int bestLane = 1;
			for (int index = 3; index >= 0; index--) {
				int count;
				if ((count = laneCounts[index]) > best) {
					bestLane = index;
					best = count;
				}
			}
			applyLaneChoice(bestLane);
			setState(4);
		}
	}

	/**
	 * Facing right maps lanes 0 to 3 to poses 0, 4, 3 and 1; facing left maps them to 4, 0, 0 and
	 * 4; any other lane keeps pose 2.
	 */
	public static final void applyLaneChoice(int lane) {
		int pose = 2;
		AppTHQswfb.poseDuration = 50;
		if (AppTHQswfb.facingRight) {
			switch (lane) {
				case 0:
					pose = 0;
					break;
				case 1:
					pose = 4;
					break;
				case 2:
					pose = 3;
					break;
				case 3:
					pose = 1;
					break;
				default:
					break;
			}
		} else {
			switch (lane) {
				case 0:
					pose = 4;
					break;
				case 1:
					pose = 0;
					break;
				case 2:
					pose = 0;
					break;
				case 3:
					pose = 4;
					break;
				default:
					break;
			}
		}
		AppTHQswfb.setPose(pose);
	}

	private final void attackState() {
		if (waitTicks(800)) {
			AppTHQswfb.poseDuration = 100;
		}
	}

	/**
	 * Returns true only on the call that moves the unit back to state 0.
	 */
	private boolean waitTicks(int delay) {
		if (stateAge() > delay) {
			setState(0);
			return true;
		}
		return false;
	}

	/**
	 * Inside lockRange the unit switches to its Next timings and retreats. It also retreats when
	 * 3/4 of chaseTime has passed since lastMoveTick while it is in bounds, so 2000 gives 1500 ms.
	 * Otherwise it moves 1/velocity of the way to targetPos per frame, skipping non-walkable
	 * steps.
	 */
	private final void chaseState() {
		if (inRangeOf(lockRange)) {
			chaseTime = chaseTimeNext;
			chaseRange = chaseRangeNext;
			setState(11);
			return;
		}
		if (AppTHQswfb.currentTime() - lastMoveTick > chaseTime * 3 >> 2 && Entity.isInBounds(super.position, -attackReach)) {
			setState(11);
			return;
		}
		long target = AppTHQswfb.targetPos;
		long pos = super.position;
		long delta = (long) ((int) (target >> 32) - (int) (pos >> 32)) << 32 | (int) target - (int) pos & 0xffffffffL;
		long step = (long) ((int) (delta >> 32) / velocity) << 32 | (int) delta / velocity & 0xffffffffL;
		long next = (long) ((int) (pos >> 32) + (int) (step >> 32)) << 32 | (int) pos + (int) step & 0xffffffffL;
		if (Entity.isWalkable(next)) {
			moveTo(next);
		}
	}

	/**
	 * The wait is redrawn every frame. An alert older than 15000 ms is dropped; an alerted unit
	 * with no other unit restarts state 11. Otherwise it fires unless retreatBlocked.
	 */
	private final void retreatState() {
		int wait = chaseTime + AppTHQswfb.random(chaseRange);
		if (AppTHQswfb.currentTime() - lastMoveTick > wait) {
			if (isAlerted) {
				if (isAlerted && AppTHQswfb.currentTime() - lastSeenTick > 15000) {
					isAlerted = false;
					return;
				}
				if (findOtherUnit(id) == null) {
					setState(11);
					return;
				}
			}
			if (!AppTHQswfb.retreatBlocked) {
				setState(12);
			}
		}
	}

	/**
	 * stateTicks is 0 only on the first frame, so exactly one projectile is fired before patrol
	 * after 100 ms.
	 */
	private final void fireState() {
		if (stateTicks == 0) {
			spawnProjectile();
		}
		if (stateAge() > 100) {
			setState(50);
		}
	}

	/**
	 * On expiry, flee stops the effect and blinks the unit out; otherwise useAltAnim picks state
	 * 10 or 11. Example fall: duration 2000 gives fadeStart 1800, and age 1900 gives height 19 *
	 * 100 / 200 = 9.
	 */
	private final void hoverFor(int duration, boolean drop, boolean flee) {
		int fadeStart = duration - 200;
		int age;
		// The height rises 0 to 19 over 500 ms (age 250 gives 9), oscillates until 200 ms before
		// the end, then falls to 0.
		if ((age = stateAge()) < 500) {
			this.height = 19 * age / 500;
			return;
		}
		if (age > 500 && age <= fadeStart) {
			this.height = 19 + AppTHQswfb.oscillate(age - 500 >> 2, 5);
			return;
		}
		if (age > fadeStart && age <= duration) {
			this.height = 19 * (200 - (age - fadeStart)) / 200;
			return;
		}
		if (age > duration) {
			this.height = 0;
			if (flee) {
				Effects.stop(effectId);
				setState(14);
			} else {
				setState(useAltAnim ? 10 : 11);
			}
			if (drop) {
				addDropTag();
			}
		}
	}

	/**
	 * After 500 ms the unit shows only on odd frames, and it is removed after 1000 ms.
	 */
	private final void blinkOutState() {
		int age = stateAge();
		visible = age < 500 || (AppTHQswfb.frameCount & 1) != 0;
		if (age > 1000) {
			remove(false);
		}
	}

	/**
	 * Stun waits 800 ms, roar waits 3500 ms and then resets tier to 3 with a new drop tag, and
	 * rest waits 1000 ms and sets lastMoveTick up to 1000 ms into the future.
	 */
	private final void stunState() {
		if (stateAge() > 800) {
			setState(57);
		}
	}

	private final void roarState() {
		if (stateAge() > 3500) {
			setTier(3);
			addDropTag();
			visible = true;
			setState(58);
		}
	}

	private final void restState() {
		if (stateAge() >= 1000) {
			visible = true;
			setState(10);
			lastMoveTick = AppTHQswfb.currentTime() + AppTHQswfb.random(1000);
		}
	}

	/**
	 * moveAndCheck may remove the unit, so nothing else runs that frame. Leaving the bounds margin
	 * ends the dash in state 52; passing boardLimit from targetPos switches to state 53 with a
	 * drop tag.
	 */
	private final void dashState() {
		if (!moveAndCheck()) {
			return;
		}
		if (!Entity.isInBounds(super.position, -attackReach)) {
			setState(52);
			return;
		}
		long pos = super.position;
		long target = AppTHQswfb.targetPos;
		if (!AppTHQswfb.withinDistance((long) ((int) (pos >> 32) - (int) (target >> 32)) << 32
				| (int) pos - (int) target & 0xffffffffL, boardLimit)) {
			setState(53);
			addDropTag();
		}
	}

	private void pauseState() {
		moveAndCheck();
	}

	// Steps away from the target by an eighth of the distance
	private boolean moveAndCheck() {
		// Removes the unit and returns false when the step lands off walkable ground, so callers
		// must stop using it.
		long pos = super.position;
		long target = AppTHQswfb.targetPos;
		long delta = (long) ((int) (pos >> 32) - (int) (target >> 32)) << 32 | (int) pos - (int) target & 0xffffffffL;
		int divisor = 8;
		long step = (long) ((int) (delta >> 32) / divisor) << 32 | (int) delta / divisor & 0xffffffffL;
		long next = (long) ((int) (pos >> 32) + (int) (step >> 32)) << 32 | (int) pos + (int) step & 0xffffffffL;
		if (Entity.isWalkable(next)) {
			moveTo(next);
			return true;
		}
		remove(false);
		return false;
	}

	/**
	 * After 500 ms a unit within lockRange takes state 51 on a 1-in-3 roll and otherwise state 11;
	 * a farther unit resumes chasing.
	 */
	private final void patrolState() {
		if (stateAge() > 500) {
			if (inRangeOf(lockRange)) {
				if (AppTHQswfb.random(3) == 0) {
					setState(51);
					return;
				}
				setState(11);
				return;
			}
			setState(10);
		}
	}

	private final void slowMoveState() {
		// The switch to state 11 does not return, so this frame still moves 1/120 of the way away
		// from targetPos.
		if (stateAge() > 300) {
			setState(11);
		}
		long pos = super.position;
		long target = AppTHQswfb.targetPos;
		long delta = (long) ((int) (pos >> 32) - (int) (target >> 32)) << 32 | (int) pos - (int) target & 0xffffffffL;
		int divisor = 120;
		long step = (long) ((int) (delta >> 32) / divisor) << 32 | (int) delta / divisor & 0xffffffffL;
		long next = (long) ((int) (pos >> 32) + (int) (step >> 32)) << 32 | (int) pos + (int) step & 0xffffffffL;
		if (Entity.isWalkable(next)) {
			moveTo(next);
		}
	}

	/**
	 * Direction starts as the lane, or for an alerted unit the quarter of the 512 circle toward
	 * another unit. Aim is that unit or else the player. The muzzle is offset in x by direction,
	 * and the angle is scaled by << 9 and snapped to a grid offset by 6656. Example: angle 100
	 * gives 51200, remainder 5223, snapped 45977, and heading 89.
	 */
	private final void spawnProjectile() {
		int direction = lane;
		Entity other;
		if (isAlerted && (other = findOtherUnit(id)) != null) {
			long otherPos = other.position;
			long pos = super.position;
			direction = AppTHQswfb.angleOf((long) ((int) (otherPos >> 32) - (int) (pos >> 32)) << 32 | (int) otherPos - (int) pos & 0xffffffffL)
					>> 7 & 3;
		}
		long aim;
		if (isAlerted) {
			Entity found;
			aim = (found = findOtherUnit(id)) == null ? AppTHQswfb.player.position : found.position;
		} else {
			aim = AppTHQswfb.player.position;
		}
		int offsetX;
		switch (direction) {
			case 0:
				offsetX = 3;
				break;
			case 1:
				offsetX = -3;
				break;
			case 2:
				offsetX = -7;
				break;
			default:
				offsetX = 7;
				break;
		}
		long pos = super.position;
		long origin = (long) ((int) (pos >> 32) + Entity.toFixed(offsetX)) << 32 | (int) pos & 0xffffffffL;
		int angle = AppTHQswfb.angleOf((long) ((int) (aim >> 32) - (int) (origin >> 32)) << 32
				| (int) aim - (int) origin & 0xffffffffL) << 9;
		// Snap the firing angle to a fixed grid of directions
		int snap = isAlerted ? 4369 : 13107;
		int remainder;
		int snapped;
		// Java's % keeps the sign, so an angle below 6656 gives a negative remainder and snaps up
		// to the grid start.
		if ((remainder = (angle - 6656) % snap) < snap >> 1) {
			snapped = angle - remainder;
		} else {
			snapped = angle + (snap - remainder);
		}
		// Units with lockRange above 43 may shift one grid step either way on a 2-in-15 roll,
		// wrapping within 0x3ffff.
		if (!isAlerted && lockRange > slotWidths[0]) {
			int roll;
			if ((roll = AppTHQswfb.random(15)) == 0) {
				snapped = snapped + snap & 0x3ffff;
			} else if (roll == 1) {
				snapped = 262144 + snapped - snap & 0x3ffff;
			}
		}
		Unit projectile = new Unit(7);
		projectile.shooterId = id;
		projectile.heading = snapped >> 9;
		projectile.isAlerted = isAlerted;
		if (Entity.isWalkable(origin)) {
			projectile.setPosition(origin);
		}
		applyLaneChoice(direction);
		lastMoveTick = AppTHQswfb.currentTime();
	}

	/**
	 * Advances along heading by velocity when hitsOther returns false and removes the shot off
	 * walkable ground. Headings 300 to 468 rise out in state 66 once the shot's raised y passes 9
	 * above the ground row, keeping the height in landingHeight.
	 */
	private final void flightState() {
		long next = AppTHQswfb.moveInDirection(super.position, heading, velocity);
		if (!hitsOther(id, next)) {
			if (Entity.isWalkable(next)) {
				moveTo(next);
			} else {
				remove(false);
			}
		}
		if (heading > 299 && heading < 469) {
			int groundY = AppTHQswfb.edgeData[(AppTHQswfb.groundRow << 1) + 1] * 205 / 100;
			if (Entity.getY(super.position) - height < groundY - 9) {
				setState(66);
				landingHeight = height;
			}
		}
	}

	/**
	 * Defeat takes over at zero energy. Firing happens when frameCount divides by fireRate * 100 /
	 * 60, so rate 30 fires every 50 frames. Damage waits in hasPending for shootState.
	 */
	private final void bossIdleState(boolean firing) {
		if (energy <= 0) {
			defeat();
			return;
		}
		updateCooldown();
		showTag(AppTHQswfb.bossTimer != -1 && level > 0);
		if (firing && AppTHQswfb.frameCount % (AppTHQswfb.bossFireRates[AppTHQswfb.bossKind] * 100 / 60) == 0) {
			hasPending = true;
			AppTHQswfb.setPose(4);
			setState(24);
			if (AppTHQswfb.bossKind == 5) {
				drawSpecial();
			}
		}
	}

	private static void drawSpecial() {
		// Muzzle offsets are stored as x, y pairs at index bossKind << 1.
		int x = Entity.getX(AppTHQswfb.boss.position) + AppTHQswfb.bossMuzzleOffsets[AppTHQswfb.bossKind << 1];
		int y = Entity.getY(AppTHQswfb.boss.position) + AppTHQswfb.bossMuzzleOffsets[(AppTHQswfb.bossKind << 1) + 1];
		int targetX = Entity.getX(AppTHQswfb.player.position);
		int targetY = Entity.getY(AppTHQswfb.player.position) - 24;
		Effects.spawnBolt(AppTHQswfb.player, x, y, targetX, targetY, 3);
		Effects.spawnBurst(null, false, x, y, 3, 3, 3, 1000);
	}

	/**
	 * bossTimer is -1 while idle and starts when towerCounter is 0. After 10000 ms outside demo
	 * mode it resets and calls spawnAtBoss.
	 */
	private static void updateCooldown() {
		int now = AppTHQswfb.currentTime();
		if (AppTHQswfb.demoMode == 0 && AppTHQswfb.bossTimer != -1 && now - AppTHQswfb.bossTimer > 10000) {
			AppTHQswfb.bossTimer = -1;
			AppTHQswfb.spawnAtBoss(AppTHQswfb.boss.position);
		}
		if (towerCounter == 0 && AppTHQswfb.bossTimer == -1) {
			AppTHQswfb.bossTimer = AppTHQswfb.currentTime();
		}
	}

	/**
	 * State 120 runs sleepState, so this normally runs once; the guard keeps stateStartTick from
	 * resetting on a repeat call.
	 */
	private void defeat() {
		if (currentState != 120) {
			setState(120);
		}
		if (AppTHQswfb.isChallengeMode()) {
			waveDone = true;
		}
		addDefeatScore(super.position, height);
		setCollidable(false);
	}

	/**
	 * Removed after 1000 ms; while animation 37 plays it shows only on odd frames.
	 */
	private final void sleepState() {
		if (stateAge() > 1000) {
			remove(false);
		}
		visible = AppTHQswfb.currentAnimation() != 37 || (AppTHQswfb.frameCount & 1) != 0;
	}

	private final void bossIntroState() {
		if (stateAge() > AppTHQswfb.animationLength(83)) {
			setState(21);
		}
	}

	private void finishWave() {
		// Setting energy to -1 makes this branch run once and stops the stage 16 refill in
		// stoppedState.
		if (energy == 0) {
			if (AppTHQswfb.isChallengeMode()) {
				waveDone = true;
			}
			energy = -1;
			setState(119);
			addDefeatScore(super.position, height);
			AppTHQswfb.playSound(148, -1, true);
			return;
		}
		// Every sixth frame the spark count grows with lost energy: maxEnergy 100 and energy 20
		// give 20.
		if (AppTHQswfb.frameCount % 6 == 0) {
			Effects.spawnSparks(false, Entity.getX(super.position), Entity.getY(super.position) - AppTHQswfb.random(AppTHQswfb.bossHeight - (AppTHQswfb.bossHeight >> 2)),
					maxEnergy - energy >> 2, 128, 384, 200);
		}
		showTag(level > 0);
	}

	/**
	 * Scores 500 per stage number before scaling, so stage 4 on difficulty 1 gives 3000.
	 */
	private static void addDefeatScore(long position, int height) {
		addScore(500 * AppTHQswfb.stageNumber);
	}

	/**
	 * The pending damage lands once, after 300 ms or at the end check, because flushPending clears
	 * hasPending. The boss returns to its base state 70 ms before the attack animation ends.
	 */
	private final void shootState() {
		if (energy <= 0) {
			defeat();
			return;
		}
		if (stateAge() > 300) {
			flushPending();
		}
		byte idleState;
		if ((idleState = AppTHQswfb.bossStates[AppTHQswfb.bossKind]) == 22 || idleState == 23) {
			updateCooldown();
			showTag(AppTHQswfb.bossTimer != -1 && level > 0);
		}
		if (stateAge() >= AppTHQswfb.animationLength(AppTHQswfb.bossAttackAnim + 1) - 70) {
			flushPending();
			setState(idleState);
		}
	}

	private static void flushPending() {
		if (hasPending) {
			applyDamage(true, AppTHQswfb.bossDamage[AppTHQswfb.bossKind], true);
			hasPending = false;
		}
	}

	private final void bounceState() {
		showTag(level > 0);
	}

	/**
	 * Adds tag 1 when shown and missing, and releases own-type tags when hidden and present;
	 * otherwise nothing changes.
	 */
	private void showTag(boolean show) {
		boolean tagged = hasTag(1);
		if (show) {
			if (!tagged) {
				addTag(1);
				return;
			}
		} else if (tagged) {
			releaseTags(true, type);
		}
	}

	/**
	 * While value lags target, progress rises by one per frame up to target * 76 / 10, so target 7
	 * caps at 53. Reaching the cap snaps value to target and plays a sound at 10.
	 */
	private final void counterState() {
		showTag(level > 0 && AppTHQswfb.counterValue < 10);
		if (AppTHQswfb.counterValue != AppTHQswfb.counterTarget) {
			int cap = AppTHQswfb.counterTarget * 76 / 10;
			if (AppTHQswfb.counterProgress >= cap) {
				AppTHQswfb.counterProgress = cap;
				AppTHQswfb.counterValue = AppTHQswfb.counterTarget;
				if (AppTHQswfb.counterValue == 10) {
					AppTHQswfb.playSound(149, -1, true);
					return;
				}
			} else {
				AppTHQswfb.counterProgress++;
				AppTHQswfb.counterDirty = true;
			}
		}
	}

	/**
	 * Moves x by velocity each frame and is removed once outside the bounds with margin 58.
	 */
	private final void leaveState() {
		if (!Entity.isInBounds(super.position, 58)) {
			remove(false);
			return;
		}
		long pos = super.position;
		long next = (long) ((int) (pos >> 32) + velocity) << 32 | (int) pos & 0xffffffffL;
		if (Entity.isWalkable(next)) {
			moveTo(next);
		}
	}

	/**
	 * After 1000 ms the flag homes on the player: 1/31 of the gap when within toFixed(31) and 1/93
	 * farther out, so it speeds up when near. The sideways push uses divisor * 5 >> 3, which is 19
	 * or 58. Within toFixed(10) it is collected, and boss kinds 3 and 6 fire 1 or 3 bolts and hurt
	 * the player.
	 */
	private final void flagState() {
		if (stateAge() <= 1000) {
			return;
		}
		long playerPos = AppTHQswfb.player.position;
		long pos = super.position;
		long delta = (long) ((int) (playerPos >> 32) - (int) (pos >> 32)) << 32 | (int) playerPos - (int) pos & 0xffffffffL;
		if (AppTHQswfb.withinDistance(delta, Entity.toFixed(10))) {
			remove(false);
			Effects.spawnBurst(null, true, Entity.getX(super.position), Entity.getY(super.position) - height, 2, 2, 4, 300);
			if (AppTHQswfb.bossKind == 1) {
				Effects.spawnRing(AppTHQswfb.player, 0, 0, level);
				Effects.stop(AppTHQswfb.player.effectId);
				return;
			}
			if (AppTHQswfb.bossKind == 3 || AppTHQswfb.bossKind == 6) {
				int x = Entity.getX(AppTHQswfb.player.position);
				int y = Entity.getY(AppTHQswfb.player.position) - 24;
				for (int shot = AppTHQswfb.bossKind == 3 ? 0 : 2; shot >= 0; shot--) {
					Effects.spawnBolt(AppTHQswfb.player, x + AppTHQswfb.random(88), 0, x, y, 40);
				}
				applyDamage(true, AppTHQswfb.bossDamage[AppTHQswfb.bossKind], true);
			}
			return;
		}
		int speedDivisor;
		if (AppTHQswfb.withinDistance(delta, Entity.toFixed(31))) {
			speedDivisor = 31;
		} else {
			speedDivisor = 93;
		}
		// Sideways component, turning one way or the other depending on the random offset
		long side;
		if (randomOffset < 1073741823) {
			int perpX = (int) delta;
			// The perpendicular is (dy, -dx), and the other branch uses (-dy, dx), so each flag
			// turns one fixed way.
			long perp = (long) perpX << 32 | -(int) (delta >> 32) & 0xffffffffL;
			int divisor = speedDivisor * 5 >> 3;
			side = (long) ((int) (perp >> 32) / divisor) << 32 | (int) perp / divisor & 0xffffffffL;
		} else {
			int perpX = -(int) delta;
			long perp = (long) perpX << 32 | (int) (delta >> 32) & 0xffffffffL;
			int divisor = speedDivisor * 5 >> 3;
			side = (long) ((int) (perp >> 32) / divisor) << 32 | (int) perp / divisor & 0xffffffffL;
		}
		long approach = (long) ((int) (delta >> 32) / speedDivisor) << 32 | (int) delta / speedDivisor & 0xffffffffL;
		long step = (long) ((int) (approach >> 32) + (int) (side >> 32)) << 32 | (int) approach + (int) side & 0xffffffffL;
		long next = (long) ((int) (pos >> 32) + (int) (step >> 32)) << 32 | (int) pos + (int) step & 0xffffffffL;
		if (Entity.isWalkable(next)) {
			moveTo(next);
		}
		// Height sinks by one per frame until it reaches 24.
		if (height > 24) {
			height--;
		}
	}

	// Orbits around the boss
	private final void orbitState() {
		long center = AppTHQswfb.boss.position;
		int age = stateAge();
		// The angle advances one unit every 8 ms, and animStep shifts the phase by a third of 512
		// per step. Radii grow over 500 ms to 3/4 of bossWidth in x and 1/2 in y; x uses the angle
		// plus 128 and y the plain angle.
		int angle = (age >> 3) + (animStep << 9) / 3;
		int ramp = AppTHQswfb.min(500, age);
		int radiusX = ramp * Entity.toFixed(AppTHQswfb.bossWidth * 3 >> 2) / 500;
		int radiusY = ramp * Entity.toFixed(AppTHQswfb.bossWidth >> 1) / 500;
		int dx = AppTHQswfb.oscillate(angle + 128, radiusX);
		int dy = AppTHQswfb.oscillate(angle, radiusY);
		long offset = (long) dx << 32 | dy & 0xffffffffL;
		moveTo((long) ((int) (center >> 32) + (int) (offset >> 32)) << 32 | (int) center + (int) offset & 0xffffffffL);
		height = (AppTHQswfb.bossHeight >> 1) + AppTHQswfb.oscillate(angle + age / 45, AppTHQswfb.bossHeight >> 2);
	}

	private final void riseOutState() {
		int age;
		// Past 200 ms the unit is removed, but height is still written once more on that frame.
		if ((age = stateAge()) > 200) {
			remove(false);
		}
		// Height rises by 16 over the 200 ms lifetime, starting from landingHeight.
		height = landingHeight + (age << 4) / 200;
	}

	private void rollAwayState() {
		// On the first frame velocity is set to toFixed(10) away from the view centre: positive
		// right of centre, negative otherwise.
		if (velocity == 0) {
			velocity = ((int) (super.position >> 32) > AppTHQswfb.viewX + (AppTHQswfb.viewWidth >> 1) ? 1 : -1)
					* Entity.toFixed(10);
		}
		moveByVelocity();
	}

	/**
	 * range is in pixels and becomes fixed point through toFixed.
	 */
	private boolean inRangeOf(int range) {
		long target = AppTHQswfb.targetPos;
		long pos = super.position;
		return AppTHQswfb.withinDistance((long) ((int) (target >> 32) - (int) (pos >> 32)) << 32
				| (int) target - (int) pos & 0xffffffffL, Entity.toFixed(range));
	}

	private void addDropTag() {
		addTag(AppTHQswfb.dropFor(tier, variant()));
	}

	private boolean isOnScreen() {
		long pos = super.position;
		// The checked point is raised by toFixed(39) plus the current height.
		long offset = topOffset - Entity.toFixed(height);
		return Entity.isInBounds((long) ((int) (pos >> 32) + (int) (offset >> 32)) << 32 | (int) pos + (int) offset & 0xffffffffL, 0);
	}

	/**
	 * On stage 16 it slows once within bossWidth of the boss in x. On other stages, past 3000 ms
	 * each frame may stop it for 2000 plus random(3000) ms. Otherwise velocity ramps up and the
	 * unit moves, or is removed off walkable ground.
	 */
	private void rollState() {
		if (AppTHQswfb.stageNumber == 16) {
			if (Math.abs((int) (AppTHQswfb.boss.position >> 32) - (int) (super.position >> 32)) < Entity.toFixed(AppTHQswfb.bossWidth)) {
				setState(111);
			}
		} else {
			if (stateAge() > 3000 && AppTHQswfb.random(100) < 3) {
				nextDelay = 2000 + AppTHQswfb.random(3000);
				setState(111);
				return;
			}
		}
		clampVelocity();
		moveByVelocity();
	}

	private void moveByVelocity() {
		long pos = super.position;
		long next = (long) ((int) (pos >> 32) + velocity) << 32 | (int) pos & 0xffffffffL;
		if (Entity.isWalkable(next)) {
			moveTo(next);
			return;
		}
		remove(false);
	}

	/**
	 * Below magnitude 15 it stops in state 112; otherwise it eases down and moves.
	 */
	private void slowDown() {
		if (Math.abs(velocity) < 15) {
			setState(112);
			return;
		}
		decelerate();
		moveByVelocity();
	}

	/**
	 * Eases magnitude from 1 to maxSpeed over 1500 ms of stateAge, keeping the sign; zero velocity
	 * and full speed are left as they are.
	 */
	private void clampVelocity() {
		if (velocity < 0 && velocity > -AppTHQswfb.maxSpeed) {
			velocity = AppTHQswfb.ease(-1, -AppTHQswfb.maxSpeed, stateAge(), 1500);
			return;
		}
		if (velocity > 0 && velocity < AppTHQswfb.maxSpeed) {
			velocity = AppTHQswfb.ease(1, AppTHQswfb.maxSpeed, stateAge(), 1500);
		}
	}

	/**
	 * Eases from maxSpeed toward 10 in the current direction over 800 ms of stateAge.
	 */
	private void decelerate() {
		if (velocity < 0) {
			velocity = AppTHQswfb.easeOut(-AppTHQswfb.maxSpeed, -10, stateAge(), 800);
			return;
		}
		if (velocity > 0) {
			velocity = AppTHQswfb.easeOut(AppTHQswfb.maxSpeed, 10, stateAge(), 800);
		}
	}

	/**
	 * On stage 16 it refills boss energy by one every 14th tick up to maxEnergy until finishWave
	 * sets it to -1; other stages resume rolling after nextDelay.
	 */
	private void stoppedState() {
		int age = stateAge();
		if (AppTHQswfb.stageNumber == 16) {
			if (energy != -1 && stateTicks % 14 == 0) {
				energy = AppTHQswfb.clamp(energy + 1, 0, maxEnergy);
				AppTHQswfb.hudDirty = true;
				return;
			}
		} else if (age > nextDelay) {
			setState(110);
		}
	}
}
