/*
 * A SurfaceView that draws the active Level and forwards key, touch and surface-size events to it.
 * The surface callbacks set and clear the ready flag: render will not draw until it is set, and
 * Level.run polls isReady before starting the game loop. Each render locks the surface canvas,
 * hands it to the shared Graphics object, paints the parent chain of Level.current and then the
 * level itself, and posts the frame. Input handlers write straight into Level.current, whose
 * static fields are later read on the game thread by Level.runFrame.
 */
package ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class GameCanvas extends SurfaceView implements SurfaceHolder.Callback {
	
	private SurfaceHolder holder;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; render and Level.run both check it
	 * before using the holder.
	 */
	private boolean ready;
	private Graphics graphics;

	GameCanvas(Context context) {
		super(context);
		
		holder = getHolder();
		holder.addCallback(this);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		
		
		// One Graphics object serves every frame; render swaps in the newly locked canvas each
		// time.
		graphics = new Graphics();
	}		

	/**
	 * Recurses to the root before painting, so ancestors are drawn first and children on top; for
	 * C with parent B with parent A the order is A, B, C.
	 */
	private void paintLevel(Graphics grx, Level object) {
		if (object.parent != null) paintLevel(grx, object.parent);
		object.paint(grx);
	}

	/**
	 * Passes the listed D-pad, star, pound, back and menu codes through unchanged and turns every
	 * other code into 0, so callers can treat 0 as "no game key".
	 */
	public final int mapKey(int keyCode) {
		int result = 0;
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_DOWN:
				result = KeyEvent.KEYCODE_DPAD_DOWN;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				result = KeyEvent.KEYCODE_DPAD_UP;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				result = KeyEvent.KEYCODE_DPAD_LEFT;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				result = KeyEvent.KEYCODE_DPAD_RIGHT;
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				result = KeyEvent.KEYCODE_DPAD_CENTER;
				break;
			case KeyEvent.KEYCODE_STAR:
				result = KeyEvent.KEYCODE_STAR;
				break;
			case KeyEvent.KEYCODE_POUND:
				result = KeyEvent.KEYCODE_POUND;
				break;
			case KeyEvent.KEYCODE_BACK:
				result = KeyEvent.KEYCODE_BACK;
				break;
			case KeyEvent.KEYCODE_MENU:
				result = KeyEvent.KEYCODE_MENU;
				break;
			default:
				break;
		}
		return result;
	}
	
	public final void render() {
		Canvas canvas;
		
		try {
			// Drawing on a surface that has not been created would fail, so the frame is skipped
			// after a 100 ms wait that keeps polling loops from spinning.
			if (!ready) {
				Log.d("GameCanvas", "surface not ready!");
				Thread.sleep(100);
				return;
			}
			canvas = holder.lockCanvas();
			try {
				graphics.setCanvas(canvas);
				// The screen is cleared to opaque black only when the current level has a
				// background; ProgressScreen sets INVALID to skip this clear.
				if (Level.current.background != Level.INVALID) {
					graphics.setClip(0, 0, Level.screenWidth, Level.screenHeight);
					graphics.setColor(0xFF000000);
					graphics.fillRect(0, 0, Level.screenWidth, Level.screenHeight);
				}
				graphics.setFont(Level.font);
				if (Level.current.parent != null)
					paintLevel(graphics, Level.current.parent);
				Level.current.paint(graphics);
			} finally {
				// Runs even if painting throws, so the surface is always posted and unlocked for
				// the next lockCanvas.
				holder.unlockCanvasAndPost(canvas);
			}
		} catch (Exception e) {
			Log.e("GameCanvas", "render", e);
		}
	}
	
	 public final boolean isReady() {
		 return ready;
	 }
	 
	 @Override
	 public final boolean onKeyDown(int keyCode, KeyEvent msg) {
		 
		 Log.d("onKeyDown()", "KeyEvent info: " + msg.toString());
		 int c = 0;
		 try {
			 c = mapKey(keyCode);
		} catch (Exception ex) {}
		 // The raw key code goes to keyCode and the mapped code to lastKey.
		 Level.current.setTarget(keyCode, c);
		 
		 
		 // Returning true marks back and menu as handled, so the system does not act on them;
		 // other keys are left to default handling.
		 if (keyCode == android.view.KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) return true;
		 return false;
	 }
	 
	 @Override
	 public final boolean onKeyUp(int keyCode, KeyEvent msg) {
		 Log.d("onKeyUp()", "KeyEvent info: " + msg.toString());
		 
		 if (keyCode == android.view.KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU ) return true;
		 return false;
	 }
	 
	 @Override
	 public final boolean onTouchEvent(MotionEvent event) {
			
			 int posX = (int) event.getX();
			 int posY = (int) event.getY();
			 
			 // A touch-down starts a drag (storing the start point), moves update the press point,
			 // and the release computes the swipe from both. Other actions return false and are
			 // not consumed.
			 switch (event.getAction()) {
			 case MotionEvent.ACTION_DOWN:
				 Level.current.onDrag(posX, posY);
				 
				 break;
			 case MotionEvent.ACTION_UP:
				 Level.current.onRelease(posX, posY);
				 break;
			 case MotionEvent.ACTION_MOVE:
				 Level.current.onPress(posX, posY);
				 break;
			 default:
				 return false;
			 }
		
		return true;
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The size is stored at once and also queued through onResize, which runFrame applies
		// again on the game thread.
		Level.screenWidth = width;
		Level.screenHeight = height;
	    Level.current.onResize(width, height);
	    
		Log.d("GameCanvas", "surfaceChanged()");
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		ready = true;
		Log.d("GameCanvas", "surfaceCreated()");
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		ready = false;
		Log.d("GameCanvas", "surfaceDestroyed()");
	}
	
}
