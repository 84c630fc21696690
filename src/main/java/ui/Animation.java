package ui;

import android.graphics.Bitmap;

/**
 * One decoded image; Graphics draws it whole or by region and Sprite cuts it into frames.
 */
public final class Animation {

	/**
	 * Package-private so Graphics can draw the bitmap; Sprite passes the image through to
	 * Graphics.
	 */
	final Bitmap bitmap;

	public Animation(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
