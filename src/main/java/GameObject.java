/*
 * Implements every entity kind in one class, chosen by the type code: the hero (18954), enemies
 * (19211) and their spawners (17420), shots (7), platforms (31), zones, pickups, switches,
 * hazards, ropes and decorations. Positions are fixed point with 8 fractional bits, so 256 units
 * are one pixel and 4096 units one 16-pixel tile. Tile probes go through GameCanvas.tileAt with
 * isSolidCell and isFloorCell. The constructor lays out the per-type data array and tick advances
 * one step, dispatching to updateHero, updateBehavior, updatePlatform or an inline case, while
 * advanceFrame steps animation with root motion through move and draw renders through drawSelf.
 * Objects reach each other through the static camera, target, enemyBehind and enemyAhead fields,
 * GameCanvas.carrier, hit and onEvent, so camera and target must be set before any object is
 * ticked or drawn.
 */
import javax.microedition.lcdui.Graphics;

final class GameObject {
	/**
	 * World position in 1/256-pixel units: >> 8 gives pixels and >> 12 gives the 16-pixel tile
	 * index.
	 */
	int posX, posY;
	/**
	 * Root-motion offset that move last added to posX/posY; it is subtracted again before the next
	 * frame's offset is applied.
	 */
	int frameOffsetX, frameOffsetY;
	int mode;
	/**
	 * type doubles as a bit set: 256 marks objects the hero scans and knockDownOverlapping hits,
	 * 512 enlarges bounds, 1024 keeps constructor bounds, 2048 enables the wall probe in move, and
	 * 0x4000 sends state 0 through the one-shot branch of tick. In flags, bit 1 mirrors
	 * horizontally (facing left), 2 mirrors vertically, 0x20000 is crouch, 0x800000 hides,
	 * 0x2000000 enables root motion and 0x20000000 freezes animation.
	 */
	int type, flags;
	int eventId;
	/**
	 * Bit 1 means near or inside the view, bit 4 means touching the camera's visible rectangle;
	 * both are rebuilt by checkCollision.
	 */
	int viewFlags;
	int slot;
	int state;
	int substate;
	/**
	 * Decremented once at the top of every tick and allowed to go negative; each type reads it as
	 * its own timer (shot hide delay, spawner respawn wait, enemy hit flicker).
	 */
	private int cooldown;
	private boolean inhibit = false;
	int health;
	boolean pooled = false;
	/**
	 * Set false for pooled objects waiting in GameCanvas.poolObjects or enemyPool.
	 */
	boolean alive;
	Sprite sheet;
	int sequence;
	int frame;
	int subframe;
	/**
	 * Rectangle as {left, top, right, bottom} in world units, which is the order intersects and
	 * containsPoint read.
	 */
	int[] bounds;
	/**
	 * Per-type scratch storage; its length and the meaning of each slot are fixed by the
	 * constructor case or initEnemy for that type.
	 */
	int[] data;
	/**
	 * Two-way link for enemies and their spawner, shots and their shooter, and the hero and a
	 * terminal it is using.
	 */
	GameObject owner;
	/**
	 * Points at the shot currently calling hit(), so hit can credit the shooter.
	 */
	private GameObject lastHitter;
	static boolean resetDone;
	/**
	 * Shared by all enemies: while above zero, patrol action 1 waits instead of firing; updateHero
	 * counts it down each hero tick.
	 */
	static int fireCooldown;
	static int dashCooldown;
	/**
	 * Scratch hit rectangle reused by every type-1053 hazard during its tick.
	 */
	static int[] eventBox = new int[4];
	/**
	 * One-shot flag: the next tryCarryPlayer call on this platform returns false and clears it.
	 */
	private boolean skipNextCarry;
	boolean crumbles;
	boolean isWide;
	private boolean respawns;
	boolean isMoving;
	private boolean returning;
	private boolean triggered;
	private boolean warnBeep = false;
	/**
	 * Finisher bookkeeping for a boss: finisherStep is the current input stage 0 to 2,
	 * finisherTicks counts ticks within the stage, prompt is the on-screen key hint object.
	 */
	private boolean finisherActive;
	private int finisherStep = 0;
	private int finisherTicks = -1;
	private GameObject prompt;
	boolean onLedge = false;
	boolean onLadderTop;
	/**
	 * Set when the hero turns on a ladder top; startClimbOrJump consumes it and returns right
	 * after repositioning.
	 */
	private boolean jumpQueued;
	private boolean reversing;
	/**
	 * Set when the hero lets go of a rope so the same rope does not catch them again at once.
	 */
	private boolean regrabBlocked;
	/**
	 * Its posX/posY is the scroll offset added to world positions when drawing; its bounds is the
	 * visible rectangle and its data the wider "near" rectangle used by checkCollision.
	 */
	static GameObject camera;
	/**
	 * The object enemies, triggers, shots and hazards act against; code compares its type with
	 * 18954 for the hero.
	 */
	static GameObject target;
	/**
	 * Nearest eligible enemies behind and in front of the hero, rebuilt by updateHero every hero
	 * tick.
	 */
	static GameObject enemyBehind;
	static GameObject enemyAhead;
	static boolean spawnFlag = false;
	/**
	 * Attack patterns: initEnemy picks a row with data[14] = (params[5] << 1) + params[6], and
	 * state 7 steps through it with data[15]. Entries are actions: 0 stand up, 1 fire, 2 crouch, 3
	 * dash when the floor to the target is continuous.
	 */
	private static int[][] patrolTable = new int[][] {{1, 0, 2, 2}, {1, 0, 2}, {1, 0}, {1, 1, 0}, {2, 2, 1, 3, 2}, {1, 3, 2, 1}, {1, 3, 2, 2}, {1, 0, 0}, {1, 1, 1, 1}};
	/**
	 * Used only for a type-19211 object with data[10] == 4: a requested sequence number is
	 * replaced by the entry at that index, e.g. 2 becomes 12 and 7 becomes 2.
	 */
	private static int[] seqAlias = new int[] {1, 4, 12, 8, 1, 7, 2, 10, 1, 12, 1, 1, 1, 9, 2, 1, 1};

	static int tileAt(int col, int row) {
		return GameCanvas.tileAt(col, row);
	}

	/**
	 * Floor means cell 8 or 4; probing a 4 cell also zeroes this object's health as a side effect,
	 * so every ground check over such a cell applies it.
	 */
	final boolean isFloorCell(int cell) {
		if (cell == 4) {
			health = 0;
		}

		return (cell == 8 || cell == 4);
	}

	/**
	 * Cells 8, 4 and -1 block; -1 is also what drawShadow treats as having no ground to scan.
	 */
	static final boolean isSolidCell(int cell) {
		return (cell == 8 || cell == 4 || cell == -1);
	}

	/**
	 * Same test as isSolidCell, but a cell value of 4 also zeroes health.
	 */
	private boolean isSolidFloorCell(int cell) {
		if (cell == 4) {
			health = 0;
		}

		return (cell == 8 || cell == 4 || cell == -1);
	}

	/**
	 * Returns true only for cell 4 and zeroes health in that case, so tryClimbDown can stop as
	 * soon as one is underfoot.
	 */
	final boolean isFire(int cell) {
		if (cell == 4) {
			health = 0;
		}

		return (cell == 4);
	}

	/**
	 * Compares against the aliased number so callers can test logical sequences on the aliased
	 * sprite sheet; logical 21 maps to sheet sequence 12.
	 */
	private boolean isInSequence(int seq) {
		if (type == 19211 && data[10] == 4) {
			if (seq == 21) {
				if (sequence == 12) {
					return true;
				}

				return false;
			}

			// Requests past the alias table fall back to sequence 1.
			if (seq > seqAlias.length) {
				seq = 1;
			} else {
				seq = seqAlias[seq];
			}
		}

		if (sequence == seq) {
			return true;
		}

		return false;
	}

	/**
	 * Requests that name an empty or out-of-range sequence are ignored, leaving the current
	 * animation running.
	 */
	final void setSequence(int seq) {
		if (type == 19211 && data[10] == 4) {
			if (seq > seqAlias.length) {
				seq = 1;
			} else {
				seq = seqAlias[seq];
			}
		}

		// animStarts holds the first frame index of each sequence plus one end marker, so the last
		// valid sequence is length - 2.
		if (seq < 0 || sheet.animStarts == null || seq >= sheet.animStarts.length - 1) {
			return;
		}

		// A sequence with zero frames is skipped rather than selected.
		if (sheet.animStarts[seq + 1] - sheet.animStarts[seq] <= 0) {
			return;
		}

		// Zeroing frameOffsetX and frameOffsetY here commits the current frame offset, so switching
		// sequence never snaps the object back.
		if (seq != sequence) {
			sequence = seq;
			frame = 0;
			subframe = 0;
			frameOffsetX = 0;
			frameOffsetY = 0;
		}

		// With root motion on, the first frame's offset is applied at once so position matches the
		// new pose in the same tick.
		if ((flags & 33554432) != 0) {
			move();
		}
	}

	/**
	 * Applies per-frame root motion. frameOffsetX and frameOffsetY hold the offset applied for the
	 * current frame, so it is subtracted before the next frame's offset is added. The result is
	 * that the object sits at base position plus the current frame's offset.
	 */
	final void move() {
		int lastX = posX;
		int lastY = posY;
		posX -= frameOffsetX;
		posY -= frameOffsetY;
		// frameRecords stores 5 ints per frame; fields 2 and 3 are the pixel offsets, shifted by 8
		// into world units and mirrored by the flip bits.
		int animDataIndex = (sheet.animStarts[sequence] + frame) * 5;
		frameOffsetX = sheet.frameRecords[animDataIndex + 2] << 8;

		if ((flags & 1) != 0) {
			frameOffsetX = -frameOffsetX;
		}

		frameOffsetY = sheet.frameRecords[animDataIndex + 3] << 8;

		if ((flags & 2) != 0) {
			frameOffsetY = -frameOffsetY;
		}

		posX += frameOffsetX;
		posY += frameOffsetY;

		// 98304 is 32768 | 65536: at least one of the revert-X or revert-Y bits asks for a wall
		// check after moving.
		if ((flags & 98304) != 0) {
			int newGridY = posY >> 12;

			// Tests the two tile columns the object straddles at its feet row. Example: posX 20480
			// (80 px) gives column (20480 + 2048) >> 12 = 5, so columns 5 and 4 are checked; if
			// either is solid, the flagged axes snap back to the pre-move position.
			if ((type & 2048) != 0) {
				int newGridX = posX + 2048 >> 12;
				if (isSolidCell(GameCanvas.tileAt(newGridX, newGridY)) || isSolidCell(GameCanvas.tileAt(newGridX - 1, newGridY))) {
					if ((flags & 32768) != 0) {
						posX = lastX;
					}

					if ((flags & 65536) != 0) {
						posY = lastY;
					}

					return;
				}
			}
		}
	}

	/**
	 * Done means the last frame of the sequence is showing and either it has no timing (duration
	 * 0) or its last subframe is reached, so a looping animation reports done for exactly one tick
	 * per loop.
	 */
	final boolean isSequenceDone() {
		if (frame != (sheet.animStarts[sequence + 1] - sheet.animStarts[sequence]) - 1) {
			return false;
		}

		int frameDuration;

		if (((frameDuration = sheet.getFrameDuration(sequence, frame)) == 0)
				|| subframe == (frameDuration) - 1) {
			return true;
		}

		return false;
	}

	/**
	 * Bounds are allocated lazily. Types with bit 1024 keep whatever rectangle their constructor
	 * stored. Others are refreshed from the sprite only when visible (viewFlags bit 1) or when flag
	 * 0x40000000 is set.
	 */
	private int[] getBounds() {
		if (bounds == null) {
			bounds = new int[4];
		}

		if ((type & 1024) != 0) {
			return bounds;
		}

		if (sheet != null && (hasViewFlag(1) || (flags & 1073741824) != 0)) {
			updateBounds();
		}

		// A moving platform's hit box is narrowed by 1280 (5 px) on each side.
		if (type == 31 && isMoving) {
			bounds[0] += 1280;
			bounds[2] -= 1280;
		}

		return bounds;
	}

	/**
	 * Chooses the rectangle source by the same three cases as render: animated frame when subframe
	 * >= 0, whole static image when sequence >= 0, else a single part indexed by frame.
	 */
	private void updateBounds() {
		if (subframe >= 0) {
			sheet.getFrameRect(bounds, sequence, frame, posX, posY, flags, 0, 0);
		} else if (sequence >= 0) {
			sheet.getBounds(bounds, sequence, posX, posY);
		} else if (frame >= 0) {
			sheet.getPartRect(bounds, frame, posX, posY, flags, 0, 0);
		}

		// Type bit 512 grows the box 3 px upward and 7 px downward.
		if ((type & 512) != 0) {
			bounds[1] -= 768;
			bounds[3] += 1792;
		}
	}

	/**
	 * Edges are inclusive: rectangles that only share a border count as intersecting.
	 */
	static boolean intersects(int[] r1, int[] r2) {
		if (r1[0] > r2[2]) {
			return false;
		}

		if (r1[2] < r2[0]) {
			return false;
		}

		if (r1[1] > r2[3]) {
			return false;
		}

		if (r1[3] < r2[1]) {
			return false;
		}

		return true;
	}

	/**
	 * Same inclusive test as intersects, taking the edges as loose values so callers can build
	 * boxes without an array.
	 */
	private static boolean overlaps(int l1, int r1, int t1, int b1, int l2, int r2, int t2, int b2) {
		if (l1 > r2) {
			return false;
		}

		if (r1 < l2) {
			return false;
		}

		if (t1 > b2) {
			return false;
		}

		if (b1 < t2) {
			return false;
		}

		return true;
	}

	/**
	 * Inclusive on all four edges.
	 */
	static boolean containsPoint(int tx, int ty, int[] r) {
		if (tx < r[0]) {
			return false;
		}

		if (tx > r[2]) {
			return false;
		}

		if (ty < r[1]) {
			return false;
		}

		if (ty > r[3]) {
			return false;
		}

		return true;
	}

	/**
	 * viewFlags gets 5 (bits 1 and 4) when touching camera.bounds. It gets 1 alone when the origin
	 * lies inside the rectangle held in camera.data. Because bit 1 is set in both cases,
	 * hasViewFlag(1) tests either.
	 */
	final void checkCollision() {
		getBounds();
		viewFlags = 0;

		// Type 1054 hangs downward, so its box is lengthened by 6912 (27 px) only for the
		// visibility test and restored at once, leaving the stored rectangle unchanged.
		if (type == 1054) {
			bounds[3] += 6912;

			if (intersects(bounds, camera.bounds)) {
				viewFlags += 5;
			}

			bounds[3] -= 6912;
			return;
		}

		if (intersects(bounds, camera.bounds)) {
			viewFlags += 5;
		} else if (containsPoint(posX, posY, camera.data)) {
			viewFlags++;
		}
	}

