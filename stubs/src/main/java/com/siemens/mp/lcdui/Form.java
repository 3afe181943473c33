/*
 * Stand-in for the Siemens Form: a MIDP Form that passes the keys pressed on it to its
 * KeyDispatcher first.
 */
package com.siemens.mp.lcdui;

import javax.microedition.lcdui.KeyForm;

public class Form extends KeyForm {
	private KeyDispatcher dispatcher;

	public Form(String title) {
		super(title);
	}

	public void setKeyDispatcher(KeyDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	protected boolean keyEvent(int keyCode) {
		return dispatcher != null && dispatcher.keyEvent(keyCode);
	}
}
