package org.geometerplus.android.fbreader;

import android.graphics.Bitmap;

import org.geometerplus.zlibrary.core.util.ZLColor;

/**
 * The reader controller: the reading settings the views read.
 */
public class FBReader {
	public int left_margin = 16;
	public int right_margin = 16;
	public int top_margin = 24;
	public int bottom_margin = 24;
	public boolean NovelMode = false;
	public boolean ScrollMode = false;
	public ZLColor bgColor = new ZLColor(250, 246, 236);
	public ZLColor fontColor = new ZLColor(40, 40, 40);
	public Bitmap wallPaper = null;
	/**
	 * The body text's size in pixels.
	 */
	public int fontSize = 18;
}
