/*
 * Stand-in for the phone network's SMS side (Wireless Messaging API, JSR 120): MicroEmulator opens
 * "sms://+number" through this class by name; its text and binary messages are delivered into the
 * Outbox, one file a message.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
	private String address;
	private boolean closed;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		Connection connection = new Connection();
		connection.address = checkAddress(name);
		return connection;
	}

	// A phone number, digits with an optional leading plus, and an optional port after a colon.
	static String checkAddress(String address) {
		if (address == null || !address.startsWith("sms://")) {
			throw new IllegalArgumentException("not sms:// " + address);
		}
		String number = address.substring(6);
		if (number.indexOf(':') != -1) {
			number = number.substring(0, number.indexOf(':'));
		}
		if (number.startsWith("+")) {
			number = number.substring(1);
		}
		if (number.length() == 0) {
			throw new IllegalArgumentException("no number in " + address);
		}
		for (int n = 0; n < number.length(); n++) {
			if (!Character.isDigit(number.charAt(n))) {
				throw new IllegalArgumentException("not a phone number: " + address);
			}
		}
		return address;
	}

	public Message newMessage(String type) {
		if (TEXT_MESSAGE.equals(type)) {
			return new Text(address);
		}
		if (BINARY_MESSAGE.equals(type)) {
			return new Binary(address);
		}
		throw new IllegalArgumentException("no message type " + type);
	}

	public void send(Message message) throws IOException {
		if (closed) {
			throw new IOException("connection closed");
		}
		if (message == null) {
			throw new NullPointerException("no message");
		}
		// Any payload length is written out, whereas the WMA send throws IllegalArgumentException
		// when a payload is too long for the protocol.
		Outbox outbox = new Outbox().header("To", checkAddress(message.getAddress()));
		if (message instanceof Text) {
			String text = ((Text) message).text;
			outbox.header("Content-Type", "text/plain; charset=UTF-8").line("")
					.content("text/plain", (text == null ? "" : text).getBytes("UTF-8"));
		} else {
			byte[] data = ((Binary) message).data;
			outbox.header("Content-Type", "application/octet-stream").header("Content-Transfer-Encoding", "base64")
					.line("").content("application/octet-stream", data == null ? new byte[0] : data);
		}
		outbox.deliver("sms");
	}

	public void close() {
		closed = true;
	}

	public static class Addressed implements Message {
		private String address;

		public Addressed(String address) {
			this.address = address;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}
	}

	static class Text extends Addressed implements TextMessage {
		String text;

		Text(String address) {
			super(address);
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}

	static class Binary extends Addressed implements BinaryMessage {
		byte[] data;

		Binary(String address) {
			super(address);
		}

		public void setPayloadData(byte[] data) {
			this.data = data;
		}
	}
}
