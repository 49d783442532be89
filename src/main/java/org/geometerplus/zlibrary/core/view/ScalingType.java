package org.geometerplus.zlibrary.core.view;

/**
 * How a picture meets its maximum size: OriginalSize only shrinks a larger picture, FitMaximum
 * also enlarges a smaller one.
 */
public enum ScalingType {
	/**
	 * BaseTextView picks this unless its FitMode is all.
	 */
	OriginalSize,
	FitMaximum
}
