/*
 * Gives tests ZLFiles under the test archive folder and reads a file's whole content as UTF-8
 * text.
 */
package org.geometerplus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;

public final class TestFiles {
	public static final String DIR = "src/test/resources/archives/";

	public static ZLFile file(String path) {
		return ZLFile.createFileByPath(DIR + path);
	}

	public static String read(ZLFile file) throws IOException {
		final InputStream in = file.getInputStream();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[100];
		// Copies in chunks of up to 100 bytes until read returns -1 at the end of the stream.
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		in.close();
		return out.toString("UTF-8");
	}
}
