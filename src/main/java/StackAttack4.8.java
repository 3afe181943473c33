/*
 * Game logic for a stacking-blocks puzzle. The board is a grid of object indices, -1 for an empty
 * cell, and each index points into the objects table. Player units are held in actorData and point
 * at their own object. Picked-up items trigger effects through updateUnit. processBoard clears
 * marks, then marks groups of three or more resting blocks of one colour and a completely filled
 * column 0 with 99, then turns every marked cell into a vanishing object. updateSpawns moves
 * carrier slots along a row and drops their block at column 7 when the right-hand part of that row
 * is empty. Setup must run initBoard, then resetState, then fillBoard, because resetState reads
 * grid.length and the fill relies on every cell being -1.
 */
import com.siemens.mp.lcdui.KeyDispatcher;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

public class StackAttack4 extends MIDlet implements CommandListener,KeyDispatcher, ItemCommandListener {
   
    public GameLoopCanvas canvas;


	//game states 
    byte mode = 1;        
    
    /**
     * Each object row holds the type in [0], the grid row in [1], the column in [2], motion
     * offsets in [3] and [4] (both 0 means resting), the pre-vanish type in [7], the render handle
     * from newCellHandle in [8], and a state-change flag in [9].
     */
    int[][] objects = null; /* our array for the different game objects */
    
    /**
     * grid stays null until initBoard and is indexed [row][column]. actorData has exactly two
     * slots, each holding the object index in [0], a counter capped at 3 in [2], the score in [3]
     * (only slot 0 is ever added to), the held item in [4], an item timer in [5], the previous and
     * current state in [9] and [10], timers in [11] to [14], and the facing in [15].
     */
    int[][] grid,actorData = new int[2][20];
    /**
     * Values are 0 (unmarked), 1 (candidate), 2 (counted), 3 (part of a big enough group) and 99
     * (to be removed). Only 99 survives between the per-type group passes.
     */
    byte[][] flags; //marks set by the group and row search
    int cellSize = 16;       /* the width and the height of a tile */
    /**
     * columnCount bounds the first grid index and coins bounds the second; both are set to 10 by
     * initBoard.
     */
    int columnCount=0,coins=0;
    int boardHeight=0,boardWidth=0;
    int offset2=8;
    
    // moving items: position, direction, item type, row
    int[][] projectiles = new int[12][4];
    
    
    /**
     * Number of carrier slots that updateSpawns scans, capped at 12 to match the carrier array. At
     * 0 there are no spawns, and checkFullRow never raises it from 0.
     */
    int difficulty = 0;
    
    // counters per player
    int[][] highScores = new int[2][10];
      
    /**
     * Only frameIdx[2] is read here, as the frame for every new vanishing render item.
     */
    int[] frameIdx = new int[10];
    
    private Random random = new Random();

    SpriteRenderer renderer = new SpriteRenderer(this);

    /**
     * Shared accumulator that clearMatchingGroups resets before each countCluster call and reads
     * right after it.
     */
    int groupSize = 0;  
    
    /**
     * Returns the object index of the neighbouring cell, or -1 when nothing is true or the
     * neighbour would lie off the board. Directions are 0 right, 1 below, 2 left and 3 above.
     */
    private int getNeighbor(boolean nothing, int row, int col, int dir) {
        int res = -1;
        int[][] grid = this.grid;

        if (nothing) {

            return -1;
        }
        switch (dir) {
            case 0:
                // check what to the right
                if (col + 1 < coins) {
                    res = grid[row][col + 1];
                }
                break;
            case 1:
                // check what is below
                if (row + 1 < columnCount) {
                    res = grid[row + 1][col];
                }
                break;
            case 2:
                // check what to the left
                if (col - 1 >= 0) {
                    res = grid[row][col - 1];
                }
                break;
            case 3:
                // check what is above
                if (row - 1 >= 0) {
                    res = grid[row - 1][col];
                }
                break;
        }
        return res;
    }
    
