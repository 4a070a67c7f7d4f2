/*
 * Copies one stream into another through an 8 KB buffer until the input ends, then flushes;
 * neither stream is closed.
 */
package com.dalvatra.meiliwenhua.crop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtil {

	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = input.read(buffer)) != -1) {
			output.write(buffer, 0, n);
		}
		output.flush();
	}
}
