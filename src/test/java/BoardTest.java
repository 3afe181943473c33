import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.Test;

// The board rules of a running arcade game: its loop is stopped, and the game's own methods run on
// boards set up here. grid[x][y] holds an object index or -1, x from the left, y from the bottom;
// an object row holds its type, its cell and its drawing offsets.
public class BoardTest
{
	static Phone phone;
	static int[][] grid, objects, actors;

	@BeforeClass
	public static void arcadeGame() throws Exception
	{
		phone = PlayTest.arcade();
		((GameLoopCanvas) phone.field("canvas")).active = false;
		Thread.sleep(300);
		actors = (int[][]) phone.field("actorData");
	}

	static Object call(String name, Object... args) throws Exception
	{
		for (Method m : StackAttack4.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(phone.game, args);
			}
		}
		throw new AssertionError("no method " + name);
	}

	static void set(String name, int value) throws Exception
	{
		java.lang.reflect.Field field = StackAttack4.class.getDeclaredField(name);
		field.setAccessible(true);
		field.setInt(phone.game, value);
	}

	// An empty board with no carriers and the player at (x, y); returns the player's object.
	static int empty(int x, int y) throws Exception
	{
		call("resetState");
		set("difficulty", 0);
		grid = (int[][]) phone.field("grid");
		objects = (int[][]) phone.field("objects");
		return (Integer) call("placeUnit", 1, x, y, 0);
	}

	static int block(int type, int x, int y) throws Exception
	{
		return (Integer) call("claimCell", type, x, y);
	}

	static int typeAt(int x, int y)
	{
		return grid[x][y] == -1 ? -1 : objects[grid[x][y]][0];
	}

	static void ticks(int n) throws Exception
	{
		for (int i = 0; i < n; i++) {
			call("myLogic");
		}
	}

	// The player's actions, as the keys give them: 2 left, 3 right, 4 jump, 6 jump right.
	static void act(int action) throws Exception
	{
		call("queueAction", 0, action);
		call("updateActor", 0);
	}

	@Test
	public void groupsOfThreeAndAFullBottomRowVanishAndScore() throws Exception
	{
		empty(9, 5);
		int a = block(4, 0, 0), b = block(4, 1, 0), c = block(4, 1, 1);
		block(5, 3, 0);
		block(5, 4, 0);
		objects[block(4, 2, 0)][4] = -4; // still falling: not part of the group
		call("processBoard");
		assertEquals(19, objects[a][0]);
		assertEquals(19, objects[b][0]);
		assertEquals(19, objects[c][0]);
		assertEquals(4, objects[c][7]);
		assertEquals(5, typeAt(3, 0));
		assertEquals(4, typeAt(2, 0));
		assertEquals(30, actors[0][3]);
		assertEquals(1, ((int[][]) phone.field("statistics"))[0][3]);

		// A full bottom row of any types vanishes, scores 20 and raises the carrier count.
		empty(9, 5);
		for (int x = 0; x < 10; x++) {
			block(3 + x % 5, x, 0);
		}
		set("difficulty", 2);
		call("processBoard");
		for (int x = 0; x < 10; x++) {
			assertEquals(19, typeAt(x, 0));
		}
		assertEquals(20, actors[0][3]);
		assertEquals(1, ((int[][]) phone.field("statistics"))[0][1]);
		assertEquals(3, phone.field("difficulty"));

		// A group of ten is counted with those of nine.
		empty(9, 5);
		for (int n = 0; n < 10; n++) {
			block(6, n / 2, n % 2);
		}
		call("processBoard");
		assertEquals(19, typeAt(4, 1));
		assertEquals(100, actors[0][3]);
		assertEquals(1, ((int[][]) phone.field("statistics"))[0][9]);
	}

	@Test
	public void pushesAndBlockedMoves() throws Exception
	{
		int player = empty(2, 0);
		int box = block(4, 3, 0);
		act(3);
		assertEquals(player, grid[3][0]);
		assertEquals(box, grid[4][0]);
		assertEquals(9, actors[0][10]);

		// Two boxes in a row: only the strong character pushes both.
		player = empty(2, 0);
		block(4, 3, 0);
		block(5, 4, 0);
		act(3);
		assertEquals(player, grid[2][0]);
		actors[0][1] = 1;
		act(3);
		assertEquals(player, grid[3][0]);
		assertEquals(5, typeAt(5, 0));

		// A box with another on top, or against the wall, stays; so does the player.
		player = empty(2, 0);
		block(4, 1, 0);
		block(4, 1, 1);
		act(2);
		assertEquals(player, grid[2][0]);
		player = empty(8, 0);
		block(4, 9, 0);
		act(3);
		assertEquals(player, grid[8][0]);

		// A step into a free cell; a jump; a jump towards a box, then the step onto it.
		player = empty(5, 0);
		act(2);
		assertEquals(player, grid[4][0]);
		assertEquals(2, actors[0][10]);
		player = empty(5, 0);
		act(4);
		assertEquals(player, grid[5][1]);
		assertEquals(4, actors[0][10]);
		player = empty(5, 0);
		block(4, 6, 0);
		act(6);
		assertEquals(player, grid[5][1]);
		ticks(12);
		assertEquals(player, grid[6][1]);

		// A push that completes a group of three; it vanishes once the box stops.
		empty(2, 0);
		box = block(4, 3, 0);
		block(4, 5, 0);
		block(4, 6, 0);
		act(3);
		ticks(4);
		assertEquals(19, objects[box][0]);
		assertEquals(30, actors[0][3]);
	}

	@Test
	public void blocksFallLandAndCrush() throws Exception
	{
		empty(9, 0);
		int falling = block(6, 2, 4);
		block(6, 0, 0);
		block(6, 1, 0);
		int onTop = block(3, 5, 3);
		block(3, 5, 0);
		ticks(17);
		assertEquals(onTop, grid[5][1]);
		assertEquals(0, objects[onTop][4]);
		assertEquals(falling, grid[2][0]);
		assertEquals(19, objects[falling][0]);
		assertEquals(30, actors[0][3]);

		// The player falls too; a jump into a block above breaks it.
		int player = empty(7, 3);
		ticks(30);
		assertEquals(player, grid[7][0]);
		assertEquals(0, actors[0][10]);
		player = empty(4, 0);
		int above = block(5, 4, 2);
		act(4);
		ticks(1);
		assertEquals(19, objects[above][0]);
		assertEquals(player, grid[4][0]);

		// A block landing on the player's head crushes it; with a life left the player comes back
		// on the first two free cells above.
		player = empty(4, 0);
		actors[0][2] = 2;
		block(4, 4, 4);
		for (int n = 0; n < 30 && actors[0][10] != 12; n++) {
			ticks(1);
		}
		assertEquals(27, objects[player][0]);
		ticks(16);
		assertEquals(1, actors[0][2]);
		assertEquals(1, typeAt(4, 2));
		assertEquals(actors[0][0], grid[4][2]);
	}

	@Test
	public void itemsArePickedUpAndUsed() throws Exception
	{
		// An extra life, up to three; then 100 points.
		int player = empty(2, 0);
		actors[0][2] = 2;
		block(18, 3, 0);
		act(3);
		assertEquals(player, grid[3][0]);
		assertEquals(3, actors[0][2]);
		block(18, 4, 0);
		ticks(10);
		act(3);
		assertEquals(3, actors[0][2]);
		assertEquals(100, actors[0][3]);

		// Item 9 is held, and a second item is pushed like a box; using 9 removes every type 4 box.
		empty(2, 0);
		block(9, 3, 0);
		act(3);
		assertEquals(9, actors[0][4]);
		block(10, 4, 0);
		ticks(10);
		act(3);
		assertEquals(9, actors[0][4]);
		assertEquals(10, typeAt(5, 0));
		int red = block(4, 0, 0), other = block(5, 1, 0), red2 = block(4, 7, 5);
		call("queueAction", 0, 10);
		call("updateActors");
		assertEquals(0, actors[0][4]);
		assertEquals(19, objects[red][0]);
		assertEquals(19, objects[red2][0]);
		assertEquals(5, objects[other][0]);

		// An item falling onto the player is caught; 16 makes a jump two cells high, 17 the player
		// strong.
		empty(3, 0);
		block(16, 3, 4);
		ticks(20);
		assertEquals(16, actors[0][4]);
		call("updateUnit", 0);
		act(4);
		assertEquals(4, actors[0][11]);
		player = empty(2, 0);
		block(4, 3, 0);
		block(5, 4, 0);
		actors[0][4] = 17;
		call("updateUnit", 0);
		act(3);
		assertEquals(player, grid[3][0]);

		// 13 breaks the box the player faces, 14 pulls it along, 8 bursts the boxes around.
		empty(3, 0);
		int box = block(4, 2, 0);
		actors[0][4] = 13;
		call("updateUnit", 0);
		assertEquals(19, objects[box][0]);
		assertEquals(0, actors[0][4]);
		player = empty(3, 0);
		box = block(4, 2, 0);
		actors[0][4] = 14;
		call("updateUnit", 0);
		assertEquals(player, grid[4][0]);
		assertEquals(box, grid[3][0]);
		empty(3, 0);
		box = block(4, 2, 0);
		int far = block(5, 6, 0);
		actors[0][4] = 8;
		call("updateUnit", 0);
		assertEquals(19, objects[box][0]);
		assertEquals(5, objects[far][0]);

		// 15 stops the carriers for 50 ticks.
		empty(3, 0);
		set("difficulty", 1);
		int[] carrier = ((int[][]) phone.field("carriers"))[0];
		carrier[0] = 30;
		carrier[1] = 2;
		actors[0][4] = 15;
		call("updateUnit", 0);
		assertEquals(50, actors[0][5]);
		call("updateSpawns");
		assertEquals(30, carrier[0]);
	}

	// A carrier row: position, direction (1 left, 2 right), the block it carries, its column.
	@Test
	public void carriersDropTheirBlockOverAnEmptyColumnTop() throws Exception
	{
		empty(9, 0);
		set("difficulty", 2);
		int[][] carriers = (int[][]) phone.field("carriers");
		int[] over3 = carriers[0], over5 = carriers[1];
		System.arraycopy(new int[] {51, 2, 5, 3}, 0, over3, 0, 4);
		System.arraycopy(new int[] {85, 1, 6, 5}, 0, over5, 0, 4);
		block(3, 5, 6);
		call("updateSpawns");
		assertEquals(5, typeAt(3, 7));
		assertEquals(-14, objects[grid[3][7]][4]);
		assertEquals(0, over3[2]);
		assertEquals(1, actors[0][3]);
		assertEquals(-1, grid[5][7]);
		assertEquals(6, over5[2]);

		// Carriers leave past either edge of the board.
		over3[0] = (Integer) phone.field("worldWidth");
		over5[0] = -18;
		call("updateSpawns");
		assertEquals(0, over3[1]);
		assertEquals(0, over5[1]);
		for (int n = 0; n < 300; n++) {
			int type = (Integer) call("randomItemType");
			assertTrue(type >= 3 && type <= 18);
		}
	}

	@Test
	public void aNewBoardIsFilledAndASavedGameLoadsBack() throws Exception
	{
		call("initBoard");
		call("resetState");
		call("fillBoard");
		grid = (int[][]) phone.field("grid");
		objects = (int[][]) phone.field("objects");
		int players = 0, used = 0;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i][0] != 0) {
				used++;
				assertEquals(i, grid[objects[i][1]][objects[i][2]]);
				players += objects[i][0] == 1 ? 1 : 0;
			}
		}
		assertEquals(1, players);
		assertTrue(used > 1);
		assertEquals(1, actors[0][2]);

		actors[0][3] = 1234;
		set("difficulty", 5);
		((int[][]) phone.field("carriers"))[4][0] = 77;
		int[][] savedGrid = copy(grid), savedObjects = copy(objects);
		int[] savedActor = actors[0].clone();
		call("saveState");
		call("resetState");
		set("difficulty", 0);
		call("loadState");
		assertArrayEquals(savedGrid, grid);
		assertArrayEquals(savedObjects, objects);
		assertArrayEquals(savedActor, actors[0]);
		assertEquals(5, phone.field("difficulty"));
		assertEquals(77, ((int[][]) phone.field("carriers"))[4][0]);
	}

	static int[][] copy(int[][] a)
	{
		int[][] b = new int[a.length][];
		for (int i = 0; i < a.length; i++) {
			b[i] = a[i].clone();
		}
		return b;
	}
}
