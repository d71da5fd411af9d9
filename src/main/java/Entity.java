public abstract class Entity {
	// The live entities, linked in placing order.
	public static Entity head;
	public static int touchingCount;
	public static int nearCount;
	public final int type;
	/**
	 * x is in the high 32 bits and y in the low, each 16.16 fixed.
	 */
	public long position;
	public boolean active;
	public boolean hittable;
	public boolean collidable;
	public int rank;
	public int tags;
	private Entity next;

	public Entity(int type) {
		this.type = type;
	}

	public abstract void enterTypeState();

	public abstract long getHitBox();

	public abstract void update();

	public final Entity next() {
		return next;
	}

	public static final int toFixed(int pixels) {
		return pixels << 16;
	}

	public static final int getX(long pos) {
		// The arithmetic shift floors, so -0.5 pixels reads as -1.
		return (int) (pos >> 32) >> 16;
	}

	public static final int getY(long pos) {
		return (int) pos >> 16;
	}

	/**
	 * The view grown by margin, in fixed units. A negative margin shrinks it.
	 */
	public static final boolean isInBounds(long pos, int margin) {
		int x = (int) (pos >> 32);
		int y = (int) pos;
		// Both edges count as inside, and y runs 0 to 205 pixels.
		return x >= AppTHQswfb.viewX - margin && x <= AppTHQswfb.viewX + AppTHQswfb.viewWidth + margin && y >= -margin && y <= toFixed(205) + margin;
	}

	// The world reaches 48 pixels past the view on every side, so units can be placed off screen.
	public static final boolean isWalkable(long pos) {
		return isInBounds(pos, toFixed(48));
	}

	/**
	 * Places the entity. The first time, it is linked at the end of the list and enters its type's
	 * state.
	 */
	public final void setPosition(long pos) {
		position = pos;
		// Once placed, a later call only moves the entity.
		if (active) {
			return;
		}
		active = true;
		collidable = true;
		if (head == null) {
			head = this;
		} else {
			Entity last = head;
			while (last.next != null) {
				last = last.next;
			}
			last.next = this;
		}
		// Runs after linking, so the new state finds the entity in the list with its position set.
		enterTypeState();
	}

	public final void moveTo(long pos) {
		position = pos;
	}

	public final void remove(boolean now) {
		// The guard keeps each counter from dropping twice for one entity.
		if (!active) {
			return;
		}
		active = false;
		if (type == 1) {
			Unit.enemyCount--;
		} else if (type == 7) {
			Unit.projectileCount--;
		} else if (type == 15) {
			Unit.spinnerCount--;
		} else if (type == 13 || type == 14) {
			Unit.pickupCount--;
		}
		if (now) {
			sweep();
		}
	}

	// Unlinks every removed entity. A removed entity keeps its link, so a scan standing on it goes on.
	public static final void sweep() {
		while (head != null && !head.active) {
			head = head.next;
		}
		for (Entity entity = head; entity != null; entity = entity.next) {
			while (entity.next != null && !entity.next.active) {
				entity.next = entity.next.next;
			}
		}
	}

	public final boolean hasTag(int tag) {
		return (tags & 1 << tag) != 0;
	}

	public final void addTag(int tag) {
		tags |= 1 << tag;
	}

	public final void removeTag(int tag, boolean released, boolean quiet) {
		tags &= ~(1 << tag);
	}

	public final void releaseTags(boolean released, int from) {
		// Clears every tag, whatever from is.
		tags = 0;
	}

	public final void setCollidable(boolean collidable) {
		this.collidable = collidable;
	}

	public final int variant() {
		// With one tag at x 88 this gives 1 + (5 & 7) = 6.
		return Integer.bitCount(tags) + (getX(position) >> 4 & 7);
	}

	// Boxes are the hit sizes of getHitBox, centred on the positions.
	private boolean overlaps(Entity other, long at) {
		long mine = getHitBox();
		long theirs = other.getHitBox();
		// Hit boxes pack width high and height low. 2|d| < wA + wB tests centred boxes, and boxes
		// that only touch do not overlap. at stands in for this entity's position, so a spot it
		// has not reached yet can be tested.
		return Math.abs((int) (other.position >> 32) - (int) (at >> 32)) * 2 < (int) (mine >> 32) + (int) (theirs >> 32)
				&& Math.abs((int) other.position - (int) at) * 2 < (int) mine + (int) theirs;
	}

	public final void countNeighbors() {
		// The results are static and overwritten by each call.
		touchingCount = 0;
		nearCount = 0;
		for (Entity other = head; other != null; other = other.next) {
			if (other != this && other.active && other.collidable && other.type == 1) {
				if (overlaps(other, position)) {
					touchingCount++;
				}
				long delta = (long) ((int) (other.position >> 32) - (int) (position >> 32)) << 32 | (int) other.position - (int) position & 0xffffffffL;
				if (AppTHQswfb.withinDistance(delta, Unit.targetDistance)) {
					nearCount++;
				}
			}
		}
	}

	/**
	 * The shot's collision at pos: a hittable shot hits the player, an alerted one hits an enemy
	 * other than id and its shooter.
	 */
	public final boolean hitsOther(int id, long pos) {
		Unit shot = (Unit) this;
		for (Entity other = head; other != null; other = other.next) {
			// The first overlapping entity in list order decides, so one call hits at most one
			// target.
			if (other == this || !other.active || !other.collidable || !overlaps(other, pos)) {
				continue;
			}
			Unit unit = (Unit) other;
			if (other.type == 0 && hittable) {
				Unit.onAttackHit(unit, shot);
				return true;
			}
			if (other.type == 1 && shot.isAlerted && unit.id != id && unit.id != shot.shooterId) {
				Unit.onCounterHit(unit, shot);
				return true;
			}
		}
		return false;
	}
}
