/*
 * Holds the main game MIDlet's state and helpers around a slot table, `objects`, and a grid of
 * slot indices where -1 marks a free cell. `loadLevel` reads a bundled level chunk, places the
 * players and claims a cell for each listed object. `saveState` writes the first actor row, the
 * table, the grid, difficulty and projectiles to record 10, and `loadState` reads them back in the
 * same order. `checkGoal` compares the goal kind and target from the level header against counters
 * and schedules a delay when the goal is met. A 3D selection screen cycles among three options,
 * swapping portrait textures and scrolling wrapped text, and `openScreenFor` maps screen ids to
 * sounds on the shared static engine.
 */
import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.lcdui.KeyDispatcher;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;
import javax.microedition.midlet.MIDlet;

public class StackAttack4 extends MIDlet implements CommandListener, KeyDispatcher, ItemCommandListener {

	private int screenId;
	public GameLoopCanvas canvas;
	private boolean loaded;
	private int menuState;
	public static SoundPlayer engine;

	private Displayable currentCanvas;

	byte mode = 1;

	/**
	 * Slot table: a nonzero column 0 marks a used row, columns 1 and 2 hold its grid cell, and
	 * column 9 is set to 1 whenever a slot is claimed or released.
	 */
	int[][] objects = null;
	/**
	 * Indexed [x][y], each cell holds the index of the slot occupying it or -1 when free, as
	 * `claimCell` and `releaseCell` assume.
	 */
	int[][] grid;
	boolean collided = false;

	/**
	 * Goal kind read from the level header; `checkGoal` handles values 1 to 6, and `saveState`
	 * resets it to 0.
	 */
	int goalType = 0;
	long elapsedMs = 0L;
	/**
	 * Goal target decoded from the level header as a 32-bit little-endian value, compared against
	 * counters by `checkGoal`.
	 */
	long currentTime = 0L;

	/**
	 * Per-player rows: index 1 takes the hp byte from the level, index 2 the bomb count, and index
	 * 3 is the counter goal kind 4 tests.
	 */
	int[][] actorData = new int[2][20];
	int[][] projectiles = new int[12][4];
	int difficulty = 0;
	/**
	 * `sumStatistics` adds columns 3 through 9 of a row and `getStatistic` reads column 1.
	 */
	int[][] highScores = new int[2][10];

	/**
	 * Kept within 0..2 by `moveSelection`; chooses the text in `loadText` and the portrait row in
	 * `paintScene`.
	 */
	int selectedOption;
	World charselWorld;
	Node camera;
	Texture2D[][] portraits = new Texture2D[3][2];
	/**
	 * `anim` picks one of two portrait textures, and `animTime` advances by 60 per paint and wraps
	 * at `animDuration`.
	 */
	int anim = 0;
	int animDuration = 0;
	int animTime = 0;
	/**
	 * First visible line of `labels2`, advanced once per second by `paintScene` when there are
	 * more than two lines.
	 */
	int menuIndex;
	long startMs;
	String[] labels2;
	Graphics3D renderer2 = null;
	private Validator validator = new Validator("05969D8D", -1720134317);
	private int statusCode = 0;
	boolean awaitingConfirm = false;
	int initialGoalType = 0;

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
			((int[]) ((Object[]) null)[x])[y] = -1;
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
		int[][] objects = this.objects;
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
		int[][] objects = this.objects;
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
	 * Wraps the text for `selectedOption` to 122 and splits it on newlines into `labels2`; an
	 * option outside 0..2 leaves empty text and a zero-length array.
	 */
	public void loadText(int unused) {
		Font.getDefaultFont();
		String text = "";
		if (selectedOption == 0)
			text = StackAttack4.wrapText(getString2(29), 122);
		else if (selectedOption == 1)
			text = StackAttack4.wrapText(getString2(27), 122);
		else if (selectedOption == 2)
			text = StackAttack4.wrapText(getString2(31), 122);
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
		labels2 = new String[count];
		int start = 0;
		int idx = text.indexOf('\n', 0);
		int k = 0;
		while (idx >= 0) {
			labels2[k++] = text.substring(start, idx);
			start = idx + 1;
			idx = text.indexOf('\n', start);
		}
		if (start < text.length())
			labels2[k] = text.substring(start);
		// Restarts scrolling at the first line and resets the one-second timer `paintScene`
		// checks.
		menuIndex = 0;
		startMs = System.currentTimeMillis();
	}