   private int countOccupied(int[] neighbors) {
        int count = 0;
        for (int n : neighbors) {
            if (n != -1) count++;
        }
        return count;
    }
   
   /**
    * Finds the actor slot whose object is index, skipping slots with actorData[i][1] equal to 3.
    * It returns -1 when no slot matches, and callers index actorData with that result directly.
    */
   private int findUnitSlot(int index) {
      for (int i = 0; i < actorData.length; i++) {
         if (actorData[i][1] != 3 && actorData[i][0] == index) {
            return i;
         }
      }
      return -1;
   }
   
   /**
    * Always returns true except when a moving player hits a non-vanishing object from above, which
    * returns false. Vanishing and dying objects (19 to 34), plain blocks (3 to 7) as the block,
    * and pairs where neither or both are type 1 all end the check at once.
    */
   private boolean resolveCollision(int unitIndex, int blockIndex) {
      boolean unavoidable = false;
      int[] block = objects[blockIndex];
      int[] unit = objects[unitIndex];
      int blockType = block[0];
      int unitType = unit[0];

      if ((blockType >= 19 && blockType < 27) 
      || (blockType >= 19+8 && blockType < 27+8)
      || (blockType >= 3 && blockType <=7)) {
         return true;
      }
      if ((unitType >= 19 && unitType < 27) || (unitType >= 19+8 && unitType < 27+8)) {
         return true;
      }
      if (blockType != 1 && unitType != 1) {
         return true;
      }
      if (blockType == 1 && unitType == 1) {
         return true;
      }
      // Only pairs with exactly one type 1 object reach this point. An item of type 8 to 18 as the
      // unit is handed to the player that owns the block, and this succeeds only if applyHit
      // accepts it.
      if (((unitType >= 18  && unitType <=18 ) 
      ||  (unitType >= 8 && unitType <= 18 )) && applyHit(findUnitSlot(blockIndex), unitIndex)) {
         return true;
      }
      if (((blockType >= 18  && blockType <=18 ) 
      ||  (blockType >= 8 && blockType <= 18 )) && applyHit(findUnitSlot(unitIndex), blockIndex)) {
         // The player is the unit here. It switches to state 1, keeps the old state in [9], and
         // replays the animation in its current facing.
         int unitIndex2 = findUnitSlot(unitIndex);
         actorData[unitIndex2][9] = actorData[unitIndex2][10];            
         actorData[unitIndex2][10] = 1;
         if(unitIndex2==0)
            openScreenFor(1);
         setActorAnimation(unitIndex2, 1,actorData[unitIndex2][15], true);    
         return true;
      }
      // A player with a positive vertical offset squashes a block or item below it into a
      // vanishing object. It then moves in direction 2 with its offset raised by 2, enters state
      // 1, and clears timer [11].
      if (block[4] > 0) {
         if (blockType == 1) {
            if (unitType >= 4 && unitType <= 18) {      
                  unit[7] = unit[0];
                  unit[8] = newCellHandle(unitIndex);
                  unit[0] = 19;
                  unit[9] = 1;
            }
            moveObject(blockIndex, 2);
            block[4] += 2;
            actorData[findUnitSlot(blockIndex)][9] = actorData[findUnitSlot(blockIndex)][10];
            actorData[findUnitSlot(blockIndex)][10] = 1; 
            actorData[findUnitSlot(blockIndex)][11]=0;
            if(findUnitSlot(blockIndex)==0)
               openScreenFor(1);
          }
      } else {
         // A resting player hit here becomes a dying object (27), with its type saved in [7] and
         // state 12. queueAction ignores this state from then on.
         if (blockType == 1) {          
            block[7] = block[0];
            block[0] = 27;
            block[9] = 1;
            setDyingAnimation(blockIndex);  
            actorData[findUnitSlot(blockIndex)][9] = actorData[findUnitSlot(blockIndex)][10];
            actorData[findUnitSlot(blockIndex)][10] = 12;
            actorData[findUnitSlot(blockIndex)][11]=0;
            actorData[findUnitSlot(blockIndex)][12]=0;
            if(findUnitSlot(blockIndex)==0)
               openScreenFor(12);
         }
         unavoidable = true;
      }
      return unavoidable;
   }
   /**
    * Type 18 raises counter [2] up to 3; once the counter is at 3, each further pickup gives 100
    * points instead. Types 8 to 17 are taken only when the actor's item slot [4] is empty, so a
    * second item is left on the board and false is returned.
    */
   private boolean applyHit(int index, int objIndex) {
        boolean followUp = false;
        if (objects[objIndex][0] >= 18 && objects[objIndex][0] <= 18) {
           if (actorData[index][2] == 3) {
              addScore(index, 100);
           } else {
              actorData[index][2]++;
           }
           objects[objIndex][9] = 1;
           releaseCell(objIndex, false);
           followUp = true;
        } else if (objects[objIndex][0] >= 8 && objects[objIndex][0] <= 18) {
           if (actorData[index][4] == 0) {
              actorData[index][4] = objects[objIndex][0];
              setActorAnimation(index, actorData[index][10], actorData[index][15], true);
              objects[objIndex][9] = 1;
              releaseCell(objIndex, false);
              followUp = true;
           }
        }
        return followUp;
   }
    
    
    /**
     * Does nothing during the dying state 12. Action 10 only raises flag [6], any other action is
     * stored in [7], and the result is always true.
     */
    private boolean queueAction(int index, int action) {
    if (actorData[index][10] == 12) {
    return true;
    }

    if (action == 10) {
    actorData[index][6] = 1;
    } else {
    actorData[index][7] = action;
    }

    return true;
    }

