/*
 * A MIDlet that holds the game's shared state and provides helpers for text and storage. Language
 * text comes from a resource file into the static langData, which getText decodes and wrapText
 * breaks into lines. Byte arrays and boolean arrays are each saved as record 1 of a record store
 * named by a prefix and an id. startApp and pauseApp switch the canvas and the paused flag and
 * clear the same actorData slots. Menu and soft-key commands are reduced to a 14-bit id and
 * passed on to handleCommand.
 */
import com.siemens.mp.lcdui.Form;
import com.siemens.mp.lcdui.KeyDispatcher;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import com.siemens.mp.game.Light;
import com.siemens.mp.resource.Resource;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import com.siemens.mp.io.file.FileConnection;
import java.util.Enumeration;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Spacer;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import java.util.Date;
import javax.microedition.lcdui.Graphics;
import java.io.OutputStream;

/*
 * Builds its whole user interface from a table of packed int pairs: buildScreen scans that table
 * for elements whose id matches and assembles a Canvas, Form, List or Alert, along with its
 * commands and items. The constructor probes for a messaging class and loads language data with
 * fallbacks. It also reads the stored settings and best score, marks the index arrays empty with
 * -1, and loads two M3G scenes for character selection and waiting. Navigation methods save form
 * input before changing screenId and redrawing. Shared state lives in a Vector of packed key/value
 * ints and a Vector used as a screen stack.
 */
/*
 * Builds and shows one game screen, chosen by screenId. showScreen gets the Displayable from
 * buildScreen and then fills it for that screen: form items, list entries and icons, values read
 * from numbered records, or input fields. It then makes the result current, with an Alert in front
 * of it when alertTitle and alertText are both set. Fields set before the call decide what a screen
 * holds; gameMode, selectedExtra, levelIndex, selectedOption, canSave and goalReached are read
 * here. When loading is true, the three 3D nodes get textures first, the screen becomes 13, and a
 * GameStateThread starts only after that screen is current.
 */
/*
 * A MIDlet runs a game as a state machine keyed on screenId, where only state 11 (play) advances
 * and redraws on each update() call, and the other states only react to keys. Key codes go through
 * registerKey into per-binding bit masks in actorData[0][17] and [18], and processKeys later turns
 * each set bit into a queueAction call. render() places a camera from the player's object cell
 * and clamps it to the world, then draws in layers through the shared SpriteRenderer: background,
 * objects dispatched by type range, markers, HUD and overlays. The few DrawItem slots in
 * renderer.activeItems are moved and redrawn many times per frame, so each draw must finish before
 * the next reposition.
 */
/**
 * update() and handleKeyPressed are synchronized on this instance, so a key press cannot change
 * screenId or paused while a frame is being advanced and drawn; keyEvent is not synchronized.
 */
/*
 * A MIDlet game that paints one of several screens chosen by screenId and advances a grid board
 * once per logic tick. Each board object is a row in objects: column 0 is its type code, columns 1
 * and 2 are its grid column and row, and columns 3 and 4 are pixel offsets still to be stepped off;
 * grid[column][row] points back to that row. myLogic steps moving objects, runs two countdown type
 * ranges and removes finished objects. The two actors keep their state in actorData, and a chain of
 * calls drains their queued commands: updateActor, then updateActorTimers, then updateActorAction
 * and shiftActorQueue. rgbData is a 32x20 pixel map that clearMap, fillBackground and
 * drawCellMarker write and blitBuffer draws.
 */
/*
 * Runs the moves of a grid puzzle game in a MIDlet: `grid` maps cells to object indices, `objects`
 * holds one state row per object, and two actors each steer one object through `actorData`.
 * `stepActor` takes an actor's requested step and either handles it itself (steps 0 and 2) or
 * hands it to `tryAdvance` (sideways steps 1 and 3) or `tryPush` (diagonal steps 4 and 5). These
 * build fixed-size candidate arrays in which -1 means empty, filter them with `pruneCandidates`
 * and `excludeCurrent`, and let the count from `countOccupied` pick a plain move, a push or a
 * chained push. Every accepted move goes through `moveObject`, which keeps `grid` and the object
 * row in step. Each accepted move then saves the old state code in slot 9, writes a new one to
 * slot 10, calls `playStateSound` for actor 0 only, and passes the same code to
 * `setAnimation`.
 */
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
/*
 * Holds the main game MIDlet's state and helpers around a slot table, `objects`, and a grid of
 * slot indices where -1 marks a free cell. `loadLevel` reads a bundled level chunk, places the
 * players and claims a cell for each listed object. `saveState` writes the first actor row, the
 * table, the grid, difficulty and carriers to record 10, and `loadState` reads them back in the
 * same order. `checkGoal` compares the goal kind and target from the level header against counters
 * and schedules a delay when the goal is met. A 3D selection screen cycles among three options,
 * swapping portrait textures and scrolling wrapped text, and `playStateSound` maps actor states to
 * sounds on the shared static sound player.
 */
