import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	// The emulator loads the joined MIDlet class and shows the first splash screen.
	@Test
	public void emulatorBuildsAndStartsTheMidlet() throws Exception
	{
		Phone phone = Phone.start();
		assertNotNull(phone.game);
		assertTrue(phone.waitFor(1) instanceof GameLoopCanvas);
	}
}
