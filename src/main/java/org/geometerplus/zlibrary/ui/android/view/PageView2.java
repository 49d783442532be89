/*
 * Holds one page of a scrolling view: its laid-out text, a syncState saying which cursor the
 * layout starts from, and the bitmap it is rendered into. A RenderQueue thread fills the bitmap
 * and sets the status, while drawCanvas reads both. The page is drawn only when both are ready,
 * and freeing the bitmap sends the page back to be rendered. Its rectangle comes from an offset
 * plus the fixed width and height.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import org.geometerplus.zlibrary.text.view.ZLTextPage;

/**
 * A page of PagedScrollView: its text (pageData), how its cursors are known (syncState: 0 not
 * yet, 2 from its start, 3 from its end, 1 laid out), and its bitmap, drawn at its offset.
 */
final class PageView2 implements IViewInterface {
	ZLTextPage pageData = new ZLTextPage(null);
	int syncState = 0;
	Bitmap bitmap;
	private int width;
	private int fixedHeight;
	private RenderQueue renderService;
	private RenderStatus renderStatus = RenderStatus.NONE;
	private Point offset = new Point(0, 0);
	private int pageId;

	public void drawCanvas(Canvas c) {
		// The field is read once into a local, so a deallocBitmap on another thread between the
		// check and the draw cannot pass null to drawBitmap.
		final Bitmap b = bitmap;
		if (renderStatus == RenderStatus.RENDERED && b != null) c.drawBitmap(b, offset.x, offset.y, null);
	}

	public void setViewSize(int realWidth, int fixHeight, int realHeight) {
		width = realWidth;
		fixedHeight = fixHeight;
	}

	public void setRenderService(RenderQueue service) {
		renderService = service;
	}

	public void release() {
		deallocBitmap();
		clear();
	}

	public boolean checkUpdated() {
		return renderStatus == RenderStatus.RENDERED;
	}

	/**
	 * Renders the page again.
	 */
	public void refresh() {
		if (renderService != null) renderService.enqueue(new PageRenderTask(this));
	}

	public boolean allocBitmap() {
		// A bitmap that already exists is kept and reused, so calling this again costs nothing.
		if (bitmap == null) {
			try {
				// RGB_565 takes two bytes per pixel. When memory runs out, false makes RenderQueue
				// call recycle and try once more before it discards the page.
				bitmap = Bitmap.createBitmap(width, fixedHeight, Bitmap.Config.RGB_565);
			} catch (OutOfMemoryError e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The page keeps its layout and is rendered again when needed.
	 */
	public void deallocBitmap() {
		bitmap = null;
		renderStatus = RenderStatus.NONE;
	}

	public Rect getPageRect() {
		// For example, offset (0, 800), width 480 and fixed height 800 give the rectangle (0, 800,
		// 480, 1600).
		return new Rect(offset.x, offset.y, offset.x + width, offset.y + fixedHeight);
	}

	public int getPageTopY() {
		return offset.y;
	}

	public int getPageBottomY() {
		return offset.y + fixedHeight;
	}

	public void setRenderStatus(RenderStatus rs) {
		renderStatus = rs;
	}

	public RenderStatus getRenderStatus() {
		return renderStatus;
	}

	public int getFixedHeight() {
		return fixedHeight;
	}

	public void clear() {
		// The fresh page has no cursors, and syncState 0 makes RenderQueue discard the page until
		// its cursors are set again.
		pageData = new ZLTextPage(null);
		syncState = 0;
		renderStatus = RenderStatus.NONE;
	}

	public void setPageId(int pageId) {
		this.pageId = pageId;
	}

	/**
	 * The Point object itself is stored, not a copy, so changing that Point later moves the page.
	 */
	public void setPageOffset(Point offset) {
		this.offset = offset;
	}

	public Point getPageOffset() {
		return offset;
	}

	public int getPageId() {
		return pageId;
	}
}