public class StackAttack4 extends MIDlet 
implements CommandListener, KeyDispatcher, ItemCommandListener
{
	// packed menu and screen definitions
	private int[] menuData = {49152032, 1025, 49152048, 1026, 49152064, 1027, 1554, 4, -15971595, 1028, -16694059, 1028,
			-16138027, 1028, -16102923, 1028, -16676731, 1028, -16661307, 1028, -16646139, 1028, -15283915, 1028,
			1491843, 1049604, 2353, 91, -16777099, 91, 19705, 65627, 1661012019, 1049691, 0, 4112, 0, 4147, 0, 4134,
			3346, 39, -16400155, 39, -16400139, 39, -16400123, 39, -16400107, 39, -16400091, 39, 66435, 1049639, 625,
			53, 639875, 1049653, 42514, 54, -1979771, 54, 639875, 1049654, 209, 52, 17418361, 66612, 639875, 1049652,
			209, 87, 17041529, 66647, 263043, 1049687, 16146, 49, -15498123, 1073, -16005995, 49, 66435, 1049649, 18194,
			65, -16579899, 65, -16185339, 65, 803715, 1049665, 18194, 50, 770947, 1048626, 1857, 62, 493689, 65598,
			17597315, 1049662, 1169, 63, -16776027, 63, 803715, 1049663, 772217, 65599, 1137, 78, -16776059, 78, 803715,
			1049678, 772217, 65614, 2545, 41, 689027, 1048617, 625, 68, -16777099, 68, 838905, 65604, 17451059, 1049668,
			13842, 17, -16546955, 17, -16545867, 17, -16546987, 17, 263043, 1049617, 1233, 5, 789081, 65541, 66435,
			1049605, 42258, 40, -3634491, 40, -1996075, 40, 16860035, 1049640, 625, 10, -16777099, 10, 118009, 65546,
			84019, 1049610, 34834, 6, -15824059, 6, -16495787, 6, -16464155, 6, 899, 6, 66435, 1049606, 2833, 64,
			559657, 65600, 17385491, 64, 2881, 47, 33851513, 65583, 99203, 1049647, 19474, 7, -16071659, 1031,
			-16053403, 1031, -15990411, 1031, -16022827, 1031, -16088075, 1031, 66435, 1049607, 1041, 43, -16776155, 43,
			16877689, 65579, 115587, 1049643, 16146, 42, -15874955, 1066, -15858539, 1066, 115587, 1049642, 1137, 55,
			-16776059, 55, 16877689, 65591, 689027, 1049655, 1105, 57, -16776091, 57, 16877689, 65593, 689027, 1049657,
			1169, 56, -16776027, 56, 16877689, 65592, 689027, 1049656, 1073, 58, -16776123, 58, 16877689, 65594, 689027,
			1049658, 2913, 44, 16877689, 65580, 115587, 1049644, 0, 4144, 721, 46, 16877689, 65582, 115587, 1049646, 1,
			8, 16877689, 65544, 66435, 1049608, 0, 4107, 2353, 12, -16777099, 12, 134393, 65548, 1661143091, 1048588, 0,
			4109, 3089, 79, 17647737, 65615, 869251, 1048655, 3089, 83, 17664121, 65619, 885635, 1048659, 42514, 900,
			852867, 1049476, 2657, 902, 65095801, 66438, 852867, 1049478, 2657, 903, 25133092, 1927, 65095801, 66439,
			852867, 1049479, 2657, 904, 65095801, 66440, 852867, 1049480, 2657, 905, 14765305, 66441, 1661798451,
			1049481, 2657, 906, 51185785, 66442, 852867, 1049482, 2657, 800, 63457401, 66336, 82819, 1050400, 2657, 801,
			63457401, 66337, 82819, 1050401, 2657, 806, -16774923, 806, 50413721, 67366, 82819, 1050406, 2657, 802,
			63522937, 66338, 82819, 1050402, 3121, 803, 51087481, 66339, 82819, 1050403, 2657, 804, -16776523, 804,
			51087481, 66340, 82819, 1050404, 2657, 805, -16774827, 805, 63441017, 67365, 13108099, 1050405};
	// Current screen id
	/**
	 * Number of the screen showScreen builds next. Each case in showScreen's switch handles one
	 * number, and the loading path replaces it with 13.
	 */
	/**
	 * Selects the branch paint draws; a value matching no case leaves the screen untouched.
	 */
	private int screenId;
	// Text field contents per screen
	private String[][] textTable;
	// Key/value entries, key in the upper bits, value in the low byte
	/**
	 * Every element of history is dropped when screen 4 is shown.
	 */
	private Vector listSelections;
	// Screen stack
	private Vector history;
	// Lower nibble stores the type of the current screen
	/**
	 * Bits 4 to 7 decide whether a List screen gets its saved selection back when it is shown. For
	 * example, 0x13 shifted right by four and masked gives 1, which enables it.
	 */
	private int screenCode;
	// loaded language file without its length header
	public static byte[] langData;
	public boolean paused;
	public GameLoopCanvas canvas;
	// Passed to the screen being shown
	/**
	 * The Alert is shown only when both alertTitle and this text are non-null.
	 */
	private String alertTitle;
	private String alertText;
	private boolean loading;
	private int pendingState;
	// Tick interval
	/**
	 * Sub-state of play (screenId 11): phases 2 and 5 draw the scene, phase 5 always adds the
	 * pause screen, and phase 3 shows a centered text in which any key resets gameOverTimer.
	 */
	/**
	 * Mode code read by myLogic: 2 runs the board update, 3 counts gameOverTimer down and then
	 * calls setGamePhase(10), and 5 freezes updates the same way paused does.
	 */
	private int gamePhase;
	// Stored game settings
	/**
	 * Settings shared by all instances. Index 0 and index 1 feed the 0 to 100 gauge, index 1 also
	 * picks a rating icon, and index 2 equal to 1 picks the other icon.
	 */
	public static byte[] settings;
	public static SoundPlayer sound;
	private Displayable currentScreen;
	private List menuList;
	/**
	 * Holds one Integer id per menuList entry at the same index. Ids are appended with append and
	 * put at the front with insert, so both stay in step.
	 */
	private Vector listIds;
	private Form form;
	private Vector formFields;
	// Previous screen id
	int lastScreenId = 0;
	/**
	 * Re-entry guard for render(); every return path in render() sets it back to false.
	 */
	boolean rendering = false;
	/**
	 * Guards against re-entry: paint and myLogic each return at once if their flag is already set,
	 * and clear it on the way out.
	 */
	boolean updating = false;
	boolean painting = false;
	/**
	 * Set to 1 by screens 49 and 63 and to 0 by screen 78. Screen 65 reads it to pick its title.
	 */
	//game states
	byte gameMode = 1;
	/**
	 * One row per object: column 0 is the type (0 empty, 1 player, 19 to 26 actor, 27 to 34 player
	 * variant, anything else a block), 1 and 2 the cell column and row, 3 and 4 offsets within the
	 * cell, 7 an actor's direction and 8 an actor's sprite slot.
	 */
	/**
	 * Row layout as used here: slot 0 type code, slots 1 and 2 the cell, 3 and 4 drawing offsets,
	 * 7 a saved type code, 9 a moved flag.
	 */
	/**
	 * Each object row holds the type in [0], the grid row in [1], the column in [2], motion
	 * offsets in [3] and [4] (both 0 means resting), the pre-vanish type in [7], the render handle
	 * from newCellHandle in [8], and a state-change flag in [9].
	 */
	/* our array for the different game objects */
	/**
	 * Slot table: a nonzero column 0 marks a used row, columns 1 and 2 hold its grid cell, and
	 * column 9 is set to 1 whenever a slot is claimed or released.
	 */
	int[][] objects = null;
	/**
	 * grid holds an objects index per cell, or -1 for an empty cell.
	 */
	/**
	 * Each cell holds an object index or -1 when empty; the first index pairs with object slot 1
	 * and stays below `columnCount`, and the second pairs with object slot 2.
	 */
	/**
	 * grid stays null until initBoard and is indexed [row][column]. actorData has exactly two
	 * slots, each holding the object index in [0], a counter capped at 3 in [2], the score in [3]
	 * (only slot 0 is ever added to), the held item in [4], an item timer in [5], the previous and
	 * current state in [9] and [10], timers in [11] to [14], and the facing in [15].
	 */
	/**
	 * Indexed [x][y], each cell holds the index of the slot occupying it or -1 when free, as
	 * `claimCell` and `releaseCell` assume.
	 */
	int[][] grid;
	/**
	 * Values are 0 (unmarked), 1 (candidate), 2 (counted), 3 (part of a big enough group) and 99
	 * (to be removed). Only 99 survives between the per-type group passes.
	 */
	//marks set by the group and row search
	byte[][] flags;
	/**
	 * Set during a tick when an object that was moving lands and tryMove reports contact; it makes
	 * myLogic call processBoard once after the loop, then it is cleared.
	 */
	boolean collided = false;
	Vector themes = new Vector();
	String themeDir = new String("");
	/* the width and the height of a tile */
	int cellSize = 16;
	/**
	 * columnCount bounds grid columns and rowCount bounds grid rows in checkNeighbours; columnCount
	 * also centres markers in drawCellMarker.
	 */
	/**
	 * Edge checks compare object slot 1 against 0 and `columnCount - 1` before a sideways move.
	 */
	/**
	 * columnCount bounds the first grid index and rowCount bounds the second; both are set to 10 by
	 * initBoard.
	 */
	int columnCount = 0;
	/**
	 * columnCount bounds grid columns and rowCount bounds grid rows in checkNeighbours; columnCount
	 * also centres markers in drawCellMarker.
	 */
	/**
	 * `respawnActor` uses this as the bound for the second grid index while it scans for a free
	 * pair of cells.
	 */
	/**
	 * columnCount bounds the first grid index and rowCount bounds the second; both are set to 10 by
	 * initBoard.
	 */
	int rowCount = 0;
	int worldWidth = 0;
	int worldHeight = 0;
	/**
	 * baseX and baseY are the screen origin of the cell grid; a cell is 8 units drawn at 2 pixels
	 * each, and rows count upward, so the y position is subtracted from baseY.
	 */
	int baseX = 8;
	int baseY = 202;
	int viewX = 0;
	int viewY = 0;
	/**
	 * Goal kind read from the level header; `checkGoal` handles values 1 to 6, and `saveState`
	 * resets it to 0.
	 */
	int goalType = 0;
	int levelOffset = 0;
	boolean captureRequested = false;
	/**
	 * elapsedMs collects running time in milliseconds; startTime is reset every tick, and also
	 * while paused, so paused time is never added.
	 */
	long startTime = 0L;
	long elapsedMs = 0L;
	/**
	 * Goal target decoded from the level header as a 32-bit little-endian value, compared against
	 * counters by `checkGoal`.
	 */
	long goalTarget = 0L;
	/**
	 * Asks for the system face, bold style and medium size.
	 */
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	long lastKeyTime = 0L;
	// key code to action mapping
	int[][] keyMap = {{48, 0, 4, 0}, {49, 5, 0, 0}, {50, 4, 0, 0}, {51, 6, 0, 0}, {52, 2, 0, 0}, {53, 10, 0, 0},
			{54, 3, 0, 0}, {55, 0, 0, 0}, {56, 0, 0, 0}, {57, 0, 0, 0}, {42, 0, 0, 0}, {35, 0, 0, 0}, {-11, 0, 0, 0},
			{-12, 0, 0, 0}, {-1, 0, 0, 0}, {-4, 0, 0, 0}, {-59, 4, 4, 0}, {-60, 0, 4, 0}, {-61, 2, 4, 0},
			{-62, 3, 4, 0}, {-26, 10, 4, 0}};
	/**
	 * Rows line up by index with keyMap; many are all zero.
	 */
	int[][] altKeyMap = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {52, 21, 0, 0}, {53, 22, 0, 0},
			{54, 23, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
			{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {-61, 21, 4, 0}, {-62, 23, 4, 0},
			{-26, 22, 4, 0}};
	/**
	 * Text id per level, indexed by levelIndex. The first four levels have their own ids; every
	 * later level shares 122, and its details come from a header record instead.
	 */
	int[] levelIds = {200, 201, 202, 203, 122, 122, 122, 122, 122, 122, 122, 122, 122, 122};
	/**
	 * Maps a level header's format code (0 to 6) to the text id of its label. Codes 0 and 1 map to
	 * 0.
	 */
	int[] goalTextIds = {0, 0, 117, 118, 119, 120, 121};
	/**
	 * One row of 20 ints per player; slots 17 and 18 are cleared by both startApp and pauseApp.
	 */
	/**
	 * Screen 73/88 writes values from the level header into column 1 of each row.
	 */
	/**
	 * Per-player rows of 20 ints: 0 object index, 1 mode (3 switches the camera and markers), 2
	 * lives, 3 score, 4 held item, 5 blink countdown, 15 marker and camera x, 17 held-key mask and
	 * 18 replaced-key mask.
	 */
	/**
	 * One row of 20 ints per actor. Column 0 is its objects index, 10 its current state and 9 the
	 * previous state, 7 a pending action, and 11 to 14 a queue of commands. Column 15 is passed to
	 * setAnimation as its facing argument.
	 */
	/**
	 * Two actor rows of 20 slots: 0 is the driven object's index, 9 the previous state code, 10
	 * the current one, 11 and 12 queued follow-up codes, 15 the facing; slots 1, 4 and 5 decide
	 * which pushes an actor may make.
	 */
	/**
	 * grid stays null until initBoard and is indexed [row][column]. actorData has exactly two
	 * slots, each holding the object index in [0], a counter capped at 3 in [2], the score in [3]
	 * (only slot 0 is ever added to), the held item in [4], an item timer in [5], the previous and
	 * current state in [9] and [10], timers in [11] to [14], and the facing in [15].
	 */
	/**
	 * Per-player rows: index 1 takes the hp byte from the level, index 2 the bomb count, and index
	 * 3 is the counter goal kind 4 tests.
	 */
	int[][] actorData = new int[2][20];
	/**
	 * Only the first difficulty rows are read: column 0 is the marker x, column 1 must be nonzero
	 * to draw a marker, column 2 is an iconFrames index (0 for none).
	 */
	// moving items: position, direction, item type, row
	int[][] carriers = new int[12][4];
	/**
	 * Number of carrier slots that updateSpawns scans, capped at 12 to match the carrier array. At
	 * 0 there are no spawns, and checkFullRow never raises it from 0.
	 */
	int difficulty = 0;
	// counters per player
	/**
	 * `sumStatistics` adds columns 3 through 9 of a row and `getStatistic` reads column 1.
	 */
	int[][] statistics = new int[2][10];
	/**
	 * Only layerIds[2] is read here, as the frame for every new vanishing render item.
	 */
	int[] layerIds = new int[10];
	/**
	 * Slots into renderer.activeItems: 0 background, 4 and 5 layers, 6 drawn just after the
	 * layers.
	 */
	int[] sceneItems = new int[9];
	/**
	 * Index into renderer.activeItems of each actor's sprite.
	 */
	int[] playerItems = new int[2];
	int[] hudLayerIds = new int[8];
	/**
	 * HUD slots: 0 timer digits, 1 top bar, 2 counter pieces, 3 life icon, 5 held item, 7 score
	 * digit; hudLayerIds holds the matching spriteTypes indices used for widths.
	 */
	/**
	 * Sprite indices; entries 4 and 6 are the items stepped by the two animation advancers.
	 */
	int[] hudItems = new int[8];
	int markerItem = 0;
	int iconItem = 0;
	int spareIconItem = 0;
	int[][] iconFrames = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {3, 0, 0}, {4, 0, 0}, {5, 0, 0}, {6, 0, 0},
			{7, 0, 0}, {8, 0, 0}, {9, 0, 0}, {10, 0, 0}, {11, 0, 0}, {12, 0, 0}, {13, 0, 0}, {14, 0, 0}, {15, 0, 0},
			{16, 0, 0}, {0, 0, 0}, {0, 0, 0}};
	/**
	 * Built during field initialization, so the SpriteRenderer constructor sees every field declared
	 * after this line, such as rgbData and random, still at its default null or zero.
	 */
	SpriteRenderer renderer = new SpriteRenderer(this);
	/**
	 * Shared accumulator that clearMatchingGroups resets before each countCluster call and reads
	 * right after it.
	 */
	int groupSize = 0;
	int bufWidth = 32;
	int bufHeight = 20;
	/**
	 * Sized once when the object is built from the two fields above: 32 * 20 = 640 cells. Changing
	 * bufWidth or bufHeight later does not resize it.
	 */
	/**
	 * 32 * 20 = 640 pixels, row-major, with a stride of bufWidth.
	 */
	int[] rgbData = new int[bufWidth * bufHeight];
	/**
	 * Divisor that turns pixel offsets into marker pixels; an offset of 8 becomes a shift of -2.
	 */
	int scale = 4;
	private Random random = new Random();
	/**
	 * Position of the gauge in the form, returned by Form.append on screen 47. It stays -1 until
	 * that screen is built.
	 */
	private int gaugeIndex = -1;
	/**
	 * Wraps within 0..2 in keyEvent.
	 */
	/**
	 * Kept within 0..2 by `moveSelection`; chooses the text in `loadText` and the portrait row in
	 * `paintScene`.
	 */
	int selectedOption;
	int volumeSetting;
	int selectedExtra;
	int bestScore;
	/**
	 * Number of unlocked levels, stored as one byte in record 11. Screen 50 lists exactly this many
	 * entries.
	 */
	int unlockedLevels = 0;
	int themeIndex = 0;
	/**
	 * Index into fileList of the picture shown on screen 41. It must be below the list size
	 * whenever the list is not empty.
	 */
	int fileIndex = 0;
	int levelIndex;
	/**
	 * One flag per entry of screen 39's list. It picks the enabled or disabled icon and is passed
	 * to setSelectedFlags.
	 */
	public boolean[] unlockedExtras;
	boolean renderEnabled = true;
	private Vector fileList;
	World charselWorld;
	Node portraitMesh;
	Texture2D[][] portraits = new Texture2D[3][2];
	/**
	 * `portraitFrame` picks one of two portrait textures, and `animTime` advances by 60 per paint
	 * and wraps at `animDuration`.
	 */
	int portraitFrame = 0;
	int animDuration = 0;
	int animTime = 0;
	/**
	 * First visible line of `textLines`, advanced once per second by `paintScene` when there are
	 * more than two lines.
	 */
	int topLine;
	long startMs;
	String[] textLines;
	/**
	 * Time value passed to waitWorld.animate. It grows by 120 on each paint and goes back to 0 once
	 * it passes 3840, so the loop restarts after 33 frames.
	 */
	int waitAnimTime = 0;
	World waitWorld = null;
	Node yellowMesh = null;
	Node redMesh = null;
	Node blueMesh = null;
	Graphics3D graphics3D = null;
	/**
	 * The image branches draw only while this is set and then clear it, so each request draws the
	 * image once.
	 */
	private boolean introPending = false;
	private boolean returnToBestScore = false;
	int hideSkips = 0;
	/**
	 * Like renderer, it receives this before the rest of the fields and the constructor body
	 * have run.
	 */
	public MessageSender messageSender = new MessageSender(this);
	private int shareReturnScreen = 0;
	String[] messageFields = new String[10];
	private NickClient nickClient = new NickClient("05969D8D", -1720134317);
	private int highScoreReturnScreen = 0;
	public String nickname = "";
	public String[] enteredNames = new String[10];
	boolean canSave;
	InputStream packStream;
	String packPath = "";
	short[] packEntrySizes;
	int packEntryIndex;
	int gameOverTimer = 0;
	int lastScore;
	int[] lastStatistics = new int[10];
	boolean gameOver = false;
	int waitTime = 0;
	/**
	 * Set before screen 83 is shown to mark a level as completed. Screen 83 clears it, so a return
	 * visit cannot unlock a second level.
	 */
	boolean goalReached = false;
	int initialGoalType = 0;
	boolean inGame = false;
	boolean resourcesLoaded = false;

	/**
	 * Opens with create set to false, so a missing store throws and gives false; an open store is
	 * closed again before returning true.
	 */
	private boolean byteStorageExists(int id) 
	{
		RecordStore store;
		try {
			store = RecordStore.openRecordStore("ByteStorage" + id, false);
		} catch (Exception e) {
			return false;
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {}
		}
		return true;
	}

	/**
	 * Removes record 1 only when the store holds exactly one record, then deletes the whole store;
	 * any failure is ignored.
	 */
	private void deleteByteStorage(int id) 
	{
		if (!byteStorageExists(id)) {
			return;
		}
		try {
			RecordStore store = RecordStore.openRecordStore("ByteStorage" + id, false);
			if (store.getNumRecords() == 1) {
				store.deleteRecord(1);
			}
			store.closeRecordStore();
			RecordStore.deleteRecordStore("ByteStorage" + id);
		} catch (Exception e) {}
	}

	/**
	 * Returns record 1, or a single zero byte when the store is missing or cannot be read, so a
	 * failed read does not throw.
	 */
	private byte[] readByteStorage(int id) 
	{
		RecordStore store = null;
		byte[] record;
		try {
			store = RecordStore.openRecordStore("ByteStorage" + id, false);
			record = store.getRecord(1);
		} catch (Exception e) {
			record = new byte[1];
			record[0] = 0;
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {}
		}
		return record;
	}

	/**
	 * Creates the store if needed and writes data as record 1, but only when the free space is at
	 * least twice the data length. For example, 100 bytes need 200 free.
	 */
	private void writeByteStorage(byte[] data, int id) 
	{
		RecordStore store = null;
		int incomplete = 0;
		try {
			store = RecordStore.openRecordStore("ByteStorage" + id, true);
			// A new store first gets a one-byte placeholder so that record 1 exists for setRecord;
			// this reads data[0], so data must not be empty.
			if (store.getNumRecords() < 1) {
				store.addRecord(data, 0, 1);
				incomplete = 1;
			}
			if (store.getSizeAvailable() >= data.length * 2) {
				store.setRecord(1, data, 0, data.length);
				incomplete = 0;
			}
		} catch (Exception e) {
			if ("javax/microeditions/rms/RecordStoreNotFoundException".equals(e.getMessage())) {}
		}
		if (store != null) {
			try {
				store.closeRecordStore();
				// a freshly created store that could not take the data is removed again
				if (incomplete != 0) {
					deleteByteStorage(id);
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Reads count flags that are stored inverted. A missing store or a record shorter than count
	 * falls to the catch block, which fills every flag with defaultValue and saves that array.
	 */
	private boolean[] readBooleanStorage(int id, int count, boolean defaultValue) 
	{
		boolean[] values = new boolean[count];
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("BooleanStorage" + id, false);
			byte[] record = store.getRecord(1);
			for (int n = 0; n < count; n++) {
				if (record[n] == 0) {
					values[n] = true;
				}
			}
			store.closeRecordStore();
			return values;
		} catch (Exception e) {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e2) {}
			}
			for (int n = 0; n < count; n++) {
				values[n] = defaultValue;
			}
			writeBooleanStorage(values, id);
			return values;
		}
	}

	private void writeBooleanStorage(boolean[] values, int id) 
	{
		// stored inverted: 0 means true
		byte[] data = new byte[values.length];
		for (int n = 0; n < values.length; n++) {
			// For example, {true, false} is stored as the bytes {0, 1}.
			data[n] = values[n] ? (byte) 0 : (byte) 1;
		}
		try {
			RecordStore store = RecordStore.openRecordStore("BooleanStorage" + id, true);
			// Adds a one-byte placeholder until a first record exists, so setRecord(1, ...) has a
			// record to replace.
			while (store.getNumRecords() < 1) {
				store.addRecord(data, 0, 1);
			}
			store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
			return;
		} catch (Exception e) {}
	}

	private void loadLanguage(String name) 
	{
		InputStream resourceAsStream = null;
		try {
			resourceAsStream = getClass().getResourceAsStream("lang/" + name + ".lng");
			byte[] header = new byte[2];
			resourceAsStream.read(header, 0, 2);
			// little-endian total size including the two header bytes
			int length = ((header[1] + 256) % 256 << 8 | (header[0] + 256) % 256) - 2;
			byte[] data = new byte[length];
			// langData is replaced only when a single read fills the whole buffer; otherwise the
			// earlier language stays loaded.
			if (resourceAsStream.read(data) == length) {
				langData = data;
			}
		} catch (Exception e) {}
		if (resourceAsStream != null) {
			try {
				resourceAsStream.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Inserts line breaks so that no line of the text is wider than the given width.
	 */
	private static String wrapText(String s, int width) 
	{
		// word is the piece being measured, line is the text already on the current line, pos is
		// the end of the next word, and lineBreak is the next pending newline.
		String word = "";
		String line = "";
		int pos = 0;
		int lineBreak = s.indexOf("\n");
		int done = 0;
		int forceBreak = 0;
		while (true) {
			int start;
			// After the last word fits, start is set to -1, so the code below leaves s unchanged
			// and returns it.
			if (done != 0) {
				word = "";
				pos = 0;
				start = -1;
			} else {
				line = line + word;
				start = pos;
				if (pos > -1) {
					pos = s.indexOf(' ', pos + 1);
				}
				// When the next space lies beyond the next newline, or no space is left, that
				// newline ends the word and lineBreak moves on to the newline after it.
				if (pos > lineBreak && lineBreak != -1 || pos == -1) {
					pos = lineBreak;
					if (lineBreak > -1) {
						lineBreak = s.indexOf('\n', lineBreak + 1);
					}
				}
				// No separators are left, so the word runs to the end of the string and this is
				// the final pass.
				if (pos == -1 && lineBreak == -1) {
					pos = s.length();
					done = 1;
				}
				if (pos > -1 && start > -1) {
					word = s.substring(start, pos);
				}
				// A word that is just " =" takes two more characters, so it is measured and kept
				// as one unit.
				if (word.compareTo(" =") == 0) {
					pos += 2;
					word = s.substring(start, pos);
				}
				// A word that starts at a newline keeps that break from the source text, even when
				// it would still fit.
				if (done == 0 && s.charAt(start) == '\n') {
					forceBreak = 1;
				}
				// While line plus word stays under width minus 2, the word joins the line and the
				// scan goes on.
				if (Font.getDefaultFont().stringWidth(line + word) < width - 2
						&& forceBreak == 0) {
					continue;
				}
			}
			String head;
			// The separator at start becomes "\n". This swaps one character for one, so the
			// indexes held in pos and lineBreak stay valid. At start 0 the separator is dropped
			// with no break added.
			if (start > 0) {
				String before = s.substring(0, start);
				head = before + "\n";
			} else {
				head = "";
			}
			String tail = s.substring(start + 1, s.length());
			s = head + tail;
			// The word that broke the line is added to the fresh line on the next pass.
			line = "";
			forceBreak = 0;
			if (done != 0) {
				return s;
			}
		}
	}

	/**
	 * Returns text number id from the loaded language data; the first byte gives the encoding.
	 */
	public static String getText(int id) 
	{
		// Offsets are little-endian 16-bit values that start at byte 1, after the encoding byte.
		// Text id runs from entry id+1 to entry id+2, so each text ends where the next one begins.
		// For id 0, begin comes from bytes 3–4 and end from bytes 5–6.
		id++;
		int offset = id * 2;
		if (offset >= 0 && offset < langData.length) {
			int end = (langData[offset + 4] + 256) % 256 << 8 | (langData[offset + 3] + 256) % 256;
			int begin = (langData[offset + 2] + 256) % 256 << 8 | (langData[offset + 1] + 256) % 256;
			byte[] bytes = new byte[end - begin];
			System.arraycopy(langData, begin, bytes, 0, bytes.length);
			switch (langData[0]) {
				// Uses the platform default encoding. Every case turns carriage returns into
				// newlines.
				case 0:
					return new String(bytes, 0, bytes.length).replace('\r', '\n');
				case 1:
					{
						// little-endian UTF-16
						StringBuffer text = new StringBuffer(bytes.length / 2);
						// Stops at length - 1, so a trailing odd byte is dropped.
						for (int k = 0; k < bytes.length - 1; k += 2) {
							text.append((char) ((bytes[k + 1] + 256) % 256 << 8 | (bytes[k] + 256) % 256));
						}
						return text.toString().replace('\r', '\n');
					}
				case 2:
					{
						// modified UTF-8, prefixed with its length for readUTF
						byte[] utf = new byte[bytes.length + 2];
						// readUTF expects a two-byte big-endian length ahead of the bytes.
						utf[0] = (byte) (bytes.length >>> 8);
						utf[1] = (byte) bytes.length;
						System.arraycopy(bytes, 0, utf, 2, bytes.length);
						try {
							return new DataInputStream(new ByteArrayInputStream(utf)).readUTF().replace('\r', '\n');
						} catch (Exception e) {
							// A malformed sequence leaves the switch, and the method returns null,
							// as it does for an unknown encoding byte. An out-of-range id instead
							// gives "".
							break;
						}
					}
				default:
					break;
			}
			return null;
		}
		return "";
	}

	protected void startApp() 
	{
		// With screenId -1, screen 1 is shown. Otherwise play resumes: the canvas is marked
		// running, and its thread is restarted and shown only if it has ended.
		if (screenId == -1) {
			navigateTo(1);
		} else {
			actorData[0][17] = 0;
			actorData[0][18] = 0;
			actorData[1][17] = 0;
			actorData[1][18] = 0;
			paused = false;
			canvas.running = true;
			if (!canvas.thread.isAlive()) {
				canvas.startLoop(true, true);
				Display.getDisplay(this).setCurrent(canvas);
			}
			if (gamePhase == 2) {}
		}
	}

	protected void pauseApp() 
	{
		// Clearing the same slots as startApp means values from before the pause do not carry over
		// into the resumed game.
		paused = true;
		canvas.running = false;
		actorData[0][17] = 0;
		actorData[0][18] = 0;
		actorData[1][17] = 0;
		actorData[1][18] = 0;
	}

	protected void destroyApp(boolean unconditional) 
	{
		notifyDestroyed();
	}

	/**
	 * hideSkips counts hide events to ignore. Each one ignored decrements it, and once it reaches
	 * zero a hide sets paused.
	 */
	public void onHide() 
	{
		if (hideSkips > 0) {
			hideSkips--;
		} else {
			paused = true;
		}
	}

	/**
	 * Only clears the flag; canvas.running is left as it was.
	 */
	public void onShow() 
	{
		paused = false;
	}

	public void commandAction(Command command, Displayable displayable) 
	{
		// Events from any screen other than currentScreen are dropped, so a late command from a
		// replaced screen does nothing.
		if (displayable != currentScreen) {
			return;
		}
		if (command == List.SELECT_COMMAND) {
			if (menuList.getSelectedIndex() > -1) {
				// For a list selection, the id comes from listIds at the selected row; -1 means no
				// row is selected and is skipped.
				handleCommand(((Integer) listIds.elementAt(menuList.getSelectedIndex())).intValue() & 0x3fff, false);
			}
		} else {
			// Other commands carry their id in the priority, masked to the low 14 bits; for
			// example, 0x4005 gives 5. The flag is true for command type 2, which is Command.BACK.
			handleCommand(command.getPriority() & 0x3fff, command.getCommandType() == Command.BACK);
		}
	}

  public StackAttack4()
  {
    // canSave becomes true only if the class lookup succeeds; any exception from the probe leaves
    // it false.
    canSave = false;
    try
    {
      Class.forName("com.siemens.mp.wireless.messaging.MessageConnection");
      canSave = true;
    }
    catch( Exception e )
    {
    }

    // Detect and load language
    
    loadLanguage(System.getProperty("microedition.locale"));
    // The fallback order is device locale, then "en", then "en-us"; if all three leave langData
    // null, destroyApp(true) is called and construction still continues.
    if(langData == null)
    {
      loadLanguage("en");
      if(langData == null)
      {
        loadLanguage("en-us");
        if(langData == null) destroyApp(true);
      }
    }

    // Initialize some data
    
    screenId = -1;
    gamePhase = 200;  // Default
    history = new Vector();
    listSelections = new Vector();
    // Holds one row per screen id with up to four text values each; buildScreen reads them in the
    // order that text fields appear for that id.
    textTable = new String[92][4];

    sound = new SoundPlayer();
    renderer.createBuffer();

    actorData[1][0] = -1;
    selectedOption = 0;

    themes.addElement(new String("ice/"));
    themes.addElement(new String("desert/"));
    // themeDir starts empty, so it always takes the first entry of themes, "ice/", which then
    // prefixes the portrait paths below.
    if(themeDir.length() == 0) themeDir = (String)themes.firstElement();
    
    // Default settings when none are stored

    settings = readByteStorage(1);
    // A record holding a single zero byte counts as no saved settings and is replaced by four
    // defaults.
    if(settings.length == 1 && settings[0] == 0)
    {
      settings = new byte[4];
      settings[0] = 20;
      settings[1] = 20;
      settings[2] = 1;  // Backlight flag
      settings[3] = 1;
    }

    // Values other than 0 or 1 leave the backlight unchanged.
    if(settings[2] == 0) com.siemens.mp.game.Light.setLightOff();
    else if(settings[2] == 1) com.siemens.mp.game.Light.setLightOn();
    sound.setVolume(settings[1]);

    unlockedExtras = readBooleanStorage(3, 5, false);
    
    byte[] data = readByteStorage(2);
    // The four bytes are read little-endian, and adding 256 then taking mod 256 turns each signed
    // byte into 0..255; for example {-24, 3, 0, 0} gives 232 + 3*256 = 1000.
    if(data.length >= 4) bestScore = ((data[3] + 256) % 256) << 24 | ((data[2] + 256) % 256) << 16 | ((data[1] + 256) % 256) << 8 | ((data[0] + 256) % 256);

    // Initialize arrays
    
    for(int i = 0; i < layerIds.length; i++) layerIds[i] = -1;
    for(int i = 0; i < sceneItems.length; i++) sceneItems[i] = -1;
    for(int i = 0; i < playerItems.length; i++) playerItems[i] = -1;
    for(int i = 0; i < hudLayerIds.length; i++) hudLayerIds[i] = -1;
    for(int i = 0; i < hudItems.length; i++) hudItems[i] = -1;
    spareIconItem = -1;
    iconItem = -1;
    markerItem = -1;

    // Character selection screen 3D scene setup
    
    graphics3D = Graphics3D.getInstance();
    try
    {
      Object3D[] objects = Loader.load("/charsel.m3g");
      charselWorld = (World)objects[0];
      portraitMesh = (Mesh)objects[0].find(18);
      // With themeDir "ice/" this loads "/ice/0portrait_red.png"; the first index picks the
      // colour and the second the digit in the file name.
      portraits[0][0] = new Texture2D((Image2D)Loader.load("/" + themeDir + 0 + "portrait_red.png")[0]);
      portraits[0][1] = new Texture2D((Image2D)Loader.load("/" + themeDir + 1 + "portrait_red.png")[0]);
      portraits[1][0] = new Texture2D((Image2D)Loader.load("/" + themeDir + 0 + "portrait_blue.png")[0]);
      portraits[1][1] = new Texture2D((Image2D)Loader.load("/" + themeDir + 1 + "portrait_blue.png")[0]);
      portraits[2][0] = new Texture2D((Image2D)Loader.load("/" + themeDir + 0 + "portrait_grn.png")[0]);
      portraits[2][1] = new Texture2D((Image2D)Loader.load("/" + themeDir + 1 + "portrait_grn.png")[0]);

      // Each pass overwrites animDuration, so it ends up holding the last track's duration; a
      // failure anywhere in this block leaves later fields at their earlier values.
      int animationTrackCount = portraitMesh.getAnimationTrackCount();
      for(int i = 0; i < animationTrackCount; i++)
      {
        AnimationTrack animationTrack = portraitMesh.getAnimationTrack(i);
        animDuration = animationTrack.getKeyframeSequence().getDuration();
        animationTrack.getController();
      }
    }
    catch(Exception e)
    {
    }

    // Wait sequence
    try
    {
      // If loading fails, waitWorld, yellowMesh, redMesh and blueMesh stay null.
      Object3D[] objects = Loader.load("/wait.m3g");
      waitWorld = (World)objects[0];
      yellowMesh = (Mesh)objects[0].find(13);
      redMesh = (Mesh)objects[0].find(14);
      blueMesh = (Mesh)objects[0].find(15);
    }
    catch(Exception e)
    {
    }
  }

  // Builds the screen with the given id from the element table; each element takes two ints
  private Displayable buildScreen(int id)
  {
    Displayable screen = null;
    int fieldIndex = 0;
    Item item = null;
    // Each pair is (code, extra): extra's low 10 bits hold the owning screen id, code's low nibble
    // the element type, and the remaining bit fields are read per type. Commands and items attach
    // to the screen, form or list built earlier in the scan, so they must follow their container
    // element in the table.
    for(int index = 0; index < menuData.length; index += 2)
    {
      int code = menuData[index];
      int extra = menuData[index + 1];
      if(id == (extra & 0x3ff))
      {
        switch(code & 0xf)
        {
          case 0:  // Canvas
            if(canvas == null)
            {
              // The canvas is reused; its type comes from code's top bits and its command id joins
              // extra bits 10..13 with code bits 4..13. For example, code 32848 (2<<14 | 5<<4)
              // with extra bits 10..13 equal to 3 gives type 2 and command id 3072 | 5 = 3077.
              canvas = new GameLoopCanvas(this, code >>> 14, extra & 0x3c00 | code >> 4 & 0x3ff);
            }
            else
            {
              canvas.waitTime = code >>> 14;
              canvas.flags = extra & 0x3c00 | code >> 4 & 0x3ff;
            }
            screen = canvas;
            screen.setCommandListener(this);
            screenCode = code;
            break;

          case 1:  // Form
            form = new Form(getText(code >> 4 & 0x3ff));
            screen = form;
            screen.setCommandListener(this);
            formFields = new Vector();
            screenCode = code;
            break;

          case 2:  // List
          {
            int listType;
            // Maps the 4-bit subtype to List types: 1 gives IMPLICIT (3), 2 gives EXCLUSIVE (1), 3
            // gives MULTIPLE (2), and anything else gives 0.
            switch(code >> 4 & 0xf)
            {
              case 1:
                listType = List.IMPLICIT;
                break;
              case 2:
                listType = List.EXCLUSIVE;
                break;
              case 3:
                listType = List.MULTIPLE;
                break;
              default:
                listType = 0;
                break;
            }
            // If the List constructor throws, the element is skipped and screen, list and
            // listIds keep their earlier values.
            try
            {
              menuList = new List(getText(code >> 8 & 0x3ff), listType);
              form = null;
              listIds = new Vector();
              screen = menuList;
              screen.setCommandListener(this);
              screenCode = code;
              break;
            }
            catch(Exception e)
            {
              break;
            }
          }

          // The command priority packs code's top byte at bit 13, extra bits 10..13, and code bits
          // 14..23; commandAction later keeps only the low 14 bits. extra's top 12 bits pick the
          // type: 1 gives BACK (2), anything else gives SCREEN (1).
          case 3:  // Command
          {
            int commandType;
            switch(extra >>> 20)
            {
              case 1:
                commandType = Command.BACK;
                break;
              default:
                commandType = Command.SCREEN;
                break;
            }
            screen.addCommand(new Command(getText(code >> 4 & 0x3ff), commandType,
                code >>> 24 << 13 | extra & 0x3c00 | code >> 14 & 0x3ff));
            break;
          }

          case 4:  // Text field
          {
            int constraints;
            // code's top 10 bits choose the TextField constraints; 65536 is the PASSWORD flag, and
            // 0, 1, 2, 3 and 4 are ANY, EMAILADDR, NUMERIC, PHONENUMBER and URL.
            switch(code >>> 22)
            {
              case 0:
                constraints = TextField.ANY;
                break;
              case 1:
                constraints = TextField.EMAILADDR;
                break;
              case 2:
                constraints = TextField.NUMERIC;
                break;
              case 3:
                constraints = TextField.PASSWORD;
                break;
              case 4:
                constraints = TextField.PHONENUMBER;
                break;
              case 5:
                constraints = TextField.URL;
                break;
              default:
                constraints = TextField.ANY;
                break;
            }
            // Stores the field's position in the form in the low byte with extra >>> 10 above it;
            // for example size 2 and extra >>> 10 = 5 give 2 | 1280 = 1282. The maximum length
            // comes from code bits 14..21.
            formFields.addElement(new Integer(form.size() | extra >>> 10 << 8));
            form.append(new TextField(getText(code >> 4 & 0x3ff), textTable[id][fieldIndex], code >> 14 & 0xff, constraints));
            // Counts this screen's text fields so the next one picks the matching textTable
            // column.
            fieldIndex++;
            break;
          }

          case 5:  // Text or list entry
            // Text goes to a form when one exists; otherwise it becomes a list entry whose value
            // packs code bits 14..23 with extra bits 10..13.
            if(form != null)
            {
              form.append(getText(code >> 4 & 0x3ff));
              break;
            }
            if(menuList != null)
            {
              menuList.append(getText(code >> 4 & 0x3ff), null);
              listIds.addElement(new Integer(code >> 14 & 0x3ff | extra & 0x3c00));
            }
            break;

          case 6:  // Alert
          {
            Alert alert = new Alert(getText(code >> 4 & 0x3ff));
            // Screen 8 builds an about text from "(c) 20", characters 6 and 7 of a fixed string, a
            // localized line and the MIDlet-Version property.
            if(id == 8)
            {
              char[] date = new String("05/02/05 17:00:00").toCharArray();
              alert.setString(new StringBuffer().append("(c) 20").append(date[6]).append(date[7])
                  .append(" ").append(getText(code >> 14 & 0x3ff)).append("\n")
                  .append(getAppProperty("MIDlet-Version")).toString());
            }
            else
            {
              alert.setString(getText(code >> 14 & 0x3ff));
            }
            // The timeout is counted in units of 50 ms, so 40 gives 2000 ms; zero becomes -2
            // (Alert.FOREVER), so the alert waits until dismissed.
            int timeout = (code >>> 24) * 50;
            alert.setTimeout(timeout == 0 ? Alert.FOREVER : timeout);
            screen = alert;
            break;
          }

          case 7:  // Image item
            if(form != null)
            {
              switch(code >> 14 & 0x3ff)
              {
                default:
                {
                  // Every image key falls to this default, taking the label from code bits 4..13
                  // and the alternate text from extra bits 14..23.
                  item = new ImageItem(getText(code >> 4 & 0x3ff), null, Item.LAYOUT_DEFAULT, getText(extra >> 14 & 0x3ff));
                  form.append(item);
                  break;
                }
              }
            }
            break;

          case 8:  // String item
            if(form != null)
            {
              item = new StringItem(getText(code >> 4 & 0x3ff), getText(extra >> 14 & 0x3ff), Item.PLAIN);
              form.append(item);
            }
            break;

          case 9:  // Siemens command with center key icon
          {
            // Uses the same packing as the command priority in case 3.
            int commandId = code >>> 24 << 13 | extra & 0x3c00 | code >> 14 & 0x3ff;
            int icon;
            switch((extra & 0x3c00) >>> 10)
            {
              case 1:
                icon = 1;
                break;
              case 2:
                icon = 2;
                break;
              case 3:
                icon = 3;
                break;
              case 4:
                icon = 4;
                break;
              case 5:
                icon = 5;
                break;
              case 6:
                icon = 6;
                break;
              case 7:
                icon = 7;
                break;
              case 8:
                icon = 8;
                break;
              default:
                icon = 1;
                break;
            }
            screen.addCommand(new com.siemens.mp.lcdui.Command(getText(code >> 4 & 0x3ff), getText(code >> 4 & 0x3ff),
                code >>> 20 == 1 ? Command.BACK : Command.SCREEN, commandId, Resource.getCenterKeyIcon(icon)));
            break;
          }

          default:
            break;
        }
        // item keeps its last value across loop passes, so the listener is set again for later
        // matching elements too.
        if(item != null) item.setItemCommandListener(this);
      }
      else
      {
        // Any element of another screen resets fieldIndex, so text field numbering restarts for
        // each contiguous run of this screen's elements.
        fieldIndex = 0;
      }
    }
    // Returns null when no container element matches id.
    return screen;
  }

  private void showScreen(int id)
  {
    Display.getDisplay(this).setCurrent(buildScreen(id));
  }

  public void commandAction(Command command, Item item)
  {
    // Acts only while a Form of either class is current; commands from other screens are ignored
    // here.
    if(!currentScreen.getClass().getName().equals("javax.microedition.lcdui.Form")
        && !currentScreen.getClass().getName().equals("com.siemens.mp.lcdui.Form"))
    {
      return;
    }
    // The low 14 bits of the priority are the action id that buildScreen packed into it.
    handleCommand(command.getPriority() & 0x3fff, false);
  }

  private int findEntry(int key)
  {
    for(int i = 0; i < listSelections.size(); i++)
    {
      // The key is everything above the low byte, and the first match wins.
      if(((Integer)listSelections.elementAt(i)).intValue() >>> 8 == key) return i;
    }
    return -1;
  }

  private void setEntry(int key, int value)
  {
    // For example, setEntry(3, 7) stores 775 (0x307); the value must stay in 0..255 or it spills
    // into the key bits.
    int entry = value | key << 8;
    int index = findEntry(key);
    if(index == -1) listSelections.addElement(new Integer(entry));
    else listSelections.setElementAt(new Integer(entry), index);
  }

  private int getEntry(int key)
  {
    int index = findEntry(key);
    // Unknown keys read as 0, the same as a stored 0.
    if(index == -1) return 0;
    return ((Integer)listSelections.elementAt(index)).intValue() & 0xff;
  }

  public void pushScreen(int id)
  {
    history.addElement(new Integer(id));
  }

  private int popScreen()
  {
    // history must not be empty, because lastElement throws NoSuchElementException otherwise.
    int id = ((Integer)history.lastElement()).intValue();
    history.removeElementAt(history.size() - 1);
    return id;
  }

  public void navigateTo(int id)
  {
    // The outgoing screen's form input is saved before screenId changes, so it lands in the row
    // for the old id.
    lastScreenId = screenId;
    leaveScreen();
    screenId = id;
    showScreen();
  }

  public void showAlert(int id, String title, String text)
  {
    leaveScreen();
    // Title and text are set only for the duration of showScreen, then cleared so later screens
    // don't reuse them.
    alertTitle = title;
    alertText = text;
    screenId = id;
    showScreen();
    alertTitle = null;
    alertText = null;
  }

  public void showConfirm(int state, boolean loading)
  {
    leaveScreen();
    this.loading = loading;
    pendingState = state;
    // The same state value serves as both the menu state and the screen id.
    screenId = state;
    showScreen();
  }

  public void setGamePhase(int phase)
  {
    // Runs noOp before changing the phase and updateGamePhase afterwards, so the new phase
    // takes effect.
    noOp();
    this.gamePhase = phase;
    updateGamePhase();
  }

   private void showScreen()
   {
      // The local canvas shadows the field of the same name. It is null for screen 11 until case
      // 11 builds it, and only a non-null value is displayed at the end.
      Displayable canvas = null;
      // The thread is created in the loading branch but started only at the very end, once screen
      // 13 is already current.
      Thread loaderThread = null;
      if (loading)
      {
         waitAnimTime = 0;
         // The casts need yellowMesh, redMesh and blueMesh to be Mesh objects with an Appearance at
         // index 0.
         Mesh menuMesh = (Mesh) yellowMesh;
         Appearance ap = menuMesh.getAppearance(0);
         CompositingMode cpm = ap.getCompositingMode();
         // The mode just fetched is replaced by a new CompositingMode, so none of its old settings
         // carry over to the appearance.
         cpm = new CompositingMode();
         cpm.setAlphaWriteEnable(true);
         cpm.setBlending(CompositingMode.ALPHA);
         ap.setCompositingMode(cpm);
         // Each texture loads on its own. A missing or bad image is ignored and that mesh keeps
         // its old texture, but the rest still load.
         try
         {
            Object3D[] objects = Loader.load("/" + themeDir + "yellow.png");
            Texture2D skinTexture = new Texture2D((Image2D) objects[0]);
            // FUNC_REPLACE makes the texture colour replace the lit surface colour instead of
            // being combined with it.
            skinTexture.setBlending(Texture2D.FUNC_REPLACE);
            ap.setTexture(0, skinTexture);
            ap = null;
            skinTexture = null;
            objects = null;
         }
         catch (Exception e)
         {
         }
         menuMesh = (Mesh) redMesh;
         ap = menuMesh.getAppearance(0);
         cpm = ap.getCompositingMode();
         cpm = new CompositingMode();
         cpm.setAlphaWriteEnable(true);
         cpm.setBlending(CompositingMode.ALPHA);
         ap.setCompositingMode(cpm);
         try
         {
            Object3D[] objects = Loader.load("/" + themeDir + "red.png");
            Texture2D skinTexture = new Texture2D((Image2D) objects[0]);
            skinTexture.setBlending(Texture2D.FUNC_REPLACE);
            ap.setTexture(0, skinTexture);
            ap = null;
            skinTexture = null;
            objects = null;
         }
         catch (Exception e)
         {
         }
         menuMesh = (Mesh) blueMesh;
         ap = menuMesh.getAppearance(0);
         cpm = ap.getCompositingMode();
         cpm = new CompositingMode();
         cpm.setAlphaWriteEnable(true);
         cpm.setBlending(CompositingMode.ALPHA);
         ap.setCompositingMode(cpm);
         try
         {
            Object3D[] objects = Loader.load("/" + themeDir + "blue.png");
            Texture2D skinTexture = new Texture2D((Image2D) objects[0]);
            skinTexture.setBlending(Texture2D.FUNC_REPLACE);
            ap.setTexture(0, skinTexture);
            ap = null;
            skinTexture = null;
            objects = null;
         }
         catch (Exception e)
         {
         }
         // The thread gets this MIDlet so it can act on the game state. It waits until the canvas
         // below is current.
         loaderThread = new GameStateThread(this);
         // Screen 13 is set directly, whatever screenId was before, so the switch below does
         // nothing extra for the loading path.
         screenId = 13;
         canvas = buildScreen(screenId);
         ((GameLoopCanvas) canvas).startLoop(true, true);
      }
      else if (screenId != 11)
      {
         canvas = buildScreen(screenId);
      }
      switch(screenId)
      {
         // Screens 1 to 3 start the canvas loop and set introPending; screen 3 also calls
         // sound.play(0) before its loop starts.
         case 1:
            introPending = true;
            ((GameLoopCanvas) canvas).startLoop(true, true);
            break;
         case 2:
            introPending = true;
            ((GameLoopCanvas) canvas).startLoop(true, true);

            break;
         case 3:
            sound.play(0);
            introPending = true;
            ((GameLoopCanvas) canvas).startLoop(true, true);
            break;
         // Starting screen: clears the navigation history and reads how many levels are unlocked.
         case 4:
         {
            hideSkips = 0;
            if (history != null) 
            {
                history.removeAllElements();
            }
            
            byte[] data = readByteStorage(11);
            // A stored count of 0 is raised to 1, so at least the first level is always listed.
            unlockedLevels = data[0];
            if (unlockedLevels == 0)
            {
               unlockedLevels = 1;
            }
            break;
         }
         case 5:
         {
            returnToBestScore = true;
            // Record 2 holds the best score as four bytes, least significant first.
            byte[] data = readByteStorage(2);
            if (data.length >= 4)
               bestScore = ((data[3]+256)%256) << 24 | ((data[2]+256)%256) << 16 | ((data[1]+256)%256) << 8 |   ((data[0]+256)%256);
            // The message buffer is cleared before this screen fills in subject, flags and
            // payloads for the share menu (screen 900).
            messageSender.clearPayloads();
            messageSender.reset();
            Item item=null;
            item = new StringItem("",getText(157));
            item.setLayout(Item.LAYOUT_CENTER);
            form.append(item);
            item = new StringItem("",""+bestScore);
            item.setLayout(Item.LAYOUT_CENTER);
            form.append(item);
            try {
                messageSender.setSubject(getText(6) + " " + getText(77) + ": " + bestScore);
                // Flag 1 is set on every visit and makes screen 900 offer entry 902. Flag 2, set
                // below only for a nonzero score, offers entry 903.
                messageSender.addFlag(1);
               
               if (bestScore != 0)
               {
                       messageSender.addFlag(2);
                       String albumName    = "SuperStackAttack";
                       String albumFolder  = System.getProperty("com.siemens.mp.systemfolder.pictures");
                       String fileExtension = "jpg";
                       // The picture path is the system pictures folder plus a fixed album folder.
                       // A score of 1200 gives the file SuperStackAttack_1200.jpg in that folder.
                       String folder = (albumFolder + "/" + albumName + "/").replace('/','\\');
                       String fileName = albumName + "_" + bestScore + "." + fileExtension;
                       String fullName = folder + fileName;
                   // The separators were changed to backslashes above, and here every one is
                   // turned back to '/', so the final path uses '/' only.
                   fullName = fullName.replace('\\', '/');
                   Image image = com.siemens.mp.lcdui.Image.createImageFromFile(fullName, false);
                   // When the picture exists it is both shown and attached as payload 2. When it
                   // does not, a spacer and a text fill the same space.
                   if (image != null)
                   {
                       form.append(new ImageItem("", image, Item.LAYOUT_TOP | Item.LAYOUT_CENTER, ""));
                       messageSender.addPayload(2,fullName);
                                       
                   }
                  else
                   {
                       Item spacer = new Spacer(132, 58);
                       form.append(spacer);
                       StringItem textItem = new StringItem("","");
                       textItem.setLayout(Item.LAYOUT_CENTER);
                       textItem.setText(getText(19));
                       form.append(textItem);
                   }

               }
            }
            catch(Exception ex)
            {}
            // The command with priority 59 is added only when a best score exists.
            if (bestScore > 0)
               form.addCommand(new Command(getText(39), Command.SCREEN, 59));
            
            break;
        }
         case 6:
         {
            // Rating icons: index 1 is one state and index 0 the other. If either fails to load,
            // the method returns before anything is displayed and no thread is started.
            Image onImage = loadPackImage("/","i.p",1);
            Image offImage = loadPackImage("/","i.p",0);
            if (onImage == null || offImage == null) {
               return;
            }
            
            Image icon = onImage;
            // A value of zero or less in settings[1] shows the icon from index 0.
            if (settings[1] <= 0) {
               icon = offImage;
            }
            // indexOfString gives -1 when the entry text is absent, and set is then skipped.
            int index = indexOfString(menuList, getText(180));
            if (index != -1)
               menuList.set(index, getText(180), icon);
            if (settings[2] == 1) {
               icon = onImage;
            }
            else
               icon = offImage;
            
            index = indexOfString(menuList, getText(110));
            if (index != -1)
               menuList.set(index, getText(110), icon);
            
            break;
            
         }   
         case 7:
            selectedOption = 0;
         break;
         case 8:
         {
            // The about text holds markers. Each one is removed by deleting three characters at
            // its index, and the new text is inserted at that same index.
            StringBuffer strAbout = new StringBuffer (getText(204));
            int index = strAbout.toString().indexOf("%1%");
            if (index != -1)
            {
               strAbout.deleteCharAt(index);
               strAbout.deleteCharAt(index);
               strAbout.deleteCharAt(index);
               // The MIDlet-Version property from the application descriptor takes the place of
               // the first marker.
               strAbout.insert(index, this.getAppProperty("MIDlet-Version"));
            }
            index = strAbout.toString().indexOf("%2%");
            if(index != -1)
            {
               strAbout.deleteCharAt(index);
               strAbout.deleteCharAt(index);
               strAbout.deleteCharAt(index);
            }

            String yearStr = "20" + "05";
            String monthStr = "05";
            String dayStr = "02";
            String date = yearStr + " - " + monthStr + " - " + dayStr;
            // The text built just above is inserted where the second marker was.
            if (index != -1)
            {
               strAbout.insert(index, date);
            }
            form.append(strAbout.toString());
            break;
         }
         case 9:
            // This screen only forwards to screen 11 through showConfirm.
            showConfirm(11, true);
            break;
         case 11:
            // Screen 11's canvas is also kept in the canvas field, so other code can reach the
            // running game loop. The loop starts unpaused, and a hide event of the canvas shown
            // before it is skipped.
            this.canvas = (GameLoopCanvas)buildScreen(screenId);
            this.canvas.startLoop(true,true);
            this.paused = false;
            hideSkips++;
            canvas = this.canvas;
            setGamePhase(1);
            break;
         case 16:
         case 38:
         case 48:
         case 51:
         case 74:
         case 81:
         case 82:
            // These text screens share one path: reset the animation timer, load the text for this
            // screen, then start the canvas loop.
            animTime=0;
            loadText(screenId);
            ((GameLoopCanvas) canvas).startLoop(true, true);
            
            break;
         case 39:
         {
            // Icons come in pairs: an enabled image at the even index and a disabled one at the
            // next odd index. The first two come from the themeDir folder.
            returnToBestScore = false;
            loadPackImage("/","i.p",0);
            Image enabledImage[] = new Image[5];
            Image disabledImage[] = new Image[5];
            enabledImage[0] = loadPackImage("/" + themeDir ,"i.p",8);
            enabledImage[1] = loadPackImage("/" + themeDir  ,"i.p",10);
            enabledImage[2] = loadPackImage("/","i.p",2);
            enabledImage[3] = loadPackImage("/","i.p",4);
            enabledImage[4] = loadPackImage("/","i.p",6);
            
            disabledImage[0] = loadPackImage("/" + themeDir ,"i.p",9);
            disabledImage[1] = loadPackImage("/" + themeDir  ,"i.p",11);
            disabledImage[2] = loadPackImage("/","i.p",3);
            disabledImage[3] = loadPackImage("/","i.p",5);
            disabledImage[4] = loadPackImage("/","i.p",7);
            
            // Five images are prepared, so the list and the unlockedExtras array must have at most
            // five entries here.
            for (int i=0; i<menuList.size(); i++) {
               if (unlockedExtras[i]) {
                  menuList.set(i, menuList.getString(i), enabledImage[i]);
               }
               else
                  menuList.set(i, menuList.getString(i), disabledImage[i]);   
            }
            menuList.setSelectedFlags(unlockedExtras);
            break;
         }   
         case 40:
            if(canSave)
            {
               // The save entry is added only when canSave is set. Its list id 903 matches the one
               // screen 900 uses.
               menuList.append(getText(168), null);
               listIds.addElement(new Integer(903));
            }
            break;
      
         case 41:
         {
            form.setKeyDispatcher(this);
            // The file list is rebuilt on every visit, so pictures added or removed since the last
            // visit show up.
            if (fileList != null) 
            {
                fileList.removeAllElements();
               fileList = null;
            }
            fileList = new Vector();

                  String path = "file:///" + System.getProperty("com.siemens.mp.systemfolder.pictures")+"/SuperStackAttack/";
                  FileConnection fc = null;
                  try
                  {
                     fc = (FileConnection) Connector.open(path);
                     
                     if (fc.exists())
                     {
                        // Only .jpg files are listed, and hidden files are left out. If the folder
                        // is missing or cannot be opened, the list stays empty.
                        Enumeration e = fc.list("*.jpg", false);
                        while (e.hasMoreElements())
                        {
                           Object file = e.nextElement();
                           fileList.addElement(file);
                        }
                     }
                  }
                  catch (Exception ex) {}
                  if (fc != null)
                  {
                     try
                     {
                        fc.close();
                     }
                     catch (Exception ex) {}
                  }
            
            if (fileList != null)
            {
               if (fileList.size() == 0)
               {
                  form.setTitle(getText(158) + " " + 0 + " / " + 0 + " ");
               }
               else
               {
                  // The title shows a 1-based position. With fileIndex 0 and three files it ends
                  // in "1 / 3".
                  form.setTitle(getText(158) + " " + (fileIndex+1) + " / " + fileList.size());
                  Object fileName = fileList.elementAt(fileIndex);
                  if (fileName != null)
                  {  
                     try
                     {
                        fc = null;
                        InputStream in = null;
                        try
                        {
                            path = "file:///" + System.getProperty("com.siemens.mp.systemfolder.pictures")+"/SuperStackAttack/";
                            // The connection and stream are opened and closed here, but the
                            // picture itself is loaded by path with createImageFromFile.
                            fc=(FileConnection) Connector.open(path+ fileName.toString(),Connector.READ);
                            in =fc.openInputStream();
                           String photoPath = (System.getProperty("com.siemens.mp.systemfolder.pictures")+"/SuperStackAttack/").replace('/','\\') + fileName.toString();
                           Image image = com.siemens.mp.lcdui.Image.createImageFromFile(photoPath, false);
                           form.append(new ImageItem("",image,Item.LAYOUT_VCENTER | Item.LAYOUT_CENTER,""));
                           photoPath = null;
                           image = null;
                           // The references are dropped and gc is requested, so a large picture
                           // can be freed early on a phone with little memory.
                           System.gc();
                        }
                        finally
                        {
                           in.close();
                           fc.close();
                           fc = null;
                           in = null;
                        }
                     }
                     catch (Exception ex)
                     {
                     }
                     fileName = null;
                  }
               }
            }
            // With pictures there are two commands: one tied to the centre-key icon and one with
            // priority 16434. With none there is only a back command.
            if (fileList.size() > 0)
            {
               form.addCommand(new com.siemens.mp.lcdui.Command(getText(129), getText(129), Command.SCREEN, 8241, Resource.getCenterKeyIcon(1)));
               form.addCommand(new Command(getText(39), Command.SCREEN, 16434));
            }
            else
            {
               form.addCommand(new com.siemens.mp.lcdui.Command(getText(135), getText(135), Command.BACK, 42, Resource.getCenterKeyIcon(1)));
            }
            form.setKeyDispatcher(this);
            break;
         }
         case 44:
         {
            // Help page made of icon-and-text pairs separated by thin spacers. If any image or
            // append fails, the rest of the page is skipped and the screen is still shown.
            try
            {
               form.append(new ImageItem("",loadPackImage("/"+themeDir,"i.p",2),Item.LAYOUT_TOP,""));
               form.append(getText(183));
               form.append(new Spacer(132,5));
               form.append(new ImageItem("",loadPackImage("/"+themeDir,"i.p",7),Item.LAYOUT_TOP,""));
               form.append(getText(184));
               form.append(new Spacer(132,5));
               form.append(new ImageItem("",loadPackImage("/"+themeDir,"i.p",36),Item.LAYOUT_TOP,""));
               form.append(getText(187));
               form.append(new Spacer(132,5));            
               form.append(new ImageItem("",loadPackImage("/"+themeDir,"i.p",37),Item.LAYOUT_TOP,""));
               form.append(getText(189));  
               form.append(new Spacer(132,5));
               form.append(new ImageItem("",loadPackImage("/"+themeDir,"i.p",38),Item.LAYOUT_TOP,""));
               form.append(getText(186)); 
               form.append(new Spacer(132,5));
               form.append(new ImageItem("",loadPackImage("/"+themeDir,"i.p",39),Item.LAYOUT_TOP,""));
               form.append(getText(185));  
               form.append(new Spacer(132,5));
               form.append(new ImageItem("",loadPackImage("/"+themeDir,"i.p",40),Item.LAYOUT_TOP,""));
               form.append(getText(190));  
               form.append(new Spacer(132,5));
               form.append(new ImageItem("",loadPackImage("/"+themeDir,"i.p",41),Item.LAYOUT_TOP,""));
               form.append(getText(188));    
            
               form.append(new Spacer(132,5));
               form.append(new ImageItem("",loadPackImage("/"+themeDir,"i.p",34),Item.LAYOUT_TOP,""));
               form.append(getText(138));  
               form.append(new Spacer(132,5));
               form.append(new ImageItem("",loadPackImage("/"+themeDir,"i.p",16),Item.LAYOUT_TOP,""));
               form.append(getText(11));  
               
               form.append(new Spacer(132,5));
               form.append(new ImageItem("",loadPackImage("/"+themeDir,"i.p",21),Item.LAYOUT_TOP,""));
               form.append(getText(41));    
            }catch(Exception e)
         {} 
            break;
         }        
         case 46:
         {
              try
              {
                  // Each keyMap row holds a key code and an action number. A row with an action
                  // gets a line "key name : action name".
                  for (int i=0; i < keyMap.length; i++) {
                      
                      if (keyMap[i][1] != 0)
                      { 
                          int key = 0;
                          int action = 0;
                          switch (keyMap[i][0])
                          {
                              // Key code to text id for the key's name. Codes 48 to 57 are the
                              // ASCII digits. Any other code leaves key at 0.
                              case -1:
                                  key = 178;
                                  break;

                              case -4:
                                  key = 179;
                                  break;

                              case Canvas.KEY_NUM0:
                                  key = 95;
                                  break;
                              case Canvas.KEY_NUM1:
                                  key = 96;
                                  break;
                              case Canvas.KEY_NUM2:
                                  key = 97;
                                  break;
                              case Canvas.KEY_NUM3:
                                  key = 98;
                                  break;
                              case Canvas.KEY_NUM4:
                                  key = 99;
                                  break;
                              case Canvas.KEY_NUM5:
                                  key = 100;
                                  break;
                              case Canvas.KEY_NUM6:
                                  key = 101;
                                  break;
                              case Canvas.KEY_NUM7:
                                  key = 102;
                                  break;
                              case Canvas.KEY_NUM8:
                                  key = 103;
                                  break;
                              case Canvas.KEY_NUM9:
                                  key = 104;
                                  break;

                              case Canvas.KEY_POUND:
                                  key = 105;
                                  break;

                              case -12:
                                  key = 107;
                                  break;
                              case -62:
                                  key = 93;
                                  break;
                              case -61:
                                  key = 92;
                                  break;
                              case -60:
                                  key = 91;
                                  break;
                              case -59:
                                  key = 94;
                                  break;
                              case -26:
                                  key = 90;
                                  break;

                              default:
                                  break;
                          }

                          // Action number to text id. An unknown action leaves 0.
                          switch (keyMap[i][1])
                          {
                              case 2:
                                  action = 124;
                                  break;
                              case 3:
                                  action = 125;
                                  break;
                              case 4:
                                  action = 86;
                                  break;
                              case 5:
                                  action = 87;
                                  break;
                              case 6:
                                  action = 88;
                                  break;
                              case 10:
                                  action = 1;
                                  break;
                              default:
                                  break;
                          }

                          String label = getText(key);
                          Item item = new StringItem("" + label + " :", getText(action));
                          form.append(item);
                          item = new Spacer(0, 0);
                          item.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
                          form.append(item);
                      }
                      else
                      {
                          // A row without an action is listed only for the two codes handled here,
                          // each with a fixed pair of texts. All other codes add nothing.
                          int key = 0;
                          int action = 0;
                          switch (keyMap[i][0])
                          {

                              case -12:
                                  key = 147;
                                  action = 107;
                                  break;
                              case Canvas.KEY_POUND:
                                  key = 137;
                                  action = 105;
                                  break;
                              default:
                                  break;
                          }
                          if (action != 0)
                          {
                              String label = getText(action);
                              Item item = new StringItem("" + label + " :", getText(key));
                              form.append(item);
                              item = new Spacer(0, 0);
                              item.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
                              form.append(item);
                          }
                      }
                  }
              }
        catch(Exception  e)
         {} 

            break;
         }
         case 47:
         {
            String title;
            // volumeSetting 17 selects the setting at index 1 and its title; any other value
            // selects index 0.
            if (volumeSetting == 17) {
               title = getText(181);
            }
            else {
               title = getText(10);
            }
            form.setTitle(title);
            Item item = new Spacer(132, 58);
            form.append(item);
            if (volumeSetting == 17)
               item = new Gauge("", true, 10, settings[1]/10);
            else
               item = new Gauge("", true, 10, settings[0]/10);
            item.setLayout(Item.LAYOUT_VCENTER);
            // The index is saved so the gauge value can be read back from the form later.
            gaugeIndex = form.append(item);
            break;
         }
         case 49:
         case 63:
            gameMode = 1;
            break;
         case 50:

            // One list entry per unlocked level, all with id 29.
            goalType = 0;
            goalTarget=0;
            for (int i=1; i<=unlockedLevels; i++) {
               menuList.append(getText(116) + " " + i, null);
               listIds.addElement(new Integer(29));   
            }
            // The newest level is selected. The restore step at the end skips screen 50, so this
            // selection stays.
            menuList.setSelectedIndex(menuList.size() - 1, true);
            break;
         case 52:
         {
            String title = "";
            // selectedExtra 0 to 4 picks both the title and the amount text. Any other value leaves
            // both empty.
            switch(selectedExtra)
            {
               case 0: title =getText(14);break;
               case 1: title =getText(15);break;
               case 2: title =getText(16);break;
               case 3: title =getText(17);break;
               case 4: title =getText(18);break;
            }
            form.setTitle(title);
            String text = "";
            switch(selectedExtra)
            {
               case 0: text ="500";break;
               case 1: text ="1500";break;
               case 2: text ="1000";break;
               case 3: text ="2000";break;
               case 4: text ="4000";break;
            }
            Item item = new Spacer(132,10); 
            form.append(item);
            item = new StringItem("",getText(19));
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
            form.append(item);
            item = new Spacer(132,10); 
            form.append(item);            
            item = new StringItem("",getText(8));
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
            form.append(item);
            item = new StringItem("",text+" "+getText(144));
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
            form.append(item);
            break;
         }
         // The preview depends on selectedExtra. Indexes 2 to 4 show a bundled resource and put its
         // path into the message as payload 3 with flag 2. Indexes 0 and 1 set only the title.
         case 53:
         {
            String title = "";
            switch(selectedExtra)
            {
               case 0: title =getText(14);break;
               case 1: title =getText(15);break;
               case 2: title =getText(16);
                        try
                        {
                           ImageItem imgItem = new ImageItem( "", Image.createImage("/s.jpg"), Item.LAYOUT_VCENTER|Item.LAYOUT_CENTER, "" );
                           form.append(imgItem);
                        }
                        catch(Exception e)
                        {}
               // reset is called after the preview is appended, so the message holds only this
               // asset's subject and payload.
               messageSender.reset();
               messageSender.addFlag(2);
               messageSender.addPayload(3,"/s.jpg");
               messageSender.setSubject(getText(16));
               
               break;
               case 3: title =getText(17);
                        try
                        {
                           ImageItem imgItem = new ImageItem( "", Image.createImage("/r.png"), Item.LAYOUT_VCENTER|Item.LAYOUT_CENTER, "" );
                           form.append(imgItem);
                        }
                        catch(Exception e)
                        {}
                        messageSender.reset();
                        messageSender.addFlag(2);
                        messageSender.addPayload(3,"/s/0.mid");
                        messageSender.setSubject(getText(17));
            
                        break;
               case 4: title =getText(18);
                        Image image=null;
                        try
                        {
                           image = Image.createImage("/m.gif");
                        }
                        catch(Exception e)
                        {}
                        if (image != null)
                        {
                           form.append(new ImageItem("",image,Item.LAYOUT_VCENTER|Item.LAYOUT_CENTER,""));
                        }
               messageSender.reset();
               messageSender.addFlag(2);
               messageSender.addPayload(3,"/m.gif");
                     messageSender.setSubject(getText(18));
                     
                           break;
               
            }
            // The command with priority 22 is added only when canSave is set. The command with
            // priority 21 and the centre-key icon is always added.
            if(canSave)
            {
               form.addCommand(new Command(getText(166), Command.SCREEN, 22));
            }
            form.addCommand(new com.siemens.mp.lcdui.Command(getText(156), Command.SCREEN, 21, Resource.getCenterKeyIcon(1)));
            form.setTitle(title);
         break;  
         }
         case 57:
         {
            try
            {
               form.append(new Spacer(132, 5));
               form.append(getText(50));
               // up to two keys per action; rows hold actions 21, 23 and 22
               int[][] keys = new int[3][2];
               // -1 marks a free slot. A third key for the same action finds no free slot and is
               // dropped.
               for (int row = 0; row < keys.length; row++)
               {
                  for (int slot = 0; slot < keys[row].length; slot++)
                  {
                     keys[row][slot] = -1;
                  }
               }
               // Each altKeyMap row holds a key code and an action number. Actions 21, 23 and 22
               // go to rows 0, 1 and 2; any other action is ignored.
               for (int i = 0; i < altKeyMap.length; i++)
               {
                  int row = -1;
                  switch (altKeyMap[i][1])
                  {
                     case 21: row = 0; break;
                     case 22: row = 2; break;
                     case 23: row = 1; break;
                     default: break;
                  }
                  if (row != -1)
                  {
                     for (int slot = 0; slot < keys[row].length; slot++)
                     {
                        if (keys[row][slot] == -1)
                        {
                           keys[row][slot] = altKeyMap[i][0];
                           break;
                        }
                     }
                  }
               }
               for (int row = 0; row < keys.length; row++)
               {
                  int[] keyNames = new int[2];
                  int action = 0;
                  switch (row)
                  {
                     case 0: action = 47; break;
                     case 1: action = 48; break;
                     case 2: action = 46; break;
                     default: break;
                  }
                  for (int slot = 0; slot < keys[row].length; slot++)
                  {
                     // Key code to text id for its name. A key not listed here, or an empty slot,
                     // gives -1.
                     switch (keys[row][slot])
                     {
                        case -62: keyNames[slot] = 93; break;
                        case -61: keyNames[slot] = 92; break;
                        case -26: keyNames[slot] = 90; break;
                        case Canvas.KEY_NUM4: keyNames[slot] = 99; break;
                        case Canvas.KEY_NUM5: keyNames[slot] = 100; break;
                        case Canvas.KEY_NUM6: keyNames[slot] = 101; break;
                        default: keyNames[slot] = -1; break;
                     }
                  }
                  String label;
                  // When two keys share an action, both names are joined. For example, keys 52 and
                  // 54 bound to action 21 give "name99, name101 :" followed by text 47.
                  if (keyNames[1] == -1)
                     label = getText(keyNames[0]);
                  else
                     label = getText(keyNames[0]) + ", " + getText(keyNames[1]);
                  form.append(new StringItem(label + " :", getText(action)));
                  Item item = new Spacer(0, 0);
                  item.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
                  form.append(item);
               }
            }
            catch(Exception e)
            {}
            break;
         }
         case 62:
         {
            form.setTitle(getText(116) + " " + (levelIndex+1));
            form.append(getText(levelIds[levelIndex]));
            // Levels with id 122 take their goal from the header of /m.p at this level's index.
            // Element 0 is the format code and element 1 its value.
            if (levelIds[levelIndex] == 122) 
            {                
               int myFormat[] = readHeader("/m.p",levelIndex);
               // Format 5 shows only its label. Format 6 treats the value as milliseconds and
               // prints it as minutes and seconds. Every other format prints the plain number.
               if (myFormat[0] == 5) {
                  form.append(getText(goalTextIds[myFormat[0]]));
               }
               else if (myFormat[0] == 6) {
                  // Worked example: 125000 becomes 125 s. 125 % 60 = 5 gives second digits 0 and
                  // 5. 120 % 59 = 2 gives minute digits 0 and 2, so the text is "02:05".
                  long gameTimeInSeconds = (myFormat[1]/1000L);
                  int minuteNumStepA = 0;        
                  int minuteNumStepB = 0;
                  int secondNumStepA = 0;
                  int secondNumStepB = 0;
                  
                  secondNumStepB =(int) ( gameTimeInSeconds % 60);
                  int remainder = secondNumStepB;
                  secondNumStepB = remainder/10;
                  secondNumStepA = (int) (gameTimeInSeconds % 10);
                  
                  long minuteNum = (gameTimeInSeconds - remainder);
                  minuteNum = minuteNum%59;
                  minuteNumStepB = (int) (minuteNum/10);
                  minuteNumStepA = (int)(minuteNum)%10;

                  form.append(""+getText(goalTextIds[myFormat[0]])+": " + minuteNumStepB+""+minuteNumStepA+":"+secondNumStepB+""+secondNumStepA);
               }
               else {
                  form.append(""+getText(goalTextIds[myFormat[0]])+": " + myFormat[1]);
               }
               
            }   
      break;
      }  
         case 64:
         case 76:
         {            
            // This image screen sets this object as key dispatcher and centres the image
            // vertically. The spacer above it takes half the height left over.
            form.setKeyDispatcher(this);
               Image image = loadPackImage("/"+themeDir,"i.p", 42);
               int spacerHeight = (form.getHeight()-image.getHeight())/2;
               Spacer s = new Spacer(form.getWidth(),spacerHeight);
               form.append(s);
               form.append(new ImageItem("",image,Item.LAYOUT_TOP | Item.LAYOUT_CENTER,""));

               // Screen 64 adds a back command with priority 43. Screen 76 adds no command.
               if (screenId == 64)
                  form.addCommand(new Command(getText(56), Command.BACK, 43));
               else if(screenId == 76)
                  break;
               else
                  menuList.addCommand(new Command(getText(56), Command.BACK, 310));

            break;
         
         }  
         case 65:
            if (gameMode == 1)
            {
               menuList.setTitle(getText(73));
            }
            if (gameMode == 0)
            {
               menuList.setTitle(getText(72));
            }
            break;
         case 70:
            // Six fixed level entries, numbered 1 to 6 for display, all with id 300.
            for (int i=0; i<=5; i++) {
               menuList.append(getText(116) + " " + (i+1), null);
               listIds.addElement(new Integer(300));
            }
            break;
         // There is no break, so screen 73 sets a level title and then runs screen 88's code.
         case 73:
            form.setTitle(getText(116) + " " + (levelIndex+1));
         case 88:
         {
            form.append(getText(122));
            // The header comes from /s.p and is formatted like screen 62's header: format 5 shows
            // a label, format 6 a time, anything else a number.
            int myFormat[] = readHeader("/s.p",levelIndex);
            if (myFormat[0] == 5) {
               form.append(getText(goalTextIds[myFormat[0]]));
            }
            else if (myFormat[0] == 6) {
               long gameTimeInSeconds = (myFormat[1]/1000L);
               int secondNumStepB =(int) ( gameTimeInSeconds % 60);
               int remainder = secondNumStepB;
               secondNumStepB = remainder/10;
               int secondNumStepA = (int) (gameTimeInSeconds % 10);

               long minuteNum = (gameTimeInSeconds - remainder);
               minuteNum = minuteNum%59;
               int minuteNumStepB = (int) (minuteNum/10);
               int minuteNumStepA = (int)(minuteNum)%10;

               form.append(""+getText(goalTextIds[myFormat[0]])+": " + minuteNumStepB+""+minuteNumStepA+":"+secondNumStepB+""+secondNumStepA);
            }
            else {
               form.append(""+getText(goalTextIds[myFormat[0]])+": " + myFormat[1]);
            }
            // Elements 2 and 3 are copied into actorData. Element 3 equal to -1 leaves row 1
            // unchanged.
            actorData[0][1] = myFormat[2];
            if (myFormat[3] != -1)
            {
               actorData[1][1] = myFormat[3];
            }
            break;
         }
         case 78:
            gameMode = 0;
            break;
         case 79: 
         {
            // Score summary: the last score, then entries 0 and 1 of lastStatistics with their
            // labels, then a heading.
            Item item=null;
            item= new Spacer(0, 3);
            form.append(new StringItem(getText(157),""+lastScore));
            item = new Spacer(0, 0);
            item.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
            form.append(item);
            form.append(new StringItem(getText(20)+":",""+lastStatistics[0]));
            item = new Spacer(0, 0);
            item.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
            form.append(item);
            form.append(new StringItem(getText(111)+":",""+lastStatistics[1]));
            
            
            item = new Spacer(0, 0);
            item.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
            form.append(item);
            
            form.append(new StringItem(getText(42),null));
            // Entries 3 to 9 follow, each on its own line and numbered by its index. An entry is
            // shown only when the matching statistics[0] value is nonzero.
            for (int i=3; i <=9; i++)
            {
               if (statistics[0][i] != 0)
               {
                  item = new Spacer(0, 0);
                  item.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
                  form.append(item);
                  form.append(new StringItem(""+i+ ": " +lastStatistics[i],null));
               }
            }
                
            break;          
         } 
       case 83: 
       {    
           // On a confirmed completion, the next level is unlocked only when the stored count is at
           // most levelIndex+1 and levelIndex+1 is still a valid level index. Example: levelIndex 2
           // with a stored count of 3 passes (3 <= 3 and 3 < 14), so unlockedLevels goes up by one
           // and is written back to record 11.
           if (goalReached) {
         form.append(new String(getText(154)));
           if (readByteStorage(11)[0] <= levelIndex+1 && levelIndex+1 < levelIds.length) 
           {
              unlockedLevels++;
              byte b[] = new byte[1];
              b[0] = (byte)unlockedLevels;
              writeByteStorage(b,11);
           }
           goalReached = false;
        }
        else {
           form.append(new String(getText(153)));
        }
           break;
         }
         case 87:  
         {    
            String text = "";
            // selectedOption is 1-based here. Only 1 and 2 have a title and amount; other values
            // leave both empty.
            switch (selectedOption-1)
            {
               case 0: text = getText(14);break;
               case 1: text = getText(15);break;
            }
            form.setTitle(text);
            
            text = "";
            switch (selectedOption-1)
            {
               case 0: text = "500";break;
               case 1: text = "1500";break;
             }
            
            
            Item item = new Spacer(132,10); 
            form.append(item);
            item = new StringItem("",getText(19));
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
            form.append(item);
            item = new Spacer(132,10); 
            form.append(item);            
            item = new StringItem("",getText(8));
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
            form.append(item);
            item = new StringItem("",text+" "+getText(144));
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
            form.append(item);
         break;
         }  
         case 800:
         {
            String nick = this.nickname;
            // The nickname comes from record 80. A first byte of 0 or an empty record keeps the
            // name in nickname: empty at first, the server's alternative after a taken nickname.
            nickClient.reset();
            try {
               byte[] nickBytes = readByteStorage(80);
               if (nickBytes.length >= 1 && nickBytes[0]!=0) {
                  nick = new String(nickBytes);
               }
            }
            catch (Exception err) {
            }

            this.nickname = nick;

            // The field starts with the stored name and accepts at most 12 characters. The other
            // two entered names are cleared.
            enteredNames[0] = nickname;
            enteredNames[1] = "";
            enteredNames[2] = "";
            
            Item spacer = new Spacer(132, 5);
            spacer.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            
            form.append(spacer);
            
            TextField field = new TextField(getText(130), enteredNames[0], 12, TextField.ANY);
            field.setLayout(Item.LAYOUT_CENTER);
            form.append(field);
         break;
         } 
         case 801:
         {
            Item item = new Spacer(132, 5);
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            form.append(item);
            item = new StringItem("", getText(151));
            item.setLayout(Item.LAYOUT_CENTER);
            form.append(item);
           
            break;
         } 
         case 802:
         {
            Item item = new Spacer(132, 5);
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            form.append(item);
            item = new StringItem("", getText(79));
            item.setLayout(Item.LAYOUT_CENTER);
            form.append(item);
           
            break;
         } 
         case 803:
         {
            form.append(new StringItem("", nickClient.buildResultText(nickClient.getResponse())));
            
            break;
         } 
         
         case 900:
         {
            messageFields[0] = "";
            messageFields[1] = "";
            messageFields[2] = "";
            // Both inserts go to index 0, so flag 2's entry (id 903) ends up above flag 1's (id
            // 902). listIds gets the same inserts, so ids still line up with list rows.
            if (messageSender.hasFlag(1)) {
               menuList.insert(0,getText(173),null);
               listIds.insertElementAt(new Integer(902), 0);
            }
            if (messageSender.hasFlag(2)) {
               menuList.insert(0,getText(168),null);
               listIds.insertElementAt(new Integer(903), 0);   
            }
            break;
            
         } 
         case 902:
         {
               // Message screen: shows the subject prepared earlier and a free-text field of up to
               // 50 characters.
               Item item = new Spacer(132, 3);
               item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
               
               form.append(item);
               
               form.append(new StringItem("",messageSender.getSubject()));
               
               item = new Spacer(132, 3);
               item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
               form.append(item);
               
               form.append(new TextField(getText(3), null, 50, TextField.ANY));
            
            break;
            
         } 
         case 904: 
         {    
            // Mode 1 asks for one phone number. Mode 2 asks for a phone number and an e-mail
            // address. Any other mode adds no fields.
            if (messageSender.getMode() == 1) {
               form.append(new Spacer(132,5));
               form.append(new TextField(getText(164), null, 254, TextField.PHONENUMBER));
           }
           else if (messageSender.getMode() == 2) {
               form.append(new Spacer(132,5));
               form.append(new TextField(getText(171), null, 254, TextField.PHONENUMBER));
               form.append(new Spacer(132,5));
               form.append(new TextField(getText(167), null, 254, TextField.EMAILADDR));
              
           }
            break;
         }
       case 905: 
         {    
          form.append(new Spacer(132,5));
           Item item = new StringItem("", getText(161));
           item.setLayout(Item.LAYOUT_CENTER);
           form.append(item);
           break;
         }         
         case 906:
         {
            // A result of 0 shows one text. Any other result shows a second text plus a line with
            // the numeric result and the status message.
            int result = messageSender.getResult();
            StringItem item = new StringItem("", "");
            item.setLayout(Item.LAYOUT_CENTER);
            if (result == 0) {
               item.setText(getText(135));
            }
            else
            {
               item.setText(getText(43));
               form.append(item);
               item = new StringItem("", "");
               item.setLayout(Item.LAYOUT_CENTER);
               String s;
               s = "Result : " +result+ " msg: " + messageSender.getStatusMessage();
               item.setText(s);
            }
            form.append(item);

            break;
         
         }                 
         default:
            break;
     }

        if (canvas != null)
        {
         // Restores the list selection for this screen, but only for a non-empty List when bits 4
         // to 7 of screenCode equal 1. An index past the end is clamped to the last entry; for
         // example, a saved 7 in a 5-entry list selects 4.
         if (canvas instanceof List
               && (screenCode >> 4 & 0x0F) == 1
                  && ((List) canvas).size() > 0 && screenId != 50)
         {
            int entry = getEntry(screenId);
            if (entry >= ((List) canvas).size())
               entry = ((List) canvas).size() - 1;
            try
            {
               ((List) canvas).setSelectedIndex(entry, true);
            }
            catch (Exception e) {}
         }
         // The Alert stays up until the user dismisses it, and then the display moves to canvas.
         if (alertTitle != null && alertText != null)
         {
            Alert alert = new Alert(alertTitle);
            alert.setString(alertText);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(alert, canvas);
         }
         else
            Display.getDisplay(this).setCurrent(canvas);
         // The screen just shown is remembered as the current one. When canvas is null, nothing
         // changes on the display.
         currentScreen = canvas;
      }
      if (loaderThread != null)
         loaderThread.start();
   }

    // Takes over what was entered on the screen being left
    private void leaveScreen() {
        switch (screenId) {
            case 6:
                if (settings[2] == 1) {
                    if (settings[2] == 1) {
                        Light.setLightOn();
                    }
                } else {
                    Light.setLightOff();
                }
                writeByteStorage(settings, 1);
                break;
            case 16:
            case 38:
            case 48:
            case 51:
            case 74:
            case 81:
            case 82:
                ((GameLoopCanvas) currentScreen).running = false;
                ((GameLoopCanvas) currentScreen).active = false;
                break;
            case 800:
                nickClient.reset();
                enteredNames[0] = ((TextField) form
                        .get(form.size() - 1)).getString();
                break;
            case 902:
                messageFields[0] = ((TextField) form
                        .get(form.size() - 1)).getString();
                break;
            case 904:
                messageFields[3] = ((TextField) form.get(1)).getString();
                if (form.size() > 2) {
                    messageFields[2] = ((TextField) form.get(3)).getString();
                }
                break;
            default:
                break;
        }
        switch (screenCode & 0xf) {
            case 1:
                try {
                    int itemIndex = 0;
                    int fieldIndex = 0;
                    if (form != null) {
                        for (; itemIndex < form.size(); itemIndex++) {
                            if (form.get(itemIndex).getClass()
                                    == new TextField("", "", 1, TextField.ANY).getClass()) {
                                textTable[screenId][fieldIndex] = ((TextField) form.get(itemIndex)).getString();
                                fieldIndex++;
                            }
                        }
                    }
                    form = null;
                    break;
                } catch (Exception e) {
                    break;
                }
            case 2:
                if ((screenCode >> 4 & 0xf) == 1) {
                    try {
                        setEntry(screenId, menuList.getSelectedIndex());
                    } catch (Exception e) {}
                }
                menuList = null;
                listIds = null;
                break;
            default:
                break;
        }
    }

    public void handleCommand(int commandId, boolean back) {
        if ((commandId & 0x400) != 0) {
            pushScreen(screenId);
            navigateTo(commandId & 0x3ff);
            return;
        }
        if ((commandId & 0x800) != 0) {
            runAction(commandId & 0x3ff);
            return;
        }
        if ((commandId & 0x3ff) == 6) {
            setEntry(screenId, 0);
            screenCode &= ~0xf0;
            navigateTo(popScreen());
            return;
        }
        int command = commandId & 0x3ff;
        dispatch: switch (command) {
            case 1:
                destroyApp(true);
                break;
            case 2:
                setGamePhase(2);
                showConfirm(11, false);
                break;
            case 7:
                bestScore = 0;
                writeByteStorage(new byte[4], 2);
                navigateTo(5);
                break;
            case 8:
                if (this.gameMode == 1) {
                    saveState();
                }
                levelOffset = 0;
                initialGoalType = 0;
                setGamePhase(10);
                break;
            case 12:
                if (screenId == 12) {
                    renderEnabled = true;
                    paused = false;
                    navigateTo(11);
                    break;
                }
                if (this.gameMode == 1) {
                    levelOffset = 10;
                    showConfirm(11, true);
                    break;
                }
                if (this.gameMode == 0) {}
                break;
            case 13:
                if (selectedOption == 0) {
                    actorData[0][1] = selectedOption;
                    showConfirm(17, false);
                    break;
                }
                if (unlockedExtras[selectedOption - 1]) {
                    actorData[0][1] = selectedOption;
                    showConfirm(17, false);
                    break;
                }
                navigateTo(87);
                break;
            case 14:
            case 33:
            case 302:
                switch (menuList.getSelectedIndex()) {
                    case 0:
                        difficulty = 2;
                        break;
                    case 1:
                        difficulty = 5;
                        break;
                    case 2:
                        difficulty = 9;
                        break;
                    default:
                        break;
                }
                if (screenId == 75) {
                    showConfirm(27, true);
                    break;
                }
                showConfirm(11, true);
                break;
            case 15:
                if (screenId != 48) {
                    if (selectedOption == 0) {
                        selectedOption = 1;
                    } else if (selectedOption == 1) {
                        selectedOption = 2;
                    } else if (selectedOption == 2) {
                        selectedOption = 0;
                    }
                } else if (selectedOption == 0) {
                    selectedOption = 1;
                } else if (selectedOption == 1) {
                    selectedOption = 2;
                } else if (selectedOption == 2) {
                    selectedOption = 0;
                }
                loadText(screenId);
                break;
            case 16:
            case 17:
                volumeSetting = command;
                navigateTo(47);
                noOp();
                break;
            case 18:
                if (volumeSetting == 17) {
                    settings[1] = (byte) (((Gauge) form.get(gaugeIndex)).getValue() * 10);
                } else {
                    settings[0] = (byte) (((Gauge) form.get(gaugeIndex)).getValue() * 10);
                }
                sound.setVolume(settings[1]);
                navigateTo(6);
                noOp();
                break;
            case 19:
                {
                    Image image;
                    if (settings[2] == 0) {
                        settings[2] = 1;
                        image = loadPackImage("/", "i.p", 1);
                        if (settings[2] == 1) {
                            Light.setLightOn();
                        }
                    } else {
                        settings[2] = 0;
                        image = loadPackImage("/", "i.p", 0);
                        Light.setLightOff();
                    }
                    menuList.set(menuList.getSelectedIndex(), menuList.getString(menuList.getSelectedIndex()), image);
                    break;
                }
            case 21:
                if (selectedExtra != 0 && selectedExtra != 1 && unlockedExtras[selectedExtra]) {
                    if (selectedExtra == 2) {
                        extractFile(new StringBuffer().append(System.getProperty("com.siemens.mp.systemfolder.pictures"))
                                .append("/").toString(), "SuperStackAttackSplash.jpg", "/", "s.jpg");
                    } else if (selectedExtra == 3) {
                        extractFile(new StringBuffer().append(System.getProperty("com.siemens.mp.systemfolder.ringingtone"))
                                .append("/").toString(), "SuperStackAttackTheme.mid", "/", "s/0.mid");
                    } else if (selectedExtra == 4) {
                        extractFile(new StringBuffer().append(System.getProperty("com.siemens.mp.systemfolder.pictures"))
                                .append("/MMS/").toString(), "SuperStackAttackMMS.gif", "/", "m.gif");
                    }
                }
                navigateTo(39);
                selectedExtra = -1;
                break;
            case 22:
                if (selectedExtra != 0 && selectedExtra != 1) {
                    navigateTo(54);
                }
                break;
            case 23:
                selectedExtra = menuList.getSelectedIndex();
                if (unlockedExtras[selectedExtra]) {
                    if (selectedExtra != 0 && selectedExtra != 1) {
                        navigateTo(53);
                        break;
                    }
                    selectedOption = selectedExtra + 1;
                    navigateTo(38);
                    break;
                }
                navigateTo(52);
                break;
            case 29:
                levelIndex = menuList.getSelectedIndex();
                navigateTo(62);
                break;
            case 30:
                showConfirm(11, true);
                break;
            case 34:
            case 308:
                themeDir = (String) themes.elementAt(themeIndex);
                try {
                    portraits[0][0] = new Texture2D((Image2D) Loader.load(new StringBuffer().append("/").append(themeDir)
                            .append("0").append("portrait_red.png").toString())[0]);
                    portraits[0][1] = new Texture2D((Image2D) Loader.load(new StringBuffer().append("/").append(themeDir)
                            .append("1").append("portrait_red.png").toString())[0]);
                    portraits[1][0] = new Texture2D((Image2D) Loader.load(new StringBuffer().append("/").append(themeDir)
                            .append("0").append("portrait_blue.png").toString())[0]);
                    portraits[1][1] = new Texture2D((Image2D) Loader.load(new StringBuffer().append("/").append(themeDir)
                            .append("1").append("portrait_blue.png").toString())[0]);
                    portraits[2][0] = new Texture2D((Image2D) Loader.load(new StringBuffer().append("/").append(themeDir)
                            .append("0").append("portrait_grn.png").toString())[0]);
                    portraits[2][1] = new Texture2D((Image2D) Loader.load(new StringBuffer().append("/").append(themeDir)
                            .append("1").append("portrait_grn.png").toString())[0]);
                } catch (Exception e) {}
                if (commandId == 34) {
                    if (this.gameMode == 1) {
                        navigateTo(16);
                        break;
                    }
                    if (this.gameMode == 0) {
                        navigateTo(50);
                    }
                }
                break;
            case 35:
                navigateTo(50);
                break;
            case 36:
                if (this.gameMode == 1) {
                    navigateTo(64);
                    break;
                }
                if (this.gameMode == 0) {
                    navigateTo(50);
                }
                break;
            case 37:
            case 309:
                themeIndex++;
                if (themeIndex > themes.size() - 1) {
                    themeIndex = 0;
                }
                themeDir = (String) themes.elementAt(themeIndex);
                navigateTo(64);
                break;
            case 41:
                navigateTo(39);
                break;
            case 42:
                navigateTo(4);
                break;
            case 43:
                navigateTo(49);
                break;
            case 44:
                navigateTo(65);
                break;
            case 45:
                switch (screenId) {
                    case 900:
                        navigateTo(shareReturnScreen);
                        break;
                    case 902:
                        break;
                    case 903:
                        navigateTo(902);
                        break dispatch;
                    case 904:
                        navigateTo(902);
                        break dispatch;
                    default:
                        break dispatch;
                }
                navigateTo(shareReturnScreen);
                break;
            case 46:
                navigateTo(5);
                break;
            case 47:
                if (this.gameMode == 1) {
                    if (byteStorageExists(10)) {
                        navigateTo(65);
                        break;
                    }
                    if (themes.size() > 1) {
                        navigateTo(64);
                        break;
                    }
                    navigateTo(16);
                    break;
                }
                if (this.gameMode == 0) {
                    if (themes.size() > 1) {
                        navigateTo(64);
                        break;
                    }
                    navigateTo(50);
                }
                break;
            case 48:
                navigateTo(40);
                break;
            case 49:
                fileIndex++;
                fileIndex %= fileList.size();
                navigateTo(41);
                break;
            case 50:
                navigateTo(68);
                break;
            case 51:
                if (fileList.size() > 0) {
                    try {
                        FileConnection connection = (FileConnection) Connector.open(new StringBuffer()
                                .append("file:///").append(System.getProperty("com.siemens.mp.systemfolder.pictures"))
                                .append("/").append("SuperStackAttack").append("/").append(fileList.elementAt(fileIndex)).toString());
                        if (connection.exists()) {
                            connection.delete();
                        }
                        connection.close();
                        fileList.removeElementAt(fileIndex);
                    } catch (Exception e) {}
                    fileIndex--;
                    if (fileIndex < 0) {
                        fileIndex = Math.max(fileList.size() + fileIndex, 0);
                    } else {
                        fileIndex %= fileList.size();
                    }
                    navigateTo(41);
                }
                break;
            case 52:
                if (returnToBestScore) {
                    navigateTo(5);
                    break;
                }
                navigateTo(39);
                break;
            case 53:
                if (initialGoalType == 0) {
                    navigateTo(4);
                    break;
                }
                initialGoalType = 0;
                if (levelIndex + 1 == levelIds.length) {
                    navigateTo(50);
                    break;
                }
                navigateTo(83);
                break;
            case 54:
                navigateTo(50);
                break;
            case 55:
                navigateTo(lastScreenId);
                break;
            case 57:
                navigateTo(85);
                break;
            case 58:
                {
                    Image image;
                    if (settings[1] == 0) {
                        settings[1] = 20;
                        image = loadPackImage("/", "i.p", 1);
                    } else {
                        settings[1] = 0;
                        image = loadPackImage("/", "i.p", 0);
                    }
                    menuList.set(menuList.getSelectedIndex(), menuList.getString(menuList.getSelectedIndex()), image);
                    break;
                }
            case 59:
                navigateTo(10);
                break;
            case 300:
                levelIndex = menuList.getSelectedIndex();
                navigateTo(73);
                break;
            case 313:
                this.gameMode = 1;
                levelIndex = 99;
                navigateTo(76);
                break;
            case 800:
                navigateTo(highScoreReturnScreen);
                break;
            case 801:
                switch (screenId) {
                    case 800:
                        if (((TextField) form.get(1)).getString().length() != 0) {
                            showConfirm(806, true);
                        }
                        break;
                    case 801:
                        showConfirm(802, true);
                        break;
                    default:
                        break;
                }
                break;
            case 802:
                highScoreReturnScreen = screenId;
                navigateTo(800);
                break;
            case 805:
                navigateTo(803);
                break;
            case 901:
                switch (screenId) {
                    case 902:
                        navigateTo(904);
                        break;
                    case 903:
                        navigateTo(904);
                        break;
                    case 904:
                        navigateTo(905);
                        break;
                    case 905:
                        showConfirm(906, true);
                        break;
                    case 906:
                        navigateTo(shareReturnScreen);
                        break;
                    default:
                        break;
                }
                break;
            case 902:
                shareReturnScreen = screenId;
                for (int index = 0; index < messageFields.length; index++) {
                    messageFields[index] = "";
                }
                messageSender.setMode(1);
                navigateTo(902);
                break;
            case 903:
                shareReturnScreen = screenId;
                for (int index = 0; index < messageFields.length; index++) {
                    messageFields[index] = "";
                }
                messageSender.setMode(2);
                navigateTo(902);
                break;
            case 904:
                navigateTo(902);
                break;
            case 905:
                navigateTo(shareReturnScreen);
                break;
            default:
                break;
        }
    }

    // Reads a big-endian count followed by that many big-endian shorts
    public short[] readShortTable(InputStream stream) throws Exception {
        byte[] buffer = new byte[2];
        stream.read(buffer, 0, 2);
        short count = (short) (buffer[0] << 8 & 0xff00 | buffer[1] & 0xff);
        short[] table = new short[count];
        for (int index = 0; index < count; index++) {
            stream.read(buffer, 0, 2);
            table[index] = (short) (buffer[0] << 8 & 0xff00 | buffer[1] & 0xff);
        }
        return table;
    }

    // Skips to the given entry of a size table prefixed pack and reads it
    public byte[] readEntry(InputStream stream, int index) throws Exception {
        short[] sizes = readShortTable(stream);
        int entry;
        for (entry = 0; entry < index && entry < sizes.length; entry++) {
            stream.skip(sizes[entry]);
        }
        if (entry == index) {
            short size = sizes[entry];
            if (size > 0) {
                byte[] data = new byte[size];
                stream.read(data, 0, size);
                return data;
            }
        }
        return null;
    }

    // Reads an entry from a resource pack, reusing the open stream when reading forward
    byte[] readPackEntry(String path, String name, int index) {
        if (path.compareTo(this.packPath) != 0 || packStream == null || index < packEntryIndex) {
            closePack();
            try {
                packStream = getClass().getResourceAsStream(new StringBuffer().append(path).append(name).toString());
                packEntrySizes = readShortTable(packStream);
                this.packPath = path;
                packEntryIndex = 0;
            } catch (Exception e) {
                closePack();
            }
        }
        try {
            while (packEntryIndex < index && packEntryIndex < packEntrySizes.length) {
                packStream.skip(packEntrySizes[packEntryIndex]);
                packEntryIndex++;
            }
            if (packEntryIndex == index) {
                short size = packEntrySizes[packEntryIndex];
                if (size > 0) {
                    byte[] data = new byte[size];
                    packStream.read(data, 0, size);
                    packEntryIndex++;
                    return data;
                }
            }
        } catch (Exception e) {
            closePack();
        }
        return null;
    }

    Image loadPackImage(String path, String name, int index) {
        byte[] data = readPackEntry(path, name, index);
        if (data != null) {
            return Image.createImage(data, 0, data.length);
        }
        return null;
    }

    void closePack() {
        if (packStream != null) {
            try {
                packStream.close();
            } catch (Exception e) {}
        }
        packStream = null;
        packEntrySizes = null;
        packPath = "";
        packEntryIndex = 0;
    }

    // Advances the game phase: start, pause, game over and cleanup of the scene
    private void updateGamePhase() {
        switch (gamePhase) {
            case 1:
                startTime = System.currentTimeMillis();
                gameOver = false;
                gamePhase++;
                break;
            case 2:
                gameOver = false;
                paused = false;
                if (this.canvas != null) {
                    this.canvas.lastFrameTime = 0;
                }
                break;
            case 3:
                gameOver = true;
                paused = true;
                sound.play(2);
                if (gameMode == 1) {
                    if (actorData[0][3] > bestScore) {
                        renderer.saveScreenshot(this, new StringBuffer().append("").append(actorData[0][3]).toString());
                        sound.play(1);
                        bestScore = actorData[0][3];
                        writeByteStorage(new byte[]{(byte) bestScore, (byte) (bestScore >> 8), (byte) (bestScore >> 16), (byte) (bestScore >> 24)}, 2);
                        // Score thresholds unlock the extras
                        if (bestScore >= 500) {
                            unlockedExtras[0] = true;
                        }
                        if (bestScore >= 1500) {
                            unlockedExtras[1] = true;
                        }
                        if (bestScore >= 1000) {
                            unlockedExtras[2] = true;
                        }
                        if (bestScore >= 2000) {
                            unlockedExtras[3] = true;
                        }
                        if (bestScore >= 4000) {
                            unlockedExtras[4] = true;
                        }
                        writeBooleanStorage(unlockedExtras, 3);
                    }
                    deleteByteStorage(10);
                    levelOffset = 0;
                }
                lastScore = actorData[0][3];
                lastStatistics = statistics[0];
                gameOverTimer = 75;
                break;
            case 10:
                {
                    renderer.clear();
                    this.canvas.running = false;
                    this.canvas.active = false;
                    releaseBoard();
                    goalType = 0;
                    goalTarget = 0L;
                    renderer.removeLayer(layerIds[0]);
                    layerIds[0] = -1;
                    renderer.releaseItem(playerItems[0]);
                    playerItems[0] = -1;
                    renderer.removeLayer(layerIds[5]);
                    layerIds[5] = -1;
                    renderer.releaseItem(markerItem);
                    markerItem = -1;
                    renderer.removeLayer(layerIds[1]);
                    layerIds[1] = -1;
                    renderer.releaseItem(iconItem);
                    iconItem = -1;
                    renderer.releaseItem(spareIconItem);
                    spareIconItem = -1;
                    renderer.removeLayer(layerIds[2]);
                    layerIds[2] = -1;
                    renderer.removeLayer(layerIds[3]);
                    layerIds[3] = -1;
                    renderer.releaseItem(sceneItems[0]);
                    sceneItems[0] = -1;
                    renderer.releaseItem(sceneItems[1]);
                    sceneItems[1] = -1;
                    renderer.releaseItem(sceneItems[2]);
                    sceneItems[2] = -1;
                    renderer.releaseItem(sceneItems[3]);
                    sceneItems[3] = -1;
                    renderer.removeLayer(layerIds[7]);
                    layerIds[7] = -1;
                    renderer.releaseItem(sceneItems[4]);
                    sceneItems[4] = -1;
                    renderer.releaseItem(sceneItems[5]);
                    sceneItems[5] = -1;
                    renderer.removeLayer(layerIds[4]);
                    layerIds[4] = -1;
                    renderer.releaseItem(sceneItems[6]);
                    sceneItems[6] = -1;
                    renderer.removeLayer(hudLayerIds[0]);
                    hudLayerIds[0] = -1;
                    renderer.releaseItem(hudItems[0]);
                    hudItems[0] = -1;
                    renderer.removeLayer(hudLayerIds[1]);
                    hudLayerIds[1] = -1;
                    renderer.releaseItem(hudItems[1]);
                    hudItems[1] = -1;
                    renderer.removeLayer(hudLayerIds[2]);
                    hudLayerIds[2] = -1;
                    renderer.releaseItem(hudItems[2]);
                    hudItems[2] = -1;
                    renderer.removeLayer(hudLayerIds[3]);
                    hudLayerIds[3] = -1;
                    renderer.releaseItem(hudItems[3]);
                    hudItems[3] = -1;
                    renderer.removeLayer(hudLayerIds[5]);
                    hudLayerIds[5] = -1;
                    renderer.releaseItem(hudItems[4]);
                    hudItems[4] = -1;
                    renderer.releaseItem(hudItems[5]);
                    hudItems[5] = -1;
                    renderer.removeLayer(hudLayerIds[6]);
                    renderer.releaseItem(hudItems[6]);
                    hudItems[6] = -1;
                    renderer.removeLayer(hudLayerIds[7]);
                    hudLayerIds[7] = -1;
                    renderer.releaseItem(hudItems[7]);
                    hudItems[7] = -1;
                    System.gc();
                    if (gameOver) {
                        navigateTo(79);
                        break;
                    }
                    if (gameMode == 0) {
                        navigateTo(83);
                        break;
                    }
                    navigateTo(4);
                    break;
                }
            default:
                break;
        }
    }

    private void noOp() {}

    /**
     * Only play does work per tick: myLogic() advances, then render() draws, both under the lock
     * shared with handleKeyPressed.
     */
    public synchronized void update() {
        switch (screenId) {
            case 11:
                myLogic();
                render();
                break;
            default:
                break;
        }
    }

    /**
     * In states 1 to 3 any key goes to state 4. In play phase 2, keys -12 and -4 pause and go to
     * state 12, 35 toggles pause, and 42 saves a capture. The menu states route up/down (-61/-62),
     * select keys (-26, -4, 53) and -12 to per-state targets.
     */
    public synchronized void handleKeyPressed(int key) {
        switch (screenId) {
            case 1:
            case 2:
            case 3:
                navigateTo(4);
                break;
            case 11:
                switch (gamePhase) {
                    case 2:
                        switch (key) {
                            case -12:
                                // Turning rendering off means render() draws nothing while state
                                // 12 is shown; the later unpause in state 12 does not turn it back
                                // on.
                                renderEnabled = false;
                                paused = true;
                                navigateTo(12);
                                break;
                            case -4:
                                paused = true;
                                renderEnabled = false;
                                navigateTo(12);
                                break;
                            case Canvas.KEY_POUND:
                                paused = !paused;
                                break;
                            case Canvas.KEY_STAR:
                                {
                                    // name made of the current date and time, e.g. "Jan_01_12_00_00"
                                    String name = new Date().toString().substring(4, 19).replace(' ', '_')
                                            .replace(':', '_');
                                    renderer.saveScreenshot(this, name);
                                    // Makes the next frames draw the capture notice over the HUD.
                                    captureRequested = true;
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    case 3:
                        gameOverTimer = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                // Any key in state 12 only clears paused; screenId and renderEnabled stay as they
                // are.
                paused = false;
                break;
            case 16:
            case 38:
            case 48:
            case 51:
            case 74:
            case 81:
            case 82:
                switch (key) {
                    case -62:
                    case -61:
                        // State 38 is missing from this inner switch, so up/down in state 38 do
                        // nothing here.
                        switch (screenId) {
                            case 16:
                            case 48:
                            case 51:
                            case 74:
                            case 81:
                            case 82:
                                moveSelection(key);
                                loadText(screenId);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -26:
                    case -4:
                    case Canvas.KEY_NUM5:
                        switch (screenId) {
                            case 16:
                            case 51:
                                handleCommand(13, false);
                                break;
                            case 38:
                                handleCommand(41, false);
                                break;
                            case 48:
                                handleCommand(6, true);
                                break;
                            case 74:
                            case 81:
                            case 82:
                                handleCommand(301, false);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -12:
                        switch (screenId) {
                            case 16:
                                navigateTo(64);
                                break;
                            case 38:
                                navigateTo(39);
                                break;
                            case 48:
                                handleCommand(6, true);
                                break;
                            case 51:
                                handleCommand(13, false);
                                break;
                            case 74:
                            case 81:
                            case 82:
                                navigateTo(76);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    public synchronized void handleKeyReleased(int key) {
        switch (screenId) {
            default:
                return;
        }
    }

    /**
     * Reports whether the key was consumed; callers can pass unconsumed keys on. In the menu
     * states only -61 and -62 are consumed, stepping selectedOption with wrap: 2 plus one step of
     * -62 gives 3, which becomes 0.
     */
    public boolean keyEvent(int key) {
        boolean handled = true;
        switch (screenId) {
            case 16:
            case 38:
            case 48:
            case 51:
            case 74:
            case 81:
            case 82:
                if (key != -61 && key != -62) {
                    handled = false;
                    break;
                }
                if (key == -62) {
                    selectedOption++;
                } else {
                    selectedOption--;
                }
                if (selectedOption < 0) {
                    selectedOption = 2;
                }
                if (selectedOption > 2) {
                    selectedOption = 0;
                }
                loadText(screenId);
                handled = true;
                break;
            // In state 41 the keys step only through a non-empty fileList, since its size is the
            // divisor of the wrap; for example index 4 of 5 entries plus -62 gives 5 % 5 = 0.
            case 41:
                switch (fileList.size() > 0 ? key : 0) {
                    case -62:
                        fileIndex++;
                        fileIndex %= fileList.size();
                        break;
                    case -61:
                        fileIndex--;
                        if (fileIndex < 0) {
                            fileIndex = fileList.size() - 1;
                        }
                        break;
                    default:
                        break;
                }
                // Only -62 and -61 count as consumed, yet every key except -59 and -60 re-enters
                // the state through navigateTo(screenId) so it is redrawn.
                handled = key == -62 || key == -61;
                if (key != -59 && key != -60) {
                    navigateTo(screenId);
                }
                break;
            // States 64 and 76 cycle themeIndex over themes and copy the chosen folder into
            // themeDir; with 3 themes, index 2 plus -62 gives 3, which exceeds 2 and wraps to 0.
            case 64:
            case 76:
                switch (key) {
                    case -62:
                        themeIndex++;
                        if (themeIndex > themes.size() - 1) {
                            themeIndex = 0;
                        }
                        break;
                    case -61:
                        themeIndex--;
                        if (themeIndex < 0) {
                            themeIndex = themes.size() - 1;
                        }
                        break;
                    default:
                        handled = false;
                        break;
                }
                if (handled) {
                    themeDir = (String) themes.elementAt(themeIndex);
                    navigateTo(screenId);
                }
                break;
            default:
                break;
        }
        return handled;
    }

    // actorData[n][17] holds one bit per held key binding, actorData[n][18] the bits replaced by
    // another key
    public void registerKey(int keyCode) {
        // Bit n of a mask stands for row n of the bindings table; gameMode 2 uses altKeyMap, as
        // processKeys does for player 0 in that mode.
        int[][] bindings;
        if (gameMode == 2) {
            bindings = this.altKeyMap;
        } else {
            bindings = keyMap;
        }
        // While paused the key is ignored entirely and neither mask changes.
        if (!paused) {
            for (int bit = 0; bit < 32; bit++) {
                // The && short-circuit means bindings[bit] is read only for bits already set, so
                // the table needs rows only for bits that can be set; every held binding whose key
                // differs from the new one is marked in [18].
                if ((actorData[0][17] & 1 << bit) != 0 && bindings[bit][0] != keyCode) {
                    actorData[0][18] |= 1 << bit;
                }
            }
            for (int bit = 0; bit < bindings.length; bit++) {
                // Only the first row bound to keyCode is set: a key in row 2 sets bit value 4 and
                // returns.
                if (bindings[bit][0] == keyCode) {
                    actorData[0][17] |= 1 << bit;
                    return;
                }
            }
            return;
        }
    }

    private void pollKey() {
        registerKey(canvas.getLastKey());
    }

    /**
     * Fires queueAction with column 1 for each set bit whose column 3 is 0; a positive column 3
     * is counted down once per call instead, so the action starts that many calls later, and a
     * negative one never fires. The mask itself is left set.
     */
    public void processKeys(int player) {
        int[][] bindings;
        if (this.gameMode == 2 && player == 0) {
            bindings = this.altKeyMap;
        } else {
            bindings = keyMap;
        }
        if (actorData[player][17] == 0) {
            return;
        }
        for (int bit = 0; bit < 32; bit++) {
            if ((actorData[player][17] & 1 << bit) != 0) {
                if (bindings[bit][3] == 0) {
                    queueAction(player, bindings[bit][1]);
                } else if (bindings[bit][3] > 0) {
                    bindings[bit][3]--;
                }
            }
        }
    }

    /**
     * Clears only the held mask [17]; [18] is not touched here.
     */
    public void clearKeys(int player) {
        actorData[player][17] = 0;
    }

    /**
     * Draws nothing while renderEnabled is off or a draw is already in progress. The draw order
     * gives the layering: scene, objects, markers and HUD, and the pause screen comes last so it
     * covers everything.
     */
    private void render() {
        if (!renderEnabled) {
            return;
        }
        if (rendering) {
            return;
        }
        rendering = true;
        switch (screenId) {
            case 11:
                switch (gamePhase) {
                    case 2:
                    case 5:
                        {
                            renderer.fill(11184810);
                            drawScene();
                            int[] player = actorData[0];
                            int objectIndex = player[0];
                            if (player[1] != 3) {
                                // Camera source is the player's object cell; for example cell
                                // (3,1) with zero offsets gives viewX 8 + 24*2 = 56 and viewY 202
                                // - 16*2 = 170.
                                viewX = baseX + (objects[objectIndex][1] * 8 - objects[objectIndex][3]) * 2;
                                viewY = baseY - ((objects[objectIndex][2] + 1) * 8 - objects[objectIndex][4]) * 2;
                            } else {
                                // In player mode 3 the camera follows actorData[0][15] and the top
                                // row, and the clamp below then lifts viewY to 30.
                                viewX = player[15];
                                viewY = 0;
                            }
                            // center the 132x176 view on the player and keep it inside the world
                            viewX += 8;
                            // Continuing the example, 56 + 8 - 66 = -2 is clamped to 0, and 170 -
                            // 88 = 82 stays 82 if worldHeight is at least 258; the lower bounds
                            // are tested first, so they win when the world is smaller than the
                            // view.
                            viewX -= 66;
                            if (viewX < 0) {
                                viewX = 0;
                            } else if (viewX + 132 > worldWidth) {
                                viewX = worldWidth - 132;
                            }
                            viewY -= 88;
                            if (viewY < 30) {
                                viewY = 30;
                            } else if (viewY + 176 > worldHeight) {
                                viewY = worldHeight - 176;
                            }
                            renderer.setOffset(viewX, viewY, 0);
                            drawBackground(viewX, viewY);
                            drawLayers();
                            renderer.drawItem(sceneItems[6]);
                            if (actorData[0][1] == 3) {
                                drawPlayerMarker();
                            }
                            // Each object is drawn by the drawer for its type range and then
                            // handed to drawCellMarker with its cell; type 0 rows are skipped.
                            for (int index = 0; index < objects.length; index++) {
                                int type = objects[index][0];
                                if (type != 0) {
                                    if (type == 1) {
                                        drawPlayer(index);
                                        drawCellMarker(index, objects[index][1], objects[index][2]);
                                    } else if (type >= 27 && type < 35) {
                                        drawPlayerVariant(index);
                                        drawCellMarker(index, objects[index][1], objects[index][2]);
                                    } else if (type >= 19 && type < 27) {
                                        drawActor(index);
                                        drawCellMarker(index, objects[index][1], objects[index][2]);
                                    } else {
                                        drawBlock(index);
                                        drawCellMarker(index, objects[index][1], objects[index][2]);
                                    }
                                }
                            }
                            drawExtras();
                            if (actorData[0][1] != 3) {
                                drawCarrierMarkers();
                            }
                            drawHud();
                            if (captureRequested) {
                                advanceAnimationAndReset();
                            }
                            // The pause screen is added when paused or in phase 5, in which case
                            // it is drawn on every frame.
                            if (!paused && gamePhase != 5) {
                                rendering = false;
                                return;
                            }
                            advanceAnimation();
                            rendering = false;
                            return;
                        }
                    case 3:
                        {
                            // The screen is not cleared first; the text is drawn once shifted one
                            // pixel right and down, then again in color 0 on top, centered on (66,
                            // 88), the middle of the 132x176 view.
                            String text = getText(64);
                            renderer.graphics.setColor(16777215);
                            renderer.graphics.setFont(font);
                            renderer.graphics.drawString(text, 66 - font.stringWidth(text) / 2 + 1, 88 - font.getHeight() / 2 + 1, 0);
                            renderer.graphics.setColor(0);
                            renderer.graphics.drawString(text, 66 - font.stringWidth(text) / 2, 88 - font.getHeight() / 2, 0);
                            rendering = false;
                            return;
                        }
                    default:
                        rendering = false;
                        return;
                }
            default:
                break;
        }
        rendering = false;
    }

    /**
     * Draws the background at its stored x, and if it ends before worldWidth, moves it right by
     * its own width and draws it once more; the moved x stays in the sprite, so the next call
     * starts from there.
     */
    private void drawBackground(int x, int y) {
        DrawItem background = renderer.activeItems[sceneItems[0]];
        Layer type = renderer.spriteTypes[background.layer];
        renderer.drawItem(sceneItems[0]);
        if (background.x + renderer.getWidth(type) < worldWidth) {
            background.x += renderer.getWidth(type);
            renderer.drawItem(sceneItems[0]);
        }
    }

    private void drawLayers() {
        renderer.drawItem(sceneItems[4]);
        renderer.drawItem(sceneItems[5]);
    }

    /**
     * The marker uses frame 1 when nothing is held; with a held item it switches to frame 0, and
     * the icon is drawn first at marker x plus 1 so the marker lands on top. iconFrames rows hold
     * animation, sequence and frame.
     */
    private void drawPlayerMarker() {
        DrawItem marker = renderer.activeItems[markerItem];
        marker.y = 33;
        marker.x = 0 + actorData[0][15];
        DrawItem icon = renderer.activeItems[iconItem];
        icon.y = 54;
        marker.frameTick = 1;
        if (actorData[0][4] != 0) {
            marker.frameTick = 0;
            icon.x = marker.x + 2 - 1;
            icon.imageIndex = iconFrames[actorData[0][4]][0];
            icon.frameRow = iconFrames[actorData[0][4]][1];
            icon.frameTick = iconFrames[actorData[0][4]][2];
            renderer.drawItem(iconItem);
        }
        renderer.drawItem(markerItem);
    }

    /**
     * Same layout as the player marker, repeated with the one shared marker and icon sprite for
     * every carrier whose column 1 is nonzero.
     */
    private void drawCarrierMarkers() {
        DrawItem marker = renderer.activeItems[markerItem];
        marker.y = 33;
        DrawItem icon = renderer.activeItems[iconItem];
        icon.y = 54;
        for (int carrier = 0; carrier < difficulty; carrier++) {
            if (carriers[carrier][1] != 0) {
                int x = 0 + carriers[carrier][0];
                marker.x = x;
                marker.frameTick = 1;
                if (carriers[carrier][2] != 0) {
                    marker.frameTick = 0;
                    icon.x = x + 2 - 1;
                    int[] frames = iconFrames[carriers[carrier][2]];
                    icon.imageIndex = frames[0];
                    icon.frameRow = frames[1];
                    icon.frameTick = frames[2];
                    renderer.drawItem(iconItem);
                }
                renderer.drawItem(markerItem);
            }
        }
    }

    /**
     * The sprite sits 16 pixels above the cell position. Unless paused, it advances one frame per
     * render, and reaching endTick calls setAnimation with actorData[p][10] and [15].
     */
    private void drawPlayer(int index) {
        int[] object = objects[index];
        int x = baseX + (object[1] * 8 - object[3]) * 2;
        int y = baseY - ((object[2] + 1) * 8 - object[4]) * 2;
        int player = findUnitSlot(index);
        DrawItem sprite = renderer.activeItems[playerItems[player]];
        sprite.x = x;
        sprite.y = y - 16;
        renderer.drawItem(playerItems[player]);
        if (!paused) {
            sprite.frameTick++;
            if (sprite.frameTick >= sprite.endTick) {
                setAnimation(player, actorData[player][10], actorData[player][15], false);
            }
        }
    }

    private void drawExtras() {}

    /**
     * Same placement as drawPlayer, but the frame advances on every render, paused or not, and
     * endTick is not checked here.
     */
    private void drawPlayerVariant(int index) {
        int[] object = objects[index];
        int x = baseX + (object[1] * 8 - object[3]) * 2;
        int y = baseY - ((object[2] + 1) * 8 - object[4]) * 2;
        int player = findUnitSlot(index);
        int spriteIndex = playerItems[player];
        DrawItem sprite = renderer.activeItems[spriteIndex];
        sprite.x = x;
        sprite.y = y - 16;
        renderer.drawItem(spriteIndex);
        sprite.frameTick++;
    }

    /**
     * Blocks reuse the shared icon sprite, picking its look from iconFrames by object type; mode 1
     * stays set on that sprite for its later draws.
     */
    private void drawBlock(int index) {
        int[] object = objects[index];
        int x = baseX + (object[1] * 8 - object[3]) * 2;
        int y = baseY - ((object[2] + 1) * 8 - object[4]) * 2;
        int type = object[0];
        int[] frames = iconFrames[type];
        DrawItem sprite = renderer.activeItems[iconItem];
        sprite.x = x;
        sprite.y = y;
        sprite.imageIndex = frames[0];
        sprite.frameRow = frames[1];
        sprite.frameTick = frames[2];
        sprite.flags = 1;
        renderer.drawItem(iconItem);
    }

    private void drawActor(int index) {
        int[] object = objects[index];
        int x = baseX + (object[1] * 8 - object[3]) * 2;
        int y = baseY - ((object[2] + 1) * 8 - object[4]) * 2;
        int spriteIndex = object[8];
        DrawItem sprite = renderer.activeItems[spriteIndex];
        sprite.x = x;
        sprite.y = y;
        int direction = object[7];
        // Types 19 to 26 map to frames 0 to 7.
        sprite.frameTick = object[0] - 19;
        // Direction 1 takes the animation from the owning player's mode (0 to 1, 1 to 3, 2 to 2;
        // any other mode keeps the previous animation). Directions 3 to 12 give (direction - 3) %
        // 5, so 9 gives 1; 13 to 18 give 0, and any other value gives 3.
        switch (direction) {
            case 1:
                {
                    int player = findUnitSlot(index);
                    switch (actorData[player][1]) {
                        case 0:
                            sprite.imageIndex = 1;
                            renderer.drawItem(spriteIndex);
                            return;
                        case 1:
                            sprite.imageIndex = 3;
                            renderer.drawItem(spriteIndex);
                            return;
                        case 2:
                            sprite.imageIndex = 2;
                            renderer.drawItem(spriteIndex);
                            return;
                        default:
                            renderer.drawItem(spriteIndex);
                            return;
                    }
                }
            case 3:
            case 8:
                sprite.imageIndex = 0;
                break;
            case 4:
            case 9:
                sprite.imageIndex = 1;
                break;
            case 5:
            case 10:
                sprite.imageIndex = 2;
                break;
            case 6:
            case 11:
                sprite.imageIndex = 3;
                break;
            case 7:
            case 12:
                sprite.imageIndex = 4;
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                sprite.imageIndex = 0;
                break;
            default:
                sprite.imageIndex = 3;
                break;
        }
        renderer.drawItem(spriteIndex);
    }

    /**
     * The bar starts with frame 0 at x 0, then repeats frame 1 while the space counter stays
     * non-negative; with barWidth 20, the counter runs 108, 88, ..., 8, so six more tiles end at x
     * 120.
     */
    private void drawHud() {
        int barSprite = hudItems[1];
        DrawItem bar = renderer.activeItems[barSprite];
        int barWidth = renderer.getWidth(renderer.spriteTypes[hudLayerIds[1]]);
        bar.x = 0;
        bar.frameTick = 0;
        renderer.drawItem(barSprite);
        int remaining;
        for (remaining = 132 - bar.x - 24; remaining >= 0; remaining -= barWidth) {
            bar.x += barWidth;
            bar.frameTick = 1;
            renderer.drawItem(barSprite);
        }
        int counterSprite = hudItems[2];
        DrawItem counter = renderer.activeItems[counterSprite];
        int counterWidth = renderer.getWidth(renderer.spriteTypes[hudLayerIds[2]]);
        // The counter is built right to left: frame 2 at the right edge, then three frame-1 pieces
        // (two when columnCount is 10), then a frame-0 piece after moving back right by 7 or 3.
        counter.frameTick = 2;
        counter.x = 132 - counterWidth;
        renderer.drawItem(counterSprite);
        int leftover = remaining - counterWidth;
        int segment = 0;
        int segments = 3;
        if (columnCount == 10) {
            segments = 2;
        }
        for (; segment < segments; segment++) {
            counter.frameTick = 1;
            counter.x -= counterWidth;
            renderer.drawItem(counterSprite);
        }
        if (columnCount == 10) {
            counter.x += 7;
        } else {
            counter.x += 3;
        }
        counter.frameTick = 0;
        counter.x -= counterWidth;
        renderer.drawItem(counterSprite);
        if (columnCount == 10) {
            // >> binds after -, so for columnCount 10 the offset is 3 - ((6 >> 1) * 2 + 1) = 3 - 7
            // = -4.
            blitBuffer(counter.x + 3 - ((16 - columnCount >> 1) * 2 + 1), counter.y);
        } else {
            blitBuffer(counter.x + 2, counter.y);
        }
        int heldItem = actorData[0][4];
        if (heldItem != 0) {
            // blinks while actorData[0][5] counts down
            boolean visible = true;
            // The item is hidden on counts 11, 6 and 1, which makes it blink while the count is
            // above 0.
            if (actorData[0][5] > 0 && actorData[0][5] % 5 == 1) {
                visible = false;
            }
            if (visible) {
                int itemSprite = hudItems[5];
                DrawItem item = renderer.activeItems[itemSprite];
                item.imageIndex = iconFrames[heldItem][0];
                item.frameRow = iconFrames[heldItem][1];
                item.frameTick = iconFrames[heldItem][2];
                renderer.drawItem(itemSprite);
            }
        }
        // Seven score digits are drawn from x 30, one digit width apart, only when gameMode is not
        // 2; 12345 shows as 0012345, and only the low seven digits appear for larger scores
        // because of % 10.
        if (gameMode != 2) {
            int digitSprite = hudItems[7];
            DrawItem digit = renderer.activeItems[digitSprite];
            int digitWidth = renderer.getWidth(renderer.spriteTypes[digit.layer]);
            int score = actorData[0][3];
            int millions = 0;
            if (score >= 1000000) {
                millions = score / 1000000 % 10;
            }
            digit.x = 30;
            digit.frameTick = millions;
            renderer.drawItem(digitSprite);
            int hundredThousands = 0;
            if (score >= 100000) {
                hundredThousands = score / 100000 % 10;
            }
            digit.x += digitWidth;
            digit.frameTick = hundredThousands;
            renderer.drawItem(digitSprite);
            int tenThousands = 0;
            if (score >= 10000) {
                tenThousands = score / 10000 % 10;
            }
            digit.x += digitWidth;
            digit.frameTick = tenThousands;
            renderer.drawItem(digitSprite);
            int thousands = 0;
            if (score >= 1000) {
                thousands = score / 1000 % 10;
            }
            digit.x += digitWidth;
            digit.frameTick = thousands;
            renderer.drawItem(digitSprite);
            int hundreds = 0;
            if (score >= 100) {
                hundreds = score / 100 % 10;
            }
            digit.x += digitWidth;
            digit.frameTick = hundreds;
            renderer.drawItem(digitSprite);
            int tens = 0;
            if (score >= 10) {
                tens = score / 10 % 10;
            }
            digit.x += digitWidth;
            digit.frameTick = tens;
            renderer.drawItem(digitSprite);
            int ones = score % 10;
            digit.x += digitWidth;
            digit.frameTick = ones;
            renderer.drawItem(digitSprite);
        }
        int lifeSprite = hudItems[3];
        DrawItem life = renderer.activeItems[lifeSprite];
        // One life icon per life at y 11, 15 pixels apart: 3 lives give x 30, 45 and 60.
        for (int lifeIndex = 0; lifeIndex < actorData[0][2]; lifeIndex++) {
            life.x = 30 + 15 * lifeIndex;
            life.y = 11;
            renderer.drawItem(lifeSprite);
        }
        boolean showTimer = false;
        // The timer shows in goalType 6 or in gameMode 2.
        if (goalType == 6) {
            showTimer = true;
        } else if (gameMode == 2) {
            showTimer = true;
        }
        if (showTimer) {
            int timerSprite = hudItems[0];
            DrawItem timer = renderer.activeItems[timerSprite];
            timer.x = 35;
            timer.y = 25;
            int step = renderer.getWidth(renderer.spriteTypes[hudLayerIds[0]]) + 1;
            // goalTarget and elapsedMs are in milliseconds. For example 754000 gives 754 s:
            // seconds 34, digits 3 and 4, minutes (754 - 34) % 59 = 12.
            long elapsed = (goalTarget - elapsedMs) / 1000L;
            int seconds = (int) (elapsed % 60L);
            int secondsTens = seconds / 10;
            int secondsOnes = (int) (elapsed % 10L);
            // (60 * m) % 59 gives m for m below 59
            long minutes = (elapsed - seconds) % 59L;
            int minutesTens = (int) (minutes / 10L);
            int minutesOnes = (int) minutes % 10;
            timer.frameTick = minutesTens;
            renderer.drawItem(timerSprite);
            timer.x += step;
            timer.frameTick = minutesOnes;
            renderer.drawItem(timerSprite);
            timer.x += step;
            // Frame 10 is the separator between minutes and seconds, and the x step after it is a
            // fixed 5 pixels rather than a digit width.
            timer.frameTick = 10;
            renderer.drawItem(timerSprite);
            timer.x += 5;
            timer.frameTick = secondsTens;
            renderer.drawItem(timerSprite);
            timer.x += step;
            timer.frameTick = secondsOnes;
            renderer.drawItem(timerSprite);
        }
    }

    /**
     * Synchronized, and also guarded by painting, so a nested call returns without drawing.
     */
    public synchronized void paint(Graphics g) {
        if (painting)
            return;
        painting = true;
        switch (screenId) {
            case 3:
                try {
                    if (introPending) {
                       g.setColor(0);
                       g.fillRect(0, 0, 132, 176);
                       // The image is created anew on each request. If loading fails, the catch
                       // skips the line that clears introPending, so the next paint tries again.
                       g.drawImage(Image.createImage("/s.jpg"), 66, 88, Graphics.HCENTER | Graphics.VCENTER);
                        g.setColor(0xffffff);
                        // Small triangle in the bottom-right corner of the 132x176 area.
                        g.fillTriangle(122, 168, 128, 168, 125, 173);
                        introPending = false;                      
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
                  // waitAnimTime.
                  waitWorld.animate(waitAnimTime);
                  waitAnimTime += 120;
                  if (waitAnimTime > 3840) {
                      waitAnimTime = 0;}
                  // bindTarget and releaseTarget must pair around render; the text is drawn with g
                  // only after release.
                  graphics3D.bindTarget(g);
                  graphics3D.render(waitWorld);
                  graphics3D.releaseTarget();
                  String waitText = getText(143);
                  g.setColor(0xffffff);
                  // Centred on x 66, half of the 132-pixel width, one font height from the top.
                  g.drawString(waitText, 66 - Font.getDefaultFont().stringWidth(waitText) / 2, 0 + Font.getDefaultFont().getHeight(), 0);                    
                      break;
            case 2:
                try {
                    if (introPending) {
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, 132, 176);
                        // Same resource call as case 1, but with 10 as the third argument instead
                        // of 16.
                        g.drawImage(loadPackImage("/", "i.p", 10), 66, 88, Graphics.HCENTER | Graphics.VCENTER);
                          g.setColor(0);
                          g.fillTriangle(122, 168, 128, 168, 125, 173);
                        introPending = false;
                    }
                }
                catch (Exception e) {
                }
                break;
        
            case 1:
                try{

                    if (introPending) {
                        Image image = loadPackImage("/","i.p",16);
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, 132, 176);
                        g.drawImage(image, 66, 88, Graphics.HCENTER | Graphics.VCENTER);
                        g.setColor(0);
                        g.fillTriangle(122, 168, 128, 168, 125, 173);                            
                        introPending = false;
                    }
                }catch(Exception ex){}
                break;     
            // These codes share the scene screen: the scene is drawn, then a black band over the
            // top 40 pixels carries two lines of the text.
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
                g.drawString(textLines[topLine], 5, 10, 0);
                int lineHeight = Font.getDefaultFont().getHeight();
                // The next line wraps with modulo; with 5 lines and topLine 4, (4 + 1) % 5 gives 0.
                g.drawString(textLines[(topLine + 1) % (textLines.length)], 5, 10 + lineHeight, 0);
                break;
            case 802:
            case 806:
                String text = getText(143);
                g.setColor(0xffffff);
                g.fillRect(0, 0, 132, 176);
                g.setColor(0);
                int textWidth = Font.getDefaultFont().stringWidth(text);
                int textHeight = Font.getDefaultFont().getHeight();
                // Centres the string on the point (66, 88) by subtracting half its width and half
                // its height.
                g.drawString(text, 66 - textWidth / 2, 88 - textHeight / 2, Graphics.TOP | Graphics.LEFT);
                break;
            // Draws the same way as 802 and 806.
            case 906:
                String sendText = getText(143);
                g.setColor(0xffffff);
                g.fillRect(0, 0, 132, 176);
                g.setColor(0);
                int sendTextWidth = Font.getDefaultFont().stringWidth(sendText);
                int sendTextHeight = Font.getDefaultFont().getHeight();
                g.drawString(sendText, 66 - sendTextWidth / 2, 88 - sendTextHeight / 2, Graphics.TOP | Graphics.LEFT);
                break;      
        } 
        painting = false;
    }

    private void myLogic() {
        // This countdown runs on every call, even while paused, so the switch to mode 10 happens
        // after gameOverTimer ticks however the game stands.
        if (gamePhase==3) {
            gameOverTimer--;
            if (gameOverTimer<=0) {
                setGamePhase(10);
            }            
        }
        
        // Keeping startTime current here means the running time in elapsedMs skips pauses.
        if ((paused) || (gamePhase==5))
        {
            startTime=System.currentTimeMillis();
            return;
        }
        if (updating) {
            return;
        }
        updating = true;       
        // Input, timers and flags are processed before any board object moves this tick.
        pollKey();   
        processKeys(0);
        clearKeys(0);
      
        // Only mode 2 does board work; other modes reach only the spawn update below.
        switch (gamePhase) {
           case 2:
               int i = 0;
               checkGoal();
               
               if (!paused) {
                   elapsedMs += System.currentTimeMillis() - startTime;
               }
               startTime=System.currentTimeMillis();
               // The units run first; then only actor 0 goes through updateActor here.
               updateActors();
               updateActor(0);
               for (i = 0; i < objects.length; i++) {
                   int type = objects[i][0];
                   // Types 0 to 2 are not animated here; type 1 is the actor type, as
                   // drawCellMarker and tryMove treat it.
                   if ((type == 0) ||
                       (type == 2) ||
                       (type == 1))                 
                       continue;
                   else if ((type >= 3) && (type <= 18)) {
                       // wasMoving records whether the object still had an offset before this step,
                       // so collided is set only by objects that land this tick.
                       int wasMoving=0;
                       //object is moving or has just stopped moving
                       if (objects[i][3] != 0 || objects[i][4] != 0)
                           wasMoving=1;
                       // Short-circuit order matters: tryMove runs only once stepMovement reports
                       // the offsets at zero.
                       if ((stepMovement(i)) && (tryMove(i)) && (wasMoving==1))
                               collided = true;
                       checkNeighbours(i);
                   }
                   else if ((type >= 27) && (type < 35))
                       {
                        objects[i][0]++;
                       if (objects[i][0]==35)
                       {
                           objects[i][8] = newCellHandle(i);
                            objects[i][0] = 19;
                           objects[i][9] = 1;
                       }
                   }
                       else if ((type >= 19) && (type < 27)) {
                       // Types 19 to 26 count up the same way; on reaching 27 the object either
                       // respawns or leaves the board.
                       objects[i][0]++;
                       if (objects[i][0] == 27) {
                           // Column 7 equal to 1 marks an object owned by an actor, whose
                           // actorData column 2 count is decremented.
                           if (objects[i][7] == 1) {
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
                                           grid[objects[i][1]][objects[i][2]] = -1; //remove from grid
                                           releaseCell(i,false);
                                       } else {
                                           grid[objects[i][1]][objects[i][2]] = -1;
                                           releaseCell(i,true);
                                       }                                   
                                       // Reached only when the count hits zero; mode 3 then starts
                                       // the gameOverTimer countdown.
                                       setGamePhase(3);
                                   }
                               }
                           } else {
                               
                               // Objects not owned by an actor free their grid cell and the sprite
                               // item held in column 8.
                               grid[objects[i][1]][objects[i][2]] = -1;
                               renderer.releaseItem(objects[i][8]);
                               releaseCell(i,false);
                           }
                       }
                   }
               }             
               break;          
        }
      
        if (collided) {
            // processBoard runs at most once per tick, after every object has moved.
            processBoard();
        }
        updateSpawns();
        collided=false;
        updating = false;
    }

     /**
      * Chooses the sprite animation row and frame range for an actor from an action code. Some
      * branches read actor state columns 4, 10 and 15 instead of the timer argument.
      */
     private void setAnimation(int index,int action, int facing, boolean reset) {
      DrawItem di = renderer.activeItems[playerItems[index]];      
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
              di.frameRow = 0;
              di.frameTick=0+(randy%7);
              di.endTick=21;
              break;
          }
          // A one-frame range: frame 0 if column 15 is 3, otherwise frame 3, with endTick one
          // past it.
          di.frameRow = 1;
          if (actorData[index][15] == 3)
              di.frameTick = 0;
          else
              di.frameTick = 3;
          di.endTick = di.frameTick + 1;
          break;
      case 1:
      case 4:
         di.frameRow = 3;
         di.frameTick = 0;    di.endTick = 6;
         // A timer of 1 picks the second half of the sheet, frames 6 to 12, instead of 0 to 6.
         if (facing==1) {
             di.frameTick = 6;
             di.endTick = 12;
         }
         break;
      case 2:
      case 3:
        di.frameRow = 1;
        di.frameTick = 0;    di.endTick = 3;
        // The same range choice keyed on the current state in column 10 instead of the timer.
        if (actorData[index][10] == 3)
         {
             di.frameTick = 3; di.endTick = 6;
         }
        break;
      case 5:
      case 6:
       di.frameRow = 3;
        di.frameTick = 0;    di.endTick = 6;                
         if (actorData[index][10] == 6) {
             di.frameTick = 6;
             di.endTick = 12;
         }
         break;
       case 7:
           di.frameRow = 3;
        di.frameTick = 0;    di.endTick = 6;                
         if (facing==1) { 
             di.frameTick = 6;
             di.endTick = 12;
         }
         break;
      case 8:
      case 9:
        di.frameRow = 2;
        di.frameTick = 0;   di.endTick = 3;
         if (actorData[index][10] == 9) {
             di.frameTick = 3; di.endTick = 6;
         }
         break;
      }     
   }

   private void clearMap() {
        // Resets every pixel of the buffer to 0 before markers are drawn.
        int x = 0;
        for (x = 0; x < rgbData.length; x++) {
            rgbData[x] = 0;
        }
    }

   /**
    * Paints each of the 20 rows: 6 edge pixels on each side get colour, and the 20 middle pixels,
    * 6 to 25, get opaque white, 0xffffffff.
    */
   private void fillBackground() {
         int x = 0;
         int pos=0;
         int colour = 0;
         // The edges are 0 unless the board has 16 columns. At 2 pixels per cell a 16-column board
         // fills all 32 pixels, while a 10-column board centred by drawCellMarker covers exactly
         // pixels 6 to 25.
         if (16 == columnCount) {
             colour = 0xffffffff;
         }
         for (x = 0; x < bufHeight; x++) {
             rgbData[pos + 0] = colour;
             rgbData[pos + 1] = colour;
             rgbData[pos + 2] = colour;
             rgbData[pos + 3] = colour;
             rgbData[pos + 4] = colour;
             rgbData[pos + 5] = colour;

              rgbData[pos + 6] = 0xffffffff;
             rgbData[pos + 7] = 0xffffffff;
             rgbData[pos + 8] = 0xffffffff;
             rgbData[pos + 9] = 0xffffffff;
             rgbData[pos + 10] = 0xffffffff;
             rgbData[pos + 11] = 0xffffffff;
             rgbData[pos + 12] = 0xffffffff;
             rgbData[pos + 13] = 0xffffffff;
             rgbData[pos + 14] = 0xffffffff;
             rgbData[pos + 15] = 0xffffffff;
             rgbData[pos + 16] = 0xffffffff;
             rgbData[pos + 17] = 0xffffffff;
             rgbData[pos + 18] = 0xffffffff;
             rgbData[pos + 19] = 0xffffffff;
             rgbData[pos + 20] = 0xffffffff;
             rgbData[pos + 21] = 0xffffffff;
             rgbData[pos + 22] = 0xffffffff;
             rgbData[pos + 23] = 0xffffffff;
             rgbData[pos + 24] = 0xffffffff;
             rgbData[pos + 25] = 0xffffffff;         
             rgbData[pos + 26] = colour;
             rgbData[pos + 27] = colour;
             rgbData[pos + 28] = colour;
             rgbData[pos + 29] = colour;
             rgbData[pos + 30] = colour;
             rgbData[pos + 31] = colour;
             pos += bufWidth;         
         }
     }

   private void blitBuffer(int x, int y) {
         // Draws the whole buffer at (x + 1, y + 3) with alpha processing on.
         renderer.graphics.drawRGB(rgbData, 0, bufWidth, x + 1, y + 3, bufWidth, bufHeight, true);
     }

   /**
    * Each grid cell maps to a 2x2 pixel block, with rows flipped so grid row 0 sits at the bottom.
    * For example, with 10 columns diff is (16 - 10) / 2 = 3; cell (0, 0) with no offset gives x2 =
    * 6 and y2 = 2, filling pixels 6 and 7 of buffer rows 18 and 19.
    */
   private void drawCellMarker(int obj, int x, int y) {
         int type = objects[obj][0];
         int color = 0;
         int diff = (16 - columnCount) / 2;
         // The one-row shift keeps y2 at 2 or more when the offset is zero, so the lower row index
         // stays within the 20 buffer rows.
         y++;
         int offSetX = 0;
         int offSetY = 0;
         if (objects[obj][3] != 0) {
             // Offsets are divided by scale and negated, so a marker trails toward its old cell
             // while the object is still stepping.
             offSetX = (objects[obj][3] / scale) * -1;
         }
         if (objects[obj][4] != 0) {
             offSetY = (objects[obj][4] / scale) * -1;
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
                         color = 0xFFFF0000;
                         break;
                     case 1:
                         color = 0xFF0000FF;
                         break;
                     case 2:
                         color = 0xFF00FF00;
                         break;
                 }

                 // Actors get a second block one cell above their own, in the same colour.
                 rgbData[((bufHeight - y1) * bufWidth) + x1] = color;
                 rgbData[((bufHeight - (y1-1)) * bufWidth) + x1] = color;
                 rgbData[((bufHeight - y1) * bufWidth) + x1+1] = color;
                 rgbData[((bufHeight - (y1-1)) * bufWidth) + x1+1] = color;
                  break;
             default:
                 // Every non-actor type is drawn as an opaque black block.
                 color = 0xFF000000;
                 break;
         }
         int x2 = (x + diff) * 2 + offSetX;
         int y2 = (y) * 2 + offSetY;
         rgbData[((bufHeight - y2) * bufWidth) + x2] = color; //top left
         rgbData[((bufHeight - (y2-1)) * bufWidth) + x2] = color; //bottom left
         rgbData[((bufHeight - y2) * bufWidth) + x2+1] = color; //top right
         rgbData[((bufHeight - (y2-1)) * bufWidth) + x2+1] = color;//bottom right
     }

     /**
      * Draws the current frame and then advances it. Past endTick it restarts at 0, not at the
      * range's first frame.
      */
     private void advanceAnimation() {
        DrawItem di = renderer.activeItems[hudItems[4]];         
        renderer.drawItem(hudItems[4]);
        di.frameTick++;
        if (di.frameTick >= di.endTick) {
            di.frameTick = 0;   }
    }

    /**
     * Same stepping for entry 6; finishing a cycle also clears captureRequested.
     */
    private void advanceAnimationAndReset() {
        DrawItem di = renderer.activeItems[hudItems[6]];         
        renderer.drawItem(hudItems[6]);
        di.frameTick++;
        if (di.frameTick >= di.endTick) {
            di.frameTick = 0;   captureRequested=false;}
    }

    /**
     * Sets the death animation row from frame 0 and leaves endTick as it was.
     */
    private void setDyingAnimation(int index)
    {       
        int actorSlot = findUnitSlot(index);
        int slotID = playerItems[actorSlot];
        DrawItem di = renderer.activeItems[slotID];
         di.frameRow = 4;
        di.frameTick = 0;
    }

    /**
     * Finishes an actor's movement step and then runs its timers and queued commands.
     */
    private void updateActor(int index) {

        boolean idle = false;
        if (actorData[index][10] == 0) {
            idle = true;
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
            if (idle) {
                resetTimers(index);
            } else {
                setAnimation(index, 0, actorData[index][15], true);
            }
            actorData[index][9] = actorData[index][10];
            actorData[index][10] = 0;

            // Only actor 0 calls playStateSound with each state change.
            if (index == 0)
                playStateSound(0);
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
                        (objects[actorData[index][0]][2] > 0)) {
                    if (!tryMove(actorData[index][0]))
                    {
                        actorData[index][9] = actorData[index][10];
                        actorData[index][10] = 1;
                        if (index == 0)
                            playStateSound(1);
                        setAnimation(index, 1, actorData[index][15], true);//fall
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
         if (actorData[index][10] == 12) {
             actorData[index][7] = 0;
             return;
         }
        int action = actorData[index][7];
        if (action != 0) {
        switch (action) {
            case 2:
            {
                if (actorData[index][10] == 0) {

                    // Coming from state 2 or 3, support is checked first, and an unsupported actor
                    // switches to falling instead of stepping.
                    if (actorData[index][9] == 3 ||
                            actorData[index][9] == 2) {
                        if (!tryMove(actorData[index][0])) {
                            actorData[index][9] = actorData[index][10];
                            actorData[index][10] = 1;
                            if (index == 0)
                                playStateSound(1);
                            setAnimation(index, 1, actorData[index][15], true);
                        }
                    }
                    if (actorData[index][10] == 0) {
                        // Action 2 steps with direction 3 and action 3 with direction 1, but only
                        // if the check above left the actor idle.
                        stepActor(index, 3);
                    }
                }
                break;
            }
            case 3:
            {
                if (actorData[index][10] == 0) {
                    if (actorData[index][9] == 3 ||
                            actorData[index][9] == 2) {
                        if (!tryMove(actorData[index][0])) {
                            actorData[index][9] = actorData[index][10];
                            actorData[index][10] = 1;
                            if (index == 0)
                                playStateSound(1);
                            setAnimation(index, 1, actorData[index][15], true);
                        }
                    }
                    if (actorData[index][10] == 0) {
                        stepActor(index, 1);
                    }
                }
                break;
            }
            case 4:
            {
                // Actions 4 to 6 step only while the actor's row is 5 or less.
                if ((actorData[index][10] == 0) &&
                        (objects[actorData[index][0]][2] <= 5)
                        ) {//y limit
                    stepActor(index, 0);
                }
                break;
            }
            case 5:
            {
                if ((actorData[index][10] == 0) &&
                        (objects[actorData[index][0]][2] <= 5)
                        ) {
                    stepActor(index, 4);
                }
                break;
            }
            case 6:
            {
                if ((actorData[index][10] == 0) &&
                        (objects[actorData[index][0]][2] <= 5)
                        ) {
                    stepActor(index, 5);
                }
                break;
            }
        }
        actorData[index][7] = 0;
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
                 if (objects[actorData[index][0]][2] <= 5) {

                     //check grid above to see if empty
                     int cell = grid[objects[actorData[index][0]][1]][objects[actorData[index][0]][2] + 2];
                     if ((cell == -1) || (objects[cell][0] != 2))
                     {
                         moveObject(actorData[index][0], 0);
                         actorData[index][9] = actorData[index][10];
                         actorData[index][10] = 4;
                         if (index == 0)
                             playStateSound(4);
                         setAnimation(index, 4,     actorData[index][15], true);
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

         if (objects[index][0] < 19) {
             if (objects[index][3] != 0) { // horizontal movement
                 if (objects[index][3] > 0) {
                     objects[index][3] -= 2;
                 } else
                 {
                     objects[index][3] += 2;
                 }
             }
             if (objects[index][4] != 0) { // vertical movement
                 if (objects[index][4] > 0) {
                     objects[index][4] -= 2;
                 } else
                 {
                     objects[index][4] += 2;
                 }
             }
         }
         //if offsets are 0,0, movement is complete
         return ((objects[index][3] == 0) && (objects[index][4] == 0)) ? true : false;
     }

   //check the surrounding grid cells for objects that collide with this one
     private boolean checkNeighbours(int pos) {
         // An object in row 0 never reports contact.
         boolean touching = false;
         int[] object = objects[pos];
         if (object[2] == 0)
             return touching;
         // Scans the columns one either side of the object, clamped to 0 and columnCount - 1, and
         // the two rows below it, clamped at 0 and rowCount - 1.
         int firstColumn = object[1] - 1;
         int lastColumn = firstColumn + 2;
         if (firstColumn < 0)
             firstColumn = 0;
         if (lastColumn >= columnCount)
             lastColumn = columnCount - 1;
         int lastRow = object[2] - 1;
         int firstRow = lastRow - 1;
         if (firstRow < 0)
             firstRow = 0;
         if (lastRow >= rowCount)
             lastRow = rowCount - 1;
         for (int i = firstColumn; i <= lastColumn; i++) {
             for (int j = firstRow; j <= lastRow; j++) {
                 int index = grid[i][j];
                 if ((index == -1) || (index == pos))
                     continue;
                 int[] other = objects[index];                      
                 // A neighbour to the right that is not moving right, or to the left that is not
                 // moving left, ends the scan of that column.
                 if (((object[1] < i) && (other[3] <= 0)) || ((object[1] > i) && (other[3] >= 0)))
                     break;
                 // Each row is 8 pixels high, with the offset applied. For example, row 3 with no
                 // offset is at 16 and row 2 is at 8, so dist is 8, which counts as contact for a
                 // non-actor.
                 int objectY = (object[2] * 8) - (8 + (object[4]));
                 int otherY = ((other[2]) * 8) - (8 + (other[4]));
                 int dist=objectY - otherY;
                 if (dist<0)
                {
                    dist=dist*-1; //absolute value
                }
                 // Actors, type 1, touch at a distance of up to 16 pixels; everything else at 8 or
                 // less.
                 if (other[0] == 1)
                     touching = (dist <= 16) ? true : false;
                 else
                     touching = (dist <= 8) ? true : false;
                 if (touching) {
                     resolveCollision(pos, index);
                 }
             }
         }
         // touching is overwritten for each neighbour checked, so the result reflects the last one
         // checked.
         return touching;
     }

     private boolean tryMove(int index) {      
         // Index -1, which an actor without an object would pass, always fails.
         if (index == -1)
             return false;     
         boolean result = false;
         if (objects[index][2] != 0)
         {
             int[] cells = candidateCells(objects[index][1], objects[index][2]);
             if (objects[index][0] == 1)
             { 
                 // For an actor, the current cell is removed from the candidates so it does not
                 // count as occupied.
                 excludeCurrent(cells);
             }
             int occupied = countOccupied(cells);

             // With no occupied candidate, the object is moved through moveObject(index, 2) and
             // false is returned, which callers treat as unsupported.
             if (occupied == 0) {
                 moveObject(index, 2);
                 result = false;
             }
             else
             {
                result = true;
                if (objects[index][0] == 1) {
                    for (int i = 0; i < occupied; i++) {

                        // pickNth is called with one-based positions 1 to occupied, and the result
                        // of the last resolveCollision is returned.
                        int next = pickNth(cells,i + 1);
                        result = resolveCollision(index, next);

                         }
                    return result;
                }
            }
         } else
             result = true;
         return result;
     }

	/**
	 * Copies the cell's value into the target cell before clearing the source, so the target must
	 * be empty or its object already moved; this is why chained pushes move the farthest object
	 * first. No bounds check is made here, so callers test the edges. Example: an object at (2,3)
	 * with offsets (0,0) moved in direction 5 ends at (3,4) with offsets (8,8).
	 */
	private void moveObject(int objID, int direction) {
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
					playStateSound(1);

				setAnimation(actorID, 1, actorData[actorID][15], true);
				return;
			}
			// An object already at second index 5 or more gets no further step 0.
			if (objects[objID][2] >= 5)
				return;
			{
				// Looks at the next cell along the second index. An object there of type 4 to 18
				// keeps its type in slot 7 and becomes type 19, and the actor itself stays put
				// this step.
				int ahead = grid[objects[actorData[actorID][0]][1]][objects[actorData[actorID][0]][2] + 1];
				if (ahead != -1 && objects[ahead][0] >= 4
						&& objects[ahead][0] <= 18) {
					objects[ahead][7] = objects[ahead][0];
					objects[ahead][0] = 19;
					return;
				}
				// A type 2 object two cells ahead blocks the move entirely.
				ahead = grid[objects[actorData[actorID][0]][1]][objects[actorData[actorID][0]][2] + 2];
				if (ahead != -1 && objects[ahead][0] == 2) {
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
						playStateSound(4);

					setAnimation(actorID, 4, actorData[actorID][15], true);
					return;
				} else {
					actorData[actorID][9] = actorData[actorID][10];
					actorData[actorID][10] = 4;
					actorData[actorID][11] = 4;
					if (actorID == 0)
						playStateSound(4);

					setAnimation(actorID, 4, actorData[actorID][15], true);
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
					playStateSound(1);

				setAnimation(actorID, 1, actorData[actorID][15], true);
			}
			return;
		case 4:
		case 5:
			if (!(tryMove(objID))) {
				actorData[actorID][9] = actorData[actorID][10];
				actorData[actorID][10] = 1;
				if (actorID == 0)
					playStateSound(1);

				setAnimation(actorID, 1, actorData[actorID][15], true);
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
		for (int i = 0; i < freeCells.length; i++) {
			freeCells[i] = -1;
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
			for (int i = 0; i < freeCells.length; i++) {
				if (freeCells[i] != -1)
					if (freeCells[i] == actorData[0][0])
						freeCells[i] = -1;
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
		for (int i = 0; i < cells.length; i++)
			if (cells[i] != -1) {
				visited++;
				if (visited == idx) {
					res = cells[i];
					break;
				}
			}
		return res;
	}

	/**
	 * Only slots 0 to 2 are ever filled, and only when c > 0; at c == 0 all six stay -1.
	 */
	private int[] candidateCells(int r, int c) {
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
		int objID = actorData[actorID][0];
		int[] cand;

		// a type 2 object two cells ahead blocks the push
		int ahead = grid[objects[objID][1]][objects[objID][2] + 2];
		if (ahead != -1 && objects[ahead][0] == 2) {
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
					if (actorID == 0) playStateSound(6);

					setAnimation(actorID, 6, step, true);
				} else {
					actorData[actorID][9] = actorData[actorID][10];
					actorData[actorID][10] = 5;
					if (actorID == 0) playStateSound(5);

					setAnimation(actorID, 5, step, true);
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
							playStateSound(4);

						setAnimation(actorID, 4, 1, true);
					} else {
						actorData[actorID][9] = actorData[actorID][10];
						actorData[actorID][10] = 4;
						actorData[actorID][11] = 2;
						if (actorID == 0)
							playStateSound(4);

						setAnimation(actorID, 4, 3, true);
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
						playStateSound(4);

					setAnimation(actorID, 4, 1, true);
				} else {
					actorData[actorID][9] = actorData[actorID][10];
					actorData[actorID][10] = 4;
					actorData[actorID][11] = 2;
					if (actorID == 0)
						playStateSound(4);

					setAnimation(actorID, 4, 3, true);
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
						playStateSound(4);

					setAnimation(actorID, 4, 1, true);
				} else {
					actorData[actorID][9] = actorData[actorID][10];
					actorData[actorID][10] = 4;
					actorData[actorID][11] = 4;
					actorData[actorID][12] = 2;
					if (actorID == 0)
						playStateSound(4);

					setAnimation(actorID, 4, 3, true);
				}
			} else {
				moveObject(objID, 0);
				resetTimers(actorID);
				if (step == 5) {
					actorData[actorID][9] = actorData[actorID][10];
					actorData[actorID][10] = 4;
					actorData[actorID][11] = 3;
					if (actorID == 0)
						playStateSound(4);

					setAnimation(actorID, 4, 1, true);
				} else {
					actorData[actorID][9] = actorData[actorID][10];
					actorData[actorID][10] = 4;
					actorData[actorID][11] = 2;
					if (actorID == 0)
						playStateSound(4);

					setAnimation(actorID, 4, 3, true);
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
						playStateSound(4);

					setAnimation(actorID, 4, 1, true);
				} else {
					actorData[actorID][9] = actorData[actorID][10];
					actorData[actorID][10] = 4;
					actorData[actorID][11] = 2;
					if (actorID == 0)
						playStateSound(4);

					setAnimation(actorID, 4, 3, true);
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
						playStateSound(4);

					setAnimation(actorID, 4, facing, true);
				} else {
					actorData[actorID][9] = actorData[actorID][10];
					actorData[actorID][10] = 4;
					actorData[actorID][11] = queuedStep;
					if (actorID == 0)
						playStateSound(4);

					setAnimation(actorID, 4, facing, true);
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
		for (int i = 0; i < cand.length; i++)
			if (cand[i] == actorData[0][0])
				cand[i] = -1;
	}

	/**
	 * Sideways step 1 or 3. The step is stored as the facing, and the move stops at the matching
	 * edge column.
	 */
	private void tryAdvance(int actorID, int step) {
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
					playStateSound(3);

				setAnimation(actorID, 3, step, true);
			} else {
				actorData[actorID][9] = actorData[actorID][10];
				actorData[actorID][10] = 2;
				if (actorID == 0)
					playStateSound(2);

				setAnimation(actorID, 2, step, true);
			}
			return;
		case 1:
			// A single blocker of type 8 to 18 is first offered to `applyHit`. When that returns
			// true, the actor moves alone as if the way were clear.
			int blocker = pickNth(cand, 1);
			int blockerType = objects[blocker][0];
			if (blockerType >= 8 && blockerType <= 18 || blockerType >= 18 && blockerType <= 18)
			{
				if (applyHit(actorID, blocker)) {
					moveObject(objID, step);
					resetTimers(actorID);
					if (step == 1) {
						actorData[actorID][9] = actorData[actorID][10];
						actorData[actorID][10] = 3;

						if (actorID == 0)
							playStateSound(3);

						setAnimation(actorID, 3, step, true);
					} else {
						actorData[actorID][9] = actorData[actorID][10];
						actorData[actorID][10] = 2;

						if (actorID == 0)
							playStateSound(2);

						setAnimation(actorID, 2, step, true);
					}
					return;
				}

			}
			// A blocker of type 4 to 17 is pushed one cell only if it is off the edge, its slot 4
			// offset is not negative, and nothing blocks it at depth 1. The blocker moves before
			// the actor, and a successful push sets state 9 for step 1 or state 8 for step 3.
			if (blockerType >= 4 && blockerType <= 17) // the blocker may be pushed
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
								playStateSound(9);

							setAnimation(actorID, 9, step, true);
						} else {
							actorData[actorID][9] = actorData[actorID][10];
							actorData[actorID][10] = 8;

							if (actorID == 0)
								playStateSound(8);

							setAnimation(actorID, 8, step, true);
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
									playStateSound(9);

								setAnimation(actorID, 9, step, true);
							} else {
								actorData[actorID][9] = actorData[actorID][10];
								actorData[actorID][10] = 8;

								if (actorID == 0)
									playStateSound(8);

								setAnimation(actorID, 8, step, true);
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
							playStateSound(9);

						setAnimation(actorID, 9, step, true);
					} else {
						actorData[actorID][9] = actorData[actorID][10];
						actorData[actorID][10] = 8;

						if (actorID == 0)
							playStateSound(8);

						setAnimation(actorID, 8, step, true);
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
		int row = objects[actorID][1];
		int col = objects[actorID][2]
			+ 1;
		releaseCell(actorID, mode == 1);
		// find two free cells in a row
		while ((col < (rowCount - 1))
				&& (grid[row][col] != -1 || grid[row][col + 1] != -1))
			col++;
		// When the scan hits the bound it steps back one and clears both cells. Example: with
		// `rowCount` at 10 the scan stops at 9, so cells 8 and 9 are released and the unit is
		// placed at 8.
		if (col >= (rowCount - 1))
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

    /**
     * Returns the object index of the neighbouring cell, or -1 when nothing is true or the
     * neighbour would lie off the board. Directions are 0 right, 1 below, 2 left and 3 above.
     */
    private int getNeighbor(boolean skip, int row, int col, int dir) {
        int res = -1;

        if (skip) {

            return -1;
        }
        switch (dir) {
            case 0:
                // check what to the right
                if (col + 1 < rowCount) {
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
         int player = findUnitSlot(unitIndex);
         actorData[player][9] = actorData[player][10];            
         actorData[player][10] = 1;
         if(player==0)
            playStateSound(1);
         setAnimation(player, 1,actorData[player][15], true);    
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
               playStateSound(1);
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
               playStateSound(12);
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
        boolean taken = false;
        if (objects[objIndex][0] >= 18 && objects[objIndex][0] <= 18) {
           if (actorData[index][2] == 3) {
              addScore(index, 100);
           } else {
              actorData[index][2]++;
           }
           objects[objIndex][9] = 1;
           releaseCell(objIndex, false);
           taken = true;
        } else if (objects[objIndex][0] >= 8 && objects[objIndex][0] <= 18) {
           if (actorData[index][4] == 0) {
              actorData[index][4] = objects[objIndex][0];
              setAnimation(index, actorData[index][10], actorData[index][15], true);
              objects[objIndex][9] = 1;
              releaseCell(objIndex, false);
              taken = true;
           }
        }
        return taken;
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
    if (ex >= rowCount) ex = rowCount - 1;

    for (int y = sy; y <= ey; y++) {
        for (int x = sx; x <= ex; x++) {
          int index2 = grid[y][x];

          if (index2 != -1) {

             if (!(objects[index2][0] == 1 || objects[index2][0] == 2)) {
                objects[index2][7] = objects[index2][0];
                objects[index2][8] = newCellHandle(index2);
                objects[index2][0] = 19;
                objects[index2][9] = 1;
             }
          } else {
             // Outside mode 2, no vanishing object is created directly to the right of player 0's
             // cell.
             boolean create = true;
             if (x > 0) {
                if (gameMode != 2) {
                if (grid[y][x-1] == actorData[0][0]) {
                   create = false;
                }
                }
             }
             if (create) {
                index2 = claimCell(19, y, x);
                objects[index2][8] = newCellHandle(index2);
                objects[index2][9] = 1;
             }
          }
        }
    }
    return true;
    }

    private boolean removeByType(int index) {
    int searchType = actorData[index][4] - 5;

    for (int y = 0; y < grid.length; y++) {
        for (int x = 0; x < grid[y].length; x++) {
          int index2 = grid[y][x];
          if (index2 != -1 && objects[index2][0] == searchType) {
             objects[index2][7] = objects[index2][0];
             objects[index2][8] = newCellHandle(index2);
             objects[index2][0] = 19;
             objects[index2][9] = 1;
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
       int[] target = objects[index2];
       if (target[0] >= 4 && target[0] <= 17) {
          target[7] = target[0];
          target[8] = newCellHandle(index2);
          target[0] = 19;
          target[9] = 1;
          res = true;
       } else if (target[0] == 1 ){    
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
     * the new state, and then the target object moves in the same direction.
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
       int direction, state;
       int[] cells;

       // Facing 3 needs a row below the unit, and any other facing needs a row above it. Otherwise
       // nothing moves.
       if (actorData[index][15] == 3) {
          if (objects[unit][1] >= columnCount - 1) {
             return false;
          }
          direction = 1;
          state = 2;
       } else {
          if (objects[unit][1] == 0) {
             return false;
          }
          direction = 3;
          state = 3;
       }
       cells = neighbourCells(objects[unit][1],objects[unit][2], direction, 2, false);

       pruneCandidates(cells, 1);

       int occupied = countOccupied(cells);
       if (cells != null && (occupied == 0)) {
          moveObject(unit, direction);
          resetTimers(index);
          actorData[index][9] = actorData[index][10];
          actorData[index][10] = state; 
          if (index == 0)
             playStateSound(state);
          setAnimation(index, state, actorData[index][15], true);
          moveObject(index2, direction);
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
    int count = 0;
    int x, y;

    for (y = 0; y < columnCount; y++) {
        for (x = 0; x < rowCount; x++) {

          // Only resting cells of this type become candidates, so falling blocks never join a
          // group.
          if (grid[y][x] != -1 && objects[grid[y][x]][0] == type) {
             if ( objects[grid[y][x]][3] == 0 && objects[grid[y][x]][4] == 0) {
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
    for (y = 0; y < grid.length; y++) {
        for (x = 0; x < grid[y].length; x++) {
          // Cells already at 2, 3 or 99 also start a search, but countCluster ignores anything
          // that is not 1, so they yield a size of 0.
          if (flags[y][x] != 0) {
             groupSize = 0;
             countCluster(y, x);
             // Four connected type-5 blocks give 40 points and increase statistics[0][4]; groups
             // of nine or more are counted in the last column, statistics[0][9].
             if (groupSize >= 3) {
                markCluster(y, x);
                addScore(0, groupSize * 10);
                statistics[0][Math.min(groupSize, 9)]++;
             }
          }
        }
    }
    // Groups that were counted but too small are left at 2 and reset to 0 here, so the next type
    // starts from a clean set of marks.
    for (y = 0; y < grid.length; y++) {
        for (x = 0; x < grid[y].length; x++) {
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

        if (x + 1 < rowCount) {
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

        if (x + 1 < rowCount) {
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

    for (int y = 0; y < grid.length; y++) {
        for (int x = 0; x < grid[y].length; x++) {
          flags[y][x] = 0;
        }
    }
    }

    /* marks the first column for removal when it is completely filled with resting blocks */
    private void checkFullRow() {
    int full = 0;
    int type, index2;
    int y;

    
    // Walks column 0 and stops at the first empty cell, the first type outside 3 to 18, or the
    // first moving object.
    for (y = 0; y < grid.length; y++) {
    index2 = grid[y][0];
    if (index2 == -1) {break;}
    type = objects[index2][0];

    if (type < 3 || type > 18) {
    break;
    }

    if (objects[index2][3] != 0 || objects[index2][4] != 0) {
    break; 
    }

    full++;
    }

    // Only when every row is filled does column 0 get marked, earning 20 points and one more
    // difficulty step up to 12.
    if (full == columnCount) {
    for (y = 0; y < grid.length; y++) {
        flags[y][0] = 99;
    }
    addScore(0, 20);
    statistics[0][1]++;
    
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
    if (gameMode == 0 || gameMode == 1) {
    actorData[0][3] += points;
    }
    }

    /* turns all cells marked 99 into vanishing blocks */
    private void removeMarked(){
	    
	    for (int y = 0; y < grid.length; y++) {
	    for (int x = 0; x < grid[y].length; x++) {
	    // Cells marked 99 were occupied when marked, so index2 is never -1 here.
	    if(flags[y][x]==99){
	    	int index2 = grid[y][x];
	    	
	       objects[index2][7] = objects[index2][0];
	       objects[index2][8] = newCellHandle(index2);
	       objects[index2][0] = 19;
	       objects[index2][9] = 1;	
	    	}
	    }
	  }
    
    }

    /* create moving objects - item and position is random */
    private void updateSpawns() {
    // Carriers freeze while player 0 holds item 15 and its timer is running.
    if(actorData[0][4]==15&&actorData[0][5]>0)
    return;
    int type, index, usedCells = 0;
    int x = 0;
    int y = 0;

    for (int i = 0; i < difficulty; i++) {

    // A slot counts as used for this tick even if it leaves the board below. Direction 1 counts
    // down and is freed below -18, while direction 2 counts up and is freed past worldWidth.
    if (carriers[i][1] != 0) {
	usedCells++;
  		if (carriers[i][1] == 1) {
  		carriers[i][0]--;
  		if(carriers[i][0]<-18){
  			carriers[i][1] = 0;
  			carriers[i][2] = 0;
  		}
  		} else {
  		carriers[i][0]++;
  		if(carriers[i][0]>worldWidth){
  			carriers[i][1] = 0;
  			carriers[i][2] = 0;
  		}
  		}
		  if(carriers[i][0]+baseX>0){
		  	// Integer division maps the position to a row. A drop is tried only on the carrier's
		  	// own row and when the position modulo 8 is 4, so position 52 checks row 3 and 53 does
		  	// not.
		  	int y2 = carriers[i][0]/16;
		  	if(y2>=columnCount)
		  		continue;
	      if (carriers[i][2] != 0 && carriers[i][3] == y2) {
	         if (carriers[i][0] % 8 == 4) {
	            
		         y = y2;
		         index = -1;
		          int firstColumn=6;
		   	    // The drop needs columns 6 to rowCount-1 of that row to be empty, and the block
		   	    // is then placed at column 7 with an offset of -14.
		   	    for (int x2=firstColumn; x2<rowCount;x2++) {
		   	         if ( grid[y][x2] != -1) {  // check if occupied
		   	             index = grid[y][x2];
		   	             break;	
		   	         }   
		   	    }  
		   	    if (index == -1) {
		   	       index = claimCell(carriers[i][2], y, firstColumn+1);
		            carriers[i][2] = 0;
		   	       objects[index][4] = -14;      
		               addScore(0, 1);
		               statistics[0][0]++;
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

    type = randomItemType();

    if(type==-1)
    	return;

    int side = random.nextInt();
    if (side < 0) {
    side *= -1;
    }
    // Each side has an even chance. Direction 1 starts at worldWidth-2, and direction 2 starts at
    // -16.
    x = side % 2;

    for (int i = 0; i < difficulty; i++) {
    if (carriers[i][1] == 0) {
    carriers[i][2] = type;
    carriers[i][3] = y;
    carriers[i][1] = 1 + x;
	    if(carriers[i][1]==1){
	    	carriers[i][0] = worldWidth - 2;
	    	return;
	    }	    	
	    carriers[i][0] = -16;
    return;
    }
    }

    }

    /* compute a random item */
    public int randomItemType() {
        int itemType = -1;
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
            itemType = 4 + type % 4;
        } else if (type <= 84) {
        		itemType = 3;
		} else if (type <= 90) {
			    type = random.nextInt();
	            if (type < 0) {
	                type *= -1;
	            }
	            itemType = 8 + type % 5;
        } else if (type <= 96) {
			    type = random.nextInt();
	            if (type < 0) {
	                type *= -1;
	            }
	            itemType =  13 + type % 3;
	    } else if (type <= 99) {
            // Which of 16 and 17 can appear depends on actorData[0][1]: 0 allows either, 1 gives
            // only 16, and any other value gives only 17.
            if (actorData[0][1] == 0) {
	            type = random.nextInt();
	            if (type < 0) {
	                type *= -1;
	            }
	            itemType = 16 + type % 2;
            } else if (actorData[0][1] == 1) {
            	itemType = 16;
            } else {
            	itemType = 17;
            }
        } else if (type <= 100) {
        	itemType = 18;
        }

        return itemType;
    }

    /* Init the board arrays */
    public void initBoard() {
    
	    columnCount = 10;
	    rowCount = 10;
	    grid = new int[columnCount][rowCount];
	    flags = new byte[columnCount][rowCount];
	    
	    // With 10 rows and columns of 16 pixels, worldWidth is 176 and worldHeight is 206.
	    worldWidth = 16 + columnCount * cellSize;
	    worldHeight = 46+rowCount *  cellSize;
	    // One object slot per cell plus two spare, each with 10 fields.
	    objects = new int[columnCount*rowCount+2][10];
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
    for (int i = 0; i < statistics[0].length; i++) {
    statistics[0][i] = statistics[1][i] = 0;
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
    for (int i = 0; i < carriers.length; i++) {
    for (int j = 0; j < carriers[i].length; j++) {
    carriers[i][j] = 0; 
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
        for(int x2=0; x2<rowCount; x2++) {    // first free cell of the row
           if(grid[y][x2] == -1) {
              claimCell(randomItemType(),y,x2);          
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
     for(int x2=0; x2<rowCount; x2++) {    // first free cell of the row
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
          DrawItem item = renderer.obtainItem();
          item.layer = layerIds[2];
          item.flags |= 1;
          item.flags |= 4;
          return renderer.addItem(item);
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

	/**
	 * Takes a free slot tagged with stackSize and binds it to cell (x, y). If the cell already
	 * holds a slot, the new slot is wiped again and -1 is returned, so a cell never refers to two
	 * slots.
	 */
	private int claimCell(int stackSize, int x, int y) {
		int slot = allocateSlot(stackSize);
		if (grid[x][y] == -1) {
			grid[x][y] = slot;
			objects[slot][1] = x;
			objects[slot][2] = y;
			objects[slot][9] = 1;
		} else {
			clearSlot(slot);
			slot = -1;
		}
		return slot;
	}

	/**
	 * Reads the cell coordinates before clearing, since `clearSlot` zeroes columns 1 and 2; column
	 * 9 is set back to 1 after the wipe.
	 */
	private void releaseCell(int index, boolean flag) {
		int x = objects[index][1];
		int y = objects[index][2];
		clearSlot(index);
		objects[index][9] = 1;
		if (flag)
			((int[]) ((Object[]) grid)[x])[y] = -1;
		else
			grid[x][y] = -1;
	}

	/**
	 * First-fit search: the first row whose column 0 is 0 gets value written there and its index
	 * returned, or -1 when every row is used. Example: with rows 0 and 1 taken and row 2 free, it
	 * returns 2. A value of 0 would leave the row looking free.
	 */
	private int allocateSlot(int value) {
		int slot = 0;
		while (slot < objects.length) {
			if (objects[slot][0] == 0) {
				objects[slot][0] = value;
				break;
			}
			slot++;
		}
		if (slot == objects.length) {
			slot = -1;
		}
		return slot;
	}

	/**
	 * Zeroing the whole row also marks it free for `allocateSlot`.
	 */
	private void clearSlot(int index) {
		for (int j = 0; j < objects[index].length; j++) {
			objects[index][j] = 0;
		}
	}

	/**
	 * Linear scan returning the first exact match by `compareTo`, or -1.
	 */
	public int indexOfString(List list, String s) {
		int index = -1;
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).compareTo(s) == 0) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Wraps the text for `selectedOption` to 122 and splits it on newlines into `textLines`; an
	 * option outside 0..2 leaves empty text and a zero-length array.
	 */
	public void loadText(int unused) {
		Font.getDefaultFont();
		String text = "";
		if (selectedOption == 0)
			text = StackAttack4.wrapText(getText(29), 122);
		else if (selectedOption == 1)
			text = StackAttack4.wrapText(getText(27), 122);
		else if (selectedOption == 2)
			text = StackAttack4.wrapText(getText(31), 122);
		// A first pass counts the lines so the array is sized exactly, with a trailing piece that
		// has no newline counting as one more line. Example: "ab\ncd" gives 2 and "ab\n" gives 1.
		int count = 0;
		int pos = 0;
		for (int idx = text.indexOf('\n', 0); idx >= 0; idx = text.indexOf('\n', pos)) {
			count++;
			pos = idx + 1;
		}
		if (pos < text.length())
			count++;
		textLines = new String[count];
		int start = 0;
		int idx = text.indexOf('\n', 0);
		int k = 0;
		while (idx >= 0) {
			textLines[k++] = text.substring(start, idx);
			start = idx + 1;
			idx = text.indexOf('\n', start);
		}
		if (start < text.length())
			textLines[k] = text.substring(start);
		// Restarts scrolling at the first line and resets the one-second timer `paintScene`
		// checks.
		topLine = 0;
		startMs = System.currentTimeMillis();
	}

	/**
	 * Advances the clock by 60 per call and draws `charselWorld` into graphics with the current
	 * option's portrait on the first appearance of the portrait mesh. It also scrolls `textLines`,
	 * and all rendering sits between `bindTarget` and `releaseTarget`.
	 */
	public synchronized void paintScene(Graphics graphics) {

		this.animTime += 60;

		// With `animDuration` at 0, the clock is reset on every frame.
		if (animTime >= animDuration) {
			animTime = 0;
		}
		graphics3D.bindTarget(graphics);
		charselWorld.animate(animTime);
		Appearance appearance;
		appearance = (((Mesh) portraitMesh).getAppearance(0));
		// Alpha blending is forced every frame, creating a compositing mode when the appearance
		// has none.
		CompositingMode compositingMode = appearance.getCompositingMode();
		if (compositingMode == null) {
			compositingMode = new CompositingMode();
		}
		compositingMode.setAlphaWriteEnable(true);
		compositingMode.setBlending(CompositingMode.ALPHA);
		appearance.setCompositingMode(compositingMode);
		// The texture is picked before portraitFrame steps, so a change shows on the next frame.
		// portraitFrame steps whenever `animTime` is a multiple of 240, including right after a
		// wrap to 0, and the modulo below keeps it at 0 or 1.
		Texture2D portrait = portraits[selectedOption][portraitFrame];
		if (animTime % 240 == 0)
			portraitFrame++;
		if (startMs + 1000 < System.currentTimeMillis()) {
			if (textLines.length > 2) {
				topLine++;
				topLine %= textLines.length;
				startMs = System.currentTimeMillis();
			}
		}
		portraitFrame = portraitFrame % 2;
		portrait.setBlending(Texture2D.FUNC_REPLACE);
		appearance.setTexture(0, portrait);
		graphics3D.render(charselWorld);
		graphics3D.releaseTarget();
	}

	/**
	 * Two key codes step the option back and two step it forward, wrapping within 0..2. `animTime`
	 * is reset so the new option's animation starts over; other keys are ignored.
	 */
	public synchronized void moveSelection(int key) {
		switch (key) {
		case -61:
		case Canvas.KEY_NUM4:
			selectedOption--;
			if (selectedOption < 0) {
				selectedOption = 2;
			}
			this.animTime = 0;
			break;
		case -62:
		case Canvas.KEY_NUM6:
			selectedOption++;
			if (selectedOption >= 3) {
				selectedOption = 0;
			}
			this.animTime = 0;
			break;

		}
	}

	/**
	 * Creates the directory only when it does not already exist; any exception yields false.
	 */
	static boolean ensureDirectory(String path) {
		boolean ok = false;
		FileConnection con = null;
		try {
			con = (FileConnection) Connector.open(path);
			if (!con.exists()) {
				con.mkdir();
			}
			con.close();
			ok = true;
		} catch (Exception e) {
			if (con != null) {
				try {
					con.close();
				} catch (Exception e2) {
				}
			}
		}
		return ok;
	}

	/**
	 * Copies a bundled resource to dir plus fileName, first reading the stream to its end to size
	 * the buffer, then reading it in full from a new stream. An existing target file is left
	 * untouched and still reports true; a missing resource or any exception reports false.
	 */
	private boolean extractFile(String dir, String fileName, String resDir, String resName) {
		try {
			InputStream is = getClass().getResourceAsStream(resDir + resName);
			if (is == null) {
				return false;
			}
			int fileSize = 0;
			while (is.read() != -1) {
				fileSize++;
			}
			byte[] buffer = new byte[fileSize];
			is.close();
			is = getClass().getResourceAsStream(resDir + resName);
			new DataInputStream(is).readFully(buffer);
			is.close();
			try {

				StackAttack4.ensureDirectory("file:///" + dir);
				FileConnection fc = (FileConnection) Connector.open("file:///" + dir + fileName);
				if (!fc.exists()) {
					fc.create();
					OutputStream os = fc.openOutputStream();
					os.write(buffer);
					os.close();
				}
				fc.close();
				return true;
			} catch (Exception ex) {
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Returns null instead of throwing when the resource can't be opened.
	 */
	public InputStream openResource(String name) {
		InputStream stream = null;
		try {
			stream = getClass().getResourceAsStream(name);
		} catch (Exception exception) {
		}
		return stream;
	}

	/**
	 * Adds seven values, columns 3 through 9 inclusive; used by goal kind 2.
	 */
	public int sumStatistics(int row) {
		int total = 0;
		for (int i = 3; i <= 9; i++) {
			total += statistics[row][i];
		}
		return total;
	}

	public int getStatistic(int row) {
		return statistics[row][1];
	}

	/**
	 * Counts slots whose type lies in 3..26; goal kind 5 is met when none remain.
	 */
	public int countActiveSlots() {
		int count = 0;
		for (int i = 0; i < objects.length; i++) {
			int type = objects[i][0];
			if (type >= 3 && type < 27) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Chunk layout: a skipped byte, a marker that is -1 when there is no second player, the goal
	 * kind, a 4-byte target, difficulty and bombs. Then come x, y and hp for each player and a
	 * list of (x, y, type) triples. Hp is copied only when parse is true. Returns 1 on success and
	 * 0 on any exception, with fields set before the failure keeping their new values.
	 */
	public int loadLevel(String file, int level, boolean parse) {
		int pc = 0;
		try {
			InputStream reader = openResource(file);
			byte[] ibuf = readEntry(reader, level);
			reader.close();
			pc++;
			int secondPlayer = ibuf[pc++];
			goalType = ibuf[pc++];
			initialGoalType = goalType;
			// Each byte is made unsigned by (b + 256) % 256 before shifting, so bytes FF 00 00 00
			// give 255 rather than -1.
			goalTarget = ((ibuf[pc + 3] + 256) % 256) << 24 | ((ibuf[pc + 2] + 256) % 256) << 16
					| ((ibuf[pc + 1] + 256) % 256) << 8 | ((ibuf[pc] + 256) % 256);
			pc += 4;
			difficulty = ibuf[pc++];
			int bombs = ibuf[pc++];
			int p1_x = ibuf[pc++];
			int p1_y = ibuf[pc++];
			int p1_hp = ibuf[pc++];
			placeUnit(1, p1_x, p1_y, 0);
			actorData[0][2] = bombs;
			if (parse) {
				actorData[0][1] = p1_hp;
			}
			int p2_x = ibuf[pc++];
			int p2_y = ibuf[pc++];
			int p2_hp = ibuf[pc++];
			// The second player's three bytes are consumed even when absent, so the object list
			// always starts at the same offset.
			if (secondPlayer != -1) {
				placeUnit(1, p2_x, p2_y, 1);
				actorData[1][2] = bombs;
				if (parse) {
					actorData[1][1] = p2_hp;
				}
			}
			// The count is a signed byte, and an object whose cell is already taken is dropped
			// because `claimCell` returns -1.
			int objectCount = ibuf[pc++];
			for (int i = 0; i < objectCount; i++) {
				int x = ibuf[pc++];
				int y = ibuf[pc++];
				int type = ibuf[pc++];
				claimCell(type, x, y);
			}
		} catch (Exception ex) {
			return 0;
		}
		return 1;
	}

	/**
	 * Returns the goal kind, the goal target, the first player's hp byte, and the second player's
	 * hp byte or -1 when absent. Offsets must match `loadLevel`'s layout. On failure a one-element
	 * array is returned.
	 */
	public int[] readHeader(String file, int level) {
		int pc = 0;
		try {
			InputStream reader = openResource(file);
			byte[] ibuf = readEntry(reader, level);
			reader.close();
			int[] data = new int[4];
			pc++;
			int secondPlayer = ibuf[pc++];
			data[0] = ibuf[pc++];
			data[1] = ((ibuf[pc + 3] + 256) % 256) << 24 | ((ibuf[pc + 2] + 256) % 256) << 16
					| ((ibuf[pc + 1] + 256) % 256) << 8 | ((ibuf[pc] + 256) % 256);
			pc += 4;
			pc++;
			pc++;
			pc++;
			pc++;
			data[2] = ibuf[pc++];
			pc++;
			pc++;
			if (secondPlayer != -1) {
				data[3] = ibuf[pc++];
			} else {
				data[3] = -1;
			}
			return data;
		} catch (Exception ex) {
		}
		return new int[1];
	}

	/**
	 * Reads record 10 in `saveState`'s layout, where every int is 4 bytes little-endian and each
	 * array is preceded by its dimensions. The first 4 bytes, the `actorData` row count, are
	 * skipped, and only row 0 is filled.
	 */
	public int loadState() {
		byte[] ibuf = readByteStorage(10);
		int pc = 0;
		pc += 4;
		int length = ((ibuf[pc + 3] + 256) % 256) << 24 | ((ibuf[pc + 2] + 256) % 256) << 16
				| ((ibuf[pc + 1] + 256) % 256) << 8 | ((ibuf[pc] + 256) % 256);
		pc += 4;
		for (int k = 0; k < length; k++) {
			actorData[0][k] = ((ibuf[pc + 3] + 256) % 256) << 24 | ((ibuf[pc + 2] + 256) % 256) << 16
					| ((ibuf[pc + 1] + 256) % 256) << 8 | ((ibuf[pc] + 256) % 256);
			pc += 4;
		}

		length = ((ibuf[pc + 3] + 256) % 256) << 24 | ((ibuf[pc + 2] + 256) % 256) << 16
				| ((ibuf[pc + 1] + 256) % 256) << 8 | ((ibuf[pc] + 256) % 256);
		pc += 4;
		int count = ((ibuf[pc + 3] + 256) % 256) << 24 | ((ibuf[pc + 2] + 256) % 256) << 16
				| ((ibuf[pc + 1] + 256) % 256) << 8 | ((ibuf[pc] + 256) % 256);
		pc += 4;

		for (int s = 0; s < length; s++) {
			for (int j = 0; j < count; j++) {
				objects[s][j] = ((ibuf[pc + 3] + 256) % 256) << 24 | ((ibuf[pc + 2] + 256) % 256) << 16
						| ((ibuf[pc + 1] + 256) % 256) << 8 | ((ibuf[pc] + 256) % 256);
				pc += 4;
			}
		}
		length = ((ibuf[pc + 3] + 256) % 256) << 24 | ((ibuf[pc + 2] + 256) % 256) << 16
				| ((ibuf[pc + 1] + 256) % 256) << 8 | ((ibuf[pc] + 256) % 256);
		pc += 4;
		count = ((ibuf[pc + 3] + 256) % 256) << 24 | ((ibuf[pc + 2] + 256) % 256) << 16
				| ((ibuf[pc + 1] + 256) % 256) << 8 | ((ibuf[pc] + 256) % 256);
		pc += 4;

		for (int s = 0; s < length; s++) {
			for (int j = 0; j < count; j++) {
				grid[s][j] = ((ibuf[pc + 3] + 256) % 256) << 24 | ((ibuf[pc + 2] + 256) % 256) << 16
						| ((ibuf[pc + 1] + 256) % 256) << 8 | ((ibuf[pc] + 256) % 256);
				pc += 4;
			}
		}

		// After difficulty, the stored projectile dimensions are skipped and the fixed 12 by 4
		// size is used.
		difficulty = ((ibuf[pc + 3] + 256) % 256) << 24 | ((ibuf[pc + 2] + 256) % 256) << 16
				| ((ibuf[pc + 1] + 256) % 256) << 8 | ((ibuf[pc] + 256) % 256);
		pc += 4;

		pc += 4;
		pc += 4;

		for (int s = 0; s < 12; s++) {
			for (int j = 0; j < 4; j++) {
				carriers[s][j] = ((ibuf[pc + 3] + 256) % 256) << 24 | ((ibuf[pc + 2] + 256) % 256) << 16
						| ((ibuf[pc + 1] + 256) % 256) << 8 | ((ibuf[pc] + 256) % 256);
				pc += 4;
			}
		}
		return 0;
	}

	/**
	 * Resets mode, collided and `goalType` before writing. off totals 8 header bytes plus 4 per
	 * `actorData[0]` entry, 8 plus 4 per cell for objects and grid, 4 for difficulty, and 8 plus
	 * 192 for carriers. Example: a 10 by 12 grid adds 8 + 480 bytes.
	 */
	public int saveState() {
		int pc = 0;
		int off;
		gameMode = 1;
		collided = true;
		goalType = 0;
		pc += 4;
		pc += 4;
		off = 8 + actorData[0].length * 4;
		off += 4;
		off += 4;
		off += objects.length * objects[0].length * 4;
		off += 4;
		off += 4;
		off += grid.length * grid[0].length * 4;
		off += 4; /* difficulty */
		off += 4; /* projectiles.length */
		off += 4; /* projectiles[0].length */
		off += carriers.length * carriers[0].length * 4;

		byte[] obuf = new byte[off];

		pc = 0;
		int r;
		int c;
		// The row count written is `actorData.length` although only row 0 follows; `loadState`
		// skips it.
		r = actorData.length;
		// Each int is written low byte first, matching the unsigned little-endian decode in
		// `loadState`.
		obuf[pc++] = (byte) (r & 0xff);
		obuf[pc++] = (byte) (r >>> 8 & 0xff);
		obuf[pc++] = (byte) (r >>> 16 & 0xff);
		obuf[pc++] = (byte) (r >>> 24 & 0xff);
		c = actorData[0].length;
		obuf[pc++] = (byte) (c & 0xff);
		obuf[pc++] = (byte) (c >>> 8 & 0xff);
		obuf[pc++] = (byte) (c >>> 16 & 0xff);
		obuf[pc++] = (byte) (c >>> 24 & 0xff);
		for (int j = 0; j < actorData[0].length; j++) {
			int val = actorData[0][j];
			obuf[pc++] = (byte) (val & 0xff);
			obuf[pc++] = (byte) (val >>> 8 & 0xff);
			obuf[pc++] = (byte) (val >>> 16 & 0xff);
			obuf[pc++] = (byte) (val >>> 24 & 0xff);
		}

		r = objects.length;
		obuf[pc++] = (byte) (r & 0xff);
		obuf[pc++] = (byte) (r >>> 8 & 0xff);
		obuf[pc++] = (byte) (r >>> 16 & 0xff);
		obuf[pc++] = (byte) (r >>> 24 & 0xff);
		c = objects[0].length;
		obuf[pc++] = (byte) (c & 0xff);
		obuf[pc++] = (byte) (c >>> 8 & 0xff);
		obuf[pc++] = (byte) (c >>> 16 & 0xff);
		obuf[pc++] = (byte) (c >>> 24 & 0xff);
		for (int i = 0; i < objects.length; i++) {
			for (int j = 0; j < objects[0].length; j++) {
				int val = objects[i][j];
				obuf[pc++] = (byte) (val & 0xff);
				obuf[pc++] = (byte) (val >>> 8 & 0xff);
				obuf[pc++] = (byte) (val >>> 16 & 0xff);
				obuf[pc++] = (byte) (val >>> 24 & 0xff);
			}
		}

		r = grid.length;
		obuf[pc++] = (byte) (r & 0xff);
		obuf[pc++] = (byte) (r >>> 8 & 0xff);
		obuf[pc++] = (byte) (r >>> 16 & 0xff);
		obuf[pc++] = (byte) (r >>> 24 & 0xff);
		c = grid[0].length;
		obuf[pc++] = (byte) (c & 0xff);
		obuf[pc++] = (byte) (c >>> 8 & 0xff);
		obuf[pc++] = (byte) (c >>> 16 & 0xff);
		obuf[pc++] = (byte) (c >>> 24 & 0xff);
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid[0].length; j++) {
				int val = grid[i][j];
				obuf[pc++] = (byte) (val & 0xff);
				obuf[pc++] = (byte) (val >>> 8 & 0xff);
				obuf[pc++] = (byte) (val >>> 16 & 0xff);
				obuf[pc++] = (byte) (val >>> 24 & 0xff);
			}
		}

		int val = difficulty;
		obuf[pc++] = (byte) (val & 0xff);
		obuf[pc++] = (byte) (val >>> 8 & 0xff);
		obuf[pc++] = (byte) (val >>> 16 & 0xff);
		obuf[pc++] = (byte) (val >>> 24 & 0xff);

		// Projectile dimensions are written as the constants 12 and 4, which `loadState` skips.
		r = 12;
		obuf[pc++] = (byte) (r & 0xff);
		obuf[pc++] = (byte) (r >>> 8 & 0xff);
		obuf[pc++] = (byte) (r >>> 16 & 0xff);
		obuf[pc++] = (byte) (r >>> 24 & 0xff);
		c = 4;
		obuf[pc++] = (byte) (c & 0xff);
		obuf[pc++] = (byte) (c >>> 8 & 0xff);
		obuf[pc++] = (byte) (c >>> 16 & 0xff);
		obuf[pc++] = (byte) (c >>> 24 & 0xff);
		for (int i = 0; i < 12; i++) {
			for (int j = 0; j < 4; j++) {
				val = carriers[i][j];
				obuf[pc++] = (byte) (val & 0xff);
				obuf[pc++] = (byte) (val >>> 8 & 0xff);
				obuf[pc++] = (byte) (val >>> 16 & 0xff);
				obuf[pc++] = (byte) (val >>> 24 & 0xff);
			}
		}


		writeByteStorage(obuf, 10);
		
		return 0;
	}

	/**
	 * Compares the counter chosen by `goalType` with `goalTarget`; when it is met,
	 * `goalReached` is set and `setGamePhase(3)` is called. Kind 0 and unknown kinds never
	 * complete.
	 */
	public void checkGoal() {
		long current_goal = goalTarget;
		goalReached = false;
		switch (goalType) {
		// When no type-18 slot remains, `setGamePhase(3)` is called even though `goalReached`
		// stays false.
		case 1:
			if (actorData[0][2] >= current_goal) {
				goalReached = true;
			} else {
				boolean found = false;
				for (int i = 0; i < objects.length; i++) {
					if (objects[i][0] == 18) {
						found = true;
						break;
					}
				}
				if (!found) {
					setGamePhase(3);
				}
			}
			break;

		case 2:
			if (sumStatistics(0) >= current_goal) {
				goalReached = true;
			}
			break;

		case 3:
			if (getStatistic(0) >= current_goal) {
				goalReached = true;
			}
			break;

		case 4:
			if (actorData[0][3] >= current_goal) {
				goalReached = true;
			}
			break;

		case 5:
			if (countActiveSlots() == 0) {
				goalReached = true;
			}
			break;

		// Here the target is in the same units as `elapsedMs`.
		case 6:
			if (this.elapsedMs >= current_goal) {
				goalReached = true;
			}
			break;
		default:
			break;
		}
		if (goalReached) {
			setGamePhase(3);
		}
	}

	/**
	 * States 4 to 7 share sound 11, 8 and 9 share 12, and 12 through 18 map to 3 through 9; any
	 * other state plays nothing.
	 */
	private void playStateSound(int state) {

		int soundId = -1;

		switch (state) {

		case 4:
		case 5:
		case 6:
		case 7:
			soundId = 11;
			break;
		case 8:
			soundId = 12;
			break;
		case 9:
			soundId = 12;
			break;
		case 12:
			soundId = 3;
			break;
		case 13:
			soundId = 4;
			break;
		case 14:
			soundId = 5;
			break;
		case 15:
			soundId = 6;
			break;
		case 16:
			soundId = 7;
			break;
		case 17:
			soundId = 8;
			break;
		case 18:
			soundId = 9;
			break;

		}

		if (soundId != -1) {
			sound.play(soundId);
		}

	}

	private void runAction(int action) 
	{
		handleCommand(action, false);
	}

	// The mini map is cleared and given its background before the objects mark their cells.
	private void drawScene() 
	{
		clearMap();
		fillBackground();
	}

	// Rendering is switched back on for a new round, since leaving a paused game left it off.
	void initScreen() 
	{
		renderEnabled = true;
	}

	static void startRound(StackAttack4 game) 
	{
		game.setGamePhase(1);
	}

	static int getPendingState(StackAttack4 game) 
	{
		return game.pendingState;
	}

	static void setPendingState(StackAttack4 game, int state) 
	{
		game.pendingState = state;
	}

	static int getPreviousState(StackAttack4 game) 
	{
		return game.lastScreenId;
	}

	static NickClient getClient(StackAttack4 game) 
	{
		return game.nickClient;
	}

	static GameLoopCanvas getCanvas(StackAttack4 game) 
	{
		return game.canvas;
	}

	static void setLoading(StackAttack4 game, boolean loading) 
	{
		game.loading = loading;
	}

	static void writeRecord(StackAttack4 game, byte[] data, int id) 
	{
		game.writeByteStorage(data, id);
	}
}