    private void resetTimers(int index) {
    actorData[index][11] = 0;
    actorData[index][12] = 0;
    actorData[index][13] = 0;
    actorData[index][14] = 0; 
    }
    
    /**
     * Runs the held item's effect once flag [6] is cleared and the key is reset, but never while
     * item timer [5] is still counting. Items 8, 13 and 14 stay held until their effect succeeds,
     * while 9 to 12 are spent at once.
     */
    private void updateUnit(int index) {
    actorData[index][6] = 0;

    if (actorData[index][5] > 0) {
    return;
    }

    canvas.lastKey = 0;
    switch (actorData[index][4]) {
    case 15:

    case 16:

    // Items 15 to 17 start a 50-tick timer and stay in [4]. For 15, updateSpawns uses this to
    // pause carriers while the timer runs.
    case 17: {
        if (actorData[index][5] == 0) {
           actorData[index][5] = 50;
        }
        break;
    }
    case 13: {
        if (tryStepForward(index))
        actorData[index][4] = 0;
        break;
    }
    case 14: {
        if (tryBuild(index))
        actorData[index][4] = 0;
        break;
    }
    case 8: {
        if (burstAround(index))
        actorData[index][4] = 0;
        break;
    }
    case 9:{
        removeByType(index);
        actorData[index][4] = 0;
        break;
    }
    case 10: {
        // removeByType clears block type [4]-5, so item 10 removes every type 5 block.
        removeByType(index);
        actorData[index][4] = 0;
        break;
    }   
    case 11: {
        removeByType(index);
        actorData[index][4] = 0;
        break;
    }
    case 12: {
        removeByType(index);
        actorData[index][4] = 0;
        break;
    }
    }
    }
    /**
     * Turns the block around the unit into vanishing cells, which fills empty cells with new
     * vanishing objects too. Players (types 1 and 2) are spared. It fails while the unit is
     * moving.
     */
    private boolean burstAround(int index) {
    int unit = actorData[index][0];

    // The value compared here is the neighbour's object index n, not its type. An empty left cell
    // (-1) therefore stops the burst.
    if (objects[unit][2] > 0) {
    int n = getNeighbor(false, objects[unit][1], objects[unit][2], 2);
    if ((n >= 19 && n < 27) || n <= 0) {
    return false;
    }
    }

    if (objects[unit][3] != 0 || objects[unit][4] != 0) {
    return false;
    }

    int sy = objects[unit][1] - 1;
    int ey = objects[unit][1] + 1;

    if (sy < 0)   sy = 0;
    if (ey >= columnCount) ey = columnCount - 1;

    // The area is one column to the left and two to the right, clamped to the board. For a unit at
    // row 0 and column 5, that covers rows 0 to 1 and columns 4 to 7.
    int sx = objects[unit][2] - 1;
    int ex = objects[unit][2] + 2;
    if ((sx < 0)) sx = 0;
    if (ex >= coins) ex = coins - 1;

    int[][] o = objects;

    for (int y = sy; y <= ey; y++) {
        for (int x = sx; x <= ex; x++) {
          int index2 = grid[y][x];

          if (index2 != -1) {

             if (!(o[index2][0] == 1 || o[index2][0] == 2)) {
                o[index2][7] = o[index2][0];
                o[index2][8] = newCellHandle(index2);
                o[index2][0] = 19;
                o[index2][9] = 1;
             }
          } else {
             // Outside mode 2, no vanishing object is created directly to the right of player 0's
             // cell.
             boolean b = true;
             if (x > 0) {
                if (mode != 2) {
                if (grid[y][x-1] == actorData[0][0]) {
                   b = false;
                }
                }
             }
             if (b) {
                index2 = claimCell(19, y, x);
                o[index2][8] = newCellHandle(index2);
                o[index2][9] = 1;
             }
          }
        }
    }
    return true;
    }
    private boolean removeByType(int index) {
    int searchType = actorData[index][4] - 5;
    int[][] o = objects;
    int[][] g = grid;

    for (int y = 0; y < g.length; y++) {
        for (int x = 0; x < g[y].length; x++) {
          int index2 = g[y][x];
          if (index2 != -1 && o[index2][0] == searchType) {
             o[index2][7] = o[index2][0];
             o[index2][8] = newCellHandle(index2);
             o[index2][0] = 19;
             o[index2][9] = 1;
          }
        }
    }
    return true;
    }

