/*
 * Stand-in for the Siemens FileConnection: the phone's file system as JSR-75 serves it.
 */
package com.siemens.mp.io.file;

public interface FileConnection extends javax.microedition.io.file.FileConnection {
}
