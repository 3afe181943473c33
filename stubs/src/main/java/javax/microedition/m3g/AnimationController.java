/*
 * Stand-in for the M3G AnimationController.
 */
package javax.microedition.m3g;

public class AnimationController extends Object3D {
}
