/*
 * Stand-in for the Wireless Messaging API BinaryMessage.
 */
package javax.wireless.messaging;

public interface BinaryMessage extends Message {
	void setPayloadData(byte[] data);
}