	/**
	 * Advances the clock by 60 per call and draws `charselWorld` into graphics with the current
	 * option's portrait on the first appearance of the camera mesh. It also scrolls `labels2`, and
	 * all rendering sits between `bindTarget` and `releaseTarget`.
	 */
	public synchronized void paintScene(Graphics graphics) {

		this.animTime += 60;

		// With `animDuration` at 0, the clock is reset on every frame.
		if (animTime >= animDuration) {
			animTime = 0;
		}
		renderer2.bindTarget(graphics);
		charselWorld.animate(animTime);
		Appearance appearance;
		appearance = (((Mesh) camera).getAppearance(0));
		// Alpha blending is forced every frame, creating a compositing mode when the appearance
		// has none.
		CompositingMode compositingMode = appearance.getCompositingMode();
		if (compositingMode == null) {
			compositingMode = new CompositingMode();
		}
		compositingMode.setAlphaWriteEnable(true);
		compositingMode.setBlending(CompositingMode.ALPHA);
		appearance.setCompositingMode(compositingMode);
		// The texture is picked before anim steps, so a change shows on the next frame. anim steps
		// whenever `animTime` is a multiple of 240, including right after a wrap to 0, and the
		// modulo below keeps it at 0 or 1.
		Texture2D portrait = portraits[selectedOption][anim];
		if (animTime % 240 == 0)
			anim++;
		if (startMs + 1000 < System.currentTimeMillis()) {
			if (labels2.length > 2) {
				menuIndex++;
				menuIndex %= labels2.length;
				startMs = System.currentTimeMillis();
			}
		}
		anim = anim % 2;
		portrait.setBlending(Texture2D.FUNC_REPLACE);
		appearance.setTexture(0, portrait);
		renderer2.render(charselWorld);
		renderer2.releaseTarget();
	}

