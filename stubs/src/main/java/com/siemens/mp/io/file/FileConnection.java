/*
 * Stand-in for the Siemens FileConnection: a file or folder of the phone's file system, opened
 * with Connector.open("file:///..."). Only the members the game calls; the phone's file system
 * behind it is org.microemu.cldc.file.PhoneFileSystem.
 */
package com.siemens.mp.io.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public interface FileConnection extends javax.microedition.io.Connection {
	boolean exists();

	// The names of the folder's entries that match the filter, '*' standing for any characters;
	// folders end in '/'.
	Enumeration list(String filter, boolean includeHidden) throws IOException;

	void create() throws IOException;

	void mkdir() throws IOException;

	void delete() throws IOException;

	InputStream openInputStream() throws IOException;

	OutputStream openOutputStream() throws IOException;
}
