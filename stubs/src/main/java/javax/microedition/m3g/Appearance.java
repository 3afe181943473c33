/*
 * Stand-in for the M3G Appearance: holds a compositing mode and textures.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D {
	private CompositingMode compositingMode;
	private Texture2D[] textures = new Texture2D[2];

	public CompositingMode getCompositingMode() {
		return compositingMode;
	}

	public void setCompositingMode(CompositingMode mode) {
		compositingMode = mode;
	}

	public void setTexture(int index, Texture2D texture) {
		textures[index] = texture;
	}
}
