/*
 * Stand-in for the M3G World, the root of a scene. The scenes the game loads are not written, so
 * the Loader builds a World whose find(id) yields a Mesh for any id asked for.
 */
package javax.microedition.m3g;

public class World extends Node {
	public Object3D find(int id) {
		Object3D found = super.find(id);
		if (found == null) {
			found = new Mesh();
			found.userID = id;
			children.addElement(found);
		}
		return found;
	}
}
