/*
 * Scans XML for a rootfile element, matched case-insensitively, and records its full-path
 * attribute. Returning true once a path is found asks the reader to stop, so the first rootfile
 * that has one wins.
 */
package org.geometerplus.fbreader.formats.epub;

import org.geometerplus.zlibrary.core.xml.ZLStringMap;
import org.geometerplus.zlibrary.core.xml.ZLXMLReaderAdapter;

class RootFileReader extends ZLXMLReaderAdapter {
	private String rootFilePath;
	
	public String getRootFilePath() {
		return rootFilePath;
	}
	
	@Override
	public boolean startElementHandler(String tag, ZLStringMap attributes) {
		if ("rootfile".equalsIgnoreCase(tag)) {
			rootFilePath = attributes.getValue("full-path");
			return rootFilePath != null;
		} else {
			return false;
		}
	}
}
