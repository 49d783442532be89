package org.geometerplus.zlibrary.core.view;

import android.os.Bundle;

import org.geometerplus.fbreader.book.Book;

/**
 * A reading view, as the reader controller drives it.
 */
public interface ViewWidget {
	public void setSize(int width, int height);
	public void clear();
	public void refresh(boolean rebuild, boolean animate);
	public void savePosition(Bundle bundle);
	public void nextPage();
	public void prevPage();
	public void openBook(Book book);
	public void loadAdjacentChapters();
}
