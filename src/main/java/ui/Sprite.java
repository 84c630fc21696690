package ui;

import app.recordstore.RecordStore;

import java.io.IOException;

/**
 * An image with frame rectangles; each frame row is {width, height, x, y} in the image.
 */
public final class Sprite {

	private final Animation image;
	/**
	 * Each row is {width, height, x, y}. A frame index past the last row throws.
	 */
	private final short[][] frames;

	private Sprite(Animation image, short[][] frames) {
		this.image = image;
		this.frames = frames;
	}

	/**
	 * progress is a ProgressScreen, which advances once per load, or null.
	 */
	public static Sprite load(String name, short[][] frames, Object progress) throws IOException {
		// Progress advances only after the image has loaded; a failed load throws before it.
		Sprite sprite = new Sprite(RecordStore.loadImage(name), frames);
		if (progress instanceof ProgressScreen)
			((ProgressScreen) progress).update(name);
		return sprite;
	}

	public final int frameWidth(int frame) {
		return frames[frame][0];
	}

	public final int frameHeight(int frame) {
		return frames[frame][1];
	}

	public final void draw(Graphics grx, int frame, int x, int y) {
		short[] f = frames[frame];
		// Whatever the anchor, Graphics puts the frame's top-left at (x, y).
		grx.drawRegion(image, f[2], f[3], f[0], f[1], 0, x, y, 20);
	}

	public final void drawFrame(Graphics grx, int frame, int x, int y) {
		draw(grx, frame, x, y);
	}

	/**
	 * Rotates by angle degrees and scales about the pivot, in screen coordinates.
	 */
	public final void drawTransformed(Graphics grx, int frame, int x, int y, float angle,
			float scaleX, float scaleY, float pivotX, float pivotY) {
		// Save and restore keep the rotation and scale off later draws.
		grx.canvas.save();
		grx.canvas.rotate(angle, pivotX, pivotY);
		// Rotate is set before scale, so the frame is scaled first and then rotated about the
		// pivot.
		grx.canvas.scale(scaleX, scaleY, pivotX, pivotY);
		draw(grx, frame, x, y);
		grx.canvas.restore();
	}

	/**
	 * Transform 2 mirrors the frame left to right in place.
	 */
	public final void drawFlipped(Graphics grx, int frame, int x, int y, int transform) {
		grx.canvas.save();
		if (transform == 2)
			grx.canvas.scale(-1, 1, x + frames[frame][0] / 2f, 0);
		draw(grx, frame, x, y);
		grx.canvas.restore();
	}
}
