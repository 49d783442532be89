package org.geometerplus.zlibrary.core.xml;

import java.util.HashMap;

/**
 * Handlers for ZLXMLProcessor.read; a handler that returns true stops the read.
 */
public abstract class ZLXMLReaderAdapter {
	/**
	 * Namespace URIs by the prefixes the document declares ("" for the default one).
	 */
	final HashMap namespaces = new HashMap();

	/**
	 * Override to return true when testTag is used; otherwise namespaces stays empty.
	 */
	public boolean processNamespaces() {
		return false;
	}

	public boolean startElementHandler(String tag, ZLStringMap attributes) {
		return false;
	}

	public boolean endElementHandler(String tag) {
		return false;
	}

	public void characterDataHandler(char[] ch, int start, int length) {
	}

	/**
	 * Whether tag, written with one of the document's prefixes or none, is name in namespace ns.
	 */
	public boolean testTag(String ns, String name, String tag) {
		// "dc:title" gives prefix "dc" and local name "title"; with no colon, colon is -1, so the
		// prefix is "" and the whole tag is the name.
		final int colon = tag.indexOf(':');
		final String prefix = colon < 0 ? "" : tag.substring(0, colon);
		return name.equals(tag.substring(colon + 1)) && ns.equals(namespaces.get(prefix));
	}
}
