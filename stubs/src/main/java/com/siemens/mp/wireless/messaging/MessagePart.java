/*
 * Stand-in for the Siemens MessagePart: the content of one part, its MIME type, id and location.
 */
package com.siemens.mp.wireless.messaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

public class MessagePart {
	private byte[] content;
	private String mimeType;
	private String contentId;
	private String contentLocation;
	private String encoding;

	public MessagePart(byte[] contents, String mimeType, String contentId, String contentLocation, String enc) {
		this.content = contents;
		this.mimeType = mimeType;
		this.contentId = contentId;
		this.contentLocation = contentLocation;
		this.encoding = enc;
	}

	public MessagePart(InputStream is, String mimeType, String contentId, String contentLocation, String enc) throws IOException {
		this(readAll(is), mimeType, contentId, contentLocation, enc);
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = is.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public byte[] getContent() {
		return content;
	}

	public String getMIMEType() {
		return mimeType;
	}

	public String getContentID() {
		return contentId;
	}

	public String getContentLocation() {
		return contentLocation;
	}

	public String getEncoding() {
		return encoding;
	}
}
