/*
 * A MIDlet that holds the game's shared state and provides helpers for text and storage. Language
 * text comes from a resource file into the static langData, which getText decodes and wrapText
 * breaks into lines. Byte arrays and boolean arrays are each saved as record 1 of a record store
 * named by a prefix and an id. startApp and pauseApp switch the canvas and the paused flag and
 * clear the same playerState slots. Menu and soft-key commands are reduced to a 14-bit id and
 * passed on to handleCommand.
 */
import com.siemens.mp.lcdui.Form;
import com.siemens.mp.lcdui.KeyDispatcher;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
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
	private int startMode;
	private String[][] texts;
	private Vector menuItems;
	private Vector menuCommands;
	private int menuIndex;
	// loaded language file without its length header
	public static byte[] langData;
	public boolean paused;
	public GameScreen canvas;
	private String langCode;
	private String langName;
	private boolean optionEnabled;
	private int level;
	private int gameMode;
	public static byte[] resourceData;
	public static Settings settings;
	private Displayable currentScreen;
	private List menuList;
	private Vector menuIds;
	private Form form;
	private Vector formItems;
	int frameCount = 0;
	boolean needsRepaint = false;
	boolean keyLocked = false;
	boolean finished = false;
	byte speed = 1;
	int[][] board = null;
	int[][] boardCopy;
	byte[][] tiles;
	boolean ready = false;
	Vector textLines = new Vector();
	String statusText = new String("");
	int blockSize = 16;
	int originX = 0;
	int originY = 0;
	int viewX = 0;
	int viewY = 0;
	int stepSize = 8;
	int groundY = 202;
	int posX = 0;
	int posY = 0;
	int targetX = 0;
	int targetY = 0;
	boolean moving = false;
	long startTime = 0L;
	long lastTime = 0L;
	long pauseTime = 0L;
	/**
	 * Asks for the system face, bold style and medium size.
	 */
	Font boldFont = Font.getFont(0, 1, 0);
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
	int[] frameIds = {200, 201, 202, 203, 122, 122, 122, 122, 122, 122, 122, 122, 122, 122};
	int[] menuStrings = {0, 0, 117, 118, 119, 120, 121};
	/**
	 * One row of 20 ints per player; slots 17 and 18 are cleared by both startApp and pauseApp.
	 */
	int[][] playerState = new int[2][20];
	int[][] crates = new int[12][4];
	int crateCount = 0;
	int[][] scores = new int[2][10];
	int[] highScores = new int[10];
	int[] stats = new int[9];
	int[] lives = new int[2];
	int[] columnX = new int[8];
	int[] columnY = new int[8];
	int bonus = 0;
	int combo = 0;
	int round = 0;
	int[][] levelTable = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {3, 0, 0}, {4, 0, 0}, {5, 0, 0}, {6, 0, 0},
			{7, 0, 0}, {8, 0, 0}, {9, 0, 0}, {10, 0, 0}, {11, 0, 0}, {12, 0, 0}, {13, 0, 0}, {14, 0, 0}, {15, 0, 0},
			{16, 0, 0}, {0, 0, 0}, {0, 0, 0}};
	/**
	 * Built during field initialization, so the Controller constructor sees every field declared
	 * after this line, such as grid and random, still at its default null or zero.
	 */
	Controller controller = new Controller(this);
	int gridWidth = 32;
	int gridHeight = 20;
	/**
	 * Sized once when the object is built from the two fields above: 32 * 20 = 640 cells. Changing
	 * gridWidth or gridHeight later does not resize it.
	 */
	int[] grid = new int[gridWidth * gridHeight];
	int gridScale = 4;
	private Random random = new Random();
	private int selectedIndex = -1;
	int cursorX;
	int cursorY;
	int cursorW;
	int cursorH;
	int tick = 0;
	int animFrame = 0;
	int animDelay = 0;
	int difficulty;
	public boolean[] unlocked;
	boolean firstRun = true;
	private Vector records;
	World world;
	Node cameraNode;
	Texture2D[][] textures = new Texture2D[3][2];
	int angleX = 0;
	int angleY = 0;
	int angleZ = 0;
	int renderMode;
	long renderTime;
	String[] names;
	int nameIndex = 0;
	World menuWorld = null;
	Node groupNode = null;
	Node meshNode = null;
	Node lightNode = null;
	Graphics3D g3d = null;
	private boolean worldLoaded = false;
	private boolean texturesLoaded = false;
	int hideSkips = 0;
	/**
	 * Like controller, it receives this before the rest of the fields and the constructor body
	 * have run.
	 */
	public Dispatcher dispatcher = new Dispatcher(this);
	private int requestState = 0;
	String[] labels = new String[10];
	private Verifier verifier = new Verifier("05969D8D", -1720134317);
	private int verifyCount = 0;
	public String code = "";
	public String[] codes = new String[10];
	boolean streamOpen;
	InputStream stream;
	String streamName = "";
	short[] buffer;
	int bufferLength;
	int bufferPos = 0;
	int bufferMark;
	int[] marks = new int[10];
	boolean waiting = false;
	int waitTime = 0;
	boolean blocked = false;
	int blockTime = 0;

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
			if (e.getMessage().compareTo("javax/microeditions/rms/RecordStoreNotFoundException") == 0) {}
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
		try {
			RecordStore store = RecordStore.openRecordStore("BooleanStorage" + id, false);
			byte[] record = store.getRecord(1);
			for (int n = 0; n < count; n++) {
				if (record[n] == 0) {
					values[n] = true;
				}
			}
			store.closeRecordStore();
			return values;
		} catch (Exception e) {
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
		try {
			InputStream resourceAsStream = getClass().getResourceAsStream("lang/" + name + ".lng");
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
					pos = s.indexOf(32, pos + 1);
				}
				// When the next space lies beyond the next newline, or no space is left, that
				// newline ends the word and lineBreak moves on to the newline after it.
				if (pos > lineBreak && lineBreak != -1 || pos == -1) {
					pos = lineBreak;
					if (lineBreak > -1) {
						lineBreak = s.indexOf(10, lineBreak + 1);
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
		// With startMode -1, screen 1 is shown. Otherwise play resumes: the canvas is marked
		// running, and its thread is restarted and shown only if it has ended.
		if (startMode == -1) {
			showScreen(1);
		} else {
			playerState[0][17] = 0;
			playerState[0][18] = 0;
			playerState[1][17] = 0;
			playerState[1][18] = 0;
			paused = false;
			canvas.running = true;
			if (!canvas.thread.isAlive()) {
				canvas.resume(true, true);
				Display.getDisplay(this).setCurrent(canvas);
			}
			if (gameMode == 2) {}
		}
	}

	protected void pauseApp() 
	{
		// Clearing the same slots as startApp means values from before the pause do not carry over
		// into the resumed game.
		paused = true;
		canvas.running = false;
		playerState[0][17] = 0;
		playerState[0][18] = 0;
		playerState[1][17] = 0;
		playerState[1][18] = 0;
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
				// For a list selection, the id comes from menuIds at the selected row; -1 means no
				// row is selected and is skipped.
				handleCommand(((Integer) menuIds.elementAt(menuList.getSelectedIndex())).intValue() & 0x3fff, false);
			}
		} else {
			// Other commands carry their id in the priority, masked to the low 14 bits; for
			// example, 0x4005 gives 5. The flag is true for command type 2, which is Command.BACK.
			handleCommand(command.getPriority() & 0x3fff, command.getCommandType() == 2);
		}
	}
}
