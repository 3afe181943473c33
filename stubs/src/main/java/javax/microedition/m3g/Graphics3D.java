/*
 * Stand-in for the M3G Graphics3D. No renderer is behind it: binding, rendering and releasing draw
 * nothing, so the 2D drawing around them shows alone.
 */
package javax.microedition.m3g;

public class Graphics3D {
	private static Graphics3D instance;
	private Object target;

	public static Graphics3D getInstance() {
		if (instance == null) {
			instance = new Graphics3D();
		}
		return instance;
	}

	public void bindTarget(Object target) {
		this.target = target;
	}

	public void render(World world) {
	}

	public void releaseTarget() {
		target = null;
	}
}
