/*
 * Appends raw bytes to one file. open creates any missing parent directories and the file, then
 * holds an append-mode stream that write and close use. All three methods share the object lock,
 * and IO errors are printed rather than thrown.
 */
package com.quavador.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class LogFileWriter {

	private File file = null;
	private FileOutputStream fileOutputStream = null;

	public final synchronized void open(String filepath) {
		file = new File(filepath);

		File dir = file.getParentFile();
		// The mkdirs result is not checked; if it fails, createNewFile below throws and no new
		// stream is opened.
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		
		try {
			if(!file.exists()) {
				file.createNewFile();
			}
			// An existing file is appended to as well.
			fileOutputStream = new FileOutputStream(file, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final synchronized void write(byte[] bytes) {
		try {
			// Writes made while no stream is held, such as before open or after close, are
			// silently dropped.
			if(fileOutputStream != null) {
				fileOutputStream.write(bytes);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public final synchronized void close() {
		if(fileOutputStream != null) {
			try {
				fileOutputStream.flush();
				fileOutputStream.close();
				// Nulling lets later writes be ignored and makes a second close do nothing.
				fileOutputStream = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
