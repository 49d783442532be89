package org.geometerplus.zlibrary.ui.android.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.animation.AnimationUtils;

/**
 * A page turn between an earlier and a later page. It follows the finger while dragged; on release
 * (or at once when automatic) it runs on to the end of the turn, or back, over DURATION.
 */
abstract class PageAnimation {
	/**
	 * Milliseconds the run after release takes; progress() reaches 1 then.
	 */
	private static final int DURATION = 300;

	protected Bitmap from;
	protected Bitmap to;
	private Direction direction;
	private boolean automatic;
	private AnimationState state = AnimationState.NoScrolling;
	/**
	 * True until start(), so an animation not yet started counts as finished.
	 */
	private boolean terminated = true;
	private int startX;
	private int startY;
	private int x;
	private int y;
	private int velocity;
	private long animationStart;
	private int releaseShift;
	private int releaseY;
	protected int color;

	/**
	 * from is the earlier page and to the later one, whichever way the turn goes.
	 */
	void setup(Bitmap from, Bitmap to, Direction direction, boolean automatic) {
		this.from = from;
		this.to = to;
		this.direction = direction;
		this.automatic = automatic;
	}

	void start() {
		terminated = false;
		state = AnimationState.ManualScrolling;
		// An automatic turn runs forward at once from the last point given.
		if (automatic) setStartPoint(x, y);
	}

	/**
	 * An automatic turn starts over from here, at its beginning.
	 */
	void setStartPoint(int x, int y) {
		startX = this.x = x;
		startY = this.y = y;
		if (automatic) {
			state = AnimationState.ManualScrolling;
			animate(true);
		}
	}

	void scrollTo(int x, int y) {
		this.x = x;
		this.y = y;
	}

	void setEndPoint(int x, int y, int velocity) {
		// Only a drag moves the turn; once it animates, the end point is ignored and only the
		// velocity is kept.
		if (state == AnimationState.ManualScrolling) scrollTo(x, y);
		this.velocity = velocity;
	}

	/**
	 * Runs the turn on when flung its way, or dragged past half the page without a fling; else back.
	 */
	void release() {
		// E.g. RTOL flung at -5: forward. No fling, width 480, shift 250: 500 > 480, forward;
		// shift 240 goes back.
		final boolean forward = velocity != 0
			? (velocity < 0) == (direction == Direction.RTOL)
			: shift() * 2 > width();
		animate(forward);
	}

	private void animate(boolean forward) {
		// Read before state changes, so shift() still measures the drag.
		releaseShift = shift();
		releaseY = y;
		animationStart = AnimationUtils.currentAnimationTimeMillis();
		state = forward ? AnimationState.AnimatedScrollingForward : AnimationState.AnimatedScrollingBackward;
	}

	void terminate() {
		terminated = true;
	}

	private float progress() {
		// Clamped at 1, so shift() and fingerY() stop at their targets.
		return Math.min(1f, (AnimationUtils.currentAnimationTimeMillis() - animationStart) / (float)DURATION);
	}

	boolean isFinished() {
		return terminated || (state != AnimationState.ManualScrolling && progress() >= 1f);
	}

	AnimationState getState() {
		return state;
	}

	Direction getDirection() {
		return direction;
	}

	int getStartX() {
		return startX;
	}

	int getStartY() {
		return startY;
	}

	void setColor(int color) {
		this.color = color;
	}

	protected int width() {
		return from.getWidth();
	}

	/**
	 * How far the turn has gone, 0 to the page width.
	 */
	protected int shift() {
		if (state == AnimationState.ManualScrolling) {
			final int d = direction == Direction.RTOL ? startX - x : x - startX;
			// Dragging the wrong way gives 0; dragging past the page gives the width.
			return Math.max(0, Math.min(width(), d));
		}
		final int target = state == AnimationState.AnimatedScrollingForward ? width() : 0;
		// E.g. released at 200 of 480 going forward, halfway through: 200 + 280 * 0.5 = 340.
		return (int)(releaseShift + (target - releaseShift) * progress());
	}

	/**
	 * The finger's height; after release it goes to the edge the turn started nearer.
	 */
	protected int fingerY() {
		if (state == AnimationState.ManualScrolling) return y;
		// Started in the lower half of the page, the finger goes to the bottom; otherwise it goes
		// to the top.
		final int edge = startY * 2 > from.getHeight() ? from.getHeight() : 0;
		return (int)(releaseY + (edge - releaseY) * progress());
	}

	/**
	 * How far the earlier page has left the screen, 0 to the page width.
	 */
	protected int earlierPageShift() {
		// For LTOR the turn brings the earlier page back in, so its offset shrinks as the shift
		// grows.
		return direction == Direction.RTOL ? shift() : width() - shift();
	}

	abstract void draw(Canvas canvas);
}
