/*
 * Stand-in for the Siemens MultipartMessage: a subject, addresses by kind and parts.
 */
package com.siemens.mp.wireless.messaging;

import javax.wireless.messaging.Message;

public interface MultipartMessage extends Message {
	void setSubject(String subject);

	String getSubject();

	boolean addAddress(String type, String address);

	void addMessagePart(MessagePart part);
}
