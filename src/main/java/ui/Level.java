/*
 * Runs a screen state machine on its own thread and holds the input, screen and timing state that
 * all screens share in static fields. init creates the GameCanvas and the root level; changeLevel
 * then either starts the root's run loop on a new thread or, once a level is running, plays a
 * chain of levels in place. The value returned by nextLevel is the level shown next, and null ends
 * the chain. Screens call runFrame repeatedly to pace frames, apply pending resizes, turn touches
 * into key targets and render, while the UI thread writes input through onPress, onDrag,
 * onRelease, setTarget and onResize.
 */
package ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;

import app.recordstore.RecordStore;

import java.io.File;
import java.util.Random;
import java.util.Vector;

// class (state machine) for displaying each screen and handling inputs
public class Level implements Runnable
{
    protected static int screenWidth; // LCD size
    protected static int screenHeight; // LCD size
    // swipe direction
    protected static int swipeDirection =  0; // 0 None, 1 UP, 2 Down, 3 Left, 4 Right
    /**
     * Marks a missing background and "no hit" for hitIndex; findHitIndex itself reports a miss as
     * 999.
     */
    protected final static int INVALID = -1;
    private final static int PADDING = 0; // default padding
    protected final static int FONT_SIZE = 22;

    /* interface to main (Activity) */
    public static Activity activity;
    public static GameCanvas canvas;

    protected static TextRenderer font = TextRenderer.create(0, 0, FONT_SIZE);

    protected Level parent;
    // request resize
    protected static boolean resizePending;
    protected static int pendingX;
    protected static int pendingY;
    
    /* shared objects */
    protected static File mediaDir;
    public static boolean mediaReady;
    /**
     * Volatile because the UI thread changes it through setState and exitGame while the game
     * thread polls it in runFrame and run.
     */
    protected static volatile int state; // 0 = stopped, 1 = running, 2 = paused

    private static volatile long lastFrameTime; // time of the last frame
    protected static Level current, rootLevel;
    protected int background;
    /**
     * Each row holds a rectangle and the layer it belongs to; findHitIndex only matches rows whose
     * layer equals activeLayer.
     */
    protected static int[][] hitRects; // 0 - x 1 - y, 2- width, 3- height, 4 - layer
    protected static int activeLayer;
    protected static int touchX,touchY, prevX, prevY;
    // index of the touched hit rectangle
    protected static int hitIndex = INVALID;
    protected static int selectedId;
    private static Random random = new Random(System.currentTimeMillis());
    protected static boolean dragged; // intermediate status of the input method
    protected static boolean pressed;
    protected static boolean released;
    protected static int maxWait = 100;
    protected static boolean useNewKeys = true; // key mode flag
    protected static volatile int keyCode = 0; // raw key code
    protected static volatile int lastKey = 0; // key code after GameCanvas.mapKey

    /*getters and setters for friends*/
    public static final void setColor(Graphics grx, int color) {
    	grx.setColor(color);
    }

    public static final void setRgb(Graphics grx, int r, int g, int b) {
    	// Packs the three channels into 0xRRGGBB with no alpha byte; r=1, g=2, b=3 gives 0x010203.
    	int argb = (r << 16 & 0xff0000) | ((g << 8) & 0xff00) | (b & 0xff);
    	grx.setColor(argb);
    }

    public static final void drawText(Graphics grx, String text, int x, int y) {
    	// anchored at top left
    	grx.drawString(text, x, y, 20);
    }

    /**
     * Draws the text at the eight one-pixel neighbours in the outline colour, then once at the
     * centre in the text colour, giving a one-pixel border.
     */
    public static void drawOutlinedText(Graphics grx, String text,
				 int x, int y, int outlineColor, int textColor) {
		setColor(grx, outlineColor);
		for (int i = -1; i < 2; i++)
		for (int j = -1; j < 2; j++) {
			if (i == 0 && j == 0) continue;
			drawText(grx, text, x + i, y + j);
		}
		setColor(grx, textColor);
		drawText(grx, text, x, y);
	}

    public static final void drawImage(Graphics grx, Animation anim, int x, int y) {
    	// anchored at top left
    	grx.drawImage(anim, x, y, 20);
    }

    public static final int getScreenWidth() { return screenWidth; }
    public static final int getScreenHeight() { return screenHeight; }
    public static final int getState() { return state; }
    public static final TextRenderer getFont() { return font; }
    /**
     * Null font, null text and empty text all measure 0 without touching the font.
     */
    public static final int textWidth(TextRenderer font, String text) {
		if (font == null) return 0;
		if (text == null) return 0;

		if (text.length() == 0) return 0;

		return(font.textWidth(text));
	}

