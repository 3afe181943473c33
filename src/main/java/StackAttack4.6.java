/*
 * A MIDlet game that paints one of several screens chosen by isize and advances a grid board once
 * per logic tick. Each board object is a row in imgs: column 0 is its type code, columns 1 and 2
 * are its grid column and row, and columns 3 and 4 are pixel offsets still to be stepped off;
 * grid[column][row] points back to that row. myLogic steps moving objects, runs two countdown type
 * ranges and removes finished objects. The two actors keep their state in actorData, and a chain
 * of calls drains their queued commands: updateActor, then updateActorTimers, then
 * updateActorAction and shiftActorQueue. rgbData is a 32x20 pixel map that clearMap,
 * fillBackground and drawCellMarker write and blitBuffer draws.
 */
import com.siemens.mp.lcdui.KeyDispatcher;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.World;
import javax.microedition.midlet.MIDlet;

public class StackAttack4 extends MIDlet implements CommandListener, KeyDispatcher, ItemCommandListener {
    /**
     * Selects the branch paint draws; a value matching no case leaves the screen untouched.
     */
    private int isize;
    public boolean paused;
    public GameLoopCanvas canvas;
    /**
     * Mode code read by myLogic: 2 runs the board update, 3 counts pressCounter down and then
     * calls setDelay(10), and 5 freezes updates the same way paused does.
     */
    private int delay;
    private Vector entries;
    /**
     * Guards against re-entry: paint and myLogic each return at once if their flag is already set,
     * and clear it on the way out.
     */
    boolean updating = false, painting = false;
    /**
     * grid holds an imgs index per cell, or -1 for an empty cell.
     */
    int[][] imgs = null, grid;
    /**
     * Set during a tick when an object that was moving lands and tryMove reports contact; it makes
     * myLogic call processBoard once after the loop, then it is cleared.
     */
    boolean boo = false;
    /**
     * columnCount bounds grid columns and coins bounds grid rows in checkNeighbours; columnCount
     * also centres markers in drawCellMarker.
     */
    int columnCount = 0, coins = 0;
    boolean attacking = false;
    /**
     * temp collects running time in milliseconds; start is reset every tick, and also while
     * paused, so paused time is never added.
     */
    long start = 0, temp = 0;
    /**
     * One row of 20 ints per actor. Column 0 is its imgs index, 10 its current state and 9 the
     * previous state, 7 a pending action, and 11 to 14 a queue of commands. Column 15 is passed to
     * setTimer as its timer argument.
     */
    int[][] actorData = new int[2][20];
    /**
     * Index into sp.activeItems of each actor's sprite.
     */
    int[] actorSlots = new int[2];
    /**
     * Sprite indices; entries 4 and 6 are the items stepped by the two animation advancers.
     */
    int[] itemIdx = new int[8];
    SpriteRenderer sp = new SpriteRenderer(this);
    int bufWidth = 32, bufHeight = 20;
    /**
     * 32 * 20 = 640 pixels, row-major, with a stride of bufWidth.
     */
    int[] rgbData = new int[bufWidth * bufHeight];
    /**
     * Divisor that turns pixel offsets into marker pixels; an offset of 8 becomes a shift of -2.
     */
    int scale = 4;
    private Random random = new Random();
    int level;
    String[] levels2;
    /**
     * Time value passed to mWorld.animate. It grows by 120 on each paint and goes back to 0 once
     * it passes 3840, so the loop restarts after 33 frames.
     */
    int angle = 0;
    World mWorld = null;
    Graphics3D mGraphics3D = null;
    /**
     * The image branches draw only while this is set and then clear it, so each request draws the
     * image once.
     */
    private boolean refresh = false;
    int pressCounter = 0;
  
