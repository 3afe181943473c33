import java.util.Enumeration;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

// Runs the game the way the start command does, in MicroEmulator on the Siemens device stand-in,
// headless and with record stores in files under the test's home folder, so a restart keeps them.
class Phone
{
	static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62,
			SELECT = -26, RED = -12;

	StackAttack4 game;
	static boolean started;

	static Phone start()
	{
		return start("phone/device.xml");
	}

	// The first start in a test run begins with no record stores; later ones are restarts.
	static Phone start(String device)
	{
		if (!started) {
			delete(new java.io.File(System.getProperty("user.home"), ".microemulator"));
			started = true;
		}
		Headless.main(new String[] {"--rms", "file", "--device", device, "--appclassloader", "system",
				"--propertiesjad", "StackAttack4.jad", "StackAttack4"});
		Phone phone = new Phone();
		phone.game = (StackAttack4) MIDletBridge.getCurrentMIDlet();
		return phone;
	}

	static void delete(java.io.File file)
	{
		java.io.File[] files = file.listFiles();
		for (int n = 0; files != null && n < files.length; n++) {
			delete(files[n]);
		}
		file.delete();
	}

	// Starts the game and passes the splash screens with a key, to the main menu.
	static Phone atMenu() throws InterruptedException
	{
		Phone phone = start();
		phone.waitFor(1);
		phone.press('5');
		phone.waitFor(4);
		return phone;
	}

	Displayable current()
	{
		return Display.getDisplay(game).getCurrent();
	}

	// Holds the phone's key with this key code down for a moment, as the emulator's keyboard does.
	void press(int keyCode) throws InterruptedException
	{
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
			J2SEButton button = (J2SEButton) e.nextElement();
			if (button.getKeyCode() == keyCode) {
				input.buttonPressed(button, '\0');
				Thread.sleep(300);
				input.buttonReleased(button, '\0');
				Thread.sleep(100);
				return;
			}
		}
		throw new AssertionError("no key " + keyCode);
	}

	// Moves the current list's cursor to the entry and selects it.
	void choose(int entry) throws InterruptedException
	{
		List list = (List) current();
		for (int n = list.getSelectedIndex(); n < entry; n++) {
			press(DOWN);
		}
		for (int n = list.getSelectedIndex(); n > entry; n--) {
			press(UP);
		}
		press(SELECT);
	}

	// Waits until the screen of the given id is current, or fails after ten seconds.
	Displayable waitFor(int screenId) throws InterruptedException
	{
		for (int n = 0; n < 200; n++) {
			if (screen() == screenId && current() != null) {
				Thread.sleep(100);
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

	// Types the text on the computer's keyboard into the focused text field, as the emulator's window
	// does: each character goes with the phone key of its code or, outside the number mode, with the
	// key that carries it; with neither it is lost, so a '+' is lost in a phone number.
	void type(String text) throws InterruptedException
	{
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (int n = 0; n < text.length(); n++) {
			char c = text.charAt(n);
			J2SEButton key = null;
			for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); key == null && e.hasMoreElements();) {
				J2SEButton button = (J2SEButton) e.nextElement();
				if (button.getKeyCode() == c
						|| input.getInputMode() != J2SEInputMethod.INPUT_123 && button.isChar(c, input.getInputMode())) {
					key = button;
				}
			}
			input.buttonPressed(key, c);
			input.buttonReleased(key, c);
			Thread.sleep(50);
		}
	}
}
