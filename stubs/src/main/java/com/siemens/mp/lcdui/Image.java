/*
 * Stand-in for the Siemens Image helpers that read and write pictures in the phone's file system.
 * A name is a path of that file system, such as 0:/Pictures/x.jpg or 0:\Pictures\x.jpg; the files
 * are reached through Connector.open("file:///...") as the game's own are.
 */
package com.siemens.mp.lcdui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.microedition.io.Connector;

import com.siemens.mp.io.file.FileConnection;

public class Image {
	// Gives null when there is no such file. The game asks for no scaling.
	public static javax.microedition.lcdui.Image createImageFromFile(String name, boolean scale) throws IOException {
		FileConnection file = (FileConnection) Connector.open("file:///" + name, Connector.READ);
		try {
			if (!file.exists()) {
				return null;
			}
			InputStream in = file.openInputStream();
			try {
				return javax.microedition.lcdui.Image.createImage(in);
			} finally {
				in.close();
			}
		} finally {
			file.close();
		}
	}

	// Writes the image as a JPEG file, the format the game asks for (2), replacing any file of
	// that name.
	public static void writeImageToFile(javax.microedition.lcdui.Image image, String name, int format) throws IOException {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		picture.setRGB(0, 0, width, height, pixels, 0, width);
		FileConnection file = (FileConnection) Connector.open("file:///" + name);
		try {
			if (!file.exists()) {
				file.create();
			}
			OutputStream out = file.openOutputStream();
			try {
				ImageIO.write(picture, "jpg", out);
			} finally {
				out.close();
			}
		} finally {
			file.close();
		}
	}
}
