import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the game the way the start command does, in MicroEmulator on the Siemens device stand-in,
// headless and with record stores in files under the test's home folder, so a restart keeps them.
class Phone
{
	StackAttack4 game;

	static Phone start()
	{
		Headless.main(new String[] {"--rms", "file", "--device", "phone/device.xml", "--appclassloader", "system",
				"--propertiesjad", "StackAttack4.jad", "StackAttack4"});
		Phone phone = new Phone();
		phone.game = (StackAttack4) MIDletBridge.getCurrentMIDlet();
		return phone;
	}

	Displayable current()
	{
		return Display.getDisplay(game).getCurrent();
	}

	void press(int keyCode)
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
	}

	// Waits until the screen of the given id is current, or fails after five seconds.
	Displayable waitFor(final int screenId) throws InterruptedException
	{
		for (int n = 0; n < 100; n++) {
			if (screen() == screenId && current() != null) {
				return current();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("screen " + screenId + " not shown, now " + screen());
	}

	int screen()
	{
		return ((Integer) field("screenId")).intValue();
	}

	// Reads a private field of the game, as the tests have no other view of its state.
	Object field(String name)
	{
		try {
			java.lang.reflect.Field field = StackAttack4.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(game);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
