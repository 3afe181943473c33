/*
 * Stand-in for the Siemens Image helpers that read and write pictures in the phone's file system.
 */
package com.siemens.mp.lcdui;

import java.io.IOException;

public class Image {
	public static javax.microedition.lcdui.Image createImageFromFile(String name, boolean scale) throws IOException {
		throw new IOException("no file system");
	}

	public static void writeImageToFile(javax.microedition.lcdui.Image image, String name, int format) throws IOException {
		throw new IOException("no file system");
	}
}