    /**
     * Looks at the cell one row up when facing is 3, and one row down otherwise. A block or item
     * of type 4 to 17 there is made to vanish, and a player there also counts as success. An empty
     * cell or a row off the board returns false, so the item stays held.
     */
    private boolean tryStepForward(int index) {
    boolean res = false;
    int unit = actorData[index][0];

    int y = objects[unit][1];
    int x = objects[unit][2];

    if (actorData[index][15] == 3) {
    y--;
    } else {
    y++;
    }

    if (y >= 0 && y < columnCount) {
    int index2 = grid[y][x];

    if (index2 != -1) {
       int[] o = objects[index2];
       if (o[0] >= 4 && o[0] <= 17) {
          o[7] = o[0];
          o[8] = newCellHandle(index2);
          o[0] = 19;
          o[9] = 1;
          res = true;
       } else if (o[0] == 1 ){    
          res = true;
       }
    }
    } else {
    return false;
    }

    return res;
    }

    /**
     * Succeeds only when the target cell one row along the facing holds type 4 to 18 and the
     * candidate cells around the unit are all empty after pruning. The unit moves first, takes
     * state ey, and then the target object moves in the same direction ex.
     */
    private boolean tryBuild(int index) {
    boolean res = false;
    int unit = actorData[index][0];		/* index of object */

    int y = objects[unit][1];
    int x = objects[unit][2];

    if (actorData[index][15] == 3) {
    y--;
    } else {
    y++;
    }

    if (y >= 0 && y < columnCount) {
    int index2 = grid[y][x];

    if (index2 != -1) {
    int type = objects[index2][0]; 

    if ((type >= 4 && type <= 17) || (type >= 18 && type <= 18)) {
       int ex, ey;
       int[] m2;

       // Facing 3 needs a row below the unit, and any other facing needs a row above it. Otherwise
       // nothing moves.
       if (actorData[index][15] == 3) {
          if (objects[unit][1] >= columnCount - 1) {
             return false;
          }
          ex = 1;
          ey = 2;
       } else {
          if (objects[unit][1] == 0) {
             return false;
          }
          ex = 3;
          ey = 3;
       }
       m2 = neighbourCells(objects[unit][1],objects[unit][2], ex, 2, false);

       pruneCandidates(m2, 1);

       int occupied = countOccupied(m2);
       if (m2 != null && (occupied == 0)) {
          moveObject(unit, ex);
          resetTimers(index);
          actorData[index][9] = actorData[index][10];
          actorData[index][10] = ey; 
          if (index == 0)
             openScreenFor(ey);
          setActorAnimation(index, ey, actorData[index][15], true);
          moveObject(index2, ex);
          res = true;
       }
    }
    }
    } else {
    return false;
    }

    return res;
    }

