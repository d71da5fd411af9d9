/**
 * Keeps a linked list of timed visual effects, newest first, that screen prints. Each spawn method
 * funnels its arguments into the generic fields through add, which stamps the effect with the game
 * clock and a rising id: burst stores its width and height in toX and toY, sparks store their
 * angles there, and ring stores its size in count. stop zeroes an effect's length, and expire, run
 * once per frame, unlinks every effect whose length has elapsed, whether by timeout or by stop.
 */
public final class Effects {
	// The live effects, newest first. A call without a length lasts shortLength ms.
	public static Effects head;
	public static final int shortLength = 500;
	/**
	 * Only add changes this and start does not reset it, so ids keep rising across stages,
	 * starting at 1.
	 */
	private static int lastId;
	public Effects next;
	public int id;
	public String kind;
	public Unit anchor;
	public int x;
	public int y;
	public int toX;
	public int toY;
	public int count;
	public int start;
	public int length;

	/**
	 * The new effect is pushed in front of head, so the list runs newest first.
	 */
	private static int add(String kind, Unit anchor, int x, int y, int toX, int toY, int count, int length) {
		Effects effect = new Effects();
		effect.id = ++lastId;
		effect.kind = kind;
		effect.anchor = anchor;
		effect.x = x;
		effect.y = y;
		effect.toX = toX;
		effect.toY = toY;
		effect.count = count;
		effect.start = AppTHQswfb.currentTime();
		effect.length = length;
		effect.next = head;
		head = effect;
		return effect.id;
	}

	public static final int spawnBurst(Unit anchor, boolean above, int x, int y, int width, int height, int count, int length) {
		return add("burst", anchor, x, y, width, height, count, length);
	}

	public static final void spawnRing(Unit anchor, int x, int y, int size) {
		add("ring", anchor, x, y, 0, 0, size, shortLength);
	}

	public static final void spawnBeam(Unit anchor, int x, int y, int toX, int toY, int width) {
		add("beam", anchor, x, y, toX, toY, width, shortLength);
	}

	public static final void spawnBolt(Unit anchor, int x, int y, int toX, int toY, int width) {
		add("bolt", anchor, x, y, toX, toY, width, shortLength);
	}

	public static final void spawnSparks(boolean above, int x, int y, int count, int fromAngle, int toAngle, int length) {
		add("sparks", null, x, y, fromAngle, toAngle, count, length);
	}

	public static final void spawnStars(int x, int y, int count) {
		add("stars", null, x, y, 0, 0, count, shortLength);
	}

	public static final void spawnFlash(Unit anchor, int x, int y) {
		add("flash", anchor, x, y, 0, 0, 0, shortLength);
	}

	public static final void spawnMarker(int x, int y) {
		add("marker", null, x, y, 0, 0, 0, shortLength);
	}

	/**
	 * With length 0, now - start >= 0 holds at once, so the next expire drops it.
	 */
	public static final void stop(int id) {
		for (Effects effect = head; effect != null; effect = effect.next) {
			if (effect.id == id) {
				effect.length = 0;
			}
		}
	}

	// Unlinks every effect whose length has run out.
	public static final void expire() {
		int now = AppTHQswfb.currentTime();
		// The head is handled first because it has no predecessor whose link could be moved past
		// it.
		while (head != null && now - head.start >= head.length) {
			head = head.next;
		}
		for (Effects effect = head; effect != null; effect = effect.next) {
			// The inner loop skips several expired effects in a row before advancing.
			while (effect.next != null && now - effect.next.start >= effect.next.length) {
				effect.next = effect.next.next;
			}
		}
	}

	public String toString() {
		return "effect " + id + " " + kind + (anchor == null ? "" : " on " + anchor.id) + " " + x + "," + y + " " + toX + "," + toY + " x" + count;
	}
}
