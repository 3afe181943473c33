/*
 * Stand-in for the Siemens Command: a MIDP Command with an icon for the center key.
 */
package com.siemens.mp.lcdui;

import javax.microedition.lcdui.Image;

public class Command extends javax.microedition.lcdui.Command {
	private Image icon;

	public Command(String label, int commandType, int priority, Image icon) {
		super(label, commandType, priority);
		this.icon = icon;
	}

	public Command(String shortLabel, String longLabel, int commandType, int priority, Image icon) {
		super(shortLabel, longLabel, commandType, priority);
		this.icon = icon;
	}
}
