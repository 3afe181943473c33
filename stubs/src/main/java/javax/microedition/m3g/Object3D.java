/*
 * Stand-in for the M3G (JSR 184) Object3D: a scene object with a user id, its children for find,
 * and its animation tracks. No 3D engine is behind it.
 */
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D {
	int userID;
	Vector children = new Vector();
	Vector tracks = new Vector();

	public Object3D find(int id) {
		if (userID == id) {
			return this;
		}
		for (int i = 0; i < children.size(); i++) {
			Object3D found = ((Object3D) children.elementAt(i)).find(id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public int getAnimationTrackCount() {
		return tracks.size();
	}

	public AnimationTrack getAnimationTrack(int index) {
		return (AnimationTrack) tracks.elementAt(index);
	}

	public int animate(int time) {
		return 0;
	}
}