    /* called to test the board for groups and full rows */
    private void processBoard() {
    // clearMarks must run first so that no 99 mark from an earlier pass is removed again. Groups
    // and the full column both add 99 marks before removeMarked reads them.
    clearMarks();
    clearGroups();
    checkFullRow();

   	removeMarked();
    }

    /* searches groups for each of the four block types */
    private void clearGroups() {
	   clearMatchingGroups(4);
	   clearMatchingGroups(5);
	   clearMatchingGroups(6);
	   clearMatchingGroups(7);
    }
    /* marks groups of at least 3 resting blocks of the given type with 99 */
    private void clearMatchingGroups(int type) {
    int[][] o = objects;
    int[][] g = grid;
    int count = 0;
    int x, y;

    for (y = 0; y < columnCount; y++) {
        for (x = 0; x < coins; x++) {

          // Only resting cells of this type become candidates, so falling blocks never join a
          // group.
          if (g[y][x] != -1 && o[g[y][x]][0] == type) {
             if ( o[g[y][x]][3] == 0 && o[g[y][x]][4] == 0) {
                flags[y][x] = 1;
                count++;
             }
          }
        }
    }

    if (count == 0) {
    return;
    }

    // 1 if potentially destroyable, 2 if we already looked at it, 3 then finally checked
    for (y = 0; y < g.length; y++) {
        for (x = 0; x < g[y].length; x++) {
          // Cells already at 2, 3 or 99 also start a search, but countCluster ignores anything
          // that is not 1, so they yield a size of 0.
          if (flags[y][x] != 0) {
             groupSize = 0;
             countCluster(y, x);
             // Four connected type-5 blocks give 40 points and increase highScores[0][4].
             if (groupSize >= 3) {
                markCluster(y, x);
                addScore(0, groupSize * 10);
                highScores[0][groupSize]++;
             }
          }
        }
    }
    // Groups that were counted but too small are left at 2 and reset to 0 here, so the next type
    // starts from a clean set of marks.
    for (y = 0; y < g.length; y++) {
        for (x = 0; x < g[y].length; x++) {
          if (flags[y][x] == 3) {
             flags[y][x] = 99;
          } else if (flags[y][x] != 99){
             flags[y][x] = 0;
          }
        }
    }
    }
    

    /* counts the connected cells marked 1, called by the group search */
   private void countCluster(int y, int x) {

    // Flood fill over orthogonal neighbours. Turning 1 into 2 before recursing keeps each cell
    // from being counted twice, and the recursion depth can reach the number of candidate cells.
    if (flags[y][x] == 1) {
        flags[y][x] = 2;
        groupSize++;

        if (y - 1 >= 0) {
        countCluster(y - 1, x);
        }

        if (x + 1 < coins) {
        countCluster(y, x + 1);
        }

        if (y + 1 < columnCount) {
        countCluster(y + 1, x);
        }

        if ((x - 1) >= 0) {
        countCluster(y, x - 1);
        }
    }
    }

