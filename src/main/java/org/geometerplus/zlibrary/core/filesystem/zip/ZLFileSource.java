/*
 * Adapts a ZLFile to InputSource, so each getInputStream call returns that file's getInputStream
 * result.
 */
package org.geometerplus.zlibrary.core.filesystem.zip;

import java.io.IOException;
import java.io.InputStream;

import org.geometerplus.zlibrary.core.filesystem.InputSource;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;

final class ZLFileSource implements InputSource {
	final ZLFile file;

	ZLFileSource(ZLFile file) {
		this.file = file;
	}

	public InputStream getInputStream() throws IOException {
		return file.getInputStream();
	}
}
