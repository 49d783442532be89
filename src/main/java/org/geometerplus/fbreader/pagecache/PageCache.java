/*
 * Lays out a whole text model as an ordered list of ZLTextPage objects, so callers can look up
 * neighbouring pages or a page's index. buildPages grows the list in both directions from a start
 * cursor. It appends forward pages and prepends backward ones until both ends of the text are
 * reached or cancelled is set. Colours, wallpaper and margins come from the shared settings
 * object. Page inserts and getPageOffset share a lock, while buildPages and setModel synchronize
 * on the instance.
 */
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

public final class PageCache extends BaseTextView{

	/**
	 * Guards pages between inserts in buildPages and lookups in getPageOffset.
	 */
	private ReentrantLock lock = new ReentrantLock();
	
	public ArrayList pages = new ArrayList();
	
	private Book myBook = null;
	
	public PageCache(FBReader reader) {
		super(reader);
	}

	@Override
	public synchronized void setModel(ZLTextModel model) {
		super.setModel(model);
		// Clearing the model releases the book's format plugin; any exception is only printed.
		if (model == null && myBook != null) {
			try {
				myBook.getPlugin().release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setBook(Book book) {
		Title = book.Title;		
		myBook = book;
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
		// Vertical margins apply only in novel mode without scrolling; otherwise they are zero.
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
	public ZLColor getTextColor(ZLTextColorStyle style) {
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
	 * Finds the cached page whose start cursor matches and returns the page offset positions away.
	 * A match at index 4 with offset -1 gives index 3. Returns null when nothing matches or the
	 * target is out of range.
	 */
	public ZLTextPage getPageOffset(ZLTextPage page, int offset) {		
		lock.lock();
		
		ZLTextPage result = null;
		for (int i=0;i<pages.size();i++) {
			ZLTextPage cached = (ZLTextPage)pages.get(i);
			if (cached.StartCursor.equals(page.StartCursor)) {
				if ((i + offset >= 0) && (i + offset < pages.size())) {
					result = (ZLTextPage)pages.get(i + offset);					
				}
				break;
			}
		}

		lock.unlock();
		
		return result;
	}
	
	public int indexOfPage(ZLTextPage page) {
		// Gives -1 until a build has finished with no handler, since complete is set only then.
		if (!complete) return -1;
		
		for (int i=0;i<pages.size();i++) {
			ZLTextPage cached = (ZLTextPage)pages.get(i);
			if (cached.StartCursor.equals(page.StartCursor)) {
				return i;
			}
		}
		return -1;
	}
	
	public volatile boolean cancelled = false;
	public boolean building = false;
	public boolean complete = false;
	
	/**
	 * Each pass adds at most one page after the last and one before the first, so the list stays
	 * in reading order.
	 */
	public synchronized void buildPages(ZLTextWordCursor cursor, Bitmap bitmap, Handler handler) {
		if (textModel == null) return;
		cancelled = false;	
		building = true;
		complete = false;
		pages.clear();
		
		// With no cursor, building starts at paragraph 0.
		if (cursor == null) {
			cursor = new ZLTextWordCursor();
			ZLTextParagraphCursor paragraph = ZLTextParagraphCursor.cursor(textModel, 0);
			cursor.setCursor(paragraph);
		}
		boolean finishF = false;
		boolean finishB = false;
		while (true) {
			if (cancelled) break;
			ZLTextPage newPage;
			ZLTextPage page;
			if (pages.size() == 0) {
				page = null;
			} else {
				page = (ZLTextPage)pages.get(pages.size() - 1);
			}
			// With a handler, message 3 is sent on every pass once three pages exist.
			if (handler != null && pages.size() >= 3) {
				Message message = new Message();
				message.obj = this;
				message.what = 3;
				handler.sendMessage(message);
			}
			// Forward growth stops once the last page ends at the end of the text; each new page
			// starts where the previous one ended.
			if (pages.size() != 0 && page.EndCursor.isEndOfText()) {
				finishF = true;
			} else {
				newPage = new ZLTextPage(bitmap);
				if (pages.size() == 0) {
					newPage.StartCursor.setCursor(cursor);
				} else {
					newPage.StartCursor.setCursor(page.EndCursor);
				}
				newPage.PaintState = 2;
				layoutPage(bitmap, newPage);
				lock.lock();				
				pages.add(newPage);		
				lock.unlock();
			}			
			page = (ZLTextPage)pages.get(0);
			
			// Backward growth stops once the first page begins at the start of the text; a new
			// page ends where the first one starts.
			if (!page.StartCursor.isStartOfText()) {
				newPage = new ZLTextPage(bitmap);
				newPage.EndCursor.setCursor(page.StartCursor);
				newPage.PaintState = 3;
				layoutPage(bitmap, newPage);

				lock.lock();				
				pages.add(0, newPage);		
				lock.unlock();
			} else {
				finishB = true;
			}
			if (finishF && finishB) break;
		}
		building = false;
		// A cancelled build sends nothing and leaves complete false. Otherwise a handler gets
		// message 1 with the page count in arg2, and complete is set only when there is no
		// handler.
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