    /* marks a counted group as found, called by the group search */
    void markCluster(int y, int x) {
    // Follows exactly the cells that countCluster just turned into 2, which are the group that was
    // counted.
    if (flags[y][x] == 2) {
        flags[y][x] = 3;

        if (y - 1 >= 0) {
        markCluster(y - 1, x);
        }

        if (x + 1 < coins) {
        markCluster(y, x + 1);
        }

        if (y + 1 < columnCount) {
        markCluster(y + 1, x);
        }

        if ((x - 1) >= 0) {
        markCluster(y, x - 1);
        }	
    }	
   }
    
    /* clears all flags */
    private void clearMarks() {
    byte[][] puzzle = flags;
    int[][] g = grid;

    for (int y = 0; y < g.length; y++) {
        for (int x = 0; x < g[y].length; x++) {
          puzzle[y][x] = 0;
        }
    }
    }

    
    /* marks the first column for removal when it is completely filled with resting blocks */
    private void checkFullRow() {
    int[][] o = objects;
    int[][] g = grid;
    int full = 0;
    int type, index2;
    int y;

    
    // Walks column 0 and stops at the first empty cell, the first type outside 3 to 18, or the
    // first moving object.
    for (y = 0; y < g.length; y++) {
    index2 = g[y][0];
    if (index2 == -1) {break;}
    type = o[index2][0];

    if (type < 3 || type > 18) {
    break;
    }

    if (o[index2][3] != 0 || o[index2][4] != 0) {
    break; 
    }

    full++;
    }

    // Only when every row is filled does column 0 get marked, earning 20 points and one more
    // difficulty step up to 12.
    if (full == columnCount) {
    for (y = 0; y < g.length; y++) {
        flags[y][0] = 99;
    }
    addScore(0, 20);
    highScores[0][1]++;
    
    if(difficulty!=0){      
	    difficulty++;
	    if(difficulty>12)
	    	difficulty = 12;
    }
    }
    }

    /* process given points and add to score */
    private void addScore(int index, int points) {

    // In modes 0 and 1 the points always go to actor 0's score, whatever index is passed.
    if (mode == 0 || mode == 1) {
    actorData[0][3] += points;
    }
    }
    
    /* turns all cells marked 99 into vanishing blocks */
    private void removeMarked(){
	    int[][] o = objects;
	    int[][] g = grid;
	    
	    for (int y = 0; y < g.length; y++) {
	    for (int x = 0; x < g[y].length; x++) {
	    // Cells marked 99 were occupied when marked, so index2 is never -1 here.
	    if(flags[y][x]==99){
	    	int index2 = g[y][x];
	    	
	       o[index2][7] = o[index2][0];
	       o[index2][8] = newCellHandle(index2);
	       o[index2][0] = 19;
	       o[index2][9] = 1;	
	    	}
	    }
	  }
    
    }
    
