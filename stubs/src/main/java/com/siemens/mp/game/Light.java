/*
 * Stand-in for the Siemens Light: keeps the state of the phone's backlight.
 */
package com.siemens.mp.game;

public class Light {
	private static boolean on = true;

	public static void setLightOn() {
		on = true;
	}

	public static void setLightOff() {
		on = false;
	}
}
