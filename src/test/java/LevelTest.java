import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import org.junit.Test;

public class LevelTest
{
	// Play -> Level mode -> OK -> the theme's Select: the list of unlocked levels.
	static List levelList(Phone phone) throws Exception
	{
		phone.choose(0);
		phone.waitFor(49);
		phone.choose(0);
		phone.waitFor(78);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor(64);
		phone.press(Phone.RIGHT_SOFT);
		return (List) phone.waitFor(50);
	}

	static String text(Form form, int item)
	{
		return ((StringItem) form.get(item)).getText();
	}

	// Level 1: walking right pushes the lone block twice, next to two of its colour, and the group
	// vanishes. That is the level's goal: the results, then the completion text, and level 2 is
	// listed, also after a restart.
	@Test
	public void levelOnePlayedToItsGoalUnlocksLevelTwo() throws Exception
	{
		Phone.started = false;
		Phone phone = Phone.atMenu();
		assertEquals(1, levelList(phone).size());
		phone.choose(0);
		assertEquals(StackAttack4.getText(200), text((Form) phone.waitFor(62), 0));
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor(11);
		// A key pressed while the player is still stepping is dropped, so it is pressed again.
		for (int n = 0; n < 10 && ((Integer) phone.field("gamePhase")).intValue() != 3; n++) {
			phone.press(Phone.RIGHT);
		}
		phone.waitFor(79);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(StackAttack4.getText(154), text((Form) phone.waitFor(83), 0));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, ((List) phone.waitFor(50)).size());

		assertEquals(2, levelList(Phone.atMenu()).size());
	}

	// Quitting a level from its pause screen ends it as failed, and no level is unlocked. The
	// level's goal kind goes with it: the next results screen, an arcade game's, leads back to the
	// main menu, not to a level's result.
	@Test
	public void quittingALevelShowsItFailed() throws Exception
	{
		Phone phone = Phone.atMenu();
		int unlocked = levelList(phone).size();
		phone.choose(0);
		phone.waitFor(62);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor(11);
		phone.press(Phone.RED);
		phone.waitFor(12);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(StackAttack4.getText(153), text((Form) phone.waitFor(83), 0));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(unlocked, ((List) phone.waitFor(50)).size());
		phone.game.handleCommand(53, false);
		phone.waitFor(4);
	}

	// From level 5 on, the goal screen adds the goal the pack holds: a label with the target, the
	// time to survive in minutes and seconds, or the label alone.
	@Test
	public void laterLevelsShowTheGoalFromThePack() throws Exception
	{
		Phone phone = Phone.atMenu();
		phone.game.unlockedLevels = 14;
		assertEquals(14, levelList(phone).size());
		String[] goals = {StackAttack4.getText(120), StackAttack4.getText(119) + ": 90",
				StackAttack4.getText(121) + ": 00:40"};
		for (int n = 0; n < goals.length; n++) {
			phone.choose(4 + n);
			Form form = (Form) phone.waitFor(62);
			assertEquals(StackAttack4.getText(116) + " " + (5 + n), form.getTitle());
			assertEquals(StackAttack4.getText(122), text(form, 0));
			assertEquals(goals[n], text(form, 1));
			phone.press(Phone.LEFT_SOFT);
			phone.waitFor(50);
		}
	}

	// Each of the 14 levels loads whole: the header as readHeader gives it, a goal kind the level's
	// screen can name (kind 1 only on levels 1 to 4, which have their own texts), at most 12
	// carriers, a hero of the three, the player at its cell and every listed object in its own.
	@Test
	public void everyLevelOfThePackLoadsWhole() throws Exception
	{
		StackAttack4 game = Phone.atMenu().game;
		for (int level = 0; level < 14; level++) {
			game.initBoard();
			game.resetState();
			assertEquals(1, game.loadLevel("/m.p", level, true));
			int[] header = game.readHeader("/m.p", level);
			assertArrayEquals(new int[] {game.goalType, (int) game.goalTarget, game.actorData[0][1], -1}, header);
			assertTrue(game.goalType >= (level < 4 ? 1 : 2) && game.goalType <= 6);
			assertTrue(game.difficulty >= 0 && game.difficulty <= 12);
			assertTrue(game.actorData[0][1] >= 0 && game.actorData[0][1] <= 2);
			int player = game.actorData[0][0];
			assertEquals(1, game.objects[player][0]);
			assertEquals(player, game.grid[game.objects[player][1]][game.objects[player][2]]);
			int used = 0;
			for (int n = 0; n < game.objects.length; n++) {
				if (game.objects[n][0] != 0) {
					used++;
					assertEquals(n, game.grid[game.objects[n][1]][game.objects[n][2]]);
				}
			}
			java.io.InputStream pack = game.openResource("/m.p");
			assertEquals(1 + game.readEntry(pack, level)[15], used);
		}
		assertEquals(0, game.loadLevel("/m.p", 14, true));
	}

	// checkGoal compares each goal kind's counter with the target and ends the round when it is
	// met, as won. Kind 1 also ends it, as failed, when no extra life (type 18) is left to take.
	@Test
	public void eachGoalKindIsMetByItsCounter() throws Exception
	{
		Phone phone = Phone.atMenu();
		StackAttack4 game = phone.game;
		game.initBoard();
		game.resetState();
		game.objects[0][0] = 18;
		int[][] counters = {game.actorData[0], game.statistics[0], game.statistics[0], game.actorData[0]};
		int[] columns = {2, 5, 1, 3};
		for (int kind = 1; kind <= 6; kind++) {
			game.goalType = kind;
			game.goalTarget = 3;
			for (int count = 2; count <= 3; count++) {
				if (kind <= 4) {
					counters[kind - 1][columns[kind - 1]] = count;
				} else if (kind == 5) {
					game.objects[0][0] = count == 2 ? 3 : 2;
				} else {
					game.elapsedMs = count;
				}
				game.setGamePhase(2);
				game.checkGoal();
				assertEquals("kind " + kind + " at " + count, count == 3, game.goalReached);
				assertEquals(count == 3 ? 3 : 2, ((Integer) phone.field("gamePhase")).intValue());
			}
		}
		game.goalType = 1;
		game.actorData[0][2] = 1;
		game.setGamePhase(2);
		game.checkGoal();
		assertFalse(game.goalReached);
		assertEquals(3, ((Integer) phone.field("gamePhase")).intValue());
	}

	// A level entry that ends early loads nothing after the fault, and one with a second player
	// stops after placing the first (the game has no grid for a second). readHeader gives a
	// one-element array for the short entry.
	@Test
	public void aMalformedLevelStopsLoadingAtItsFault() throws Exception
	{
		java.io.File dir = new java.io.File(LevelTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(dir, "bad.p"));
		out.write(new byte[] {0, 2, 0, 5, 0, 19,
				0, -1, 4, 50, 0,
				0, 0, 4, 50, 0, 0, 0, 0, 1, 3, 0, 0, 4, 0, 0, 1, 5, 0, 4});
		out.close();
		StackAttack4 game = Phone.atMenu().game;
		game.initBoard();
		game.resetState();
		assertEquals(0, game.loadLevel("/bad.p", 0, true));
		assertEquals(4, game.goalType);
		assertEquals(1, game.readHeader("/bad.p", 0).length);

		game.initBoard();
		game.resetState();
		assertEquals(0, game.loadLevel("/bad.p", 1, true));
		assertEquals(0, game.grid[3][0]);
		assertEquals(1, game.objects[0][0]);
		assertEquals(-1, game.grid[5][0]);
	}
}
