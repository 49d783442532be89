package org.geometerplus.zlibrary.core.image;

/**
 * A picture of the text; the platform's subclass decodes it.
 */
public abstract class ImageData {
}
