/*
 * Stand-in for the phone network's delivery: every message sent over sms:// or mms:// becomes one
 * file in an outbox folder of this machine, named by the system property phone.outbox (by default
 * .microemulator/outbox in the user's home). A file is a mail-like text: header lines (To, Cc, Bcc,
 * Subject), an empty line, then the content; text as it is, other data in base64, and a multipart
 * message as MIME parts with their type, id and location.
 */
package org.microemu.cldc.sms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Outbox {
	public static final String BOUNDARY = "=_part_=";

	private final ByteArrayOutputStream text = new ByteArrayOutputStream();

	public static File folder() {
		String name = System.getProperty("phone.outbox");
		if (name == null) {
			name = new File(new File(System.getProperty("user.home"), ".microemulator"), "outbox").getPath();
		}
		return new File(name);
	}

	public Outbox header(String name, String value) throws IOException {
		if (value != null && value.length() > 0) {
			line(name + ": " + value);
		}
		return this;
	}

	public Outbox line(String line) throws IOException {
		text.write((line + "\r\n").getBytes("UTF-8"));
		return this;
	}

	// Text types go in as they are, anything else in base64 lines of 76 characters.
	public Outbox content(String mimeType, byte[] data) throws IOException {
		if (mimeType.startsWith("text/")) {
			text.write(data);
			return line("");
		}
		String base64 = java.util.Base64.getEncoder().encodeToString(data);
		for (int n = 0; n < base64.length(); n += 76) {
			line(base64.substring(n, Math.min(n + 76, base64.length())));
		}
		return this;
	}

	// Writes the message as the next numbered file of the folder, e.g. 0003.mms.
	public File deliver(String kind) throws IOException {
		synchronized (Outbox.class) {
			File folder = folder();
			if (!folder.isDirectory() && !folder.mkdirs()) {
				throw new IOException("no outbox folder " + folder);
			}
			int number = 1;
			String[] names = folder.list();
			for (int n = 0; names != null && n < names.length; n++) {
				try {
					number = Math.max(number, Integer.parseInt(names[n].substring(0, names[n].indexOf('.'))) + 1);
				} catch (RuntimeException e) {
				}
			}
			File file = new File(folder, String.format("%04d.%s", number, kind));
			OutputStream out = new FileOutputStream(file);
			try {
				text.writeTo(out);
			} finally {
				out.close();
			}
			return file;
		}
	}
}
