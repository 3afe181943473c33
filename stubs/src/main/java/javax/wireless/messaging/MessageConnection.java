/*
 * Stand-in for the Wireless Messaging API MessageConnection: makes and sends messages.
 */
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";
	String BINARY_MESSAGE = "binary";

	Message newMessage(String type);

	void send(Message message) throws IOException;
}
