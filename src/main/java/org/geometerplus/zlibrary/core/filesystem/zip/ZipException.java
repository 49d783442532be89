package org.geometerplus.zlibrary.core.filesystem.zip;

import java.io.IOException;

/**
 * This exception is thrown when problems occur while working with ZIP file.
 * It can be related to wrong ZIP structure or I/O errors.
 *
 */
public class ZipException extends IOException {
	/**
	 * Creates the exception with given message.
	 * @param message exception message
	 */
	public ZipException(String message) {
		// As an IOException subclass, this reaches every caller that already handles I/O failures
		// from the readers.
		super(message);
	}

	/**
	 * Creates the exception with given cause.
	 * @param cause exception cause
	 */
	public ZipException(Throwable cause) {
		super(cause);
	}
}
