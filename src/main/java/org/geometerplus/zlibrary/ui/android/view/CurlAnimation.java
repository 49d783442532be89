package org.geometerplus.zlibrary.ui.android.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import org.geometerplus.android.fbreader.FBReader;

/**
 * The earlier page curls from the right corner nearer the finger: its corner is folded over to the
 * finger, the fold line halfway between them, and the folded part shows its back in the
 * animation colour over the later page.
 */
final class CurlAnimation extends PageAnimation {
	private final Paint backPaint = new Paint();

	CurlAnimation(FBReader reader) {
		backPaint.setAntiAlias(true);
	}

	@Override
	void draw(Canvas canvas) {
		final int w = width();
		final int h = from.getHeight();
		final int fold = earlierPageShift();
		canvas.drawBitmap(to, 0, 0, null);
		// No shift yet: the earlier page covers everything.
		if (fold <= 0) {
			canvas.drawBitmap(from, 0, 0, null);
			return;
		}
		final float cx = w;
		// The bottom corner curls when the touch began in the lower half, otherwise the top one.
		final float cy = getStartY() * 2 > h ? h : 0;
		// The corner's folded position: w 1000 and a shift of 150 give x 700, so a level drag puts
		// the fold line at x 850.
		final float fx = w - 2 * fold;
		// Kept inside the page so the fold never reaches beyond its top or bottom edge.
		final float fy = Math.max(0, Math.min(h, fingerY()));
		// n points from the finger to the corner; the page beyond the fold line on its side folds over.
		final float nx = cx - fx;
		final float ny = cy - fy;
		// The midpoint lies on the fold line, which is perpendicular to n.
		final float mx = (cx + fx) / 2;
		final float my = (cy + fy) / 2;
		final float[][] page = { { 0, 0 }, { w, 0 }, { w, h }, { 0, h } };
		canvas.save();
		// The side facing the finger, -n, is the part of the earlier page that stays flat.
		canvas.clipPath(clip(page, -nx, -ny, mx, my, false));
		canvas.drawBitmap(from, 0, 0, null);
		canvas.restore();
		backPaint.setColor(color);
		// The corner side, reflected over the fold line, lands with its corner on the finger.
		canvas.drawPath(clip(page, nx, ny, mx, my, true), backPaint);
	}

	/**
	 * The part of the polygon on the side (nx, ny) points to from the line through (mx, my); with
	 * mirror, reflected over that line.
	 */
	private static Path clip(float[][] polygon, float nx, float ny, float mx, float my, boolean mirror) {
		final Path path = new Path();
		// A shift above 0 keeps nx positive, so n2 is never 0 in the mirror division.
		final float n2 = nx * nx + ny * ny;
		boolean first = true;
		for (int i = 0; i < polygon.length; i++) {
			final float[] a = polygon[i];
			final float[] b = polygon[(i + 1) % polygon.length];
			final float da = (a[0] - mx) * nx + (a[1] - my) * ny;
			final float db = (b[0] - mx) * nx + (b[1] - my) * ny;
			final float[][] points = new float[2][];
			int count = 0;
			// One-edge polygon clip: each kept vertex, plus the crossing point where an edge
			// changes side. Points on the line count as kept.
			if (da >= 0) points[count++] = a;
			if ((da >= 0) != (db >= 0)) {
				// The signs of da and db differ, so da - db is never 0 and t lies in 0 to 1.
				final float t = da / (da - db);
				points[count++] = new float[] { a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t };
			}
			for (int j = 0; j < count; j++) {
				float x = points[j][0];
				float y = points[j][1];
				if (mirror) {
					// Reflection over the line: p minus twice its projection on n, that is p -
					// 2((p - m)·n / |n|²) n.
					final float d = 2 * ((x - mx) * nx + (y - my) * ny) / n2;
					x -= d * nx;
					y -= d * ny;
				}
				if (first) path.moveTo(x, y);
				else path.lineTo(x, y);
				first = false;
			}
		}
		// With no points on that side the path stays empty and draws nothing.
		path.close();
		return path;
	}
}
