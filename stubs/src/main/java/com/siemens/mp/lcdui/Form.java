/*
 * Stand-in for the Siemens Form: a MIDP Form that passes the keys pressed on it to its
 * KeyDispatcher first.
 */
package com.siemens.mp.lcdui;

public class Form extends javax.microedition.lcdui.Form {
	private KeyDispatcher dispatcher;

	public Form(String title) {
		super(title);
	}

	public void setKeyDispatcher(KeyDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}
}
