package org.geometerplus.zlibrary.ui.android.view;

/**
 * The turns that move whole pages, drawn into PageView's buffer.
 */
abstract class ShiftAnimation extends PageAnimation {
}
