/*
 * Shows a book as pages drawn into off-screen bitmaps, turned either by a flip animation or by
 * continuous vertical scrolling. openBook builds the first chapter's model into currentChapter and
 * calls initPage, which lays out and paints the first page at once and queues background
 * pagination on pageBuilder; prevChapter and nextChapter are loaded the same way by
 * loadAdjacentChapters. Touch input and nextPage/prevPage paint a neighbouring page into
 * nextBitmap or prevBitmap and animate toward it. finishAnimation, or computeScroll in scroll
 * mode, then rotates the bitmap references and moves currentPage through the shift methods. onDraw
 * composes everything into canvasBitmap through bufferCanvas before copying it to the screen.
 * setSize must have allocated the page bitmaps and reader.openBookComplete must be set before
 * refresh, touch handling or page turns do anything.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.widget.Scroller;

import java.util.ArrayList;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.pagecache.PageCache;
import org.geometerplus.zlibrary.core.view.ViewWidget;
import org.geometerplus.zlibrary.text.model.ZLTextModel;
import org.geometerplus.zlibrary.text.view.LineInfo;
import org.geometerplus.zlibrary.text.view.ZLTextPage;
import org.geometerplus.zlibrary.text.view.ZLTextParagraphCursor;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;
import org.geometerplus.zlibrary.ui.android.util.ColorConverter;

public class PageView extends View implements ViewWidget {
	private int viewHeight = 0;
	private int viewWidth = 0;
	/**
	 * Position of currentPage inside currentChapter.pages; it is read only on paths where
	 * currentChapter.complete is true.
	 */
	int currentPageIndex = 0;
	/**
	 * The four page bitmaps share one size (view width by getViewHeight()) and are rotated by
	 * swapping references, never by copying pixels.
	 */
	private Bitmap currentBitmap = null;
	private Bitmap nextBitmap = null;
	/**
	 * Full-screen (gViewWidth by gViewHeight) composition target of bufferCanvas; onDraw draws
	 * here first and then copies it out.
	 */
	private Bitmap canvasBitmap = null;
	private Canvas bufferCanvas = null;
	private Paint fontPaint = null;
	private Paint bgPaint = null;
	private Bitmap prevBitmap = null;
	private Bitmap tempBitmap = null;
	/**
	 * In flip mode 1 means prevBitmap holds the previous page and 0 means it does not. In scroll
	 * mode it counts the pages behind that are painted or queued, 0 to 2, the second one living in
	 * tempBitmap.
	 */
	public int prevPageState = 0;
	/**
	 * Forward counterpart of prevPageState; in scroll mode the second page ahead also lives in
	 * tempBitmap, so the two counts compete for that slot.
	 */
	public int nextPageState = 0;
	PageAnimation animation = null;
	FBReader reader = null;
	Handler redrawHandler = null;
	private ZLTextWordCursor cursor = new ZLTextWordCursor();
	private ZLTextPage currentPage = null;
	public PageCache currentChapter = null;
	public PageCache nextChapter = null;
	public PageCache prevChapter = null;
	boolean scrollMode = false;
	public boolean scrollModeFlag = false;
	PageBuildThread pageBuilder = null;
	private AnimationThread animationThread = null;
	/**
	 * Static, so each new PageView replaces the animation instances that every PageView uses.
	 */
	private static CurlAnimation curlAnimation = null;
	private static SlideAnimation slideAnimation = null;
	private static ScrollAnimation scrollAnimation = null;
	private VelocityTracker velocityTracker = null;
	private Scroller scroller;
	/**
	 * startAnimation treats every value other than modeSlide as curl, including modeNone.
	 */
	private final int modeNone = 0;
	private final int modeCurl = 1;
	private final int modeSlide = 2;
	/**
	 * Set to 1 when a forward turn could not be shown because the next page was not ready, 2 for a
	 * backward one, and 0 after a turn starts.
	 */
	int pendingDirection = 0;
	/**
	 * Cleared by initPage so that the next full draw calls reader.notifyCanDisplay exactly once.
	 */
	private boolean firstPageReady = false;
	private boolean firstDrawDone = false;
	/**
	 * Cleared by rebuildPage so that the next full draw reports the end of the font change once.
	 */
	private boolean fontChangeDone = true;
	private boolean dragging = false;
	/**
	 * True only when drawNextPage or drawPreviousPage asked the reader to cache a chapter that had
	 * no model; nextPage and prevPage then show the loading indicator.
	 */
	private boolean chapterLoadRequested = false;
	private int touchSlop;
	private int minFlingVelocity = 0;
	private int maxFlingVelocity = 0;
	private int animationType = 0;
	/**
	 * Cleared on each ACTION_DOWN; while set, flip-mode drags and releases are consumed without
	 * moving any page.
	 */
	private boolean gestureBlocked = false;

	/**
	 * The animations are built before init, because init starts the worker threads and those may
	 * post to redrawHandler at once.
	 */
	public PageView(Context context, FBReader reader) {
		super(context);
		this.reader = reader;
		curlAnimation = new CurlAnimation(reader);
		slideAnimation = new SlideAnimation(reader);
		scrollAnimation = new ScrollAnimation(reader);
		this.redrawHandler = new RedrawHandler(this);
		init();
	}

	/**
	 * Scroll offset (getScrollY) at which currentBitmap is aligned under the top margin; it moves
	 * by one view height each time the pages rotate. For example, with a view height of 1000,
	 * reaching scrollY 1000 rotates forward and sets scrollBase to 1000.
	 */
	private int scrollBase = 0;

	/**
	 * All three chapter caches are registered with pageBuilder before any task is queued, and both
	 * worker threads run from here for the life of the view.
	 */
	private void init() {
		animation = null;
		currentChapter = new PageCache(reader);
		nextChapter = new PageCache(reader);
		prevChapter = new PageCache(reader);
		this.scroller = new Scroller(getContext());
		pageBuilder = new PageBuildThread();
		pageBuilder.start();
		pageBuilder.addChapter(currentChapter);
		pageBuilder.addChapter(nextChapter);
		pageBuilder.addChapter(prevChapter);
		animationThread = new AnimationThread(this);
		animationThread.start();
		fontPaint = new Paint();
		fontPaint.setTextSize(reader.DP2Pixel(12));
		fontPaint.setAntiAlias(true);
		bgPaint = new Paint();
		firstDrawDone = false;
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		if (configuration != null) {
			// The static getTouchSlop value is unscaled and is doubled here, while the fling
			// limits below come scaled from the configuration.
			touchSlop = ViewConfiguration.getTouchSlop() * 2;
			minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
			maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		}
	}

	/**
	 * Once currentChapter is fully paginated, finds the index of the page that starts where the
	 * shown page starts, falling back to 0 when none matches. It then marks the chapter complete
	 * so index-based navigation takes over, and repaints without animation.
	 */
	public void locateCurrentPage() {
		try {
			currentPageIndex = 0;
			for (int i = 0; i < currentChapter.pages.size(); ++i) {
				if (((ZLTextPage) currentChapter.pages.get(i)).StartCursor
						.equals(currentPage.StartCursor)) {
					currentPageIndex = i;
					break;
				}
			}
			currentChapter.complete = true;
			refresh(false, false);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public int getViewHeight() {
		return viewHeight;
	}

	public int getViewWidth() {
		return viewWidth;
	}

	/**
	 * canvasBitmap covers the whole screen, while the page bitmaps are shorter in scroll mode. If
	 * allocation fails, both fields become null and onDraw draws nothing.
	 */
	private void ensureCanvasBuffer() {
		if (canvasBitmap == null
				|| canvasBitmap.getWidth() != reader.gViewWidth
				|| canvasBitmap.getHeight() != reader.gViewHeight) {
			try {
				canvasBitmap = Bitmap.createBitmap(reader.gViewWidth,
						reader.gViewHeight, Bitmap.Config.RGB_565);
				bufferCanvas = new Canvas(canvasBitmap);
			} catch (Throwable e) {
				canvasBitmap = null;
				bufferCanvas = null;
			}
		}
	}

	@Override
	public void setSize(int w, int h) {
		viewWidth = w;
		viewHeight = h;
		// In scroll mode the header strip overlays the page, so pages are laid out top_margin
		// shorter.
		if (scrollMode)
			viewHeight -= reader.top_margin;
		ensureCanvasBuffer();
		// Reallocation happens only when the size changes; setScrollMode nulls currentBitmap first
		// to force it. If any allocation fails, all four bitmaps are nulled together, and refresh
		// then does nothing.
		if (currentBitmap == null || currentBitmap.getWidth() != getViewWidth()
				|| currentBitmap.getHeight() != getViewHeight()) {
			try {
				currentBitmap = Bitmap.createBitmap(getViewWidth(),
						getViewHeight(), Bitmap.Config.RGB_565);
				nextBitmap = Bitmap.createBitmap(getViewWidth(),
						getViewHeight(), Bitmap.Config.RGB_565);
				prevBitmap = Bitmap.createBitmap(getViewWidth(),
						getViewHeight(), Bitmap.Config.RGB_565);
				tempBitmap = Bitmap.createBitmap(getViewWidth(),
						getViewHeight(), Bitmap.Config.RGB_565);
			} catch (Throwable e) {
				currentBitmap = null;
				nextBitmap = null;
				prevBitmap = null;
				tempBitmap = null;
			}
		}
	}

	public void setTextModel(ZLTextModel model) {
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (animation != null) {
			animation.terminate();
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (canvasBitmap == null || bufferCanvas == null)
			return;
		// Until a page can be shown, the screen is tiled with wallPaper2 or filled with bgColor,
		// but only before the first page has ever been drawn; later it keeps the last buffer
		// contents.
		if (!reader.openBookComplete || currentBitmap == null) {
			if (!firstDrawDone) {
				if (reader.wallPaper != null) {
					for (int i = 0; i < reader.gViewWidth; i += reader.wallPaper2
							.getWidth()) {
						for (int j = 0; j < reader.gViewHeight; j += reader.wallPaper2
								.getHeight()) {
							bufferCanvas.drawBitmap(reader.wallPaper2, i, j,
									bgPaint);
						}
					}
				} else {
					bufferCanvas
							.drawColor(ColorConverter.rgb(reader.bgColor));
				}
			}
			canvas.drawBitmap(canvasBitmap, 0, 0, null);
			return;
		}
		// First draw with real page content: the reader is told once that the book can be
		// displayed.
		if (!firstPageReady) {
			firstPageReady = true;
			firstDrawDone = true;
			reader.notifyCanDisplay();
		}
		if (!fontChangeDone) {
			fontChangeDone = true;
			reader.notifyChangeFontSizeEnd();
		}
		// The ScrollAnimation is the transition started by refresh. It is drawn at getScrollY so
		// it stays in view in scroll mode, and postInvalidate keeps frames coming until it
		// finishes.
		if (animation != null && animation instanceof ScrollAnimation) {
			if (!animation.isFinished()) {
				animation.draw(bufferCanvas);
				canvas.drawBitmap(canvasBitmap, 0, getScrollY(), null);
				postInvalidate();
				return;
			} else {
				// finishAnimation swaps nothing for a ScrollAnimation, so currentBitmap already
				// holds the new page. Scroll mode falls through to the normal composition below.
				finishAnimation();
				animation = null;
				if (!scrollMode) {
					bufferCanvas.drawBitmap(currentBitmap, 0, 0, null);
					canvas.drawBitmap(canvasBitmap, 0, 0, null);
					return;
				}
			}
		}
		if (scrollMode) {
			int top = reader.top_margin;
			bufferCanvas.save();
			// The current page sits at scrollBase + top - scrollY. For example, with top 60, view
			// height 1000, scrollBase 0 and scrollY 300, it spans -240 to 760 and the next page
			// starts at 760.
			bufferCanvas.drawBitmap(currentBitmap, 0, scrollBase + top
					- getScrollY(), null);
			if (getScrollY() - scrollBase > 0) {
				bufferCanvas.drawBitmap(nextBitmap, 0, scrollBase
						+ getViewHeight() + top - getScrollY(), null);
			}
			// The current page's top edge is below the screen top, so the gap above it shows the
			// previous page or, with no previous page prepared, plain background.
			if (getScrollY() - scrollBase < top) {
				if (prevPageState > 0) {
					bufferCanvas.drawBitmap(prevBitmap, 0, scrollBase
							- getViewHeight() + top - getScrollY(), null);
				} else {
					bgPaint.setColor(ColorConverter
							.rgb(reader.bgColor));
					bufferCanvas.drawRect(0, 0,
							getViewWidth(), scrollBase + top - getScrollY(),
							bgPaint);
				}
			}
			// Header strip: page content drawn above is overlaid with nearly opaque background
			// (alpha 242 of 255), then the chapter title is drawn at 25dp.
			bufferCanvas.clipRect(0, 0, reader.gViewWidth, top);
			bgPaint.setColor(ColorConverter
					.rgb(reader.bgColor));
			bgPaint.setAlpha(242);
			if (reader.wallPaper != null) {
				Bitmap b = reader.wallPaper2;
				int w = b.getWidth();
				int h = b.getHeight();
				for (int i = 0; i < reader.gViewWidth; i += w) {
					for (int j = 0; j < top; j += h) {
						bufferCanvas.drawBitmap(b, i, j, bgPaint);
					}
				}
			} else {
				bufferCanvas.drawRect(0, 0, getViewWidth(), top, bgPaint);
			}
			fontPaint
					.setColor(ColorConverter.rgb(reader.tbColor));
			if (currentChapter.Title != null)
				bufferCanvas.drawText(currentChapter.Title, reader.DP2Pixel(25),
						reader.DP2Pixel(25), fontPaint);
			bufferCanvas.restore();
			bufferCanvas.save();
			bufferCanvas.clipRect(0, reader.gViewHeight - reader.bottom_margin,
					reader.gViewWidth, reader.gViewHeight);
			bgPaint.setColor(ColorConverter
					.rgb(reader.bgColor));
			bgPaint.setAlpha(242);
			if (reader.wallPaper != null) {
				Bitmap b = reader.wallPaper2;
				int w = b.getWidth();
				int h = b.getHeight();
				for (int i = 0; i < reader.gViewWidth; i += w) {
					for (int j = reader.gViewHeight - reader.bottom_margin; j < reader.gViewHeight; j += h) {
						bufferCanvas.drawBitmap(b, i, j, bgPaint);
					}
				}
			} else {
				bufferCanvas.drawRect(0, reader.gViewHeight
						- reader.bottom_margin, reader.gViewWidth,
						reader.gViewHeight, bgPaint);
			}
			fontPaint
					.setColor(ColorConverter.rgb(reader.tbColor));
			// The battery fill is a rectangle whose width scales with mBatteryPercent, drawn under
			// the battery image, with the time text to its right.
			if (reader.batteryBg != null) {
				bufferCanvas.drawRect(reader.left_margin + 1, reader.gViewHeight
						- reader.DP2Pixel(11) - reader.batteryBg.getHeight()
						+ 1, (int) (reader.left_margin + (reader.batteryBg
						.getWidth() - 5) * reader.mBatteryPercent),
						reader.gViewHeight - reader.DP2Pixel(11) - 1, fontPaint);
				bufferCanvas.drawBitmap(reader.batteryBg, reader.left_margin,
						reader.gViewHeight - reader.DP2Pixel(11)
								- reader.batteryBg.getHeight(), fontPaint);
				bufferCanvas.drawText(reader.mTime, reader.left_margin
						+ reader.batteryBg.getWidth() + reader.DP2Pixel(5),
						reader.gViewHeight - reader.DP2Pixel(11), fontPaint);
			} else {
				bufferCanvas.drawText(reader.mTime, reader.left_margin,
						reader.gViewHeight - reader.DP2Pixel(11), fontPaint);
			}
			bufferCanvas.restore();
			// refresh calls onDraw(bufferCanvas) to capture a frame, and copying the buffer onto
			// itself is skipped in that case. The buffer goes to getScrollY because the view
			// content is scrolled by that amount.
			if (!canvas.equals(bufferCanvas))
				canvas.drawBitmap(canvasBitmap, 0, getScrollY(), null);
		} else {
			if (animation == null) {
				bufferCanvas.drawBitmap(currentBitmap, 0, 0, null);
				canvas.drawBitmap(canvasBitmap, 0, 0, null);
			} else if (animation.isFinished()) {
				finishAnimation();
				animation = null;
				bufferCanvas.drawBitmap(currentBitmap, 0, 0, null);
				canvas.drawBitmap(canvasBitmap, 0, 0, null);
			} else {
				// ShiftAnimation subclasses render into the buffer, which is then copied; other
				// animations draw straight onto the screen canvas.
				if (animation instanceof ShiftAnimation) {
					if (canvasBitmap == null || bufferCanvas == null)
						return;
					bufferCanvas.save();
					animation.draw(bufferCanvas);
					canvas.drawBitmap(canvasBitmap, 0, 0, null);
				} else
					animation.draw(canvas);
				postInvalidate();
			}
			super.onDraw(canvas);
		}
	}

	/**
	 * Returns the view to the not-open state. Queued build and paint tasks are dropped, all three
	 * chapters lose their models, and openBookComplete is cleared, so input and refresh are
	 * ignored until initPage runs again. currentBitmap is erased so the old page does not show.
	 */
	public void reset() {
		releaseVelocityTracker();
		if (reader.bgColor != null && currentBitmap != null)
			currentBitmap.eraseColor(ColorConverter
					.rgb(reader.bgColor));
		if (scrollMode) {
			scrollTo(0, 0);
			scrollBase = 0;
			prevPageState = 0;
			nextPageState = 0;
		}
		pageBuilder.clearTasks();
		animationThread.clearTasks();
		currentChapter.setModel(null);
		currentChapter.reset();
		nextChapter.setModel(null);
		nextChapter.reset();
		prevChapter.setModel(null);
		prevChapter.reset();
		this.scroller.abortAnimation();
		this.scroller.forceFinished(true);
		reader.openBookComplete = false;
		postInvalidate();
	}

	@Override
	public void clear() {
		releaseVelocityTracker();
		pageBuilder.stop();
		animationThread.stop();
	}

	public void initPage(int x, int y, int dir) {
		if (reader.forceQuit)
			return;
		animation = null;
		// Layout starts from paragraph 0 of the current chapter, or from the pending goto
		// position, which is consumed once through mSetGotoPosition.
		cursor.setCursor(ZLTextParagraphCursor.cursor(currentChapter.textModel, 0));
		if (reader.mSetGotoPosition) {
			reader.mSetGotoPosition = false;
			if (reader.mGotoPosition != 0) {
				currentChapter.moveToPosition(cursor, reader.mGotoPosition);
			}
		}
		currentPage = new ZLTextPage(currentBitmap);
		currentPage.StartCursor.setCursor(cursor);
		currentPage.PaintState = 2;
		// The first page is laid out and painted synchronously, so it can be shown before
		// background pagination finishes.
		currentChapter.layoutPage(currentBitmap, currentPage);
		if (scrollMode) {
			animation = null;
			prevPageState = 0;
			nextPageState = 0;
			scrollBase = 0;
			scrollTo(0, 0);
		}
		this.firstPageReady = false;
		pageBuilder.clearTasks();
		// Sent before the build is queued, as rebuildPage does, so that it can't follow the
		// build's own messages.
		Message message = new Message();
		message.what = 2;
		message.arg1 = -1;
		message.arg2 = -1;
		redrawHandler.sendMessage(message);
		// The whole chapter is paginated on pageBuilder starting from the same cursor, writing
		// into tempBitmap and reporting through redrawHandler.
		pageBuilder.addTask(new PageBuildTask(currentChapter, cursor,
				tempBitmap, redrawHandler));
		currentChapter.paintPage(currentBitmap, currentPage);
		// Set last, so touch input and refresh stay ignored until the first page exists.
		reader.openBookComplete = true;
		postInvalidate();
	}

	/**
	 * Lays the current chapter out again, keeping the first word of the shown page on screen. In
	 * scroll mode the animation thread is paused and emptied so no queued paint writes an old
	 * layout into the bitmaps. The page states are zeroed so computeScroll repaints the
	 * neighbours.
	 */
	public void rebuildPage() {
		if (reader.openBookComplete) {
			pageBuilder.clearTasks();
			if (scrollMode) {
				animationThread.pause();
				animationThread.clearTasks();
				nextPageState = 0;
				prevPageState = 0;
			}
			// The start position is copied into the shared cursor before currentChapter.reset(),
			// and a fresh page object is laid out from it.
			cursor.setCursor(currentPage.StartCursor);
			currentChapter.reset();
			currentPage = new ZLTextPage(currentBitmap);
			currentPage.StartCursor.setCursor(cursor);
			currentPage.PaintState = 2;
			currentChapter.layoutPage(currentBitmap, currentPage);
			currentChapter.paintPage(currentBitmap, currentPage);
			this.fontChangeDone = false;
			if (scrollMode) {
				animationThread.resume();
			}
			postInvalidate();
			Message message = new Message();
			message.what = 2;
			message.arg1 = -1;
			message.arg2 = -1;
			redrawHandler.sendMessage(message);
			pageBuilder.addTask(new PageBuildTask(currentChapter, cursor,
					tempBitmap, redrawHandler));
			// Loaded neighbour chapters are paginated again from their start (null cursor),
			// because their pages depend on the same layout settings.
			if (nextChapter.textModel != null) {
				nextChapter.reset();
				pageBuilder.addTask(new PageBuildTask(nextChapter, null,
						tempBitmap, redrawHandler));
			}
			if (prevChapter.textModel != null) {
				prevChapter.reset();
				pageBuilder.addTask(new PageBuildTask(prevChapter, null,
						tempBitmap, redrawHandler));
			}
		}
	}

	/**
	 * With rebuild set, delegates to rebuildPage. Otherwise it repaints the current page in place,
	 * and in scroll mode also the nearest page on each side. When animate is set, it runs
	 * scrollAnimation from a snapshot of the old screen to the new content.
	 */
	@Override
	public void refresh(boolean rebuild, boolean animate) {
		if (!reader.openBookComplete || currentBitmap == null)
			return;
		try {
			if (!rebuild) {
				scroller.abortAnimation();
				scroller.forceFinished(true);
				if (!scrollMode) {
					currentChapter.paintPage(currentBitmap, currentPage);
					if (animate) {
						// The snapshot must be taken before anything draws into canvasBitmap,
						// because that buffer is what is currently on screen.
						Bitmap oldFrame = canvasBitmap.copy(
								Bitmap.Config.RGB_565, false);
						animation = scrollAnimation;
						animation.setup(oldFrame, currentBitmap, Direction.RTOL, true);
						animation.start();
					}
				} else {
					// The neighbours are painted synchronously while the animation thread is
					// paused, so it cannot write the same bitmaps at the same time.
					animationThread.pause();
					animationThread.clearTasks();
					currentChapter.paintPage(currentBitmap, currentPage);
					nextPageState = 0;
					prevPageState = 0;
					if (prepareAdjacentPage(1, false)) {
						nextPageState = 1;
						adjacentChapter.paintPage(nextBitmap, adjacentPage);
					}
					if (prepareAdjacentPage(-1, false)) {
						prevPageState = 1;
						adjacentChapter.paintPage(prevBitmap, adjacentPage);
					}
					animationThread.resume();
					if (animate) {
						Bitmap oldFrame = canvasBitmap.copy(
								Bitmap.Config.RGB_565, false);
						// Composing the new frame into bufferCanvas gives the full screen, header
						// and footer included, as the animation target.
						onDraw(bufferCanvas);
						Bitmap newFrame = canvasBitmap.copy(
								Bitmap.Config.RGB_565, false);
						animation = scrollAnimation;
						animation.setup(oldFrame, newFrame, Direction.RTOL, true);
						animation.start();
					}
				}
			} else {
				rebuildPage();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		postInvalidate();
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return true;
	}

	final void postInvalidateIfScrolling() {
		if (scrollMode) {
			postInvalidate();
		}
	}

	/**
	 * The reader's preference is updated at once. Before a book is open only the flag changes, and
	 * setSize later sizes the bitmaps for it. Switching modes changes the page height, so the
	 * bitmaps are dropped and reallocated, and the chapter is laid out again only if allocation
	 * succeeded.
	 */
	public void setScrollMode(Boolean mode) {
		reader.ScrollMode = mode;
		if (!reader.openBookComplete) {
			scrollMode = mode;
			return;
		}
		if (mode) {
			if (!scrollMode) {
				animation = null;
				prevPageState = 0;
				nextPageState = 0;
				scrollBase = 0;
				snapPending = false;
				scrollTo(0, 0);
				scrollMode = true;
				currentBitmap = null;
				nextBitmap = null;
				prevBitmap = null;
				tempBitmap = null;
				setSize(reader.gViewWidth,
						reader.gViewHeight);
				if (currentBitmap != null)
					refresh(true, false);
			}
		} else {
			if (scrollMode) {
				scrollBase = 0;
				scrollTo(0, scrollBase);
				scrollMode = false;
				currentBitmap = null;
				nextBitmap = null;
				prevBitmap = null;
				tempBitmap = null;
				setSize(reader.gViewWidth,
						reader.gViewHeight);
				if (currentBitmap != null)
					refresh(true, false);
			}
		}
	}

	@Override
	public void computeScroll() {
		if (!scrollMode || !reader.openBookComplete)
			return;
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
		try {
			// Scrolling toward a side that has no page stops the scroll at scrollBase. showLoading
			// is true here, so a missing chapter brings up the loading indicator.
			if ((getScrollY() - scrollBase > 0 && !prepareAdjacentPage(1, true))
					|| (getScrollY() - scrollBase < 0 && !prepareAdjacentPage(
							-1, true))) {
				scroller.abortAnimation();
				scroller.forceFinished(true);
				scrollTo(0, scrollBase);
			}
			// Each neighbour is queued for painting once; the state counters stop it being queued
			// again on later frames.
			if (getScrollY() - scrollBase >= 0 && nextPageState == 0
					&& prepareAdjacentPage(1, false)) {
				animationThread.addTask(new ScrollPageTask(
						adjacentChapter, adjacentPage, nextBitmap));
				nextPageState++;
			}
			if (getScrollY() - scrollBase <= 0 && prevPageState == 0
					&& prepareAdjacentPage(-1, false)) {
				animationThread.addTask(new ScrollPageTask(
						adjacentChapter, adjacentPage, prevBitmap));
				prevPageState++;
			}
			// The second page ahead is painted into tempBitmap. tempBitmap also holds the second
			// page behind, so a backward count of 2 drops to 1.
			if (getScrollY() - scrollBase >= 0 && nextPageState == 1
					&& prepareAdjacentPage(2, false)) {
				animationThread.addTask(new ScrollPageTask(
						adjacentChapter, adjacentPage, tempBitmap));
				nextPageState++;
				if (prevPageState > 1) {
					prevPageState--;
				}
			}
			if (getScrollY() - scrollBase < 0 && prevPageState == 1
					&& prepareAdjacentPage(-2, false)) {
				animationThread.addTask(new ScrollPageTask(
						adjacentChapter, adjacentPage, tempBitmap));
				prevPageState++;
				if (nextPageState > 1) {
					nextPageState--;
				}
			}
			// The current page is completely above the screen, so the bitmaps rotate forward. Old
			// tempBitmap (page +2, if painted) becomes nextBitmap, old currentBitmap becomes
			// prevBitmap, and old prevBitmap goes to tempBitmap as page -2. For example,
			// nextPageState 2 becomes 1 because nextBitmap now already holds the new next page.
			if (getScrollY() - scrollBase >= getViewHeight()) {
				Bitmap tempBmp = tempBitmap;
				tempBitmap = prevBitmap;
				prevBitmap = currentBitmap;
				currentBitmap = nextBitmap;
				nextBitmap = tempBmp;
				shiftPagesForward();
				scrollBase += getViewHeight();
				if (prevPageState < 2) {
					prevPageState++;
				}
				if (nextPageState > 0) {
					nextPageState--;
				}
				// With nothing ahead left to show, the scroll is pinned at the new scrollBase and
				// the reader is told the end was reached.
				if (nextPageState == 0 && !prepareAdjacentPage(1, false)) {
					scroller.abortAnimation();
					scroller.forceFinished(true);
					scrollTo(0, scrollBase);
					reader.notifyAtTheEnd();
				} else if (nextPageState == 0) {
					animationThread.addTask(new ScrollPageTask(
							adjacentChapter, adjacentPage, nextBitmap));
					nextPageState++;
				}
			}
			// Backward rotation mirrors the forward one, but it needs the offset to pass strictly
			// beyond one full view height.
			if (getScrollY() - scrollBase < -getViewHeight()) {
				Bitmap tempBmp = tempBitmap;
				tempBitmap = nextBitmap;
				nextBitmap = currentBitmap;
				currentBitmap = prevBitmap;
				prevBitmap = tempBmp;
				shiftPagesBackward();
				scrollBase -= getViewHeight();
				if (nextPageState < 2) {
					nextPageState++;
				}
				if (prevPageState > 0) {
					prevPageState--;
				}
				if (prevPageState == 0 && !prepareAdjacentPage(-1, false)) {
					scroller.abortAnimation();
					scroller.forceFinished(true);
					scrollTo(0, scrollBase);
					reader.notifyAtTheBegin();
				} else if (prevPageState == 0) {
					animationThread.addTask(new ScrollPageTask(
							adjacentChapter, adjacentPage, prevBitmap));
					prevPageState++;
				}
			}
			super.computeScroll();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Calls within 250 ms of the previous one move the view at once with scrollBy. Drag moves
	 * therefore track the finger directly, and only an isolated call such as nextPage animates
	 * through the scroller.
	 */
	private final int SCROLL_WINDOW_MILLIS = 250;

	private long lastScrollTime;

	public final void smoothScrollBy(int dx, int dy) {
		if (AnimationUtils.currentAnimationTimeMillis() - lastScrollTime > SCROLL_WINDOW_MILLIS) {
			scroller.startScroll(getScrollX(), getScrollY(), dx, dy);
		} else {
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			scrollBy(dx, dy);
		}

		lastScrollTime = AnimationUtils.currentAnimationTimeMillis();
		invalidate();
	}

	public void fling(int velocity) {
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
		// The fling is vertical and its Y range is unbounded; computeScroll stops it at the first
		// or last available page.
		scroller.fling(getScrollX(), getScrollY(), 0, velocity, 0, 0,
				Integer.MIN_VALUE, Integer.MAX_VALUE);
		invalidate();
	}

	private int downX;
	private int downY;

	/**
	 * Touch handling used before a book is open: it only separates taps from drags, so taps still
	 * reach the reader. Here horizontal drags count after half the slop.
	 */
	private void processTouch(MotionEvent event) {
		int action = event.getAction();
		if (event.getPointerCount() > 1) {
			multiTouch = true;
		}
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			downY = (int) event.getY();
			downX = (int) event.getX();
			ensureVelocityTracker();
			velocityTracker.addMovement(event);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			int y = (int) event.getY();
			int x = (int) event.getX();
			int dy = downY - y;
			int dx = downX - x;
			if (!dragging) {
				if (Math.abs(dy) >= touchSlop
						|| Math.abs(dx) > touchSlop / 2) {
					dragging = true;
				}
			}
			break;
		}
		case MotionEvent.ACTION_UP:
			if (dragging) {
				dragging = false;
			} else if (!multiTouch) {
				onSingleTap(downX, downY);
			}
			if (event.getPointerCount() == 1)
				multiTouch = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
	}

	/**
	 * Set when a scroll-mode drag starts; the next nextPage or prevPage then snaps to a page
	 * boundary instead of scrolling 90% of a page.
	 */
	private boolean snapPending = false;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!reader.openBookComplete) {
			processTouch(event);
			return true;
		}
		try {
			int action = event.getAction();

			if (event.getPointerCount() > 1) {
				multiTouch = true;
			}
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				downY = (int) event.getY();
				downX = (int) event.getX();
				ensureVelocityTracker();
				velocityTracker.addMovement(event);
				gestureBlocked = false;
				// A new touch completes any running flip immediately, including its bitmap swap
				// when it was moving forward, so the gesture starts from a settled page.
				if (animation != null) {
					finishAnimation();
					animation.terminate();
					animation = null;
					postInvalidate();
				}
				if (!scroller.isFinished()) {
					scroller.abortAnimation();
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				int y = (int) event.getY();
				int x = (int) event.getX();
				int dy = downY - y;
				int dx = downX - x;
				if (!dragging
						&& (Math.abs(dy) >= touchSlop || Math.abs(dx) > touchSlop)) {
					dragging = true;
					if (scrollMode) {
						reader.onScrollBegin(1);
						snapPending = true;
					} else {
						if (!reader.notifyStartGesture() || gestureBlocked)
							return true;
						// dx is downX minus x, so a leftward finger move (dx > 0) turns forward.
						// Both neighbours are painted so the drag can reverse direction without
						// repainting.
						if (dx > 0 && drawNextPage(nextBitmap)) {
							startAnimation();
							animation.setup(currentBitmap, nextBitmap,
									Direction.RTOL, false);
							animation.start();
							animation.setStartPoint(x, y);
							nextPageState = 1;
							if (drawPreviousPage(prevBitmap)) {
								prevPageState = 1;
							} else {
								prevPageState = 0;
							}
							postInvalidate();
						} else if (dx < 0 && drawPreviousPage(prevBitmap)) {
							startAnimation();
							animation.setup(prevBitmap, currentBitmap,
									Direction.LTOR, false);
							animation.start();
							animation.setStartPoint(x, y);
							prevPageState = 1;
							if (drawNextPage(nextBitmap)) {
								nextPageState = 1;
							} else {
								nextPageState = 0;
							}
							postInvalidate();
						}
					}
				}
				if (dragging) {
					ensureVelocityTracker();
					velocityTracker.addMovement(event);
					if (scrollMode) {
						// The down point is reset on every move, so dy is the step since the
						// previous event rather than the total drag.
						downX = x;
						downY = y;
						if (!scroller.isFinished()) {
							scroller.abortAnimation();
						}
						smoothScrollBy(0, dy);
						return true;
					}
					if (gestureBlocked) {
						return true;
					}
					boolean needRedraw = true;
					if (animation != null) {
						// The direction is judged against the animation's start point. If the
						// finger crosses back past it, the flip is set up again toward the other
						// neighbour, or the reader is told about the boundary when that neighbour
						// is missing.
						int startdy = animation.getStartY() - y;
						int startdx = animation.getStartX() - x;
						if (startdx > 0
								&& animation.getDirection() == Direction.LTOR) {
							if (nextPageState == 1) {
								animation.setup(currentBitmap,
										nextBitmap, Direction.RTOL, false);
							} else {
								reader.notifyAtTheEnd();
								needRedraw = false;
							}
						}
						if (startdx < 0
								&& animation.getDirection() == Direction.RTOL) {
							if (prevPageState == 1) {
								animation.setup(prevBitmap,
										currentBitmap, Direction.LTOR, false);
							} else {
								reader.notifyAtTheBegin();
								needRedraw = false;
							}
						}
						if (needRedraw) {
							animation.scrollTo(x, y);
						}
						return true;
					} else {
						return true;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					if (scrollMode) {
						// Velocity is measured per 650 ms and capped at the scaled maximum. It is
						// negated for fling because content scrolls opposite to the finger.
						velocityTracker.computeCurrentVelocity(650,
								maxFlingVelocity);
						int velocity = 0;
						try {
							velocity = (int) velocityTracker.getYVelocity();
						} catch (Throwable e) {

						}
						if (Math.abs(velocity) > minFlingVelocity)
							fling(-velocity);
					} else {
						if (gestureBlocked) {
							return true;
						}
						velocityTracker
								.computeCurrentVelocity(1000, maxFlingVelocity);
						int velocity = 0;
						try {
							velocity = (int) velocityTracker.getXVelocity();
						} catch (Throwable e) {

						}
						if (animation != null) {
							animation.setEndPoint((int) event.getX(), (int) event.getY(),
									(Math.abs(velocity) <= minFlingVelocity) ? 0 : velocity);
							animation.release();
						} else {
							// No flip was started because no neighbour was ready, so a fast enough
							// fling falls back to a plain page turn: a positive X velocity (finger
							// moving right) goes back.
							if (Math.abs(velocity) > minFlingVelocity) {
								if (velocity > 0) {
									prevPage();
								} else {
									nextPage();
								}
							}
						}
					}
					dragging = false;
				} else if (!multiTouch) {
					onSingleTap(downX, downY);
				}
				if (velocityTracker != null)
					velocityTracker.clear();
				// multiTouch is cleared only when the last pointer lifts, so lifting one finger of
				// a multi-finger touch is never taken as a tap.
				if (event.getPointerCount() == 1)
					multiTouch = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				if (velocityTracker != null)
					velocityTracker.clear();
				if (animation != null) {
					animation.terminate();
				}
				return true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return true;
	}

	private boolean multiTouch = false;

	/**
	 * Taps are ignored while a page animation is still running.
	 */
	private void onSingleTap(int x, int y) {
		if (animation == null || animation.isFinished()) {
			reader.onSingleTap(x, y);
		}
	}

	/**
	 * Stores the reading position as the chapter's paragraph offset plus the element index under
	 * the key "Position", or 0 when no book is open or anything fails.
	 */
	@Override
	public void savePosition(Bundle bundle) {
		if (!reader.openBookComplete) {
			bundle.putInt("Position", 0);
			return;
		}
		try {
			if (scrollMode) {
				int top = reader.top_margin;
				ZLTextPage page = currentPage;
				PageCache chapter = currentChapter;
				int pageBase = scrollBase;
				// If the view has scrolled above scrollBase, the top visible line belongs to the
				// previous page. pageBase is moved up one view height to match that page.
				if (getScrollY() < scrollBase) {
					pageBase -= getViewHeight();
					prepareAdjacentPage(-1, false);
					page = adjacentPage;
					chapter = adjacentChapter;
				}
				ArrayList<LineInfo> lineinfos = page.LineInfos;
				int yPosition = getScrollY() - pageBase;
				boolean find = false;
				int paragraphIndex = 0;
				int elementIndex = 0;
				for (LineInfo li : lineinfos) {
					if (top > yPosition) {
						paragraphIndex = li.paragraphCursor.Index;
						elementIndex = li.startElementIndex;
						find = true;
						break;
					} else {
						top += li.height
								+ li.descent + li.vSpaceAfter;
					}
				}
				// the top line lies below this page, so the position is the start of the next one:
				// the current page when this is the previous one
				if (!find) {
					if (page == currentPage) {
						prepareAdjacentPage(1, false);
						page = adjacentPage;
						chapter = adjacentChapter;
					} else {
						page = currentPage;
						chapter = currentChapter;
					}
					paragraphIndex = page.StartCursor.getParagraphIndex();
					elementIndex = page.StartCursor.getElementIndex();
				}
				bundle.putInt("Position", chapter.getParagraphOffset(paragraphIndex) + elementIndex);
			} else {
				int elementIndex = 0;
				int paragraphIndex = 0;
				// Once the chapter is paginated, the indexed page is used, because currentPage may
				// still be an object laid out separately by initPage or rebuildPage.
				if (currentChapter.complete) {
					paragraphIndex = ((ZLTextPage) currentChapter.pages.get(currentPageIndex)).StartCursor
							.getParagraphIndex();
					elementIndex = ((ZLTextPage) currentChapter.pages.get(currentPageIndex)).StartCursor
							.getElementIndex();
				} else {
					paragraphIndex = currentPage.StartCursor.getParagraphIndex();
					elementIndex = currentPage.StartCursor.getElementIndex();
				}
				bundle.putInt("Position", elementIndex + currentChapter.getParagraphOffset(paragraphIndex));
			}
		} catch (Throwable e) {
			e.printStackTrace();
			bundle.putInt("Position", 0);
		}
	}

	/**
	 * Commits a finished flip unless the animation ended by scrolling back to its starting page.
	 * The page that was turned to becomes currentBitmap and the page pointers move accordingly. A
	 * ScrollAnimation never swaps, because refresh already painted its result into currentBitmap.
	 */
	private boolean finishAnimation() {
		if (!(animation instanceof ScrollAnimation))
			if (animation.getState() != AnimationState.AnimatedScrollingBackward) {
				if (animation.getDirection() == Direction.LTOR) {
					Bitmap tempBmp = currentBitmap;
					currentBitmap = prevBitmap;
					prevBitmap = tempBmp;
					shiftPagesBackward();
				} else if (animation.getDirection() == Direction.RTOL) {
					Bitmap tempBmp = currentBitmap;
					currentBitmap = nextBitmap;
					nextBitmap = tempBmp;
					shiftPagesForward();
				}
			}
		return true;
	}

	/**
	 * Results of prepareAdjacentPage; they are meaningful only right after a call that returned
	 * true, and the next call overwrites them.
	 */
	private PageCache adjacentChapter = null;
	private ZLTextPage adjacentPage = null;

	/**
	 * direction is ±1 for the neighboring page and ±2 for the page two away. The search crosses at
	 * most one chapter boundary, and only into a chapter that is loaded and paginated. A missing
	 * neighbor chapter is requested here and the method returns false. showLoading decides whether
	 * the loading indicator is shown.
	 */
	private boolean prepareAdjacentPage(int direction, boolean showLoading) {
		if (direction > 0) {
			adjacentChapter = currentChapter;
			adjacentPage = currentPage;
			if (direction >= 1) {
				// The current page ends its chapter, so the next page is the first page of
				// nextChapter. That is usable only once that chapter is fully paginated.
				if (adjacentPage.EndCursor.isEndOfText()) {
					adjacentChapter = nextChapter;
					if (adjacentChapter.textModel == null) {
						if (showLoading)
							reader.showLoading();
						if (!reader.cacheNextChapter() && showLoading) {
							reader.hideLoading();
						}
						return false;
					} else if (adjacentChapter.textModel != null
							&& adjacentChapter.complete) {
						adjacentPage = (ZLTextPage) adjacentChapter.pages.get(0);
						reader.hideLoading();
					} else {
						return false;
					}
				} else {
					adjacentPage = adjacentChapter.getPageOffset(adjacentPage, 1);
				}
				if (adjacentPage == null)
					return false;
				if (direction == 1)
					return true;
			}
			// Continues from the page found for +1. For example, from the second-to-last page of a
			// chapter, +1 is its last page and +2 is the first page of nextChapter. A second
			// chapter boundary is never crossed.
			if (direction == 2) {
				if (adjacentPage.EndCursor.isEndOfText()) {
					if (adjacentChapter.equals(nextChapter)) {
						return false;
					}
					adjacentChapter = nextChapter;
					if (adjacentChapter.textModel != null
							&& adjacentChapter.complete) {
						adjacentPage = (ZLTextPage) adjacentChapter.pages.get(0);
					} else {
						return false;
					}
				} else {
					adjacentPage = adjacentChapter.getPageOffset(adjacentPage, 1);
				}
				if (adjacentPage != null)
					return true;
				return false;
			}
		} else {
			adjacentChapter = currentChapter;
			adjacentPage = currentPage;
			if (direction <= -1) {
				if (adjacentPage.StartCursor.isStartOfText()) {
					adjacentChapter = prevChapter;
					if (adjacentChapter.textModel == null) {
						if (showLoading)
							reader.showLoading();
						if (!reader.cachePrevChapter() && showLoading) {
							reader.hideLoading();
						}
						return false;
					} else if (adjacentChapter.textModel != null
							&& adjacentChapter.complete) {
						if (adjacentChapter.pages.size() > 0)
							adjacentPage = (ZLTextPage) adjacentChapter.pages.get(adjacentChapter.pages
									.size() - 1);
						else
							return false;
						reader.hideLoading();
					} else {
						return false;
					}
				} else {
					adjacentPage = adjacentChapter.getPageOffset(adjacentPage, -1);
				}
				if (adjacentPage == null)
					return false;
				if (direction == -1)
					return true;
			}
			if (direction == -2) {
				if (adjacentPage.StartCursor.isStartOfText()) {
					if (adjacentChapter.equals(prevChapter)) {
						return false;
					}
					adjacentChapter = prevChapter;
					if (adjacentChapter.textModel != null
							&& adjacentChapter.complete) {
						if (adjacentChapter.pages.size() > 0)
							adjacentPage = (ZLTextPage) adjacentChapter.pages.get(adjacentChapter.pages
									.size() - 1);
						else
							return false;
					} else {
						return false;
					}
				} else {
					adjacentPage = adjacentChapter.getPageOffset(adjacentPage, -1);
				}
				if (adjacentPage != null)
					return true;
				return false;
			}
		}
		return false;
	}

	/**
	 * Paints the page before the current one into bitmap and returns whether one was available. A
	 * paginated chapter is navigated by currentPageIndex, otherwise by cursor through
	 * prepareAdjacentPage. chapterLoadRequested becomes true only when prevChapter had no model
	 * and its caching was requested.
	 */
	private boolean drawPreviousPage(Bitmap bitmap) {
		if (currentChapter.complete) {
			if (currentPageIndex > 0) {
				currentChapter.paintPage(bitmap, (ZLTextPage) currentChapter.pages.get(currentPageIndex - 1));
			} else {
				if (prevChapter.textModel != null && prevChapter.complete) {
					prevChapter.paintPage(bitmap, (ZLTextPage) prevChapter.pages.get(prevChapter.pages.size() - 1));
				} else {
					if (prevChapter.textModel == null) {
						chapterLoadRequested = true;
						reader.cachePrevChapter();
					} else {
						chapterLoadRequested = false;
					}
					return false;
				}
			}
		} else {
			if (!prepareAdjacentPage(-1, false)) {
				chapterLoadRequested = false;
				return false;
			}
			adjacentChapter.paintPage(bitmap, adjacentPage);
		}
		return true;
	}

	/**
	 * Forward counterpart of drawPreviousPage, with the first page of nextChapter as the fallback
	 * at the chapter's end.
	 */
	private boolean drawNextPage(Bitmap bitmap) {
		if (currentChapter.complete) {
			if (currentPageIndex < currentChapter.pages.size() - 1) {
				currentChapter.paintPage(bitmap, (ZLTextPage) currentChapter.pages.get(currentPageIndex + 1));
			} else {
				if (nextChapter.textModel != null && nextChapter.complete) {
					nextChapter.paintPage(bitmap, (ZLTextPage) nextChapter.pages.get(0));
				} else {
					if (nextChapter.textModel == null) {
						chapterLoadRequested = true;
						reader.cacheNextChapter();
					} else {
						chapterLoadRequested = false;
					}
					return false;
				}
			}
		} else {
			if (!prepareAdjacentPage(1, false)) {
				chapterLoadRequested = false;
				return false;
			}
			adjacentChapter.paintPage(bitmap, adjacentPage);
		}
		return true;
	}

	/**
	 * Moves currentPage one page forward after its bitmap became current, switching chapters at
	 * the end of a paginated chapter. When the next chapter is not ready, it requests it and
	 * leaves currentPage unchanged. The reader receives a 1-based page number and the page count.
	 */
	private void shiftPagesForward() {
		if (currentChapter.complete) {
			if (currentPageIndex < currentChapter.pages.size() - 1) {
				currentPageIndex++;
				currentPage = (ZLTextPage) currentChapter.pages.get(currentPageIndex);
			} else {
				if (nextChapter.textModel != null && nextChapter.complete) {
					switchToNextChapter();
				} else {
					reader.cacheNextChapter();
					return;
				}
			}
			reader.onNotifyChagePage(currentPageIndex + 1, currentChapter.pages.size());
		} else {
			if (!currentPage.EndCursor.isEndOfText() && prepareAdjacentPage(1, false)) {
				currentPage = adjacentPage;
			} else {
				reader.cacheNextChapter();
			}
		}
	}

	private void shiftPagesBackward() {
		if (currentChapter.complete) {
			if (currentPageIndex > 0) {
				currentPageIndex--;
				currentPage = (ZLTextPage) currentChapter.pages.get(currentPageIndex);
			} else {
				if (prevChapter.textModel != null && prevChapter.complete) {
					switchToPrevChapter(true);
				} else {
					reader.cachePrevChapter();
					return;
				}
			}
			reader.onNotifyChagePage(currentPageIndex + 1, currentChapter.pages.size());
		} else {
			if (!currentPage.StartCursor.isStartOfText()
					&& prepareAdjacentPage(-1, false)) {
				currentPage = adjacentPage;
			} else {
				reader.cachePrevChapter();
			}
		}
	}

	@Override
	public void nextPage() {
		if (!reader.openBookComplete)
			return;
		try {
			// In scroll mode a running fling is first completed instantly, so the step starts from
			// its final offset.
			if (scrollMode) {
				if (!scroller.isFinished()) {
					scrollTo(scroller.getFinalX(), scroller.getFinalY());
					scroller.forceFinished(true);
				}
				if (snapPending) {
					// Snaps down to the next page boundary at or below the screen. For example,
					// with view height 1000, scrollBase 0 and scrollY 300, diff is 700 and the
					// view lands on 1000.
					int diff = 0;
					if (scrollBase > getScrollY()) {
						diff = scrollBase - getScrollY();
					} else if (scrollBase + getViewHeight() > getScrollY()) {
						diff = scrollBase + getViewHeight() - getScrollY();
					} else if (scrollBase + getViewHeight() * 2 > getScrollY()) {
						diff = scrollBase + getViewHeight() * 2 - getScrollY();
					}
					scrollBy(0, diff);
					snapPending = false;
				} else {
					smoothScrollBy(0, (int) (getViewHeight() * 0.9));
				}
				return;
			}
			if (animation != null) {
				finishAnimation();
				animation.terminate();
			}
			// When no next page is ready and the reader does not handle the end itself, the turn
			// is remembered in pendingDirection, and the loading indicator appears if a chapter
			// load was just requested.
			if (!drawNextPage(nextBitmap)) {
				if (!reader.notifyAtTheEnd()) {
					if (chapterLoadRequested)
						reader.showLoading();
					chapterLoadRequested = false;
					this.pendingDirection = 1;
				}
				return;
			}
			this.pendingDirection = 0;
			startAnimation();
			animation.setup(currentBitmap, nextBitmap, Direction.RTOL, true);
			animation.start();
			// Start and end are the same bottom-right corner with zero velocity, so the animation
			// completes the flip by itself.
			animation.setStartPoint(viewWidth, viewHeight);
			animation.setEndPoint(viewWidth, viewHeight, 0);
			postInvalidate();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void prevPage() {
		// Unlike nextPage, going back also requires reader.mService to allow page turns.
		if (!reader.openBookComplete || !reader.mService.isPageTurnAllowed())
			return;
		try {
			if (scrollMode) {
				if (!scroller.isFinished()) {
					scrollTo(scroller.getFinalX(), scroller.getFinalY());
					scroller.forceFinished(true);
				}
				if (snapPending) {
					int diff = 0;
					// Snaps up to the nearest boundary above the screen. For example, with
					// scrollBase 1000 and scrollY 1300, diff is -300 and the view lands on 1000.
					if (scrollBase < getScrollY()) {
						diff = scrollBase - getScrollY();
					} else if (scrollBase - getViewHeight() < getScrollY()) {
						diff = scrollBase - getViewHeight() - getScrollY();
					} else if (scrollBase - getViewHeight() * 2 < getScrollY()) {
						diff = scrollBase - getViewHeight() * 2 - getScrollY()
								- 10;
					}
					scrollBy(0, diff);
					snapPending = false;
				} else {
					smoothScrollBy(0, (int) (-getViewHeight() * 0.9));
				}
				return;
			}
			if (animation != null) {
				finishAnimation();
				animation.terminate();
			}
			if (!drawPreviousPage(prevBitmap)) {
				if (!reader.notifyAtTheBegin()) {
					if (chapterLoadRequested)
						reader.showLoading();
					chapterLoadRequested = false;
					this.pendingDirection = 2;
				}
				return;
			}
			this.pendingDirection = 0;
			startAnimation();
			animation.setup(prevBitmap, currentBitmap, Direction.LTOR, true);
			animation.start();
			animation.setStartPoint(0, viewHeight);
			animation.setEndPoint(0, viewHeight, 0);
			postInvalidate();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rotates the three caches so the old previous chapter's cache is reused as the new next one,
	 * then starts at page 0. NextChapterTask.run executes on the calling thread.
	 */
	public void switchToNextChapter() {
		if (nextChapter.textModel != null && nextChapter.complete) {
			PageCache tempChapter = prevChapter;
			prevChapter = currentChapter;
			currentChapter = nextChapter;
			nextChapter = tempChapter;
			currentPageIndex = 0;
			currentPage = (ZLTextPage) currentChapter.pages.get(currentPageIndex);
			reader.mChapterId++;
			new NextChapterTask(this).run();
		}
	}

	public void switchToPrevChapter(boolean pageDown) {
		if (prevChapter.textModel != null && prevChapter.complete) {
			// The index and page are taken from prevChapter before the rotation renames it to
			// currentChapter.
			currentPageIndex = prevChapter.pages.size() - 1;
			currentPage = (ZLTextPage) prevChapter.pages.get(currentPageIndex);
			PageCache tempChapter = nextChapter;
			nextChapter = currentChapter;
			currentChapter = prevChapter;
			prevChapter = tempChapter;
			reader.mChapterId--;
			new PrevChapterTask(this).run();
		}
	}

	/**
	 * Tries up to three times; openBook starts at 1 and a count of 4 returns false. Each attempt
	 * clears all three caches first. An exception from model creation or from initPage leads to
	 * the next attempt.
	 */
	private boolean tryOpenBook(Book book, int trycount) {
		boolean result = false;
		if (book == null || trycount > 3) {
			return result;
		}
		currentChapter.setModel(null);
		currentChapter.reset();
		prevChapter.setModel(null);
		prevChapter.reset();
		nextChapter.setModel(null);
		nextChapter.reset();
		try {
			final BookModel bookmodel = BookModel.createModel(book,
					reader.NovelMode);
			currentChapter.setModel(bookmodel.getTextModel());
			currentChapter.setBook(book);
			setTextModel(bookmodel.getTextModel());
			initPage(0, 3, 0);
			result = true;
		} catch (Exception e) {
			result = tryOpenBook(book, ++trycount);
		}
		return result;
	}

	@Override
	public void openBook(Book book) {
		if (book != null) {
			if (!tryOpenBook(book, 1)) reader.openBookFailed();
		}
	}

	/**
	 * Builds the chapter's model and queues its pagination from the start. If creation fails, the
	 * chapter keeps a null model, so loadAdjacentChapters tries again on its next call.
	 */
	private void loadChapter(PageCache chapter, Book book) {
		if (book != null) {
			try {
				final BookModel bookmodel = BookModel.createModel(book,
						reader.NovelMode);
				chapter.setModel(bookmodel.getTextModel());
				chapter.setBook(book);
				pageBuilder.addTask(new PageBuildTask(chapter, null, tempBitmap,
						redrawHandler));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Loads only neighbours that have no model yet, and only when a book is open and chapter
	 * caching is enabled.
	 */
	@Override
	public void loadAdjacentChapters() {
		if (!reader.openBookComplete)
			return;
		if (!reader.mService.isChapterCacheEnabled())
			return;
		if (nextChapter.textModel == null)
			loadChapter(nextChapter, reader.getNextChapter());
		if (prevChapter.textModel == null)
			loadChapter(prevChapter, reader.getPrevChapter());
		reader.mService.onChaptersRequested();
	}

	public void setAnimationType(int type) {
		animationType = type;
	}

	/**
	 * Picks one of the shared static animation instances; every type other than slide gets the
	 * curl.
	 */
	private void startAnimation() {
		if (animationType == modeCurl)
			animation = curlAnimation;
		else if (animationType == modeSlide)
			animation = slideAnimation;
		else
			animation = curlAnimation;
		animation.setColor(reader.mAnimationColor);
	}

	/**
	 * Renders the current screen into bitmap. The scroll translation cancels the getScrollY offset
	 * that onDraw uses when copying the buffer, and offsetX/offsetY from the bundle shift the
	 * result further. Any animation is terminated first, so a still frame is drawn.
	 */
	public void drawOnBitmap(Bundle bundle, Bitmap bitmap) {
		if (animation != null) {
			animation.terminate();
			animation = null;
		}
		Canvas bitmapCanvas = new Canvas(bitmap);
		bitmapCanvas.translate(-getScrollX(), -getScrollY());
		bitmapCanvas.translate(-bundle.getFloat("offsetX", 0f),
				-bundle.getFloat("offsetY", 0f));
		try {
			onDraw(bitmapCanvas);
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			bitmapCanvas.translate(bundle.getFloat("offsetX", 0f),
					bundle.getFloat("offsetY", 0f));
			bitmapCanvas.translate(getScrollX(), getScrollY());
		}
	}

	private void ensureVelocityTracker() {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
	}

	/**
	 * The tracker is released on reset and clear, and ensureVelocityTracker obtains a new one on
	 * the next ACTION_DOWN.
	 */
	private void releaseVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.clear();
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
}
