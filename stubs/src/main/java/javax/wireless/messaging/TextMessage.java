/*
 * Stand-in for the Wireless Messaging API TextMessage.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String text);
}
