/*
 * Runs the moves of a grid puzzle game in a MIDlet: `grid` maps cells to object indices, `objects`
 * holds one state row per object, and two actors each steer one object through `actorData`.
 * `stepActor` takes an actor's requested step and either handles it itself (steps 0 and 2) or
 * hands it to `tryAdvance` (sideways steps 1 and 3) or `tryPush` (diagonal steps 4 and 5). These
 * build fixed-size candidate arrays in which -1 means empty, filter them with `pruneCandidates`
 * and `excludeCurrent`, and let the count from `countOccupied` pick a plain move, a push or a
 * chained push. Every accepted move goes through `moveObject`, which keeps `grid` and the object
 * row in step. Each accepted move then saves the old state code in slot 9, writes a new one to
 * slot 10, calls `openScreenFor` for actor 0 only, and passes the same code to
 * `setActorAnimation`.
 */
import com.siemens.mp.lcdui.KeyDispatcher;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

public class StackAttack4 extends MIDlet implements CommandListener,
		KeyDispatcher, ItemCommandListener {
	/**
	 * Each cell holds an object index or -1 when empty; the first index pairs with object slot 1
	 * and stays below `columnCount`, and the second pairs with object slot 2.
	 */
	int grid[][];
	/**
	 * Edge checks compare object slot 1 against 0 and `columnCount - 1` before a sideways move.
	 */
	int columnCount = 0;

	public GameLoopCanvas canvas;
	/**
	 * Row layout as used here: slot 0 type code, slots 1 and 2 the cell, 3 and 4 drawing offsets,
	 * 7 a saved type code, 9 a moved flag.
	 */
	int objects[][] = null;

	/**
	 * Two actor rows of 20 slots: 0 is the driven object's index, 9 the previous state code, 10
	 * the current one, 11 and 12 queued follow-up codes, 15 the facing; slots 1, 4 and 5 decide
	 * which pushes an actor may make.
	 */
	int[][] actorData = new int[2][20];
	/**
	 * `respawnActor` uses this as the bound for the second grid index while it scans for a free
	 * pair of cells.
	 */
	int coins = 0;

	/**
	 * Copies the cell's value into the target cell before clearing the source, so the target must
	 * be empty or its object already moved; this is why chained pushes move the farthest object
	 * first. No bounds check is made here, so callers test the edges. Example: an object at (2,3)
	 * with offsets (0,0) moved in direction 5 ends at (3,4) with offsets (8,8).
	 */
	private void moveObject(int objID, int direction) {
		int objects[][] = this.objects;
		int grid[][] = this.grid;
		objects[objID][9] = 1; // marks the object as moved
		// indices 1 and 2 hold the cell, 3 and 4 the drawing offset (8 per cell)
		switch (direction) {
		case 0:
			grid[objects[objID][1]][objects[objID][2] + 1] = grid[objects[objID][1]][objects[objID][2]];
			grid[objects[objID][1]][objects[objID][2]] = -1;
			objects[objID][2]++;
			objects[objID][4] = 8 + objects[objID][4];
			break;
		case 1:
			grid[objects[objID][1] + 1][objects[objID][2]] = grid[objects[objID][1]][objects[objID][2]];
			grid[objects[objID][1]][objects[objID][2]] = -1;
			objects[objID][1]++;
			objects[objID][3] = 8 + objects[objID][3];
			break;
		case 2:
			grid[objects[objID][1]][objects[objID][2] - 1] = grid[objects[objID][1]][objects[objID][2]];
			grid[objects[objID][1]][objects[objID][2]] = -1;
			objects[objID][2]--;
			objects[objID][4] = -8 + objects[objID][4];
			break;
		case 3:
			grid[objects[objID][1] - 1][objects[objID][2]] = grid[objects[objID][1]][objects[objID][2]];
			grid[objects[objID][1]][objects[objID][2]] = -1;
			objects[objID][1]--;
			objects[objID][3] = -8 + objects[objID][3];
			break;
		case 4:
			grid[objects[objID][1] - 1][objects[objID][2] + 1] = grid[objects[objID][1]][objects[objID][2]];
			grid[objects[objID][1]][objects[objID][2]] = -1;
			objects[objID][1]--;
			objects[objID][2]++;
			objects[objID][3] = -8 + objects[objID][3];
			objects[objID][4] = 8 + objects[objID][4];
			break;
		case 5:
			grid[objects[objID][1] + 1][objects[objID][2] + 1] = grid[objects[objID][1]][objects[objID][2]];
			grid[objects[objID][1]][objects[objID][2]] = -1;
			objects[objID][1]++;
			objects[objID][2]++;
			objects[objID][3] = 8 + objects[objID][3];
			objects[objID][4] = 8 + objects[objID][4];
			break;
		}
	}

	/**
	 * Routes one requested step of an actor by its code. Codes 0 and 2 are handled here, 1 and 3
	 * go to `tryAdvance`, and 4 and 5 go to `tryPush`.
	 */
	private void stepActor(int actorID, int step) {
		int[][] objects = this.objects;
		int[][] actorData = this.actorData;
		// no new step while the actor is still busy
		if (actorData[actorID][10] == 1 || actorData[actorID][11] == 1)
			return;
		int objID = actorData[actorID][0];
		switch (step) {
		case 0:
			// When `tryMove` returns false, the actor takes state 1 and nothing else happens this
			// step.
			if (!(tryMove(objID))) {
				actorData[actorID][9] = actorData[actorID][10];
				actorData[actorID][10] = 1;
				if (actorID == 0)
					openScreenFor(1);

				setActorAnimation(actorID, 1, actorData[actorID][15], true);
				return;
			}
			// An object already at second index 5 or more gets no further step 0.
			if (objects[objID][2] >= 5)
				return;
			{
				// Looks at the next cell along the second index. An object there of type 4 to 18
				// keeps its type in slot 7 and becomes type 19, and the actor itself stays put
				// this step.
				int objOnCoin = grid[objects[actorData[actorID][0]][1]][objects[actorData[actorID][0]][2] + 1];
				if (objOnCoin != -1 && objects[objOnCoin][0] >= 4
						&& objects[objOnCoin][0] <= 18) {
					objects[objOnCoin][7] = objects[objOnCoin][0];
					objects[objOnCoin][0] = 19;
					return;
				}
				// A type 2 object two cells ahead blocks the move entirely.
				objOnCoin = grid[objects[actorData[actorID][0]][1]][objects[actorData[actorID][0]][2] + 2];
				if (objOnCoin != -1 && objects[objOnCoin][0] == 2) {
					return;
				}
				moveObject(objID, step);
				resetTimers(actorID);
				// Past index 5 the move stands but no new state is set.
				if (objects[actorData[actorID][0]][2] > 5) {
					return;
				}
				// Both branches set state 4 with the stored facing. The second also queues 4 in
				// slot 11, and is taken only when slot 1 is 2 or slot 4 is 16 with slot 5
				// positive, and the index is still below 5.
				if ((actorData[actorID][1] != 2 && (actorData[actorID][4] != 16
						|| actorData[actorID][5] <= 0))
						|| objects[actorData[actorID][0]][2] >= 5) {
					actorData[actorID][9] = actorData[actorID][10];
					actorData[actorID][10] = 4;
					if (actorID == 0)
						openScreenFor(4);

					setActorAnimation(actorID, 4, actorData[actorID][15], true);
					return;
				} else {
					actorData[actorID][9] = actorData[actorID][10];
					actorData[actorID][10] = 4;
					actorData[actorID][11] = 4;
					if (actorID == 0)
						openScreenFor(4);

					setActorAnimation(actorID, 4, actorData[actorID][15], true);
					return;
				}
			}
		case 1:
		case 3:
			// A sideways step is ignored when the previous state code is 1.
			if (actorData[actorID][9] == 1)
				return;
			tryAdvance(actorID, step);
			return;
		case 2:
			// Step 2 succeeds only when none of the three candidates from `candidateCells` is
			// occupied. Timers are then reset and the actor enters state 1.
			int[] free = candidateCells(objects[objID][1],
					objects[objID][2]);
			if (countOccupied(free) == 0) {
				resetTimers(actorID);
				actorData[actorID][9] = actorData[actorID][10];
				actorData[actorID][10] = 1;
				if (actorID == 0)
					openScreenFor(1);

				setActorAnimation(actorID, 1, actorData[actorID][15], true);
			}
			return;
		case 4:
		case 5:
			if (!(tryMove(objID))) {
				actorData[actorID][9] = actorData[actorID][10];
				actorData[actorID][10] = 1;
				if (actorID == 0)
					openScreenFor(1);

				setActorAnimation(actorID, 1, actorData[actorID][15], true);
				return;
			}
			// Steps 4 and 5 first pass the same `tryMove` test as step 0, then also skip when the
			// previous state is 1.
			if (actorData[actorID][9] == 1)
				return;
			tryPush(actorID, step);
			return;
		}
	}

	/**
	 * Slots 0 to 3 hold `getNeighbor(false, ...)` at second index -1, 0, +1 and +2; slots 4 to 7
	 * hold the same cells with `true`. Slots 0 and 4 are queried only when `pos_j > 0`, and slots
	 * 3 and 7 only when depth is at least 2. Example: `pos_j` 0 with depth 1 queries only slots 1,
	 * 2, 5 and 6.
	 */
	private int[] neighbourCells(int pos_i, int pos_j, int lastStep, int depth, boolean includeActor) {
		int freeCells[] = new int[8];
		for (int fC = 0; fC < freeCells.length; fC++) {
			freeCells[fC] = -1;
		}
		freeCells[0] = -1;
		if (pos_j > 0)
			freeCells[0] = getNeighbor(false, pos_i, pos_j - 1, lastStep);
		freeCells[4] = -1;
		if (pos_j > 0)
			freeCells[4] = getNeighbor(true, pos_i, pos_j - 1, lastStep);
		freeCells[1] = getNeighbor(false, pos_i, pos_j, lastStep);
		freeCells[5] = getNeighbor(true, pos_i, pos_j, lastStep);
		freeCells[2] = getNeighbor(false, pos_i, pos_j + 1, lastStep);
		freeCells[6] = getNeighbor(true, pos_i, pos_j + 1, lastStep);
		if (depth >= 2)
			freeCells[3] = getNeighbor(false, pos_i, pos_j + 2, lastStep);
		if (depth >= 2)
			freeCells[7] = getNeighbor(true, pos_i, pos_j + 2, lastStep);
		// leave out the cells occupied by the first actor
		if (!includeActor) {
			for (int fC = 0; fC < freeCells.length; fC++) {
				if (freeCells[fC] != -1)
					if (freeCells[fC] == actorData[0][0])
						freeCells[fC] = -1;
			}
			return freeCells;
		}
		return freeCells;
	}

	/**
	 * Returns the idx-th non-empty entry, counting from 1 in array order, or -1 if there are
	 * fewer. Example: {-1,7,-1,3} gives 3 for idx 2 and -1 for idx 0.
	 */
	private int pickNth(int[] cells, int idx) {
		int res = -1, visited = 0;
		for (int fC = 0; fC < cells.length; fC++)
			if (cells[fC] != -1) {
				visited++;
				if (visited == idx) {
					res = cells[fC];
					break;
				}
			}
		return res;
	}

	/**
	 * Only slots 0 to 2 are ever filled, and only when c > 0; at c == 0 all six stay -1.
	 */
	private int[] candidateCells(int r, int c) {
		int objects[][] = this.objects;
		int free[] = new int[6];
		for (int i = 0; i < free.length; i++)
			free[i] = -1;

		if (c > 0) {
			int fresh = -1;
			int left = -1;
			int right = -1;
			fresh = getNeighbor(false, r, c, 2);

			if (r > 0) {
				// The left neighbour at c-1 counts only while its slot 3 offset is negative, and
				// only when a column exists on that side.
				left = getNeighbor(false, r, c - 1, 3);
				if (left != -1)
					if (objects[left][3] >= 0)
						left = -1;
			}

			if (r < (columnCount - 1)) {
				// The right neighbour counts only while its slot 3 offset is positive, and only
				// below the last column.
				right = getNeighbor(false, r, c - 1, 1);
				if (right != -1)
					if (objects[right][3] <= 0)
						right = -1;
			}
			free[0] = fresh;
			free[1] = left;
			free[2] = right;
			free[3] = -1;
			free[4] = -1;
			free[5] = -1;
		}
		return free;
	}

	/**
	 * Handles diagonal steps: step 5 faces 1 and stops at the last column, step 4 faces 3 and
	 * stops at column 0. The candidates are looked up two cells deep, leaving out actor 0's own
	 * object.
	 */
	private void tryPush(int actorID, int step) {
		int objects[][] = this.objects;
		int[][] actorData = this.actorData;
		int objID = actorData[actorID][0];
		int[] cand;

		// a type 2 object two cells ahead blocks the push
		int objOnCoin = grid[objects[objID][1]][objects[objID][2] + 2];
		if (objOnCoin != -1 && objects[objOnCoin][0] == 2) {
			return;
		}
		if (step == 5) {
			actorData[actorID][15] = 1;
			if ((objects[objID][1] == (columnCount - 1)))
				return;
			cand = neighbourCells(objects[objID][1], objects[objID][2], 1, 2, false);
		} else {
			actorData[actorID][15] = 3;
			if ((objects[objID][1] == 0))
				return;
			cand = neighbourCells(objects[objID][1], objects[objID][2], 3, 2, false);
		}
		// The cell behind counts as a blocker only when it is not type 2 and its slot 4 offset is
		// negative.
		if (cand[0] != -1)
			if (objects[cand[0]][0] == 2)
				cand[0] = -1;
			else if (objects[cand[0]][4] >= 0)
				cand[0] = -1;
		int free = countOccupied(cand);
		// With nothing in the way the actor moves diagonally and enters state 6 for step 5 or
		// state 5 for step 4; slot 16 is then cleared.
		if (free == 0) {
			if (objects[actorData[actorID][0]][2] <= 5) {
				moveObject(objID, step);
				resetTimers(actorID);
				if (step == 5) {
					actorData[actorID][9] = actorData[actorID][10];
					actorData[actorID][10] = 6;
					if (actorID == 0) openScreenFor(6);

					setActorAnimation(actorID, 6, step, true);
				} else {
					actorData[actorID][9] = actorData[actorID][10];
					actorData[actorID][10] = 5;
					if (actorID == 0) openScreenFor(5);

					setActorAnimation(actorID, 5, step, true);
				}
				actorData[actorID][16] = 0;
			}
		} else if (free == 1) {
			if (cand[1] != -1) {
				if (objects[actorData[actorID][0]][2] <= 5) {
					moveObject(objID, 0);
					resetTimers(actorID);
					if (step == 5) {
						actorData[actorID][9] = actorData[actorID][10];
						actorData[actorID][10] = 4;
						actorData[actorID][11] = 3;
						if (actorID == 0)
							openScreenFor(4);

						setActorAnimation(actorID, 4, 1, true);
					} else {
						actorData[actorID][9] = actorData[actorID][10];
						actorData[actorID][10] = 4;
						actorData[actorID][11] = 2;
						if (actorID == 0)
							openScreenFor(4);

						setActorAnimation(actorID, 4, 3, true);
					}
				}
			} else if (actorData[actorID][1] != 2
					&& (actorData[actorID][4] != 16 || actorData[actorID][5] <= 0)) {
				moveObject(objID, 0);
				resetTimers(actorID);
				if (step == 5) {
					actorData[actorID][9] = actorData[actorID][10];
					actorData[actorID][10] = 4;
					actorData[actorID][11] = 3;
					if (actorID == 0)
						openScreenFor(4);

					setActorAnimation(actorID, 4, 1, true);
				} else {
					actorData[actorID][9] = actorData[actorID][10];
					actorData[actorID][10] = 4;
					actorData[actorID][11] = 2;
					if (actorID == 0)
						openScreenFor(4);

					setActorAnimation(actorID, 4, 3, true);
				}
			} else if (objects[actorData[actorID][0]][2] < 5) {
				moveObject(objID, 0);
				resetTimers(actorID);
				if (step == 5) {
					actorData[actorID][9] = actorData[actorID][10];
					actorData[actorID][10] = 4;
					actorData[actorID][11] = 4;
					actorData[actorID][12] = 3;
					if (actorID == 0)
						openScreenFor(4);

					setActorAnimation(actorID, 4, 1, true);
				} else {
					actorData[actorID][9] = actorData[actorID][10];
					actorData[actorID][10] = 4;
					actorData[actorID][11] = 4;
					actorData[actorID][12] = 2;
					if (actorID == 0)
						openScreenFor(4);

					setActorAnimation(actorID, 4, 3, true);
				}
			} else {
				moveObject(objID, 0);
				resetTimers(actorID);
				if (step == 5) {
					actorData[actorID][9] = actorData[actorID][10];
					actorData[actorID][10] = 4;
					actorData[actorID][11] = 3;
					if (actorID == 0)
						openScreenFor(4);

					setActorAnimation(actorID, 4, 1, true);
				} else {
					actorData[actorID][9] = actorData[actorID][10];
					actorData[actorID][10] = 4;
					actorData[actorID][11] = 2;
					if (actorID == 0)
						openScreenFor(4);

					setActorAnimation(actorID, 4, 3, true);
				}
			}
		} else if (free > 1 && objects[actorData[actorID][0]][2] <= 5) {
			if (actorData[actorID][1] != 2
					&& (actorData[actorID][4] != 16 || actorData[actorID][5] <= 0)) {
				moveObject(objID, 0);
				resetTimers(actorID);
				if (step == 5) {
					actorData[actorID][9] = actorData[actorID][10];
					actorData[actorID][10] = 4;
					actorData[actorID][11] = 3;
					if (actorID == 0)
						openScreenFor(4);

					setActorAnimation(actorID, 4, 1, true);
				} else {
					actorData[actorID][9] = actorData[actorID][10];
					actorData[actorID][10] = 4;
					actorData[actorID][11] = 2;
					if (actorID == 0)
						openScreenFor(4);

					setActorAnimation(actorID, 4, 3, true);
				}
			} else {
				moveObject(objID, 0);
				resetTimers(actorID);
				int queuedStep;
				int facing;
				if (step == 5) {
					queuedStep = 3;
					facing = 1;
				} else {
					queuedStep = 2;
					facing = 3;
				}
				if (objects[actorData[actorID][0]][2] < 5) {
					actorData[actorID][9] = actorData[actorID][10];
					actorData[actorID][10] = 4;
					actorData[actorID][11] = 4;
					actorData[actorID][12] = queuedStep;
					if (actorID == 0)
						openScreenFor(4);

					setActorAnimation(actorID, 4, facing, true);
				} else {
					actorData[actorID][9] = actorData[actorID][10];
					actorData[actorID][10] = 4;
					actorData[actorID][11] = queuedStep;
					if (actorID == 0)
						openScreenFor(4);

					setActorAnimation(actorID, 4, facing, true);
				}
			}
		}
	}

	/**
	 * Edits `cand` in place; slots 4 to 7 are never touched. Type 2 objects are always dropped.
	 * The cell behind (slot 0) counts only while its slot 4 offset is negative, and cells ahead
	 * (slot 2, or slot 3 at depth 2) count only while it is zero or more. At depth 1, slot 3 is
	 * also cleared.
	 */
	private void pruneCandidates(int[] cand, int desiredDepth) {
		if (desiredDepth == 1) {
			cand[3] = -1;
			if (cand[0] != -1)
				if (objects[cand[0]][0] == 2)
					cand[0] = -1;
				else if (objects[cand[0]][4] >= 0)
					cand[0] = -1;
			if (cand[2] != -1)
				if (objects[cand[2]][0] == 2)
					cand[2] = -1;
				else if (objects[cand[2]][4] < 0)
					cand[2] = -1;
		} else {
			if (cand[3] != -1)
				if (objects[cand[3]][0] == 2)
					cand[3] = -1;
				else if (objects[cand[3]][4] < 0)
					cand[3] = -1;
			if (cand[0] != -1)
				if (objects[cand[0]][0] == 2)
					cand[0] = -1;
				else if (objects[cand[0]][4] >= 0)
					cand[0] = -1;
		}
	}

	/**
	 * Clears every entry equal to actor 0's object index, whichever actor is moving.
	 */
	private void excludeCurrent(int[] cand) {
		int[][] actorData = this.actorData;
		for (int fC = 0; fC < cand.length; fC++)
			if (cand[fC] == actorData[0][0])
				cand[fC] = -1;
	}

	/**
	 * Sideways step 1 or 3. The step is stored as the facing, and the move stops at the matching
	 * edge column.
	 */
	private void tryAdvance(int actorID, int step) {
		int objects[][] = this.objects;
		int objID = actorData[actorID][0];
		int[] cand;
		actorData[actorID][15] = step;

		if (step == 1) {
			if (objects[objID][1] == (columnCount - 1)) {
				return;
			}
		} else if (objects[objID][1] == 0) {
			return;
		}

		cand = neighbourCells(objects[objID][1],
				objects[objID][2], step, 2, true);

		pruneCandidates(cand, 2);
		// the first actor's own object never blocks
		excludeCurrent(cand);

		switch (countOccupied(cand)) {
		// With no blocker the actor moves and enters state 3 for step 1 or state 2 for step 3.
		case 0:
			moveObject(objID, step);
			resetTimers(actorID);
			if (step == 1) {
				actorData[actorID][9] = actorData[actorID][10];
				actorData[actorID][10] = 3;
				if (actorID == 0)
					openScreenFor(3);

				setActorAnimation(actorID, 3, step, true);
			} else {
				actorData[actorID][9] = actorData[actorID][10];
				actorData[actorID][10] = 2;
				if (actorID == 0)
					openScreenFor(2);

				setActorAnimation(actorID, 2, step, true);
			}
			return;
		case 1:
			// A single blocker of type 8 to 18 is first offered to `applyHit`. When that returns
			// true, the actor moves alone as if the way were clear.
			int blocker = pickNth(cand, 1);
			int objId = objects[blocker][0];
			if (objId >= 8 && objId <= 18 || objId >= 18 && objId <= 18)
			{
				if (applyHit(actorID, blocker)) {
					moveObject(objID, step);
					resetTimers(actorID);
					if (step == 1) {
						actorData[actorID][9] = actorData[actorID][10];
						actorData[actorID][10] = 3;

						if (actorID == 0)
							openScreenFor(3);

						setActorAnimation(actorID, 3, step, true);
					} else {
						actorData[actorID][9] = actorData[actorID][10];
						actorData[actorID][10] = 2;

						if (actorID == 0)
							openScreenFor(2);

						setActorAnimation(actorID, 2, step, true);
					}
					return;
				}

			}
			// A blocker of type 4 to 17 is pushed one cell only if it is off the edge, its slot 4
			// offset is not negative, and nothing blocks it at depth 1. The blocker moves before
			// the actor, and a successful push sets state 9 for step 1 or state 8 for step 3.
			if (objId >= 4 && objId <= 17) // the blocker may be pushed
				if (((step == 3) && (objects[blocker][1] <= 0))
						|| (step == 1 && objects[blocker][1] >= (columnCount - 1)))
					return;
				else if (objects[blocker][4] < 0)
					return;
				else {
					int free[] = neighbourCells(objects[blocker][1],
							objects[blocker][2], step, 1,
							true);
					pruneCandidates(free, 1);
					int countOccupied = countOccupied(free);
					if (countOccupied == 0) {
						moveObject(blocker, step);
						moveObject(objID, step);
						resetTimers(actorID);
						if (step == 1) {
							actorData[actorID][9] = actorData[actorID][10];
							actorData[actorID][10] = 9;

							if (actorID == 0)
								openScreenFor(9);

							setActorAnimation(actorID, 9, step, true);
						} else {
							actorData[actorID][9] = actorData[actorID][10];
							actorData[actorID][10] = 8;

							if (actorID == 0)
								openScreenFor(8);

							setActorAnimation(actorID, 8, step, true);
						}
						return;
					} else if (countOccupied == 1
							&& (actorData[actorID][1] == 1 || (actorData[actorID][4] == 17 && actorData[actorID][5] > 0)))
					{ // one more object behind the blocker, only a strong actor pushes both
						// A type 1 object behind the blocker, or one at the edge or outside types
						// 4 to 17, stops the chain.
						int hitter = pickNth(free, 1);
						if (objects[hitter][0] == 1)
							return;
						if (((step == 3) && (objects[hitter][1] <= 0))
								|| (step == 1 && objects[hitter][1] >= (columnCount - 1)))
							return;
						if (!(objects[hitter][0] >= 4 && objects[hitter][0] <= 17))
							return;

						int free2[] = neighbourCells(
								objects[hitter][1],
								objects[hitter][2],
								step, 1, true);
						pruneCandidates(free2, 1);
						if (countOccupied(free2) == 0) {
							moveObject(hitter, step);
							moveObject(blocker, step);
							moveObject(objID, step);
							resetTimers(actorID);
							if (step == 1) {
								actorData[actorID][9] = actorData[actorID][10];
								actorData[actorID][10] = 9;

								if (actorID == 0)
									openScreenFor(9);

								setActorAnimation(actorID, 9, step, true);
							} else {
								actorData[actorID][9] = actorData[actorID][10];
								actorData[actorID][10] = 8;

								if (actorID == 0)
									openScreenFor(8);

								setActorAnimation(actorID, 8, step, true);
							}
						}
					}
				}
			return;
		// Two blockers are pushed only by an actor with slot 1 equal to 1, or with slot 4 at 17
		// and slot 5 positive. Only the first blocker's column is checked against the edge.
		case 2: // two blockers, strong actor only
			int leftOfblocker = pickNth(cand, 1);
			if ((step == 3) && (objects[leftOfblocker][1] <= 0))
				return;
			if (step == 1
					&& objects[leftOfblocker][1] >= (columnCount - 1))
				return;
			if (actorData[actorID][1] != 1
					&& (actorData[actorID][4] != 17 || actorData[actorID][5] <= 0))
				return;
			int blocker1 = leftOfblocker;
			int blocker2 = pickNth(cand, 2);
			if (objects[blocker1][0] >= 4
					&& objects[blocker1][0] <= 17
					&& objects[blocker2][0] >= 4
					&& objects[blocker2][0] <= 17) {
				int beforeBlocker1[] = neighbourCells(
						objects[blocker1][1],
						objects[blocker1][2], step, 1,
						true);
				pruneCandidates(beforeBlocker1, 1);
				int beforeBlocker2[] = neighbourCells(
						objects[blocker2][1],
						objects[blocker2][2], step, 1,
						true);
				pruneCandidates(beforeBlocker2, 1);
				// Both blockers are tested before either moves, so a partial push never happens.
				boolean canMove1 = countOccupied(beforeBlocker1) == 0;
				boolean canMove2 = countOccupied(beforeBlocker2) == 0;
				if (canMove1 && canMove2) {
					moveObject(blocker1, step);
					moveObject(blocker2, step);
					moveObject(objID, step);
					resetTimers(actorID);
					if (step == 1) {
						actorData[actorID][9] = actorData[actorID][10];
						actorData[actorID][10] = 9;

						if (actorID == 0)
							openScreenFor(9);

						setActorAnimation(actorID, 9, step, true);
					} else {
						actorData[actorID][9] = actorData[actorID][10];
						actorData[actorID][10] = 8;

						if (actorID == 0)
							openScreenFor(8);

						setActorAnimation(actorID, 8, step, true);
					}
				}
			}
			return;
		}
	}

	/**
	 * Clears the actor's cell with `releaseCell`, then scans along the second index, starting one
	 * past `objects[actorID]`'s cell, for two adjacent empty cells.
	 */
	private void respawnActor(int actorID, int mode) {
		int[][] grid = this.grid;
		int row = objects[actorID][1];
		int col = objects[actorID][2]
			+ 1;
		releaseCell(actorID, mode == 1);
		// find two free cells in a row
		while ((col < (coins - 1))
				&& (grid[row][col] != -1 || grid[row][col + 1] != -1))
			col++;
		// When the scan hits the bound it steps back one and clears both cells. Example: with
		// `coins` at 10 the scan stops at 9, so cells 8 and 9 are released and the unit is placed
		// at 8.
		if (col >= (coins - 1))
			{
			col--;
			if (grid[row][col] != -1)
				releaseCell(grid[row][col], false);
			if (grid[row][col + 1] != -1)
				releaseCell(grid[row][col + 1], false);
		}
		// The unit is placed with `placeUnit` and the reset goes to `actorData[mode]`, clearing
		// the state code and slots 4 and 5.
		placeUnit(1, row, col, mode);
		actorData[mode][10] = 0;
		actorData[mode][4] = 0;
		actorData[mode][5] = 0;
	}
}
