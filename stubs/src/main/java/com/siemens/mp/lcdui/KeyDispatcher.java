/*
 * Stand-in for the Siemens KeyDispatcher: receives the keys pressed on a Siemens Form first and
 * tells whether it used them.
 */
package com.siemens.mp.lcdui;

public interface KeyDispatcher {
	boolean keyEvent(int key);
}
