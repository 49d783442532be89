package org.geometerplus.zlibrary.text.view;

import android.graphics.Bitmap;

import java.util.ArrayList;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.zlibrary.core.image.ImageData;
import org.geometerplus.zlibrary.core.util.ZLColor;
import org.geometerplus.zlibrary.core.view.ScalingType;
import org.geometerplus.zlibrary.core.view.Size;
import org.geometerplus.zlibrary.text.model.ZLTextModel;
import org.geometerplus.zlibrary.ui.android.view.AndroidPaintContext;

/**
 * Lays a text model out into pages and paints them. A text position is the paragraph's offset
 * (the elements of all paragraphs before it) plus the element index.
 */
public abstract class BaseTextView {
	/**
	 * One shared style with styleType 0, regular text.
	 */
	private static final ZLTextColorStyle REGULAR_STYLE = new ZLTextColorStyle();

	protected final FBReader settings;
	public String Title;
	public ZLTextModel textModel;
	/**
	 * paragraphOffsets[i] is the element count of paragraphs before i; the last entry is the
	 * total. {0} before any model is set.
	 */
	private int[] paragraphOffsets = new int[1];
	private int visibleLength = 0;

	public BaseTextView(FBReader reader) {
		settings = reader;
	}

	public void setModel(ZLTextModel model) {
		// A null model gives offsets {0}. Paragraph sizes 120 and 180 give {0, 120, 300}.
		final int count = model == null ? 0 : model.getParagraphsNumber();
		final int[] offsets = new int[count + 1];
		for (int i = 0; i < count; i++) {
			offsets[i + 1] = offsets[i] + model.getParagraph(i).size();
		}
		// Offsets reflect paragraph sizes now; later changes to the model are not seen until
		// setModel is called again.
		paragraphOffsets = offsets;
		textModel = model;
	}

	/**
	 * Drops what was laid out; this base keeps nothing between layouts.
	 */
	public void reset() {
	}

	public abstract FitMode getFitMode();
	public abstract int getLeftMargin();
	public abstract int getRightMargin();
	public abstract int getTopMargin();
	public abstract int getBottomMargin();
	public abstract int getColumnSpacing();
	public abstract boolean twoColumnView();
	public abstract ZLColor getBackgroundColor();
	public abstract ZLColor getSelectionBackgroundColor();
	public abstract ZLColor getForegroundColor();
	public abstract ZLColor getTextColor(ZLTextColorStyle style);
	public abstract ZLColor getHighlightingColor();
	public abstract Bitmap getWallpaper();

	public int getParagraphOffset(int index) {
		// index may equal the paragraph count, which gives the total length.
		return paragraphOffsets[index];
	}

	public int getCursorPosition(ZLTextWordCursor cursor) {
		return getParagraphOffset(cursor.getParagraphIndex()) + cursor.getElementIndex();
	}

	/**
	 * Moves cursor to the text position. This counts the paragraphs whose start offset is at or
	 * below the target. The cursor then moves to the remainder inside that paragraph. Example:
	 * with paragraph offsets 0, 120 and 300 and a target of 150, the paragraph walk stops with
	 * i = 1, and the move uses 150 minus getParagraphOffset(1).
	 */
	public void moveToPosition(ZLTextWordCursor cursor, int position) {
		// moveToParagraph keeps the cursor's own model, so cursor must already be on a paragraph
		// of this text.
		cursor.moveToParagraph(0);
		int i = 0;
		while (cursor.nextParagraph()) {
			if (getCursorPosition(cursor) <= position)
				i++;
			else
				break;
		}
		cursor.moveToParagraph(i);
		cursor.moveTo(position - getParagraphOffset(i), 0);
	}

	/**
	 * The whole text's length, as a float so that positions divided by it are fractions.
	 */
	public float getTotalLength() {
		return paragraphOffsets[paragraphOffsets.length - 1];
	}

	/**
	 * The length of the page laid out last.
	 */
	public int getVisibleLength() {
		return visibleLength;
	}

	private AndroidPaintContext createContext(Bitmap bitmap) {
		final AndroidPaintContext context = new AndroidPaintContext(bitmap);
		// Each context gets the font afresh, so layout and paint measure with the same settings.
		context.setFont("sans-serif", settings.fontSize, false, false, false, false);
		return context;
	}

	/**
	 * The descent is subtracted as well, so a picture of full height plus the line's descent fits
	 * the text area.
	 */
	private Size maxImageSize(AndroidPaintContext context) {
		return new Size(context.getWidth() - getLeftMargin() - getRightMargin(),
			context.getHeight() - getTopMargin() - getBottomMargin() - context.getDescent());
	}

	private ScalingType scaling() {
		return getFitMode() == FitMode.all ? ScalingType.FitMaximum : ScalingType.OriginalSize;
	}

	/**
	 * A word's width and the string height, or a picture's scaled size.
	 */
	private Size elementSize(AndroidPaintContext context, Object element) {
		if (element instanceof String) {
			final char[] chars = ((String)element).toCharArray();
			return new Size(context.getStringWidth(chars, 0, chars.length), context.getStringHeight());
		}
		final Size size = context.getImageSize((ImageData)element, maxImageSize(context), scaling());
		// A picture with no size takes no room.
		return size != null ? size : new Size(0, 0);
	}

