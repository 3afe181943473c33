/*
 * Talks to a high-score server over HTTP: it registers a nickname, submits a score xored with a
 * key, and turns the server's hex-encoded ranking into display text. setNick must be called first
 * because it builds the registration URL from the nick and the handset's IMEI, MCC and MNC
 * properties; register then downloads that URL and inspects the reply. Nicknames travel as UTF-16
 * code units written in hex, four digits per character, and replies are decoded the same way.
 * download is the single HTTP path and leaves the body in response for register and getResponse.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class NickClient {
	/**
	 * Last register outcome, with the codes listed above register.
	 */
	public int status;
	private String nick = "";
	private String userUrl = "";
	private String appId = "";
	// value submitted by submitScore, xored with the key
	private int score;
	/**
	 * Body of the last download; null until a download has run, so getResponse throws before that.
	 */
	private StringBuffer response;
	/**
	 * Key bytes in little-endian order, e.g. key 0x01020304 gives {04, 03, 02, 01}.
	 */
	private byte[] keyBytes;

	NickClient(String _appId, int _key) {
		appId = _appId;
		keyBytes = new byte[]{(byte)(_key&0xFF),
							  (byte)((_key>>>8)&0xFF),
							  (byte)((_key>>>16)&0xFF),
							  (byte)((_key>>>24)&0xFF)
							  };
	}

	public void reset() {
		
	}

	public void setNick(String _nick) {
		nick = _nick;
		userUrl = buildUserUrl(nick);
	}

	public String getNick() {
		return nick;
	}

	public void setScore(int _score) {
		score = _score;
	}

	public String getResponse() {
		return response.toString();
	}

	// 0 : registration successful
	// 1 : nick taken, the alternative nick from the server is taken over
	// -1 : download failed, or an answer with neither outcome
	// -2 : exception occurred
	public int register() {
		status = -1;
		try {
			
			// download returns 0 or throws, so a failed request ends in the catch with -2.
			status = download(userUrl);
			if (status != 0) {
				return -1;
			}

			String txt = response.toString();
			
			if (txt != null) {
				if (txt.indexOf("alternative nick") != -1) {
					// nickname taken
					int colon = txt.indexOf(':');
					if (colon != -1) {
						// The alternative nick is the hex after the first colon; its length must
						// be a multiple of four, or the decode throws and register returns -2.
						nick = decodeUtf16Hex(txt.substring(colon+1));
					}
					status = 1;
				} else if (txt.indexOf("registration successful") != -1) {
					status = 0;
				} else {
					status = -1;
				}
			}
			
		} catch (Exception e) {
			new StringBuffer().append("Exception ").append(e).toString();
			status = -2;
		}
		return status;
	}

	public String buildResultText(String result) {
		String buffer = "";
		boolean nohs = true;
		String score = "";
		final int nr_entries = 4;
		final String[] nick = new String[nr_entries];
		final String[] sc = new String[nr_entries];

		if (result != null) {
			// Replies holding one, two or three entries (10 plus 56 hex digits per entry) are
			// padded with '0' to the four-entry length 234; padded entries decode to an empty nick
			// and a score of 0.
			if (result.length() == 66 || result.length() == 122 || result.length() == 178) {
				final StringBuffer sb = new StringBuffer();
				sb.append(result.substring(0,result.length()));
				for(int i=result.length(); i<234; i++) {
					sb.append('0');
				}
				result = new String(sb);
			}
			if (result.length() == 234) {
				// hex layout: own score at 2..10, then per entry 48 hex chars nick (UTF-16) and 8 hex chars score
				score = String.valueOf(Integer.parseInt(result.substring(2, 10), 16));
			   	for (int i=0; i<nr_entries; i++) {
					// Entry i starts at 10+56i with 48 digits of nick (12 characters) followed by
					// 8 digits of score, e.g. entry 1 has its nick at 66..114 and its score at
					// 114..122.
					nick[i] = decodeUtf16Hex(result.substring(10+i*56, 10+i*56+48));
					sc[i] = String.valueOf(Integer.parseInt(result.substring(58+i*56, 58+i*56+8), 16));
					
		    	}
				nohs = false;
			}
		}
		
		// A null reply or any other length yields an empty string.
		if (!(nohs)) {

			buffer = "" + StackAttack4.getText(209) + " " + score + "\n\n"
				+ StackAttack4.getText(195) + "\n\n";
			
			for (int i = 0; i < nr_entries; i++) {
					buffer = buffer + StackAttack4.getText(130) + " " + nick[i]
					+ "\n" + StackAttack4.getText(157) + " " + sc[i] + "\n\n";
			}
			return buffer;	
		} 
		return buffer;
	}

	/**
	 * Big-endian, e.g. 0x12345678 gives {12, 34, 56, 78}.
	 */
	public byte[] toBytes(int v) {
		byte[] buf = new byte[4];
		for (int i = 3; i >= 0; i--) {
			buf[i] = (byte)(v & 0xFF);
			v >>= 8;
		}
		return buf;
	}

	public int submitScore() throws Exception {
		if (nick != null) {
			byte[] buf = toBytes(score);
			// xor with key
			buf[0] ^= (keyBytes[3]+256)%256;
			buf[1] ^= (keyBytes[2]+256)%256;
			buf[2] ^= (keyBytes[1]+256)%256;
			buf[3] ^= (keyBytes[0]+256)%256;
			return download(buildHsUrl(nick, buf));
		} else {
			return -1;
		}
	}

	private String decodeUtf16Hex(final String _nick) {
		final StringBuffer buf = new StringBuffer();
		// Four hex digits per character, e.g. "0041" gives 'A'; trim removes characters up to
		// space, such as the zero characters of padded entries.
		for (int i=0; i<_nick.length(); i+=4) {
			buf.append((char)Integer.parseInt(_nick.substring(i+0, i+4), 16));
		}
		return buf.toString().trim();
	}

	private byte[] toUtf16Bytes(String s) {
		char[] chars = s.toCharArray();
		byte[] buf = new byte[chars.length*2];
		for (int i = 0; i < chars.length; i++)
		{
			// High byte first, so 'A' becomes 00 41 and toHex gives "0041", the form
			// decodeUtf16Hex reads back.
			buf[i*2+0] = (byte)(chars[i]>>8 & 0xFF);
			buf[i*2+1] = (byte)(chars[i] & 0xFF);
		}
		return buf;
	}

	private String toHex(byte[] buffer) {
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < buffer.length; i++) {
			// Two lowercase digits per byte, e.g. 0xA5 gives "a5"; the masks keep the sign
			// extension of negative bytes out of the digits.
			hexString.append(Integer.toHexString((0xF0 & buffer[i]) >> 4));
			hexString.append(Integer.toHexString(0x0F & buffer[i]));
		}
		return hexString.toString();
	}

	// Host of the high-score server, with a port if needed: the system property highscore.server,
	// or the fixed address.
	private String server() {
		String server = System.getProperty("highscore.server");
		return server != null ? server : "203.0.113.10";
	}

	private String buildHsUrl(final String _nick, final byte[] _buf) {
   		return new StringBuffer()
   		.append("http://").append(server()).append("/hs/hs.asp?")
		.append("imei=")
		.append(System.getProperty("com.siemens.IMEI").trim())
    	.append("&")
		.append("nick=")
		.append(toHex(toUtf16Bytes(_nick))) 
		.append("&") 
		.append("appid=")
		.append(appId)
		.append("&")
		.append("hs=")
		.append(toHex(_buf)).toString();
	}

	/**
	 * A missing IMEI, MCC or MNC property makes trim throw a NullPointerException out of setNick.
	 */
	private String buildUserUrl(final String _nick) {
   		return new StringBuffer() 
   		.append("http://").append(server()).append("/hs/user.asp?")
		.append("imei=")
		.append(System.getProperty("com.siemens.IMEI").trim())
    	.append("&")
		.append("nick=")
		.append(toHex(toUtf16Bytes(_nick))) 	
		.append("&") 
		.append("appid=")
		.append(appId)
		.append("&")
		.append("mcc=")
    	.append(System.getProperty("com.siemens.MCC").trim())
		.append("&")
		.append("mnc=")
		.append(System.getProperty("com.siemens.MNC").trim()).toString();
	}

	private int download(final String _url) throws Exception {
		HttpConnection c = null;
		InputStream is = null;
		
		try {
			c = (HttpConnection)Connector.open(_url);
			is = c.openInputStream();
			c.getType();
			// With a known length exactly that many bytes are read in chunks of at most 256; an
			// unknown length reads to the end of the stream but keeps only the first 100
			// characters.
			int len = (int)c.getLength();
			if (len > 0) {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final byte[] chunk = new byte[256];
				int remaining = len;
				int n;
				while (remaining > 0 && (n = is.read(chunk, 0, Math.min(chunk.length, remaining))) != -1) {
					out.write(chunk, 0, n);
					remaining -= n;
				}
			   	// Bytes become text in the platform default encoding.
			   	response = new StringBuffer(new String(out.toByteArray()));
			} else {
				int ch;
				response = new StringBuffer();
				while ((ch = is.read()) != -1) {
				   	if (response.length() < 100) {
						response.append((char)ch);
					}
				}
			}
		} finally {
			if (is != null) is.close(); 
			if (c != null) c.close();
		}
		// 0 is the only return value; failures leave as exceptions after both stream and
		// connection are closed.
		return 0;
	}
}
