/*
 * Drives the best score screen and the extras list to send messages, typing the text and
 * recipients through the emulator keyboard, then reads each delivered message back from the outbox
 * folder and checks its address line, subject, parts and content. The outbox, parts and content
 * helpers also serve MessageSenderTest. atBestScore and extraByMms empty the outbox first, and
 * every step waits for a screen id before the next key, so each test counts only its own messages.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import org.junit.Test;
import org.microemu.cldc.sms.Outbox;

// Sending the best score or an extra by SMS or MMS; the network stand-in delivers each message as
// one file into the outbox.
public class SendScoreTest
{
	/**
	 * Digits only, since Phone.type loses a '+' typed into a number field.
	 */
	static final String NUMBER = "01701234567";

	static String[] outbox() throws IOException
	{
		File[] files = Outbox.folder().listFiles();
		// listFiles gives null when the folder is gone, as after a delete, which yields no
		// messages.
		String[] messages = new String[files == null ? 0 : files.length];
		if (files != null) {
			// Sorted by path, so the index order of the messages stays the same from run to run.
			Arrays.sort(files);
		}
		for (int n = 0; n < messages.length; n++) {
			messages[n] = new String(Files.readAllBytes(files[n].toPath()), "UTF-8");
		}
		return messages;
	}

	// The parts of a multipart message, each its header lines, an empty line and its content.
	static String[] parts(String message)
	{
		// Splitting on CRLF, "--" and the boundary gives the headers before the first part, then
		// each part, then the closing tail; the copy drops the first and last. With two parts, the
		// split gives four pieces and two are returned.
		String[] split = message.split("\r\n--" + java.util.regex.Pattern.quote(Outbox.BOUNDARY));
		return Arrays.copyOfRange(split, 1, split.length - 1);
	}

	static String content(String part)
	{
		// Content starts after the first empty line; a part with none gives everything from index
		// 3, as indexOf returns -1.
		return part.substring(part.indexOf("\r\n\r\n") + 4);
	}

	// The best score screen for a score of 1200 (record 2), after the game left its picture where
	// it saves one, if the phone's file system lets it.
	static Phone atBestScore() throws Exception
	{
		Phone phone = Phone.atMenu();
		Phone.delete(Outbox.folder());
		// writeByteStorage is private, so reflection opens it.
		java.lang.reflect.Method write = StackAttack4.class.getDeclaredMethod("writeByteStorage", byte[].class, int.class);
		write.setAccessible(true);
		// The score is stored low byte first: 0xb0 + 4 × 256 = 1200.
		write.invoke(phone.game, new byte[] {(byte) 0xb0, 4, 0, 0}, 2);
		// No default here: the pictures folder comes from the device's properties.
		String folder = System.getProperty("com.siemens.mp.systemfolder.pictures") + "/SuperStackAttack/";
		StackAttack4.ensureDirectory("file:///" + folder);
		try {
			// Format 2 writes a JPEG, and the name takes backslashes, as the phone's paths do.
			com.siemens.mp.lcdui.Image.writeImageToFile(Image.createImage(132, 176),
					folder.replace('/', '\\') + "SuperStackAttack_1200.jpg", 2);
		} catch (IOException e) {
		}
		phone.choose(1);
		phone.waitFor(5);
		return phone;
	}

	// From the message screen: the text, the phone number (and e-mail address for an MMS), then
	// the confirmation, to the result screen.
	static Form compose(Phone phone, String text, String number, String email) throws InterruptedException
	{
		// The text screen must be up before typing, or the characters would go nowhere.
		phone.waitFor(902);
		phone.type(text);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor(904);
		phone.type(number);
		if (email != null) {
			// Moves the focus from the number field to the e-mail field below it.
			phone.press(Phone.DOWN);
			phone.type(email);
		}
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor(905);
		// The right soft key confirms, and the result screen follows the send.
		phone.press(Phone.RIGHT_SOFT);
		return (Form) phone.waitFor(906);
	}

	static Phone sendMenu(Phone phone, int entry) throws InterruptedException
	{
		// The right soft key opens the send menu; entry 1 sends by SMS and entry 2 by MMS.
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor(40);
		phone.choose(entry);
		return phone;
	}

	@Test
	public void smsDeliversOneTextWithTheScoreLineToTheNumber() throws Exception
	{
		Phone phone = sendMenu(atBestScore(), 1);
		Form result = compose(phone, "Beat me!", NUMBER, null);
		// The result screen's first item carries the text for a send that worked.
		assertEquals(StackAttack4.getText(135), ((StringItem) result.get(0)).getText());
		String[] sent = outbox();
		assertEquals(1, sent.length);
		assertTrue(sent[0], sent[0].startsWith("To: sms://" + NUMBER + "\r\nContent-Type: text/plain"));
		// The SMS body is the score line followed by a space and the typed text.
		String score = StackAttack4.getText(6) + " " + StackAttack4.getText(77) + ": 1200";
		assertEquals(score + " Beat me!", content(sent[0]).trim());
	}

	@Test
	public void mmsToANumberAndAnAddressCarriesTheTextAndThePictureWhereOneExists() throws Exception
	{
		Phone phone = atBestScore();
		Form best = (Form) phone.current();
		// The best score form shows an ImageItem at index 2 only if the picture was found, and
		// that decides how many parts to expect.
		boolean picture = best.size() > 2 && best.get(2) instanceof ImageItem;
		compose(sendMenu(phone, 2), "Beat me!", NUMBER, "friend@example.com");
		String[] sent = outbox();
		assertEquals(1, sent.length);
		assertTrue(sent[0], sent[0].startsWith("To: mms://" + NUMBER + ", mms://friend@example.com\r\n"));
		String[] parts = parts(sent[0]);
		assertEquals(picture ? 2 : 1, parts.length);
		// The text part comes last, after any picture.
		assertEquals("Beat me!", content(parts[parts.length - 1]).trim());
		if (picture) {
			assertTrue(parts[0], parts[0].startsWith("\r\nContent-Type: image/jpeg\r\n"));
			// The MIME decoder accepts the line breaks within the Base64 content.
			byte[] data = java.util.Base64.getMimeDecoder().decode(content(parts[0]));
			// The width 132 matches the blank image written in atBestScore.
			assertEquals(132, Image.createImage(data, 0, data.length).getWidth());
		}
	}

	// Extras, the unlocked extra 2, its send command, MMS: on to the message screen.
	static Phone extraByMms() throws Exception
	{
		Phone phone = Phone.atMenu();
		Phone.delete(Outbox.folder());
		((boolean[]) phone.field("unlockedExtras"))[2] = true;
		phone.choose(2);
		phone.waitFor(39);
		phone.choose(2);
		phone.waitFor(53);
		phone.press(Phone.LEFT_SOFT);
		phone.press(Phone.SELECT);
		phone.waitFor(54);
		phone.choose(0);
		return phone;
	}

	@Test
	public void anExtraSentByMmsCarriesItsFileFromTheJar() throws Exception
	{
		Phone phone = extraByMms();
		// An empty text still sends the extra's file and a subject.
		compose(phone, "", NUMBER, null);
		String[] sent = outbox();
		assertEquals(1, sent.length);
		// The subject comes after the address line, so its index is above 0.
		assertTrue(sent[0], sent[0].indexOf("\r\nSubject: " + StackAttack4.getText(16)) > 0);
		String part = parts(sent[0])[0];
		assertTrue(part, part.startsWith("\r\nContent-Type: image/jpeg\r\n"));
		java.io.InputStream jar = StackAttack4.class.getResourceAsStream("/s.jpg");
		java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream();
		for (int b; (b = jar.read()) != -1;) {
			file.write(b);
		}
		// The attachment must match the JAR resource byte for byte.
		assertArrayEquals(file.toByteArray(), java.util.Base64.getMimeDecoder().decode(content(part)));
	}

	// Back from the message screen, the extras list is built whole again.
	@Test
	public void backFromTheMessageTheExtrasAreListed() throws Exception
	{
		Phone phone = extraByMms();
		phone.waitFor(902);
		phone.press(Phone.LEFT_SOFT);
		// All five extras are listed again.
		assertEquals(5, ((javax.microedition.lcdui.List) phone.waitFor(39)).size());
	}

	@Test
	public void withoutARecipientTheResultScreenShowsTheFailure() throws Exception
	{
		// An empty number leaves the message without a recipient.
		Form result = compose(sendMenu(atBestScore(), 1), "Beat me!", "", null);
		assertEquals(StackAttack4.getText(43), ((StringItem) result.get(0)).getText());
		// The result form also shows send's return code, -1 here, and the outbox stays empty.
		assertTrue(MenuTest.text(result).indexOf("Result : -1") >= 0);
		assertEquals(0, outbox().length);
	}
}
