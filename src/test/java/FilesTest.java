import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import org.junit.Before;
import org.junit.Test;

// The phone's files: screenshots, the best score picture, the gallery and the saved extras, in the
// folder that stands for the phone's file system.
public class FilesTest
{
	static final File PHONE = new File(System.getProperty("phone.filesystem"));
	static final File ALBUM = new File(PHONE, "0:/Pictures/SuperStackAttack");

	// Each test starts with no records and nothing in the phone's file system, which the tests
	// keep among the records.
	@Before
	public void newPhone()
	{
		Phone.started = false;
	}

	// Opens the emulator's menu of the commands that have no soft key and chooses one.
	static void command(Phone phone, String label) throws Exception
	{
		phone.press(Phone.LEFT_SOFT);
		List menu = (List) phone.current();
		for (int n = 0; n < menu.size(); n++) {
			if (menu.getString(n).equals(label)) {
				phone.choose(n);
				return;
			}
		}
		fail("no command " + label);
	}

	static void picture(String name) throws Exception
	{
		ALBUM.mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(ALBUM, name));
	}

	static String title(Phone phone)
	{
		return phone.current().getTitle();
	}

	static String gallery(int n, int of)
	{
		return StackAttack4.getText(158) + " " + n + " / " + of;
	}

	// The first screenshot makes the album folder; its name tells the date and time.
	@Test
	public void starDuringPlaySavesAScreenshotAndShowsTheNotice() throws Exception
	{
		final Phone phone = PlayTest.arcade();
		assertFalse(ALBUM.exists());
		phone.press('*');
		assertTrue(phone.game.captureRequested);
		File[] shots = ALBUM.listFiles();
		assertEquals(1, shots.length);
		assertTrue(shots[0].getName(), shots[0].getName().matches("SuperStackAttack_\\w{3}_\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.jpg"));
		BufferedImage shot = ImageIO.read(shots[0]);
		assertEquals("132x176", shot.getWidth() + "x" + shot.getHeight());
		PlayTest.waitUntil("the notice is shown to its end", () -> !phone.game.captureRequested);
	}

	// The game over saves the screen as the best score's picture; the reset writes a best score of
	// 0 to record 2, which a restart reads.
	@Test
	public void aNewBestScoreSavesThePictureThatTheHighScoreScreenShowsAndResets() throws Exception
	{
		final Phone phone = PlayTest.arcade();
		PlayTest.actor(phone)[3] = 1200;
		PlayTest.actor(phone)[2] = 1;
		PlayTest.player(phone)[7] = 1;
		PlayTest.player(phone)[0] = 27;
		PlayTest.waitUntil("the game ends", () -> phone.field("gamePhase").equals(3));
		PlayTest.waitUntil("the picture is saved", () -> new File(ALBUM, "SuperStackAttack_1200.jpg").exists());
		phone.press('5');
		phone.waitFor(79);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor(4);
		phone.choose(1);
		Form best = (Form) phone.waitFor(5);
		assertEquals("1200", ((StringItem) best.get(1)).getText());
		assertEquals(132, ((ImageItem) best.get(2)).getImage().getWidth());

		command(phone, StackAttack4.getText(39));
		phone.waitFor(10);
		phone.press(Phone.RIGHT_SOFT);
		best = (Form) phone.waitFor(5);
		assertEquals("0", ((StringItem) best.get(1)).getText());
		assertEquals(2, best.size());
		assertEquals(0, Phone.atMenu().field("bestScore"));
	}

	// Next and the left and right keys step through the .jpg files of the album, round; delete
	// removes the picture shown.
	@Test
	public void theGalleryStepsThroughThePicturesAndDeletesOne() throws Exception
	{
		Phone phone = Phone.atMenu();
		picture("a.jpg");
		picture("b.jpg");
		picture("c.jpg");
		new File(ALBUM, "notes.txt").createNewFile();
		phone.choose(3);
		phone.waitFor(41);
		Set shown = new HashSet();
		for (int n = 1; n <= 3; n++) {
			assertEquals(gallery(n, 3), title(phone));
			assertEquals(40, ((ImageItem) ((Form) phone.current()).get(0)).getImage().getWidth());
			shown.add(((Vector) phone.field("fileList")).elementAt(phone.game.fileIndex));
			phone.press(n == 1 ? Phone.RIGHT_SOFT : Phone.RIGHT);
		}
		assertEquals(3, shown.size());
		assertEquals(gallery(1, 3), title(phone));
		phone.press(Phone.LEFT);
		assertEquals(gallery(3, 3), title(phone));

		String last = (String) ((Vector) phone.field("fileList")).elementAt(2);
		command(phone, StackAttack4.getText(39));
		phone.waitFor(68);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor(41);
		assertEquals(gallery(2, 2), title(phone));
		assertFalse(new File(ALBUM, last).exists());
		assertEquals(3, ALBUM.list().length);
	}

	// With no album folder the gallery shows 0 of 0 and the stepping keys leave it so; a
	// picture saved later is shown as the first of one.
	@Test
	public void theGalleryWithoutPicturesSaysSo() throws Exception
	{
		Phone phone = Phone.atMenu();
		phone.choose(3);
		phone.waitFor(41);
		assertEquals(gallery(0, 0) + " ", title(phone));
		assertEquals(0, ((Form) phone.current()).size());
		phone.press(Phone.RIGHT);
		phone.press(Phone.LEFT);
		phone.press(Phone.RIGHT);
		assertEquals(gallery(0, 0) + " ", title(phone));
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(4);

		picture("a.jpg");
		phone.choose(3);
		phone.waitFor(41);
		assertEquals(gallery(1, 1), title(phone));
		assertTrue(((Form) phone.current()).get(0) instanceof ImageItem);
	}

	// Deleting the first picture shows the last; deleting the only one leaves an empty gallery
	// whose next picture is again the first of one.
	@Test
	public void deletingWrapsToTheLastPictureAndTheLastDeleteEmptiesTheGallery() throws Exception
	{
		Phone phone = Phone.atMenu();
		picture("a.jpg");
		picture("b.jpg");
		picture("c.jpg");
		phone.choose(3);
		phone.waitFor(41);
		Object last = ((Vector) phone.field("fileList")).elementAt(2);
		String[] titles = {gallery(2, 2), gallery(1, 1), gallery(0, 0) + " "};
		for (int n = 0; n < titles.length; n++) {
			command(phone, StackAttack4.getText(39));
			phone.waitFor(68);
			phone.press(Phone.RIGHT_SOFT);
			phone.waitFor(41);
			assertEquals(titles[n], title(phone));
			if (n == 0) {
				assertEquals(last, ((Vector) phone.field("fileList")).elementAt(phone.game.fileIndex));
			}
		}
		assertEquals(0, ALBUM.list().length);
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(4);
		picture("d.jpg");
		phone.choose(3);
		phone.waitFor(41);
		assertEquals(gallery(1, 1), title(phone));
	}

	// The first save copies each unlocked extra into its phone folder, making the MMS folder; a
	// second save leaves the file there alone.
	@Test
	public void unlockedExtrasAreSavedIntoTheirFoldersOnce() throws Exception
	{
		Phone phone = Phone.atMenu();
		java.util.Arrays.fill(phone.game.unlockedExtras, true);
		String[][] extras = {{"0:/Pictures/SuperStackAttackSplash.jpg", "/s.jpg"},
				{"0:/Sounds/SuperStackAttackTheme.mid", "/s/0.mid"}, {"0:/Pictures/MMS/SuperStackAttackMMS.gif", "/m.gif"}};
		phone.choose(2);
		phone.waitFor(39);
		for (int n = 0; n < extras.length; n++) {
			phone.choose(2 + n);
			phone.waitFor(53);
			phone.press(Phone.RIGHT_SOFT);
			phone.waitFor(39);
			byte[] resource = Files.readAllBytes(new File(StackAttack4.class.getResource(extras[n][1]).toURI()).toPath());
			assertArrayEquals(extras[n][0], resource, Files.readAllBytes(new File(PHONE, extras[n][0]).toPath()));
		}
		File theme = new File(PHONE, extras[1][0]);
		Files.write(theme.toPath(), new byte[] {1, 2, 3});
		phone.choose(3);
		phone.waitFor(53);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor(39);
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(theme.toPath()));
	}

	// A best score whose picture is gone shows the text for a missing picture in its place.
	@Test
	public void aBestScoreWithoutItsPictureSaysSo() throws Exception
	{
		Phone phone = Phone.atMenu();
		phone.game.bestScore = 500;
		phone.choose(1);
		Form best = (Form) phone.waitFor(5);
		assertEquals("500", ((StringItem) best.get(1)).getText());
		assertEquals(StackAttack4.getText(19), ((StringItem) best.get(3)).getText());
	}
}
