/*
 * Stand-in for the Siemens Resource: the center key icons are blank.
 */
package com.siemens.mp.resource;

import javax.microedition.lcdui.Image;

public class Resource {
	public static Image getCenterKeyIcon(int icon) {
		return Image.createImage(16, 16);
	}
}
