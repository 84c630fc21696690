package ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws on the canvas of the current frame; colours are opaque 0xRRGGBB and every anchor puts the
 * top-left corner at the given point.
 */
public final class Graphics {

	Canvas canvas;
	private final Paint paint = new Paint();
	private TextRenderer font;
	private int saved;

	/**
	 * The frame starts without a clip; setClip returns to this saved state before clipping.
	 */
	final void setCanvas(Canvas canvas) {
		this.canvas = canvas;
		// The save count lets setClip drop the previous clip.
		saved = canvas.save();
	}

	public final void setClip(int x, int y, int width, int height) {
		// A clip can only narrow the last one. Without this restore, each new clip would be the
		// intersection with the old.
		canvas.restoreToCount(saved);
		saved = canvas.save();
		canvas.clipRect(x, y, x + width, y + height);
	}

	public final void setColor(int color) {
		// Alpha is forced opaque: 0x336699 becomes 0xFF336699.
		paint.setColor(0xFF000000 | color);
	}

	public final void fillRect(int x, int y, int width, int height) {
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	public final void setFont(TextRenderer font) {
		this.font = font;
	}

	/**
	 * Paint draws from the baseline, so the text is moved down by the font's ascent.
	 */
	public final void drawString(String text, int x, int y, int anchor) {
		font.paint.setColor(paint.getColor());
		// ascent is negative, so subtracting it moves the baseline down and y becomes the top of
		// the text.
		canvas.drawText(text, x, y - font.paint.ascent(), font.paint);
	}

	public final void drawImage(Animation image, int x, int y, int anchor) {
		canvas.drawBitmap(image.bitmap, x, y, null);
	}

	public final void drawRegion(Animation image, int srcX, int srcY, int width, int height,
			int transform, int x, int y, int anchor) {
		// Source and destination rectangles are the same size, so the region is copied unscaled.
		canvas.drawBitmap(image.bitmap, new Rect(srcX, srcY, srcX + width, srcY + height),
				new Rect(x, y, x + width, y + height), null);
	}
}
