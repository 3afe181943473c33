/*
 * Stand-in for the Siemens MessageConnection, which sends multipart messages (MMS).
 */
package com.siemens.mp.wireless.messaging;

public interface MessageConnection extends javax.wireless.messaging.MessageConnection {
}