	/**
	 * Two key codes step the option back and two step it forward, wrapping within 0..2. `animTime`
	 * is reset so the new option's animation starts over; other keys are ignored.
	 */
	public synchronized void moveSelection(int key) {
		switch (key) {
		case -61:
		case 52:
			selectedOption--;
			if (selectedOption < 0) {
				selectedOption = 2;
			}
			this.animTime = 0;
			break;
		case -62:
		case 54:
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
		try {
			FileConnection con = (FileConnection) Connector.open(path);
			if (!con.exists()) {
				con.mkdir();
			}
			con.close();
			ok = true;
		} catch (Exception e) {
		}
		return ok;
	}

	/**
	 * Copies a bundled resource to dir plus fileName, first reading the stream to its end to size
	 * the buffer, then rereading it after reset. An existing target file is left untouched and
	 * still reports true; a missing resource or any exception reports false.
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
			is.reset();
			is.read(buffer);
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
			total += highScores[row][i];
		}
		return total;
	}

	public int getStatistic(int row) {
		return highScores[row][1];
	}

	/**
	 * Counts slots whose type lies in 3..26; goal kind 5 is met when none remain.
	 */
	public int countActiveSlots() {
		int count = 0;
		for (int i = 0; i < objects.length; i++) {
			int t = objects[i][0];
			if (t >= 3 && t < 27) {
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
	public int loadLevel(String file, int vp, boolean parse) {
		int pc = 0;
		try {
			InputStream reader = openResource(file);
			byte[] ibuf = readChunk(reader, vp);
			reader.close();
			pc++;
			int valuein = ibuf[pc++];
			goalType = ibuf[pc++];
			initialGoalType = goalType;
			// Each byte is made unsigned by (b + 256) % 256 before shifting, so bytes FF 00 00 00
			// give 255 rather than -1.
			currentTime = ((ibuf[pc + 3] + 256) % 256) << 24 | ((ibuf[pc + 2] + 256) % 256) << 16
					| ((ibuf[pc + 1] + 256) % 256) << 8 | ((ibuf[pc] + 256) % 256);
			pc += 4;
			difficulty = ibuf[pc++];
			int bombs = ibuf[pc++];
			int p1_x = ibuf[pc++];
			int p1_y = ibuf[pc++];
			int p1_hp = ibuf[pc++];
			placePlayer(1, p1_x, p1_y, 0);
			actorData[0][2] = bombs;
			if (parse) {
				actorData[0][1] = p1_hp;
			}
			int p2_x = ibuf[pc++];
			int p2_y = ibuf[pc++];
			int p2_hp = ibuf[pc++];
			// The second player's three bytes are consumed even when absent, so the object list
			// always starts at the same offset.
			if (valuein != -1) {
				placePlayer(1, p2_x, p2_y, 1);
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
	public int[] readHeader(String file, int vp) {
		int pc = 0;
		try {
			InputStream reader = openResource(file);
			byte[] ibuf = readChunk(reader, vp);
			reader.close();
			int[] data = new int[4];
			pc++;
			int valuein = ibuf[pc++];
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
			if (valuein != -1) {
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
		byte[] ibuf = readRecord(10);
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
				projectiles[s][j] = ((ibuf[pc + 3] + 256) % 256) << 24 | ((ibuf[pc + 2] + 256) % 256) << 16
						| ((ibuf[pc + 1] + 256) % 256) << 8 | ((ibuf[pc] + 256) % 256);
				pc += 4;
			}
		}
		return 0;
	}

	/**
	 * Resets mode, collided and `goalType` before writing. off totals 8 header bytes plus 4 per
	 * `actorData[0]` entry, 8 plus 4 per cell for objects and grid, 4 for difficulty, and 8 plus
	 * 192 for projectiles. Example: a 10 by 12 grid adds 8 + 480 bytes.
	 */
	public int saveState() {
		int pc = 0;
		int off;
		mode = 1;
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
		off += projectiles.length * projectiles[0].length * 4;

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
				val = projectiles[i][j];
				obuf[pc++] = (byte) (val & 0xff);
				obuf[pc++] = (byte) (val >>> 8 & 0xff);
				obuf[pc++] = (byte) (val >>> 16 & 0xff);
				obuf[pc++] = (byte) (val >>> 24 & 0xff);
			}
		}


		writeRecord(obuf, 10);
		
		return 0;
	}

	/**
	 * Compares the counter chosen by `goalType` with `currentTime`; when it is met,
	 * `awaitingConfirm` is set and `setDelay(3)` is called. Kind 0 and unknown kinds never
	 * complete.
	 */
	public void checkGoal() {
		long current_goal = currentTime;
		awaitingConfirm = false;
		switch (goalType) {
		// When no type-18 slot remains, `setDelay(3)` is called even though `awaitingConfirm`
		// stays false.
		case 1:
			if (actorData[0][2] >= current_goal) {
				awaitingConfirm = true;
			} else {
				boolean found = false;
				for (int i = 0; i < objects.length; i++) {
					if (objects[i][0] == 18) {
						found = true;
						break;
					}
				}
				if (!found) {
					setDelay(3);
				}
			}
			break;

		case 2:
			if (sumStatistics(0) >= current_goal) {
				awaitingConfirm = true;
			}
			break;

		case 3:
			if (getStatistic(0) >= current_goal) {
				awaitingConfirm = true;
			}
			break;

		case 4:
			if (actorData[0][3] >= current_goal) {
				awaitingConfirm = true;
			}
			break;

		case 5:
			if (countActiveSlots() == 0) {
				awaitingConfirm = true;
			}
			break;

		// Here the target is in the same units as `elapsedMs`.
		case 6:
			if (this.elapsedMs >= current_goal) {
				awaitingConfirm = true;
			}
			break;
		default:
			break;
		}
		if (awaitingConfirm) {
			setDelay(3);
		}
	}

	/**
	 * Screens 4 to 7 share sound 11, 8 and 9 share 12, and 12 through 18 map to 3 through 9; any
	 * other id plays nothing.
	 */
	private void openScreenFor(int screen) {

		int n = -1;

		switch (screen) {

		case 4:
		case 5:
		case 6:
		case 7:
			n = 11;
			break;
		case 8:
			n = 12;
			break;
		case 9:
			n = 12;
			break;
		case 12:
			n = 3;
			break;
		case 13:
			n = 4;
			break;
		case 14:
			n = 5;
			break;
		case 15:
			n = 6;
			break;
		case 16:
			n = 7;
			break;
		case 17:
			n = 8;
			break;
		case 18:
			n = 9;
			break;

		}

		if (n != -1) {
			engine.play(n);
		}

	}

}
