package org.geometerplus.zlibrary.core.filesystem;

import java.io.IOException;
import java.io.InputStream;

/**
 * Something that can be read from its start as often as needed.
 */
public interface InputSource {
	/**
	 * Each call gives a new stream that starts at the first byte.
	 */
	public InputStream getInputStream() throws IOException;
}
