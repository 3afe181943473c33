/*
 * Stand-in for the M3G Texture2D: an Image2D and its blending function.
 */
package javax.microedition.m3g;

public class Texture2D extends Object3D {
	public static final int FUNC_REPLACE = 228;
	private Image2D image;
	private int blending;

	public Texture2D(Image2D image) {
		this.image = image;
	}

	public void setBlending(int func) {
		blending = func;
	}
}
