package org.geometerplus.zlibrary.ui.android.view;

/**
 * The turns drawn from two whole page pictures, without a fold: the slide and the cross-fade.
 */
abstract class ShiftAnimation extends PageAnimation {
}
