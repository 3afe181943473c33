/*
 * Stand-in for the M3G Node: a part of a scene graph.
 */
package javax.microedition.m3g;

public abstract class Node extends Object3D {
}
