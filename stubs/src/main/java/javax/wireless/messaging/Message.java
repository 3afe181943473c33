/*
 * Stand-in for the Wireless Messaging API (JSR 120) Message.
 */
package javax.wireless.messaging;

public interface Message {
	String getAddress();

	void setAddress(String address);
}
