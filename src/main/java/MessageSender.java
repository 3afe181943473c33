/*
 * Collects the parts of an outgoing SMS or MMS and sends them through wireless messaging
 * connections. A caller sets the mode (1 for SMS, 2 for MMS) before adding payloads, fills in
 * subject, body and recipients, then calls send and reads getResult and getStatusMessage. Each
 * payload is kept as a four-element array of type, data, MIME type and file extension, built by
 * addPayload and read by dispatchSms and sendMms. SMS mode sends one message per recipient, while
 * MMS mode builds a single multipart message addressed to every recipient. reset clears all of
 * this for the next message.
 */
import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.wireless.messaging.MessagePart;
import com.siemens.mp.wireless.messaging.MultipartMessage;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class MessageSender {

	/**
	 * Used only for PAYLOAD_JAR_URL, where it is cast to StackAttack4 to load the payload bytes;
	 * any other owner type makes that payload fail with -10.
	 */
	private Object owner = null;
	/**
	 * Outcome of the last send call: 0 on success, negative codes otherwise, with the MMS codes
	 * listed at sendMms.
	 */
	private int result = 0;
	static private final int PAYLOAD_TEXT = 0;
	static private final int PAYLOAD_IMAGE_PNG = 1;
	static private final int PAYLOAD_IMAGE_URL = 2;
	static private final int PAYLOAD_JAR_URL = 3;
	private static final int PAYLOAD_IMAGE_BMP = 4;
	private static final int PAYLOAD_IMAGE_GIF = 5;
	private static final int PAYLOAD_MIDI = 6;
	private static final int PAYLOAD_IMAGE_JPG = 8;

	private int flags = 0;
	/**
	 * 1 selects SMS and 2 selects MMS; any other value, including the -1 set by reset, makes send
	 * return -1 without sending.
	 */
	private int mode;
	private Vector recipients;
	private Vector ccList;
	private Vector bccList;
	private String subject = "";
	private String body = "";
	/**
	 * Each element is Object[]{Integer type, data, MIME type, extension}; data is a String for the
	 * text and URL types and a byte array for the binary types.
	 */
	private Vector payloads;
	/**
	 * Both tables are indexed by payload type.
	 */
	private String[] mimeTypes = {
			"text/plain",
		   	"",
		   	"text/plain",
		   	"image/png",
			"image/bmp",
			"image/gif",
			"audio/midi",
			"",
			"image/jpeg"
		   };
	private String[] extensions = {
			".txt", 
			".bin", 
			".txt",
			".png", 
			".bmp", 
			".gif", 
			".mid",
			"",
			".jpg"
		   };
	/**
	 * Overwritten at each step of sendMms, so after a failure it holds the last step reached or
	 * the exception text.
	 */
	private String statusMessage = "";

	MessageSender(Object _owner) {
		owner = _owner;
		recipients = new Vector();
		ccList = new Vector();
		bccList = new Vector();
		payloads = new Vector();
	}

	public void addFlag(int _flag) {
		flags |= _flag;
	}

	public boolean hasFlag(int _flag) {
		// A flag counts as set when any of its bits is set in flags.
		return (flags & _flag) > 0 ? true : false;
	}

	public void setMode(int _mode) {
		mode = _mode;
	}

	public int getMode() {
		return mode;
	}

	public void setSubject(String _v) {
		subject = _v;
	}

	public String getSubject() {
		return subject;
	}

	public void setBody(String _v) {
		body = _v;
	}

	/**
	 * Exact, case-sensitive match via compareTo, so adding "123" twice keeps one entry while "abc"
	 * and "ABC" are two.
	 */
	private void addUniqueAddress(Vector _v, String _addr) {
		boolean found = false;
		for (int i=0; i < _v.size(); i++) {
			if (((String)_v.elementAt(i)).compareTo(_addr) == 0) {
				found = true;
				break;
			}
		}
		if (!(found)) {
			_v.addElement(_addr);
		}
	}

	public void addRecipient(String _a) {
		// Empty addresses are dropped; a null address throws here.
		if (_a.length() == 0) {
			return;
		}
		addUniqueAddress(recipients, _a);
	}

	public void addPayload(int _type, Object _param) {
		// Both checks read the current mode, so setMode must come before addPayload; in SMS mode
		// only a single PAYLOAD_TEXT entry is accepted.
		if (mode == 1 && payloads.size() > 0) {
			// only add one payload in SMS mode
			return;
		} else if (mode == 1 && _type >= PAYLOAD_IMAGE_PNG) {
			return;
		}
		// A type outside the table range throws ArrayIndexOutOfBoundsException from these lookups.
		Object[] p = new Object[] {
							 new Integer(_type),
							 _param,
							 mimeTypes[_type],
							 extensions[_type]
						};
		if (_type == PAYLOAD_IMAGE_URL || _type == PAYLOAD_JAR_URL) {
			// The text after the last dot picks the MIME type, e.g. "pics/logo.gif" gives "gif",
			// so image/gif and .gif; with no dot the whole string is compared, and an unmatched or
			// differently cased extension falls back to text/plain with no file extension.
			int i = ((String)_param).lastIndexOf('.');
			String ext = ((String)_param).substring(i+1);
			p[3] = "";
			if (ext.compareTo("png") == 0) {
				p[2] = "image/png";
				p[3] = ".png";
			} else if (ext.compareTo("bmp") == 0) {
				p[2] = "image/bmp";
				p[3] = ".bmp";
			} else if (ext.compareTo("gif") == 0) {
				p[2] = "image/gif";
				p[3] = ".gif";
			} else if (ext.compareTo("mid") == 0) {
				p[2] = "audio/midi";
				p[3] = ".mid";
			} else if (ext.compareTo("jpg") == 0) {
				p[2] = "image/jpeg";
				p[3] = ".jpg";
			} else {
				p[2] = "text/plain";
			}
		}
		payloads.addElement(p);
	}

	public void clearPayloads() {
		payloads.removeAllElements();
	}

	/**
	 * Returns 0 on success or -1 on any failure; the connection is closed either way and close
	 * errors are ignored.
	 */
	public int sendSmsTo(String addr) {
		int result = 0;
		MessageConnection msgConn = null;
		try {
			msgConn = (MessageConnection)Connector.open(addr);

			TextMessage msg = (TextMessage)msgConn.newMessage(MessageConnection.TEXT_MESSAGE);
			// Subject and body are joined by a space, so an empty subject leaves a leading space.
			msg.setPayloadText(subject + " " + body);
			msgConn.send(msg);
		} catch (Exception e) {
			result = -1;
		} finally {
			if (msgConn != null) {
				try {
					msgConn.close();
				} catch (Exception e1) {}
				msgConn = null;
			}
		}
		return result;
	}

	/**
	 * Same open, send, close pattern as sendSmsTo, sending the given bytes as one binary message.
	 */
	public int sendBinarySms(String addr, byte payloadData[]) {
		int result = 0;
		MessageConnection binConn = null;
		try {
			binConn = (MessageConnection) Connector.open(addr);
			BinaryMessage binMsg = (BinaryMessage)binConn.newMessage(MessageConnection.BINARY_MESSAGE);
			binMsg.setPayloadData(payloadData);
			binConn.send(binMsg);
		} catch (Exception e) {
			result = -1;
		} finally {
			if (binConn != null) {
				try {
					binConn.close();
				} catch (Exception e) {}
				binConn = null;
			}
		}
		return result;
	}

	private int dispatchSms() {
		// Only the last recipient's result is returned, so an earlier failure followed by a
		// success yields 0; with no recipients it stays -1.
		int result = -1;
		for (int i=0; i < recipients.size(); i++) {
			String addr = "sms://" + recipients.elementAt(i);
			// Only the first payload matters: a PNG-type entry goes out as binary SMS, anything
			// else sends subject and body as text.
			if (payloads.size() > 0) {
				Object[] o = (Object[])payloads.elementAt(0);
				if (((Integer)o[0]).equals(new Integer(PAYLOAD_IMAGE_PNG))) {
					result = sendBinarySms(addr, (byte[])o[1]);
				} else {
					result = sendSmsTo(addr);
				}
			} else {
				result = sendSmsTo(addr);
			}
		}
		return result;
	}

	private boolean validateAddress(String addr) {
		if (addr.indexOf('@') == -1) {
			// phone no
			try {
				// A phone number is checked by parsing it as a long after turning '+' into '0'; a
				// failure only sets statusMessage and does not change the returned value.
				Long.parseLong(addr.replace('+', '0'));
			} catch (Exception e) {
				statusMessage = "illegal email/phone no";
			}
		}
		return true;
	}

	private int sendMms() {
		// Result codes: -6 no recipients; -1, -2 or -3 mark how far setup got when the outer catch
		// swallows an exception; -4, -5, -6 a bad to, cc or bcc address; -7 to -10 a failed
		// payload part; -11 send failed; -113 no payloads; -12 close failed; 0 sent.
		int result = 0;
		com.siemens.mp.wireless.messaging.MessageConnection msgConn = null;
		MultipartMessage msg = null;
		MessagePart mp = null;

		if (recipients == null) {
			statusMessage = "no recipients in list";
			result = -6;
		}

		if (recipients.size() == 0) {
			statusMessage = "no recipients in list";
			result = -6;
		} else {

			String addr = "";
			// Only the first recipient is used to open the connection; every recipient is added as
			// a 'to' address further down.
			String tmp = ((String)recipients.elementAt(0));
			if (validateAddress(tmp)) {
				addr = "mms://" + tmp;
			} else {
				statusMessage = "bad recipient";
				result = -8;
			}

			if (result == 0) {
				try {
					result = -1;
					msgConn = (com.siemens.mp.wireless.messaging.MessageConnection)Connector.open(addr);
					statusMessage = "msgConn : " + msgConn;
					msg = (MultipartMessage)msgConn.newMessage("multipart");
					statusMessage = "msg : " + msg;
					result = -2;

					msg.setSubject(subject + " " + body); // subject and body
					statusMessage = "msg.getSubject() : " + msg.getSubject();
					result = -3;
					int i = 0;
					try {
						for (i=0; i<recipients.size(); i++) {
							msg.addAddress("to", "mms://" + (String)recipients.elementAt(i));
						}
					} catch (Exception e) {
						statusMessage = "invalid 'to' address " + recipients.elementAt(i);
						// The outer catch keeps these codes; msgConn is closed at the method's end.
						result = -4;
						throw e;
					}
					try {
						for (i=0; i<ccList.size(); i++) {
							msg.addAddress("cc", "" + ccList.elementAt(i));
						}
					} catch (Exception e) {
						statusMessage = "invalid 'cc' address " + ccList.elementAt(i) ;
						result = -5;
						throw e;
					}
					try {
						for (i=0; i<bccList.size(); i++) {
							msg.addAddress("bcc", "" + bccList.elementAt(i));
						}
					} catch (Exception e) {
						statusMessage = "invalid 'bcc' address " + bccList.elementAt(i) ;
						result = -6;
						throw e;
					}

					statusMessage = "payload.size() : " + payloads.size();

					if (payloads.size() > 0) {
						for (i=0; i < payloads.size(); i++) {
							Object[] o = (Object[])payloads.elementAt(i);
							// Part IDs follow the payload index, e.g. the third payload with
							// extension .gif becomes ID2 with the name ID2.gif.
							String tmpID = "ID" + i;
							String tmpName = tmpID + o[3];
							if (o != null && o.length != 0) {
								statusMessage = "  payload  T : " + o[0] + " O: " + o[1] + " C: " + o[2];
								switch(((Integer)o[0]).intValue()) {
								
									case PAYLOAD_TEXT: {
										statusMessage = " PAYLOAD_TEXT ";
										try {
											mp = new MessagePart(
												((String)o[1]).getBytes("UTF-8"),
												(String)o[2],
												tmpID,
												tmpName,
												"UTF-8");										
										} catch (Exception e) {
											statusMessage = e.toString();
											// A failed part sets a code but the loop goes on and
											// leaves that payload out; a later successful send
											// resets the result to 0.
											result = -7;
										}
										break;
									}

									case PAYLOAD_IMAGE_PNG:
									case PAYLOAD_IMAGE_BMP:
									case PAYLOAD_IMAGE_GIF:
									case PAYLOAD_MIDI:
									case PAYLOAD_IMAGE_JPG: {
										statusMessage = " PAYLOAD_IMAGE_PNG | BMP | GIF | JPG | DATA ";
										try {
											byte[] data = ((byte[])o[1]);
											mp = new MessagePart(
												data,
												(String)o[2],
												tmpID,
												tmpName,
												"UTF-8");
										} catch (Exception e) {
											statusMessage = e.toString();
											result = -8;
										}
										break;
									}
									case PAYLOAD_IMAGE_URL: {
										statusMessage = " PAYLOAD_IMAGE_URL ";
										FileConnection fcon = null;
										InputStream is = null;
										try {
											String tmp2 = (String)o[1];
											int ext_index = tmp2.indexOf('.');
											String tmpext = tmp2.substring(ext_index+1);

											fcon = (FileConnection)Connector.open("file:///" + (String)o[1]);
											if (fcon != null && fcon.exists()) {
												is = fcon.openInputStream();
												// count the bytes, then reopen and read them
												int data = 0;
												int size = 0;
												// The count sizes the buffer, since the stream gives
												// no length up front.
												while ((data = is.read()) != -1) {
													size++;
												}
												is.close();
												is = fcon.openInputStream();
												byte[] buf = new byte[size];
												is.read(buf);
												
												mp = new MessagePart(
													buf,
													(String)o[2],
													tmpID,
													tmpName,
													"UTF-8");
												statusMessage = " MessagePart : " + mp;
												
												if (is != null) is.close();
												fcon.close();
												fcon = null;
												buf = null;
											}
										} catch (Exception e) {
											statusMessage = e.toString();
											result = -8;
										} finally {
											if (is != null) {
												try {
													is.close();
												} catch (Exception e) {}
											}
											if (fcon != null) {
												try {
													fcon.close();
												} catch (Exception e) {
													result = -9;
												}
											}
											fcon= null;
										}
										break;
									}
									case PAYLOAD_JAR_URL: {
										statusMessage = " PAYLOAD_JAR_URL ";
										try {
											// The owner must be a StackAttack4; a wrong type or a
											// failing load sets -10 and adds no part.
											mp = new MessagePart(
												((StackAttack4)owner).openResource((String)o[1]),
												(String)o[2],
												tmpID,
												tmpName,
												"UTF-8");
											statusMessage = " MessagePart : " + mp;
										} catch (Exception e) {
											statusMessage = e.toString();
											result = -10;
											mp = null;
										}
										break;
									}
								}
							}

							// mp is cleared after adding, so a payload whose part fails in the
							// next round cannot add the previous part again.
							if (mp != null) {
								msg.addMessagePart(mp);
								statusMessage = " MessagePart : " + mp;
								mp = null;
							}
						}//end for
						statusMessage = "";
						// send the mms
						try {
							msgConn.send(msg);
							result = 0;
						} catch (Exception e) {
							statusMessage = e.toString();
							if (msgConn == null) {
								statusMessage += " | msgConn == null";
							}
							if (msg == null) {
								statusMessage += " | msg == null";
							}
							result = -11;
						}
					} else {
						statusMessage = " no payload ";
						result = -113;
					}
				} catch (Exception e) {} 
			}
		}
		
		// Reached on every path after setup; a close error replaces the result with -12, even
		// after a successful send.
		if (msgConn != null) {
			try {
				msgConn.close();
			} catch (Exception e) {
				result = -12;
			}
		}
		
		return result;
	}

	public int send() {
		// The result starts at -1, so an empty recipient list or an unknown mode both report -1.
		result = -1;
		if (recipients.size() == 0) {
			return -1;
		}

		switch(mode) {
			case 1: {
				// SMS
				result = dispatchSms();
				break;
			}
			case 2: {
				// MMS
				result = sendMms();
				break;
			}
		}
		return result;
	}

	public void reset() {
		// Mode -1 means setMode is needed again before the next send can do anything.
		result = 0;
		mode = -1;
		flags = 0;
		subject = "";
		body = "";
		recipients.removeAllElements();
		ccList.removeAllElements();
		bccList.removeAllElements();
		payloads.removeAllElements();
		statusMessage = "";
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public int getResult() {
		return result;
	}
}
