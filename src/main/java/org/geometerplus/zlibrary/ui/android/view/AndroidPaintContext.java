/*
 * Draws pages for the text engine onto an Android Bitmap through a Canvas and a set of Paint
 * objects, and measures text with the same paint so widths match what is drawn. The constructor
 * binds the canvas to a bitmap and sets text rendering flags from four font options that the
 * static block creates. A caller picks a font through applyFont, sets colors with setTextColor and
 * setFillColor, then calls drawString, drawImage, fillRectangle or fillBackground. getStringWidth
 * and drawString both drop soft hyphens (code 173) before measuring or drawing, so a measured
 * width matches the drawn text.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;

import org.geometerplus.zlibrary.core.image.ImageData;
import org.geometerplus.zlibrary.core.options.BooleanOption;
import org.geometerplus.zlibrary.core.util.ZLColor;
import org.geometerplus.zlibrary.core.view.PaintContext;
import org.geometerplus.zlibrary.core.view.ScalingType;
import org.geometerplus.zlibrary.core.view.Size;
import org.geometerplus.zlibrary.ui.android.image.AndroidImageData;
import org.geometerplus.zlibrary.ui.android.util.ColorConverter;

public final class AndroidPaintContext extends PaintContext {
public static BooleanOption antiAliasOption;
public static BooleanOption deviceKerningOption;
public static BooleanOption ditheringOption;
public static BooleanOption subpixelOption;
    
    
    /**
     * Replaced by setBitmap; every draw call goes through whichever canvas is current.
     */
    private Canvas canvas;
    private Bitmap bitmap;
    /**
     * fillPaint is shared by fills; tiles and images are drawn opaque, whatever alpha setFillColor
     * left on it.
     */
    private final Paint textPaint = new Paint();
    private final Paint strokePaint = new Paint();
    private final Paint fillPaint = new Paint();
    private final Paint highlightPaint = new Paint();
    private ZLColor backgroundColor = new ZLColor(0, 0, 0);
    /**
     * Taken once from the constructor's bitmap; setBitmap does not change width or height.
     */
    private final int width;

    private final int height;
    /**
     * Always 0 here, so fillBackground covers exactly width pixels.
     */
    private final int extraWidth;
    /**
     * Built on textPaint, so it measures with the same paint that drawString uses.
     */
    private TextMeasurer measurer;

    /**
     * The four static options are read once here, so changing an option affects only contexts
     * built afterwards.
     */
    public AndroidPaintContext(Bitmap bitmap) {
        this.canvas = new Canvas(bitmap);
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.extraWidth = 0;

        this.textPaint.setLinearText(false);
        this.textPaint.setAntiAlias(antiAliasOption.getValue());
        // The same bit is set when the option is on and cleared when it is off, so no other flag
        // changes.
        if (deviceKerningOption.getValue()) {
            this.textPaint.setFlags(this.textPaint.getFlags() | Paint.DEV_KERN_TEXT_FLAG);
        } else {
            this.textPaint.setFlags(this.textPaint.getFlags() & ~Paint.DEV_KERN_TEXT_FLAG);
        }
        this.textPaint.setDither(ditheringOption.getValue());
        this.textPaint.setSubpixelText(subpixelOption.getValue());

        // Only the style is set, so stroke width and color stay at the Paint defaults.
        this.strokePaint.setStyle(Paint.Style.STROKE);

        this.measurer = new TextMeasurer(this.textPaint);
        // Orange stroke, 4 px wide, with corners rounded at radius 5 and an emboss light from
        // direction (1,1,1).
        this.highlightPaint.setColor(Color.rgb(255, 127, 0));
        this.highlightPaint.setAntiAlias(true);
        this.highlightPaint.setDither(true);
        this.highlightPaint.setStrokeWidth(4.0f);
        this.highlightPaint.setStyle(Paint.Style.STROKE);
        this.highlightPaint.setPathEffect(new CornerPathEffect(5.0f));
        this.highlightPaint.setMaskFilter(new EmbossMaskFilter(new float[]{1.0f, 1.0f, 1.0f}, 0.4f, 6.0f, 3.5f));
    }

    /**
     * Covers the whole surface with copies of tile starting at (0,0), stepping by the tile's size.
     * For example, with width 100 and a 40 px wide tile, copies start at x = 0, 40 and 80, and the
     * canvas clips the last one. With a null tile, the surface is filled with mid grey instead.
     */
    public void tileBitmap(Bitmap tile) {
        if (tile != null) {
            int w = tile.getWidth();
            int h = tile.getHeight();
            int x = 0;
            while (x < this.width) {
                
                    int y = 0;
                    while (y < this.height) {
                        this.canvas.drawBitmap(tile, x, y, null);
                        y += h;
                    }
                    x += w;
                
            }
            return;
        }
        fillBackground(new ZLColor(128, 128, 128));
    }

    /**
     * A new Canvas is built only when the bitmap really changes, so calling this again with the
     * same bitmap costs nothing.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap != this.bitmap) {
            this.canvas = new Canvas(bitmap);
            this.bitmap = bitmap;
        }
    }

    /**
     * The color is set opaque on fillPaint and stays there, so a later fillRectangle uses it
     * unless setFillColor is called first.
     */
    public void fillBackground(ZLColor color) {
        this.backgroundColor = color;
        this.fillPaint.setColor(ColorConverter.rgb(color));
        this.canvas.drawRect(0.0f, 0.0f, this.width + this.extraWidth, this.height, this.fillPaint);
    }

    /**
     * The typeface comes from TypefaceUtil for the family and style; size, underline and
     * strike-through go straight onto textPaint, so later measuring and drawing use them.
     */
    @Override
    protected void applyFont(String family, int size, boolean bold, boolean italic, boolean underline, boolean strikeThrough) {
        this.textPaint.setTypeface(TypefaceUtil.getTypeface(family, bold, italic));
        this.textPaint.setTextSize(size);
        this.textPaint.setUnderlineText(underline);
        this.textPaint.setStrikeThruText(strikeThrough);
    }

    /**
     * Last color applied to textPaint; null at first, so the first setTextColor always applies.
     */
    private ZLColor textColor = null;
    /**
     * Skips the Paint update when the color equals the last one applied.
     */
    @Override
    public void setTextColor(ZLColor color) {
        if (!color.equals(this.textColor)) {
            this.textColor = color;
            this.textPaint.setColor(ColorConverter.rgb(color));
        }
    }

    /**
     * Unlike fillBackground, keeps the given alpha, so fillRectangle can draw translucent.
     */
    @Override
    public void setFillColor(ZLColor color, int alpha) {
        this.fillPaint.setColor(ColorConverter.argb(color, alpha));
    }

    @Override
    public int getWidth() {
        return this.width;
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    /**
     * Returns the width in whole pixels, rounded to nearest by adding 0.5 and truncating. For
     * example, 12.4 gives 12 and 12.5 gives 13. The scan stops at the first soft hyphen found.
     */
    @Override
    public int getStringWidth(char[] string, int offset, int length) {
        boolean hasSoftHypens = false;
        int i = offset;
        while (true) {
            if (i >= offset + length) {
                break;
            } else if (string[i] == 173) {
                hasSoftHypens = true;
                break;
            } else {
                i++;
            }
        }
        // The common case with no soft hyphen measures in place, with no copy.
        if (!hasSoftHypens) {
            return (int) (this.measurer.measureChars(string, offset, length) + 0.5f);
        }
        // Copies every character except soft hyphens into a new array. With no soft hyphen the
        // copy would match the input, which is why the scan above runs first.
        char[] realString = new char[length];
        int realLength = 0;
        int j = offset;
        while (j < offset + length) {
            if (string[j] != 173) {
                realString[realLength] = string[j];
                realLength++;
            }
            j++;
        }
        return (int) (this.measurer.measureChars(realString, 0, realLength) + 0.5f);
    }

    /**
     * The space width, string height and descent below all use the same rounding as
     * getStringWidth.
     */
    @Override
    protected int computeSpaceWidth() {
        return (int) (this.measurer.measureString(" ") + 0.5f);
    }

    @Override
    protected int computeStringHeight() {
        return (int) (this.textPaint.getTextSize() + 0.5f);
    }

    @Override
    protected int computeDescent() {
        return (int) (this.textPaint.descent() + 0.5f);
    }

    /**
     * Draws at baseline y, dropping soft hyphens in the same way as getStringWidth, so the drawn
     * text has the width that was measured.
     */
    @Override
    public void drawString(int x, int y, char[] string, int offset, int length) {
        boolean hasSoftHypens = false;
        int i = offset;
        while (true) {
            if (i >= offset + length) {
                break;
            } else if (string[i] == 173) {
                hasSoftHypens = true;
                break;
            } else {
                i++;
            }
        }
        if (!hasSoftHypens) {
            this.canvas.drawText(new String(string, offset, length), x, y, this.textPaint);
            return;
        }
        char[] realString = new char[length];
        int realLength = 0;
        int j = offset;
        while (j < offset + length) {
            if (string[j] != 173) {
                realString[realLength] = string[j];
                realLength++;
            }
            j++;
        }
        this.canvas.drawText(new String(realString, 0, realLength), x, y, this.textPaint);
    }

    /**
     * Returns null when the image has no bitmap or its bitmap was recycled, so callers can tell
     * that nothing will be drawn.
     */
    @Override
    public Size getImageSize(ImageData image, Size maxSize, ScalingType scaling) {
        Bitmap imageBitmap = ((AndroidImageData) image).getBitmap(maxSize, scaling);
        return (imageBitmap == null || imageBitmap.isRecycled()) ? null : new Size(imageBitmap.getWidth(), imageBitmap.getHeight());
    }

    /**
     * The image is fetched again at the same maxSize and scaling that getImageSize uses, so the
     * drawn size matches the reported one.
     */
    @Override
    public void drawImage(int x, int y, ImageData image, Size maxSize, ScalingType scaling) {
        Bitmap imageBitmap = ((AndroidImageData) image).getBitmap(maxSize, scaling);
        if (imageBitmap != null && !imageBitmap.isRecycled()) {
            // y is the image's bottom edge. For example, y = 500 and height 120 put its top at
            // 380.
            this.canvas.drawBitmap(imageBitmap, x, y - imageBitmap.getHeight(), null);
        }
    }

    /**
     * Accepts corners in any order, and both ends are inclusive. For example, (10,20,5,8) and
     * (5,8,10,20) both fill x 5 to 11 and y 8 to 21 in Canvas terms. (3,3,3,3) fills a single
     * pixel.
     */
    @Override
    public void fillRectangle(int startX, int startY, int endX, int endY) {
        // After these swaps, endX and endY hold the smaller coordinates and startX and startY the
        // larger ones.
        if (endX >= startX) {
            int swap = endX;
            endX = startX;
            startX = swap;
        }
        if (endY >= startY) {
            int swap = endY;
            endY = startY;
            startY = swap;
        }
        // The +1 on the right and bottom makes the far pixel row and column part of the fill.
        this.canvas.drawRect(endX, endY, startX + 1, startY + 1, this.fillPaint);
    }

    
    static {
        // Runs before any instance exists, so the constructor never reads an unset option.
        // Antialiasing defaults to on; kerning, dithering and subpixel text default to off.
        antiAliasOption = new BooleanOption("Fonts", "AntiAlias", true);
        deviceKerningOption = new BooleanOption("Fonts", "DeviceKerning", false);
        ditheringOption = new BooleanOption("Fonts", "Dithering", false);
        subpixelOption = new BooleanOption("Fonts", "Subpixel", false);
        
    }
}
