/*
 * Contract for a page-based document backend: open a file, report page size and count, build a
 * view, render into it, then release.
 */
package org.geometerplus.fbreader.formats;

import android.content.Context;
import android.view.View;

public interface PageFormatCodec {
	public boolean OpenDocument(String filename);

	public void release();
	
	public int getPageWidth();

	public int getPageHeight();

	public int getPageCount();
	
	public boolean renderPage(View view);
	
	public View generateView(Context context, int width, int height);
}
