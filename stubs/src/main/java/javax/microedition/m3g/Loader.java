/*
 * Stand-in for the M3G Loader. A PNG resource is read for real into an Image2D. The .m3g scenes
 * are not written: for one of them it gives a World whose find(id) yields a Mesh with one
 * Appearance.
 */
package javax.microedition.m3g;

import java.io.IOException;
import javax.microedition.lcdui.Image;

public class Loader {
	public static Object3D[] load(String name) throws IOException {
		if (name.endsWith(".m3g")) {
			return new Object3D[] {new World()};
		}
		return new Object3D[] {new Image2D(Image2D.RGBA, Image.createImage(name))};
	}
}
