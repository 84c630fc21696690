package ui;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import app.recordstore.RecordStore;

import java.util.Vector;

/**
 * One sound clip from the assets. A clip holds its MediaPlayer only while it plays, so a stopped
 * or released clip plays again when asked; volume and mute apply to every clip.
 */
public final class Display {

	/** the clip started last */
	public static Display instance;
	/**
	 * Clips that hold a player; the volume and mute setters walk this list.
	 */
	private static final Vector<Display> playing = new Vector<Display>();
	private static int volume = 100;
	private static boolean muted;

	/** 1 while playing */
	public int busy;
	private final String name;
	private MediaPlayer player;

	private Display(String name) {
		this.name = name;
	}

	public static Display load(String name) {
		return new Display(name);
	}

	public static Display loadSound(String name) {
		return load(name);
	}

	/**
	 * times 0 loops without end, 1 plays once.
	 */
	public final void play(int times) {
		// Releases any player this clip already holds, so a replay never runs two players for one
		// clip.
		stop(0);
		try {
			AssetFileDescriptor fd = RecordStore.assets.openFd(name);
			player = new MediaPlayer();
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			// The descriptor can be closed once setDataSource has returned.
			fd.close();
			player.setLooping(times == 0);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					// A clip that plays once releases its player and leaves the list when it ends;
					// a looping one never gets here.
					stop(0);
				}
			});
			player.prepare();
			player.start();
		} catch (Exception ex) {
			// Any failure, such as a missing asset or a failed prepare, leaves the clip with busy
			// 0 and out of the list.
			stop(0);
			return;
		}
		busy = 1;
		instance = this;
		playing.add(this);
		// A new player starts at the shared level, or silent when muted.
		applyVolume();
	}

	public final void setLoop(int times) {
		play(times);
	}

	public final void setLoopCount(int times) {
		play(times);
	}

	/**
	 * Plays from the given position in milliseconds.
	 */
	public final void setFrame(int ms) {
		// This always restarts the clip looping; the seek runs only if the start succeeded.
		play(0);
		if (player != null)
			player.seekTo(ms);
	}

	/**
	 * Called from the completion listener and from the game. Calling it on a stopped clip only
	 * clears busy and the list entry again.
	 */
	public final synchronized void stop(int unused) {
		if (player != null) {
			player.release();
			player = null;
		}
		busy = 0;
		playing.remove(this);
	}

	private void applyVolume() {
		// volume is a percent: 50 gives 0.5 on both channels.
		float level = muted ? 0f : volume / 100f;
		if (player != null)
			player.setVolume(level, level);
	}

	public static void release() {
		if (instance != null)
			instance.stop(0);
	}

	public static void releaseAll() {
		stopAll();
	}

	public static void stopAll() {
		// Iterates a copy because stop removes entries from the list.
		for (Display display : playing.toArray(new Display[0]))
			display.stop(0);
	}

	public static void setVolume(int percent) {
		volume = percent;
		for (Display display : playing.toArray(new Display[0]))
			display.applyVolume();
	}

	public static void setMuted(boolean mute) {
		muted = mute;
		for (Display display : playing.toArray(new Display[0]))
			display.applyVolume();
	}
}
