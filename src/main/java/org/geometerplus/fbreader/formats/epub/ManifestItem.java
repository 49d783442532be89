/*
 * Holds one manifest entry's href and media type, plus two fixed int bounds, start and end.
 */
package org.geometerplus.fbreader.formats.epub;

class ManifestItem {
	String href = "";
	String mediaType = "";
	final int start;
	final int end;

	ManifestItem(int start, int end) {
		this.start = start;
		this.end = end;
	}
}