    /* create moving objects - item and position is random */
    private void updateSpawns() {
    // Carriers freeze while player 0 holds item 15 and its timer is running.
    if(actorData[0][4]==15&&actorData[0][5]>0)
    return;
    int[][] projectiles = this.projectiles;
    int type, index, usedCells = 0;
    int x = 0;
    int y = 0;

    for (int i = 0; i < difficulty; i++) {

    // A slot counts as used for this tick even if it leaves the board below. Direction 1 counts
    // down and is freed below -18, while direction 2 counts up and is freed past boardHeight.
    if (projectiles[i][1] != 0) {
	usedCells++;
  		if (projectiles[i][1] == 1) {
  		projectiles[i][0]--;
  		if(projectiles[i][0]<-18){
  			projectiles[i][1] = 0;
  			projectiles[i][2] = 0;
  		}
  		} else {
  		projectiles[i][0]++;
  		if(projectiles[i][0]>boardHeight){
  			projectiles[i][1] = 0;
  			projectiles[i][2] = 0;
  		}
  		}
		  if(projectiles[i][0]+offset2>0){
		  	// Integer division maps the position to a row. A drop is tried only on the carrier's
		  	// own row and when the position modulo 8 is 4, so position 52 checks row 3 and 53 does
		  	// not.
		  	int y2 = projectiles[i][0]/16;
		  	if(y2>=columnCount)
		  		continue;
	      if (projectiles[i][2] != 0 && projectiles[i][3] == y2) {
	         if (projectiles[i][0] % 8 == 4) {
	            
		         y = y2;
		         index = -1;
		          int count2=6;
		   	    // The drop needs columns 6 to coins-1 of that row to be empty, and the block is
		   	    // then placed at column 7 with an offset of -14.
		   	    for (int x2=count2; x2<coins;x2++) {
		   	         if ( grid[y][x2] != -1) {  // check if occupied
		   	             index = grid[y][x2];
		   	             break;	
		   	         }   
		   	    }  
		   	    if (index == -1) {
		   	       index = claimCell(projectiles[i][2], y, count2+1);
		            projectiles[i][2] = 0;
		   	       objects[index][4] = -14;      
		               addScore(0, 1);
		               highScores[0][0]++;
		   	    } 
	         }
	      }
		  }
    }
    }  	
    // A new carrier starts only if a slot is free, and even then only with a 1-in-25 chance per
    // tick.
    if (usedCells >= difficulty) {
    return;
    }

    type = random.nextInt();
    if (type < 0) {
    type *= -1;
    }
    type = type % 25;

    if (type != 1) {
    return;
    }

    y = random.nextInt() % columnCount;
    if (y < 0) {
    y *= -1;
    }

    type = randomEnemyType();

    if(type==-1)
    	return;

    int side = random.nextInt();
    if (side < 0) {
    side *= -1;
    }
    // Each side has an even chance. Direction 1 starts at boardHeight-2, and direction 2 starts at
    // -16.
    x = side % 2;

    for (int i = 0; i < difficulty; i++) {
    if (projectiles[i][1] == 0) {
    projectiles[i][2] = type;
    projectiles[i][3] = y;
    projectiles[i][1] = 1 + x;
	    if(projectiles[i][1]==1){
	    	projectiles[i][0] = boardHeight - 2;
	    	return;
	    }	    	
	    projectiles[i][0] = -16;
    return;
    }
    }

    }

    /* compute a random item */
    public int randomEnemyType() {
        int enemyType = -1;
        int type = random.nextInt();
        if (type < 0) {
            type *= -1;
        }
        type = type % 101;
        // Out of 101 outcomes, 76 give a coloured block from 4 to 7, 9 give type 3, 6 give an item
        // from 8 to 12, 6 give one from 13 to 15, 3 give 16 or 17, and 1 gives type 18.
        if (type <= 75) {
            type = random.nextInt();
            if (type < 0) {
            type *= -1;
            }
            enemyType = 4 + type % 4;
        } else if (type <= 84) {
        		enemyType = 3;
		} else if (type <= 90) {
			    type = random.nextInt();
	            if (type < 0) {
	                type *= -1;
	            }
	            enemyType = 8 + type % 5;
        } else if (type <= 96) {
			    type = random.nextInt();
	            if (type < 0) {
	                type *= -1;
	            }
	            enemyType =  13 + type % 3;
	    } else if (type <= 99) {
            // Which of 16 and 17 can appear depends on actorData[0][1]: 0 allows either, 1 gives
            // only 16, and any other value gives only 17.
            if (actorData[0][1] == 0) {
	            type = random.nextInt();
	            if (type < 0) {
	                type *= -1;
	            }
	            enemyType = 16 + type % 2;
            } else if (actorData[0][1] == 1) {
            	enemyType = 16;
            } else {
            	enemyType = 17;
            }
        } else if (type <= 100) {
        	enemyType = 18;
        }

        return enemyType;
    }      

