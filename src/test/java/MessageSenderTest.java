import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Outbox;

// The rules MessageSender keeps for payloads, recipients and modes, seen in what reaches the outbox.
public class MessageSenderTest
{
	MessageSender sender = new MessageSender(null);

	@Before
	public void emptyOutbox()
	{
		Phone.delete(Outbox.folder());
		sender.reset();
	}

	@Test
	public void smsModeKeepsOneTextPayload() throws Exception
	{
		// Payloads are added while the mode is 1: only the first text, "one", is kept, and the
		// byte payload and the second text are dropped, even though the mode is 2 at send.
		sender.setMode(1);
		sender.addPayload(1, new byte[] {1, 2});
		sender.addPayload(0, "one");
		sender.addPayload(0, "two");
		sender.setMode(2);
		sender.addRecipient("+4917012");
		assertEquals(0, sender.send());
		// The message has one part between the boundaries, the kept text.
		String[] parts = SendScoreTest.parts(SendScoreTest.outbox()[0]);
		assertEquals(1, parts.length);
		assertEquals("one", SendScoreTest.content(parts[0]).trim());
	}

	// Exact duplicates are dropped, as are empty addresses; a difference in case makes another.
	@Test
	public void duplicateRecipientsGetOneMessage() throws Exception
	{
		sender.setMode(1);
		sender.setSubject("score");
		sender.addRecipient("+4917012");
		sender.addRecipient("");
		sender.addRecipient("+4917012");
		// The repeated number and the empty address are sent as one message.
		assertEquals(0, sender.send());
		assertEquals(1, SendScoreTest.outbox().length);

		// Clears the outbox and the sender again, as the @Before method does, so the second half
		// counts only its own message.
		Phone.delete(Outbox.folder());
		sender.reset();
		sender.setMode(2);
		sender.addPayload(0, "text");
		sender.addRecipient("friend@example.com");
		sender.addRecipient("Friend@example.com");
		sender.addRecipient("friend@example.com");
		assertEquals(0, sender.send());
		String[] sent = SendScoreTest.outbox();
		assertEquals(1, sent.length);
		assertTrue(sent[0], sent[0].startsWith("To: mms://friend@example.com, mms://Friend@example.com\r\n"));
	}

	@Test
	public void aModeOtherThanSmsOrMmsSendsNothing() throws Exception
	{
		sender.addRecipient("+4917012");
		sender.addPayload(0, "text");
		// Without setMode, send returns -1, as it does for mode 3, and no file is written.
		assertEquals(-1, sender.send());
		sender.setMode(3);
		assertEquals(-1, sender.send());
		assertEquals(0, SendScoreTest.outbox().length);
	}

	// Before the text or after it.
	@Test
	public void aMissingPictureLeavesTheTextAlone() throws Exception
	{
		// A path under the pictures folder, "0:/Pictures" when the property is unset, where no
		// file exists.
		String none = System.getProperty("com.siemens.mp.systemfolder.pictures", "0:/Pictures") + "/SuperStackAttack/none.jpg";
		sender.setMode(2);
		sender.addRecipient("+4917012");
		sender.addPayload(2, none);
		sender.addPayload(0, "text");
		sender.addPayload(2, none);
		assertEquals(0, sender.send());
		String[] parts = SendScoreTest.parts(SendScoreTest.outbox()[0]);
		assertEquals(1, parts.length);
		assertEquals("text", SendScoreTest.content(parts[0]).trim());
	}

	@Test
	public void midiAndJpegDataGoAsTheirTypes() throws Exception
	{
		sender.setMode(2);
		sender.addRecipient("+4917012");
		sender.addPayload(6, new byte[] {1});
		sender.addPayload(8, new byte[] {2});
		assertEquals(0, sender.send());
		String[] parts = SendScoreTest.parts(SendScoreTest.outbox()[0]);
		// Parts are named ID0, ID1 in the order added, with the content type and file extension
		// taken from the payload type: 6 gives MIDI, 8 gives JPEG.
		assertTrue(parts[0], parts[0].startsWith("\r\nContent-Type: audio/midi\r\nContent-ID: <ID0>\r\nContent-Location: ID0.mid\r\n"));
		assertTrue(parts[1], parts[1].startsWith("\r\nContent-Type: image/jpeg\r\nContent-ID: <ID1>\r\nContent-Location: ID1.jpg\r\n"));
	}

	// A recipient the network cannot reach is reported with its address, and nothing is sent.
	@Test
	public void aBadMmsRecipientIsReported() throws Exception
	{
		sender.setMode(2);
		sender.addPayload(0, "text");
		// "friend" is neither a phone number nor an e-mail address, so send returns -4.
		sender.addRecipient("friend");
		assertEquals(-4, sender.send());
		assertEquals("invalid 'to' address friend", sender.getStatusMessage());
		assertEquals(0, SendScoreTest.outbox().length);
	}
}
