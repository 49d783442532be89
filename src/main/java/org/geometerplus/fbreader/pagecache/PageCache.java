package org.geometerplus.fbreader.pagecache;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.fbreader.book.Book;
import org.geometerplus.zlibrary.core.util.ZLColor;
import org.geometerplus.zlibrary.text.model.ZLTextModel;
import org.geometerplus.zlibrary.text.view.ZLTextPage;
import org.geometerplus.zlibrary.text.view.ZLTextParagraphCursor;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;
import org.geometerplus.zlibrary.text.view.BaseTextView;
import org.geometerplus.zlibrary.text.view.FitMode;
import org.geometerplus.zlibrary.text.view.ZLTextColorStyle;

/**
 * Laid-out pages kept in reading order, built outward in both directions from a starting cursor.
 */
public final class PageCache extends BaseTextView{

	/**
	 * Guards pages while buildPages inserts, so getPageOffset never sees a half-done add.
	 */
	private ReentrantLock lock = new ReentrantLock();
	
	public ArrayList pages = new ArrayList();
	
	private Book myBook = null;
	
	public PageCache(FBReader f) {
		super(f);
	}

	@Override
	public synchronized void setModel(ZLTextModel textmodel) {
		super.setModel(textmodel);
		if (textmodel == null && myBook != null) {
			try {
				myBook.getPlugin().release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setBook(Book b) {
		Title = b.Title;		
		myBook = b;
	}

	@Override
	public FitMode getFitMode() {
		return FitMode.all;
	}

	@Override
	public int getLeftMargin() {
		return settings.left_margin;
	}

	@Override
	public int getRightMargin() {
		return settings.right_margin;
	}

	@Override
	public int getTopMargin() {
		if (settings.NovelMode && !settings.ScrollMode) {
			return settings.top_margin;
		} else {
			return 0;
		}
	}

	@Override
	public int getBottomMargin() {
		if (settings.NovelMode && !settings.ScrollMode) {
			return settings.bottom_margin;
		} else {
			return 0;
		}
	}

	@Override
	public int getColumnSpacing() {
		return 20;
	}

	@Override
	public boolean twoColumnView() {
		return false;
	}

	@Override
	public ZLColor getBackgroundColor() {
		return settings.bgColor;
	}

	@Override
	public ZLColor getSelectionBackgroundColor() {
		return settings.bgColor;
	}

	@Override
	public ZLColor getForegroundColor() {
		return settings.fontColor;
	}

	@Override
	public ZLColor getTextColor(ZLTextColorStyle zltextstyle) {
		@SuppressWarnings("unused")
		byte byte0 = zltextstyle.styleType;
		return settings.fontColor;
	}

	@Override
	public ZLColor getHighlightingColor() {
		return settings.bgColor;
	}
	
	@Override
	public void reset() {
		super.reset();
		pages.clear();
		building = false;
		complete = false;
	}
	
	@Override
	public Bitmap getWallpaper() {
		return settings.wallPaper;
	}
	
	/**
	 * Finds the cached page with the same StartCursor and steps by offset. Returns null if there
	 * is no match or the target falls outside the list.
	 */
	public ZLTextPage getPageOffset(ZLTextPage ztp, int offset) {		
		lock.lock();
		
		ZLTextPage r = null;
		for (int i=0;i<pages.size();i++) {
			ZLTextPage ztp1 = (ZLTextPage)pages.get(i);
			if (ztp1.StartCursor.equals(ztp.StartCursor)) {
				if ((i + offset >= 0) && (i + offset < pages.size())) {
					r = (ZLTextPage)pages.get(i + offset);					
				}
				break;
			}
		}

		lock.unlock();
		
		return r;
	}
	
	public int indexOfPage(ZLTextPage ztp) {
		// Reads without the lock, so it gives -1 until a build without a handler has finished.
		if (!complete) return -1;
		
		for (int i=0;i<pages.size();i++) {
			ZLTextPage ztp1 = (ZLTextPage)pages.get(i);
			if (ztp1.StartCursor.equals(ztp.StartCursor)) {
				return i;
			}
		}
		return -1;
	}
	
	public volatile boolean cancelled = false;
	public boolean building = false;
	public boolean complete = false;
	
	/**
	 * Each pass adds one page after the last and one before the first. It stops when both text
	 * ends are reached or when cancelled is set.
	 */
	public synchronized void buildPages(ZLTextWordCursor ztwordcursor, Bitmap bitmap, Handler handler) {
		if (textModel == null) return;
		cancelled = false;	
		building = true;
		complete = false;
		pages.clear();
		
		// With no cursor, building starts at paragraph 0.
		if (ztwordcursor == null) {
			ztwordcursor = new ZLTextWordCursor();
			ZLTextParagraphCursor ztp = ZLTextParagraphCursor.cursor(textModel, 0);
			ztwordcursor.setCursor(ztp);
		}
		boolean finishF = false;
		boolean finishB = false;
		while (true) {
			if (cancelled) break;
			ZLTextPage page1;
			ZLTextPage page;
			if (pages.size() == 0) {
				page = null;
			} else {
				page = (ZLTextPage)pages.get(pages.size() - 1);
			}
			// Once three pages exist, message 3 is sent on every later pass.
			if (handler != null && pages.size() >= 3) {
				Message message = new Message();
				message.obj = this;
				message.what = 3;
				handler.sendMessage(message);
			}
			if (pages.size() != 0 && page.EndCursor.isEndOfText()) {
				finishF = true;
			} else {
				// The new page starts where the previous last page ends.
				page1 = new ZLTextPage(bitmap);
				if (pages.size() == 0) {
					page1.StartCursor.setCursor(ztwordcursor);
				} else {
					page1.StartCursor.setCursor(page.EndCursor);
				}
				page1.PaintState = 2;
				layoutPage(bitmap, page1);
				lock.lock();				
				pages.add(page1);		
				lock.unlock();
			}			
			page = (ZLTextPage)pages.get(0);
			
			if (!page.StartCursor.isStartOfText()) {
				// The new first page ends where the old first page starts.
				page1 = new ZLTextPage(bitmap);
				page1.EndCursor.setCursor(page.StartCursor);
				page1.PaintState = 3;
				layoutPage(bitmap, page1);

				lock.lock();				
				pages.add(0, page1);		
				lock.unlock();
			} else {
				finishB = true;
			}
			if (finishF && finishB) break;
		}
		building = false;
		// A cancelled build sends nothing and leaves complete false. With a handler, completion
		// goes out as message 1 with the page count in arg2.
		if (!cancelled) {
			if (handler != null) {
				Message message = new Message();
				message.obj = this;
				message.what = 1;
				message.arg2 = pages.size();
				handler.sendMessage(message);
			} else {
				complete = true;
			}
		}
	}
	
}
