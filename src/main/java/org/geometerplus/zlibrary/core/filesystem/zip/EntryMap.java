package org.geometerplus.zlibrary.core.filesystem.zip;

import java.util.LinkedHashMap;

/**
 * The entries of a ZipArchiveReader, by name in archive order; empty until its directory is read.
 */
final class EntryMap extends LinkedHashMap {
	/**
	 * The reader is not kept; the map starts empty.
	 */
	EntryMap(ZipArchiveReader reader) {
	}
}
