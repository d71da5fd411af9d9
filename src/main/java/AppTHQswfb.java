/*
 * Runs one game stage as a line-driven text loop. start resets the shared static state and places
 * the player, the boss, the stage object and any demo units from table 0. Each command either
 * stores a key, runs frames, or quits. frame moves the clock 60 ms, applies the waiting key,
 * updates every active entity, expires effects, sweeps removed entities and then sets result.
 * screen prints the stage header, every linked unit, the live effects and the news gathered since
 * the last screen, then clears that news. The tables are read lazily from the tables.txt resource
 * on the first tableValue call and are kept for every later stage.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Random;

public final class AppTHQswfb {
	/**
	 * Every AppTHQswfb.random and randomBit call draws from this one generator, so seeding it
	 * before start repeats a run.
	 */
	public static final Random rng = new Random();
	public static final int viewX = 0;
	/**
	 * 176 pixels in 16.16 fixed point; x 88, used for placements in start, is its middle.
	 */
	public static final int viewWidth = 176 << 16;
	// A spinner's top speed: 3 pixels a frame.
	public static final int maxSpeed = 3 << 16;
	// Every animation lasts this long, in ms, until the sprite art has its own lengths.
	public static final int placeholderLength = 600;
	// Per boss kind 0 to 6. Fire rates are in tenths of a second, muzzle offsets are x, y pairs in
	// pixels.
	public static final byte[] bossStates = {22, 21, 21, 23, 25, 22, 23};
	public static final int[] bossFireRates = {30, 25, 30, 25, 30, 20, 20};
	public static final int[] bossMuzzleOffsets = {0, 8, -12, 8, 12, 8, 0, 12, 0, 0, -10, 6, 10, 6};
	public static final int[] bossDamage = {5, 4, 5, 6, 0, 6, 8};
	/**
	 * Tiers index tierValues after subtracting 3, so 4 to 7 here and 3 to 6 below all fall within
	 * its five entries.
	 */
	public static final int[] bossTiers = {4, 4, 5, 5, 6, 6, 7};
	public static final int[] flagTiers = {3, 3, 4, 4, 5, 5, 6};
	// Per tier 3 to 7.
	public static final int[] tierValues = {5, 8, 10, 15, 25};
	// Per difficulty 0 to 2.
	public static final int[] enemyLimits = {8, 10, 12};
	public static final int[] bossEnemyLimits = {4, 6, 8};
	// Left and right edge heights, in percent of the screen, per edge row.
	public static final int[] edgeData = {40, 40, 35, 45, 45, 35};
	public static final int bossWidth = 40;
	public static final int bossHeight = 44;
	public static int bossAttackAnim;
	public static int stageNumber;
	public static int difficulty;
	public static String mode;
	public static int demoMode;
	public static boolean escalated;
	public static boolean escalationPaused;
	public static Unit player;
	public static Unit boss;
	public static int bossKind;
	public static int bossTimer;
	public static long targetPos;
	public static int groundRow;
	public static int counterValue;
	public static int counterTarget;
	public static int counterProgress;
	public static boolean invulnerable;
	public static boolean retreatBlocked;
	public static boolean idleToggle;
	public static boolean facingRight;
	public static boolean atRightSide;
	public static int lockMode;
	public static boolean hudDirty;
	public static boolean levelChanged;
	public static boolean counterDirty;
	public static int shakeStart;
	public static int shakeDuration;
	public static int poseDuration;
	public static boolean flagTaken;
	public static boolean flagDropped;
	public static int frameCount;
	public static int time;
	public static int score;
	public static int pose;
	// The key waiting to be applied, or -1.
	public static int waitingKey;
	// won, lost or quit once the stage is over.
	public static String result;
	// Sounds, hints and shakes since the last screen.
	private static final StringBuilder news = new StringBuilder();
	/**
	 * Indexed as table, row, column; filled once by tableValue and reused across stages.
	 */
	private static int[][][] tables;

	public static void main(String[] args) throws IOException {
		start(args);
		System.out.println(screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// Stops on end of input or as soon as a command sets result; end of input is reported as
		// quit.
		for (String line; result == null && (line = in.readLine()) != null;) {
			command(line.trim());
			System.out.println(screen());
		}
		System.out.println("result " + (result == null ? "quit" : result));
	}

	/**
	 * The stage start, from the arguments stage, difficulty and mode (normal, challenge, survival or
	 * demo).
	 */
	public static void start(String[] args) {
		// A non-number argument makes parseInt throw; numbers out of range are clamped, so "25"
		// gives stage 20 and "0" gives stage 1.
		stageNumber = clamp(args.length > 0 ? Integer.parseInt(args[0]) : 1, 1, 20);
		difficulty = clamp(args.length > 1 ? Integer.parseInt(args[1]) : 0, 0, 2);
		mode = args.length > 2 ? args[2] : "normal";
		// Only the exact mode strings are recognised; any other string plays as normal, because
		// the mode checks compare whole strings.
		demoMode = mode.equals("demo") ? 1 : 0;
		time = 0;
		frameCount = 0;
		score = 0;
		result = null;
		waitingKey = -1;
		escalated = false;
		flagTaken = false;
		flagDropped = false;
		facingRight = false;
		atRightSide = false;
		idleToggle = false;
		bossTimer = -1;
		news.setLength(0);
		// Dropping both list heads discards every entity and effect from an earlier stage before
		// new ones are linked.
		Entity.head = null;
		Effects.head = null;
		Unit.resetSpawnCounts();
		Unit.resetFlags();
		Unit.maxHp = 50;
		Unit.hp = Unit.maxHp;
		Unit.lastRegenTick = 0;
		Unit.graceTicks = 2000;
		Unit.lastLevel = 5;
		Unit.pickLevel = -1;
		Unit.pendingActionTime = -1;
		Unit.waveOffset = 0;
		Unit.hasPending = false;
		Unit.setLevel(0);
		player = new Unit(0);
		// The first setPosition links the unit at the end of the entity list, so the player is the
		// first entity and the boss, when there is one, the second.
		player.setPosition(fixedPoint(88, 185));
		player.addTag(2 + Unit.level);
		targetPos = fixedPoint(88, 150);
		// Row stageNumber-1 of table 0: column 0 boss kind (negative for none), 1 ground row, 2
		// narrow flag, 3 stage object type (0 for none), 4 and 5 its pixel position.
		int row = stageNumber - 1;
		groundRow = tableValue(0, row, 1);
		Unit.layoutSprites(groundRow, targetPos);
		// For example, stage 4 gives 40 energy; stages without a boss get 0.
		Unit.maxEnergy = isBossStage() ? 10 * stageNumber : 0;
		Unit.energy = Unit.maxEnergy;
		if (isBossStage()) {
			bossKind = tableValue(0, row, 0);
			boss = new Unit(8);
			boss.setPosition(fixedPoint(88, 60));
		}
		int type = tableValue(0, row, 3);
		if (type != 0) {
			Unit object = new Unit(type);
			object.setPosition(fixedPoint(tableValue(0, row, 4), tableValue(0, row, 5)));
			if (type == 15) {
				// The spinner starts moving toward the middle: placed left of x 88 it moves +1,
				// otherwise -1.
				object.velocity = tableValue(0, row, 4) < 88 ? 1 : -1;
				object.rank = 1;
			} else if (type != 17) {
				object.addTag(dropFor(object.tier, object.variant()));
			}
		}
		Unit.initWave(currentWave());
		// Each of the three demo units gets its own index and alternating value, 2 or 3, from unit
		// & 1.
		for (int unit = 0; demoMode != 0 && unit < 3; unit++) {
			Unit.spawnUnit(Unit.speeds[2], 1000, 1000, 1000, 1000, Unit.slotWidths[0], 1, 3, 3 + unit, 2 + (unit & 1), unit);
		}
	}

	public static void command(String line) {
		// Only one digit counts as a key; "12" falls through to the help text.
		if (line.matches("[0-9]")) {
			waitingKey = line.charAt(0) - '0';
		} else if (line.matches("w( [0-9]{1,6})?")) {
			// "w" alone runs one frame and "w 25" runs 25; "w 0" runs none, and the loop ends
			// early once result is set.
			for (int frames = line.length() > 1 ? Integer.parseInt(line.substring(2)) : 1; frames > 0 && result == null; frames--) {
				frame();
			}
		} else if (line.equals("q")) {
			result = "quit";
		} else {
			news.append("\nkeys: a digit 0 to 9 presses it, w N runs N frames, q quits");
		}
	}

	public static void frame() {
		time += 60;
		frameCount++;
		// The key is handed to applyAttack on each frame while waitingKey stays above -1;
		// resetInput and its two aliases set it back to -1.
		if (waitingKey != -1) {
			Unit.applyAttack(waitingKey);
		}
		Unit.applyPick();
		player.setCollidable(true);
		// The flag is consumed here, so the target rate is set once per level change.
		if (levelChanged) {
			levelChanged = false;
			Unit.setTargetRate(Unit.level);
		}
		Unit.tickWave();
		// Entities placed during an update are appended to the list, so this same pass also
		// reaches them.
		for (Entity entity = Entity.head; entity != null; entity = entity.next()) {
			if (entity.active) {
				entity.update();
			}
		}
		Unit.regenHp();
		Effects.expire();
		// Sweeping only after the pass lets updates remove entities without breaking the walk over
		// next links.
		Entity.sweep();
		// Loss is checked first, so reaching 0 hp on the frame that would clear the stage still
		// loses; survival mode never wins.
		if (Unit.hp == 0) {
			result = "lost";
		} else if (!isSurvivalMode() && (isBossStage() ? boss.currentState == 119 || boss.currentState == 120
				: (demoMode != 0 || Unit.waveDone) && Unit.enemyCount == 0)) {
			result = "won";
		}
	}

	public static String screen() {
		StringBuilder out = new StringBuilder("stage " + stageNumber + " wave " + currentWave() + " time " + time + " hp " + Unit.hp + "/" + Unit.maxHp
				+ " level " + Unit.level + " " + Unit.statusText + " score " + score);
		if (isBossStage()) {
			out.append(" energy ").append(Unit.energy).append('/').append(Unit.maxEnergy);
		}
		// The counter is shown only on stages whose object type is 17.
		if (tableValue(0, stageNumber - 1, 3) == 17) {
			out.append(" counter ").append(counterValue);
		}
		for (Entity entity = Entity.head; entity != null; entity = entity.next()) {
			// The cast expects every linked entity to be a Unit.
			Unit unit = (Unit) entity;
			out.append("\nunit ").append(unit.id).append(" type ").append(unit.type).append(" state ").append(unit.currentState).append(" at ")
					.append(Entity.getX(unit.position)).append(',').append(Entity.getY(unit.position)).append(" tags ");
			for (int tag = 0; tag < 10; tag++) {
				if (unit.hasTag(tag)) {
					out.append(tag);
				}
			}
		}
		for (Effects effect = Effects.head; effect != null; effect = effect.next) {
			out.append('\n').append(effect);
		}
		// A shake is reported on one screen, then its duration is cleared.
		if (shakeDuration > 0) {
			news.append("\nshake ").append(shakeDuration);
			shakeDuration = 0;
		}
		out.append(news);
		news.setLength(0);
		return out.toString();
	}

	private static long fixedPoint(int x, int y) {
		// Masking y keeps a negative y from sign-extending over the x half; fixedPoint(88, 185)
		// puts 88<<16 in the high word and 185<<16 in the low.
		return (long) Entity.toFixed(x) << 32 | Entity.toFixed(y) & 0xffffffffL;
	}

	public static int min(int a, int b) {
		return a < b ? a : b;
	}

	public static int max(int a, int b) {
		return a > b ? a : b;
	}

	public static int clamp(int value, int low, int high) {
		return max(low, min(value, high));
	}

	public static int random(int n) {
		return n <= 0 ? 0 : rng.nextInt(n);
	}

	// A random one of the set bits of mask below bits, by index; 0 when none is set.
	public static int randomBit(int mask, int bits) {
		// Only bits below bits are counted; for mask 1<<12 | 1<<20 and bits 16 the count is 1,
		// pick is 0 and bit 12 is returned.
		int pick = random(Integer.bitCount(mask & (1 << bits) - 1));
		for (int bit = 0; bit < bits; bit++) {
			if ((mask & 1 << bit) != 0 && pick-- == 0) {
				return bit;
			}
		}
		return 0;
	}

	// Angles run 0 to 511 for a whole turn, 0 pointing to +x and 128 to +y.
	public static int angleOf(long delta) {
		// x is the high word and y the low word; delta 1 gives atan2(1, 0) = pi/2, which is 128,
		// and x -1 gives 256; the mask wraps negative angles into 0 to 511.
		return (int) Math.round(Math.atan2((int) delta, (int) (delta >> 32)) * 256 / Math.PI) & 511;
	}

	public static long moveInDirection(long pos, int angle, int distance) {
		double radians = angle * Math.PI / 256;
		// Angle 384 is three quarters of a turn, so cos is 0 and sin -1: distance 10<<16 moves y
		// up 10 pixels.
		return (long) ((int) (pos >> 32) + (int) Math.round(distance * Math.cos(radians))) << 32
				| (int) pos + (int) Math.round(distance * Math.sin(radians)) & 0xffffffffL;
	}

	public static boolean withinDistance(long delta, int distance) {
		long x = (int) (delta >> 32);
		long y = (int) delta;
		// Squares are taken in long because fixed values overflow int: 20 pixels is 1310720, whose
		// square is about 1.7e12.
		return x * x + y * y <= (long) distance * distance;
	}

	public static int oscillate(int angle, int amplitude) {
		return (int) (amplitude * Math.sin(angle * Math.PI / 256));
	}

	public static int ease(int from, int to, int elapsed, int length) {
		if (elapsed >= length) {
			return to;
		}
		// The long product keeps large fixed-point spans from overflowing before the division.
		return from + (int) ((long) (to - from) * elapsed / length);
	}

	// Fast at first, slowing down toward to.
	public static int easeOut(int from, int to, int elapsed, int length) {
		if (elapsed >= length) {
			return to;
		}
		long left = length - elapsed;
		// Example: 3 to 7 over 800 ms at 400 ms leaves 400, so 7 - 4*160000/640000 = 6.
		return to - (int) ((to - from) * left * left / ((long) length * length));
	}

	// weight percent of a, the rest of b.
	public static int interpolate(int a, int b, int weight) {
		// Example: interpolate(205, 55, 11) is (2255 + 4895) / 100 = 71.
		return (a * weight + b * (100 - weight)) / 100;
	}

	public static int tableValue(int table, int row, int column) {
		if (tables == null) {
			// Table numbers 0 to 20; a line naming any other number throws.
			int[][][] read = new int[21][0][];
			try (BufferedReader in = new BufferedReader(new InputStreamReader(AppTHQswfb.class.getResourceAsStream("/tables.txt")))) {
				for (String line; (line = in.readLine()) != null;) {
					String[] words = line.trim().split("\\s+");
					// split on a blank line yields one empty word, so blank lines are skipped with
					// comments.
					if (words[0].isEmpty() || words[0].startsWith("#")) {
						continue;
					}
					int[] values = new int[words.length - 1];
					for (int index = 1; index < words.length; index++) {
						values[index - 1] = Integer.parseInt(words[index]);
					}
					int number = Integer.parseInt(words[0]);
					// Each line adds one row to its table, so rows keep their order in the file.
					read[number] = Arrays.copyOf(read[number], read[number].length + 1);
					read[number][read[number].length - 1] = values;
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			tables = read;
		}
		return tables[table][row][column];
	}

	public static int currentTime() {
		return time;
	}

	public static int currentWave() {
		return stageNumber - 1;
	}

	public static boolean isChallengeMode() {
		return mode.equals("challenge");
	}

	public static boolean isSurvivalMode() {
		return mode.equals("survival");
	}

	public static boolean isBossStage() {
		// A negative boss kind in column 0 marks a stage without a boss.
		return tableValue(0, stageNumber - 1, 0) >= 0;
	}

	public static boolean isNarrowStage() {
		return tableValue(0, stageNumber - 1, 2) == 1;
	}

	public static void addScore(int points) {
		score += points;
	}

	// The status text of a level has no words yet: it shows the level's number.
	public static String levelName(int level) {
		return "#" + level;
	}

	// Higher tiers draw from more of the tags 2 to 9.
	public static int dropFor(int tier, int variant) {
		// Example: tier 4 gives modulus 5, so tags 2 to 6; tier 7 or more gives 8, so tags 2 to 9.
		return 2 + variant % clamp(tier + 1, 2, 8);
	}

	// The player still carries out its last attack.
	public static boolean isInputLocked() {
		return player.currentState == 3 || player.currentState == 4;
	}

	public static void resetInput() {
		waitingKey = -1;
	}

	public static void clearAttack() {
		resetInput();
	}

	public static void releaseAttack() {
		resetInput();
	}

	public static void showHint(int id) {
		news.append("\nhint ").append(id);
	}

	public static void playSound(int id, int loop, boolean force) {
		// Only the sound id reaches the news; loop and force do not change the output.
		news.append("\nsound ").append(id);
	}

	public static void setPose(int newPose) {
		pose = newPose;
	}

	public static int currentAnimation() {
		return pose;
	}

	public static int animationLength(int animation) {
		return placeholderLength;
	}

	public static void onUnitEngaged(Unit unit) {
		facingRight = Entity.getX(unit.position) > Entity.getX(player.position);
	}

	// The boss's three orbiters are placed anew, a third of a turn apart.
	public static void spawnAtBoss(long pos) {
		for (Entity entity = Entity.head; entity != null; entity = entity.next()) {
			// remove(false) keeps the link, so the walk goes on; the new orbiters are appended
			// behind the removed ones until the next sweep.
			if (entity.type == 9) {
				entity.remove(false);
			}
		}
		for (int step = 0; step < 3; step++) {
			Unit orbiter = new Unit(9);
			orbiter.animStep = step;
			orbiter.setPosition(pos);
		}
	}

	/**
	 * Idle states 21 and 23: at the boss's fire rate it fires, as bossIdleState does, and throws a flag
	 * from its muzzle. It carries tag 1 while the level is above 0.
	 */
	public static void updateBoss() {
		if (Unit.level > 0) {
			boss.addTag(1);
		} else {
			boss.removeTag(1, false, false);
		}
		// The rate in tenths of a second times 100 gives ms, divided by 60 ms per frame: kind 0
		// fires every 3000/60 = 50 frames, kind 5 every 2000/60 = 33.
		if (frameCount % (bossFireRates[bossKind] * 100 / 60) == 0) {
			Unit.hasPending = true;
			setPose(4);
			boss.setState(24);
			// Offsets sit in pairs at index kind*2; kind 1 fires from 12 pixels left and 8 below
			// the boss's position.
			new Unit(16).setPosition(fixedPoint(Entity.getX(boss.position) + bossMuzzleOffsets[bossKind << 1],
					Entity.getY(boss.position) + bossMuzzleOffsets[(bossKind << 1) + 1]));
		}
	}
}