    public static final int fontHeight(boolean cursor){

    	int h=font.getHeight();
        h+=PADDING*2;
        return h;
    }

    /* methods for friends */
    public static final void draw() {
        canvas.render();
    }

    /**
     * onShow runs on the current level after the state is stored. Pausing also sets
     * ProgressScreen's skip flag, so its next draw repaints the whole bar instead of only the
     * newest segment.
     */
    public static final void setState(int newState) {
        state = newState;
        current.onShow();
        if (newState == 2)
            ProgressScreen.setSkip(true);
    }

    public static final boolean runFrame(long maxTime) {
        boolean result = false;

        // A stopped game returns false at once, without drawing or sleeping.
        if(state == 0)
            return result;

        /* paused: wait until resumed */
        if (state == 2) {
        	current.clearTarget();

        	Display display = Display.instance;
            // The busy value is read before Display.release so it still reflects the state before
            // release; a missing display counts as busy, which skips the stop call after resuming.
            int busy = (display == null) ? 1 : Display.instance.busy;
            Display.release();
            // Blocks the calling thread in 200 ms steps until setState or exitGame moves the state
            // away from paused.
            while (state == 2)
                sleep(200);
            if (display != null && busy == 0) {
				try {
					display.stop(0);
				} catch(Exception ex) {}
			}
        }
        // turn the last touch into a target
        if (current.hitAreas != null && current.hasHits) {
            // findHit returns {area[4], area[5]}; the first value goes to lastKey and the second
            // to keyCode.
            int[] hit = current.findHit(touchX, touchY, current.getHitAreas());
            if (hit != null) {
                lastKey = hit[0];
                keyCode = hit[1];
            }
            current.clearTouch();
        }
        if (resizePending)
        {
            screenWidth = pendingX;
            screenHeight = pendingY;
            resizePending = false;
        }
        draw();
        Thread.yield();
        // The time spent since the previous frame is subtracted from maxTime, with at least 10 ms
        // of sleep. With maxTime 100 and 30 ms passed, it sleeps 70 ms; with 95 ms passed, it
        // sleeps 10. lastFrameTime is taken after the sleep, so the next budget counts from here.
        long remaining = maxTime - (System.currentTimeMillis() - lastFrameTime);
        if (remaining > 10)
            sleep(remaining);
        else
            sleep(10);
        lastFrameTime = System.currentTimeMillis();
        result = true;
        return result;
    }

    public static final void exitWithMessage(String header, String alertText) {

        exitGame();
    }

    public static final void sleep(long ms) {
    	try {
			Thread.sleep(ms);
		} catch(InterruptedException ex) {}
    }

    /**
     * Gives a value from min up to max minus one; min 1 and max 5 gives 1 to 4. max must be
     * greater than min, or the modulo divides by zero or goes negative.
     */
    public static final int randomRange(int min, int max) {
        int s = random.nextInt();
        return (s < 0 ? -s : s) % (max - min) + min;
    }

    public static final boolean isValid() throws Exception {
        return true;
    }
	
    public static final void exitGame() {
        state = 0;
        Display.release();
        activity.finish();
    }

    public static final void changeLevel(Level newCurrent)
            throws Exception {

        // once the main loop runs, play the new level inline; otherwise start the loop thread
        if (current != rootLevel) {
            Level oldCurrent = current;
            while (true) {
                newCurrent.reset();
                current = newCurrent;
                newCurrent = newCurrent.nextLevel();
                if (state == 0 || newCurrent == null)
                    break;
            }
            oldCurrent.reset();
            current = oldCurrent;
        }
        else {
            current = newCurrent;
            // Before the loop runs, current is only replaced, and rootLevel.run then plays the
            // chain starting from it.
            new Thread(rootLevel).start();
            Log.d("Level.java", "new Thread");
        }
    }

    /** methods for friends **/
    public final void onInput(String name, String data) {
    	int i = 0;
    	if (name != null) i = name.length();
    	if (data != null) i = data.length();
		// The arguments are measured but not used; the only effect is clearing the key target when
		// this level is current.
		if (current == this) reset();
	}
	
    public final int getSoftKey(String soft1, String soft2) {
    	int result = 0;

    	if(soft1 != null) 
    		result = soft1.length();
    	if(soft2 != null)
    		result = soft2.length();
    	if (current == this) reset();
    	// Also clears the key target when this level is current, and returns the menu key code in
    	// new-keys mode, otherwise the back key code.
    	return useNewKeys ? KeyEvent.KEYCODE_MENU : KeyEvent.KEYCODE_BACK;
    }

