package org.geometerplus.zlibrary.text.view;

/**
 * The kind of text a colour is asked for; 0 is regular text.
 */
public final class ZLTextColorStyle {
	/**
	 * A new style has styleType 0.
	 */
	public byte styleType;
}
