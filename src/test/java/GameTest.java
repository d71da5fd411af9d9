/*
 * JUnit 4 tests that drive the game through AppTHQswfb's static API, just as typed commands would.
 * Each test calls start with a seed first, because every piece of game state is static and shared
 * between tests. runUntil steps one frame at a time until a condition holds, failing at its frame
 * limit or when the stage ends. press waits for the player to be free before it sends a key. find
 * and count walk the entity list and skip removed units. The tests cover the screen text, the
 * consistency of the tables, the math helpers, and the scenarios of enemy tags, levels, the boss,
 * the spinner, pickups, the counter, survival, challenge and demo play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.junit.Test;

public class GameTest {
	/**
	 * Seeding before start makes every random draw from rng repeat, so a seed fixes the spawns the
	 * test expects.
	 */
	private static void start(long seed, String... args) {
		AppTHQswfb.rng.setSeed(seed);
		AppTHQswfb.start(args);
	}

	private static void runUntil(BooleanSupplier done, int frames) {
		// The condition is checked before each frame, so no frame runs when it already holds; with
		// frames 100 at most 100 frames run.
		for (int frame = 0; !done.getAsBoolean(); frame++) {
			assertTrue("not reached in " + frames + " frames", frame < frames && AppTHQswfb.result == null);
			AppTHQswfb.command("w");
		}
	}

	// Presses the key once the player is free, and runs the frame that applies it.
	private static void press(int key) {
		// A key sent while the attack locks input is dropped with hint 66, as
		// keyDuringTheAttackIsDroppedWithHint66 shows, so press waits for the lock to lift.
		runUntil(() -> !AppTHQswfb.isInputLocked(), 100);
		AppTHQswfb.command(String.valueOf(key));
		AppTHQswfb.command("w");
	}

	private static Unit find(Predicate<Unit> test) {
		for (Entity entity = Entity.head; entity != null; entity = entity.next()) {
			// Removed units stay linked until the next sweep, so only active ones count.
			if (entity.active && test.test((Unit) entity)) {
				return (Unit) entity;
			}
		}
		return null;
	}

	private static int count(Predicate<Unit> test) {
		int count = 0;
		for (Entity entity = Entity.head; entity != null; entity = entity.next()) {
			if (entity.active && test.test((Unit) entity)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * An enemy that has appeared, is not alerted, carries no tag 0 and is in one of the listed
	 * states.
	 */
	private static boolean targetable(Unit unit) {
		int state = unit.currentState;
		return unit.type == 1 && unit.appearTime != -1 && !unit.isAlerted && !unit.hasTag(0)
				&& (state == 10 || state == 11 || state == 12 || state == 50 || state == 51 || state == 53);
	}

	private static void raiseLevel(int level) {
		for (int round = 0; Unit.level < level; round++) {
			assertTrue(round < 10);
			// start gives the player tag 2 + level, so pressing that key raises the level by one;
			// ten rounds bound the loop.
			press(2 + Unit.level);
		}
	}

	@Test
	public void startShowsTheStage() {
		start(1, "1");
		String screen = AppTHQswfb.screen();
		assertTrue(screen, screen.startsWith("stage 1 wave 0 time 0 hp 50/50 level 0 #0 score 0\n"));
		assertTrue(screen, screen.contains(" type 0 state 0 at 88,185 tags 2"));
		// "w x" fails the pattern, so no frame runs and the help text ends the screen.
		AppTHQswfb.command("w x");
		screen = AppTHQswfb.screen();
		assertTrue(screen, screen.startsWith("stage 1 wave 0 time 0 ") && screen.endsWith("\nkeys: a digit 0 to 9 presses it, w N runs N frames, q quits"));
		AppTHQswfb.command("q");
		// result is already quit, so the frame loop stops before its first frame and time stays 0.
		AppTHQswfb.command("w 5");
		assertEquals("quit", AppTHQswfb.result);
		assertEquals(0, AppTHQswfb.time);
	}

	@Test
	public void tablesHoldEveryRowThatTheWavesRead() {
		for (int stage = 0; stage < 20; stage++) {
			int kind = AppTHQswfb.tableValue(0, stage, 0);
			// Boss kinds must index the seven-entry boss arrays, and the ground row must be one of
			// the three two-value rows of edgeData.
			assertTrue(kind < 7 && AppTHQswfb.tableValue(0, stage, 1) < AppTHQswfb.edgeData.length / 2);
			int type = AppTHQswfb.tableValue(0, stage, 3);
			assertTrue(type != 13 && type != 14 || kind >= 0);
		}
		for (int table = 0; table < Unit.waveSizes.length; table++) {
			int last = 0;
			int[] rows = new int[2];
			for (int row = 0; row < Unit.waveSizes[table]; row++) {
				// Wave tables start at 11; each holds two waves (wave >> 1 equals the table),
				// ordered by wave and then column 2.
				int wave = AppTHQswfb.tableValue(11 + table, row, 0);
				int order = wave * 1000 + AppTHQswfb.tableValue(11 + table, row, 2);
				assertTrue(wave >> 1 == table && order >= last);
				last = order;
				rows[wave & 1]++;
				int kind = AppTHQswfb.tableValue(11 + table, row, 1);
				assertTrue(AppTHQswfb.tableValue(10, kind, 2) >= 1 && AppTHQswfb.tableValue(10, kind, 2) <= 5);
				assertTrue(AppTHQswfb.tableValue(10, kind, 7) >= 1 && AppTHQswfb.tableValue(10, kind, 7) <= 3);
				assertTrue(AppTHQswfb.tableValue(10, kind, 8) >= 1);
			}
			assertTrue(rows[0] > 0 && rows[1] > 0);
		}
	}

	@Test
	public void anglesTurnFromRightToDown() {
		// angleOf(1) has y 1 and x 0, so 128; interpolate gives (2255 + 4895) / 100 = 71; easeOut
		// past its length returns to.
		assertEquals(128, AppTHQswfb.angleOf(1));
		assertEquals(256, AppTHQswfb.angleOf((long) -1 << 32));
		long up = AppTHQswfb.moveInDirection(0, 384, Entity.toFixed(10));
		assertEquals(0, Entity.getX(up));
		assertEquals(-10, Entity.getY(up));
		assertEquals(71, AppTHQswfb.interpolate(205, 55, 11));
		assertEquals(7, AppTHQswfb.easeOut(3, 7, 900, 800));
		assertEquals(12, AppTHQswfb.randomBit(1 << 12 | 1 << 20, 16));
	}

	@Test
	public void wavesBringTaggedEnemiesWhoseShotsHurtUntilHpRegrows() {
		start(1, "1");
		runUntil(() -> Unit.hp < Unit.maxHp, 600);
		// The first hit on the player costs 3 hp.
		assertEquals(Unit.maxHp - 3, Unit.hp);
		assertNotNull(find(unit -> unit.type == 1 && unit.appearTime != -1 && unit.tags >> 2 != 0));
		assertNotNull(find(unit -> unit.type == 7 && !unit.hittable));
		int low = Unit.hp;
		// Tracks the lowest hp until it rises again, which must come only after the grace ticks
		// since the last hit.
		for (int frame = 0; Unit.hp <= low; frame++) {
			assertTrue(frame < 400);
			low = Math.min(low, Unit.hp);
			AppTHQswfb.command("w");
		}
		assertTrue(AppTHQswfb.time > Unit.lastHpTick + Unit.graceTicks);
		start(1, "4");
		Unit.spawnUnit(Unit.speeds[2], 1000, 1000, 1000, 1000, Unit.slotWidths[0], 1, 3, -1, 0, 1);
		Unit inLaneZero = find(unit -> unit.type == 1);
		assertEquals(0, inLaneZero.lane);
		assertEquals(Unit.slotWidths[1], inLaneZero.lockRange);
	}

	@Test
	public void tagKeyScoresByTierAndRankThenTheClearedStageIsWon() {
		start(2, "1", "1");
		runUntil(() -> find(unit -> unit.type == 1 && unit.tags != 0) != null, 300);
		Unit enemy = find(unit -> unit.type == 1);
		// The lowest set tag of the enemy is its key.
		int key = Integer.numberOfTrailingZeros(enemy.tags);
		assertTrue(key > 2);
		int base = 10 * AppTHQswfb.tierValues[enemy.tier - 3];
		int score = AppTHQswfb.score;
		press(key);
		// Example: tier 3, rank 1 gives base 50 and 50*3 >> 1 = 75 points; rank 2 gives (50 +
		// 25)*3 >> 1 = 112.
		assertEquals((base + (base >> 1) * (enemy.rank - 1)) * 3 >> 1, AppTHQswfb.score - score);
		assertEquals(52, enemy.currentState);
		runUntil(() -> !enemy.active, 100);
		// Keeps pressing the lowest tag of any tagged enemy until the stage ends, which must be a
		// win after the waves finish.
		for (int frame = 0; AppTHQswfb.result == null; frame++) {
			assertTrue(frame < 3000);
			Unit tagged = find(unit -> unit.type == 1 && unit.tags != 0);
			if (tagged != null && !AppTHQswfb.isInputLocked()) {
				AppTHQswfb.command(String.valueOf(Integer.numberOfTrailingZeros(tagged.tags)));
			}
			AppTHQswfb.command("w");
		}
		assertEquals("won", AppTHQswfb.result);
		assertTrue(Unit.waveDone);
	}

	@Test
	public void playerTagRaisesTheLevelAndMarksThatManyEnemies() {
		start(3, "1");
		runUntil(() -> find(unit -> targetable(unit) && !unit.hasTag(2)) != null, 600);
		press(2);
		assertEquals(1, Unit.level);
		assertEquals("#1", Unit.statusText);
		assertTrue(AppTHQswfb.player.hasTag(3) && !AppTHQswfb.player.hasTag(2) && AppTHQswfb.player.collidable);
		assertEquals(1, count(unit -> unit.hasTag(0)));
	}

	@Test
	public void keyZeroEngagesTheMarkedEnemiesAndSpendsTheLevel() {
		start(3, "1");
		runUntil(() -> find(unit -> targetable(unit) && !unit.hasTag(2)) != null, 600);
		press(2);
		Unit marked = find(unit -> unit.hasTag(0));
		press(0);
		assertEquals(54, marked.currentState);
		assertFalse(marked.hasTag(0));
		assertEquals(0, Unit.level);
		assertTrue(AppTHQswfb.player.hasTag(2));
	}

	@Test
	public void anEnemyTouchingAnotherIsChargedInsteadOfDriven() {
		start(11, "1");
		// Two enemies count as touching when their centres are under 18 pixels apart in x and
		// under 12 in y.
		Predicate<Unit> touching = unit -> unit.type == 1 && unit.tags >> 3 != 0 && unit.currentState != 13 && null != find(other -> other != unit
				&& other.type == 1 && Math.abs((int) (other.position >> 32) - (int) (unit.position >> 32)) < Entity.toFixed(18)
				&& Math.abs((int) other.position - (int) unit.position) < Entity.toFixed(12));
		runUntil(() -> !AppTHQswfb.isInputLocked() && find(touching) != null, 3000);
		Unit enemy = find(touching);
		// Shifting by 3 and adding 3 back picks the enemy's lowest tag from 3 up.
		press(Integer.numberOfTrailingZeros(enemy.tags >> 3) + 3);
		assertEquals(13, enemy.currentState);
	}

	@Test
	public void keyDuringTheAttackIsDroppedWithHint66() {
		start(2, "1");
		runUntil(() -> find(unit -> unit.type == 1 && unit.tags != 0) != null, 300);
		press(Integer.numberOfTrailingZeros(find(unit -> unit.type == 1).tags));
		assertTrue(AppTHQswfb.isInputLocked());
		// This screen clears the earlier news, so the next one ends with only the hint.
		AppTHQswfb.screen();
		AppTHQswfb.command("2");
		AppTHQswfb.command("w");
		assertEquals(-1, AppTHQswfb.waitingKey);
		assertEquals(0, Unit.level);
		assertTrue(AppTHQswfb.screen().endsWith("\nhint 66"));
	}

	@Test
	public void bossWithOrbitersFiresAndIsBeatenWithKeyOne() {
		start(4, "4");
		Unit boss = AppTHQswfb.boss;
		assertEquals(22, boss.currentState);
		assertEquals(3, count(unit -> unit.type == 9));
		// State 24 is the firing state that updateBoss sets.
		runUntil(() -> boss.currentState == 24, 200);
		int hp = Unit.hp;
		// The shot is pending until it lands, so the hp loss is checked after that.
		runUntil(() -> !Unit.hasPending, 20);
		assertTrue(Unit.hp <= hp - AppTHQswfb.bossDamage[0]);
		raiseLevel(1);
		press(1);
		// Key 1 at level 1 costs the boss 6 energy.
		assertEquals(Unit.maxEnergy - 6, Unit.energy);
		int score = AppTHQswfb.score;
		for (int round = 0; AppTHQswfb.result == null; round++) {
			assertTrue(round < 20);
			raiseLevel(5);
			press(1);
			AppTHQswfb.command("w 20");
		}
		assertEquals("won", AppTHQswfb.result);
		assertEquals(120, boss.currentState);
		// Example: 2000 points is 500 for each of the four levels.
		assertTrue(AppTHQswfb.score - score >= 500 * 4);
	}

	@Test
	public void bossIdlingIn23ThrowsFlagsThatHomeOnThePlayer() {
		start(5, "12");
		assertEquals(23, AppTHQswfb.boss.currentState);
		runUntil(() -> find(unit -> unit.type == 16) != null, 200);
		Unit flag = find(unit -> unit.type == 16);
		long[] last = new long[1];
		// The lambda stores the flag's position on every check, so it holds the flag's last spot
		// when it leaves.
		runUntil(() -> {
			last[0] = flag.position;
			return !flag.active;
		}, 400);
		long player = AppTHQswfb.player.position;
		assertTrue(AppTHQswfb.withinDistance((long) ((int) (player >> 32) - (int) (last[0] >> 32)) << 32 | (int) player - (int) last[0] & 0xffffffffL,
				Entity.toFixed(20)));
	}

	@Test
	public void spinnerRefillsTheBossUntilItsTagIsPressed() {
		start(6, "16");
		Unit spinner = find(unit -> unit.type == 15);
		runUntil(() -> spinner.currentState == 112, 200);
		raiseLevel(1);
		press(1);
		int energy = Unit.energy;
		assertTrue(energy < Unit.maxEnergy);
		AppTHQswfb.command("w 30");
		assertTrue(Unit.energy > energy);
		// This screen clears the earlier news, so the shake found next belongs to the spinner
		// press.
		AppTHQswfb.screen();
		press(Integer.numberOfTrailingZeros(spinner.tags));
		assertEquals(118, spinner.currentState);
		assertTrue(AppTHQswfb.screen().contains("\nshake 3000"));
		runUntil(() -> !spinner.active, 100);
		energy = Unit.energy;
		AppTHQswfb.command("w 30");
		// With the spinner gone, the boss's energy no longer rises.
		assertTrue(Unit.energy <= energy);
	}

	@Test
	public void pickupScoresWhenItsTagIsPressed() {
		start(7, "8");
		Unit pickup = find(unit -> unit.type == 13);
		int score = AppTHQswfb.score;
		// The key is sent without press, since nothing locks the input yet.
		AppTHQswfb.command(String.valueOf(Integer.numberOfTrailingZeros(pickup.tags)));
		AppTHQswfb.command("w");
		assertEquals(120, pickup.currentState);
		// Example: tier 3's value 5 gives 10*5 >> 1 = 25 points.
		assertEquals(10 * AppTHQswfb.tierValues[0] >> 1, AppTHQswfb.score - score);
		runUntil(() -> !pickup.active, 30);
		for (Effects effect = Effects.head; effect != null; effect = effect.next) {
			assertNotEquals("stars", effect.kind);
		}
	}

	@Test
	public void keyOneRaisesTheCounterAndScoresItsSteps() {
		start(8, "18");
		runUntil(() -> AppTHQswfb.boss.currentState == 21, 20);
		raiseLevel(2);
		assertTrue(AppTHQswfb.boss.hasTag(1));
		int score = AppTHQswfb.score;
		press(1);
		assertEquals(2, AppTHQswfb.counterTarget);
		// Example: two counter steps score 100 and 200, plus 10 for each of the 2 levels, 320 in
		// all.
		assertEquals(100 + 200 + 10 * 2, AppTHQswfb.score - score);
		runUntil(() -> AppTHQswfb.counterValue == 2, 40);
	}

	@Test
	public void survivalRestartsTheWaveHarderAndEndsOnlyWhenHpIsGone() {
		start(9, "1", "0", "survival");
		// waveOffset rises when survival restarts the wave, and the stage must still be running at
		// that point.
		runUntil(() -> AppTHQswfb.result != null || Unit.waveOffset > 0, 2000);
		assertNull(AppTHQswfb.result);
		for (int frame = 0; AppTHQswfb.result == null; frame += 10) {
			assertTrue(frame < 5000);
			AppTHQswfb.command("w 10");
			// A shot that lands in state 66 must be gone within 300 ms.
			assertNull("a landed shot stays", find(unit -> unit.type == 7 && unit.currentState == 66 && unit.stateAge() > 300));
		}
		assertEquals("lost", AppTHQswfb.result);
	}

	@Test
	public void challengeLevelFiveSpecialHoldsTheWaveClock() {
		start(3, "1", "0", "challenge");
		runUntil(() -> count(GameTest::targetable) > 2, 600);
		raiseLevel(5);
		assertTrue(count(unit -> unit.hasTag(0)) > 0);
		press(0);
		assertTrue(Unit.holdStart != -1);
		assertEquals(0, Unit.level);
	}

	@Test
	public void demoPlacesTaggedUnitsThatAnyHitKills() {
		start(10, "1", "0", "demo");
		// Demo mode places its three units during start, before any frame runs.
		assertEquals(3, Unit.enemyCount);
		for (int placed = 0; placed < 3; placed++) {
			Unit unit = find(candidate -> candidate.type == 1 && candidate.currentState != 52);
			press(Integer.numberOfTrailingZeros(unit.tags));
			assertEquals(52, unit.currentState);
		}
		runUntil(() -> AppTHQswfb.result != null, 200);
		assertEquals("won", AppTHQswfb.result);
		start(10, "12", "0", "demo");
		runUntil(() -> find(unit -> unit.type == 16) != null, 200);
		// In demo mode the boss's flags carry tag 9.
		assertTrue(find(unit -> unit.type == 16).hasTag(9));
	}
}
