package org.geometerplus.zlibrary.text.view;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * A page of text between StartCursor and EndCursor. PaintState 2 asks for a layout forward from
 * StartCursor, 3 backward from EndCursor; 1 means LineInfos are laid out.
 */
public final class ZLTextPage {
	public final ZLTextWordCursor StartCursor = new ZLTextWordCursor();
	public final ZLTextWordCursor EndCursor = new ZLTextWordCursor();
	/**
	 * layoutPage treats every state but 3 as forward, so the initial 0 acts like 2.
	 */
	public int PaintState = 0;
	/**
	 * Each layout replaces the whole list.
	 */
	public final ArrayList<LineInfo> LineInfos = new ArrayList<LineInfo>();

	/**
	 * The bitmap is the one the page will be painted on; layout takes its size when asked.
	 */
	public ZLTextPage(Bitmap bitmap) {
	}
}
