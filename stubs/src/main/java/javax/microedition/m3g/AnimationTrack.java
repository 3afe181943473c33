/*
 * Stand-in for the M3G AnimationTrack: a keyframe sequence and its controller.
 */
package javax.microedition.m3g;

public class AnimationTrack extends Object3D {
	private KeyframeSequence sequence;
	private AnimationController controller = new AnimationController();

	public AnimationTrack(KeyframeSequence sequence) {
		this.sequence = sequence;
	}

	public KeyframeSequence getKeyframeSequence() {
		return sequence;
	}

	public AnimationController getController() {
		return controller;
	}
}
