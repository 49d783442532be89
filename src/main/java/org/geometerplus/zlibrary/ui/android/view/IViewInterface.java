package org.geometerplus.zlibrary.ui.android.view;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

public interface IViewInterface {
	
	/**
	 * Tracks a page's rendering job: NONE before a job is set, INQUEUE once queued, RENDERED when
	 * finished.
	 */
	public enum RenderStatus {
		/*
		 * None : rendering service hasn't set job
		 * INQUEUE : rendering service has set job but hasn't finished
		 * RENDERED : rendering service finished job
		 */
		NONE,
		INQUEUE,
		RENDERED
	};

	
	public void drawCanvas(Canvas c);
	
	/**
	 * The view takes a real width and a fixed height (the page's, which getFixedHeight gives
	 * back), and a real height.
	 */
	public void setViewSize(int realWidth, int fixHeight, int realHeight);
	
	public void setRenderService(RenderQueue service);
	
	public void release();
	
	public boolean checkUpdated();
	
	public void refresh();
	
	/**
	 * Bitmap allocation reports success, so callers can tell whether it worked before drawing.
	 */
	public boolean allocBitmap();
	public void deallocBitmap();
	
	public Rect getPageRect();
	
	public int getPageTopY();
	
	public int getPageBottomY();
	
	public void setRenderStatus(RenderStatus rs);
	
	public RenderStatus getRenderStatus();
	
	public int getFixedHeight();
	
	public void clear();
	
	public void setPageId(int pageId);
	
	public void setPageOffset(Point offset);
	
	public Point getPageOffset();
	
	public int getPageId();
}
