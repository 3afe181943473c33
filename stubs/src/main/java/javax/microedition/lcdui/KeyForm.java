/*
 * Part of the Siemens Form stand-in: a Form that offers each key pressed on it to keyEvent first,
 * and handles it as a MIDP Form does only when keyEvent leaves it. It lies in this package because
 * a Form hears its keys only here.
 */
package javax.microedition.lcdui;

public class KeyForm extends Form {
	public KeyForm(String title) {
		super(title);
	}

	protected boolean keyEvent(int keyCode) {
		return false;
	}

	void keyPressed(int keyCode) {
		if (!keyEvent(keyCode)) {
			super.keyPressed(keyCode);
		}
	}
}
