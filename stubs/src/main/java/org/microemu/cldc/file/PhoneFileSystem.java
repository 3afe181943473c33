/*
 * Part of the Siemens phone stand-in: the phone's file system under the file: scheme, kept in a
 * folder of this machine that the system property phone.filesystem names (by default
 * ~/.microemulator/filesystem). Each Connector.open("file:///...") gives a Siemens FileConnection;
 * microemu-jsr-75's FileSystemFileConnection does the file work (it lies in this package for its
 * constructor that takes the folder). A path may use '\' as well as '/', as the phone's do.
 */
package org.microemu.cldc.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.microedition.io.Connection;

import org.microemu.microedition.io.ConnectorAdapter;

public class PhoneFileSystem extends ConnectorAdapter {
	private final File root;

	// Makes the phone's own folders, given as paths from the file system's root.
	public PhoneFileSystem(String[] folders) {
		String folder = System.getProperty("phone.filesystem");
		root = folder != null ? new File(folder) : new File(System.getProperty("user.home"), ".microemulator/filesystem");
		root.mkdirs();
		for (int n = 0; n < folders.length; n++) {
			new File(root, folders[n]).mkdirs();
		}
	}

	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		// file://<host>/<path>, the host left empty
		String path = name.substring("file://".length()).replace('\\', '/');
		return new SiemensFileConnection(new FileSystemFileConnection(root.getPath(), path, null));
	}

	static class SiemensFileConnection implements com.siemens.mp.io.file.FileConnection {
		private final FileSystemFileConnection file;

		SiemensFileConnection(FileSystemFileConnection file) {
			this.file = file;
		}

		public boolean exists() {
			return file.exists();
		}

		// jsr-75 lists every entry, so the filter is applied here.
		public Enumeration list(String filter, boolean includeHidden) throws IOException {
			Pattern pattern = Pattern.compile(Pattern.quote(filter).replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE);
			Vector names = new Vector();
			for (Enumeration all = file.list(null, includeHidden); all.hasMoreElements();) {
				String entry = (String) all.nextElement();
				if (pattern.matcher(entry).matches()) {
					names.addElement(entry);
				}
			}
			return names.elements();
		}

		public void create() throws IOException {
			file.create();
		}

		public void mkdir() throws IOException {
			file.mkdir();
		}

		public void delete() throws IOException {
			file.delete();
		}

		public InputStream openInputStream() throws IOException {
			return file.openInputStream();
		}

		public OutputStream openOutputStream() throws IOException {
			return file.openOutputStream();
		}

		public void close() throws IOException {
			file.close();
		}
	}
}
