/*
 * Stand-in for the M3G Mesh, with one Appearance.
 */
package javax.microedition.m3g;

public class Mesh extends Node {
	private Appearance appearance = new Appearance();

	public Appearance getAppearance(int index) {
		return appearance;
	}
}