    /* Init the board arrays */
    public void initBoard() {
    
	    columnCount = 10;
	    coins = 10;
	    grid = new int[columnCount][coins];
	    flags = new byte[columnCount][coins];
	    
	    // With 10 rows and columns of 16 pixels, boardHeight is 176 and boardWidth is 206.
	    boardHeight = 16 + columnCount * cellSize;
	    boardWidth = 46+coins *  cellSize;
	    // One object slot per cell plus two spare, each with 10 fields.
	    objects = new int[columnCount*coins+2][10];
    }
    
    /* Release board mem (after game halt) */
    void releaseBoard() {
	    // After this, resetState and processBoard fail until initBoard runs again.
	    grid = null;
	    flags = null;
    }

    /* Reset fields and game objects  */
    public void resetState() {

    // counters
    for (int i = 0; i < highScores[0].length; i++) {
    highScores[0][i] = highScores[1][i] = 0;
    }

    // unit data
    for (int i = 0; i < actorData[0].length; i++) {
    actorData[0][i] = actorData[1][i] = 0;
    }

    // playground
    for (int y = 0; y < grid.length; y++) {
    // Every cell must start at -1, because the fill and all the neighbour checks treat -1 as
    // empty.
    for (int x = 0; x < grid[y].length; x++) {
        grid[y][x] = -1;
    }
    }

    // game objects
    for (int i = 0; i < objects.length; i++) {
	    for (int j=0; j<objects[i].length; j++) 
	    {
	    	objects[i][j] = 0;
	    }    
    }
    
  	// moving items
    for (int i = 0; i < projectiles.length; i++) {
    for (int j = 0; j < projectiles[i].length; j++) {
    projectiles[i][j] = 0; 
    }
    }

    }

    /* create blocks and the player and place them */
    public void fillBoard() {
    int y, type;

      // creating all blocks
      
      for (int i = 0; i < columnCount; i++) {
        type = random.nextInt();
        if (type < 0) {
           type *= -1;
        }
        y = type % columnCount;
        // Blocks go into a random row, at the first free cell counting from column 0. A full row
        // skips that block.
        for(int x2=0; x2<coins; x2++) {    // first free cell of the row
           if(grid[y][x2] == -1) {
              claimCell(randomEnemyType(),y,x2);          
              break;
           }
        }
      }
      
     type = random.nextInt();
     if (type < 0) {
        type *= -1;
     }
     y = type % columnCount;
     // The player goes to the first free cell of a random row. If that row is full, no player is
     // placed.
     for(int x2=0; x2<coins; x2++) {    // first free cell of the row
        if(grid[y][x2] == -1) {
           placeUnit(1, y,x2,0);
           actorData[0][2]=1;
           break;
        }
     }
    
    }
    private int newCellHandle(int index) {
          // Creates the render item for a vanishing object with hint bits 1 and 4 set, and returns
          // the handle that callers store in [8].
          RenderItem temp2 = renderer.obtainItem();
          temp2.frame = frameIdx[2];
          temp2.hints |= 1;
          temp2.hints |= 4;
          return renderer.addItem(temp2);
    }
    private int placeUnit(int type, int x, int y, int index) {
	    int index2;
	
	    index2 = allocateSlot(type);
	    
	    // The first coordinate is the grid row and the second the column. Only actor 0 gets a grid
	    // cell.
	    if (index == 0) {
	    	grid[x][y] = index2;
	    } else {
	    	// no grid is allocated for other units, so this throws
	    	((int[][]) null)[x][y] = index2;
	    }
	
	    objects[index2][1] = x;
	    objects[index2][2] = y;
	    actorData[index][0] = index2;
	    
	    // Facing starts at 3, so tryStepForward and tryBuild first look one row up.
	    actorData[index][15] = 3;
	    return index2;
    	}

  }