    /** methods for subclasses **/
    public static final void shuffle(int arr[]) {
    	// Swaps a random element from index 1 onward with index 0, repeated between 0 and 7n−1
    	// times for n elements; a four-element array gets 0 to 27 swaps. Arrays shorter than two
    	// are left as they are.
    	if (arr.length < 2) return;
    	int length = randomRange(0, 7 * arr.length);
    	int counter = 0;

    	while(counter <length) {
    		int index = randomRange(1, arr.length);
    		int temp = arr[index];
    		arr[index] = arr[0];
    		arr[0] = temp;
    		counter ++;
    	}
    }

    // splits text into lines no wider than maxWidth, '*' forces a line break
    public static final String[] wrapText(String text, int maxWidth) {
        String[] lines = null;
        if (text != null) {
            StringBuffer line = new StringBuffer();
            Vector<String> lineList = new Vector<String>();
            int last = text.length() - 1;
            int lineWidth = 0;
            int wordStart = 0;
            for (int i = 0; i <= last; i++) {
                char ch = text.charAt(i);
                // A word ends at the last character, at any character from U+0100 up, or at a
                // listed delimiter, so text outside that range can break after any single
                // character.
                if (i == last || ch >= '\u0100' || ch == '*' || ch == '>' || ch == '<' || ch == ' '
                        || ch == '-' || ch == ',' || ch == '.' || ch == '@' || ch == '?'
                        || ch == '!' || ch == ':' || ch == ';') {
                    // The delimiter stays with its word, except for '*' and space. For "Hi*there",
                    // the '*' yields "Hi" and forces a break, and the last character yields
                    // "there", giving {"Hi", "there"}.
                    String word = text.substring(wordStart, (ch != '*' && ch != ' ' ? 1 : 0) + i);
                    int wordWidth = textWidth(getFont(), word);
                    lineWidth += wordWidth;
                    // When a word would overflow, the line built so far is stored first and the
                    // word starts the next line with its own width.
                    if (lineWidth > maxWidth) {
                        lineList.addElement(line.toString());
                        line.setLength(0);
                        lineWidth = wordWidth;
                    }
                    line.append(word);
                    if (ch == ' ') {
                        lineWidth += font.charWidth(' ');
                        line.append(' ');
                    }
                    if (ch == '*') {
                        lineList.addElement(line.toString());
                        line.setLength(0);
                        lineWidth = 0;
                    }
                    wordStart = i + 1;
                }
            }
            lineList.addElement(line.toString());
            line.setLength(0);
            int size = lineList.size();
            lines = new String[size];
            for (int i = 0; i < size; i++)
                lines[i] = lineList.elementAt(i);
        }
        // Null text gives null rather than an empty array.
        return lines;
    }
   	
	/**
	 * Must run on the activity before changeLevel or any drawing, because it creates the canvas
	 * and the root level that all the static state refers to.
	 */
	public static final  void init(Activity activity) {

		Level.activity = activity;
		canvas = new GameCanvas(activity);
		activity.setContentView(canvas);

		RecordStore.assets = activity.getAssets();
		activity.getSystemService(Activity.VIBRATOR_SERVICE);

		File path = Environment.getExternalStorageDirectory();
		mediaReady = true;
		// Without writable external storage, mediaReady stays false; otherwise a folder named
		// after the app_name string is created under it if missing.
		if (!path.exists() || !path.canWrite()) {
			mediaReady = false;
			System.out.println("Level.init(): sd card is not ready");
		} else {
			Resources resources = activity.getResources(); 
			CharSequence appName = resources.getText(
					resources.getIdentifier(
							"app_name", "string", activity.getPackageName()
							)
					);
			mediaDir = new File(path, appName.toString());
			if (!mediaDir.exists()) {
				System.out.println("Level.init(): media path does not exsit"); 
				if (!mediaDir.mkdirs()) {
					mediaReady = false;
					System.out.println("making sound dir failed");
				}
			}
		}

		// The root level is a plain Level whose nextLevel returns null; changeLevel compares
		// current with it to tell whether the loop is already running.
		current = rootLevel = new Level();
	}

	public static final void showAlert(int levelType, String alertString) {

        exitWithMessage("", alertString);
	}

