import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import hs.HighScoreServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoreTest
{
	static HighScoreServer server;

	// The game talks to the stand-in server on this machine, never to the fixed address.
	@BeforeClass
	public static void startServer() throws Exception
	{
		server = new HighScoreServer(0);
		System.setProperty("highscore.server", "127.0.0.1:" + server.getPort());
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	// Points the game at a server that was started and stopped again.
	static String stopServerAt() throws Exception
	{
		HighScoreServer stopped = new HighScoreServer(0);
		String address = "127.0.0.1:" + stopped.getPort();
		stopped.stop();
		return System.setProperty("highscore.server", address);
	}

	static void store(Phone phone, int id, byte[] data) throws Exception
	{
		java.lang.reflect.Method write = StackAttack4.class.getDeclaredMethod("writeByteStorage", byte[].class, int.class);
		write.setAccessible(true);
		write.invoke(phone.game, data, id);
	}

	// Another phone takes the nickname.
	static void registerElsewhere(String nick) throws Exception
	{
		String hex = "";
		for (int n = 0; n < nick.length(); n++) {
			hex += String.format("%04x", (int) nick.charAt(n));
		}
		new java.net.URL("http://127.0.0.1:" + server.getPort() + "/hs/user.asp?imei=350000000000002&nick=" + hex
				+ "&appid=05969D8D&mcc=262&mnc=01").openStream().close();
	}

	// From the main menu through the best score screen and its send command to the nickname form.
	static TextField nickname(Phone phone) throws Exception
	{
		phone.choose(1);
		phone.waitFor(5);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor(40);
		phone.choose(0);
		return (TextField) ((Form) phone.waitFor(800)).get(1);
	}

	@Test
	public void theBestScoreIsSentUnderTheNicknameKeptForNextTimeAndShownAmongTheBest() throws Exception
	{
		Phone phone = Phone.atMenu();
		store(phone, 2, new byte[] {(byte) 0xD2, 4, 0, 0});
		store(phone, 80, new byte[1]);
		nickname(phone);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals("an empty nickname is not sent", 800, phone.screen());
		phone.type("Ann");
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor(801);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor(802);
		phone.press(Phone.RIGHT_SOFT);
		String table = MenuTest.text((Form) phone.waitFor(803));
		assertTrue(table, table.indexOf(StackAttack4.getText(130) + " Ann\n" + StackAttack4.getText(157) + " 1234\n") >= 0);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor(5);
		assertEquals("Ann", nickname(Phone.atMenu()).getString());
	}

	@Test
	public void aNicknameAnotherPhoneHoldsIsAnsweredWithAnAlternative() throws Exception
	{
		registerElsewhere("Bob");
		Phone phone = Phone.atMenu();
		store(phone, 80, new byte[1]);
		nickname(phone);
		phone.type("Bob");
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor(805);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals("Bob1", ((TextField) ((Form) phone.waitFor(800)).get(1)).getString());
	}

	// The server stopped before the nickname is registered, or after it and before the score is
	// sent: either way the failure shows and the game goes on.
	@Test
	public void withTheServerStoppedSendingFailsAndTheGameGoesOn() throws Exception
	{
		String running = stopServerAt();
		try {
			Phone phone = Phone.atMenu();
			store(phone, 80, new byte[1]);
			nickname(phone);
			phone.type("Cy");
			phone.press(Phone.RIGHT_SOFT);
			phone.waitFor(804);
			phone.press(Phone.RIGHT_SOFT);
			phone.waitFor(5);
			phone.press(Phone.LEFT_SOFT);
			phone.waitFor(4);

			System.setProperty("highscore.server", running);
			nickname(phone).setString("Fay");
			phone.press(Phone.RIGHT_SOFT);
			phone.waitFor(801);
			stopServerAt();
			phone.press(Phone.RIGHT_SOFT);
			phone.waitFor(804);
			phone.press(Phone.RIGHT_SOFT);
			phone.waitFor(5);
		} finally {
			System.setProperty("highscore.server", running);
		}
	}

	// A free nickname or the phone's own registers (0); one another phone holds gives 1 and the
	// server's alternative as the nickname; no answer gives -2, an answer with neither outcome -1.
	@Test
	public void registrationOutcomes() throws Exception
	{
		NickClient client = StackAttack4.getClient(Phone.start().game);
		client.setNick("Dan");
		assertEquals(0, client.register());
		assertEquals(0, client.register());
		registerElsewhere("Eve");
		client.setNick("Eve");
		assertEquals(1, client.register());
		assertEquals("Eve1", client.getNick());
		String running = stopServerAt();
		try {
			client.setNick("Dan");
			assertEquals(-2, client.register());
			HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			other.createContext("/", exchange -> {
				byte[] answer = "database error".getBytes();
				exchange.sendResponseHeaders(200, answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			});
			other.start();
			System.setProperty("highscore.server", "127.0.0.1:" + other.getAddress().getPort());
			client.setNick("Dan");
			assertEquals(-1, client.register());
			other.stop(0);
		} finally {
			System.setProperty("highscore.server", running);
		}
	}

	static String entry(String nick, int score)
	{
		String hex = "";
		for (int n = 0; n < 12; n++) {
			hex += String.format("%04x", (int) (n < nick.length() ? nick.charAt(n) : ' '));
		}
		return hex + String.format("%08x", score);
	}

	// The answer holds the own score, then nickname and score of each of the best; one to three
	// entries are filled up to four with empty ones.
	@Test
	public void theTableShowsOneToFourEntries() throws Exception
	{
		NickClient client = StackAttack4.getClient(Phone.start().game);
		String[] nicks = {"Ann", "Bob", "Cy", "Dan"};
		String answer = "00" + "000004d2";
		for (int entries = 1; entries <= 4; entries++) {
			answer += entry(nicks[entries - 1], 5000 - entries * 1000);
			String table = StackAttack4.getText(209) + " 1234\n\n" + StackAttack4.getText(195) + "\n\n";
			for (int n = 0; n < 4; n++) {
				table += StackAttack4.getText(130) + " " + (n < entries ? nicks[n] : "") + "\n"
						+ StackAttack4.getText(157) + " " + (n < entries ? 4000 - n * 1000 : 0) + "\n\n";
			}
			assertEquals(table, client.buildResultText(answer));
		}
	}

	@Test
	public void aShortOrOtherAnswerGivesNoTable() throws Exception
	{
		NickClient client = StackAttack4.getClient(Phone.start().game);
		assertEquals("", client.buildResultText(("00000004d2" + entry("Ann", 1234)).substring(1)));
		assertEquals("", client.buildResultText("registration successful"));
		assertEquals("", client.buildResultText(null));
	}
}
