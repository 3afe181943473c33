/*
 * Drives the game from its main menu through the Phone helper and checks what the reached screens
 * show: two looked-up texts and a version string, an exit confirmation whose left soft key returns
 * to the menu and whose right soft key ends the MIDlet, and English menu texts under a locale with
 * no language file. Each step waits for a screen id before the next key, so no key lands on the
 * screen it left.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{
	/**
	 * Joins each StringItem's label and text as one "label text" line and skips other items, so a
	 * test can look for a line by substring; a null label appears as "null".
	 */
	static String text(Form form)
	{
		StringBuffer all = new StringBuffer();
		for (int n = 0; n < form.size(); n++) {
			if (form.get(n) instanceof StringItem) {
				all.append(form.get(n).getLabel()).append(' ').append(((StringItem) form.get(n)).getText()).append('\n');
			}
		}
		return all.toString();
	}

	@Test
	public void helpItsKeyPageAndAboutShowTheirTexts() throws Exception
	{
		Phone phone = Phone.atMenu();
		phone.choose(5);
		phone.waitFor(7);
		phone.choose(0);
		assertTrue(text((Form) phone.waitFor(43)).indexOf(StackAttack4.getText(66)) >= 0);
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(7);
		phone.choose(3);
		String keys = text((Form) phone.waitFor(46));
		// The whole text is the failure message, so a miss shows what the form did hold.
		assertTrue(keys, keys.indexOf(StackAttack4.getText(100) + " : " + StackAttack4.getText(1)) >= 0);
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(7);
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(4);
		phone.choose(6);
		String about = text((Form) phone.waitFor(8));
		assertTrue(about, about.indexOf("1.0.0") >= 0);
	}

	@Test
	public void exitAsksThenEndsTheMidlet() throws Exception
	{
		Phone phone = Phone.atMenu();
		phone.choose(7);
		phone.waitFor(91);
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(4);
		phone.choose(7);
		phone.waitFor(91);
		phone.press(Phone.RIGHT_SOFT);
		// No screen id marks the MIDlet's end, so the test gives the emulator half a second to
		// leave it.
		Thread.sleep(500);
		assertNotSame(phone.game, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void aLocaleWithoutLanguageFileFallsBackToEnglish() throws Exception
	{
		Phone phone = Phone.start("locale-xx/device.xml");
		assertEquals("xx", System.getProperty("microedition.locale"));
		phone.press('5');
		// The device file sets the locale "xx", yet the first menu entry reads in English.
		assertEquals("Play", ((List) phone.waitFor(4)).getString(0));
	}
}
