/*
 * Thin file helper bound to a Context. It writes a string to an absolute path, reads a whole file
 * back into a string, and tests whether a path exists. The activation screen uses it to store its
 * activation records, and the boot receiver uses it to check whether they exist.
 */
package com.fennotro.activate;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileService {

	private Context context;

	public FileService(Context context) {
		this.context = context;
	}

	/**
	 * 保存文件
	 */
	public void saveFile(String filename, String content) throws Exception {

		File file = new File(filename);
		FileOutputStream outStream = new FileOutputStream(file);
		// Encodes with the platform default charset, and readFile decodes with the same default,
		// so text written and read on one device round-trips.
		outStream.write(content.getBytes());

		outStream.close();
	}

	/**
	 * 读取文件
	 */
	public String readFile(String filename) throws Exception {

		File file = new File(filename);

		FileInputStream instream = new FileInputStream(file);

		byte[] buffer = new byte[1024];

		ByteArrayOutputStream outstream = new ByteArrayOutputStream();

		while (true) {

			int len = instream.read(buffer);
			// read returns -1 only at end of stream; a short read copies just len bytes.
			if (len == -1) {
				break;
			}
			outstream.write(buffer, 0, len);

		}

		byte[] data = outstream.toByteArray();

		instream.close();

		outstream.close();

		return new String(data);
	}

	public boolean fileIsExists(String strFile) {
		try {
			File f = new File(strFile);
			if (!f.exists()) {
				return false;
			}

		} catch (Exception e) {
			// Any failure to build or test the path counts as "not there".
			return false;
		}

		return true;
	}
}
