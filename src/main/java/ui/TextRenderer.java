/*
 * Wraps an Android Paint with a sans-serif typeface, measuring text in whole pixels and reporting
 * line height for the UI code.
 */
package ui;

import android.graphics.Paint;
import android.graphics.Typeface;

public final class TextRenderer {
    private static final TextRenderer DEFAULT = new TextRenderer(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL), 22, false);

    Paint paint;

    public TextRenderer(Typeface typeface, int size, boolean drawUnderline) {
    	paint = new Paint();
    	paint.setTypeface(typeface);
    	paint.setTextSize(size);
    	paint.setUnderlineText(drawUnderline);

    }
    
    public static final TextRenderer getDefault() {
    	return DEFAULT;
    }
    
    /**
     * Only size is used; the face and style arguments do not change the sans-serif, normal,
     * non-underlined result.
     */
    public static final TextRenderer create(int face, int style, int size) {
    	   return new TextRenderer(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL), size, false/*underline*/);
    }

    public final int charWidth(char ch) {
        // The float width is cut to an int, so widths summed character by character can come out
        // below textWidth for the whole string.
        return (int) paint.measureText(new char[]{ ch }, 0, 1);
    }

    public final int textWidth(String text) {
        return (int) paint.measureText(text);
    }



    public final int getHeight() {
    	Paint.FontMetricsInt fm = paint.getFontMetricsInt();
    	// Returns the font's recommended line spacing in pixels, which includes leading as well as
    	// ascent and descent.
    	return paint.getFontMetricsInt(fm);
    }


}
