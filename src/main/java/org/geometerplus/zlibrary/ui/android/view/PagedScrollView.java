/*
 * Shows a book as a vertical stack of page bitmaps, each one page tall. Page i sits at y = i ×
 * pageHeight, so the scroll position divided by the page height gives the current page.
 * ensurePages creates and chains pages ahead of the scroll direction: a new page starts where its
 * neighbour ends, or ends where its neighbour starts. Each page is sent to a RenderQueue, and
 * onPageRendered links unlinked neighbours, redraws, and has ScrollHandler run adjustPageRange to
 * widen the firstPageIndex..lastPageIndex range that limits scrolling. Touch drags, flings, page
 * turns and Scroller animation all move the scroll position and report progress to FBReader.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Iterator;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.pagecache.PageCache;
import org.geometerplus.zlibrary.core.view.ViewWidget;
import org.geometerplus.zlibrary.text.model.ZLTextModel;
import org.geometerplus.zlibrary.text.view.LineInfo;

public class PagedScrollView extends View implements ViewWidget, PageListener {
    public PageCache paginator;
    public BookModel bookModel;
    /**
     * Index of the lowest page whose top the view may scroll to; computeScroll and scrollByDelta
     * clamp against its top.
     */
    int lastPageIndex;
    /**
     * Index of the highest reachable page. When pages are inserted above, ensurePages bumps it.
     */
    int firstPageIndex;
    private int pageHeight;
    private int pageWidth;
    int paragraphCount;
    /**
     * Last computed reading fraction. getProgress also reads it back as input to choose its
     * reference point.
     */
    float progress;
    private float scrollThumbRatio;

    private boolean scrollDown;
    /**
     * PageView2 entries in top-to-bottom order; each index matches the page offset set on that
     * page.
     */
    ArrayList pages;
    ZLTextModel textModel;
    private boolean touchDisabled;
    
    private final int scrollAnimDuration;

    FBReader fbReader;
    private Handler handler;
    private final int zero;
    /**
     * Ensures notifyCanDisplay fires only on the first draw after the book opens.
     */
    boolean canDisplayNotified;
    RenderQueue renderQueue;

    private boolean isDragging;
    /**
     * Set by flingScroll and cleared in computeScroll once the fling's animation ends, so
     * onScrollEnd fires once per fling.
     */
    private boolean isFlinging;
    
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private VelocityTracker velocityTracker;

    public PagedScrollView(Context ctx, FBReader fbReader) {
        super(ctx);
        firstPageIndex = 0;
        lastPageIndex = 0;
        pageHeight = 0;
        pageWidth = 0;
        paragraphCount = 0;
        progress = 0.0f;
        
        scrollThumbRatio = 0.0f;
        scrollDown = true;
        pages = new ArrayList();
        textModel = null;
        touchDisabled = false;
        scrollAnimDuration = 250;
        this.fbReader = null;
        handler = null;
        zero = 0;
        canDisplayNotified = false;
        isDragging = false;
        isFlinging = false;
        // Messages sent from onPageRendered come back through this handler, which runs
        // adjustPageRange.
        handler = new ScrollHandler(this);
        this.fbReader = fbReader;
        init();
    }

    private void init() {
        this.paginator = new PageCache(this.fbReader);
        this.scroller = new Scroller(getContext());
        this.renderQueue = new RenderQueue(this, this.paginator);
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        // A fixed 100 px slop rather than the system value, so small finger moves still count as
        // taps.
        touchSlop = 100;
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    private Scroller scroller;

    /**
     * Animates only when more than 250 ms have passed since the previous call. Calls closer
     * together jump at once and cancel any running animation, so rapid drag deltas don't queue up
     * behind each other.
     */
    public final void smoothScrollBy(int dx, int dy) {
        long duration = AnimationUtils.currentAnimationTimeMillis() - lastScrollTime;
        if (duration > scrollAnimDuration) {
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

    public int getPageHeight() {
        return this.pageHeight;
    }

    public int getPageWidth() {
        return this.pageWidth;
    }

    @Override
    public void setSize(int width, int height) {
        this.pageWidth = width;
        this.pageHeight = height;
    }

    public void setTextModel(ZLTextModel textModel) {
        this.textModel = textModel;
    }

    @Override // View
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Rebuilds the pages only when the width really changes (oldw 0 is the first layout) on an
        // open book in non-NovelMode, because the page layout depends on the width.
        if (oldw != 0 && w != oldw && (fbReader.openBookComplete && !fbReader.NovelMode)) {
            // The scroll position is read before scrollTo(0,0) resets it, and the old page is read
            // before pages.clear(), so the new first page starts at the text that was on screen.
            int scrolly = getScrollY();
            int pageIdx = scrolly / getPageHeight();
            this.scrollTo(0,0);
            // Size comes from the display rather than from w and h.
            setSize(fbReader.myActivity.getWindowManager().getDefaultDisplay().getWidth(), fbReader.myActivity.getWindowManager().getDefaultDisplay().getHeight());
            PageView2 curPage = new PageView2();
            curPage.pageData.StartCursor.setCursor(((PageView2) this.pages.get(pageIdx)).pageData.StartCursor);
            curPage.syncState =2;
            curPage.setPageOffset(new Point(0,0));
            curPage.setViewSize(getPageWidth(), getPageHeight(), 0);
            pages.clear();
            this.pages.add(0,curPage);
            firstPageIndex = 0;
            lastPageIndex = 0;
            this.renderQueue.enqueue(new PageRenderTask(curPage));
            // Builds pages downward from the single restarted page.
            this.ensurePages(true);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    
    /**
     * Called on each draw pass. While the Scroller runs, it moves the view and reports progress;
     * once the Scroller is idle, it tops up pages for the last scroll direction.
     */
    @Override // View
    public void computeScroll() {
        if (fbReader.openBookComplete) {
            if (this.scroller.computeScrollOffset()) {
                int curPageTopY = ((PageView2) this.pages.get(this.firstPageIndex)).getPageTopY();
                int curPageBottomY = ((PageView2) this.pages.get(this.lastPageIndex)).getPageTopY();
                // The reachable range runs from the first page's top to the last page's top. An
                // animation that leaves it is stopped and pinned to the nearer edge.
                if (this.scroller.getCurrY() < curPageTopY || this.scroller.getCurrY() > curPageBottomY) {
                    this.scroller.abortAnimation();
                    this.scrollTo(this.scroller.getCurrX(), Math.max(Math.min(this.scroller.getCurrY(), curPageBottomY), curPageTopY));
                    ensurePages(scrollDown);
                } else {
                    scrollTo(this.scroller.getCurrX(), this.scroller.getCurrY());
                }
                invalidate();
                fbReader.onScroll(getProgress());
            } else {
                // When a fling ends, the end is reported and bitmaps far from the new position are
                // freed.
                if (isFlinging) {
                    isFlinging = false;
                    fbReader.onScrollEnd(getProgress());
                    recycle();
                }
                ensurePages(scrollDown);
            }
        }
    }

    
    /**
     * The view is one page tall, so it overlaps at most page idx and page idx + 1. For example,
     * scrollY 2500 with page height 1000 draws pages 2 and 3, which cover 2000 to 4000.
     */
    @Override // View
    protected void onDraw(Canvas canvas) {
        if (fbReader.openBookComplete) {
            if (!this.canDisplayNotified) {
                this.canDisplayNotified = true;
                fbReader.notifyCanDisplay();
            }
            int scrolly = getScrollY();
            int scaledHeight = getPageHeight();
            int idx = scrolly / scaledHeight;
            if (idx < this.pages.size()) {
                ((PageView2) this.pages.get(idx)).drawCanvas(canvas);
            }
            if (idx + 1 < this.pages.size()) {
                ((PageView2) this.pages.get(idx + 1)).drawCanvas(canvas);
            }
            super.onDraw(canvas);
        }
    }

    /**
     * Consumes all trackball events, so they never scroll the view.
     */
    @Override // View
    public boolean onTrackballEvent(MotionEvent v) {
        return true;
    }

    private void ensureVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }
    private int downY;
    private int downX;
    /**
     * Stops the scroller, the render queue and the scroll offset along with the page list. Leaving
     * any of them running would touch pages that no longer exist.
     */
    @Override
    public void clear() {
        this.pages.clear();
        this.paragraphCount = 0;
        this.scrollDown = true;
        this.scroller.abortAnimation();
        this.scroller.forceFinished(true);
        this.renderQueue.stop();
        this.scrollTo(0,0);
    }

    /**
     * begin and mode are ignored. ScrollToRunnable is posted to the UI thread with the paragraph
     * only.
     */
    public void scrollLater(int begin, int mode, int paragraph) {
        this.fbReader.myActivity.runOnUiThread(new ScrollToRunnable(this,paragraph));
    }
    /**
     * Marks every page with syncState 2 and queues it for rendering again, whatever the arguments.
     * Any error is printed and swallowed.
     */
    @Override
    public void refresh(boolean autoTurn, boolean full) {
         try {
            for (int i = 0; i < this.pages.size(); i++) {
                PageView2 pageView = (PageView2) this.pages.get(i);
                pageView.syncState = 2;
                this.renderQueue.enqueue(new PageRenderTask(pageView));
            }
            postInvalidate();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    // Prepares up to four pages beyond the current one in the scroll direction.
    public boolean ensurePages(boolean downward) {
        // i runs from 1 to 4, so at most four pages beyond the current one are prepared.
        int pageCount = 5;
        int count = getScrollY() / getPageHeight();
        int i = 1;
        if (downward) {
            PageView2 prePageView = (PageView2) this.pages.get(count);
            if (prePageView.getRenderStatus() == IViewInterface.RenderStatus.NONE) {
            }
            while (true) {
                // Continues until a page with syncState 1 ends at the end of the text.
                if (i < pageCount && (prePageView.syncState != 1 || !prePageView.pageData.EndCursor.isEndOfText())) {
                    PageView2 pageView;
                    if (count + i < this.pages.size()) {
                        pageView = (PageView2) this.pages.get(count + i);
                    } else {
                        pageView = new PageView2();
                        // A page appended at list index count + i also gets y offset (count + i) ×
                        // pageHeight, which keeps index and offset in step.
                        pageView.setPageOffset(new Point(0, (count + i) * getPageHeight()));
                        pageView.setViewSize(getPageWidth(), getPageHeight(),0);
                        this.pages.add(pageView);
                    }
                    // A page is chained only once its predecessor is rendered, because only then
                    // is the predecessor's end cursor known.
                    if (prePageView.getRenderStatus() == IViewInterface.RenderStatus.RENDERED && pageView.syncState != 1) {
                        pageView.pageData.StartCursor.setCursor(prePageView.pageData.EndCursor);
                        pageView.syncState = 2; 
                    }if (pageView.getRenderStatus() == IViewInterface.RenderStatus.NONE) {
                        this.renderQueue.enqueue(new PageRenderTask(pageView));
                    }
                    i++;
                    prePageView = pageView;
                } else {
                    break;
                }
            }
        }else{
            PageView2 prePageView = (PageView2) this.pages.get(count);
            if (prePageView.getRenderStatus() == IViewInterface.RenderStatus.NONE) {
            }
            while (true) {
                if (i < pageCount && (prePageView.syncState != 1 || !prePageView.pageData.StartCursor.isStartOfText())) {
                    PageView2 pageView;
                    if (count - i >= 0) {
                        pageView = (PageView2) this.pages.get(count - i);
                    } else {
                        // Above the top of the list, a new page is inserted at index 0. Every
                        // existing page shifts down one page, and the scroll position grows by the
                        // same amount, so the visible content stays put. count moves up too, so it
                        // still names the current page. For example, scrollY 300 with page height
                        // 1000 becomes 1300.
                        pageView = new PageView2();
                  
                        for (int j = 0; j < this.pages.size(); j++) {
                            ((PageView2) this.pages.get(j)).setPageOffset(new Point(0,getPageHeight() * (j + 1)));
                          
                        }
                        scrollBy(0, getPageHeight());
                        firstPageIndex++;
                        lastPageIndex++;
                        this.pages.add(0,pageView);
                        pageView.setPageOffset(new Point(0, 0));
                        pageView.setViewSize(getPageWidth(), getPageHeight(),0);
                        count++;
                    }
                    // Mirrors the downward case: the new page ends where the page below it starts,
                    // and syncState 3 marks it as chained from below.
                    if (prePageView.getRenderStatus() == IViewInterface.RenderStatus.RENDERED && pageView.syncState != 1) {
                        pageView.pageData.EndCursor.setCursor(prePageView.pageData.StartCursor);
                        pageView.syncState = 3;
                    }
                    if (pageView.getRenderStatus() == IViewInterface.RenderStatus.NONE) {
                        this.renderQueue.enqueue(new PageRenderTask(pageView));
                    }
                    i++;
                    prePageView = pageView;
                } else {
                    break;
                }
            }
        }
        return true;
    }
    
    private long lastScrollTime;
    /**
     * Ignores slow flings under 550 and limits the animation to four pages either side. That
     * matches the four pages ensurePages prepares. Always returns false.
     */
    public boolean flingScroll(int velocityY) {
        if (!touchDisabled && Math.abs(velocityY) >= 550) {
            int maxY = getScrollY() + (getPageHeight() * 4);
            int minY = getScrollY() - (getPageHeight() * 4);
            if (velocityY >= 0) {
                scrollDown = true;
            } else {
                scrollDown = false;
            }
            isFlinging = true;
            this.scroller.fling(getScrollX(), getScrollY(), 0, velocityY, 0, 0, minY, maxY);
            invalidate();
        }
        return false;
    }

    /**
     * Takes the point scrollY + pageHeight × progress and finds its page. It interpolates between
     * that page's start and end text positions and divides by the total length. For example: page
     * height 1000, scrollY 2300 and progress 0.2 give point 2500 on page 2 (top 2000), halfway in.
     * With start 4000 and end 5000 that is 4500, and with total 90000 the result is 0.05.
     */
    private float getProgress() {
        int offset;
        float value = 1.0f;
        // Before any paragraphs are counted, and on any exception, 1.0 is returned.
        if (this.paragraphCount == 0) {
            return 1.0f;
        }
        try {
            offset = (int) (getScrollY() + getPageHeight() * progress);
            PageView2 page = (PageView2) this.pages.get(offset / getPageHeight());
            int start = this.paginator.getCursorPosition(page.pageData.StartCursor);
            int end = this.paginator.getCursorPosition(page.pageData.EndCursor);
            progress = (((float) (offset - page.getPageTopY())) / getPageHeight() * (end - start) + start) / this.paginator.getTotalLength();
            value = this.progress;
            return value;
        } catch (Exception e) {
            return value;
        }
       
    }

    /**
     * x is not used. The vertical move is limited so the view stays between the first page's top
     * and the last page's top. For example, scrollY 4800, last top 5000 and distance 400 move by
     * 200.
     */
    public boolean scrollByDelta( float x, float distance) {
       
        if (distance >= 0.0f) {
            scrollDown = true;
        } else {
            scrollDown = false;
        }
        fbReader.onScroll(getProgress());
        int scrolly = getScrollY();
        int firstY = ((PageView2) this.pages.get(this.firstPageIndex)).getPageTopY();
        int lastY = ((PageView2) this.pages.get(this.lastPageIndex)).getPageTopY();
        // A non-integer distance is truncated toward zero by the int cast below.
        if (scrolly + distance > lastY) {
            distance = lastY - scrolly;
        }
        int dy ;
        if (scrolly + distance < firstY) {
            dy =  firstY - scrolly;
        } else {
             dy = (int) distance;
        }
        smoothScrollBy(0, dy);
        ensurePages(scrollDown);
        return false;
    }

    /**
     * Returns true only when the book is open and touch is enabled, so those are the only times
     * the view gets the rest of the gesture.
     */
    @Override // View
    public boolean onTouchEvent(MotionEvent event) {
        if (fbReader.openBookComplete && !touchDisabled) {
            final int action = event.getAction();

            switch (action & MotionEvent.ACTION_MASK) {
                // Touching down stops any fling, so the finger catches the content.
                case MotionEvent.ACTION_DOWN: {
                    if (!scroller.isFinished()) {
                        scroller.abortAnimation();
                    }
                    downY = (int) event.getY();
                    this.downX = (int) event.getX();
                }
                break;
                case MotionEvent.ACTION_CANCEL:
                    isDragging = false;
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (isDragging) {
                        // The velocity is in pixels per 600 ms, capped at the system maximum. It
                        // is negated for flingScroll because moving the finger up scrolls the
                        // content down.
                        velocityTracker.computeCurrentVelocity(600, this.maxFlingVelocity);
                        int initialVelocity = 0;

                        try {
                            initialVelocity = (int) velocityTracker.getYVelocity();
                        } catch (Throwable th) {
                        }
                        // Back to the pool: the next drag obtains a fresh tracker.
                        velocityTracker.recycle();
                        this.velocityTracker = null;
                        if (Math.abs(initialVelocity) > this.minFlingVelocity) {
                            flingScroll(-initialVelocity);
                        } else {
                            fbReader.onScrollEnd(getProgress());
                        }
                        this.isDragging = false;
                        computeScroll();
                    } else {
                        // Without a drag, the gesture counts as a tap at the down point.
                        fbReader.onSingleTap(this.downX, this.downY);
                    }
                    break;
                case MotionEvent.ACTION_MOVE: {
                    int y = (int) event.getY();
                    int x = (int) event.getX();
                    int deltaY = this.downY - y;
                    int deltaX = this.downX - x;

                    // A drag starts once either axis passes the slop. From then on the parent may
                    // not steal the gesture.
                    if (!isDragging && (Math.abs(deltaY) > touchSlop || Math.abs(deltaX) > touchSlop)) {
                        final ViewParent parent = getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                        isDragging = true;
                        fbReader.onScrollBegin(getProgress());
                        if (deltaY > touchSlop) {
                            // The slop is taken off a vertical move that passed it, so the content
                            // does not jump by 100 px when dragging starts.
                            deltaY -= touchSlop;
                        } else if (deltaY < -touchSlop) {
                            deltaY += touchSlop;
                        }
                    
                        if (deltaX > 0) {
                            deltaX -= touchSlop;
                        } else {
                            deltaX += touchSlop;
                        }
                    }

                    // Each move rebases downX and downY, so every later delta is the step since
                    // the last event. The velocity tracker is obtained only after the slop is
                    // passed, so moves before that are not recorded.
                    if (isDragging) {
                        this.downY = y;
                        this.downX = x;
                        ensureVelocityTracker();
                        velocityTracker.addMovement(event);
                        fbReader.onScroll(getProgress());
                        if (!scroller.isFinished()) {
                            scroller.abortAnimation();
                        }
                        scrollByDelta(deltaX, deltaY);
                    }
                }
                
                break;
                default:
                    break;
            }

            return true;
        }
        return false;
    }
    
    /**
     * Widens the scrollable range over pages with syncState 1 that are not at the text start
     * (going up) or text end (going down). For example: with five pages, last at 0, pages 0 to 2
     * at state 1 and page 3 at state 2, last moves to 3.
     */
    final void adjustPageRange() {
        if (this.pages.size() == 0) {
            this.lastPageIndex = 0;
            this.firstPageIndex = 0;
            return;
        }
        adjustFirst: {
            if (this.firstPageIndex > 0) {
                do {
                    if (((PageView2) this.pages.get(this.firstPageIndex)).syncState != 1 || ((PageView2) this.pages.get(this.firstPageIndex)).pageData.StartCursor.isStartOfText()) {
                        break adjustFirst;
                    }
                    this.firstPageIndex--;
                } while (this.firstPageIndex >= 0);
                // Reached only when index 0 itself was passed, so first settles at 0 instead of
                // -1.
                this.firstPageIndex++;
            }
        }
        if (this.lastPageIndex < this.pages.size() - 1) {
            do {
                if (((PageView2) this.pages.get(this.lastPageIndex)).syncState != 1 || ((PageView2) this.pages.get(this.lastPageIndex)).pageData.EndCursor.isEndOfText()) {
                    return;
                }
                this.lastPageIndex++;
            } while (this.lastPageIndex < this.pages.size());
            // Running past the list end steps back to the final page.
            this.lastPageIndex--;
        }
    }

    /**
     * The scroll thumb ratio is recomputed and sent only when the paragraph count changes.
     */
    private void updateParagraphCount() {
        if (textModel.getParagraphsNumber() != this.paragraphCount) {
            this.paragraphCount = textModel.getParagraphsNumber();
            this.scrollThumbRatio = this.paginator.getVisibleLength() / this.paginator.getTotalLength();
            fbReader.notifyScrollThumbRatio(this.scrollThumbRatio);
        }
    }

    @Override
    public void onPageRendered(PageView2 pageView) {
        // Neighbours with syncState 0 get their facing cursor from this page: the one above gets
        // its end (state 3), the one below gets its start (state 2).
        int currentPageIndex = this.pages.indexOf(pageView);
        if (currentPageIndex > 0) {
            PageView2 previousPageView = (PageView2) this.pages.get(currentPageIndex - 1);
            if (previousPageView.syncState ==0) {
                previousPageView.pageData.EndCursor.setCursor(pageView.pageData.StartCursor);
                previousPageView.syncState = 3;
            }
        }
        if (currentPageIndex < this.pages.size() - 1) {
            PageView2 nextPageView = (PageView2) this.pages.get(currentPageIndex + 1);
            if (nextPageView.syncState ==0) {
                nextPageView.pageData.StartCursor.setCursor(pageView.pageData.EndCursor);
                nextPageView.syncState = 2;
            }
        }
        pageView.setRenderStatus(IViewInterface.RenderStatus.RENDERED);
        // postInvalidate and the handler message let this callback come from any thread, while the
        // redraw and adjustPageRange run on the handler's looper.
        postInvalidate();
        this.handler.sendEmptyMessage(0);
        updateParagraphCount();
    }

    /**
     * Resetting to NONE makes ensurePages queue the page again.
     */
    @Override
    public void onPageDiscarded(PageView2 pageView) {
        pageView.setRenderStatus(IViewInterface.RenderStatus.NONE);
    }

    /**
     * Frees bitmaps of pages more than four away from the current one, except pages waiting in the
     * render queue. For example, at page 10 it keeps pages 6 to 14.
     */
    @Override
    public void recycle() {
        int pageIndex = getScrollY() / getPageHeight();
        for (int i = 0; i < this.pages.size(); i++) {
            if ((i < pageIndex - 4 || i > pageIndex + 4) && ((PageView2) this.pages.get(i)).getRenderStatus() != IViewInterface.RenderStatus.INQUEUE) {
                ((PageView2) this.pages.get(i)).deallocBitmap();
            }
        }
    }

    /**
     * Saves only when the book is open and the scroll is not above the first page's top.
     */
    @Override
    public void savePosition(Bundle outState) {
        if (fbReader.openBookComplete && (pages.size() <= 0 || ((PageView2) pages.get(this.firstPageIndex)).getPageTopY() <= getScrollY())) {
            ArrayList lineInfos;
            try {
                int pageIndex = this.firstPageIndex;
                // Finds the first page in range whose span [top, bottom) holds the scroll
                // position.
                while (pageIndex <= this.lastPageIndex && (((PageView2) pages.get(pageIndex)).getPageTopY() > getScrollY() || ((PageView2) pages.get(pageIndex)).getPageBottomY() <= getScrollY())) {
                    pageIndex++;
                }
                lineInfos = ((PageView2) pages.get(pageIndex)).pageData.LineInfos;
                int offset = getScrollY() - ((PageView2) pages.get(pageIndex)).getPageTopY();
                int height = 0;
                // Below the page's last line, the top line is the next page's first.
                int paragraphIndex = ((PageView2) pages.get(pageIndex)).pageData.EndCursor.getParagraphIndex();
                int position = ((PageView2) pages.get(pageIndex)).pageData.EndCursor.getElementIndex();
                Iterator i = lineInfos.iterator();
                while (true) {
                    if (!i.hasNext()) {
                        break;
                    }
                    LineInfo lineInfo = (LineInfo) i.next();
                    // Picks the first line starting at or below the scroll offset. Each line
                    // advances by height + descent + vSpaceAfter.
                    if (height >= offset) {
                        paragraphIndex = lineInfo.paragraphCursor.Index;
                        position = lineInfo.startElementIndex;
                        break;
                    }
                    int delta = lineInfo.height + lineInfo.descent;
                    height += delta + lineInfo.vSpaceAfter;
                }
                // Saves an absolute text position, the paragraph's offset plus the element
                // index. On failure, or before the book is open, 0 is saved.
                outState.putInt("Position", position + this.paginator.getParagraphOffset(paragraphIndex));
                return;
            } catch (Throwable th) {
                th.printStackTrace();
                outState.putInt("Position", 0);
                return;
            }
        }
        outState.putInt("Position", 0);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }


    /**
     * A null book does nothing. Otherwise the old model is dropped before the new one is built,
     * and the scroll to paragraph 0 is posted to the UI thread.
     */
    @Override
    public void openBook(Book book) {
        if (book != null) {
            this.paginator.reset();
            bookModel = null;
            System.gc();
            System.gc();
            try {
                bookModel = BookModel.createModel(book, false);
               
                paginator.setModel(bookModel.getTextModel());
                this.setTextModel(bookModel.getTextModel());
                this.scrollLater(0,3,0);
            } catch  (Exception e)  {
               e.printStackTrace();
                // Any exception while building the model is printed and reported through
                // openBookFailed.
                this.fbReader.openBookFailed();
            }
        }
    }

    @Override
    public void onRelease() {
    }

    // This view has no chapters to load; a turn scrolls by one page once a book is open.
    @Override
    public void nextPage() {
        if (fbReader.openBookComplete) scrollByDelta(0, getPageHeight());
    }

    @Override
    public void prevPage() {
        if (fbReader.openBookComplete) scrollByDelta(0, -getPageHeight());
    }

    @Override
    public void loadAdjacentChapters() {
    }
}
