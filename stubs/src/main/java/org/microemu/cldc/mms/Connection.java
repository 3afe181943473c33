/*
 * Stand-in for the phone network's MMS side (the Siemens multipart messaging): MicroEmulator opens
 * "mms://+number" or "mms://name@host" through this class by name; its multipart messages are
 * delivered into the Outbox, one file a message, with their addresses, subject and parts.
 */
package org.microemu.cldc.mms;

import com.siemens.mp.wireless.messaging.MessageConnection;
import com.siemens.mp.wireless.messaging.MessagePart;
import com.siemens.mp.wireless.messaging.MultipartMessage;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;

import org.microemu.cldc.sms.Connection.Addressed;
import org.microemu.cldc.sms.Outbox;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
	private String address;
	private boolean closed;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		if (!name.startsWith("mms://") || name.length() == 6) {
			throw new IllegalArgumentException("no address in " + name);
		}
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	// An address the network delivers to: a phone number (digits with an optional leading plus) or
	// an e-mail address.
	static String checkAddress(String address) {
		if (address == null || !address.startsWith("mms://")) {
			throw new IllegalArgumentException("not mms:// " + address);
		}
		String to = address.substring(6);
		int at = to.indexOf('@');
		if (at > 0 && at == to.lastIndexOf('@') && at < to.length() - 1 && to.indexOf(' ') == -1) {
			return address;
		}
		if (to.startsWith("+")) {
			to = to.substring(1);
		}
		for (int n = 0; n < to.length(); n++) {
			if (!Character.isDigit(to.charAt(n))) {
				throw new IllegalArgumentException("neither phone number nor e-mail address: " + address);
			}
		}
		if (to.length() == 0) {
			throw new IllegalArgumentException("no address in " + address);
		}
		return address;
	}

	public Message newMessage(String type) {
		if (!"multipart".equals(type)) {
			throw new IllegalArgumentException("no message type " + type);
		}
		return new Multipart(address);
	}

	/**
	 * No size limit is checked here, so every part is written out whatever its size, whereas the
	 * WMA send throws IllegalArgumentException for a payload too large for the protocol.
	 */
	public void send(Message message) throws IOException {
		if (closed) {
			throw new IOException("connection closed");
		}
		Multipart mms = (Multipart) message;
		Vector to = mms.addresses[0];
		if (to.isEmpty()) {
			to.addElement(checkAddress(mms.getAddress()));
		}
		Outbox outbox = new Outbox().header("To", list(to)).header("Cc", list(mms.addresses[1]))
				.header("Bcc", list(mms.addresses[2])).header("Subject", mms.subject).header("MIME-Version", "1.0")
				.header("Content-Type", "multipart/mixed; boundary=\"" + Outbox.BOUNDARY + "\"");
		for (int n = 0; n < mms.parts.size(); n++) {
			MessagePart part = (MessagePart) mms.parts.elementAt(n);
			String type = part.getMIMEType();
			outbox.line("").line("--" + Outbox.BOUNDARY)
					.header("Content-Type", type + (type.startsWith("text/") ? "; charset=" + part.getEncoding() : ""))
					.header("Content-ID", "<" + part.getContentID() + ">")
					.header("Content-Location", part.getContentLocation())
					.header("Content-Transfer-Encoding", type.startsWith("text/") ? "8bit" : "base64")
					.line("").content(type, part.getContent());
		}
		outbox.line("--" + Outbox.BOUNDARY + "--").deliver("mms");
	}

	public void close() {
		closed = true;
	}

	private static String list(Vector addresses) {
		StringBuffer text = new StringBuffer();
		for (int n = 0; n < addresses.size(); n++) {
			text.append(n == 0 ? "" : ", ").append(addresses.elementAt(n));
		}
		return text.toString();
	}

	static class Multipart extends Addressed implements MultipartMessage {
		private static final String[] KINDS = {"to", "cc", "bcc"};

		final Vector[] addresses = {new Vector(), new Vector(), new Vector()};
		final Vector parts = new Vector();
		String subject;

		Multipart(String address) {
			super(address);
		}

		public void setSubject(String subject) {
			this.subject = subject;
		}

		public String getSubject() {
			return subject;
		}

		public boolean addAddress(String type, String address) {
			for (int n = 0; n < KINDS.length; n++) {
				if (KINDS[n].equalsIgnoreCase(type)) {
					addresses[n].addElement(checkAddress(address));
					return true;
				}
			}
			throw new IllegalArgumentException("no address kind " + type);
		}

		public void addMessagePart(MessagePart part) {
			if (part == null) {
				throw new NullPointerException("no part");
			}
			parts.addElement(part);
		}
	}
}
