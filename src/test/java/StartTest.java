import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import org.junit.Test;

public class StartTest
{
	// The emulator loads the joined MIDlet class and shows the first splash screen; the second
	// passes by time to the third, and a key passes it to the main menu.
	@Test
	public void splashScreensPassByTimeOrKeyToTheMainMenu() throws Exception
	{
		Phone phone = Phone.start();
		assertTrue(phone.waitFor(1) instanceof GameLoopCanvas);
		phone.waitFor(2);
		phone.press('7');
		List menu = (List) phone.waitFor(4);
		assertEquals(StackAttack4.getText(175), menu.getString(0));
	}

	@Test
	public void everyMainMenuEntryOpensItsScreenAndBackReturns() throws Exception
	{
		Phone phone = Phone.atMenu();
		int[] screens = {49, 5, 39, 41, 6, 7, 8, 91};
		for (int entry = 0; entry < screens.length; entry++) {
			phone.choose(entry);
			phone.waitFor(screens[entry]);
			phone.press(Phone.LEFT_SOFT);
			phone.waitFor(4);
		}
	}
}
