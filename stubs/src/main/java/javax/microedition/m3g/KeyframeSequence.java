/*
 * Stand-in for the M3G KeyframeSequence: only its duration.
 */
package javax.microedition.m3g;

public class KeyframeSequence extends Object3D {
	private int duration;

	public KeyframeSequence(int duration) {
		this.duration = duration;
	}

	public int getDuration() {
		return duration;
	}
}
