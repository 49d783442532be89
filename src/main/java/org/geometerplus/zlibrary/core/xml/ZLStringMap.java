package org.geometerplus.zlibrary.core.xml;

import org.xml.sax.Attributes;

/**
 * The attributes of the element being handled.
 */
public final class ZLStringMap {
	private final Attributes attributes;

	/**
	 * SAX reuses the Attributes object, so a map is valid only during the startElement call it was
	 * built in.
	 */
	ZLStringMap(Attributes attributes) {
		this.attributes = attributes;
	}

	/**
	 * Null when the element has no attribute with this qualified name.
	 */
	public String getValue(String name) {
		return attributes.getValue(name);
	}
}
