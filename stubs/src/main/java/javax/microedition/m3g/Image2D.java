/*
 * Stand-in for the M3G Image2D: the pixels of a loaded picture.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
	public static final int RGBA = 100;
	private Image image;

	public Image2D(int format, Object image) {
		this.image = (Image) image;
	}
}