	/**
	 * The line from element start: the elements before limit that fit the width, at least one.
	 */
	private LineInfo layoutLine(AndroidPaintContext context, ZLTextParagraphCursor paragraph, int start, int limit) {
		final LineInfo line = new LineInfo(paragraph, start);
		final int width = context.getWidth() - getLeftMargin() - getRightMargin();
		// The line is at least one string high; taller pictures raise it.
		line.height = context.getStringHeight();
		line.descent = context.getDescent();
		int x = 0;
		int i = start;
		for (; i < limit; i++) {
			final Size size = elementSize(context, paragraph.getElement(i));
			// A space comes before every element but the first.
			final int w = size.Width + (i > start ? context.getSpaceWidth() : 0);
			// The first element is always taken even if wider than the line, so each line advances
			// by one or more elements whenever start < limit.
			if (i > start && x + w > width) break;
			x += w;
			line.height = Math.max(line.height, size.Height);
		}
		line.endElementIndex = i;
		// The half-line gap follows only a paragraph's final line; a line cut short by limit gets
		// none.
		if (i == paragraph.getParagraphLength()) line.vSpaceAfter = context.getStringHeight() / 2;
		return line;
	}

	/**
	 * PaintState 3 fills the page backward from EndCursor and sets StartCursor; any other state
	 * fills it forward from StartCursor and sets EndCursor. Lines break as they do from their
	 * paragraph's start, so both ways give the same pages.
	 */
	public void layoutPage(Bitmap bitmap, ZLTextPage page) {
		final AndroidPaintContext context = createContext(bitmap);
		final int height = context.getHeight() - getTopMargin() - getBottomMargin();
		final ArrayList<LineInfo> lines = new ArrayList<LineInfo>();
		if (page.PaintState == 3) {
			// end is exclusive: the first element not on the page.
			int end = page.EndCursor.getElementIndex();
			int used = 0;
			fill:
			for (int p = page.EndCursor.getParagraphIndex(); p >= 0; p--) {
				final ZLTextParagraphCursor paragraph = ZLTextParagraphCursor.cursor(textModel, p);
				// -1 stands for the whole paragraph, as for every paragraph before the one
				// EndCursor is in.
				if (end < 0) end = paragraph.getParagraphLength();
				final ArrayList<LineInfo> paragraphLines = new ArrayList<LineInfo>();
				// Lines are laid from the paragraph's start, so breaks match forward layout; an
				// empty range gives no lines.
				for (int start = 0; start < end; start = paragraphLines.get(paragraphLines.size() - 1).endElementIndex) {
					paragraphLines.add(layoutLine(context, paragraph, start, end));
				}
				for (int i = paragraphLines.size() - 1; i >= 0; i--) {
					final LineInfo line = paragraphLines.get(i);
					// The bottom line's gap is not counted; every line above it carries its gap to
					// the line below.
					final int h = line.height + line.descent + (lines.isEmpty() ? 0 : line.vSpaceAfter);
					// The bottom line is always taken, even if taller than the page, so a page is
					// never left empty while text remains.
					if (!lines.isEmpty() && used + h > height) break fill;
					used += h;
					lines.add(0, line);
				}
				end = -1;
			}
			// Nothing fitted, e.g. only empty paragraphs: the page is empty, start equal to end.
			if (lines.isEmpty()) {
				page.StartCursor.setCursor(page.EndCursor);
			} else {
				page.StartCursor.setCursor(lines.get(0).paragraphCursor);
				page.StartCursor.moveTo(lines.get(0).startElementIndex, 0);
			}
		} else {
			final ZLTextWordCursor cursor = new ZLTextWordCursor();
			cursor.setCursor(page.StartCursor);
			int y = 0;
			// Stays in the paragraph while elements remain, else steps to the next one; ends at
			// the end of text.
			while (!cursor.isEndOfParagraph() || cursor.nextParagraph()) {
				final ZLTextParagraphCursor paragraph = cursor.getParagraphCursor();
				final LineInfo line = layoutLine(context, paragraph, cursor.getElementIndex(), paragraph.getParagraphLength());
				// The first line is always taken; the gap after a line is not needed to fit, since
				// it may fall below the bottom.
				if (!lines.isEmpty() && y + line.height + line.descent > height) break;
				lines.add(line);
				y += line.height + line.descent + line.vSpaceAfter;
				cursor.moveTo(line.endElementIndex, 0);
			}
			// EndCursor is before the first element not on the page.
			page.EndCursor.setCursor(cursor);
		}
		page.LineInfos.clear();
		page.LineInfos.addAll(lines);
		// 1 makes paintPage draw these lines without laying out again.
		page.PaintState = 1;
		// Start at 120 and end at 150 give 30.
		visibleLength = getCursorPosition(page.EndCursor) - getCursorPosition(page.StartCursor);
	}

	/**
	 * Lays the page out first when it is not yet; then the background colour, or the wallpaper
	 * tiled, and the lines.
	 */
	public void paintPage(Bitmap bitmap, ZLTextPage page) {
		// Layout and painting use separate contexts on the same bitmap with the same font, so
		// their measurements agree.
		if (page.PaintState != 1) layoutPage(bitmap, page);
		final AndroidPaintContext context = createContext(bitmap);
		if (getWallpaper() != null) context.tileBitmap(getWallpaper());
		else context.fillBackground(getBackgroundColor());
		context.setTextColor(getTextColor(REGULAR_STYLE));
		int y = getTopMargin();
		for (LineInfo line : page.LineInfos) {
			// y is now the line's baseline: top margin plus earlier lines, their descents and
			// gaps, plus this line's height.
			y += line.height;
			int x = getLeftMargin();
			for (int i = line.startElementIndex; i < line.endElementIndex; i++) {
				final Object element = line.paragraphCursor.getElement(i);
				final Size size = elementSize(context, element);
				if (element instanceof String) {
					final char[] chars = ((String)element).toCharArray();
					context.drawString(x, y, chars, 0, chars.length);
				} else {
					context.drawImage(x, y, (ImageData)element, maxImageSize(context), scaling());
				}
				// Advances as layoutLine measured: width plus one space.
				x += size.Width + context.getSpaceWidth();
			}
			y += line.descent + line.vSpaceAfter;
		}
	}
}