	final boolean hasViewFlag(int f) {
		if ((viewFlags & f) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * Enters the one-shot state 0: for types with bit 0x4000, tick plays seq and then copies st
	 * into state when the sequence is done.
	 */
	private void restart(int seq, int st) {
		setSequence(seq);
		state = 0;
		substate = st;
	}

	/**
	 * State 3 plays seq under gravity (updateHero case 3 or updateBehavior case 3) and then moves
	 * to state st; data[4] is reset because it is the fall speed.
	 */
	final void startAction(int seq, int st, boolean lock) {
		setSequenceSafe(seq);
		state = 3;
		substate = st;
		data[4] = 0;

		if (lock) {
			data[18] = 1;
		} else {
			data[18] = 0;
		}

		// For an enemy, ending in state 2 or 4 means the action is fatal, so health is cleared at
		// the start.
		if (type == 19211 && (st == 2 || st == 4)) {
			health = 0;
		}
	}

	/**
	 * Places the feet on the first ground below (or the first free row above if inside ground) in
	 * the two columns the object straddles.
	 */
	final void snapToFloor() {
		if (type == 19211 && state == 8) {
			return;
		}

		int col = posX + 2048 >> 12;
		int row = posY >> 12;

		// Scans downward until either column holds a solid cell or the map bottom is reached.
		// Example: from row 12 with rows 12 to 14 free and row 15 solid, the scan stops at 15.
		do {
			if (isSolidCell(GameCanvas.tileAt(col - 1, row))
					|| isSolidCell(GameCanvas.tileAt(col, row))) {
				break;
			}

			row++;
		} while (row < GameCanvas.mapHeight - 1);

		// Then steps back up while solid, so the example ends on row 14; if the start was already
		// inside ground, this climbs out of it.
		while ((isSolidCell(GameCanvas.tileAt(col - 1, row))
				|| isSolidCell(GameCanvas.tileAt(col, row)))
				&& --row > 0) {
		}

		// 3840 is 15 px, putting the feet near the bottom of the free row; with row 14 posY
		// becomes 61184.
		posY = (row << 12) + 3840;
	}

	/**
	 * Facing left (flag bit 1) means obj must be at smaller x; facing right, at larger x. Equal x
	 * never counts as facing.
	 */
	private boolean isFacing(GameObject obj) {
		if ((flags & 1) != 0) {
			if (obj.posX < posX) {
				return true;
			}
		} else if (obj.posX > posX) {
			return true;
		}

		return false;
	}

	private void turnToward(GameObject obj) {
		if (!isFacing(obj)) {
			flags ^= 1;
		}
	}

	/**
	 * Keeps the rider on the carrier while it overlaps horizontally and is within
	 * 5632 (22 px) of the carrier's top. Otherwise the rider detaches, the carrier skips its next
	 * carry check so it cannot re-grab at once, and the rider starts falling.
	 */
	private boolean tryGrab() {
		if (!crumbles && sequence != 4 && GameCanvas.carrier != null
				&& overlapsX(getBounds(), GameCanvas.carrier.getBounds())
				&& GameCanvas.abs(posY - GameCanvas.carrier.bounds[1]) < 5632) {
			return false;
		}

		GameCanvas.carrier.skipNextCarry = true;
		data[25] = 0;
		GameCanvas.carrier = null;
		data[4] = 0;
		state = 4;
		flags &= -131073;
		PlayerPhysics.resolveTileCollision(this);
		return true;
	}

	/**
	 * Ground check for one step on foot. It returns false when nothing changed (grounded, idle, or
	 * not asked to turn) and true when it switched the object into falling, teetering or stepping
	 * off a ledge.
	 */
	final boolean update(boolean wantsTurn) {
		if (data[25] == 1) {
			return tryGrab();
		}

		// data[3] records the last grounded height; checkDamage and the hero's state 3 measure
		// fall distance against it.
		data[3] = posY;

		if (state == 0) {
			return false;
		}

		int col = posX + 2048 >> 12;
		int row;

		// Nothing to test once the object is three or more rows below the map.
		if (((row = posY >> 12) - 3) >= GameCanvas.mapHeight) {
			return false;
		}

		// Probes the two cells under the feet: column col (right half) and col - 1 (left half).
		boolean floorRight = isFloorCell(GameCanvas.tileAt(col, row + 1));
		boolean floorLeft = isFloorCell(GameCanvas.tileAt(col - 1, row + 1));

		// Fully supported: re-seat the feet 15 px into the current row.
		if (floorRight && floorLeft) {
			posY = (row << 12) + 3840;
			return false;
		}

		// No support on either side: enter falling state 4 with zero fall speed and uncrouched.
		if (!floorRight && !floorLeft) {
			data[4] = 0;
			state = 4;
			flags &= -131073;
			PlayerPhysics.resolveTileCollision(this);
			return true;
		}

		if (!wantsTurn) {
			return false;
		}

		// Half on an edge with wantsTurn: if the solid half is the one the object faces away from
		// (floorLeft equals facing left), it stops and teeters (state 5 with sequence 12);
		// otherwise it steps over the edge.
		if (isSolidCell(GameCanvas.tileAt(col, row + 1)) && floorLeft == ((flags & 1) != 0)) {
			posX = col << 12;
			posY = (row << 12) + 3840;
			state = 5;
			data[11] = 12;
			substate = 0;
			flags &= -33554433;
		} else {
			// Snap to the tile boundary and move half a tile (8 px) toward the drop, and a second
			// half tile if that spot is still over solid ground.
			posX = col << 12;
			posY = (row << 12) + 3840;

			if ((flags & 1) == 0) {
				posX += 2048;
			} else {
				posX -= 2048;
			}

			if (isSolidCell(GameCanvas.tileAt(posX + 2048 >> 12, row + 1))) {
				if ((flags & 1) == 0) {
					posX += 2048;
				} else {
					posX -= 2048;
				}
			}

			// Drops a full tile before falling, clearing crouch and root motion so the fall is
			// driven only by the falling state.
			posY += 4096;
			state = 4;
			flags &= -131073;
			flags &= -33554433;
			data[4] = 0;
		}

		return true;
	}

	/**
	 * Landing handler. dropTiles is the fall height in tiles since data[3]: above 2 it knocks down
	 * one overlapping type-256 object per room, up to 5 the object lands, beyond 5 it dies.
	 * Example: data[3] 40960 and posY 69632 give 28672 >> 12 = 7 tiles, so health becomes 0.
	 */
	final void checkDamage() {
		int dropTiles;

		if ((dropTiles = posY - data[3] >> 12) > 2) {
			knockDownOverlapping(true);
		}

		// konamiHit lets any landing count as survivable even at zero health.
		if (dropTiles <= 5 && health != 0 || GameCanvas.konamiHit) {
			// A landing of at most one tile with no headroom drops straight into a crouch instead
			// of the landing animation.
			if (dropTiles <= 1 && !canStand(true)) {
				flags |= 131072;
				state = 1;
				return;
			}

			// Landing animation 17, then back to standing state 1.
			restart(17, 1);
			return;
		}

		// Sets every bit of the upper half of hudFlags, then plays death sequence 11 through state
		// 3 into dying state 2.
		health = 0;
		GameCanvas.hudFlags |= -65536;
		startAction(11, 2, false);
		GameCanvas.playMusic(3);
	}

	/**
	 * Free when both straddled columns at the feet row are non-solid; used to check a spot before
	 * teleporting an object there.
	 */
	private static boolean isFreeSpace(int x, int y) {
		int col = x + 2048 >> 12;
		int row = y >> 12;

		if (isSolidCell(GameCanvas.tileAt(col, row))) {
			return false;
		}

		if (isSolidCell(GameCanvas.tileAt(col - 1, row))) {
			return false;
		}

		return true;
	}

	/**
	 * Needs the feet row clear in both straddled columns and, with checkGap, also the row two
	 * tiles up, which gives standing headroom; crouched callers pass false.
	 */
	final boolean canStand(boolean checkGap) {
		int col = posX + 2048 >> 12;
		int row = posY >> 12;

		if (isSolidCell(GameCanvas.tileAt(col, row))) {
			return false;
		}

		if (isSolidCell(GameCanvas.tileAt(col - 1, row))) {
			return false;
		}

		// Row - 1 is not tested, so only the feet and head rows decide.
		if (checkGap) {
			if (isSolidCell(GameCanvas.tileAt(col, row - 2))) {
				return false;
			}

			if (isSolidCell(GameCanvas.tileAt(col - 1, row - 2))) {
				return false;
			}

			return true;
		}

		return true;
	}

	/**
	 * Applies seq and, if its root motion moves the object into a wall, puts it back and turns
	 * root motion off. Headroom is only required when not crouched.
	 */
	private void setSequenceSafe(int seq) {
		int lastX = posX;
		int lastY = posY;
		setSequence(seq);

		if (!canStand((flags & 131072) == 0)) {
			posX = lastX;
			posY = lastY;
			flags &= -33554433;
		}
	}

	/**
	 * Layout is 12 header ints (slot, position, frame offset, flags, state, substate, health,
	 * sequence, frame, subframe) followed by a copy of data.
	 */
	final int[] saveState() {
		int dataLen = (data != null ? data.length : 0);
		int[] save = new int[dataLen + 12];
		save[0] = slot;
		save[1] = posX;
		save[2] = posY;
		save[3] = frameOffsetX;
		save[4] = frameOffsetY;
		save[5] = flags;
		save[6] = state;
		save[7] = substate;
		save[8] = health;
		save[9] = sequence;
		save[10] = frame;
		save[11] = subframe;

		for (int i = 0; i < dataLen; i++) {
			save[i + 12] = data[i];
		}

		return save;
	}

	/**
	 * data must already be at least save.length - 12 long; save[0] (slot) is not read back.
	 */
	final void loadState(int[] save) {
		posX = save[1];
		posY = save[2];
		frameOffsetX = save[3];
		frameOffsetY = save[4];
		flags = save[5];
		state = save[6];
		substate = save[7];
		health = save[8];
		sequence = save[9];
		frame = save[10];
		subframe = save[11];
		int dataLen = save.length - 12;

		for (int i = 0; i < dataLen; i++) {
			data[i] = save[i + 12];
		}
	}

	/**
	 * Base health 10, 20 for kind 3 or 120 for kind 4, scaled by (difficulty + 2) / 2. Example:
	 * kind 4 at difficulty 1 gives 120 * 3 / 2 = 180; at difficulty 0 the factor is 1 and at 2 it
	 * is 2.
	 */
	private static int maxHealthFor(int kind) {
		int maxHealth = 10;

		if (kind == 3) {
			maxHealth = 20;
		} else if (kind == 4) {
			maxHealth = 120;
		}

		return (maxHealth * (GameCanvas.difficulty + 2)) / 2;
	}

	/**
	 * Bare object with small bounds and data arrays; nothing is registered with GameCanvas.
	 */
	GameObject() {
		bounds = new int[4];
		data = new int[4];
	}

	/**
	 * x and y arrive in pixels and are stored shifted by 8. Each case lays out data for its type;
	 * except for the early returns in cases 1040 and 18954, the object is then registered and, if
	 * no case set bounds, given bounds from its sprite.
	 */
	GameObject(int type, int spriteIndex, int x, int y, int[] params) {
		posX = x << 8;
		posY = y << 8;
		// mode depends on which load phase the object is created in; some cases override it.
		mode = GameCanvas.loadPhase == 0 ? 1 : 2;
		this.type = type;
		sheet = spriteSheetFor(spriteIndex);
		bounds = new int[4];
		pooled = false;

		switch (this.type) {
		// Shot: params becomes data directly, laid out as [0] x speed, [1] y speed, [2] x
		// acceleration, [3] y acceleration, [4] shot kind, [5] and [6] the last position.
		case 7:
			data = params;
			flags |= 0x40000000;
			viewFlags = 5;
			slot = -1;
			setSequence(data[4]);
			// With cooldown 2, draw skips the shot until two ticks have run, so it is not seen
			// overlapping the gun.
			cooldown = 2;

			// A negative horizontal speed mirrors the sprite to face left.
			if (data[0] < 0) {
				flags |= 1;
			}

			mode = 1;
			state = 0;
			break;

		// Bits 0x80000000 and 0x40000000 are set, so bounds are refreshed even while the object is
		// off screen.
		case 8:
			data = params;
			setSequence(params[0]);
			flags |= 0xc0000000;
			viewFlags = 5;
			mode = 2;
			break;

		// Effect: params are [0] sequence, [1] extra flags, [2] mode; mode 1000 marks a one-shot
		// with root motion that tick removes when its sequence ends.
		case 9:
			state = 0;
			substate = 0;

			if (params != null) {
				setSequence(params[0]);
				flags |= params[1];

				if (params[2] == 1000) {
					substate = 1;
					flags |= 0x2000000;
					mode = 2;
					break;
				}

				mode = params[2];
			}

			break;

		// Platform: params are [0] crumbles flag, [1] width variant (2 is wide) and start
		// sequence, [2] respawn flag, [3] to [6] start and end x, y, [7] auto-run flag, [8] event
		// id.
		case 31:
			state = 0;
			substate = 0;
			crumbles = params[0] == 1;
			isWide = params[1] == 2;
			respawns = params[2] == 1;
			data = new int[7];

			if (crumbles) {
				data[0] = 0;
			}

			// Scales by 16/11, the inverse of the 11/16 world-to-screen scale in drawSelf;
			// updatePlatform compares these with posX >> 8. Example: 110 becomes 1760 / 11 = 160.
			data[1] = (params[3] << 4) / 11;
			data[2] = (params[4] << 4) / 11;
			data[3] = (params[5] << 4) / 11;
			data[4] = (params[6] << 4) / 11;
			data[5] = params[7];
			eventId = params[8];
			// -1 means travelling. A value of zero or more is the pause countdown used by
			// updatePlatform.
			data[6] = -1;
			// A platform moves only if its two end points differ; a start x of -1 marks it fixed
			// regardless.
			isMoving = params[3] != params[5] || params[4] != params[6];

			if (params[3] == -1) {
				isMoving = false;
			}

			// Moving or wide platforms refresh bounds every tick so riders and touch checks follow
			// them.
			if (isMoving || isWide) {
				flags |= 0x40000000;
				flags |= 0x80000000;
			}

			setSequence(params[1]);
			int gx = posX >> 12;
			int gy = posY >> 12;

			// A fixed platform marks its tiles as blocked: columns -1 to 1 around its tile, or -4
			// to 4 when wide.
			if (!isMoving) {
				for (int offset = isWide ? -4 : -1; offset < (isWide ? 5 : 2); offset++) {
					GameCanvas.setTileBlocked(gx + offset, gy, true);
				}
			}

			break;

		// Zone trigger: data[0] and data[1] are the right and bottom edges, [2] the event, [3] its
		// argument and [4] whether to remove the zone after firing.
		case 1025:
			data = new int[5];
			data[0] = posX + (params[0] << 8);
			data[1] = posY + (params[1] << 8);
			substate = 0;
			data[2] = params[2];
			data[3] = params[3];
			data[4] = params[4];

			// Mode 2 becomes 1 plus flag 0x100000, which tick uses to skip this trigger while
			// hints are off.
			if (data[4] == 2) {
				data[4] = 1;
				flags |= 0x100000;
			}

			bounds[0] = posX;
			bounds[1] = posY;
			bounds[2] = data[0];
			bounds[3] = data[1];
			break;

		// Checkpoint zone: data[2] and data[3] are passed to saveCheckpoint along with data[4];
		// data[5] is fixed at 1 here, so tick uses the hero's own facing and removes the zone
		// after it fires.
		case 1026:
			data = new int[6];
			data[0] = posX + (params[0] << 8);
			data[1] = posY + (params[1] << 8);
			substate = 0;
			data[2] = params[2];
			data[3] = params[3];
			data[5] = 1;
			data[4] = params[5];
			bounds[0] = posX;
			bounds[1] = posY;
			bounds[2] = data[0];
			bounds[3] = data[1];
			break;

		// Hint zone: data[2] and data[3] keep the creation point, where draw shows the sprite,
		// while posX/posY move by params[0..1] to the zone's top-left corner.
		case 1027:
			data = new int[5];
			data[2] = posX;
			data[3] = posY;
			posX += params[0] << 8;
			posY += params[1] << 8;
			data[0] = posX + (params[2] << 8);
			data[1] = posY + (params[3] << 8);
			substate = 0;

			// A negative sequence means the zone has no sprite; otherwise it is drawn with flag
			// 0x20.
			if (params[4] < 0) {
				sheet = null;
			} else {
				flags |= 32;
				setSequence(params[4]);
			}

			data[4] = params[5];
			bounds[0] = posX;
			bounds[1] = posY;
			bounds[2] = data[0];
			bounds[3] = data[1];
			break;

		// Single static part: sequence and subframe -1 select the frame-only path in render and
		// updateBounds, with params[1] as the part index.
		case 1028:
			eventId = params[0];
			subframe = -1;
			sequence = -1;
			frame = params[1];

			// params[2] == 0 starts hidden (0x800000) and frozen (0x20000000); onEvent toggles the
			// hidden bit.
			if (params[2] == 0) {
				flags = 0x20800000;
			}

			mode = 1;
			break;

		// Decoration: params[0] is a 1-based sheet index. Either a sequence and start frame
		// (params[3], params[4]) when params[1] and params[2] are both negative, or a fixed
		// sequence/frame pair drawn as a static image.
		case 1030:
			sheet = spriteSheetFor(params[0] - 1);

			// Animated case: bit 1 of params[5] clear freezes it on the chosen frame.
			if (params[1] < 0 && params[2] < 0) {
				setSequence(params[3]);
				frame = params[4];

				if ((params[5] & 1) == 0) {
					flags |= 0x20000000;
				}
			} else {
				sequence = params[1];
				frame = params[2];
				subframe = -1;
			}

			if ((params[5] & 2) != 0) {
				flags |= 1;
			}

			if ((params[5] & 4) != 0) {
				flags |= 2;
			}

			substate = params[6];
			mode = 1;
			flags |= 0x20;

			if (subframe >= 0) {
				sheet.getFrameRect(bounds, sequence, frame, posX, posY, flags, 0, 0);
			} else if (sequence >= 0) {
				sheet.getBounds(bounds, sequence, posX, posY);
			} else if (frame >= 0) {
				sheet.getPartRect(bounds, frame, posX, posY, flags, 0, 0);
			}

			break;

		// Pickup box: data[0] and data[1] are the event and its argument applied by givePickup.
		case 1040:
			data = new int[3];
			data[0] = params[1];
			data[1] = params[2];
			params[0] &= 65535;
			// Keeps the digit of params[0] for the current difficulty. For example, 320 at
			// difficulty 1 gives 2. A digit of 0 means the object is absent at this difficulty;
			// the return then skips registerObject.
			substate = digitOf(params[0] & 65535);

			if (substate == 0) {
				return;
			}

			// The digit is stored 1-based so that 0 can mean absent; afterwards substate is the
			// content kind, where 4 uses sequence 6 and 5 is collected by touch instead of being
			// opened.
			substate--;
			state = 0;

			if (substate == 4) {
				setSequence(6);
			} else {
				setSequence(0);
			}

			mode = 1;
			sheet.getFrameRect(bounds, sequence, frame, posX, posY, flags, 0, 0);
			break;

		// Switch or terminal: data[0] event argument or puzzle selector, [1] event, [2] secondary
		// event, [4] puzzle row count, [5] proximity counter starting at -1, [6] to [8] further
		// parameters.
		case 1044:
			data = new int[9];
			eventId = params[0];
			data[0] = params[1];
			sheet = spriteSheetFor(5);
			data[1] = params[2];
			data[2] = params[3];
			data[4] = params[5] % 10;
			data[4] = params[5] % 10;
			data[5] = -1;
			data[6] = params[7];
			data[7] = params[8];
			state = 1;
			setSequence(6);
			mode = 1;
			sheet.getFrameRect(bounds, sequence, frame, posX, posY, flags, 0, 0);
			break;

		// Gate: state comes from params[1]; 0 and 4 are the two resting states, each with its own
		// sequence.
		case 1045:
			eventId = params[0];
			state = params[1];

			if (state == 0) {
				setSequence(3);
			} else if (state == 4) {
				setSequence(5);
			}

			sheet.getFrameRect(bounds, sequence, frame, posX, posY, flags, 0, 0);
			mode = 1;
			break;

		// params[2] selects sequence 1 + params[2].
		case 1047:
			setSequence(1 + params[2]);
			sheet.getFrameRect(bounds, sequence, frame, posX, posY, flags, 0, 0);
			mode = 1;
			break;

		// Timed hazard: data[3] idle ticks, [2] active ticks, [1] phase offset, [5] enabled flag,
		// [6] extra box height in px; warnBeep plays a sound on the last warning tick.
		case 1053:
			frame = -1;
			sequence = -1;
			subframe = -1;
			cooldown = -1;
			data = new int[7];
			data[5] = 1;
			data[4] = params[0];
			state = params[1];
			data[2] = params[2];
			data[3] = params[3];
			data[1] = params[4];
			eventId = params[5];
			data[6] = params[6];
			warnBeep = params[7] == 1;

			// The initial substate is the length of the phase the hazard starts in.
			switch (state) {
			case 0:
				substate = data[2];
				break;

			case 1:
				substate = 0;
				break;

			case 2:
				substate = data[3];
				break;

			case 3:
				substate = 0;
				break;

			default:
				break;
			}

			setSequence(state);
			mode = 1;
			// Box spans 16 px left to 4 px right of the origin and from 4 px above to 16 px below,
			// plus data[6] px more downward.
			bounds[2] = posX + 1024;
			bounds[1] = posY - 1024;
			bounds[0] = posX - 4096;
			bounds[3] = (posY + 4096) + (data[6] << 8);
			break;

		// Rope: data[0] is the link count, [1] the swing angle starting at 0, [3] the hang length
		// used while carrying and [4] the swing amplitude; a negative params[1] starts the swing
		// in the other direction.
		case 1054:
			state = 3;
			substate = 3;
			flags |= 0x80000000;
			data = new int[params.length];
			data[1] = 0;
			data[0] = params[0];
			data[4] = params[1] >= 0 ? params[1] : -params[1];
			bounds[0] = posX;
			bounds[1] = posY;
			bounds[2] = posX + 1024;
			// Each link is 2304 units (9 px) long, so the box is one link-length per link tall and
			// 4 px wide.
			bounds[3] = posY + (data[0] * 2304);
			reversing = params[1] < 0;
			break;

		// Prompt shown during a boss finisher; only its sprite sheet is set here and
		// updateBehavior picks its sequence.
		case 1057:
			sheet = GameCanvas.spriteSet[2];
			break;

		// Plain rectangle from the origin to the corner offset by params[2] and params[3] px.
		case 1124:
			data = new int[2];
			data[0] = posX + (params[2] << 8);
			data[1] = posY + (params[3] << 8);
			bounds[0] = posX;
			bounds[1] = posY;
			bounds[2] = data[0];
			bounds[3] = data[1];
			break;

		// Spawner: params[1..] are copied into data shifted down by one, so data[8] is params[9]
		// and data[5] is params[6].
		case 17420:
			eventId = params[0];
			// Thousands of params[9] is the number of enemies to spawn; it is kept in health and
			// in data[9], and the rest (data[10]) is the respawn delay. Example: 3040 gives 3
			// spawns 40 ticks apart.
			health = params[9] / 1000;
			data = new int[14];

			for (int i = 1; i < params.length; i++) {
				data[i - 1] = params[i];
			}

			if (data[4] == 1) {
				flags |= 1;
			}

			// data[5] is split the same way: its thousands select the sprite variant and the
			// remainder (data[11]) is a time limit.
			data[9] = (data[8] / 1000);
			data[10] = (data[8] % 1000);
			data[11] = (data[5] % 1000);
			data[5] = data[5] / 1000;
			data[13] = 0;

			// params[10] == 1 forces variant 4 with sprite sheet 11.
			if (params[10] == 1) {
				data[5] = 4;
				sheet = spriteSheetFor(11);
			}

			state = 1;
			setSequence(data[5] == 4 ? 0 : 25);
			mode = 1;
			sheet.getFrameRect(bounds, sequence, frame, posX, posY, flags, 0, 0);
			break;

		// Hero: root motion on and bounds refreshed every tick.
		case 18954:
			data = new int[26];
			mode = 1;
			flags = 0xc2000000;
			// Returns before registerObject and before the bounds fallback, unlike the other types.
			return;

		// Enemy: all setup lives in initEnemy so pooled enemies can reuse it.
		case 19211:
			data = new int[27];
			initEnemy(x, y, params);
			break;

		default:
			break;
		}

		GameCanvas.registerObject(this);

		// All-zero bounds mean no case filled them, so they are taken from the current sprite.
		if (sheet != null && (bounds[0] == 0 && bounds[1] == 0) && (bounds[2] == 0 && bounds[3] == 0)) {
			updateBounds();
		}
	}

	/**
	 * Palette-tinted decal of type 5; draw uses substate - 1 as the palette index. Nothing is
	 * registered.
	 */
	GameObject(int spriteIndex, int x, int y, int mode) {
		posX = x << 8;
		posY = y << 8;
		this.mode = mode;
		type = 5;
		sheet = spriteSheetFor(spriteIndex);
		sequence = 0;
		frame = 0;
		subframe = 0;
		flags = 32;
	}

	/**
	 * Respawns the hero at x, y (already in world units), clears per-life state, restores
	 * checkpoint counters when present and rebuilds both object pools.
	 */
	final void reset(int hits, int x, int y, boolean flip, int obs) {
		health = 100;
		spawnFlag = false;
		state = 1;
		substate = 0;

		if (flip) {
			flags |= 1;
		} else {
			flags &= -2;
		}

		flags &= -131073;
		flags &= -536870913;
		flags &= -8388609;
		setSequence(0);
		owner = null;
		posX = x;
		// Starts 7 px higher so snapToFloor below settles the feet on ground.
		posY = y - 1792;
		GameCanvas.cameraLock = false;

		// checkpointStats[0] == 0 starts fresh; otherwise progress counters and data fields are
		// restored from checkpointStats.
		if (GameCanvas.checkpointStats[0] == 0) {
			data[4] = 0;
			data[21] = 0;
			data[22] = 0;
			data[13] = 0;
			data[14] = 0;
			data[15] = 0;
			resetDone = false;
			data[6] = obs;

			if ((obs & 2) != 0) {
				data[13] = 12;
				data[5] = 2;
			}

			GameCanvas.shots = 0;
			GameCanvas.kills = 0;
		} else {
			data[5] = GameCanvas.checkpointStats[1];
			data[15] = GameCanvas.checkpointStats[2];
			data[13] = GameCanvas.checkpointStats[3];
			data[14] = GameCanvas.checkpointStats[4];
			GameCanvas.shots = GameCanvas.checkpointStats[9];
			GameCanvas.kills = GameCanvas.checkpointStats[10];
		}

		snapToFloor();
		// Ten pre-built shots in the shot pool.
		GameCanvas.poolObjects = new GameObject[10];
		// One array is shared as params by all twenty pooled objects, so every pooled shot's data
		// is this same array.
		int[] initData = {0, 0, 0, 0, 0, 0, 0, 0 };

		for (int i = 0; i < 10; i++) {
			GameCanvas.poolObjects[i] = new GameObject(7, 6, 0, 0, initData);
			GameCanvas.poolObjects[i].viewFlags = 0;
			GameCanvas.poolObjects[i].flags = 0;
			GameCanvas.poolObjects[i].pooled = true;
			GameCanvas.poolObjects[i].alive = false;
		}

		GameCanvas.pooledCount = 10;
		GameCanvas.enemyPool = new GameObject[10];

		for (int i = 0; i < 10; i++) {
			// Each 19211 construction runs initEnemy, which adds one to GameCanvas.deaths (during a
			// cutscene) or GameCanvas.shots and masks initData[4]; that count is taken back below.
			GameCanvas.enemyPool[i] = new GameObject(19211, 1, -10, -10, initData);
			GameCanvas.enemyPool[i].viewFlags = 0;
			GameCanvas.enemyPool[i].flags = 0;
			GameCanvas.enemyPool[i].pooled = true;
			GameCanvas.enemyPool[i].alive = false;
		}

		if (GameCanvas.inCutscene) {
			GameCanvas.deaths -= 10;
		} else {
			GameCanvas.shots -= 10;
		}
		// data[1] and data[2] are the last stable position that the enemy and hero updates fall
		// back to; data[3] is the ground height for fall checks.
		data[1] = posX;
		data[2] = posY;
		data[3] = posY;
		GameCanvas.hudFlags = -1;
	}

	/**
	 * Restarts the current sequence from its first frame, for a looping or reset cutscene actor.
	 * As in setSequence, zeroing frameOffsetX and frameOffsetY keeps the root motion made so far.
	 */
	final void reset() {
		frame = 0;
		subframe = 0;
		frameOffsetX = 0;
		frameOffsetY = 0;

		if ((flags & 33554432) != 0) {
			move();
		}
	}

	/**
	 * Clears the hero's action bookkeeping before GameCanvas forces it to stand (event 248).
	 * Position, facing and the crouch bit 0x20000 are kept.
	 */
	final void resetState() {
		substate = 0;
		data[4] = 0;
		data[21] = 0;
		data[22] = 0;
		data[24] = 0;
		jumpQueued = false;
	}

	/**
	 * Picks the decimal digit for the current difficulty: ones at 0, tens at 1 and hundreds at 2
	 * or more.
	 */
	private static int digitOf(int code) {
		if (GameCanvas.difficulty == 0) {
			return code % 10;
		}

		if (GameCanvas.difficulty == 1) {
			return (code / 10) % 10;
		}

		return (code / 100) % 10;
	}

	/**
	 * Turns a pooled object into a shot, with the same field setup as constructor case 7 but
	 * without registering it.
	 */
	final void initAsShot(int spriteIndex, int x, int y, int[] params) {
		sheet = spriteSheetFor(spriteIndex);
		posX = x << 8;
		posY = y << 8;
		data = params;
		flags |= 0x40000000;
		viewFlags = 5;
		slot = -1;
		setSequence(data[4]);
		cooldown = 2;

		if (data[0] < 0) {
			flags |= 1;
		}

		mode = 1;
		state = 0;
	}

	/**
	 * Enemy setup shared by the constructor and spawner reuse; params is read as [0] and [1]
	 * patrol ends in px, [2] and [3] waits at each end, [4] packed bits, [5] kind, [6] pattern
	 * column and [7] a packed pair.
	 */
	final void initEnemy(int x, int y, int[] params) {
		posX = x << 8;
		posY = y << 8;

		for (int i = 0; i < data.length; i++) {
			data[i] = 0;
		}

		mode = 1;

		// Each enemy set up adds one to a GameCanvas counter: deaths during a cutscene, shots
		// otherwise.
		if (GameCanvas.inCutscene) {
			GameCanvas.deaths++;
		} else {
			GameCanvas.shots++;
		}

		// Masks the caller's array in place, so a spawner's own data[4] is trimmed too.
		params[4] &= 65535;
		// Patrol ends are converted to world units and swapped below if given in reverse order.
		data[5] = params[0] << 8;
		data[6] = params[1] << 8;
		data[7] = params[2];
		data[8] = params[3];
		// Bit 1 of params[4] goes to data[9]; the hundreds-and-up part gives data[25] through
		// digitOf.
		data[9] = (params[4] >> 1) % 2;
		data[25] = digitOf(params[4] / 100);
		data[10] = params[5];
		// Row of patrolTable used in attack state 7.
		data[14] = (params[5] << 1) + params[6];
		data[15] = 0;
		// params[7] is split into hundreds and remainder; data[18] above zero fires event data[18]
		// + 100 on the first attack tick. Example: 305 gives 3 and 5.
		data[18] = params[7] / 100;
		data[19] = params[7] % 100;

		// Per kind: data[17] is sight range and data[22] how far outside the view the enemy may
		// act. Kind 3 sees 176 px with a 160 px margin, kind 4 40 px with 16 px, others 100 px
		// with 16 px.
		if (data[10] == 3) {
			data[17] = 45056;
			data[22] = 0xffff6000;
		} else if (data[10] == 4){
			data[17] = 10240;
			data[22] = 0xfffff000;
		} else {
			data[17] = 25600;
			data[22] = 0xfffff000;
		}

		health = maxHealthFor(data[10]);

		if (data[5] > data[6]) {
			int t = data[5];
			data[5] = data[6];
			data[6] = t;
		}

		// Only root motion is on; bit 0 of params[4] then decides the initial facing.
		flags = 33554432;

		if ((params[4] & 1) != 0) {
			flags |= 1;
		}

		// State 5 with substate 4 makes the first patrol tick choose a direction.
		snapToFloor();
		setSequence(0);
		state = 5;
		substate = 4;
		// Grounded height at spawn; patrol substate 4 drops the patrol route if the enemy is found
		// at another height.
		data[13] = posY;
		// -1 means the alert icon is not playing; draw advances it from 0 to 5.
		data[26] = -1;
	}

	/**
	 * One gravity step while dying or thrown: on an edge it first slides 16 px toward the open
	 * side. Fall speed data[4] grows by 512 per tick up to 3072, so moves are 1, 3, 5 px up to a
	 * cap of 13 px per tick.
	 */
	private boolean fallOffLedge() {
		int gridX = posX + 2048 >> 12;
		int gridY = posY >> 12;
		boolean floorRight = isFloorCell(GameCanvas.tileAt(gridX, gridY + 1));
		boolean floorLeft = isFloorCell(GameCanvas.tileAt(gridX - 1, gridY + 1));

		// Only the right-hand column has floor, so the object slides left off the edge.
		if (floorRight && !floorLeft) {
			posX -= 4096;
			int dropStep = data[4];
			posY += dropStep + 256;
			dropStep += 512;

			if (dropStep > 3072) {
				dropStep = 3072;
			}

			data[4] = dropStep;
			flags |= 1073741824;
			return true;
		}

		if (!floorRight && floorLeft) {
			posX += 4096;
			int dropStep = data[4];
			posY += dropStep + 256;
			dropStep += 512;

			if (dropStep > 3072) {
				dropStep = 3072;
			}

			data[4] = dropStep;
			flags |= 1073741824;
			return true;
		}

		// No floor at all adds a full tile of drop on top of the normal step.
		if (!floorRight && !floorLeft) {
			posY += 4096;
			int dropStep = data[4];
			posY += dropStep + 256;
			dropStep += 512;

			if (dropStep > 3072) {
				dropStep = 3072;
			}

			data[4] = dropStep;
			flags |= 1073741824;
			return true;
		}

		// Supported on both sides: re-seat the feet and report no fall.
		posY = (gridY << 12) + 3840;
		return false;
	}

	/**
	 * Unregisters the object and clears any owner links that point back at it, so target and
	 * spawner stop referring to it.
	 */
	private void die(boolean flag) {
		GameCanvas.removeObject(this);

		if (target.owner == this) {
			target.owner = null;
		}

		if (owner != null) {
			owner.owner = null;
		}
	}

	private void updateBehavior() {
		// For a boss (data[10] == 4) at difficulty 0 the max is 120, so the finisher starts at 80 or
		// below. Failed inputs reset health to 90 (three quarters).
		if (data[10] == 4 && health <= (maxHealthFor(4) << 1) / 3 && health != 0) {
			if (!finisherActive) {
				finisherActive = true;
				finisherTicks = 0;
				setSequence(5);
				// The prompt is placed 60 px above the boss and shares the boss's data array as
				// params.
				prompt = new GameObject(1057, 0, posX >> 8, (posY >> 8) - 60, data);
			}
		} else {
			finisherActive = false;
			finisherStep = 0;
			finisherTicks = -1;

			if (prompt != null) {
				GameCanvas.removeObject(prompt);
			}
		}

		// Sequence 5 is the finisher intro; once it ends, the boss holds sequence 1.
		if (isInSequence(5) && isSequenceDone()) {
			setSequence(1);
		}

		// Boss attack: frame 3 of sequence 7 hits a faced target within 96 px for 20 damage.
		if (data[10] == 4 && isInSequence(7) && frame == 3 && isFacing(target) && GameCanvas.abs(target.posX - posX) < 24576) {
			target.hit(20, target.posX < posX ? 1 : 0, 3);
		}

		// Three timed steps of input, each with a 15-tick window counted by finisherTicks. Success
		// advances finisherStep, and a miss or stray keyEdge restores three quarters of max health.
		if (finisherActive) {
			// State 10 of the target during the finisher counts as a failure.
			if (target.state == 10) {
				health = (maxHealthFor(4) * 3) / 4;
			}

			finisherTicks++;

			switch (finisherStep) {
			case 0:
				prompt.setSequence(1);

				// Stage 0 wants the down mask (2304) while the boss faces the target; the target
				// is then crouched into state 8. Once it no longer faces the boss and its
				// animation ends, it is flipped and placed 32 px away on its own side.
				if ((GameCanvas.keysHeld & 2304) != 0) {
					if (isFacing(target)) {
						target.flags |= 131072;
						target.state = 8;
						finisherTicks = 0;
					} else {
						health = (maxHealthFor(4) * 3) / 4;
					}
				} else if (GameCanvas.keyEdge != 0) {
					health = (maxHealthFor(4) * 3) / 4;
				}

				// Any stage waits at most 15 ticks before the miss resets health.
				if (finisherTicks < 15) {
					if (!isFacing(target) && target.isSequenceDone()) {
						finisherStep++;
						finisherTicks = 0;
						target.flags ^= 1;
						target.state = 1;

						if (target.posX < posX) {
							target.posX = posX - 8192;
							return;
						}

						target.posX = posX + 8192;
					}

					return;
				}

				health = (maxHealthFor(4) * 3) / 4;
				break;

			case 1:
				prompt.setSequence(2);

				// Stage 1 wants the up mask (1028): the target is lifted 30 px above the boss into
				// sequence 64.
				if ((GameCanvas.keysHeld & 1028) != 0) {
					finisherStep++;
					finisherTicks = 0;
					target.state = 17;
					target.setSequence(64);
					target.posX = posX;
					target.posY = posY - 7680;
					return;
				}

				if (GameCanvas.keyEdge != 0) {
					health = (maxHealthFor(4) * 3) / 4;
				}

				if (finisherTicks < 15) {
					return;
				}

				health = (maxHealthFor(4) * 3) / 4;
				break;

			case 2:
				prompt.setSequence(3);

				// Stage 2 wants the fire mask (16416); when the target's sequence 65 finishes, the
				// boss is sent through death action 3 into state 2.
				if ((GameCanvas.keysHeld & 16416) != 0) {
					if (prompt != null) {
						GameCanvas.removeObject(prompt);
					}

					target.setSequence(65);
				} else if (GameCanvas.keyEdge != 0) {
					health = (maxHealthFor(4) * 3) / 4;
				}

				if (target.sequence == 65 && target.isSequenceDone()) {
					startAction(3, 2, false);
					finisherActive = false;
					target.state = 1;
					break;
				}

				if (finisherTicks < 15) {
					setSequence(5);
					return;
				}

				health = (maxHealthFor(4) * 3) / 4;
				break;

			default:
				break;
			}
		}

		// Root motion plus wall revert on both axes while behaving.
		flags |= 0x2018000;

		// With endState 1 the enemy only settles on the floor and holds a pose: 0 when not dying
		// or falling, otherwise 3.
		if (GameCanvas.endState == 1) {
			int gridX = posX + 2048 >> 12;
			int gridY = posY >> 12;

			do {
				if (isSolidCell(GameCanvas.tileAt(gridX - 1, gridY)) || isSolidCell(GameCanvas.tileAt(gridX, gridY))) {
					break;
				}

				gridY++;
			} while (gridY < GameCanvas.mapHeight - 1);

			while ((isSolidCell(GameCanvas.tileAt(gridX - 1, gridY)) || isSolidCell(GameCanvas.tileAt(gridX, gridY)))
					&& --gridY > 0) {
			}

			posY = (gridY << 12) + 3840;

			if (state != 2 && state != 3 && state != 4) {
				setSequence(0);
				return;
			}

			setSequence(3);
			return;
		}

		// A spawned enemy that is on screen keeps the camera lock alive by adding 6 ticks when the
		// timer is in 0 to 5.
		if (owner != null && owner.type == 17420 && state != 2 && GameCanvas.cameraLockTimer >= 0 && GameCanvas.cameraLockTimer < 6 && hasViewFlag(4)) {
			GameCanvas.cameraLockTimer += 6;
		}

		// Idle and walking poses stay glued to the ground.
		if (isInSequence(0) || isInSequence(1)) {
			snapToFloor();
		}

		// Three or more rows below the map counts as a kill.
		if ((posY >> 12) - 3 >= GameCanvas.mapHeight) {
			die(true);
			GameCanvas.kills++;
			return;
		}

		// A flinch (sequence 2) runs to its end before any other behavior.
		if (isInSequence(2) && !isSequenceDone()) {
			return;
		}

		// 0: no push, 1: push the target away, 2: step back from the target, 3: stop both
		int pushMode;
		// Chooses how this enemy and the target separate when they are close: the target's
		// sequence and both states decide, and the camera-lock edges force the enemy to step back
		// instead of pushing.
		int targetSeq = target.sequence;

		if (target.state == 2 || finisherActive && target.state == 8) {
			pushMode = 0;
		} else if (targetSeq == 27 || targetSeq == 25 || targetSeq == 26 || targetSeq == 16 || targetSeq == 17) {
			pushMode = 0;
		} else if (state == 2 || state == 4) {
			pushMode = 0;
		} else if (GameCanvas.cameraLock && (target.posX < -camera.posX + 8192 || target.posX > -camera.posX + 47616 - 8192)
				&& (state != 8 || isSequenceDone())) {
			pushMode = 2;
		} else if (state == 3 && health <= 0) {
			pushMode = 0;
		} else if (state == 8 && !isSequenceDone()) {
			pushMode = 0;
		} else if (state == 7 && substate == 7) {
			pushMode = target.sequence == 9 ? 3 : 2;
		} else if (targetSeq != 36 && targetSeq != 37 && targetSeq != 38 && targetSeq != 39 && targetSeq != 40
				&& targetSeq != 14 && targetSeq != 41 && targetSeq != 42 && targetSeq != 43 && targetSeq != 15) {
			pushMode = 1;
		} else {
			pushMode = 2;
		}

		// Close means within 40 px vertically and 32 px horizontally.
		if (pushMode != 0) {
			getBounds();

			boolean close = GameCanvas.abs(target.posY - posY) < 10240 && GameCanvas.abs(posX - target.posX) < 8192;

			if (close) {
				// The target is only pushed while its root-motion bit is on; otherwise the enemy
				// steps back.
				if (pushMode == 1 && (target.flags & 0x2000000) == 0) {
					pushMode = 2;
				}

				if (pushMode == 1) {
					int tgtOld = target.posX;
					int tgtNudge = 8192;

					if (target.posX < posX) {
						tgtNudge = -8192;
					}

					// Puts the target 32 px beyond the enemy on its current side.
					target.posX = posX + tgtNudge;

					// Pushed past the locked view's left edge (16 px) or right edge (170 px): the
					// target is put back and knocked with a zero-damage hit of kind 5.
					if (GameCanvas.cameraLock && target.posX < 4096 - GameCanvas.camOffsetX && target.state != 3 && target.state != 2) {
						target.posX = tgtOld;
						target.setSequence(0);
						target.hit(0, 0, 5);
					}

					if (GameCanvas.cameraLock && target.posX > -GameCanvas.camOffsetX + 43520 && target.state != 3 && target.state != 2) {
						target.posX = tgtOld;
						target.setSequence(0);
						target.hit(0, 1, 5);
					}

					int pushTileX = target.posX + 2048 >> 12;
					int pushTileY = target.posY >> 12;

					// Pushed off a ledge: more than 5 tiles below its last grounded height is
					// fatal, otherwise it plays landing sequence 16.
					if (!isFloorCell(GameCanvas.tileAt(pushTileX - 1, pushTileY + 1))
							|| !isFloorCell(GameCanvas.tileAt(pushTileX, pushTileY + 1))) {
						if ((target.posY - target.data[3] >> 12) > 5) {
							target.health = 0;
							GameCanvas.hudFlags |= -65536;
							target.setSequence(11);
							target.state = 2;
						} else {
							target.restart(16, 1);
						}
					}

					// The push is undone if the target would end up inside a wall.
					if (!target.canStand(true)) {
						target.posX = tgtOld;
					}
				} else if (pushMode == 2) {
					// Step back to 32 px on the enemy's side of the target, undone if blocked or
					// unsupported.
					int oldX = posX;
					int offsetX = 8192;

					if (target.posX > posX) {
						offsetX = -8192;
					}

					posX = target.posX + offsetX;

					if (!canStand(true)) {
						posX = oldX;
					}

					int pushTileX = posX + 2048 >> 12;
					boolean floorRight = isFloorCell(GameCanvas.tileAt(pushTileX, (posY >> 12) + 1));
					boolean floorLeft = isFloorCell(GameCanvas.tileAt((posX + 2048 >> 12) - 1, (posY >> 12) + 1));

					// Stepping back onto an edge is undone and stops the target's root motion.
					if (!floorRight || !floorLeft) {
						posX = oldX;
						target.flags &= -33554433;
					}
				} else if (pushMode == 3) {
					target.flags &= -33554433;
					flags &= -33554433;
				}
			}
		}

		// The label lets attack substates leave the whole switch and skip the substate reset at
		// its end.
		stateSwitch:
		switch (state) {
		// Dying: on the first tick snap down, release the target, play sequence 3 and start a
		// 15-tick countdown; a boss loses 16 per tick and is removed after one tick.
		case 2:
			flags |= 1073741824;
			fallOffLedge();

			if (data[24] == 0) {
				mode = 1;
				snapToFloor();

				if (target.owner == this) {
					target.owner = null;
				}

				setSequence(3);
				data[24] = 1;
				data[12] = 15;
				GameCanvas.kills++;
			}

			// data[12] is the dying countdown here.
			data[12]--;

			if (data[10] == 4) {
				data[12] -= 15;
			}

			if (data[12] <= 0) {
				die(true);
				return;
			}

			break;

		// Action under gravity: when the animation ends, a fall becomes state 4, otherwise state
		// takes substate; returning into 2 restarts the dying setup.
		case 3:
			flags |= 1073741824;

			boolean falling = fallOffLedge();

			if (data[16] == 1) {
				knockDownOverlapping(true);
			}

			if (isSequenceDone()) {
				if (falling) {
					setSequence(4);
					state = 4;
					return;
				}

				state = substate;

				if (state == 2) {
					data[24] = 0;
					health = 0;
					return;
				}
			}

			break;

		// Falling (non-boss): any landing ends in death through one-shot sequence 3 or 16 into
		// state 2, knocking down an overlapping object first if cooldown has run out.
		case 4:
			if (data[10] != 4) {
				flags |= 1073741824;

				if (!isInSequence(11) && !isInSequence(15)) {
					if (isInSequence(3)) {
						setSequence(3);
					} else {
						setSequence(4);
					}
				} else {
					setSequence(15);
				}

				if (!fallOffLedge()) {
					mode = 1;
					snapToFloor();

					if (cooldown <= 0) {
						knockDownOverlapping(true);
					}

					if (!isInSequence(11) && !isInSequence(15)) {
						restart(3, 2);
					} else {
						restart(16, 2);
					}

					data[24] = 0;
					return;
				}
			}

			break;

		// Patrol. Seeing the target in range and inside the view margin starts the alert; a
		// spawner's fresh enemy, whose cooldown is set to 6, goes straight to attack.
		case 5:
			int aggroJustStarted = 0;

			// eventId -2 keeps the forced bounds refresh; other enemies clear both top flag bits
			// while patrolling.
			if (eventId != -2) {
				flags &= 0x3fffffff;
			}

			data[11] = data[17];

			// data[11] is the sight range used here; the margin check keeps enemies from reacting
			// far outside the view.
			if (canSeePlayer(data[11], false, false) && posX >= -GameCanvas.cameraObject.posX + data[22] && posX <= -GameCanvas.cameraObject.posX + 47616 - data[22]) {
				if (owner != null && owner.type == 17420 && cooldown > 0) {
					state = 7;
					substate = 0;
					data[12] = 1;
				} else {
					state = 6;

					// The alert pause before attacking is 0 ticks for kind 3 and 3 ticks
					// otherwise; data[26] = 0 starts the alert icon.
					if (data[10] == 3) {
						data[12] = 0;
					} else {
						data[12] = 3;
					}

					data[26] = 0;
				}

				aggroJustStarted = 1;
			}

			// Substates: 0 waits facing right, 1 waits facing left, 2 walks right, 3 walks left, 4
			// decides. Waits count data[12] down; a negative count never expires, so the enemy
			// stays put.
			if (aggroJustStarted == 0) {
				switch (substate) {
				// After waiting at the right end, it turns and walks left.
				case 0:
					setSequence(0);
					flags &= -2;

					if (data[12] >= 0) {
						data[12]--;

						if (data[12] <= 0) {
							flags |= 1;
							substate = 3;
						}
					}

					return;

				case 1:
					setSequence(0);
					flags |= 1;

					if (data[12] >= 0) {
						data[12]--;

						if (data[12] <= 0) {
							flags &= -2;
							substate = 2;
						}
					}

					return;

				// Walks right with sequence 6 until reaching data[6], then waits data[8] ticks.
				case 2:
					if (posX >= data[6]) {
						substate = 0;
						data[12] = data[8];
					} else {
						flags &= -2;
						setSequence(6);
					}

					return;

				case 3:
					if (posX <= data[5]) {
						substate = 1;
						data[12] = data[7];
					} else {
						flags |= 1;
						setSequence(6);
					}

					return;

				// If the enemy is no longer at its spawn height, the patrol collapses to its
				// current x with endless waits.
				case 4:
					setSequence(0);

					if (data[13] != posY) {
						data[5] = posX;
						data[6] = posX;
						data[7] = -1;
						data[8] = -1;
					}

					// Facing left, walk left unless already at or past the left end; facing right,
					// the same for the right end.
					if ((flags & 1) != 0) {
						if (posX > data[5]) {
							substate = 3;
						} else {
							substate = 1;
							data[12] = data[7];
						}
					} else if (posX < data[6]) {
						substate = 2;
					} else {
						substate = 0;
						data[12] = data[8];
					}

					return;

				default:
					return;
				}
			}

			return;

		// Alert: face the target and count data[12]; at zero attack if still visible, otherwise go
		// back to the patrol decision.
		case 6:
			data[11] = data[17];

			if (!isInSequence(2) && !isInSequence(21) || isSequenceDone()) {
				if (finisherActive) {
					setSequence(1);
				} else {
					setSequence(0);
				}

				turnToward(target);
				data[12]--;

				if (data[12] <= 0) {
					if (canSeePlayer(data[11], false, false) && posX >= -GameCanvas.cameraObject.posX + data[22] && posX <= -GameCanvas.cameraObject.posX + 47616 - data[22]) {
						state = 7;
						substate = 0;
						data[12] = 1;
					} else {
						state = 5;
						substate = 4;
					}
				}
			}

			return;

		// Attack. Runs only when no flinch (2 or 21) is playing, with sight range doubled.
		case 7:
			if (!isInSequence(2) && !isInSequence(21) || isSequenceDone()) {
				data[11] = data[17] << 1;
				boolean crouching = (flags & 0x20000) != 0;

				// data[18] fires its event once.
				if (data[18] > 0) {
					GameCanvas.applyEvent(data[18] + 100, 1);
					data[18] = 0;
				}

				// Substate 0 counts down; leaving the view margin or losing sight drops back to
				// alert with 24 or 2 ticks.
				if (substate == 0) {
					data[12]--;

					if (crouching) {
						setSequence(19);
					} else {
						setSequence(0);
					}

					if (posX < -GameCanvas.cameraObject.posX + data[22] || posX > -GameCanvas.cameraObject.posX + 47616 - data[22]) {
						state = 6;
						data[12] = 24;
						flags &= -131073;
					}

					if (data[12] > 0) {
						if (!canSeePlayer(data[11], false, false)) {
							state = 6;
							data[12] = 2;
							flags &= -131073;
							break;
						}
					} else {
						// At zero, the next action comes from this enemy's patrolTable row; stage
						// 0 uses 5-tick pauses, others 10.
						int patternStep = data[15];
						int action;

						// Action 2 crouches (flag 0x20000) and waits.
						if ((action = patrolTable[data[14]][patternStep]) == 2) {
							if (GameCanvas.selectedStage == 0) {
								data[12] = 5;
							} else {
								data[12] = 10;
							}

							flags |= 131072;
							patternStep = (patternStep + 1) % patrolTable[data[14]].length;
						} else if (action == 0) {
							if (GameCanvas.selectedStage == 0) {
								data[12] = 5;
							} else {
								data[12] = 10;
							}

							flags &= -131073;
							patternStep = (patternStep + 1) % patrolTable[data[14]].length;
						} else if (action == 1) {
							if (fireCooldown <= 0) {
								if (data[10] == 3) {
									switchDirection(8);
									data[21] = 3;
								} else {
									switchDirection(2);
								}

								patternStep = (patternStep + 1) % patrolTable[data[14]].length;
							} else if (GameCanvas.selectedStage == 0) {
								data[12] = 5;
							} else {
								data[12] = 10;
							}
						} else if (action == 3) {
							boolean pathClear = true;
							int startTileX = posX >> 12;
							int endTileX = target.posX >> 12;
							int tileY = target.posY >> 12;
							int dir = startTileX > endTileX ? -1 : 1;

							for (int i = startTileX; i != endTileX; i += dir) {
								if (!isFloorCell(GameCanvas.tileAt(i, tileY + 1))) {
									pathClear = false;
									break;
								}
							}

							if (data[20] == 1) {
								pathClear = false;
							}

							if (pathClear) {
								substate = 7;
								dashCooldown = 15;
							} else {
								if (GameCanvas.selectedStage == 0) {
									data[12] = 5;
								} else {
									data[12] = 10;
								}

								flags &= -131073;
							}

							patternStep = (patternStep + 1) % patrolTable[data[14]].length;
						}

						data[15] = patternStep;
					}
				}

				// Substate actions; those that break normally fall through to the reset to
				// substate 0 below.
				switch (substate) {
				case 2:
					if (crouching) {
						setSequence(20);
					} else {
						setSequence(7);
					}

					// Kinds 0 and 2 fire on frame 1, subframe 0 only, so each animation cycle
					// spawns one shot.
					if (frame == 1 && subframe == 0
							&& (data[10] == 0 || data[10] == 2)) {
						// Muzzle height from the feet plus 7 px: 24 px up when crouched, 37 px
						// standing, and 15 px in front horizontally.
						int shotY = (posY >> 8) + 7;

						if ((flags & 0x20000) != 0) {
							shotY -= 24;
						} else {
							shotY -= 37;
						}

						int xOrigin = (posX >> 8) + ((flags & 1) != 0 ? -15 : 15);

						// 2304 units is 9 px per tick; the shot kind in params[4] is 1.
						int[] shotParams = {(flags & 1) != 0 ? -2304 : 2304, 0, 0, 0, 0, 0, 0 };
						shotParams[4] = 1;
						GameObject projectileObject = GameCanvas.createObject(7, 6, xOrigin, shotY, shotParams);
						projectileObject.flags |= flags & 1;
						projectileObject.owner = this;
						projectileObject.tick();
					}

					// When the shot animation ends, the shared fireCooldown holds all enemies for
					// 5 ticks on stage 0, 10 elsewhere.
					if (isSequenceDone()) {
						data[12] = -1;

						if (GameCanvas.selectedStage == 0) {
							fireCooldown = 5;
							break;
						}

						fireCooldown = 10;
						break;
					}

					return;

				// Melee: frame 7 hits a faced target within 48 px for 15 and sets the gap to 48
				// px, moving the target if this enemy is one of the hero's neighbours, else moving
				// itself.
				case 5:
					setSequence(13);

					if (frame == 7 && isFacing(target) && GameCanvas.abs(target.posX - posX) < 12288) {
						if (this == enemyBehind && isFreeSpace(posX + ((flags & 1) == 0 ? 12288 : -12288), target.posY)
								|| this == enemyAhead && isFreeSpace(posX + ((flags & 1) == 0 ? 12288 : -12288), target.posY)) {
							target.posX = posX + ((flags & 1) == 0 ? 12288 : -12288);
						} else if (isFreeSpace(target.posX - ((flags & 1) == 0 ? 12288 : -12288), posY)) {
							posX = target.posX - ((flags & 1) == 0 ? 12288 : -12288);
						}

						target.hit(15, flags & 1, 3);
					}

					// The strike keeps playing while it still faces the target.
					if (!isSequenceDone() && isFacing(target)) {
						return;
					}

					data[12] = -1;
					break;

				// Dash (sequence 14) forced on screen; on finish it strikes if close, or turns to
				// the target and starts a three-shot burst.
				case 7:
					if ((viewFlags & 4) == 0) {
						viewFlags |= 4;
					}

					setSequence(14);

					// data[20] is cleared by every canSeePlayer call.
					if (isSequenceDone()) {
						if (data[20] == 0) {
							if (isFacing(target) && GameCanvas.abs(target.posX - posX) < 12288) {
								substate = 5;
								break stateSwitch;
							}

							if (!isFacing(target)) {
								turnToward(target);
							}

							switchDirection(8);
							data[21] = 3;
							break stateSwitch;
						}

						substate = 0;
						flags |= 131072;
						data[12] = -1;
						break stateSwitch;
					}

					return;

				// Burst: one shot per animation cycle at 11 px per tick, with data[21] counting
				// down the shots left.
				case 8:
					if (crouching) {
						setSequence(20);
					} else {
						setSequence(17);
					}

					if (frame == 1 && subframe == 0) {
						GameCanvas.playMusic(4);
						int shotY = (posY >> 8) + 7;

						if ((flags & 0x20000) != 0) {
							shotY -= 24;
						} else {
							shotY -= 37;
						}

						int xOrigin = (posX >> 8) + ((flags & 1) != 0 ? -15 : 15);

						int[] shotParams = {(flags & 1) != 0 ? -2816 : 2816, 0, 0, 0, 0, 0, 0 };
						shotParams[4] = 1;
						GameObject projectileObject2 = GameCanvas.createObject(7, 6, xOrigin, shotY, shotParams);
						projectileObject2.flags |= flags & 1;
						projectileObject2.owner = this;
						projectileObject2.tick();
						data[21]--;
					}

					if (data[21] == 0) {
						substate = 0;
						data[12] = -1;
						break stateSwitch;
					}

					return;

				default:
					return;
				}

				// Reached after melee or single shot finishes: back to the countdown substate.
				substate = 0;
			}

			return;

		// Crouched pose from the finisher: when it ends, return to patrol and re-decide.
		case 8:
			GameCanvas.viewRefresh = true;

			if (isSequenceDone()) {
				setSequence(0);
				state = 5;
				substate = 4;
				return;
			}

			break;

		// Stun from a kind-8 hit: wait data[12] ticks (51 from hit) and then attack.
		case 11:
			data[12]--;

			if (data[12] <= 0) {
				state = 7;
				substate = 0;
				data[12] = 1;
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Hits the first eligible type-256 object per active room whose 16x48 px box overlaps a 16x32
	 * px box above this object's feet; the loop covers activeRoomCount - 1 rooms.
	 */
	private void knockDownOverlapping(boolean flag) {
		for (int i = 0; i < GameCanvas.activeRoomCount - 1; i++) {
			byte room = GameCanvas.activeRooms[i];

			for (int l = 0; l < GameCanvas.roomListCounts[room]; l++) {
				GameObject obj = GameCanvas.roomLists[room][l];

				// The object itself and non-type-256 objects are skipped.
				if ((obj.type & 256) == 0 || obj == this) {
					continue;
				}

				if (!overlaps(posX - 2048, posX + 2048, posY - 8192, posY, obj.posX - 2048, obj.posX + 2048, obj.posY - 12288, obj.posY)) {
					continue;
				}

				// Skips objects already down, in an action, or with cooldown left.
				if (obj.health <= 0 || obj.state == 2 || obj.state == 3 || obj.cooldown > 0) {
					continue;
				}

				obj.hit(999, obj.posX < posX ? 0 : 1, 0);

				if (type == 19211) {
					data[16] = 0;
				}

				// This break leaves only the inner loop, so the next room is still scanned.
				break;
			}
		}
	}

	/**
	 * Line-of-sight test. range limits horizontal distance, the target must be within 80 px
	 * vertically, no steeper than 45 degrees, and in front; then tiles and closed gates between
	 * them are checked.
	 */
	private boolean canSeePlayer(int range, boolean nearOnly, boolean forwardOnly) {
		data[20] = 0;
		GameObject hero = GameCanvas.hero;
		boolean inView;

		// The distance and direction tests use GameCanvas.hero, while the tile and gate tests
		// below use target.
		if (GameCanvas.abs(posX - hero.posX) > range) {
			inView = false;
		} else if (GameCanvas.abs(posY - hero.posY) > 20480) {
			inView = false;
		} else if (GameCanvas.abs(posY - hero.posY) > GameCanvas.abs(posX - hero.posX)) {
			inView = false;
		} else if ((flags & 1) == 0) {
			inView = hero.posX >= posX;
		} else {
			inView = hero.posX <= posX;
		}

		if (!inView) {
			return false;
		}

		// Builds the tile box spanning both positions in either order.
		int minCol = posX >> 12;
		int maxCol = target.posX >> 12;
		int minRow = posY >> 12;
		int maxRow = target.posY >> 12;

		if (minCol > maxCol) {
			int t = minCol;
			minCol = maxCol;
			maxCol = t;
		}

		if (minRow > maxRow) {
			int t = minRow;
			minRow = maxRow;
			maxRow = t;
		}

		// any solid tile between this object and the target blocks the view
		for (int col = minCol; col <= maxCol; col++) {
			for (int row = minRow; row <= maxRow; row++) {
				// Cells one row above each row in the box are tested.
				if (isSolidCell(GameCanvas.tileAt(col, row - 1))) {
					return false;
				}
			}
		}

		for (int i = 0; i < GameCanvas.gateCount; i++) {
			GameObject blocker = GameCanvas.gateObjects[i];

			// A closed gate blocks when the product of its signed distances to the two ends is
			// negative, i.e. it sits strictly between them, within 50 px vertically. Example: gate
			// at 100 px, enemy at 80, target at 120 gives 20 * -20 < 0.
			if (blocker.state == 0 && (blocker.posX - posX >> 8) * (blocker.posX - target.posX >> 8) < 0
					&& GameCanvas.abs(blocker.posY - posY) < 12800) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Faces the target and jumps to the attack substate resetTime.
	 */
	private void switchDirection(int resetTime) {
		if (!isFacing(target)) {
			flags ^= 1;
		}

		substate = resetTime;
	}

	/**
	 * Same 6-tick lock extension as in updateBehavior, for on-screen spawners.
	 */
	private void extendCameraLock() {
		if (hasViewFlag(4) && GameCanvas.cameraLockTimer >= 0 && GameCanvas.cameraLockTimer < 6) {
			GameCanvas.cameraLockTimer += 6;
		}
	}

	/**
	 * Hero melee and use action. enemyAhead is the enemy in front after the swap in updateHero.
	 * Without one, grab a state-1 enemy or trigger a 1040 object; otherwise fire.
	 */
	final void heroAttack() {
		// Set true whenever the press was used for a grab, throw, terminal or box; the counters
		// below are then credited.
		boolean collidedWithOpponent;

		found: {
			// Contact needs the enemy within 48 px and not in state 0. A boss in front blocks melee
			// and the grab, so the hero fires.
			if (enemyAhead != null && GameCanvas.abs(posX - enemyAhead.posX) <= 12288 && enemyAhead.state != 0) {
				if (enemyAhead.data[10] != 4) {
					if (enemyAhead.isFacing(this)) {
						flags &= -131073;

						if (enemyAhead.state == 7 && enemyAhead.substate == 5) {
							if (enemyAhead.frame <= 4) {
								restart(32, state);
								enemyAhead.startAction(12, 2, false);
							}
						} else {
							if (isFreeSpace(enemyAhead.posX - ((flags & 1) == 0 ? 12288 : -12288), posY)) {
								posX = enemyAhead.posX - ((flags & 1) == 0 ? 12288 : -12288);
							} else if (isFreeSpace(posX + ((flags & 1) == 0 ? 12288 : -12288), enemyAhead.posY)) {
								enemyAhead.posX = posX + ((flags & 1) == 0 ? 12288 : -12288);
							}

							restart(25, state);
							enemyAhead.startAction(8, 2, true);
						}
					} else {
						flags &= -131073;

						// Enemy facing away: the hero moves to 34 px behind it, or moves the enemy
						// if that spot is blocked, then plays the back attack unless the enemy is
						// stunned.
						if (isFreeSpace(enemyAhead.posX - ((flags & 1) == 0 ? 8704 : -8704), posY)) {
							posX = enemyAhead.posX - ((flags & 1) == 0 ? 8704 : -8704);
						} else {
							enemyAhead.posX = posX + ((flags & 1) == 0 ? 8704 : -8704);
						}

						// A stunned enemy (state 11) is only repositioned.
						if (enemyAhead.state != 11) {
							restart(26, state);

							if (enemyAhead.isFacing(this)) {
								enemyAhead.flags ^= 1;
							}

							enemyAhead.startAction(10, 2, true);
						}
					}

					collidedWithOpponent = true;
				} else {
					collidedWithOpponent = false;
				}
			} else if (enemyAhead == null || (enemyAhead.state == 2 || !enemyAhead.hasViewFlag(4))) {
				// No usable enemy ahead: look for an active terminal or unopened box overlapping
				// the hero.
				int[] bounds = getBounds();

				// A state-1 terminal is taken over with sequence 18 and becomes this object's
				// owner.
				for (int i = 0; i < GameCanvas.terminalCount; i++) {
					GameObject obj = GameCanvas.terminalObjects[i];

					if (obj.state == 1 && intersects(bounds, obj.bounds)) {
						owner = obj;
						restart(18, 1);
						collidedWithOpponent = true;
						break found;
					}
				}

				// An unopened box whose content is not the touch kind (5) is opened: sequence 5
				// for health content, 1 otherwise.
				for (int i = 0; i < GameCanvas.activeRoomCount - 1; i++) {
					byte room = GameCanvas.activeRooms[i];

					for (int l = 0; l < GameCanvas.roomListCounts[room]; l++) {
						GameObject obj = GameCanvas.roomLists[room][l];

						if (obj.type == 1040 && obj.state == 0 && intersects(bounds, obj.bounds) && obj.substate != 5) {
							restart(35, 1);
							obj.setSequence(obj.substate == 4 ? 5 : 1);
							obj.state = 1;
							collidedWithOpponent = true;
							break found;
						}
					}
				}

				collidedWithOpponent = false;
			} else {
				collidedWithOpponent = false;
			}
		}

		// Grabs and throws add to the bonus, coin and hit counters; terminal (18), box (35) and
		// sequence 45 do not.
		if (collidedWithOpponent) {
			if (!(sequence == 45 || sequence == 18 || sequence == 35)) {
				GameCanvas.bonus++;
				GameCanvas.coins++;
				GameCanvas.hits++;
			}

			return;
		}

		boolean crouching = (flags & 0x20000) != 0;

		// data[21] counts consecutive shots while the hero stays in shooting state 15.
		if (state == 15) {
			data[21]++;
		} else {
			data[21] = 0;
		}

		// No shot without room to stand or crouch.
		if (crouching && !canStand(false) || !crouching && !canStand(true)) {
			return;
		}

		// State 15 with data[24] = 1 makes updateHero spawn the shot; cooldown 4 spaces the
		// presses.
		setSequence(crouching ? 2 : 4);
		state = 15;
		cooldown = 4;
		data[24] = 1;
	}

	/**
	 * Handles one step of hero input in priority order: fire, crawl, turn or throw, then standing
	 * or crouched moves. It returns true when the input was used, which lets state 15 fall back to
	 * finishing its shot.
	 */
	final boolean handleInput() {
		boolean crouching = (flags & 0x20000) != 0;
		// Each mask combines keys so either key of a pair triggers the action.
		boolean fireHeld = (GameCanvas.keysHeld & 16416) != 0;
		boolean facingLeft = (flags & 1) != 0;
		boolean starPressed = (GameCanvas.keyEdge & 262144) != 0;
		boolean upPressed = (GameCanvas.keyEdge & 1028) != 0;
		boolean downPressed = (GameCanvas.keyEdge & 2304) != 0;
		boolean forwardHeld = isForwardHeld(facingLeft);
		// backHeld tests the opposite key mask to forwardHeld, so one means toward the facing and
		// the other away from it.
		boolean backHeld = facingLeft ? (GameCanvas.keysHeld & 8256) != 0 : (GameCanvas.keysHeld & 4112) != 0;
		boolean climbPressed = PlayerPhysics.isClimbKey(GameCanvas.keyEdge, facingLeft);
		boolean climbBackPressed = PlayerPhysics.isClimbKey(GameCanvas.keyEdge, !facingLeft);
		boolean crawlPressed = PlayerPhysics.isCrawlKey(GameCanvas.keyEdge, facingLeft);
		boolean crawlBackPressed = PlayerPhysics.isCrawlKey(GameCanvas.keyEdge, !facingLeft);

		// Fire only acts once cooldown has run out, after which heroAttack sets it to 4.
		if (fireHeld) {
			if (cooldown <= 0) {
				heroAttack();
				return true;
			}
		} else if (!starPressed) {
			// Crawl forward: crouch, stop at walls and edges, else crawl state 8.
			if (crawlPressed) {
				flags |= 0x20000;

				if (blockedAhead()) {
					return true;
				}

				if (update(isSequenceDone())) {
					return true;
				}

				state = 8;
				return true;
			}

			// Crawl backward turns first, then behaves like a forward crawl.
			if (crawlBackPressed) {
				flags ^= 1;
				flags |= 0x20000;

				if (blockedAhead()) {
					return true;
				}

				if (update(isSequenceDone())) {
					return true;
				}

				state = 8;
				return true;
			}

			if (backHeld) {
				// After the swap, enemyBehind is the enemy behind. A facing enemy within 48 px
				// is thrown to 40 px behind the hero.
				if (enemyBehind != null
						&& GameCanvas.abs(posX - enemyBehind.posX) <= 12288 && enemyBehind.state != 0
						&& enemyBehind.isFacing(this)) {
					if (enemyBehind.data[10] == 4) {
						flags ^= 1;
						return false;
					}

					enemyBehind.posX = (posX + ((flags & 1) != 0 ? 10240 : -10240));
					flags &= -131073;
					restart(27, 1);
					enemyBehind.startAction(9, 2, false);
					GameCanvas.bonus++;
					GameCanvas.coins++;
					GameCanvas.hits++;
					return true;
				}

				// No throw: turn around, staying crouched if already crouching.
				flags ^= 1;

				if (crouching) {
					restart(2, state);
				} else {
					setSequence(0);
					state = 1;
				}

				return true;
			}
			else if (!crouching) {
				// Standing moves: climb or jump ahead, turn and climb, crouch, or walk.
				if (climbPressed) {
					startClimbOrJump();
					return true;
				}

				if (climbBackPressed) {
					flags ^= 1;
					startClimbOrJump();
					return true;
				}

				// Down crouches in place (sequence 2).
				if (downPressed) {
					flags |= 0x20000;
					state = 1;
					setSequence(2);
					return true;
				}

				// Walking state 5 starts with sequence 12 in data[11].
				if (forwardHeld) {
					state = 5;
					data[11] = 12;
					substate = 0;
					return true;
				}
			} else if (upPressed) {
				// Crouched moves: up stands, climb stands then climbs, down tries to drop, forward
				// crawls.
				if (canStand(true)) {
					flags &= -131073;
					setSequence(0);
					state = 1;
					return true;
				}
			}
			else if (climbPressed) {
				if (canStand(true)) {
					flags &= -131073;
					startClimbOrJump();
					return true;
				}
			}
			else if (climbBackPressed) {
				if (canStand(true)) {
					flags &= -131073;
					flags ^= 1;
					startClimbOrJump();
					return true;
				}
			}
			else if (downPressed) {
				// A rider on a platform ignores down.
				if (GameCanvas.carrier != null) {
					return true;
				}

				if (tryClimbDown()) {
					return true;
				}

				// Down during a shot crouches.
				if (state == 15) {
					flags |= 0x20000;
					setSequence(2);
				}

				state = 1;
				return true;
			}
			else if (forwardHeld) {
				state = 7;
				return true;
			}
		}

		return false;
	}

	/**
	 * Tries a drop or hang ahead, then behind; without either, an underfoot fire cell stops the
	 * hero unless the camera is locked.
	 */
	private boolean tryClimbDown() {
		int col = posX + 2048 >> 12;
		int row = posY >> 12;
		// Ahead column is one right of col or two left of it, since col and col - 1 are the two
		// straddled columns.
		int aheadCol = col + ((flags & 1) == 0 ? 1 : -2);

		// Two ladder cells (8) below the feet mark a ladder top.
		if (GameCanvas.tileAt(col, row + 2) == 8 && GameCanvas.tileAt(col, row + 3) == 8) {
			onLadderTop = true;
		} else {
			onLadderTop = false;
		}

		if (GameCanvas.tileAt(col, row) == 8) {
			onLedge = false;
		}

		// Sequence 15 ahead flips facing; the behind check flips in the other case.
		if (startDropOrHang(col, col - 1, aheadCol, row) && GameCanvas.carrier == null) {
			if (sequence == 15) {
				flags ^= 1;
			}

			return true;
		}

		if (startDropOrHang(col, col - 1, col + ((flags & 1) == 0 ? -2 : 1), row)
				&& GameCanvas.carrier == null) {
			if (sequence != 15) {
				flags ^= 1;
			}

			return true;
		}

		if (!GameCanvas.cameraLock) {
			if (isFire(GameCanvas.tileAt(col, row + 1))) {
				return true;
			}

			if (isFire(GameCanvas.tileAt(col - 1, row + 1))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Needs support under the side column (or a carrier), an empty ahead column at feet and one
	 * row below, and both columns inside the map. Then floor 2, 3 or 4 rows below picks drop
	 * sequences 41, 42 or 43; deeper means hanging (sequence 15 into state 10).
	 */
	private boolean startDropOrHang(int col, int sideCol, int aheadCol, int row) {
		if (!isFloorCell(GameCanvas.tileAt(sideCol, row + 1)) && data[25] == 0)
			return false;

		if (isFloorCell(GameCanvas.tileAt(aheadCol, row)))
			return false;

		if (isFloorCell(GameCanvas.tileAt(aheadCol, row + 1)))
			return false;

		if (sideCol < 0 || sideCol >= GameCanvas.mapWidth)
			return false;

		if (aheadCol < 0 || aheadCol >= GameCanvas.mapWidth)
			return false;

		// Lands on the near edge of the ahead column, shifted 16 px when facing left.
		if (isFloorCell(GameCanvas.tileAt(aheadCol, row + 2))) {
			setSequence(0);

			if ((flags & 1) == 0) {
				posX = aheadCol << 12;
			} else {
				posX = (aheadCol << 12) + 4096;
			}

			flags &= -131073;
			restart(41, 1);
			return true;
		}

		if (isFloorCell(GameCanvas.tileAt(aheadCol, row + 3))) {
			if ((flags & 1) == 0) {
				posX = aheadCol << 12;
			} else {
				posX = (aheadCol << 12) + 4096;
			}

			flags &= -131073;
			restart(42, 1);
			return true;
		}

		if (isFloorCell(GameCanvas.tileAt(aheadCol, row + 4))) {
			if ((flags & 1) == 0) {
				posX = aheadCol << 12;
			} else {
				posX = (aheadCol << 12) + 4096;
			}

			flags &= -131073;
			restart(43, 1);
			return true;
		}

		// Hang from the current column; state 10 follows when sequence 15 ends.
		posX = col << 12;
		restart(15, 10);
		flags &= -131073;
		return true;
	}

	/**
	 * Bits 0–2 of wallRows are set for blocking cells in the column ahead at the feet and up to
	 * two rows above. If any is set the hero stops at the wall.
	 */
	final boolean handleWall() {
		int col = posX + 2048 >> 12;
		int nearCol = col + ((((flags & 1) == 0) ? 0 : -1));
		int aheadCol = col + ((((flags & 1) == 0) ? 1 : -2));
		int row = posY >> 12;

		if (GameCanvas.tileAt(col, row + 2) == 8 && GameCanvas.tileAt(col, row + 3) == 8) {
			onLadderTop = true;
		} else {
			onLadderTop = false;
		}

		if (GameCanvas.tileAt(col, row) == 8) {
			onLedge = false;
		}

		int wallRows = 0;

		for (int rowsUp = 0; rowsUp < 3; rowsUp++) {
			if (isSolidCell(GameCanvas.tileAt(aheadCol, row - rowsUp))) {
				wallRows |= 1 << rowsUp;
			}
		}

		if (wallRows == 0) {
			// The near tile is probed only for its floor side effect; the ahead tile decides.
			int nearTile = GameCanvas.tileAt(nearCol, row + 1);
			int aheadTile = GameCanvas.tileAt(aheadCol, row + 1);
			isFloorCell(nearTile);

			if (isFloorCell(aheadTile)) {
				data[12] = 0;
				return false;
			}

			// Standing on a carrier, the grab check decides instead.
			if (data[25] == 1) {
				return tryGrab();
			}

			// data[12] counts teeters: the first plays sequence 19 in walking state 5, the second
			// snaps to the tile and tries to climb down.
			if (data[12] < 1) {
				setSequence(19);
				data[11] = 19;
				state = 5;
				data[12]++;
			} else {
				data[12] = 0;
				posX = col << 12;

				if (!tryClimbDown()) {
					flags &= -33554433;
				}
			}

			return true;
		}

		// Stop at the tile boundary; if not on the ground height (posY differs from data[3]), fall
		// back to standing state without root motion.
		posX = col << 12;

		if (posY != data[3]) {
			state = 1;
			flags &= -33554433;
		} else {
			restart(19, 1);
		}

		return true;
	}

	/**
	 * Blocked when either of the two rows at the feet ahead is solid; the hero is snapped to its
	 * tile unless that is solid too and plays sequence 2 back into state 1.
	 */
	final boolean blockedAhead() {
		int col = posX + 2048 >> 12;
		int aheadCol = col + ((((flags & 1) == 0) ? 1 : -2));
		int row = posY >> 12;

		if (data[25] == 1) {
			return tryGrab();
		}

		// Two rows are tested, so a wall one tile high also blocks.
		if (!isSolidCell(GameCanvas.tileAt(aheadCol, row)) && !isSolidCell(GameCanvas.tileAt(aheadCol, row - 1))) {
			return false;
		}

		if (!isSolidCell(GameCanvas.tileAt(col, row))) {
			posX = col << 12;
		}

		restart(2, 1);
		return true;
	}

	/**
	 * Chooses a climb, step-up or jump from the solid-cell pattern in the seven rows above the
	 * feet in the ahead, near and behind columns.
	 */
	final void startClimbOrJump() {
		// Leaving the ground also releases any carrier.
		data[25] = 0;
		GameCanvas.carrier = null;
		int col = posX + 2048 >> 12;
		int aheadCol = col + ((((flags & 1) == 0) ? 1 : -2));
		int nearCol = col + ((((flags & 1) == 0) ? 0 : -1));
		int behindCol = col + ((((flags & 1) == 0) ? -1 : 0));
		int row = posY >> 12;
		data[22] = 0;
		int aheadMask = 0;
		int nearMask = 0;
		int behindMask = 0;

		// Bit n of each mask is set when the cell n rows above the feet is solid.
		for (int rowsUp = 0; rowsUp < 7; rowsUp++) {
			if (isSolidCell(GameCanvas.tileAt(aheadCol, row - rowsUp))) {
				aheadMask |= 1 << rowsUp;
			}

			if (isSolidCell(GameCanvas.tileAt(nearCol, row - rowsUp))) {
				nearMask |= 1 << rowsUp;
			}

			if (isSolidCell(GameCanvas.tileAt(behindCol, row - rowsUp))) {
				behindMask |= 1 << rowsUp;
			}
		}

		int stepHeight = 0;

		// Looks for a pattern of solid, free, solid in the ahead column; finding one clears
		// onLedge, and no match leaves it true.
		for (byte rowOffset = 0; rowOffset < 8; rowOffset++) {
			onLedge = false;

			if ((aheadMask >> rowOffset & 7) == 5 && (nearMask & 7) != 4 && (nearMask & 15) != 8) {
				stepHeight = rowOffset;
				break;
			}

			onLedge = true;
		}

		if (onLedge) {
			// Step heights 5 to 1 look for a single solid top with free cells above it in the
			// ahead column and a free near column; the negative 4 and 5 cases use the near and
			// behind columns.
			if ((aheadMask & 112) == 16 && (nearMask & 112) == 0) {
				stepHeight = 5;
			} else if ((nearMask & 112) == 16 && (behindMask & 112) == 0) {
				stepHeight = -5;
			}
			else if ((aheadMask & 56) == 8 && (nearMask & 56) == 0) {
				stepHeight = 4;
			}
			else if ((nearMask & 56) == 8 && (behindMask & 56) == 0) {
				stepHeight = -4;
			}
			else if ((aheadMask & 28) == 4 && (nearMask & 28) == 0) {
				stepHeight = 3;
			}
			else if ((aheadMask & 14) == 2 && (nearMask & 14) == 0) {
				stepHeight = 2;
			}
			else if ((aheadMask & 7) == 1 && (nearMask & 7) == 0) {
				stepHeight = 1;
			}
			else if ((aheadMask & 7) == 0 && (nearMask & 7) == 0) {
				// Nothing solid in the low three rows: a jump in state 9, whose substate depends
				// on whether the hero was running (6), hanging (10) or standing.
				if (state == 6) {
					state = 9;
					substate = 0;
				} else if (state == 10) {
					state = 9;
					substate = 2;

					if (jumpQueued) {
						jumpQueued = false;
					}
				} else {
					state = 9;
					substate = 1;
				}

				PlayerPhysics.selectAnimation(this);
				return;
			} else {
				// Anything else blocks and plays sequence 19.
				restart(19, 1);
				return;
			}
		}

		// A negative height means the step is in the near column, so the start column moves one
		// back.
		if (stepHeight < 0) {
			if ((flags & 1) == 0) {
				col--;
			} else {
				col++;
			}

			stepHeight = -stepHeight;
		}

		// Two ladder cells above the target column mark a ladder top.
		if ((flags & 1) != 0) {
			if (GameCanvas.tileAt(col - 2, row - 2) == 8
					&& GameCanvas.tileAt(col - 2, row - 1) == 8) {
				onLadderTop = true;
			} else {
				onLadderTop = false;
			}
		} else if (GameCanvas.tileAt(col + 1, row - 2) == 8
				&& GameCanvas.tileAt(col + 1, row - 1) == 8) {
			onLadderTop = true;
		} else {
			onLadderTop = false;
		}

		// Seats the hero at the tile boundary and feet row before the climb animation.
		posX = col << 12;
		posY = (row << 12) + 3840;

		// A queued jump stops here after the reposition.
		if (jumpQueued) {
			jumpQueued = false;
			return;
		}

		// From hanging state 10, sequence 56 is played and the cell values above the ahead column
		// choose whether it returns to state 10 or 4.
		if (state == 10) {
			if ((flags & 1) != 0) {
				if (GameCanvas.tileAt(aheadCol, row - 6) == 6
						&& GameCanvas.tileAt(aheadCol, row - 5) == 8
						&& GameCanvas.tileAt(aheadCol, row - 7) == 8) {
					restart(56, 10);
					return;
				}

				if (GameCanvas.tileAt(aheadCol, row - 6) == 8) {
					if (GameCanvas.tileAt(aheadCol, row - 8) != 6) {
						restart(56, 4);
						return;
					}

					if (GameCanvas.tileAt(aheadCol, row - 7) != 6) {
						restart(56, 4);
						return;
					}

					restart(56, 10);
					return;
				}

				restart(56, 4);
				return;
			}

			if (GameCanvas.tileAt(aheadCol, row - 7) == 6
					&& GameCanvas.tileAt(aheadCol, row - 6) == 8
					&& GameCanvas.tileAt(aheadCol, row - 8) == 8) {
				restart(56, 10);
				return;
			}

			if (GameCanvas.tileAt(aheadCol, row - 6) == 8) {
				if (GameCanvas.tileAt(aheadCol, row - 8) != 6) {
					restart(56, 4);
					return;
				}

				if (GameCanvas.tileAt(aheadCol, row - 7) != 6) {
					restart(56, 4);
					return;
				}

				restart(56, 10);
				return;
			}

			restart(56, 4);
			return;
		}

		// Low steps on a ledge use sequences 36 to 38 (height 1 to 3).
		if (stepHeight < 4 && onLedge) {
			restart((36 + stepHeight) - 1, 1);
			return;
		}

		// Ladder tops use sequences from 57 + height; the facing adds 2 and standing off a ledge
		// raises the hero 5 px.
		if (onLadderTop) {
			if (onLedge) {
				restart(((57 + stepHeight) - 1) - 3 + ((flags & 1) != 0 ? 0 : 2), 10);
			} else {
				restart((57 + stepHeight) - 1 - 2 + ((flags & 1) != 0 ? 0 : 2), 10);
				posY -= 1280;
			}
		} else {
			// Other climbs use sequences from 39 + height, with the same 5 px raise when needed.
			if ((flags & 1) != 0 && !onLedge) {
				restart((39 + stepHeight) - 1 - 1, 10);
			} else {
				restart((39 + stepHeight) - 1 - 3, 10);
				posY -= 1280;
			}
		}

		flags &= -131073;
	}

	/**
	 * Runs one step of the jump sequence seq: while the camera is free it searches for a landing
	 * box above, otherwise it checks walls and floor for the running jump.
	 */
	final void jumpTo(int seq) {
		setSequence(seq);
		int col = posX + 2048 >> 12;
		int aheadCol = col + ((((flags & 1) == 0) ? 1 : -2));
		int row = posY >> 12;

		if (!GameCanvas.cameraLock) {
			// offsetX 999 means no landing box has been found.
			int offsetX = 999;
			int offsetY = 2;

			if ((flags & 1) != 0) {
				// Tries boxes two rows up, nearest first; sequence 6 also tries one row higher,
				// then wall boxes one row up.
				if (isClearBox(col, col + 1, row - 2, row - 3)) {
					offsetX = 2;
				} else if (isClearBox(col - 1, col, row - 2, row - 3)) {
					offsetX = 1;
				} else if (isClearBox(col - 2, col - 1, row - 2, row - 3)) {
					offsetX = 0;
				} else if (seq == 6) {
					// offsetY records which row level matched: 1 higher, 0 lower, 2 the default.
					if (isClearBox(col, col + 1, row - 3, row - 4)) {
						offsetX = 2;
						offsetY = 1;
					} else if (isClearBox(col - 1, col, row - 3, row - 4)) {
						offsetX = 1;
						offsetY = 1;
					} else if (isClearBox(col - 2, col - 1, row - 3, row - 4)) {
						offsetX = 0;
						offsetY = 1;
					} else if (isWallBox(col, col + 1, row - 1, row - 2)) {
						offsetX = 2;
						offsetY = 0;
					} else if (isWallBox(col - 1, col, row - 1, row - 2)) {
						offsetX = 1;
						offsetY = 0;
					} else if (isWallBox(col - 2, col - 1, row - 1, row - 2)) {
						offsetX = 0;
						offsetY = 0;
					}
				}
			} else if (isClearBox(col - 1, col - 2, row - 2, row - 3)) {
				offsetX = -2;
			} else if (isClearBox(col, col - 1, row - 2, row - 3)) {
				offsetX = -1;
			} else if (isClearBox(col + 1, col, row - 2, row - 3)) {
				offsetX = 0;
			} else if (seq == 6) {
				if (isClearBox(col - 1, col - 2, row - 3, row - 4)) {
					offsetX = -2;
					offsetY = 1;
				} else if (isClearBox(col, col - 1, row - 3, row - 4)) {
					offsetX = -1;
					offsetY = 1;
				} else if (isClearBox(col + 1, col, row - 3, row - 4)) {
					offsetX = 0;
					offsetY = 1;
				} else if (isWallBox(col - 1, col - 2, row - 1, row - 2)) {
					offsetX = -2;
					offsetY = 0;
				} else if (isWallBox(col, col - 1, row - 1, row - 2)) {
					offsetX = -1;
					offsetY = 0;
				} else if (isWallBox(col + 1, col, row - 1, row - 2)) {
					offsetX = 0;
					offsetY = 0;
				}
			}

			// A box was found: recompute ladder-top and ledge flags at the landing column before
			// moving.
			if (offsetX != 999) {
				if ((flags & 1) != 0) {
					if (GameCanvas.tileAt(aheadCol + offsetX - 1, row + offsetY - 2) == 8
							&& GameCanvas.tileAt(aheadCol + offsetX - 1, row + offsetY - 3) == 8) {
						onLadderTop = true;
					} else {
						onLadderTop = false;
					}

					if (GameCanvas.tileAt(aheadCol + offsetX - 1, row + offsetY - 6) != 8
							&& GameCanvas.tileAt(aheadCol + offsetX, row + offsetY - 6) != 8) {
						onLedge = true;
					} else {
						onLedge = false;
					}
				} else {
					if (GameCanvas.tileAt(aheadCol + offsetX, row + offsetY - 2) == 8
							&& GameCanvas.tileAt(aheadCol + offsetX, row + offsetY - 3) == 8) {
						onLadderTop = true;
					} else {
						onLadderTop = false;
					}

					if (GameCanvas.tileAt(aheadCol + offsetX, row + offsetY - 6) == 8) {
						onLedge = false;
					} else {
						onLedge = true;
					}
				}

				// Without a ledge the landing is one row higher.
				if (!onLedge) {
					row--;
				}

				// Lands at the matched column on the tile boundary, 1 px above the row.
				posX = col + offsetX << 12;
				posY = (row + offsetY << 12) - 256;
				flags &= -131073;

				// Higher landings go to hanging state 10 when the cells match, otherwise the hero
				// drops to falling state 4 at row level.
				if (offsetY != 0) {
					if (GameCanvas.tileAt(aheadCol + offsetX - 1, row + offsetY - 3) == 6
							|| (flags & 1) == 0) {
						if (GameCanvas.tileAt(aheadCol + offsetX, row + offsetY - 5) == 6 || (flags & 1) != 0) {
							state = 10;

							if (onLadderTop) {
								setSequence(61 + ((flags & 1) != 0 ? 0 : 1));
							} else {
								setSequence(13);
							}

							data[22] = 0;
							return;
						}
					}

					// The two offsetY terms cancel, so this is row << 12 less 1 px.
					posY = (row + offsetY - offsetY << 12) - 256;
					state = 4;
					return;
				}

				return;
			}
		}

		// Running jump: any wall at the feet or one row up ahead, or at the feet on the hero's
		// columns, stops it.
		boolean wallAhead = isSolidCell(GameCanvas.tileAt(aheadCol, row));
		boolean wallAheadAbove = isSolidCell(GameCanvas.tileAt(aheadCol, row - 1));

		if (!wallAhead && !wallAheadAbove) {
			boolean wallHere = isSolidCell(GameCanvas.tileAt(col, row));
			boolean wallBehind = isSolidCell(GameCanvas.tileAt(col - 1, row));

			if (!wallHere && !wallBehind) {
				// Sequence 8 checks on frame 1 for floor under the leading foot (15 px ahead, or 1
				// px when facing left); a gap starts a fall.
				if (seq == 8) {
					if (frame == 1) {
						int checkCol;

						if ((flags & 1) == 0) {
							checkCol = posX + 3840 >> 12;
						} else {
							checkCol = posX + 256 >> 12;
						}

						int checkRow = posY >> 12;
						boolean floorRight = isFloorCell(GameCanvas.tileAt(checkCol, checkRow + 1));
						boolean floorLeft = isFloorCell(GameCanvas.tileAt(checkCol - 1, checkRow + 1));

						if (!floorRight || !floorLeft) {
							data[4] = 0;
							state = 4;
							// 0xfdfdffff clears both the root-motion bit 0x2000000 and crouch bit
							// 0x20000.
							flags &= 0xfdfdffff;
							data[22] = 0;
							return;
						}
					}

					if (isSequenceDone()) {
						state = 1;
						data[22] = 0;
						return;
					}
				} else if (seq == 49) {
					// Sequence 49 always ends in a fall.
					if (isSequenceDone()) {
						data[4] = 0;
						state = 4;
						flags &= 0xfdfdffff;
						data[22] = 0;
						return;
					}
				} else if (isSequenceDone()) {
					// Other jumps step through substates 2 to 4 or 3.
					if (substate == 2) {
						substate = 4;
						return;
					}

					substate = 3;
				}

				return;
			}

			// Wall at the hero's own columns: land on the row 1 px up and play landing sequence
			// 17.
			posX = col << 12;
			posY = (row << 12) - 256;
			restart(17, 1);
			data[22] = 0;
			return;
		}

		// Wall ahead: snap to the tile and fall.
		posX = col << 12;
		data[22] = 0;
		state = 4;
		flags &= 0xfdfdffff;
	}

	/**
	 * When the ceiling two rows up is solid over either straddled column with the row just above
	 * free, the hero is moved two tiles back; frames 3 and 4 of sequence 6 are exempt.
	 */
	final void pushSideways() {
		int col = posX + 2048 >> 12;
		int row = posY >> 12;

		if (isSolidCell(GameCanvas.tileAt(col, row - 2)) && !isSolidCell(GameCanvas.tileAt(col, row - 1))) {
		} else if (isSolidCell(GameCanvas.tileAt(col - 1, row - 2)) && !(isSolidCell(GameCanvas.tileAt(col - 1, row - 1)))) {
		} else {
			return;
		}

		if ((sequence == 6) && (frame == 4 || frame == 3)) {
			return;
		}

		state = 1;

		if (((flags & 1) == 0)) {
			posX = col - 2 << 12;
		} else {
			posX = col + 2 << 12;
		}
	}

	/**
	 * Moves the hero 32 px ahead and 64 px up as a probe, looks for a non-boss active enemy within
	 * 32 px horizontally and 16 px vertically of it, and always puts the hero back before
	 * returning.
	 */
	private boolean tryDash(boolean flag) {
		if (((flags & 1) == 0)) {
			posX += 8192;
		} else {
			posX -= 8192;
		}

		posY -= 16384;

		// With flag set and no headroom at the probe spot, the crouch bit is left set.
		if (flag && !canStand(true)) {
			flags |= 131072;
		}

		for (int i = 0; i < GameCanvas.activeRoomCount - 1; i++) {
			byte room = GameCanvas.activeRooms[i];

			for (int j = 0; j < GameCanvas.roomListCounts[room]; j++) {
				GameObject obj = GameCanvas.roomLists[room][j];

				// Skips non-enemies, idle, dying or acting enemies, bosses and anything out of
				// range.
				if (obj.type != 19211 || obj.state == 0 || obj.state == 2 || obj.state == 3 || obj.data[10] == 4
						|| GameCanvas.abs(posX - obj.posX) >= 8192 || GameCanvas.abs(posY - obj.posY) >= 4096) {
					continue;
				}

				if (((flags & 1) == 0)) {
					posX -= 8192;
				} else {
					posX += 8192;
				}

				posY += 16384;
				// A hit enemy is placed 44 px ahead of the hero, turned away and thrown into
				// falling state 4 while the hero plays sequence 28 into state 10.
				obj.posX = posX + ((((flags & 1) == 0) ? 11264 : -11264));

				if (obj.isFacing(this)) {
					obj.flags ^= 1;
				}

				restart(28, 10);
				obj.startAction(11, 4, true);
				return true;
			}
		}

		if (((flags & 1) == 0)) {
			posX -= 8192;
		} else {
			posX += 8192;
		}

		posY += 16384;
		return false;
	}

	/**
	 * Pushes obj out of a 46 px wide column centred on this object when obj's centre x and
	 * vertical span overlap it.
	 */
	private boolean pushAside(GameObject obj, int range) {
		if (obj == null) {
			return false;
		}

		obj.getBounds();

		if (overlaps(posX - 6144 + 256, posX + 6144 - 256, bounds[1], bounds[3], obj.posX, obj.posX, obj.bounds[1], obj.bounds[3])) {
			// obj goes to 24 px on its own side; exact overlap is decided by obj's facing.
			if (obj.posX >= posX && (obj.posX != posX || ((obj.flags & 1) != 0))) {
				obj.posX = posX + 6144;
			} else {
				obj.posX = posX - 6144;
			}

			// An enemy loses root motion; the hero is re-grounded with update(false), and data[3]
			// is kept so the push does not count as a fall.
			if (obj.type == 19211) {
				obj.flags &= -33554433;
			} else if (obj.type == 18954) {
				int savedY = target.data[3];
				boolean flag = !obj.update(false);
				target.data[3] = savedY;

				if (flag) {
					// A pushed hero that was jumping is set down standing; other poses except the
					// climbs lose root motion.
					if (obj.state == 9) {
						obj.snapToFloor();
						obj.state = 1;
						obj.setSequence(0);
					} else if (obj.sequence != 41 && obj.sequence != 42 && obj.sequence != 43 && obj.sequence != 36 && obj.sequence != 37 && obj.sequence != 38 && obj.sequence != 14 && obj.sequence != 15) {
						obj.flags &= -33554433;
					}
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Draws at given screen coordinates using the same three sources as updateBounds.
	 */
	final void render(Graphics g, int x, int y) {
		if (sheet == null) {
			return;
		}

		if (subframe >= 0) {
			sheet.drawPart(g, sequence, frame, x, y, flags, 0, 0);
		} else if (sequence >= 0) {
			sheet.drawImage(g, sequence, x, y, flags);
		} else if (frame >= 0) {
			sheet.drawFrame(g, frame, x, y, flags, 0, 0);
		}
	}

	private void drawSelf(Graphics g) {
		if (sheet == null) {
			return;
		}

		// World to screen: add the camera offset in camera.posX and scale by 11/16. For example,
		// 25600 units (100 px) maps to 68 px. The view starts 22 px down the screen.
		int screenX = 0 + ((posX + camera.posX) * 11 >> 4 >> 8);
		int screenY = 22 + ((posY + camera.posY) * 11 >> 4 >> 8);

		// Boss health bar 35 px above the feet: a 10 px bar filled in proportion to health over
		// maxHealthFor(4).
		if (type == 19211 && data[10] == 4 && state != 2) {
			g.setClip(0, 22, 128, 108);
			g.setColor(16770048);
			g.drawRect(screenX - 6, screenY - 35, 11, 3);
			g.setColor(0);
			g.fillRect(screenX - 5, screenY - 34, 10, 2);
			g.setColor(16711680);
			g.fillRect(screenX - 5, screenY - 34, 10 * health / maxHealthFor(4), 2);
		}

		// The prompt is clipped lower while an item has focus.
		if (GameCanvas.focusItem != -1 && type == 1057) {
			g.setClip(0, 36, 128, 94);
		}

		if (subframe >= 0) {
			sheet.drawPart(g, sequence, frame, screenX, screenY, flags, 0, 0);
		} else if (sequence >= 0) {
			sheet.drawImage(g, sequence, screenX, screenY, flags);
		} else if (frame >= 0) {
			sheet.drawFrame(g, frame, screenX, screenY, flags, 0, 0);
		}
	}

	/**
	 * Draws a ground shadow below the object, unless hidden, carried or on a rope (state 16).
	 */
	private void drawShadow(Graphics g) {
		if ((flags & 8388608) != 0) {
			return;
		}

		if (GameCanvas.carrier != null || state == 16) {
			return;
		}

		int drawX = posX;
		int drawY = posY;

		// Some hero sequences move the shadow 16 px forward, and mid-animation frames place it 64
		// px lower.
		if (type == 18954 && (sequence == 28 || sequence == 15 || sequence == 14)) {
			if (sequence != 15 || frame != 0) {
				if (sequence != 14 || frame != 6) {
					if (((flags & 1) == 0)) {
						drawX += 4096;
					} else {
						drawX -= 4096;
					}
				}
			}

			if ((sequence == 15 || sequence == 14) && frame > 0 && frame < 6) {
				drawY = posY + 16384;
			}
		}

		int col = (drawX + 2048) >> 12;
		int row = (drawY >> 12) + 1;

		// Walks down from the row below the feet until a top edge is found in either straddled
		// column, stopping with no shadow on a -1 cell.
		do {
			int cell = GameCanvas.tileAt(col, row);

			if (cell == -1) {
				return;
			}

			int cellLeft = GameCanvas.tileAt(col - 1, row);

			if (cellLeft == -1) {
				return;
			}

			int cellAbove = GameCanvas.tileAt(col, row - 1);
			int cellLeftAbove = GameCanvas.tileAt(col - 1, row - 1);

			// An edge is a solid cell with the same column above free, or both columns solid.
			if ((isSolidCell(cell) && isSolidCell(cellLeft)) || (isSolidCell(cell) && !isSolidCell(cellLeft) && !isSolidCell(cellAbove))
					|| (!isSolidCell(cell) && isSolidCell(cellLeft) && !isSolidCell(cellLeftAbove))) {
				// groundY is 7 px into the found row; the smaller shadow frame 1 is used when that
				// is 14 px or more below the feet.
				int groundY = (row << 12) + 1792;
				boolean farFromGround = (groundY - posY) >= 3584;
				int shadowX = 0 + ((drawX + camera.posX) * 11 >> 4 >> 8);
				int shadowY = 22 + ((groundY + camera.posY) * 11 >> 4 >> 8);
				GameCanvas.spriteSet[3].drawFrame(g, farFromGround ? 1 : 0, shadowX, shadowY, 0, 0, 0);
				return;
			}

			row++;
		} while (true);
	}

	/**
	 * Skips hidden objects, then draws per type; types that break out of the switch are drawn by
	 * the plain drawSelf at the end.
	 */
	final void draw(Graphics g) {
		if ((flags & 0x800000) != 0) {
			return;
		}

		switch (type) {
		// Decals are drawn with the palette index from substate and the default restored.
		case 5:
			sheet.setPaletteIndex(substate - 1);
			drawSelf(g);
			sheet.setPaletteIndex(-1);
			return;

		case 7:
			// New shots stay hidden until their cooldown runs out.
			if (cooldown > 0) {
				return;
			}

			break;

		case 1027:
			if (!GameCanvas.hintsEnabled) {
				return;
			}

			// A hint sprite is drawn at its creation point, then execution falls through to the
			// zone return.
			if (substate == 1 && sheet != null) {
				int savedX = posX;
				posX = data[2];
				int savedY = posY;
				posY = data[3];
				drawSelf(g);
				posX = savedX;
				posY = savedY;
			}

		case 1025:
		case 1026:
			return;

		case 1028:
			if (!GameCanvas.hintsEnabled) {
				return;
			}

			sheet.setPaletteIndex(substate - 1);
			drawSelf(g);
			sheet.setPaletteIndex(-1);
			return;

		case 1030:
			drawSelf(g);
			return;

		case 1053:
			// A hazard at state 2 or above shows its active sequence.
			if (state >= 2) {
				setSequence(2);
			}

			drawSelf(g);
			return;

		case 1054: {
			// Rope links: cosDeg and sinDeg are used as 8-bit fixed point, so each link steps 9 px
			// along the angle.
			int stepY = (2304 * GameCanvas.cosDeg(data[1])) >> 8;
			int stepX = (2304 * GameCanvas.sinDeg(data[1])) >> 8;
			int linkX = ((posX + camera.posX) * 11 >> 4);
			int linkY = ((posY + camera.posY) * 11 >> 4);
			// Frame selection rounds (angle + 90) / 22.5. Example: angle 0 gives (23040 + 2880) /
			// 5760 = 4 and part 8 - 4 = 4; angle 45 gives part 2.
			int linkFrame = ((data[1] << 8) + 23040 + 2880) / 5760;

			for (int link = 0; link < data[0] - 1; link++) {
				sheet.drawPart(g, 8 - linkFrame, 0, linkX >> 8, 22 + (linkY >> 8), flags, 0, 0);
				// Links are 9 px apart. The cosine term bends later links back toward vertical.
				linkX = linkX + stepX - (stepX * GameCanvas.cosDeg((link - 1) * 180 / data[0]) >> 9);
				linkY += stepY;
			}

			// A hero on the rope pulls the last links to the hero's x less 1 px.
			if (state == 4 && target.state == 16) {
				linkX = ((target.posX + camera.posX) * 11 >> 4) - 256;
			}

			// Three more links hang straight down from the end.
			for (int i = 0; i < 3; i++) {
				sheet.drawPart(g, 4, 0, linkX >> 8, 22 + (linkY >> 8), flags, 0, 0);
				linkY += 2304;
			}

			break;
		}

		case 18954:
			drawShadow(g);
			// Hero and enemies are drawn 7 px lower and moved back after.
			posY += 1792;
			sheet.setPaletteIndex(-1);
			sheet.setPalette(0);
			drawSelf(g);

			// Overlay parts 50 and 51 accompany the first two frames of certain hero sequences.
			if ((sequence == 5 || sequence == 31) && frame < 2) {
				int screenX = 0 + ((posX + camera.posX) * 11 >> 4 >> 8);
				int screenY = 22 + ((posY + camera.posY) * 11 >> 4 >> 8);
				sheet.drawPart(g, 50, frame, screenX, screenY, 0, 0, 0);
			}

			if ((sequence == 53 || sequence == 52) && frame < 2) {
				int screenX = 0 + ((posX + camera.posX) * 11 >> 4 >> 8);
				int screenY = 22 + ((posY + camera.posY) * 11 >> 4 >> 8);
				sheet.drawPart(g, 51, frame, screenX, screenY, 0, 0, 0);
			}

			posY -= 1792;
			return;

		case 19211:
			// A dying enemy flickers, drawn only when abs(cooldown) % 4 is 0 or 1, which
			// alternates every two ticks.
			if (state != 2 || (GameCanvas.abs(cooldown) % 4) < 2 || GameCanvas.endState == 1) {
				drawShadow(g);
				posY += 1792;
				drawSelf(g);

				// Alert icon (part 22) advances one frame per draw and stops after frame 5.
				if (data[26] >= 0 && data[10] != 4) {
					int screenX = 0 + ((posX + camera.posX) * 11 >> 4 >> 8);
					int screenY = 22 + ((posY + camera.posY) * 11 >> 4 >> 8);
					sheet.drawPart(g, 22, data[26], screenX, screenY, flags, 0, 0);
					data[26]++;

					if (data[26] >= 6) {
						data[26] = -1;
					}
				}

				posY -= 1792;
			}

			return;

		default:
			break;
		}

		if (type != 1054) {
			drawSelf(g);
		}
	}

	/**
	 * Gives the box's content to the target: substate 4 restores health 100, substate 0 adds one
	 * to target.data[15].
	 */
	private void givePickup() {
		if (substate == 4) {
			target.health = 100;
			GameCanvas.hudFlags |= -65536;
		} else if (substate == 0) {
			target.data[15]++;
			GameCanvas.hudFlags |= -65536;
		}

		// Effect sequence is 2 + substate, with 3 for health content, and 1000 makes it a
		// one-shot.
		int ai[] = {
				2 + substate, 0, 1000
		};

		if (substate == 4) {
			ai[0] = 3;
		}

		new GameObject(9, 7, posX >> 8, posY >> 8, ai);
		// The box's own event data[0] with argument data[1] fires for every content kind.
		GameCanvas.applyEvent(data[0], data[1]);
		GameCanvas.playMusic(5);
	}

	/**
	 * A negative index means no sheet.
	 */
	private static Sprite spriteSheetFor(int i) {
		if (i < 0) {
			return null;
		}

		return GameCanvas.spriteSet[i];
	}

	/**
	 * When facing left, mask 4112 counts as forward, otherwise 8256; handleInput uses the opposite
	 * masks for back.
	 */
	private static boolean isForwardHeld(boolean facingLeft) {
		if (facingLeft) {
			if ((GameCanvas.keysHeld & 4112) != 0) {
				return true;
			}

			return false;
		}

		if ((GameCanvas.keysHeld & 8256) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * Edge-triggered back press for this object's facing; masks 4114 and 8264 add bits 2 and 8 to
	 * the held masks.
	 */
	private boolean backPressed() {
		if (((flags & 1) == 0)) {
			if ((GameCanvas.keyEdge & 4114) != 0) {
				return true;
			}

			return false;
		}

		if ((GameCanvas.keyEdge & 8264) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * Same edge test with the meaning swapped, relative to target's facing.
	 */
	private static boolean heroForwardPressed() {
		if (((target.flags & 1) != 0)) {
			if ((GameCanvas.keyEdge & 4114) != 0) {
				return true;
			}

			return false;
		}

		if ((GameCanvas.keyEdge & 8264) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * True when cell (x, y) is solid and the other three corner cells (x, y2), (x2, y) and (x2,
	 * y2) are all 6.
	 */
	private static boolean isWallBox(int x, int x2, int y, int y2) {
		if (!(isSolidCell(GameCanvas.tileAt(x, y))) || !(GameCanvas.tileAt(x, y2) == 6)) {
			return false;
		}

		if (GameCanvas.tileAt(x2, y) != 6 || GameCanvas.tileAt(x2, y2) != 6) {
			return false;
		}

		return true;
	}

	/**
	 * A wall box with the three cells below (x2, y) non-solid.
	 */
	static boolean isClearBox(int x, int x2, int y, int y2) {
		if (!GameObject.isWallBox(x, x2, y, y2)) {
			return false;
		}

		if (isSolidCell(GameCanvas.tileAt(x2, y + 1))) {
			return false;
		}

		if (isSolidCell(GameCanvas.tileAt(x2, y + 2))) {
			return false;
		}

		if (isSolidCell(GameCanvas.tileAt(x2, y + 3))) {
			return false;
		}

		return true;
	}

	/**
	 * Zone test for target: it enters when its bounds overlap [posX, data[0]] by [posY, data[1]]
	 * and leaves only when 16 px clear of them, so the zone does not toggle at the edge.
	 */
	private void updateTargetInZone() {
		if (target.health <= 0) {
			substate = 0;
			return;
		}

		int targetBounds[] = target.getBounds();
		int zoneRight = data[0];
		int zoneBottom = data[1];

		if (substate != 0) {
			if (targetBounds[0] > zoneRight + 4096 || targetBounds[2] < posX - 4096
					|| targetBounds[1] > zoneBottom + 4096 || targetBounds[3] < posY - 4096) {
				substate = 0;
				return;
			}
		} else if (targetBounds[0] <= zoneRight && targetBounds[2] >= posX
				&& targetBounds[1] <= zoneBottom && targetBounds[3] >= posY) {
			substate = 1;
		}
	}

	/**
	 * Steps one subframe; after the frame's duration it moves to the next frame, looping to 0.
	 */
	final void advanceFrame() {
		if (sheet == null) {
			return;
		}

		if (subframe < 0) {
			return;
		}

		// Frozen objects keep their frame.
		if ((flags & 0x20000000) != 0) {
			return;
		}

		int frameDuration;

		if ((frameDuration = sheet.getFrameDuration(sequence, frame)) == 0) {
			return;
		}

		// subframe counts ticks on the current frame; it resets to 0 when the duration is reached.
		subframe++;

		if (frameDuration > subframe) {
			return;
		}

		subframe = 0;
		frame++;

		// Zeroing the offsets at the loop keeps the motion of the finished cycle, so walk cycles
		// move forward across loops.
		if (frame >= sheet.animStarts[sequence + 1] - sheet.animStarts[sequence]) {
			frame = 0;
			frameOffsetX = 0;
			frameOffsetY = 0;
		}

		if ((flags & 33554432) != 0) {
			move();
		}
	}

	/**
	 * One update step: skipped entirely with flag 0x80000; otherwise cooldown ticks down, per-type
	 * logic runs, and types with bit 0x4000 in state 0 instead play a one-shot sequence until
	 * done.
	 */
	final void tick() {
		if ((flags & 0x80000) != 0) {
			return;
		}

		cooldown--;
		// Clears the wall revert bits; per-type code sets them again when wanted.
		flags &= -98305;

		if (type == 18954) {
			// Hero using a switch: frame 1 of sequence 18 activates the owner once.
			if (owner != null && owner.type == 1044
					&& sequence == 18 && frame == 1) {
				owner.onEvent(1);
				owner = null;
			}

			// While the camera is locked the hero is clamped to the locked area, 16 to 170 px
			// across and 16 to 141 px down from its offset.
			if (GameCanvas.cameraLock) {
				if (posX < 4096 - GameCanvas.camOffsetX) {
					posX = 4096 - GameCanvas.camOffsetX;
				}

				if (posX > 43520 - GameCanvas.camOffsetX) {
					posX = 43520 - GameCanvas.camOffsetX;
				}

				if (posY < 4096 - GameCanvas.camOffsetY) {
					posY = 4096 - GameCanvas.camOffsetY;
				}

				if (posY > 36096 - GameCanvas.camOffsetY) {
					posY = 36096 - GameCanvas.camOffsetY;
				}
			}
		}

		if ((type & 0x4000) == 0 || state != 0) {
			switch (type) {
			case 7: {
				// A shot that already hit the hero sets state 1 and is removed on the next tick.
				if (target.type == 18954 && state == 1) {
					GameCanvas.removeObject(this);
					break;
				}

				if (data[4] == 0 || data[4] == 7) {
					setSequence(0);
				}

				int startX = posX;
				int startY = posY;
				// Stores this tick's start position.
				data[5] = posX;
				data[6] = posY;

				// A shot leaving the near view is removed.
				if (!hasViewFlag(1)) {
					GameCanvas.removeObject(this);
					break;
				}

				// Velocity moves the shot, then acceleration changes velocity.
				posX += data[0];
				posY += data[1];
				data[0] += data[2];
				data[1] += data[3];
				int endX = posX;
				int endY = posY;
				GameObject collidedTarget = null;
				int shotType = data[4];
				// Hit box is 3 px either side of the shot; for kinds other than 1 it is stretched
				// back to the start position so a fast shot cannot skip past a target.
				bounds[0] = posX - 768;
				bounds[2] = posX + 768;
				bounds[1] = posY;
				bounds[3] = posY;

				if (shotType != 1) {
					if (endX > startX) {
						bounds[0] -= endX - startX;
					} else {
						bounds[2] += startX - endX;
					}

					if (endY > startY) {
						bounds[1] -= endY - startY;
					} else {
						bounds[3] += startY - endY;
					}
				}

				if (target.type == 18954) {
					for (int i = 0; i < GameCanvas.activeRoomCount; i++) {
						byte room = GameCanvas.activeRooms[i];

						for (int j = 0; j < GameCanvas.roomListCounts[room]; j++) {
							GameObject obj = GameCanvas.roomLists[room][j];

							// Candidate targets are the hero, live enemies, type-1047 objects not
							// shot by enemies and closed gates that are on or near screen; above
							// difficulty 0 enemy shots skip other enemies, and the shooter is
							// never a candidate.
							if ((GameCanvas.difficulty <= 0 || owner.type != 19211 || obj.type != 19211)
									&& (obj.type == 18954 || obj.type == 19211 || obj.type == 1047
											&& (obj.type != 1047 || owner == null || owner.type != 19211)
											|| obj.type == 1045 && obj.state == 0)
									&& (obj.type != 19211 || obj.state != 2 && obj.state != 11
											&& (obj.state != 8 || obj.isSequenceDone()) && obj.state != 3)
									&& (obj.type != 1047 || obj.state != 2 && obj.state != 1)
									&& (obj.type == 1045 || obj.hasViewFlag(4))
									&& (obj.type != 1045 || obj.hasViewFlag(1))
									&& obj != owner
									&& ((obj.flags & 1073741824) != 0 || obj.hasViewFlag(1))) {
								boolean struck = false;

								// Live objects ahead of the shooter in the shot's direction are
								// tested with their box narrowed to 16 px for hero and enemies.
								if (((obj.type & 256) == 0 && obj.type != 18954 || obj.type == 18954
										&& obj.health > 0 || (obj.type & 256) != 0
										&& obj.health > 0) && (owner == null
												|| ((flags & 1) == 0 ? obj.posX > owner.posX : obj.posX < owner.posX))) {
									int objBounds[] = obj.getBounds();

									if ((obj.type == 18954) || (obj.type == 19211)) {
										objBounds[0] = obj.posX - 2048;
										objBounds[2] = obj.posX + 2048;
									}

									if (intersects(bounds, objBounds)) {
										struck = true;
									}
								}

								// Among hits, the one nearest the start x wins.
								if (struck && (collidedTarget == null || GameCanvas.abs(startX - collidedTarget.posX) > GameCanvas.abs(startX - obj.posX))) {
									collidedTarget = obj;
								}
							}
						}
					}
				}

				if (collidedTarget != null) {
					// lastHitter is set only around hit(), so hit() can tell whether the shot
					// was the hero's.
					collidedTarget.lastHitter = this;

					// Damage by kind: enemy shot 10 as weapon 5, kind 0 deals 5 as weapon 7, kind
					// 1 deals 10 as weapon 4, kind 7 deals 10 as weapon 5.
					if (shotType == 1 && owner.type == 19211) {
						collidedTarget.hit(10, flags & 1, 5);
					} else if (shotType == 0) {
						collidedTarget.hit(5, flags & 1, 7);
					} else if (shotType == 1) {
						collidedTarget.hit(10, flags & 1, 4);
					} else if (shotType == 7) {
						collidedTarget.hit(10, flags & 1, 5);
					}

					collidedTarget.lastHitter = null;

					// A shot that hit the hero lingers one tick; others are removed now.
					if (collidedTarget.type == 18954) {
						state = 1;
						cooldown = -1;
						break;
					}

					GameCanvas.removeObject(this);
					break;
				}

				if (target.type == 18954) {
					int col = startX >> 12;
					int endCol = endX >> 12;
					// Then walls are traced tile by tile along the path at 7 px above the start,
					// one column past the end.
					int row = startY - 1792 >> 12;

					if (startX > endX) {
						endCol--;
					} else {
						endCol++;
					}

					while (col != endCol) {
						if (isSolidCell(tileAt(col, row))) {
							GameCanvas.removeObject(this);
							break;
						}

						if (startX > endX) {
							col--;
						} else {
							col++;
						}
					}
				}

				break;
			}

			case 9:
				switch (state) {
				case 0:
					if (isSequenceDone()) {
						// One-shot effects (substate 1) are removed when done; others go to state
						// 1 and are removed on the next tick.
						if (substate == 1) {
							state = 3;
							GameCanvas.removeObject(this);
						} else {
							state = 1;
						}
					}

					break;

				case 1:
					GameCanvas.removeObject(this);
					break;

				case 2:
					state = 0;
					break;

				default:
					break;
				}

				break;

			case 31:
				updatePlatform();
				break;

			// Zone triggers marked hint-only do nothing while hints are off.
			case 1025: {
				if (!GameCanvas.hintsEnabled && (flags & 0x100000) != 0) {
					break;
				}

				int oldSub = substate;
				updateTargetInZone();

				if (oldSub == 0 && substate == 1) {
					// Event 255 waits while an enemy is within 96 px of the target by resetting
					// health to 30.
					if (data[2] == 255 && ((enemyBehind != null && GameCanvas.abs(enemyBehind.posX - target.posX) < 24576)
							|| (enemyAhead != null && GameCanvas.abs(enemyAhead.posX - target.posX) < 24576))) {
						health = 30;
					}

					// health counts down once per entry before the event fires, and substate
					// returns to 0 so the next tick can enter again.
					if (health > 0) {
						health--;
						substate = 0;
					} else {
						if (data[2] != 0) {
							// lockTrigger points at this trigger only for the duration of its
							// event, and only if no other object holds it.
							if (data[2] == 248 && GameCanvas.lockTrigger == null) {
								GameCanvas.lockTrigger = this;
							}

							GameCanvas.applyEvent(data[2], data[3]);

							if (GameCanvas.lockTrigger == this) {
								GameCanvas.lockTrigger = null;
							}
						}

						// data[4] set removes the zone after it fires.
						if (data[4] != 0) {
							GameCanvas.removeObject(this);
						}
					}
				}

				break;
			}

			// Checkpoints are not taken while the target is falling.
			case 1026: {
				if (target.state == 4) {
					break;
				}

				int oldSub = substate;
				updateTargetInZone();

				if (oldSub == 0 && substate == 1) {
					boolean facingLeft = false;

					// data[5] picks the saved facing: 0 and 1 take the target's facing, 2 and 3
					// face left, 4 and 5 face right.
					switch (data[5]) {
					case 0:
					case 1:
						facingLeft = (target.flags & 1) != 0;
						break;

					case 2:
					case 3:
						facingLeft = true;
						break;

					case 4:
					case 5:
						facingLeft = false;
						break;

					default:
						break;
					}

					// Any data[5] other than 0 removes the checkpoint after use.
					if (data[5] != 0) {
						GameCanvas.removeObject(this);
					}

					GameCanvas.saveCheckpoint(data[2], data[3], facingLeft, data[4]);
				}

				break;
			}

			case 1027: {
				if (!GameCanvas.hintsEnabled) {
					break;
				}

				int oldSub = substate;
				updateTargetInZone();

				// On entry the hint restarts its animation, focuses its item and starts the shared
				// timer.
				if (oldSub == 0 && substate == 1) {
					frame = 0;
					subframe = 0;

					if (data[4] >= 0) {
						GameCanvas.setFocusItem(data[4]);
					}

					// hintShownAt is shared. The first zone to show its hint stamps it, and after
					// 5000 ms any zone showing a hint hides it and removes itself.
					if (GameCanvas.hintShownAt == 0L) {
						GameCanvas.hintShownAt = System.currentTimeMillis();
					}
				} else if ((oldSub == 1 && substate == 0)
						|| (System.currentTimeMillis() - GameCanvas.hintShownAt >= 5000L && GameCanvas.hintShownAt != 0L)) {
					// Leaving or timing out hides the item and removes zones that had one; the
					// shared timer is cleared either way.
					if (data[4] >= 0) {
						GameCanvas.setFocusItem(-1);
						GameCanvas.removeObject(this);
					}

					GameCanvas.hintShownAt = 0L;
				}

				break;
			}

			case 1040: {
				if (state == 0) {
					// Touch content (substate 5) is collected and removed on contact.
					if (substate == 5 && intersects(target.getBounds(), bounds)) {
						givePickup();
						GameCanvas.removeObject(this);
					}
				} else if (state == 1) {
					// An opened box gives its content on frame 0, subframe 6, unless the target is
					// dying; then it stays open in state 4.
					if (frame == 0 && subframe == 6
							&& target.sequence != 11 && target.state != 2) {
						givePickup();
					} else if (isSequenceDone()) {
						setSequence(4);
						sheet.getFrameRect(bounds, sequence,
								frame, posX, posY, flags,
								0, 0);
						state = 4;
					}
				}

				break;
			}

			case 1044: {
				// data[5] starts counting from -1 when the target first comes within 80 px and
				// keeps counting afterwards, capped at 5.
				if ((state == 1) && (target.owner != this) &&
						(GameCanvas.abs(posX - target.posX) < 20480) && (GameCanvas.abs(posY - target.posY) < 20480)
						&& data[5] == -1 || data[5] >= 0) {
					data[5]++;
				}

				if (data[5] > 5) {
					data[5] = 5;
				}

				if (state == 1) {
					if (data[0] == 0) {
						setSequence(6);
					}
				} else if (state == 2) {
					if (data[0] == 0) {
						setSequence(7);
					}
				} else if (state == 0 && isSequenceDone()) {
					// A finished activation (state 0) goes to state 2 and fires its events:
					// data[2] above 100 directly, 0 to 99 as event 251 when a puzzle row count
					// exists, then data[1].
					state = 2;

					if (data[2] > 100) {
						GameCanvas.applyEvent(data[2], 0);
					} else {
						if ((data[2] < 100) && (data[2] >= 0) && (data[4] > 0)) {
							GameCanvas.applyEvent(251, data[2]);
						}
					}

					if (data[0] == 0) {
						GameCanvas.applyEvent(data[1], 1);
					} else {
						GameCanvas.applyEvent(data[1], data[0]);
					}
				}

				// The focus item is cleared after cooldown once the flag in data[8] is set.
				if (cooldown <= 0 && GameCanvas.focusItem < -1 && data[8] == 1) {
					GameCanvas.setFocusItem(-1);
					data[8] = 0;
				}

				break;
			}

			case 1045: {
				// Unless open (state 4), the gate pushes the target and every visible enemy aside.
				if (state != 4) {
					pushAside(target, 6144);

					for (int i = 0; i < GameCanvas.activeRoomCount - 1; i++) {
						byte room = GameCanvas.activeRooms[i];

						for (int j = 0; j < GameCanvas.roomListCounts[room]; j++) {
							GameObject pushed = GameCanvas.roomLists[room][j];

							if (pushed.type == 19211 && pushed.hasViewFlag(1)) {
								pushAside(pushed, 6144);
							}
						}
					}
				}

				if (state == 0) {
					setSequence(3);
				} else if (state == 4) {
					setSequence(5);
				} else {
					// State 3 plays opening into 4 and state 5 plays closing into 0, and both stop
					// the forced bounds refresh.
					if (state == 3) {
						setSequence(4);

						if (isSequenceDone()) {
							state = 4;
							flags &= -1073741825;
						}
					} else if (state == 5) {
						setSequence(5);

						if (isSequenceDone()) {
							state = 0;
							flags &= -1073741825;
						}
					}
				}

				break;
			}

			case 1047:
				if (state == 1) {
					if (cooldown > 0) {
						break;
					} else {
						hit(999, 0, 5);
					}
				} else if (state == 2 && isSequenceDone()) {
					GameCanvas.removeObject(this);

					if (this == GameCanvas.lockTrigger) {
						GameCanvas.lockTrigger = null;
					}
				}

				break;

			case 1053: {
				// Runs only when enabled and with cooldown below zero; onEvent sets both.
				if (data[5] != 1 || cooldown >= 0) {
					break;
				}

				// Phase cycle: idle data[3], warning 5, active data[2], cooldown 5 ticks, shifted
				// by data[1]. Example: 10 and 20 with offset 0 give idle 0 to 9, warning 10 to 14,
				// active 15 to 34 and cooldown 35 to 39 in a 40-tick period.
				if (data[3] >= 0 && data[2] >= 0) {
					int idleEnd = data[3];
					int warnEnd = idleEnd + 5;
					int activeEnd = warnEnd + data[2];
					int period = activeEnd + 5;
					int phase = (GameCanvas.stepCounter + data[1]) % period;

					if (phase < idleEnd) {
						state = 0;
					} else if (phase < warnEnd) {
						state = 1;

						if (warnBeep && phase == warnEnd - 1) {
							GameCanvas.playMusic(7);
						}
					} else if (phase < activeEnd) {
						state = 2;
					} else {
						state = 3;
					}
				}

				setSequence(state);
				// Hit box from 15 px to 1 px left of the origin and 1 px above to 10 px below.
				eventBox[2] = posX - 256;
				eventBox[1] = posY - 256;
				eventBox[0] = posX - 3840;
				eventBox[3] = posY + 2560;

				// States 2 and 3 hit every other-typed object in the box and the target for 20,
				// turning each toward the hazard.
				if (state >= 2) {
					for (int i = 0; i < GameCanvas.activeRoomCount - 1; i++) {
						byte room = GameCanvas.activeRooms[i];

						for (int j = 0; j < GameCanvas.roomListCounts[room]; j++) {
							GameObject victim = GameCanvas.roomLists[room][j];

							if (victim.type != type && intersects(eventBox, victim.getBounds())) {
								victim.hit(20, victim.posX < posX ? 1 : 0, 1);
							}
						}
					}

					if (intersects(eventBox, target.getBounds())) {
						target.hit(20, target.posX < posX ? 1 : 0, 1);
					}
				}

				break;
			}

			case 1054: {
				// When nobody is on the rope, it rests in state 3 at angle 0 and swings otherwise.
				if (target.state != 16) {
					if (data[1] == 0) {
						state = 3;
					} else {
						state = 0;
					}
				}

				// Swing moves 5 per tick between -data[4] and +data[4], reversing at each end.
				if (state != 3) {
					if (reversing) {
						if (data[1] < data[4]) {
							data[1] += 5;
						} else {
							reversing = false;
						}
					} else if (data[1] > -data[4]) {
						data[1] -= 5;
					} else {
						reversing = true;
					}
				}

				// Near zero the rope snaps to rest.
				if (state == 0 || state == 3) {
					if (data[1] < 5) {
						data[1] = 0;
						state = 3;
					}

					// A falling or jumping target can be caught; it is raised 11 px for the test
					// and put back after.
					if (target.state == 4 || target.state == 9) {
						int grabLink;
						target.posY -= 2816;

						if (target.posY < posY) {
							grabLink = -1;
						} else {
							// reach is the rope's full length; targets above the pivot or outside
							// its reach cannot be caught.
							int reach = 2304 * data[0];

							if (target.posX > posX + reach) {
								grabLink = -1;
							} else if (target.posX < posX - reach) {
								grabLink = -1;
							} else if (target.posY > posY + reach + 16384) {
								grabLink = -1;
							} else {
								// The catch box spans from the pivot to the rope end at the
								// current angle, 4 px wide around it.
								int targetBounds[] = target.getBounds();
								int ropeLength = 2304 * data[3];
								int ropeAngle = data[1];
								int ropeX = (ropeLength * GameCanvas.sinDeg(ropeAngle)) >> 8;
								int ropeY = (ropeLength * GameCanvas.cosDeg(ropeAngle)) >> 8;

								if (ropeX > 0) {
									bounds[0] = posX - 1024;
									bounds[2] = (posX + ropeX) + 1024;
								} else {
									bounds[0] = (posX + ropeX) - 1024;
									bounds[2] = posX + 4;
								}

								bounds[1] = posY;
								bounds[3] = ((posY + ropeY) + reach) - ropeLength;

								if (!intersects(targetBounds, bounds)) {
									grabLink = -1;
								} else {
									int linkIndex;

									// Link index below the pivot, clamped and rounded down to an
									// even number.
									if ((linkIndex = (target.posY - posY - 6144) / 2304) < 0) {
										linkIndex = 0;
									}

									if (linkIndex > data[0] - 2) {
										linkIndex = data[0] - 2;
									}

									grabLink = linkIndex < 0 ? -1 : linkIndex & 0xfffe;
								}
							}
						}

						target.posY += 2816;

						// Swing direction turns toward the target's side.
						if ((posX >> 12) != (target.posX >> 12)) {
							reversing = (posX >> 12) > (target.posX >> 12);
						}

						if (grabLink >= 0) {
							// regrabBlocked stops an immediate re-grab after the hero lets go. It
							// clears once the hero is out of reach.
							if (!regrabBlocked) {
								data[3] = data[0];
								target.state = 16;
								target.setSequence(63);
								state = 4;
							}
						} else {
							regrabBlocked = false;
						}
					}
				}

				// While carried, the target hangs at the rope end, raised by its own bounds
				// height.
				if (state == 4 && target.state == 16) {
					int ropeLength = data[3] * 2304;
					int angle = data[1];
					int offsetX = (ropeLength * GameCanvas.sinDeg(angle)) >> 8;
					int offsetY = (ropeLength * GameCanvas.cosDeg(angle)) >> 8;
					target.posX = posX + offsetX;
					target.posY = (posY + offsetY) + (target.bounds[3] - target.bounds[1]);
				}

				// Forward or up jumps off; down drops to standing. Both block an immediate
				// re-grab.
				if (target.state == 16) {
					if (heroForwardPressed() || (GameCanvas.keysHeld & 1028) != 0) {
						regrabBlocked = true;
						target.startClimbOrJump();
						state = 0;
					}

					if ((GameCanvas.keysHeld & 2304) != 0) {
						regrabBlocked = true;
						target.state = 1;
						state = 0;
					}
				}

				break;
			}

			case 17420: {
				// State 3 spawns one enemy when spawns remain and the last one is gone or dying:
				// it uses the spawner's own data as params, starts the respawn delay and links
				// both ways.
				if (state == 3) {
					if (health > 0 && (owner == null || owner.state == 2)) {
						extendCameraLock();

						if ((owner != null) && owner.state == 2) {
							owner.die(true);
						}

						cooldown = data[10] % 1000;

						// Bit 0 of data[4] picks the spawn x from data[1] or data[0].
						if ((data[4] & 1) != 0) {
							owner = GameCanvas.createObject(19211, 1, data[1], posY >> 8, data);
						} else {
							owner = GameCanvas.createObject(19211, 1, data[0], posY >> 8, data);
						}

						if (data[5] == 4) {
							owner.sheet = spriteSheetFor(11);
						}

						owner.owner = this;
						// Cooldown 6 sends the new enemy straight to attack if it sees the target.
						owner.cooldown = 6;

						// The time limit starts with the first spawn.
						if (data[12] == 0 && data[11] > 0) {
							data[12] = data[11];
						}

						health--;
					}
				} else if (state == 1) {
					// State 1 waits for the respawn delay and a free slot, then replays the spawn
					// one-shot into state 3.
					setSequence(data[5] == 4 ? 0 : 25);

					if (health > 0) {
						if (cooldown < 0 && health < data[9] &&
								(owner == null || owner.state == 2)) {
							extendCameraLock();
							restart(data[5] == 4 ? 6 : 24, 3);
						}

						// The time limit counts down and ends the spawner at 1.
						if (data[12] > 1) {
							data[12]--;
						} else if (data[12] == 1) {
							health = 0;
						}
					}
				}

				break;
			}

			case 18954:
				updateHero();
				break;

			case 19211: {
				updateBehavior();

				// An enemy found inside a wall goes back to its last stable position; without
				// floor there, it falls.
				if (state != 8 && state != 4 && !canStand(true)) {
					posX = data[1];
					posY = data[2];
					flags |= 0x40000000;
					int enemyCol = (posX + 2048) >> 12;
					int enemyRow = posY >> 12;

					if (isFloorCell(tileAt(enemyCol, enemyRow + 1)) && isFloorCell(tileAt(enemyCol - 1, enemyRow + 1))) {
						break;
					}

					state = 4;
					setSequence(4);
				}

				break;
			}

			default:
				break;
			}
		} else {
			// Hero sound cues on specific frames of one-shot sequences.
			if ((subframe == 0) && (type == 18954)) {
				if ((sequence == 28) && (frame == 3)) {
					GameCanvas.playMusic(6);
				}

				if (((sequence == 26) && (frame == 3)) || ((sequence == 25) && (frame == 2)) || ((sequence == 32) && (frame == 7))) {
					GameCanvas.playMusic(6);
				}

				if ((sequence == 27) && (frame == 3)) {
					GameCanvas.playMusic(6);
				}
			}

			// Climbing sequences keep only root motion; other one-shots also refresh bounds and
			// revert on walls.
			if (type == 18954) {
				if ((sequence == 41) || (sequence == 42) || (sequence == 43) || (sequence == 36) || (sequence == 37)
						|| (sequence == 38) || (sequence == 14) || (sequence == 15)) {
					flags |= 33554432;
				} else {
					flags |= 0xc2018000;
				}
			}

			if (type == 19211) {
				flags |= 0x2008000;
			}

			// The one-shot ends by moving to the stored state.
			if (isSequenceDone()) {
				state = substate;
				substate = 0;
			}
		}

		// Stable positions are saved when not falling, acting or in a one-shot, and for enemies
		// also during actions.
		if (((type == 18954) || (type == 19211)) && (state != 4) && (state != 0) && (state != 3)) {
			data[1] = posX;
			data[2] = posY;
		}

		if ((type == 19211) && (state == 3)) {
			data[1] = posX;
			data[2] = posY;
		}
	}

	/**
	 * Hero logic for one tick: update cooldowns, find neighbouring enemies, check death, then run
	 * the state.
	 */
	private void updateHero() {
		// The shot-streak counter only survives walking, running and shooting.
		if (state != 7 && state != 8 && state != 15) {
			data[21] = 0;
		}

		// The shared enemy cooldowns are counted down here, so they run only while the hero
		// updates.
		if (fireCooldown > 0) {
			fireCooldown--;
		}

		if (dashCooldown > 0) {
			dashCooldown--;
		}

		// Recomputed every tick: nearest 256-type active objects within 16 px vertically.
		// enemyBehind is the nearest at smaller x and enemyAhead at larger x, before the
		// swap.
		enemyBehind = null;
		enemyAhead = null;

		for (int i = 0; i < GameCanvas.activeRoomCount - 1; i++) {
			byte room = GameCanvas.activeRooms[i];

			for (int j = 0; j < GameCanvas.roomListCounts[room]; j++) {
				GameObject obj = GameCanvas.roomLists[room][j];

				if ((obj.type & 0x100) != 0 && (obj.flags & 0x800000) == 0 && obj.state != 3
						&& obj.state != 8 && obj.state != 2 && ((obj.flags & 0x40000000) != 0 || obj.hasViewFlag(1))
						&& obj.health > 0 && GameCanvas.abs(target.posY - obj.posY) <= 4096) {
					if (target.posX > obj.posX) {
						if (enemyBehind == null || enemyBehind.posX < obj.posX) {
							enemyBehind = obj;
						}
					} else if (enemyAhead == null || enemyAhead.posX > obj.posX) {
						enemyAhead = obj;
					}
				}
			}
		}

		// A gate between the hero and a neighbour hides that neighbour, within 20 px vertically.
		for (int i = 0; i < GameCanvas.gateCount; i++) {
			GameObject blocker = GameCanvas.gateObjects[i];

			if (enemyBehind != null && blocker.state != 4 && (blocker.posX - target.posX >> 8) * (blocker.posX - enemyBehind.posX >> 8) < 0
					&& target.posY > blocker.posY - 5120 && target.posY < blocker.posY + 5120) {
				enemyBehind = null;
			}

			if (enemyAhead != null && blocker.state != 4 && (blocker.posX - target.posX >> 8) * (blocker.posX - enemyAhead.posX >> 8) < 0
					&& target.posY > blocker.posY - 5120 && target.posY < blocker.posY + 5120) {
				enemyAhead = null;
			}
		}

		// A solid tile two rows above the hero between them also hides the neighbour.
		int heroCol = target.posX >> 12;
		int heroRow = target.posY >> 12;

		if (enemyBehind != null) {
			for (int col = enemyBehind.posX >> 12; col < heroCol; col++) {
				if (isSolidCell(GameCanvas.tileAt(col, heroRow - 2))) {
					enemyBehind = null;
					break;
				}
			}
		}

		if (enemyAhead != null) {
			int endCol = enemyAhead.posX >> 12;

			for (int col = heroCol; col < endCol; col++) {
				if (isSolidCell(GameCanvas.tileAt(col, heroRow - 2))) {
					enemyAhead = null;
					break;
				}
			}
		}

		// neighbours are kept as "in front" and "behind" relative to the facing direction
		if ((target.flags & 1) != 0) {
			GameObject swap = enemyBehind;
			enemyBehind = enemyAhead;
			enemyAhead = swap;
		}

		// The locked camera releases when neither neighbour belongs to a 17420 spawner and
		// cameraLockTimer has run out.
		if (GameCanvas.cameraLock && (enemyAhead == null || enemyAhead.owner == null || enemyAhead.owner.type != 17420)
				&& (enemyBehind == null || enemyBehind.owner == null || enemyBehind.owner.type != 17420) && GameCanvas.cameraLockTimer <= 0) {
			GameCanvas.cameraLock = false;
			GameCanvas.lockBarsState = 3;
		}

		// Root motion, bounds refresh and X revert on every tick.
		flags |= 0xc2008000;

		// Falling (or data[22] set) disables wall revert.
		if (state == 4 || data[22] == 1) {
			flags &= -98305;
		}

		// Hurt sequence 5: down crouches into sequence 2; nothing else runs until it ends.
		if (sequence == 5) {
			if (((GameCanvas.keysHeld & 0x900) != 0 || (GameCanvas.keyEdge & 0x900) != 0) && sequence == 5) {
				flags |= 0x20000;
				setSequence(2);
			}

			if (!isSequenceDone()) {
				return;
			}
		}

		// Zero health or falling below the map starts the death action unless already dying.
		if (state != 2 && state != 4 && sequence != 11 && sequence != 30 && (health <= 0 || (posY >> 12) - 3 >= GameCanvas.mapHeight)) {
			health = 0;
			startAction(11, 2, false);
		}

		switch (state) {
		case 1:
			// Standing: check ground, keep crouched without headroom, then handle input.
			if (update(true)) {
				if (data[25] == 1) {
					PlayerPhysics.resolveTileCollision(this);
				}

				break;
			}

			if ((flags & 0x20000) == 0 && !canStand(true)) {
				flags |= 0x20000;
			}

			if ((flags & 0x20000) == 0) {
				setSequence(0);
			} else {
				setSequence(2);
			}

			handleInput();
			break;

		// Dying: stays on the death sequence once grounded.
		case 2:
			if (!update(false)) {
				flags &= 0xdfffffff;
				setSequence(11);
			}

			break;

		// Action under gravity for the hero, with the same fall step as fallOffLedge.
		case 3: {
			flags |= 0x40000000;
			flags |= 0x8000;
			flags &= 0xdfffffff;
			setSequenceSafe(sequence);
			int col = posX + 2048 >> 12;
			int row = posY >> 12;

			if (isSolidFloorCell(tileAt(col, row + 1)) && isSolidFloorCell(tileAt(col - 1, row + 1))) {
				snapToFloor();
			} else {
				int dropStep = data[4];
				posY += dropStep + 256;
				dropStep += 512;

				if (dropStep > 3072) {
					dropStep = 3072;
				}

				data[4] = dropStep;

				// Falling out of the map during the action is fatal.
				if ((row = posY >> 12) - 3 >= GameCanvas.mapHeight) {
					health = 0;
					GameCanvas.hudFlags |= -65536;
					setSequence(11);
					state = 2;
					break;
				}

				int tileLeft = tileAt(col - 1, row);
				int tileRight = tileAt(col, row);
				boolean floorLeft = isFloorCell(tileLeft);
				boolean floorRight = isFloorCell(tileRight);

				// Landing ends the action at state substate if the fall was 5 tiles or less,
				// otherwise it kills.
				if (floorLeft && floorRight) {
					snapToFloor();
					int dropTiles = posY - data[3] >> 12;

					if (row - 3 < GameCanvas.mapHeight && dropTiles <= 5) {
						state = substate;
						break;
					}

					health = 0;
					GameCanvas.hudFlags |= -65536;
					setSequence(11);
					state = 2;
					break;
				}

				// With no health, touching floor ends in dying.
				if (health <= 0 && (floorLeft || floorRight)) {
					state = 2;
					break;
				}

				// Walls at the feet push the hero one column back.
				if (isSolidCell(tileLeft)) {
					col++;
					posX = col << 12;
				}

				if (isSolidCell(tileRight)) {
					col--;
					posX = col << 12;
				}

				// A fall of more than 96 px becomes a plain fall.
				if (posY - data[3] > 24576) {
					state = 4;
					break;
				}
			}

			// When the action ends, the hero returns to substate if grounded, else falls.
			if (isSequenceDone()) {
				if (isSolidFloorCell(tileAt(col, row + 1)) && isSolidFloorCell(tileAt(col - 1, row + 1))) {
					state = substate;
				} else {
					state = 4;
				}
			}

			break;
		}

		case 4:
			PlayerPhysics.resolveTileCollision(this);
			break;

		// Walking start: fire attacks, sequence 12 checks walls and edges, held forward goes to
		// run state 6.
		case 5:
			if ((GameCanvas.keyEdge & 0x4020) != 0) {
				heroAttack();
				break;
			}

			setSequence(data[11]);

			if (sequence == 12 && handleWall() || update(isSequenceDone())) {
				break;
			}

			if (sequence != 19 && isForwardHeld((flags & 1) != 0)) {
				state = 6;
				substate = 0;
				PlayerPhysics.stepMotion(this);
				break;
			}

			if (isSequenceDone()) {
				state = 1;
			}

			break;

		case 6:
			PlayerPhysics.stepMotion(this);
			break;

		// Walking with sequence 10: four ticks of held forward switch to running state 8.
		case 7:
			setSequence(10);

			if (!blockedAhead() && !update(isSequenceDone())) {
				if (isForwardHeld((flags & 1) != 0)) {
					data[21]++;

					if (data[21] >= 4) {
						state = 8;
					}
				} else {
					data[21] = 0;

					if (isSequenceDone()) {
						state = 1;
					}
				}
			}

			break;

		// Running continues until blocked, off an edge, or the sequence ends.
		case 8:
			setSequence(9);

			if (!blockedAhead() && !update(isSequenceDone()) && isSequenceDone()) {
				state = 1;
			}

			break;

		case 9:
			PlayerPhysics.selectAnimation(this);
			break;

		// Hanging: snap to the nearest tile boundary and reset the ground height.
		case 10: {
			posX = posX + 2048 & ~0xfff;
			int col = posX + 2048 >> 12;
			int row = posY >> 12;
			data[3] = posY;

			// Ladder cells ahead decide the hanging pose; without ladder above, the hero stands.
			if ((flags & 1) == 0) {
				if (GameCanvas.tileAt(col + 1, row - 1) == 8 && GameCanvas.tileAt(col + 1, row - 2) == 8) {
					onLadderTop = true;
				} else {
					onLadderTop = false;
				}
			} else {
				if (GameCanvas.tileAt(col - 2, row - 1) == 8 && tileAt(col - 2, row - 2) == 8) {
					onLadderTop = true;
				} else {
					onLadderTop = false;
				}
			}

			if (onLadderTop) {
				setSequence(61 + ((flags & 1) != 0 ? 0 : 1));
			} else {
				setSequence(13);
			}

			if ((flags & 1) == 0) {
				if (tileAt(col + 1, row - 3) != 8) {
					state = 1;
				}
			} else if (tileAt(col - 2, row - 3) != 8 && onLedge) {
				state = 1;
			}

			// Mask 0xb80 lets go.
			if ((GameCanvas.keyEdge & 0xb80) != 0) {
				state = 1;
				break;
			}

			// Without up or forward: fire tries a dash, back turns on a ladder top.
			if ((GameCanvas.keyEdge & 0x404) == 0 && !heroForwardPressed()) {
				if ((GameCanvas.keyEdge & 0x4020) != 0) {
					tryDash(false);
					break;
				}

				if (backPressed() && onLadderTop) {
					flags ^= 1;
					jumpQueued = true;
					startClimbOrJump();
				}

				break;
			}

			// With up or forward, the row five or six up decides whether to climb on or pull up.
			if ((flags & 1) == 0) {
				if (tileAt(col + 1, row - 6) == 8) {
					onLedge = false;
				} else {
					onLedge = true;
				}
			} else if (tileAt(col - 2, row - 5) == 8) {
				onLedge = false;
			} else {
				onLedge = true;
			}

			if (!onLedge) {
				posX = posX + 2048 & ~0xfff;
				startClimbOrJump();
				break;
			}

			// Pull up through tryDash; if no enemy is there, play sequence 14 into standing.
			if (!tryDash(true)) {
				restart(14, 1);
			}

			break;
		}

		case 15: {
			boolean crouching = (flags & 0x20000) != 0;

			if (!handleInput()) {
				// An armed shot (data[24] = 1) picks its pose: crouched 54, standing 46 or 3
				// depending on data[5].
				if (data[24] == 1) {
					int shootSeq;

					if (data[5] == 2) {
						if (crouching && canStand(true)) {
							shootSeq = 54;
						} else if (crouching) {
							shootSeq = 54;
						} else {
							shootSeq = 46;
						}
					} else if (crouching && canStand(true)) {
						shootSeq = 54;
					} else if (crouching) {
						shootSeq = 54;
					} else {
						shootSeq = 3;
					}

					setSequence(shootSeq);

					// The shot spawns on the first subframe of the pose.
					if (frame == 0 && subframe == 0
							&& ((!crouching || canStand(false)) && (crouching || canStand(true)))) {
						GameCanvas.playMusic(4);
						// Muzzle at 18 px (crouched) or 31 px (standing) above the feet.
						int shotY = posY >> 8;

						if (crouching) {
							shotY -= 18;
						} else {
							shotY -= 31;
						}

						// Muzzle x as the code places it: +12 px when facing left and -12 px
						// otherwise.
						int shotX = (posX >> 8) + ((flags & 1) != 0 ? 12 : -12);
						int spawnX;

						// move the spawn point out of any wall the muzzle is inside
						if ((flags & 1) == 0) {
							int col;

							for (col = shotX >> 4; isSolidCell(tileAt(col, shotY >> 4)); col++) {
							}

							spawnX = (col << 4) + 1;
						} else {
							shotX += 3;
							int col;

							for (col = shotX >> 4; isSolidCell(tileAt(col, shotY >> 4)); col--) {
							}

							spawnX = (col << 4) + 15;
						}

						// Hero shots move 36 px per tick and are shot kind 0.
						int[] shotParams = {(flags & 1) != 0 ? -9216 : 9216, 0, 0, 0, 0, 0, 0 };
						shotParams[4] = 0;
						GameObject shot = GameCanvas.createObject(7, 6, spawnX, shotY, shotParams);
						data[24] = 0;
						GameCanvas.hits++;
						shot.flags |= flags & 1;
						shot.owner = this;
						shot.tick();
					}
				} else {
					state = 1;
				}
			}

			break;
		}

		// On the rope, back turns the hero around.
		case 16:
			if (backPressed()) {
				flags ^= 1;
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Lets the target ride this platform. It returns true when the target becomes or stays carried
	 * here, which also sets GameCanvas.carrier.
	 */
	private boolean tryCarryPlayer() {
		if (skipNextCarry) {
			skipNextCarry = false;
			return false;
		}

		getBounds();

		// A target landing (sequence 16 or 8) from above onto the platform is first checked for
		// fall damage, then placed 1 px above its top.
		if (target.data[25] == 0 && (target.sequence == 16 || target.sequence == 8)
				&& intersects(getBounds(), target.getBounds()) && target.posY < posY) {
			target.checkDamage();
			target.posY = bounds[1] - 256;
			target.data[25] = 1;
			GameCanvas.carrier = this;
			return true;
		}

		// A walking or running target within 3 px above the top is taken on; if another platform
		// already carries it, this one wins only if its farthest edge is nearer to the target's x.
		if ((target.state != 5 && target.state != 6 && target.sequence != 5
				&& target.sequence != 34 && target.state != 7 && target.state != 8)
				|| !overlapsX(getBounds(), target.getBounds()) || GameCanvas.abs(bounds[1] - target.posY) >= 768
				|| target.posY >= posY
				|| target.data[25] != 0 && farEdgeDistance(bounds[0], bounds[2], target.posX) >= farEdgeDistance(GameCanvas.carrier.bounds[0], GameCanvas.carrier.bounds[2], target.posX)) {
			return false;
		}

		target.posY = bounds[1] - 256;
		target.data[25] = 1;
		GameCanvas.carrier = this;
		return true;
	}

	/**
	 * Inclusive horizontal overlap.
	 */
	private static boolean overlapsX(int bounds[], int bounds2[]) {
		if (bounds[0] <= bounds2[2] && bounds[2] >= bounds2[0]) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the larger of the two distances from x to the edges x1 and x2.
	 */
	private static int farEdgeDistance(int x1, int x2, int x) {
		return GameCanvas.larger(GameCanvas.abs(x1 - x), GameCanvas.abs(x2 - x));
	}

	/**
	 * Absolute value with 0 mapped to 1, so the division in updatePlatform gives 0 for no distance
	 * instead of failing. Example: -37 gives 37 and 0 gives 1.
	 */
	private static int absOrOne(int value) {
		if (value == 0) {
			return 1;
		} else if (value > 0) {
			return value;
		}

		return -value;
	}

	/**
	 * Platform update: moving platforms travel and carry; fixed crumbling ones collapse and
	 * respawn.
	 */
	private void updatePlatform() {
		// Wide platforms only run their idle state.
		if (isWide && state != 0) {
			return;
		}

		switch (state) {
		case 0:
			if (isMoving) {
				// A platform moves if set to run (data[5] == 1), or when triggered and not on its
				// return leg.
				if ((data[5] == 1)
						|| ((data[5] == 0) && (triggered) && (!returning))) {
					// Non-crumbling platforms go back to the travel pose when the stop pose ends;
					// crumbling ones step through 0, 1 and 4 and are removed.
					if ((sequence == (isWide ? 3 : 1)) && (isSequenceDone()) && !crumbles) {
						setSequence(isWide ? 2 : 0);
					}

					if (crumbles && isSequenceDone() && !isWide) {
						switch (sequence) {
						case 0:
							setSequence(1);
							break;

						case 1:
							setSequence(4);
							break;

						case 4:
							GameCanvas.removeObject(this);
							break;

						default:
							break;
						}
					}

					if (data[6] < 0) {
						int xDist;
						int yDist;

						if (returning) {
							xDist = data[1] - (posX >> 8);
							yDist = data[2] - (posY >> 8);
						} else {
							xDist = data[3] - (posX >> 8);
							yDist = data[4] - (posY >> 8);
						}

						// Within 4 px on both axes it arrives: pause and reverse.
						if ((absOrOne(xDist) <= 4) && (absOrOne(yDist) <= 4)) {
							data[6] = 15;
							returning = !returning;
						}

						// Each axis moves 4 px toward the goal, or 0 when already there. Example:
						// xDist -37 gives -37 * 4 / 37 = -4 px.
						posX += (xDist * 4 / absOrOne(xDist)) << 8;
						posY += (yDist * 4 / absOrOne(yDist)) << 8;
						tryCarryPlayer();

						// The rider moves with the platform, and its ground height is reset so the
						// ride is not counted as a fall.
						if (target.data[25] == 1 && GameCanvas.carrier == this) {
							target.posX += (xDist * 4 / absOrOne(xDist)) << 8;
							target.posY += (yDist * 4 / absOrOne(yDist)) << 8;
							target.data[3] = target.posY;
							return;
						}

						break;
					}

					// The pause counts from 15 to -1, with the stop pose at the start.
					if (data[6] == 15 && !crumbles) {
						setSequence(isWide ? 3 : 1);
					}

					data[6]--;
					tryCarryPlayer();
					return;
				}

				// An idle platform that is carrying or takes on the target starts running.
				if (GameCanvas.carrier == this) {
					data[5] = 1;
					return;
				}

				if (tryCarryPlayer()) {
					data[5] = 1;
					GameCanvas.carrier = this;
					setSequence(isWide ? 3 : 1);
					return;
				}

				break;
			}

			// Fixed crumbling: contact starts collapse state 3.
			if (intersects(bounds, target.bounds)) {
				data[0]++;

				if (data[0] > 0) {
					setSequence(isWide ? 3 : 1);
					state = 3;
					return;
				}
			}

			break;

		// After collapse, the sequence goes to 4.
		case 3:
			if (isSequenceDone() && crumbles) {
				setSequence(4);
				state = 4;
				return;
			}

			break;

		case 4:
			if (!isSequenceDone()) {
				// Late in collapse the tiles unblock and bounds are zeroed.
				if (frame > 11) {
					for (int offset = -1; offset < 2; offset++) {
						GameCanvas.setTileBlocked((posX >> 12) + offset, posY >> 12, false);
					}

					for (int index = 0; index < 4; index++) {
						bounds[index] = 0;
					}
				}

				break;
			}

			// Without respawn it is removed; otherwise it hides for 40 ticks.
			if (!respawns) {
				GameCanvas.removeObject(this);
				return;
			}

			flags |= 8388608;
			state = 5;
			return;

		case 5:
			data[0]++;

			if (data[0] > 40) {
				flags &= -8388609;
				state = 0;
				setSequence(0);
				data[0] = 0;

				for (int offset = -1; offset < 2; offset++) {
					GameCanvas.setTileBlocked((posX >> 12) + offset, posY >> 12, true);
				}

				break;
			}

			// From tick 31 the platform blinks by toggling its hidden bit every tick.
			if (data[0] > 30) {
				setSequence(0);
				flags ^= 8388608;
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Applies a hit. facingLeft 0 turns the victim to face left and 1 to face right, so callers
	 * pass the side of the source. weaponType picks the reaction.
	 */
	private void hit(int damage, int facingLeft, int weaponType) {
		switch (type) {
		case 1047:
			return;

		// A hazard that is hit is switched off.
		case 1053:
			onEvent(0);
			break;

		case 18954:
			flags &= -536870913;

			if (health <= 0 || state == 2) {
				return;
			}

			// During poses 5, 31 and 34 hits do nothing.
			if (sequence == 5 || sequence == 31 || sequence == 34) {
				break;
			}

			if (GameCanvas.invulnerable) {
				return;
			}

			// konamiHit ignores damage.
			if (!GameCanvas.konamiHit) {
				health -= damage;
			}

			if (damage > 0) {
				GameCanvas.hudFlags |= -65536;
			}

			if (damage > 0) {
				GameCanvas.playMusic(3);
			}

			// A fatal hit turns the hero and plays 11, or 30 for weapon 4 or 5, unless already in
			// an action or falling.
			if (health <= 0) {
				if (state == 3 || state == 4) {
					return;
				}

				if ((facingLeft & 1) == 0) {
					flags |= 1;
				} else {
					flags &= -2;
				}

				if (weaponType != 5 && weaponType != 4) {
					startAction(11, 2, false);
					return;
				}

				startAction(30, 2, true);
				return;
			}

			// Reaction poses cannot be interrupted by a new hit.
			boolean canStandHit = true;

			if (sequence == 25 || sequence == 26 || sequence == 27
					|| sequence == 31 || sequence == 30 || state == 4) {
				canStandHit = false;
			}

			if (!canStandHit) {
				return;
			}

			if ((facingLeft & 1) == 0) {
				flags |= 1;
			} else {
				flags &= -2;
			}

			flags |= 32768;

			// Weapons 1, 3 and 8 knock back with 34, 5 with 31, 4 with 5; any other kind flinches
			// with 5 while standing.
			if (weaponType == 3) {
				startAction(34, 1, true);
				return;
			}

			if (weaponType == 1) {
				startAction(34, 1, true);
				return;
			}

			if (weaponType == 5) {
				startAction(31, 1, true);
				return;
			}

			if (weaponType == 4) {
				int yBeforeSnap = posY;
				snapToFloor();

				// Weapon 4 turns into a fall when ground is 48 px or more below.
				if (posY - yBeforeSnap >= 12288) {
					posY = yBeforeSnap;
					state = 4;
					data[4] = 2048;
					return;
				}

				startAction(5, 1, true);
				return;
			}

			if (weaponType == 8) {
				startAction(34, 1, true);
				return;
			}

			if ((flags & 131072) == 0) {
				setSequence(5);
			}

			return;

		// Enemies ignore hits when dead, acting, or in the finisher pose.
		case 19211:
			if ((health <= 0) || state == 2 || (state == 8) || (state == 3)) {
				return;
			}

			GameCanvas.playMusic(6);

			// A boss below two thirds of max is set to three quarters instead of damaged, so only
			// the finisher sequence can finish it.
			if ((data[10] == 4) && (health < (maxHealthFor(4) << 1) / 3)) {
				health = (maxHealthFor(4) * 3) / 4;
			} else {
				health -= damage;
			}

			// Counts a hit when the hitting shot belongs to target.
			if ((lastHitter != null) && (lastHitter.owner == target)) {
				GameCanvas.coins++;
			}

			// The enemy turns toward the source.
			if ((facingLeft & 1) == 0) {
				flags |= 1;
			} else {
				flags &= -2;
			}

			// Death: most weapons play 23 into dying; weapon 9 uses one-shot 5, unknown kinds die
			// at once, and the spawner link is released.
			if (health <= 0) {
				if (weaponType == 5) {
					startAction(23, 2, false);
				} else if (weaponType == 1) {
					startAction(23, 2, false);
				} else if (weaponType == 7) {
					startAction(23, 2, false);
				} else if (weaponType == 4) {
					startAction(23, 2, false);
				} else if (weaponType == 9) {
					restart(5, 2);
				} else if (weaponType == 8) {
					startAction(23, 2, false);
				} else if (weaponType == 0) {
					startAction(23, 2, false);
				} else {
					state = 2;
				}

				flags |= 1073741824;

				if ((owner != null) && (owner.type == 17420)) {
					owner.owner = null;
				}
			} else if (weaponType == 8) {
				// Weapon 8 stuns for 51 ticks.
				data[12] = 51;
				state = 11;
				setSequence(0);
			} else {
				// Idle enemies and attacking bosses do not flinch.
				if ((state == 0) || ((state == 7) && (data[10] == 4))) {
					return;
				}

				// Otherwise flinch (21 when crouched) and resume the attack countdown or go to
				// alert.
				if ((flags & 131072) == 0) {
					setSequence(2);
				} else {
					setSequence(21);
				}

				if (state == 7) {
					substate = 0;
					data[12] = 1;
				} else {
					state = 6;
					data[12] = 1;
				}
			}

			return;

		default:
			break;
		}
	}

	/**
	 * Reacts to an event per type; eventType is 0 to stop or hide and other values to start.
	 */
	final void onEvent(int eventType) {
		switch (type) {
		// Event 0 arms a platform that only runs after a trigger.
		case 31:
			if (eventType == 0) {
				triggered = true;
			}

			break;

		// Event 0 hides the part; any other value shows it.
		case 1028:
			if (eventType == 0) {
				flags |= 0x800000;
				return;
			}

			flags &= ~0x800000;
			return;

		case 1044:
			// Event 100 completes the switch at once.
			if (eventType == 100) {
				setSequence(7);
				state = 0;
				data[5] = -2;
			} else if (eventType > 0) {
				// A puzzle row count opens puzzle 28 with this switch as its object.
				if (data[4] > 0) {
					GameCanvas.rowCount = data[4] - 1;
					GameCanvas.enterPuzzle(28);
					GameCanvas.puzzleObject = this;
				} else {
					// Without a puzzle, data[0] 0 plays the activation, 1 or more opens the
					// puzzle, and negative values fire the events directly.
					if (data[0] == 0) {
						data[5] = -2;
						setSequence(7);
						state = 0;

						if ((data[2] < 100) && (data[2] >= 0)) {
							GameCanvas.applyEvent(251, data[2]);
						}
					} else if (data[0] >= 1) {
						GameCanvas.enterPuzzle(28);
						GameCanvas.puzzleObject = this;
					} else {
						state = 2;

						if ((data[2] < 100) && (data[2] >= 0)) {
							GameCanvas.applyEvent(251, data[2]);
						} else {
							GameCanvas.applyEvent(data[2], 0);
						}

						GameCanvas.applyEvent(data[1], data[0]);
					}
				}
			} else {
				// Event 0 or below completes without firing events.
				data[5] = -2;

				if (data[0] == 0) {
					setSequence(7);
					state = 0;
				} else {
					state = 2;
				}
			}

			break;

		// Each event toggles the gate between opening and closing.
		case 1045:
			if (state == 0) {
				setSequence(4);
				state = 3;
				flags |= 1073741824;
			} else if (state == 4) {
				setSequence(5);
				state = 5;
				flags |= 1073741824;
			}

			break;

		// Enables or disables the hazard; cooldown -1 lets tick run at once.
		case 1053:
			data[5] = eventType;
			cooldown = -1;
			break;

		case 17420:
			// Event 0 ends the spawner.
			if (eventType == 0) {
				health = 0;
			} else {
				// Start on screen with spawns left fires event 248 with 10.
				if (hasViewFlag(4) && health > 0) {
					GameCanvas.applyEvent(248, 10);
				}

				// A time limit defers the first spawn by data[11] ticks; otherwise one spawns now.
				if (data[11] != 0) {
					state = 1;
					cooldown = data[11];
					health--;
				} else {
					if (((owner == null) || (owner.state == 2)) && (state == 1) && (health > 0)) {
						restart(data[5] == 4 ? 6 : 24, 3);
					}
				}
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Same test as isForwardHeld, exposed for callers outside this class.
	 */
	static boolean wantsRun(boolean flipped) {
		return isForwardHeld(flipped);
	}
}
