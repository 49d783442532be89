/*
 * Decodes the file into a bitmap once and returns copies scaled to fit a maximum size. The last
 * copy is reused when its size matches.
 */
package org.geometerplus.zlibrary.ui.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.image.ImageData;
import org.geometerplus.zlibrary.core.view.ScalingType;
import org.geometerplus.zlibrary.core.view.Size;

/**
 * A picture file, decoded on first use; the last scaled copy is kept.
 */
public final class AndroidImageData extends ImageData {
	private final ZLFile file;
	private Bitmap bitmap;
	private Bitmap scaled;

	public AndroidImageData(ZLFile file) {
		this.file = file;
	}

	public synchronized Bitmap getBitmap(Size maxSize, ScalingType scaling) {
		if (bitmap == null) {
			try {
				final InputStream stream = file.getInputStream();
				bitmap = BitmapFactory.decodeStream(stream);
				stream.close();
			} catch (IOException e) {
				return null;
			}
			// A file that does not decode gives null and is tried again on the next call.
			if (bitmap == null) return null;
		}
		// The smaller ratio keeps the aspect ratio: a 200x100 picture in 50x50 gets scale 0.25,
		// giving 50x25.
		float scale = Math.min((float)maxSize.Width / bitmap.getWidth(), (float)maxSize.Height / bitmap.getHeight());
		if (scaling == ScalingType.OriginalSize) scale = Math.min(scale, 1);
		// Each side is at least 1 pixel, because a scaled bitmap cannot be created with a zero
		// side.
		final int width = Math.max(1, (int)(bitmap.getWidth() * scale));
		final int height = Math.max(1, (int)(bitmap.getHeight() * scale));
		if (scaled == null || scaled.getWidth() != width || scaled.getHeight() != height) {
			scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		return scaled;
	}
}
