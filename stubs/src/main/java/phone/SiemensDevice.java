/*
 * Part of the Siemens phone stand-in (phone/device.xml names this class): MicroEmulator's device
 * with the phone's file system put under the file: scheme, its system folders made.
 */
package phone;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.microemu.cldc.file.PhoneFileSystem;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.microedition.ImplFactory;

public class SiemensDevice extends J2SEDevice {
	public void init() {
		super.init();
		Vector folders = new Vector();
		for (Iterator i = getSystemProperties().entrySet().iterator(); i.hasNext();) {
			Map.Entry property = (Map.Entry) i.next();
			if (((String) property.getKey()).startsWith("com.siemens.mp.systemfolder.")) {
				folders.addElement(property.getValue());
			}
		}
		String[] paths = new String[folders.size()];
		folders.copyInto(paths);
		ImplFactory.registerGCF("file", new PhoneFileSystem(paths));
	}
}
