/*
 * Checks the options list opened from main menu entry 4: the sound and backlight toggles swap
 * their icons, the backlight toggle turns the light off, and the volume gauge sets settings[1].
 * After a restart, all four setting bytes, the light and the icons must be as they were left.
 * Icons are compared by their top-left pixel against the pack images, and the light's state is
 * read by reflection.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import org.junit.Test;

public class OptionsTest
{
	/**
	 * Entry positions in the options list.
	 */
	static final int SOUND = 0, VOLUME = 1, BACKLIGHT = 2;

	// The colour of an icon's top left pixel tells the on icon (pack entry 1) from the off icon.
	static int icon(Phone phone, boolean on) throws Exception
	{
		return PlayTest.pixel(PlayTest.packImage(phone, on ? 1 : 0), 0, 0);
	}

	static void assertIcon(Phone phone, int entry, boolean on) throws Exception
	{
		Image image = ((List) phone.current()).getImage(entry);
		assertNotNull("icon lost", image);
		assertEquals(icon(phone, on), PlayTest.pixel(image, 0, 0));
	}

	static boolean lightOn() throws Exception
	{
		java.lang.reflect.Field on = com.siemens.mp.game.Light.class.getDeclaredField("on");
		on.setAccessible(true);
		// The field is static, so no instance is passed.
		return on.getBoolean(null);
	}

	@Test
	public void togglesSwapTheirIconsAndAllSettingsSurviveARestart() throws Exception
	{
		Phone phone = Phone.atMenu();
		phone.choose(4);
		phone.waitFor(6);
		assertIcon(phone, SOUND, true);
		phone.choose(SOUND);
		assertIcon(phone, SOUND, false);
		phone.choose(SOUND);
		assertIcon(phone, SOUND, true);
		phone.choose(SOUND);
		assertIcon(phone, SOUND, false);
		// Turning sound off stores 0 in settings[1].
		assertEquals(0, StackAttack4.settings[1]);

		assertIcon(phone, BACKLIGHT, true);
		phone.choose(BACKLIGHT);
		assertIcon(phone, BACKLIGHT, false);
		assertFalse(lightOn());

		phone.choose(VOLUME);
		// The volume gauge is item 1 of the form shown after choosing the volume entry.
		Gauge gauge = (Gauge) ((javax.microedition.lcdui.Form) phone.waitFor(47)).get(1);
		phone.press(Phone.RIGHT);
		phone.press(Phone.RIGHT);
		phone.press(Phone.RIGHT);
		assertEquals(3, gauge.getValue());
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor(6);
		// Each gauge step is worth 10 in settings[1]: 3 steps give 30.
		assertEquals(30, StackAttack4.settings[1]);
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(4);

		phone = Phone.atMenu();
		// The restart reads back what was stored; settings[1] is 30 again after the volume change
		// overrode the sound toggle.
		assertArrayEquals(new byte[] {20, 30, 0, 1}, StackAttack4.settings);
		assertFalse(lightOn());
		phone.choose(4);
		phone.waitFor(6);
		assertIcon(phone, SOUND, true);
		assertIcon(phone, BACKLIGHT, false);
	}
}