    /**
     * Synchronized, and also guarded by painting, so a nested call returns without drawing.
     */
    public synchronized void paint(Graphics g) {
        if (painting)
            return;
        painting = true;
        switch (isize) {
            case 3:
                try {
                    if (refresh) {
                       g.setColor(0);
                       g.fillRect(0, 0, 132, 176);
                       // The image is created anew on each refresh. If loading fails, the catch
                       // skips the line that clears refresh, so the next paint tries again.
                       g.drawImage(Image.createImage("/s.jpg"), 66, 88, Graphics.HCENTER | Graphics.VCENTER);
                        g.setColor(0xffffff);
                        // Small triangle in the bottom-right corner of the 132x176 area.
                        g.fillTriangle(122, 168, 128, 168, 125, 173);
                        refresh = false;                      
                    }
                }
                catch (Exception e) {
                }
                break;
            case 13:
                   g.setColor(0);
                   g.fillRect(0, 0, 132, 176);
                   g.setColor(0xffffff);                
                  // The world is animated before binding, so the render below shows the current
                  // angle.
                  mWorld.animate(angle);
                  angle += 120;
                  if (angle > 3840) {
                      angle = 0;}
                  // bindTarget and releaseTarget must pair around render; the text is drawn with g
                  // only after release.
                  mGraphics3D.bindTarget(g);
                  mGraphics3D.render(mWorld);
                  mGraphics3D.releaseTarget();
                  String x = getString2(143);
                  g.setColor(0xffffff);
                  // Centred on x 66, half of the 132-pixel width, one font height from the top.
                  g.drawString(x, 66 - Font.getDefaultFont().stringWidth(x) / 2, 0 + Font.getDefaultFont().getHeight(), 0);                    
                      break;
            case 2:
                try {
                    if (refresh) {
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, 132, 176);
                        // Same resource call as case 1, but with 10 as the third argument instead
                        // of 16.
                        g.drawImage(loadImage("/", "i.p", 10), 66, 88, Graphics.HCENTER | Graphics.VCENTER);
                          g.setColor(0);
                          g.fillTriangle(122, 168, 128, 168, 125, 173);
                        refresh = false;
                    }
                }
                catch (Exception e) {
                }
                break;
        
            case 1:
                try{

                    if (refresh) {
                        Image i = loadImage("/","i.p",16);
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, 132, 176);
                        g.drawImage(i, 66, 88, Graphics.HCENTER | Graphics.VCENTER);
                        g.setColor(0);
                        g.fillTriangle(122, 168, 128, 168, 125, 173);                            
                        refresh = false;
                    }
                }catch(Exception ex){}
                break;     
            // These codes share the scene screen: the scene is drawn, then a black band over the
            // top 40 pixels carries two level names.
            case 16:
            case 38:
            case 82:
            case 51:
            case 48:
            case 81:
            case 74:
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
                g.setColor(0xffffff);
                paintScene(g);
                g.setColor(0);
                g.fillRect(0, 0, 132, 40);
                g.setColor(0xffffff);
                g.drawString(levels2[level], 5, 10, 0);
                int h = Font.getDefaultFont().getHeight();
                // The next name wraps with modulo; with 5 names and level 4, (4 + 1) % 5 gives 0.
                g.drawString(levels2[(level + 1) % (levels2.length)], 5, 10 + h, 0);
                break;
            case 802:
            case 806:
                String s = getString2(143);
                g.setColor(0xffffff);
                g.fillRect(0, 0, 132, 176);
                g.setColor(0);
                int widtho = Font.getDefaultFont().stringWidth(s);
                int heightho = Font.getDefaultFont().getHeight();
                // Centres the string on the point (88, 66) by subtracting half its width and half
                // its height.
                g.drawString(s, 88 - widtho / 2, 66 - heightho / 2, Graphics.TOP | Graphics.LEFT);
                break;
            // Draws the same way as 802 and 806.
            case 906:
                String so = getString2(143);
                g.setColor(0xffffff);
                g.fillRect(0, 0, 132, 176);
                g.setColor(0);
                int widtha = Font.getDefaultFont().stringWidth(so);
                int heighta = Font.getDefaultFont().getHeight();
                g.drawString(so, 88 - widtha / 2, 66 - heighta / 2, Graphics.TOP | Graphics.LEFT);
                break;      
        } 
        painting = false;
    }     
   
    private void myLogic() {
        // This countdown runs on every call, even while paused, so the switch to mode 10 happens
        // after pressCounter ticks however the game stands.
        if (delay==3) {
            pressCounter--;
            if (pressCounter<=0) {
                setDelay(10);
            }            
        }
        
        // Keeping start current here means the running time in temp skips pauses.
        if ((paused) || (delay==5))
        {
            start=System.currentTimeMillis();
            return;
        }
        if (updating) {
            return;
        }
        updating = true;       
        // Input, timers and flags are processed before any board object moves this tick.
        updateFromInput();   
        tickTimers(0);
        clearFlags(0);
        int[][]attr = imgs;
      
        // Only mode 2 does board work; other modes reach only the spawn update below.
        switch (delay) {
           case 2:
               int i = 0;
               checkGoal();
               
               if (!paused) {
                   temp += System.currentTimeMillis() - start;
               }
               start=System.currentTimeMillis();
               // The units run first; then only actor 0 goes through updateActor here.
               updateActors();
               updateActor(0);
               for (i = 0; i < attr.length; i++) {
                   int type = attr[i][0];
                   // Types 0 to 2 are not animated here; type 1 is the actor type, as
                   // drawCellMarker and tryMove treat it.
                   if ((type == 0) ||
                       (type == 2) ||
                       (type == 1))                 
                       continue;
                   else if ((type >= 3) && (type <= 18)) {
                       // x records whether the object still had an offset before this step, so boo
                       // is set only by objects that land this tick.
                       int x=0;
                       //object is moving or has just stopped moving
                       if (attr[i][3] != 0 || attr[i][4] != 0)
                           x=1;
                       // Short-circuit order matters: tryMove runs only once stepMovement reports
                       // the offsets at zero.
                       if ((stepMovement(i)) && (tryMove(i)) && (x==1))
                               boo = true;
                       checkNeighbours(i);
                   }
                   else if ((type >= 27) && (type < 35))
                       {
                        attr[i][0]++;
                       if (attr[i][0]==35)
                       {
                           attr[i][8] = newCellHandle(i);
                            attr[i][0] = 19;
                           attr[i][9] = 1;
                       }
                   }
                       else if ((type >= 19) && (type < 27)) {
                       // Types 19 to 26 count up the same way; on reaching 27 the object either
                       // respawns or leaves the board.
                       attr[i][0]++;
                       if (attr[i][0] == 27) {
                           // Column 7 equal to 1 marks an object owned by an actor, whose
                           // actorData column 2 count is decremented.
                           if (attr[i][7] == 1) {
                               int playerId = findUnitSlot(i);
                               if (playerId!=-1) {                                         
                                   actorData[playerId][2]--;                                   
                                   // While the count stays positive, for example 3 going to 2, the
                                   // actor respawns instead of being removed.
                                   if (actorData[playerId][2] > 0) {
                                       respawnActor(i, playerId);
                                   } else
                                   {
                                       if (playerId==0) {
                                           // Player 0's cell is cleared in grid before
                                           // releaseCell, so no stale index remains.
                                           grid[attr[i][1]][attr[i][2]] = -1; //remove from grid
                                           releaseCell(i,false);
                                       } else {
                                           int[][] enemyGrid = null;
                                           enemyGrid[attr[i][1]][attr[i][2]] = -1;
                                           releaseCell(i,true);
                                       }                                   
                                       // Reached only when the count hits zero; mode 3 then starts
                                       // the pressCounter countdown.
                                       setDelay(3);
                                   }
                               }
                           } else {
                               
                               // Objects not owned by an actor free their grid cell and the sprite
                               // item held in column 8.
                               grid[attr[i][1]][attr[i][2]] = -1;
                               sp.releaseItem(attr[i][8]);
                               releaseCell(i,false);
                           }
                       }
                   }
               }             
               break;          
        }
      
        if (boo) {
            // processBoard runs at most once per tick, after every object has moved.
            processBoard();
        }
        updateSpawns();
        boo=false;
        updating = false;
    }
    
     /**
      * Chooses the sprite animation row and frame range for an actor from an action code. Some
      * branches read actor state columns 4, 10 and 15 instead of the timer argument.
      */
     private void setTimer(int index,int action, int timer, boolean reset) {
      DrawItem di = sp.activeItems[actorSlots[index]];      
      // reset only raises the flag in column 19; nothing here clears it.
      if (reset)
         actorData[index][19]=1;       
      switch (action)
      {
      case 0:
          // Action 0 gives a random idle start unless column 4 is 13 or 14, in which case a single
          // frame is shown.
          if (actorData[index][4] != 13 && actorData[index][4] != 14) {
              int randy=random.nextInt();
              // The value is made non-negative before the modulo, so it yields a start frame from
              // 0 to 6; 23 % 7 gives frame 2.
              if (randy<0)
                  randy*=-1;
              di.animation = 0;
              di.frame=0+(randy%7);
              di.endFrame=21;
              break;
          }
          // A one-frame range: frame 0 if column 15 is 3, otherwise frame 3, with endFrame one
          // past it.
          di.animation = 1;
          if (actorData[index][15] == 3)
              di.frame = 0;
          else
              di.frame = 3;
          di.endFrame = di.frame + 1;
          break;
      case 1:
      case 4:
         di.animation = 3;
         di.frame = 0;    di.endFrame = 6;
         // A timer of 1 picks the second half of the sheet, frames 6 to 12, instead of 0 to 6.
         if (timer==1) {
             di.frame = 6;
             di.endFrame = 12;
         }
         break;
      case 2:
      case 3:
        di.animation = 1;
        di.frame = 0;    di.endFrame = 3;
        // The same range choice keyed on the current state in column 10 instead of the timer.
        if (actorData[index][10] == 3)
         {
             di.frame = 3; di.endFrame = 6;
         }
        break;
      case 5:
      case 6:
       di.animation = 3;
        di.frame = 0;    di.endFrame = 6;                
         if (actorData[index][10] == 6) {
             di.frame = 6;
             di.endFrame = 12;
         }
         break;
       case 7:
           di.animation = 3;
        di.frame = 0;    di.endFrame = 6;                
         if (timer==1) { 
             di.frame = 6;
             di.endFrame = 12;
         }
         break;
      case 8:
      case 9:
        di.animation = 2;
        di.frame = 0;   di.endFrame = 3;
         if (actorData[index][10] == 9) {
             di.frame = 3; di.endFrame = 6;
         }
         break;
      }     
   }
   
   private void clearMap() {
        // Resets every pixel of the buffer to 0 before markers are drawn.
        int[] m1 = rgbData;
        int channels = (m1.length);
        int x = 0;
        for (x = 0; x < channels; x++) {
            m1[x] = 0;
        }
    }
   
   /**
    * Paints each of the 20 rows: 6 edge pixels on each side get colour, and the 20 middle pixels,
    * 6 to 25, get 0xffffff.
    */
   private void fillBackground() {
       int[] m1 = rgbData;
         int x = 0;
         int pos=0;
         int colour = 0;
         // The edges are 0 unless the board has 16 columns. At 2 pixels per cell a 16-column board
         // fills all 32 pixels, while a 10-column board centred by drawCellMarker covers exactly
         // pixels 6 to 25.
         if (16 == columnCount) {
             colour = 0xffffff;
         }
         for (x = 0; x < bufHeight; x++) {
             m1[pos + 0] = colour;
             m1[pos + 1] = colour;
             m1[pos + 2] = colour;
             m1[pos + 3] = colour;
             m1[pos + 4] = colour;
             m1[pos + 5] = colour;

              m1[pos + 6] = 0xffffff;
             m1[pos + 7] = 0xffffff;
             m1[pos + 8] = 0xffffff;
             m1[pos + 9] = 0xffffff;
             m1[pos + 10] = 0xffffff;
             m1[pos + 11] = 0xffffff;
             m1[pos + 12] = 0xffffff;
             m1[pos + 13] = 0xffffff;
             m1[pos + 14] = 0xffffff;
             m1[pos + 15] = 0xffffff;
             m1[pos + 16] = 0xffffff;
             m1[pos + 17] = 0xffffff;
             m1[pos + 18] = 0xffffff;
             m1[pos + 19] = 0xffffff;
             m1[pos + 20] = 0xffffff;
             m1[pos + 21] = 0xffffff;
             m1[pos + 22] = 0xffffff;
             m1[pos + 23] = 0xffffff;
             m1[pos + 24] = 0xffffff;
             m1[pos + 25] = 0xffffff;         
             m1[pos + 26] = colour;
             m1[pos + 27] = colour;
             m1[pos + 28] = colour;
             m1[pos + 29] = colour;
             m1[pos + 30] = colour;
             m1[pos + 31] = colour;
             pos += bufWidth;         
         }
     }
   
   private void blitBuffer(int x, int y) {
         // Draws the whole buffer at (x + 1, y + 3) with alpha processing on.
         sp.graphics.drawRGB(rgbData, 0, bufWidth, x + 1, y + 3, bufWidth, bufHeight, true);
     }
   
   /**
    * Each grid cell maps to a 2x2 pixel block, with rows flipped so grid row 0 sits at the bottom.
    * For example, with 10 columns diff is (16 - 10) / 2 = 3; cell (0, 0) with no offset gives x2 =
    * 6 and y2 = 2, filling pixels 6 and 7 of buffer rows 18 and 19.
    */
   private void drawCellMarker(int obj, int x, int y) {
         int[] m1 = rgbData;
         int tileSize = bufHeight;
         int ts = bufWidth;
         int type = imgs[obj][0];
         int colorTemp = 0;
         int diff = (16 - columnCount) / 2;
         // The one-row shift keeps y2 at 2 or more when the offset is zero, so the lower row index
         // stays within the 20 buffer rows.
         y++;
         int offSetX = 0;
         int offSetY = 0;
         if (imgs[obj][3] != 0) {
             // Offsets are divided by scale and negated, so a marker trails toward its old cell
             // while the object is still stepping.
             offSetX = (imgs[obj][3] / scale) * -1;
         }
         if (imgs[obj][4] != 0) {
             offSetY = (imgs[obj][4] / scale) * -1;
         }
         switch (type) {
             case 1:
                 int playerId = findUnitSlot(obj);
                 int x1 = (x + diff) * 2 + offSetX;
                 int y1 = (y + 1) * 2 + offSetY;
                 // The actor's colour comes from column 1 of its actorData row: 0 is red, 1 blue,
                 // 2 green, all opaque.
                 switch (actorData[playerId][1]) {
                     case 0:
                         colorTemp = 0xFFFF0000;
                         break;
                     case 1:
                         colorTemp = 0xFF0000FF;
                         break;
                     case 2:
                         colorTemp = 0xFF00FF00;
                         break;
                 }

                 // Actors get a second block one cell above their own, in the same colour.
                 m1[((tileSize - y1) * ts) + x1] = colorTemp;
                 m1[((tileSize - (y1-1)) * ts) + x1] = colorTemp;
                 m1[((tileSize - y1) * ts) + x1+1] = colorTemp;
                 m1[((tileSize - (y1-1)) * ts) + x1+1] = colorTemp;
                  break;
             default:
                 // Every non-actor type is drawn as an opaque black block.
                 colorTemp = 0xFF000000;
                 break;
         }
         int x2 = (x + diff) * 2 + offSetX;
         int y2 = (y) * 2 + offSetY;
         m1[((tileSize - y2) * ts) + x2] = colorTemp; //top left
         m1[((tileSize - (y2-1)) * ts) + x2] = colorTemp; //bottom left
         m1[((tileSize - y2) * ts) + x2+1] = colorTemp; //top right
         m1[((tileSize - (y2-1)) * ts) + x2+1] = colorTemp;//bottom right
     }
     /**
      * Draws the current frame and then advances it. Past endFrame it restarts at 0, not at the
      * range's first frame.
      */
     private void advanceAnimation() {
        DrawItem di = sp.activeItems[itemIdx[4]];         
        sp.drawItem(itemIdx[4]);
        di.frame++;
        if (di.frame >= di.endFrame) {
            di.frame = 0;   }
    }
    /**
     * Same stepping for entry 6; finishing a cycle also clears attacking.
     */
    private void advanceAnimationAndReset() {
        DrawItem di = sp.activeItems[itemIdx[6]];         
        sp.drawItem(itemIdx[6]);
        di.frame++;
        if (di.frame >= di.endFrame) {
            di.frame = 0;   attacking=false;}
    }
   
    /**
     * Sets the death animation row from frame 0 and leaves endFrame as it was.
     */
    private void setDyingAnimation(int index)
    {       
        int actorSlot = findUnitSlot(index);
        int slotID = actorSlots[actorSlot];
        DrawItem di = sp.activeItems[slotID];
         di.animation = 4;
        di.frame = 0;
    }
   
    /**
     * Finishes an actor's movement step and then runs its timers and queued commands.
     */
    private void updateActor(int index) {

        boolean top = false;
        if (actorData[index][10] == 0) {
            top = true;
        }

        // State 12 skips all actor processing for this tick.
        if (actorData[index][10] == 12) {
            return;
        }

        // Braces are missing, so the first else binds to the stepMovement test and the last else
        // to this test; with column 1 equal to 3, movement is skipped and only timers run.
        if (actorData[index][1]!=3)
        if (stepMovement(actorData[index][0])) //if player is NOT moving
        {
            // A landing actor already in state 0 gets its timers reset; any other state returns to
            // the idle animation.
            if (top) {
                resetTimers(index);
            } else {
                setTimer(index, 0, actorData[index][15], true);
            }
            actorData[index][9] = actorData[index][10];
            actorData[index][10] = 0;

            // Only actor 0 calls openScreenFor with each state change.
            if (index == 0)
                openScreenFor(0);
            updateActorTimers(index);
        } else {
            // While still moving, the pending action is dropped, so input given during a step is
            // ignored.
            actorData[index][7] = 0;
        }
        else
            updateActorTimers(index);
    }
    
    private void updateActorTimers(int index) {
        // Column 5 counts down; when it reaches zero, column 4 is cleared as well, so a value of 2
        // is cleared after two ticks.
        if (actorData[index][5] != 0) {// tick down animation
            actorData[index][5]--;
            if (actorData[index][5] <= 0) {
                actorData[index][5] = 0;
                actorData[index][4] = 0;
                }
         }

        if (actorData[index][10] == 0) {
            // With a queued command, actions 5 and 6 are not applied; the queue head is taken only
            // if the actor is still idle afterwards.
            if (actorData[index][11] != 0) {
                if ((actorData[index][7] != 0) &&
                    (actorData[index][7] != 5) &&
                    (actorData[index][7] != 6)) {
                   updateActorAction(index);
                }


                if (actorData[index][10] == 0)
                {
                    shiftActorQueue(index);
                }
            } else {
                if (actorData[index][7] != 0) {
                    updateActorAction(index);
                }
                // The actor is idle, has an object and is above row 0. tryMove returning false
                // means it already moved the object with moveObject(index, 2), so the actor enters
                // falling state 1.
                if ((actorData[index][10] == 0)
                        && (actorData[index][0] != -1) &&
                        (imgs[actorData[index][0]][2] > 0)) {
                    if (!tryMove(actorData[index][0]))
                    {
                        actorData[index][9] = actorData[index][10];
                        actorData[index][10] = 1;
                        if (index == 0)
                            openScreenFor(1);
                        setTimer(index, 1, actorData[index][15], true);//fall
                    }
                }
            }
        } else if (actorData[index][7] != 2 && actorData[index][7] == 3) {
        }
    }
     /**
      * Applies the pending action in column 7 and always clears it, except that state 12 clears it
      * without acting.
      */
     private void updateActorAction(int index) {
        int[][] actorDatas = actorData;
         if (actorDatas[index][10] == 12) {
             actorDatas[index][7] = 0;
             return;
         }
        int actorTop = actorDatas[index][7];
        if (actorTop != 0) {
        switch (actorTop) {
            case 2:
            {
                if (actorDatas[index][10] == 0) {

                    // Coming from state 2 or 3, support is checked first, and an unsupported actor
                    // switches to falling instead of stepping.
                    if (actorDatas[index][9] == 3 ||
                            actorDatas[index][9] == 2) {
                        if (!tryMove(actorDatas[index][0])) {
                            actorData[index][9] = actorData[index][10];
                            actorData[index][10] = 1;
                            if (index == 0)
                                openScreenFor(1);
                            setTimer(index, 1, actorData[index][15], true);
                        }
                    }
                    if (actorDatas[index][10] == 0) {
                        // Action 2 steps with direction 3 and action 3 with direction 1, but only
                        // if the check above left the actor idle.
                        stepActor(index, 3);
                    }
                }
                break;
            }
            case 3:
            {
                if (actorDatas[index][10] == 0) {
                    if (actorDatas[index][9] == 3 ||
                            actorDatas[index][9] == 2) {
                        if (!tryMove(actorDatas[index][0])) {
                            actorDatas[index][9] = actorDatas[index][10];
                            actorDatas[index][10] = 1;
                            if (index == 0)
                                openScreenFor(1);
                            setTimer(index, 1, actorDatas[index][15], true);
                        }
                    }
                    if (actorDatas[index][10] == 0) {
                        stepActor(index, 1);
                    }
                }
                break;
            }
            case 4:
            {
                // Actions 4 to 6 step only while the actor's row is 5 or less.
                if ((actorDatas[index][10] == 0) &&
                        (imgs[actorDatas[index][0]][2] <= 5)
                        ) {//y limit
                    stepActor(index, 0);
                }
                break;
            }
            case 5:
            {
                if ((actorDatas[index][10] == 0) &&
                        (imgs[actorDatas[index][0]][2] <= 5)
                        ) {
                    stepActor(index, 4);
                }
                break;
            }
            case 6:
            {
                if ((actorDatas[index][10] == 0) &&
                        (imgs[actorDatas[index][0]][2] <= 5)
                        ) {
                    stepActor(index, 5);
                }
                break;
            }
        }
        actorDatas[index][7] = 0;
        }
    }
     /**
      * Takes the head command from column 11 and then shifts the queue down one place; [4, 2, 0,
      * 0] becomes [2, 0, 0, 0].
      */
     private void shiftActorQueue(int index) {
         actorData[index][9] = actorData[index][10];
         switch (actorData[index][11]) {
             case 2:
                 tryAdvance(index, 3);
                 break;
             case 3:
                 tryAdvance(index, 1);
                 break;
             case 4:
                 // The row limit of 5 keeps the lookup two rows above at row 7 or less. The move
                 // goes ahead if that cell is empty or holds anything but type 2.
                 if (imgs[actorData[index][0]][2] <= 5) {

                     //check grid above to see if empty
                     int cell = grid[imgs[actorData[index][0]][1]][imgs[actorData[index][0]][2] + 2];
                     if ((cell == -1) || (imgs[cell][0] != 2))
                     {
                         moveObject(actorData[index][0], 0);
                         actorData[index][9] = actorData[index][10];
                         actorData[index][10] = 4;
                         if (index == 0)
                             openScreenFor(4);
                         setTimer(index, 4,     actorData[index][15], true);
                     }
                 }
                 break;                   
         }
         //shift queue
         actorData[index][11] = actorData[index][12];
         actorData[index][12] = actorData[index][13];
         actorData[index][13] = actorData[index][14];
         actorData[index][14] = 0;

     }
    
    private void updateActors()
    {
        // Column 6 must be non-zero for updateUnit to run on an actor.
        if (actorData[0][6] != 0)
            updateUnit(0);  
        if (actorData[1][6] != 0)
            updateUnit(1);  
    }
   
    /**
     * For types below 19, each call moves both offsets 2 toward zero; an offset of 8 becomes 6, 4,
     * 2, then 0 over four calls. The result is true once both offsets are zero, whatever the type.
     */
    private boolean stepMovement(int index) {
         int[][] a = imgs;

         if (a[index][0] < 19) {
             if (a[index][3] != 0) { // horizontal movement
                 if (a[index][3] > 0) {
                     a[index][3] -= 2;
                 } else
                 {
                     a[index][3] += 2;
                 }
             }
             if (a[index][4] != 0) { // vertical movement
                 if (a[index][4] > 0) {
                     a[index][4] -= 2;
                 } else
                 {
                     a[index][4] += 2;
                 }
             }
         }
         //if offsets are 0,0, movement is complete
         return ((a[index][3] == 0) && (a[index][4] == 0)) ? true : false;
     }
     
   //check the surrounding grid cells for objects that collide with this one
     private boolean checkNeighbours(int pos) {
         // An object in row 0 never reports contact.
         int[][] a = imgs;
         boolean t = false;
         int[] t2 = a[pos];
         if (t2[2] == 0)
             return t;
         // Scans the columns one either side of the object, clamped to 0 and columnCount - 1, and
         // the two rows below it, clamped at 0 and coins - 1.
         int x = t2[1] - 1;
         int w = x + 2;
         if (x < 0)
             x = 0;
         if (w >= columnCount)
             w = columnCount - 1;
         int c = t2[2] - 1;
         int y = c - 1;
         if (y < 0)
             y = 0;
         if (c >= coins)
             c = coins - 1;
         int[][] g = grid;
         for (int i = x; i <= w; i++) {
             for (int j = y; j <= c; j++) {
                 int index = g[i][j];
                 if ((index == -1) || (index == pos))
                     continue;
                 int[] o = a[index];                      
                 // A neighbour to the right that is not moving right, or to the left that is not
                 // moving left, ends the scan of that column.
                 if (((t2[1] < i) && (o[3] <= 0)) || ((t2[1] > i) && (o[3] >= 0)))
                     break;
                 // Each row is 8 pixels high, with the offset applied. For example, row 3 with no
                 // offset is at 16 and row 2 is at 8, so dist is 8, which counts as contact for a
                 // non-actor.
                 int yVal = (t2[2] * 8) - (8 + (t2[4]));
                 int o2Val = ((o[2]) * 8) - (8 + (o[4]));
                 int dist=yVal - o2Val;
                 if (dist<0)
                {
                    dist=dist*-1; //absolute value
                }
                 // Actors, type 1, touch at a distance of up to 16 pixels; everything else at 8 or
                 // less.
                 if (o[0] == 1)
                     t = (dist <= 16) ? true : false;
                 else
                     t = (dist <= 8) ? true : false;
                 if (t) {
                     resolveCollision(pos, index);
                 }
             }
         }
         // t is overwritten for each neighbour checked, so the result reflects the last one
         // checked.
         return t;
     }
     private boolean tryMove(int index) {      

         int[][] a = imgs;
         // Index -1, which an actor without an object would pass, always fails.
         if (index == -1)
             return false;     
         boolean t = false;
         int x;
         if (a[index][2] != 0)
         {
             int[] z = candidateCells(a[index][1], a[index][2]);
             if (a[index][0] == 1)
             { 
                 // For an actor, the current cell is removed from the candidates so it does not
                 // count as occupied.
                 excludeCurrent(z);
             }
             int y = countOccupied(z);

             // With no occupied candidate, the object is moved through moveObject(index, 2) and
             // false is returned, which callers treat as unsupported.
             if (y == 0) {
                 moveObject(index, 2);
                 t = false;
             }
             else
             {
                x=y;
                t = true;
                if (a[index][0] == 1) {
                    for (int i = 0; i < x; i++) {

                        // pickNth is called with one-based positions 1 to y, and the result of the
                        // last resolveCollision is returned.
                        int next = pickNth(z,i + 1);
                        t = resolveCollision(index, next);

                         }
                    return t;
                }
            }
         } else
             t = true;
         return t;
     }
}
