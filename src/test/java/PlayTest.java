import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import org.junit.Before;
import org.junit.Test;

public class PlayTest
{
	// Each test starts with no saved game and no best score.
	@Before
	public void newPhone()
	{
		Phone.started = false;
	}

	// Main menu, Play, Arcade, the first theme, the red hero, Easy: the game screen runs.
	static Phone arcade() throws Exception
	{
		return arcade(Phone.atMenu());
	}

	static Phone arcade(Phone phone) throws Exception
	{
		phone.choose(0);
		phone.waitFor(49);
		phone.choose(2);
		phone.waitFor(64);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor(16);
		phone.press(Phone.SELECT);
		phone.waitFor(17);
		phone.choose(0);
		phone.waitFor(11);
		return phone;
	}

	static int[] actor(Phone phone)
	{
		return ((int[][]) phone.field("actorData"))[0];
	}

	static int[] player(Phone phone)
	{
		return ((int[][]) phone.field("objects"))[actor(phone)[0]];
	}

	static void waitUntil(String what, java.util.concurrent.Callable<Boolean> done) throws Exception
	{
		for (int n = 0; n < 200; n++) {
			if (done.call().booleanValue()) {
				return;
			}
			Thread.sleep(50);
		}
		fail(what);
	}

	@Test
	public void arcadeGameRunsCarriersDropBlocksAndThePlayerMoves() throws Exception
	{
		final Phone phone = arcade();
		assertEquals(2, phone.field("gamePhase"));
		assertEquals(2, phone.field("difficulty"));
		final int[][] carriers = (int[][]) phone.field("carriers");
		final int x = carriers[0][0];
		waitUntil("the carriers move", () -> carriers[0][0] != x);
		final int column = player(phone)[1];
		int next = column == 0 ? 1 : column - 1;
		int[][] grid = (int[][]) phone.field("grid");
		// A key pressed while the player is still stepping or falling is dropped, so it is pressed
		// again as a player would.
		for (int n = 0; n < 5 && player(phone)[1] == column; n++) {
			// The column the player steps to is emptied from the row below the player's feet up, so
			// a stack of blocks, or one the carriers dropped since that is still falling, cannot
			// stop the step.
			for (int row = Math.max(0, player(phone)[2] - 1); row < grid[next].length; row++) {
				if (grid[next][row] != -1) {
					((int[][]) phone.field("objects"))[grid[next][row]][0] = 0;
					grid[next][row] = -1;
				}
			}
			phone.press(column == 0 ? Phone.RIGHT : Phone.LEFT);
			Thread.sleep(500);
		}
		assertTrue(player(phone)[1] != column);
	}

	// The player loses the last life; the summary shows.
	static Form lose(final Phone phone) throws Exception
	{
		actor(phone)[2] = 1;
		player(phone)[7] = 1;
		player(phone)[0] = 27;
		waitUntil("the game ends", () -> phone.field("gamePhase").equals(3));
		phone.press('5');
		return (Form) phone.waitFor(79);
	}

	// Losing the last life ends the game: the summary shows the score, which becomes the best
	// score in record 2 and unlocks the extras its thresholds reach; the finished game cannot be
	// continued.
	@Test
	public void gameOverKeepsTheBestScoreAndUnlocksExtras() throws Exception
	{
		final Phone phone = arcade();
		actor(phone)[3] = 1234;
		Form summary = lose(phone);
		assertEquals("1234", ((StringItem) summary.get(0)).getText());
		assertEquals(1234, phone.field("bestScore"));
		assertArrayEquals(new boolean[] {true, false, true, false, false}, phone.game.unlockedExtras);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor(4);

		Phone again = Phone.atMenu();
		assertEquals(1234, again.field("bestScore"));
		assertArrayEquals(new boolean[] {true, false, true, false, false}, again.game.unlockedExtras);
		again.choose(0);
		again.waitFor(49);
		again.choose(2);
		again.waitFor(64);
	}

	// From the pause screen: leave the game saved, then Play, Arcade, Continue: the game screen runs.
	static void leaveAndContinue(Phone phone) throws Exception
	{
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor(4);
		phone.choose(0);
		phone.waitFor(49);
		phone.choose(2);
		phone.waitFor(65);
		phone.choose(0);
		phone.waitFor(11);
	}

	// '#' pauses and unpauses; the red key and the right soft key show the pause screen, whose
	// back command resumes and whose confirm leaves the game saved, so Play offers to continue it.
	@Test
	public void pauseResumeLeaveAndContinue() throws Exception
	{
		Phone phone = arcade();
		phone.press('#');
		assertTrue(phone.game.paused);
		phone.press('#');
		assertFalse(phone.game.paused);
		phone.press(Phone.RED);
		phone.waitFor(12);
		int[] cell = {player(phone)[1], player(phone)[2]};
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(11);
		assertArrayEquals(cell, new int[] {player(phone)[1], player(phone)[2]});
		assertFalse(phone.game.paused);
		assertEquals(2, phone.field("gamePhase"));
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor(12);
		actor(phone)[3] = 77;
		cell = new int[] {player(phone)[1], player(phone)[2]};
		leaveAndContinue(phone);
		// The restored game goes on at once, so a group may already have scored.
		assertTrue(actor(phone)[3] >= 77);
		assertArrayEquals(cell, new int[] {player(phone)[1], player(phone)[2]});
	}

	// A continued game that ends deletes the saved game, so the next arcade game starts new.
	@Test
	public void aNewGameAfterAContinuedGameEnds() throws Exception
	{
		Phone phone = arcade();
		phone.press(Phone.RED);
		phone.waitFor(12);
		leaveAndContinue(phone);
		lose(phone);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor(4);
		arcade(phone);
		assertEquals(2, phone.field("gamePhase"));
		assertFalse(phone.game.paused);
		// The players' two block items are all the new game draws on their layer.
		int layer = ((int[]) phone.field("layerIds"))[0], items = 0;
		for (DrawItem item : ((SpriteRenderer) phone.field("renderer")).activeItems) {
			items += item != null && item.layer == layer ? 1 : 0;
		}
		assertEquals(2, items);
	}

	static int pixel(javax.microedition.lcdui.Image image, int x, int y)
	{
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0];
	}

	// An image of the root pack, read by the game's own pack reader.
	static javax.microedition.lcdui.Image packImage(Phone phone, int entry) throws Exception
	{
		byte[] data = (byte[]) StackAttack4.class.getDeclaredMethod("readPackEntry", String.class, String.class,
				int.class).invoke(phone.game, "/", "i.p", entry);
		return javax.microedition.lcdui.Image.createImage(data, 0, data.length);
	}

	// With a time goal the HUD shows the time left in the timer digits at (35, 25).
	@Test
	public void theTimerShowsForATimeGoal() throws Exception
	{
		Phone phone = arcade();
		int digitZero = pixel(packImage(phone, 9), 1, 1);
		javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(132, 176);
		phone.game.canvas.paint(screen.getGraphics());
		assertTrue(pixel(screen, 36, 26) != digitZero);
		phone.game.goalTarget = 300000L;
		phone.game.goalType = 6;
		Thread.sleep(300);
		phone.game.canvas.paint(screen.getGraphics());
		assertEquals(digitZero, pixel(screen, 36, 26));
	}
}
