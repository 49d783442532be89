package org.geometerplus.zlibrary.text.view;

/**
 * How pictures meet the page: all scales each to fill the text area, none only shrinks larger ones.
 */
public enum FitMode {
	/**
	 * BaseTextView maps none to OriginalSize and all to FitMaximum.
	 */
	none,
	all
}
