/*
 * Draws a loading screen with a logo sprite and a progress bar built from one-segment frames.
 * advance moves elapsed toward duration and steps shown up to the matching fraction of 81,
 * rendering through Level.runFrame after every step so the bar animates while the caller's loading
 * work calls update. loadText shows a centred message while the sprite loads and then restarts the
 * bar. draw clears only the area above the bar, so segments drawn in earlier frames stay on
 * screen.
 */
package ui;

public class ProgressScreen {

	protected Level level;
	protected volatile String message;
	int offsetX, offsetY;
	
	// loading progress bar
	protected int barWidth, stepCount, targetStep;
	
	// fractional progress from 0 to 81 
	protected int shown = 0;
	
	// total number of update steps
	protected int duration;
	static boolean skipAnim;
	/**
	 * Set by Level.setState on pause; draw reads it once to repaint the full bar and then clears
	 * it.
	 */
	final public static void setSkip(boolean s) { skipAnim = s;  }
	
	private void advance() {
		// elapsed is capped at duration, so targetStep never passes 81. With duration 10 and
		// elapsed 5, the target is 40.
		if (++elapsed > duration) elapsed = duration;
		targetStep = elapsed * 81 / duration;
		while (shown < targetStep) {
			if (++stepCount > barWidth) stepCount = barWidth;
			// shown grows by at most one per step, and only while the bar position
			// stepCount*81/250 has reached it; a full bar jumps straight to 81.
			if (stepCount * 81 / barWidth >= shown) shown = stepCount == barWidth ? 81 : shown + 1;
			// animation period
			if (stepCount % 4 == 0 && ++tick == tickCount) {
				tick = 0;
				if (!done) done = true;
			}
			Level.runFrame(10);
		}
	}
	
	public void update(Object delta) {
        advance();
    }
	
	public final void loadText(String logo, String text) {
		if (logo != null) {
			message = text;
			Level.runFrame(100);
			
			try {
				image = Sprite.load(logo, SPEC, null);
			} catch (Exception ex) {}
			
			message = null;
			targetStep = shown = 0;
			// The remaining work carries over: duration 100 with 30 elapsed becomes 70, and
			// elapsed restarts at 0.
			duration = duration > elapsed ? duration - elapsed : duration;
			elapsed = 0;
			stepCount = 0;
		}
		Level.runFrame(100);
	}
	
	private final static short[][] COLORS = {   {14, 114, 211}, {  18,  49,  87}, {  18,  49,  87},
										{  32,  86, 153}, {  32,  86, 153}, {  45, 121, 215}, };
	private final static short[] ramp1 = { 117, 126, 102, 120, 114, 108 }, ramp2 = { 99, 108, 99, 105, 102, 99 };		
	final public static short[][] SPEC = { { 252, 54, 0, 0}, { 252, 36, 0, 54}, { 9, 18, 252, 0}, };
	volatile Sprite image;
	int tick, tickCount = 25, elapsed;
	boolean done;
	
	public ProgressScreen(Level level, int duration) {
		this.level = level;
		this.duration = duration;
		level.setBackground(-1);
		// Centres a 360-pixel area; the sprite frames are placed at fixed offsets inside it.
		offsetX = (Level.screenWidth - 360) / 2;
		offsetY = (Level.screenHeight - 360) / 2;
		barWidth = 250;
		tickCount = 25;
	}
	
	public void draw(Graphics grx) {
		if (image != null) {
			// Once the bar has started, only the area above it is cleared, so earlier segments
			// stay visible; otherwise the whole screen is cleared and the empty bar frame is
			// drawn.
			if (shown >= 2 && !skipAnim) {
				Level.setColor(grx, 0);
				grx.fillRect(0, 0, Level.screenWidth, offsetY + 189);
			}
			else {
				Level.setColor(grx, 0);
				grx.fillRect(0, 0, Level.screenWidth, Level.screenHeight);
			}
			for (int n = 0; n < 6; n++) {
				// Each channel is scaled by (1 − tick/tickCount) in integer steps. A channel of
				// 211 at tick 5 of 25 gives 211 − 42 = 169; the later phases shift tick back by a
				// third of the period.
				Level.setRgb(grx, COLORS[n][0] - COLORS[n][0] * tick / tickCount, COLORS[n][1] - COLORS[n][1] * tick / tickCount, COLORS[n][2] - COLORS[n][2] * tick / tickCount);
				if (!done && tick <= tickCount / 3) continue;
				int i = (tick - tickCount / 3 + tickCount) % tickCount;
				Level.setRgb(grx, COLORS[n][0] - COLORS[n][0] * i / tickCount, COLORS[n][1] - COLORS[n][1] * i / tickCount, COLORS[n][2] - COLORS[n][2] * i / tickCount);
				if (!done && tick <= tickCount * 2 / 3) continue;
				i = (i - tickCount / 3 + tickCount) % tickCount;
				Level.setRgb(grx, COLORS[n][0] - COLORS[n][0] * i / tickCount, COLORS[n][1] - COLORS[n][1] * i / tickCount, COLORS[n][2]- i * COLORS[n][2] / tickCount);
			}
			image.drawFrame(grx, 0, offsetX + 54, offsetY + 135);
			if (shown < 2 || skipAnim) image.drawFrame(grx, 1, offsetX + 54, offsetY + 189);
			// Usually only the newest segment, at two pixels per step, is drawn. After a skip, all
			// segments from 0 are redrawn, and the flag is then reset.
			for (int i = skipAnim ? 0 : shown - 1; i < shown; i++)
				image.drawFrame(grx, 2, offsetX + 54 + 3 + i * 2, offsetY + 189 + 1);
			skipAnim = false;
		}
		// A message covers everything drawn before it and is centred using the shared font's width
		// and height.
		if (message != null) {
			Level.setColor(grx, 0);
			grx.fillRect(0, 0, Level.screenWidth, Level.screenHeight);
			Level.setColor(grx, 0xFFFFFF);
			Level.drawText(grx, message, (Level.screenWidth - Level.textWidth(Level.getFont(), message)) / 2, (Level.screenHeight - Level.getFont().getHeight()) / 2);
		}
	}
	
	public final void refresh() { Level.draw(); }
}
