package com.lanretec.framework.ui;

import com.lanretec.framework.os.StorageInputStream;

import java.io.OutputStream;
import java.util.Vector;

/**
 * Playback, recording and camera. Player events go to the listener that started the playback
 * while it is registered: 0 playing, 1 paused/stopped, 2 completed, 4 error, 5 record started,
 * 6 record stopped, 7 record error, 8 buffering start, 9 buffering end, 13 audio route changed.
 */
public abstract class MediaManager {

	public interface MediaManagerListener {
		public void playerUpdate(int state);
	}

	/**
	 * Values applied by the capture engine.
	 */
	public static class VideoRecorderSettings {
	}

	private Vector listeners = new Vector();

	/**
	 * Plays content from storage; the listener gets the player events. The flag's meaning is not
	 * known from the callers; it is not used.
	 */
	public boolean startPlay(StorageInputStream content, String mimeType, MediaManagerListener listener, boolean flag) {
		addListener(listener);
		doStartPlay(content, mimeType, listener);
		return true;
	}

	/**
	 * Plays a URL (anything with ':') or a bundled resource.
	 */
	public boolean startPlay(String content, MediaManagerListener listener, boolean flag) {
		addListener(listener);
		doStartPlay(content, null, listener);
		return true;
	}

	public void stopPlayer() {
		doStopPlayer();
	}

	public void startRecord(OutputStream content, String mimeType, MediaManagerListener listener) {
		addListener(listener);
		doStartRecord(content, mimeType, listener);
	}

	public void stopRecord() {
		doStopRecord();
	}

	public void seekTo(long time) {
		doSeekTo(time);
	}

	public int getBufferPercentage() {
		return doGetBufferPercentage();
	}

	private void addListener(MediaManagerListener listener) {
		if (listener != null && !listeners.contains(listener))
			listeners.addElement(listener);
	}

	public void removeListener(MediaManagerListener listener) {
		listeners.removeElement(listener);
	}

	/**
	 * Sends the event to the listener given as cookie, if it is still registered.
	 */
	protected void notifyListener(int event, Object cookie) {
		if (cookie != null && listeners.contains(cookie))
			((MediaManagerListener) cookie).playerUpdate(event);
	}

	/**
	 * Stops playback and recording, releases the camera and hides the video.
	 */
	public void close() {
		doStopPlayer();
		doStopRecord();
		releaseCamera();
		hideVideo();
	}

	/**
	 * No camera here; OSMediaManager sets one up when it can.
	 */
	public VideoRecorderSettings setupCamera(int cameraType) {
		return null;
	}

	protected boolean isVideoOnBackground() {
		return false;
	}

	public abstract int getVolume();
	public abstract void setVolume(int volume);
	public abstract void setSpeaker(boolean speakerOn);
	public abstract boolean speakerOn();
	/**
	 * 0 normal, 1 vibrate, 2 silent.
	 */
	public abstract int getMode();
	public abstract long getDuration();
	public abstract long getCurrentPosition();
	public abstract int getSupportedCameraTypes();
	public abstract void releaseCamera();
	public abstract void setCameraFlash(boolean isOn);
	public abstract void setCameraEffect(String effect);
	public abstract void setCameraZoomFactor(int zoomFactor);
	public abstract void setRecordingMaxBitRate(int videoBitRate, int audioBitRate);
	public abstract void setupVideoDisplay(int x, int y, int width, int height);
	public abstract void hideVideo();

	protected abstract boolean isCameraSetup();
	protected abstract void doStartPlay(StorageInputStream content, String mimeType, Object cookie);
	protected abstract void doStartPlay(String content, String mimeType, Object cookie);
	protected abstract void doStopPlayer();
	protected abstract void doPausePlay();
	protected abstract void doResumePlay();
	protected abstract void doSeekTo(long time);
	protected abstract int doGetBufferPercentage();
	protected abstract void doStartRecord(OutputStream content, String mimeType, Object cookie);
	protected abstract void doStopRecord();
}
