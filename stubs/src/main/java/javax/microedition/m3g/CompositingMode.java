/*
 * Stand-in for the M3G CompositingMode: keeps its settings.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
	public static final int ALPHA = 64;
	private int blending;
	private boolean alphaWrite;

	public void setBlending(int mode) {
		blending = mode;
	}

	public void setAlphaWriteEnable(boolean enable) {
		alphaWrite = enable;
	}
}