	/**
	 * The left and top edges are inside and the right and bottom edges are outside, so a 10-wide
	 * rectangle at x 0 covers x 0 to 9.
	 */
	protected final boolean inRect(int x, int y, int rx, int ry, int rw, int rh) {
        return (x >= rx) && (x < (rx + rw)) && (y >= ry) && (y < (ry + rh));
    }

    /**
     * The first matching row wins, and its fifth and sixth values are returned; with no match it
     * returns null.
     */
    protected final int[] findHit(int x, int y, int areas[][]) {
        for (int i = 0; i < areas.length; i++) {
            if (inRect(x, y, areas[i][0], areas[i][1], areas[i][2], areas[i][3]))
                return new int[] { areas[i][4], areas[i][5] };
        }
        return null;
    }

    protected final void reset() {
		clearTarget();
	}

    @Override
    public final void run() {
        // Waits for surfaceCreated on the UI thread, since render cannot draw before then.
        while (!canvas.isReady()) {
            Log.d("Level.java", "waiting surface object being created");
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
                continue;
            }
        }
		state=1;
		try
		{
			Level newCurrent = current;
			while (true) {
				newCurrent.reset();
				current = newCurrent;
				newCurrent = newCurrent.nextLevel();
				if (state == 0 || newCurrent == null)
					break;
			}
			current = rootLevel;
		}

		catch (Throwable e)
		{
			Log.e("Level.java", "game loop", e);
        }
		// Runs after a normal end and after any Throwable, so the activity always finishes once
		// the loop leaves.
		exitGame();

	}
	

    /** overriden methods **/
    protected void paint(Graphics grx) {}
    protected Level nextLevel() throws Exception { return null; }
    protected void onShow() {}
    protected final int[][] getHitAreas(){return hitAreas;}

    private int[][] hitAreas = null;
    private boolean hasHits = false;

    /* touch input */
    protected final void onPress(int x, int y) {
        pressed = true;
        dragged = false;
        released = false;
        touchX = x ;
        touchY = y;
        hitIndex = findHitIndex(x, y);
    }
    /**
     * Stores the point in both the touch and previous fields; later onPress calls update only the
     * touch fields, so the pair describes the gesture from start to latest point.
     */
    protected final void onDrag(int x, int y) {
        pressed = false;
        dragged = true;
        released = false;
        touchX = x ;
        touchY = y;
        hitIndex = findHitIndex(x, y);
        prevX = x;
        prevY = y;
    }
     protected final void onRelease(int x, int y) {
        pressed = false;
        dragged = false;
        released = true;
        // The hit is taken at the release point, but the swipe uses the last stored touch point,
        // because touchX and touchY are not updated here.
        hitIndex = findHitIndex(x,y);
        computeSwipe();
    }

    /**
     * Unlike inRect, edges are excluded by strict comparisons, and only rectangles on activeLayer
     * can match; the first match wins.
     */
    protected final int findHitIndex(int x, int y) {
        if (hitRects!= null) {
            for (int i =0; i < hitRects.length; i++)
                if (x > hitRects[i][0] && x < (hitRects[i][0] + hitRects[i][2])
                        && y > hitRects[i][1] && y < (hitRects[i][1] + hitRects[i][3])
                        && hitRects[i][4] == activeLayer) {
                    return i;
                }
        }
        // no hit
        return 999;
    }
    protected final void clearTouch() {
    	hasHits = false;
    	touchX = Integer.MIN_VALUE;
    	touchY = Integer.MIN_VALUE;
    }
    /**
     * The first argument goes to keyCode and the second to lastKey.
     */
    protected final void setTarget(int x, int y) {
    	keyCode = x;
    	lastKey = y;
    }

    protected final void clearTarget() {
    	keyCode = 0;
    	lastKey = 0;
    }

    public final void setBackground(int value) {
        background= value;
    }

    /**
     * Only queues the new size; runFrame copies it into screenWidth and screenHeight on the game
     * thread.
     */
    protected final void onResize(int x, int y) {
        pendingX = x;
        pendingY = y;
        resizePending = true;
    }
    protected final void computeSwipe() {
        int dY = (touchY-prevY),
                dX = (touchX-prevX);

        // Horizontal wins only when strictly larger, so ties and zero movement count as vertical.
        // dX 30 and dY −10 gives 4 (right); dX 0 and dY 0 gives 1 (up).
        if (Math.abs(dX) > Math.abs(dY)) {
            if (dX > 0) swipeDirection = 4;
            else swipeDirection = 3;
        } else {
            if (dY > 0) swipeDirection = 2;
            else swipeDirection = 1;
        }
    }
}
