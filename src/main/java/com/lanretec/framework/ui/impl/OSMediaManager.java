package com.lanretec.framework.ui.impl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.OSContext;
import com.lanretec.framework.os.impl.OSFSStreamStorage;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.MediaManager;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.framework.ui.layout.impl.OSMainControl;
import com.lanretec.framework.utils.SCTimer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *
 * Android media manager
 *
 */
class OSMediaManager extends MediaManager {
	/**
	 * Offset (ms) from the end of the clip that limits the seek position
	 */
	private static final int SEEK_RIGHT_OFFSET_MS = 200;
	/**
	 * File name - temporary file used to store played or recorded content
	 */
	private static final String TMP_FILE_NAME = "vvm_tmp.amr";
	private MediaRecorder recorder;
	private OutputStream sos;
	
	/**
	 * Local path of currently played content
	 */
	private String soundPath;
	/**
	 * Opaque object to identify the content being played back
	 */
	private Object currentCookie;
	/**
	 * Current playback volume as percentage from max
	 */
	private float volumeLevel = 100f;
	/**
	 * Indicates whether speaker is turned on
	 */
	private boolean isSpeakerOn;
	/**
	 * Indicates whether headset (earrings) is available
	 */
	private boolean isEarringsOn;
	/**
	 * When media is played back - the stream type used
	 */
	private int audioStreamType;
	/**
	 * Video view layer
	 */
	private AbsoluteLayout videoLayout;
	private int videoX;
	private int videoY;
	private int videoWidth;
	private int videoHeight;
	/**
	 * Timer started once video size changed (used to reset the
	 * video layer)
	 */
	private SCTimer timer;
	/**
	 * Native media player
	 */
	private MediaPlayer player;
	/**
	 * Video player - either the native OS one or OEM one
	 */
	private VideoPlayer videoPlayer;
	/**
	 * Video capture instance
	 */
	private VideoRecorder videoRecorder;
	/**
	 * Instance of audio manager - used for audio settings
	 */
	private AudioManager audioManager = (AudioManager) OSContext.getContext().getSystemService(Context.AUDIO_SERVICE);

	int VIDEO_CAPTURE_FRAME_RATE = 15;
	int VIDEO_CAPTURE_WIDTH = 320;
	int VIDEO_CAPTURE_HEIGHT = 240;
	
	int VIDEO_CAPTURE_AUDIO_SAMPLE_RATE = 8000;
	int VIDEO_CAPTURE_AUDIO_CHANNELS = 1;
	int VIDEO_CAPTURE_AUDIO_BITS_PER_SAMPLE = 16;

	/**
	 * Last video capture settings
	 */
	private VideoRecorderSettings videoRecorderSettings;
	private boolean isPrepared;
	/**
	 * Manages audio routing to speaker / BT / etc.
	 */
	private RoutingManager routingManager;

	/**
	 * Detects changes in audio routing 
	 */
	public class HeadsetConnectionReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context context, Intent intent) {
			// The plug broadcast carries "state" 0 for unplugged and 1 for plugged; any other
			// value updates nothing but still notifies the listener below.
			if (intent.hasExtra("state")){
				if (intent.getIntExtra("state", 0) == 0){
					isEarringsOn = false;
					if(isSpeakerOn){
						// Unplugging while the speaker was requested re-applies the speaker route,
						// since the system may have moved audio off the speaker.
						setSpeaker(isSpeakerOn);
					}
				}else if (intent.getIntExtra("state", 0) == 1){
					isEarringsOn = true;
					// Plugging in while the speaker is off re-applies the non-speaker route so
					// playback follows the headset.
					if(!isSpeakerOn){
						setSpeaker(isSpeakerOn);
					}	
				}
				// Listeners are notified of a routing change (event 13) whenever the broadcast
				// carries a state, even if the routing was left unchanged.
				notifyListener(13, currentCookie);
			}
		}
	}

	public OSMediaManager() {
		// Registration runs through runSerially, so the receiver is registered on that serial path
		// and not inside the constructor call itself.
		UtilsOS.runSerially(new Runnable() {
			public void run() {
				Context context = OSContext.getContext();
				HeadsetConnectionReceiver receiver = new HeadsetConnectionReceiver();
				IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
				context.registerReceiver(receiver, filter);
			}
		});
	}	
	
	/**
	 * Manages audio routing
	 */
	class RoutingManager {

		/**
		 * Bluetooth manager - for BT audio capability
		 */
		private BluetoothManager btManager = new OSBluetoothManager();

		/**
		 * Checks the current routing and re-creates the player if the stream type changed
		 */
		void checkRouting() {
			// The stream type depends on speaker, Bluetooth and wired headset state. If it differs
			// from the one the player was built with, the player must be rebuilt, because its
			// stream type is set before prepare().
			int streamType = getStreamType();
			
			if (player != null && isPrepared){
				if (streamType != audioStreamType){
					FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_MEDIA", "Stream type changed - re-creating player");

					// Position and playing state are captured before stop(), so the new player
					// resumes where the old one left off.
					int pos = player.getCurrentPosition();
					boolean wasPlating = player.isPlaying();
					
					try{
						// isPrepared is cleared first so other paths that test it do not touch the
						// player while it is being replaced. On an exception it stays false, which
						// leaves the manager with an unprepared player.
						isPrepared = false;
						player.stop();
						player.release();
						player = new MediaPlayer();
						// Listeners are bound to the new MediaPlayer, because the released
						// instance takes its listeners with it.
						setInternalListeners(currentCookie);
						// This reuses soundPath, which holds the local path or the URL of the
						// content currently played.
						player.setDataSource(soundPath);		
						audioStreamType = streamType;
						
						player.setAudioStreamType(audioStreamType);
						player.setScreenOnWhilePlaying(true);
						// This path prepares synchronously, unlike the prepareAsync start path, so
						// the seek and start below run on a ready player.
						player.prepare();
						player.seekTo(pos);
						isPrepared = true;
						if (wasPlating){
							player.start();
						}
						
					}catch (Exception e){
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, "FW_MEDIA", e);
					}
				}
			}
		}
		
		/**
		 * Turn audio routing to speaker?
		 * @param speakerOn - yes or not?
		 */
		void setSpeaker(boolean speakerOn) {
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_MEDIA", "setSpeaker " + speakerOn);
			isSpeakerOn = speakerOn;
			// Routing is checked before the audio mode changes, using the updated isSpeakerOn, so
			// the player's stream type already matches the requested route.
			checkRouting();
			
			if (!speakerOn) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_MEDIA", "Setting speaker OFF");
				audioManager.setSpeakerphoneOn(false);

				// isWiredHeadsetOn is called by reflection, and a false result falls through to
				// the Bluetooth and in-call branches.
				if(UtilsOS.invokeMethodReturnBool(audioManager, "isWiredHeadsetOn", null)){
					FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_MEDIA", "Setting mode MODE_NORMAL");
					audioManager.setMode(AudioManager.MODE_NORMAL);
				}else if (btManager != null && btManager.getState() != BluetoothManager.STATE_NOT_DETECTED) {
					// The callback re-applies the route once Bluetooth connects, because the state
					// read just below may not yet reflect the connection.
					btManager.startBluetooth(new Runnable() {
						@Override
						public void run() {
							setSpeaker(isSpeakerOn);
							checkRouting();
						}
					});

					// A detected Bluetooth device takes the normal mode. Otherwise MODE_IN_CALL is
					// set, which routes audio to the earpiece.
					if (btManager.getState() == BluetoothManager.STATE_DETECTED){
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_MEDIA", "Setting mode MODE_NORMAL");
						audioManager.setMode(AudioManager.MODE_NORMAL);
					}else{
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_MEDIA", "Setting mode MODE_IN_CALL");
						audioManager.setMode(AudioManager.MODE_IN_CALL);
					}
				}else{
					FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_MEDIA", "Setting mode MODE_IN_CALL");
					audioManager.setMode(AudioManager.MODE_IN_CALL);
				}
			} else if (!isEarringsOn) {
				// A Bluetooth link is stopped before the speakerphone is enabled, so audio does
				// not stay on the Bluetooth route.
				if (btManager != null && btManager.getState() == BluetoothManager.STATE_DETECTED){
					btManager.stopBluetooth();
				}
			
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_MEDIA", "Setting speaker ON");
				audioManager.setSpeakerphoneOn(true);	    	

				if(UtilsOS.invokeMethodReturnBool(audioManager, "isWiredHeadsetOn", null)){
					FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_MEDIA", "Setting mode MODE_IN_CALL");
					audioManager.setMode(AudioManager.MODE_IN_CALL);
				}else{
					FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_MEDIA", "Setting mode MODE_NORMAL");
					audioManager.setMode(AudioManager.MODE_NORMAL);
				}
			}    	
		}

		/**
		 * Release audio routing manager, restores system to default settings
		 */
		public void release() {
			// This restores speakerphone off and MODE_NORMAL. It is called from doStopPlayer, so
			// every stop returns the system to its default routing.
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_MEDIA", "Routing manager released");
			if (btManager != null) btManager.release();
			audioManager.setSpeakerphoneOn(false);
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
		
		/**
		 * Get the current stream type by the required routing
		 * @return Audio stream type by the current routing
		 */
		public int getStreamType(){
			// STREAM_VOICE_CALL is chosen only when the speaker is off, Bluetooth is detected and
			// no wired headset is present. Every other case uses STREAM_MUSIC.
			int streamType = AudioManager.STREAM_MUSIC;
			
			if (!isSpeakerOn) {
				if (btManager != null && btManager.getState() == BluetoothManager.STATE_DETECTED){
					if (!UtilsOS.invokeMethodReturnBool(audioManager, "isWiredHeadsetOn", null)){
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_MEDIA", "BT stream type");
						streamType = AudioManager.STREAM_VOICE_CALL;						
					}else{
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_MEDIA", "Normal stream type");
					}
				}else {
					FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_MEDIA", "Normal stream type");
				} 
			}else{
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_MEDIA", "Normal stream type");				
			}
			return streamType;
		}
	}

	@Override
	public int getVolume() {
		// volumeLevel is a percentage from 0 to 100, and the cast truncates any fraction.
		return (int) volumeLevel;
	}

	@Override
	public void setSpeaker(boolean speakerOn) {
		// The routing manager is created lazily because doStopPlayer discards it on every stop.
		if (routingManager == null) {
			routingManager = new RoutingManager();
		}
		routingManager.setSpeaker(speakerOn);
	}

	
	@Override
	public void setVolume(int volume) {
		// The player takes a 0..1 gain, so a volume of 50 becomes 0.5 on both channels. The value
		// is not clamped.
		volumeLevel = volume;
		// Only one player gets the volume, with the native player checked first. The stored level
		// is applied again on the next call.
		if (player != null) {
			player.setVolume(volumeLevel/100f, volumeLevel/100f);
		} else if (videoPlayer != null) {
			videoPlayer.setVolume(volumeLevel/100f, volumeLevel/100f);
		}	
	}

	/**
	 * Is speaker on?
	 * @return Speaker state
	 */
	@Override
	public boolean speakerOn() {
		// An attached headset overrides the requested speaker state in what is reported.
		if(isEarringsOn){
			return false;
		}
		return isSpeakerOn;
	}

	@Override
	public int getMode() {
		// This maps the ringer mode to 2 for silent, 1 for vibrate and 0 for anything else.
		int ret = 1;
		int mode = audioManager.getRingerMode();
		if(mode == AudioManager.RINGER_MODE_SILENT){
			ret = 2;
		}else if(mode != AudioManager.RINGER_MODE_VIBRATE){
			ret = 0;
		}
		return ret;
	}

	@Override
	protected synchronized void doPausePlay() {
		if (player != null && player.isPlaying()) {
			player.pause();
			notifyListener(1, currentCookie);
			resetScreen();
		} else if (videoPlayer != null){
			boolean playing = videoPlayer.isPlaying();
			// Pause is always called on the video player, but the pause event (1) is sent only if
			// it was actually playing.
			videoPlayer.pause();
			if (playing){
				notifyListener(1, currentCookie);
			}
			resetScreen();
		}
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_MEDIA", "pause");
	}

	@Override
	protected synchronized void doResumePlay() {
		// Resume on the native player requires a prepared player. Until onPrepared runs, a resume
		// request is ignored.
		if (player != null && isPrepared) {
			if (routingManager == null) {
				routingManager = new RoutingManager();
			}
			// The route is re-applied on each resume, because headset or Bluetooth state may have
			// changed while paused.
			setSpeaker(isSpeakerOn);
			routingManager.checkRouting();
			// checkRouting may rebuild the player and start it itself, so this re-check avoids
			// starting it twice.
			if (isPrepared && !player.isPlaying()){
				player.start();
				screenOn();
			}
			
		} else if (videoPlayer != null){
			videoPlayer.start();
			screenOn();
		}
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_MEDIA", "resume");

	}

	/////////////////////////////////////////////////////////////////
	// Camera management
	
	@Override
	public int getSupportedCameraTypes() {
		// The result is a bit mask. 1 means only the back camera, 3 means the back and front
		// cameras, and 0 means the capture view class is absent.
		int ret = 0;

		UtilsOS.ReflectionWrapper drawingInterface = new UtilsOS.ReflectionWrapper("com.lanretec.framework.ui.impl.VideoCaptureView");
		if(drawingInterface.getCls() != null){
			if(drawingInterface.invokeMethodReturnBool("isFrontCamAvailable", null)){
				ret = 3;
			} else {
				ret = 1;
			}
		}	
		return ret;
	}
	
	@Override
	public VideoRecorderSettings setupCamera(int cameraType) {
		VideoRecorderSettings recorderSettings = null;
		// Already opened? Change camera settings
		if(videoRecorder != null){
			// Bit 2 of cameraType selects the front camera, and any value without that bit selects
			// the back camera.
			videoRecorderSettings = videoRecorder.initialize((cameraType & 2) != 0 ? VideoRecorder.CAMERA_FACING_FRONT : VideoRecorder.CAMERA_FACING_BACK,
				VIDEO_CAPTURE_FRAME_RATE, VIDEO_CAPTURE_WIDTH, VIDEO_CAPTURE_HEIGHT,
				VIDEO_CAPTURE_AUDIO_SAMPLE_RATE, VIDEO_CAPTURE_AUDIO_CHANNELS,
				VIDEO_CAPTURE_AUDIO_BITS_PER_SAMPLE);

			// The preview view is placed into the video layer before preview starts, so it has a
			// surface to draw on.
			setupVideoLayout(videoRecorder.getView());
			videoRecorder.startPreview();

			recorderSettings = videoRecorderSettings;
		
		// Create videoRecorder	
		} else {
			// Try to create the capture view instance first
			UtilsOS.ReflectionWrapper videoRecorderInterface = new UtilsOS.ReflectionWrapper("com.lanretec.framework.ui.impl.VideoCaptureView");
			if(videoRecorderInterface.getCls() != null){
				// The capture implementation is loaded by reflection, so an absent class falls
				// back to the base implementation below.
				videoRecorder = (VideoRecorder) videoRecorderInterface.newInstance(new Object[]{OSUIApplication.getCurrentActivity()}, new Class[]{Context.class}).getThis();
				videoRecorderSettings = videoRecorder.initialize((cameraType & 2) != 0 ? VideoRecorder.CAMERA_FACING_FRONT : VideoRecorder.CAMERA_FACING_BACK,
					VIDEO_CAPTURE_FRAME_RATE, VIDEO_CAPTURE_WIDTH, VIDEO_CAPTURE_HEIGHT,
					VIDEO_CAPTURE_AUDIO_SAMPLE_RATE, VIDEO_CAPTURE_AUDIO_CHANNELS,
					VIDEO_CAPTURE_AUDIO_BITS_PER_SAMPLE);

				setupVideoLayout(videoRecorder.getView());
				videoRecorder.startPreview();

				recorderSettings = videoRecorderSettings;
			
			// No capture view class -> fall back to the base implementation
			} else {
				recorderSettings = super.setupCamera(cameraType);
			}
		}	
		return recorderSettings;
	}
	
	@Override
	public void releaseCamera() {
		if(videoRecorder != null){
			videoRecorder.stopCapture();
			videoRecorder.release();
			// The video layer is removed from the root view and dropped, so the next setup builds
			// a fresh layer.
			FrameLayout rootView = ((OSMainControl)MainControl.getInstance()).getRootView();
			rootView.removeView(videoLayout);
			videoRecorder = null;
			videoRecorderSettings = null;
			videoLayout = null;
			// Any pending layout timer is cancelled so it cannot fire against the released view.
			if(timer != null){
				timer.resetTimer();
				timer= null;
			}
			resetScreen();		
		}
	}
	
	@Override
	protected boolean isCameraSetup() {
		return videoRecorder != null;
	}

	@Override
	public void setCameraFlash(boolean isOn) {
		if(videoRecorder != null){
			videoRecorder.setFlash(isOn);
		}
	}	
	
	@Override
	public void setCameraEffect(String effect) {
		if(videoRecorder != null){
			videoRecorder.setEffect(effect);
		}
	}

	@Override
	public void setCameraZoomFactor(int zoomFactor) {
		if(videoRecorder != null){
			videoRecorder.setZoom(zoomFactor);
		}
	}	
	
	@Override
	public void setRecordingMaxBitRate(int videoBitRate, int audioBitRate){
		if(videoRecorder != null){
			videoRecorder.setMaxBitRate(videoBitRate, audioBitRate);
		}
	}	
	
	@Override
	protected synchronized void doStartRecord(OutputStream content, String mimeType, Object cookie) {
	
		currentCookie = cookie;
		try {
			// Playback is stopped before recording, because the player and recorder share the
			// temporary file and the audio route.
			doStopPlayer();
			sos = content;

			if(mimeType != null && mimeType.toLowerCase().startsWith("video")){
				if(videoRecorder == null){
					// Passing 1 sets bit 2 off, so video recording without an open camera uses the
					// back camera.
					setupCamera(1);
				}
				setInternalListeners(currentCookie);
				videoRecorder.startCapture(content);

			} else {
				// Before an audio recording, any earlier recording is finished and the camera is
				// released, so only one capture source is active.
				doStopRecord();
				releaseCamera();
				recorder = new MediaRecorder();
				// Listeners are bound only after the recorder is assigned, because
				// setInternalListeners picks its target by which field is non-null and player is
				// already null here.
				setInternalListeners(currentCookie);
				
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
						
				// Audio is recorded to the private temporary file first, and doStopRecord copies
				// it into the caller's stream. The format is AMR narrowband.
				FileOutputStream fo = OSContext.getContext().openFileOutput(TMP_FILE_NAME, Context.MODE_PRIVATE);
				recorder.setOutputFile(fo.getFD());
				recorder.prepare();
				recorder.start();
			}
			// Event 5 is sent once recording starts. Any failure during setup sends event 7
			// instead.
			notifyListener(5, currentCookie);
			screenOn();
		} catch (Exception e) {
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, "FW_MEDIA", "recorder exception");
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, "FW_MEDIA", e);
			notifyListener(7, currentCookie);
		}
	}

	@Override
	protected synchronized void doStopRecord() {
		if (recorder != null) {
			try {
				// stop() can throw when nothing was captured. In that case the stop event (6) is
				// skipped, but the file copy is still attempted.
				recorder.stop();
				notifyListener(6, currentCookie);
			} catch (Exception e) {
			}
			recorder.release();
			recorder = null;

			FileInputStream fi = null;
			try {
				fi = OSContext.getContext().openFileInput(TMP_FILE_NAME);
				
				if (sos != null){
					// The temporary file is copied to the caller's stream in 20 KB chunks. sos is
					// then cleared, so each recording is delivered only once.
					byte buf[] = new byte[20 * 1024];
					int numread = 0;
					while ((numread = fi.read(buf))>0){
						sos.write(buf, 0, numread);	
					}
					sos = null;
				}
				
			} catch (Exception e) {
			} finally {
				try {
					if (fi != null)
						fi.close();
				} catch (IOException e) {
				}
			}
		} else if (videoRecorder != null){
			videoRecorder.stopCapture();
			resetScreen();
		}
	}

	@Override
	public long getDuration() {
		long ret = 0;
		// The native player reports duration and position only once prepared. Before that, 0 is
		// returned.
		if (player != null && isPrepared) {
			ret = player.getDuration();
		} else if (videoPlayer != null) {
			ret = videoPlayer.getDuration();
		}

		return ret;
	}

	@Override
	public long getCurrentPosition() {
		long ret = 0;
		if (player != null && isPrepared) {
			ret = player.getCurrentPosition();
		} else if (videoPlayer != null) {
			ret = videoPlayer.getCurrentPosition();
		}
		return ret;
	}


	@Override
	protected synchronized void doSeekTo(long time) {
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_MEDIA", "seek to "+time);
		if (player != null && isPrepared){
			// Seeks are clamped to the range 0 .. duration-200 ms. For example, with a 10000 ms
			// clip a seek to 12000 lands at 9800. A clip shorter than 200 ms seeks to 0.
			if (time < 0) time = 0;
			long duration = player.getDuration() - SEEK_RIGHT_OFFSET_MS;
			if (duration < 0) duration = 0;
			if (duration <= time){
				time = duration;
			}
			
			player.seekTo((int) time);
		} else if (videoPlayer != null){
			// Video seeks are passed through without clamping.
			videoPlayer.seekTo((int)time);
		}
	}
	
	@Override
	public void setupVideoDisplay(int x, int y, int width, int height) {
		// A width or height of -1 means "fill the root view minus the x/y margin on both sides". A
		// width or height of 0 leaves the layer hidden.
		videoX = x;
		videoY = y;
		videoWidth = width;
		videoHeight = height;
		if (videoLayout != null){
			// The layer is hidden until the deferred relayout runs, so the old geometry is never
			// shown.
			videoLayout.setVisibility(View.INVISIBLE);
			onVideoSizeUpdated();
		}
	}
	
	private void onVideoSizeUpdated(){
		// A pending relayout is cancelled, so only the latest size request is applied.
		if(timer != null){
			timer.resetTimer();
			timer = null;
		}

		timer = new SCTimer(new SCTimer.SCTimerListener(){
			public void scTimerOnTimer(Object data) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_MEDIA", "onVideoSizeUpdated timer: "+videoX+", "+videoY+" "+videoWidth+", "+videoHeight);

				View v = null;
				if (videoPlayer != null) {
					v = videoPlayer.getView();
				} else if (videoRecorder != null) {
					v = videoRecorder.getView();
				}
				if (v != null) {
					setupVideoLayout(v);
				}
			}
		});

		// A zero delay still defers the layout to the timer, so it runs after the current call
		// returns.
		timer.setTimer(0);
	}

	@Override
	public void hideVideo() {
		if (videoLayout != null) {
			Activity activity = OSUIApplication.getCurrentActivity();
			if (activity != null){
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// videoLayout is checked again on the UI thread, because a stop may have
						// cleared it after this was posted.
						if(videoLayout != null){
		    		 		videoLayout.setVisibility(View.INVISIBLE);
						}
					}
				});
			}
		}
	}

	private void setInternalListeners(Object cookie){
		// Only one target gets listeners, in the order player, videoPlayer, recorder,
		// videoRecorder. Callers must leave the others null first.
		if (player != null){
			PlayerListeners listeners = new PlayerListeners(cookie);
			player.setOnCompletionListener(listeners);
			player.setOnErrorListener(listeners);
			player.setOnPreparedListener(listeners);
			player.setOnBufferingUpdateListener(listeners);

		} else if (videoPlayer != null) {
			VideoListeners listeners = new VideoListeners(cookie);
			videoPlayer.setListener(listeners);

		} else if (recorder != null) {
			final RecordListeners listeners = new RecordListeners(cookie);
			recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
				public void onError(MediaRecorder mr, int what, int extra) {
					listeners.onError();
				}
			});

		} else if (videoRecorder != null) {
			final RecordListeners listeners = new RecordListeners(cookie);
			videoRecorder.setListener(new VideoRecorderListener() {
				public void onError() {
					listeners.onError();
				}
				public void onVideoSizeChanged(int width, int height) {
					onVideoSizeUpdated();
				}
			});
		}
	}

	/**
	 * Start playback -
	 * @param content Content to play from storage
	 * @param mtype Content mime type
	 * @param cookie Will be sent in notification callback to identify the application level
	 *  object as the recipient of the notifications
	 */
	@Override
	protected void doStartPlay(StorageInputStream content, String mtype, Object cookie) {
		currentCookie = cookie;
		internalStartPlay (content, mtype, null);
	}


	/**
	 * Start playback
	 * @param content Content to play from storage
	 * @param mtype Content mime type
	 * @param path URL to content
	 */
	protected synchronized void internalStartPlay (InputStream content, String mtype, String path) {
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_MEDIA", "start play");
		FileOutputStream fos = null;
		try {
			doStopPlayer();
			pauseMusicServicePlayback();
			
			if (routingManager == null) {
				routingManager = new RoutingManager();
			}
			audioStreamType = routingManager.getStreamType();
	
			// Playback by URL
			if (path != null){
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_MEDIA", "Opening URL="+path);

				// Video playback
				if(mtype != null && mtype.toLowerCase().startsWith("video")){
					doStopRecord();
					releaseCamera();
					UtilsOS.ReflectionWrapper drawingInterface = new UtilsOS.ReflectionWrapper("com.lanretec.framework.ui.impl.VideoPlayerView");
					if(drawingInterface.getCls() == null){
						drawingInterface = new UtilsOS.ReflectionWrapper("com.lanretec.framework.ui.impl.OSVideoView");
					}
					videoPlayer = (VideoPlayer) drawingInterface.newInstance(new Object[]{OSUIApplication.getCurrentActivity()}, new Class[]{Context.class}).getThis();
					setInternalListeners(currentCookie);

					setupVideoLayout(videoPlayer.getView());
					audioStreamType = routingManager.getStreamType();
					videoPlayer.setVideoPath(path, audioStreamType);
					// Video playback from a URL is started directly. Readiness is then reported
					// through VideoListeners.onPrepared.
					videoPlayer.start();
				
				// Audio playback
				} else {
					isPrepared = false;
					player = new MediaPlayer();
					setInternalListeners(currentCookie);
					// URL audio always uses STREAM_MUSIC, not the routed stream type computed
					// above.
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					soundPath = path;
					player.setDataSource(path);
					player.setScreenOnWhilePlaying(true);
			
					try {
						// Preparation is asynchronous. Playback starts in
						// PlayerListeners.onPrepared, and a failed prepare request is only logged.
						player.prepareAsync();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}

			
			// Playback from internal storage
			} else {
				soundPath = null;
				
				// Extract the media file
				if(content.getClass() != OSFSStreamStorage.FSInputStream.class) {
					
					fos = OSContext.getContext().openFileOutput(TMP_FILE_NAME, Context.MODE_PRIVATE);
					soundPath = OSContext.getContext().getFileStreamPath(TMP_FILE_NAME).getAbsolutePath();
	
					byte buf[] = new byte[1024];
					int numread = 0;
					while ((numread = content.read(buf)) > 0) {
						fos.write(buf, 0, numread);
					}
				
				// If the source is FS - just get the file name
				} else {
					String fname = ((OSFSStreamStorage.FSInputStream) content).getFileName();
					soundPath = OSContext.getContext().getFileStreamPath(fname).getAbsolutePath();			
				}
				
				// Video playback
				if(mtype != null && mtype.toLowerCase().startsWith("video")){
					doStopRecord();
					releaseCamera();
					UtilsOS.ReflectionWrapper drawingInterface = new UtilsOS.ReflectionWrapper("com.lanretec.framework.ui.impl.VideoPlayerView");
					if(drawingInterface.getCls() == null){
						drawingInterface = new UtilsOS.ReflectionWrapper("com.lanretec.framework.ui.impl.OSVideoView");
					}
					videoPlayer = (VideoPlayer) drawingInterface.newInstance(new Object[]{OSUIApplication.getCurrentActivity()}, new Class[]{Context.class}).getThis();
					setInternalListeners(currentCookie);

					setupVideoLayout(videoPlayer.getView());
					audioStreamType = routingManager.getStreamType();
					videoPlayer.setVideoPath(soundPath, audioStreamType);
					videoPlayer.start();
				
				// Audio playback
				} else {
					isPrepared = false;

					player = new MediaPlayer();
					setInternalListeners(currentCookie);
					player.setAudioStreamType(audioStreamType);
					player.setDataSource(soundPath);
					player.setScreenOnWhilePlaying(true);
			
					try {
						player.prepareAsync();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			} 
			// The keep-screen-on flag is set even though prepareAsync may still fail later. The
			// error callback does not clear it.
			screenOn();
		} catch (Exception e) {
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, "FW_MEDIA", "player exception");
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, "FW_MEDIA", e);
			notifyListener(4, currentCookie);
		} finally{
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	protected int doGetBufferPercentage(){
		// Local native playback always reports a full buffer.
		return player != null ? 100 : videoPlayer != null ? videoPlayer.getBufferPercentage() : 0;
	}
	
	/**
	 * Set up the video display layer - create it (if not already exists), and
	 * adjust the size according to current settings
	 * @param v - Content view to put under layer (e.g. video playback View)
	 */
	private void setupVideoLayout(View v) {
		if (videoLayout == null){
			// The layer clips its children, so a video scaled larger than the requested rectangle
			// does not spill over.
			videoLayout = new AbsoluteLayout(OSUIApplication.getCurrentActivity());
			videoLayout.setClipChildren(true);
		}
		videoLayout.setVisibility(View.INVISIBLE);
		FrameLayout rootView = ((OSMainControl)MainControl.getInstance()).getRootView();

		// The view has not been added to the layout - add it (and the main view)
		if (videoLayout.getParent() == null){
			ViewGroup mview = ((OSMainControl)MainControl.getInstance()).getMainView();

			// The root view is rebuilt so the video layer sits either behind the main view or on
			// top of it.
			rootView.removeAllViews();

			if (isVideoOnBackground()){
				rootView.addView(videoLayout);
				rootView.addView(mview);
			} else {
				rootView.addView(mview);
				rootView.addView(videoLayout);
			}

			LinearLayout.LayoutParams rParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			rParam.gravity = Gravity.CENTER;

			videoLayout.addView(v, rParam);
		}

		// If dimensions set - adjust video display
		if ((videoWidth != 0) && (videoHeight != 0)){
			videoLayout.setVisibility(View.VISIBLE);
			
			int mWidth = videoWidth;
			int mHeight = videoHeight;
			if (videoPlayer != null) {
				// During video playback the aspect ratio comes from the media itself; otherwise
				// from the requested size.
				mWidth = videoPlayer.getVideoWidth();
				mHeight = videoPlayer.getVideoHeight();
			}
			
			// Determine required size
			int reqWidth = (videoWidth == -1) ? rootView.getWidth() - videoX * 2 : videoWidth;
			int reqHeight = (videoHeight == -1) ? rootView.getHeight() - videoY * 2 : videoHeight;

			// Set window size by media size
			int newReqWidth = reqWidth;
			int newReqHeight = reqHeight;
			int newReqX = videoX;
			int newReqY = videoY;
			
			if (reqWidth>0 && reqHeight>0 && mWidth>0 && mHeight>0){
				// The video is fitted inside the requested box while keeping its aspect ratio. For
				// example, 640x480 media in a 320x320 box gives ratios of 2.0 and 1.5, so the
				// height becomes 480/2.0 = 240 at a width of 320.
				float widthRatio = ((float)mWidth)/reqWidth;
				float heightRatio = ((float)mHeight)/reqHeight;
				if (widthRatio < heightRatio){
					newReqWidth = (int)(mWidth/heightRatio);
				} else {
					newReqHeight = (int)(mHeight/widthRatio);
				}

				// Set rectangle coordinates by the player size
				if(videoWidth != -1){
					newReqX += (reqWidth - newReqWidth)/2;
				}
				if(videoHeight != -1){
					newReqY += (reqHeight - newReqHeight)/2;
				}
			}

			AbsoluteLayout.LayoutParams rParam = new AbsoluteLayout.LayoutParams(newReqWidth, newReqHeight, newReqX, newReqY);
			
			videoLayout.updateViewLayout(v, rParam);
			videoLayout.forceLayout();
			videoLayout.invalidate();
		}
	}
	/**
	 * Set a flag to keep screen on
	 */
	private void screenOn(){
		final Activity activity = OSUIApplication.getCurrentActivity();
		if (activity != null){
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.getWindow().addFlags((WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
				}
			});
		}
	}

	/**
	 * Clean screen keep-on flag
	 */
	private void resetScreen(){
		final Activity activity = OSUIApplication.getCurrentActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
		}
	}
	
	@Override
	protected synchronized void doStopPlayer(){
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_MEDIA", "closing player");
		if(player != null) {
			// Playing state is read before release, so the pause event (1) and the screen reset
			// happen only if audio was actually playing.
			boolean playing = player.isPlaying();
			
			player.stop();
			player.release();
			player = null;
			if (playing){
				resetScreen();
				notifyListener(1, currentCookie);
			}

			// Deleting the temporary file here means recordings must be copied out before playback
			// starts, which doStartRecord does by stopping the player first.
			OSContext.getContext().deleteFile(TMP_FILE_NAME);			
		}

		if(videoPlayer != null) {
			FrameLayout rootView = ((OSMainControl)MainControl.getInstance()).getRootView();
			rootView.removeView(videoLayout);
			videoPlayer.stop();
			videoPlayer = null;
			videoLayout = null;
			if(timer != null){
				timer.resetTimer();
				timer= null;
			}		
			resetScreen();
		}
		
		// Every stop tears down routing and gives up audio focus, so the next start rebuilds both.
		if (routingManager != null) {
			routingManager.release();
			routingManager = null;
		}
		releaseMusicServicePlayback();
	}

	/**
	 * Start playback -
	 * @param content Content local storage path
	 * @param mtype Content mime type
	 * @param cookie Will be sent in notification callback to identify the application level
	 *  object as the recipient of the notifications
	 */
	@Override
	protected void doStartPlay(String content, String mtype, Object cookie) {
		currentCookie = cookie;
	
		// A colon marks a URL. Anything else is treated as a bundled resource, and a missing
		// resource starts nothing and sends no event.
		if (content.indexOf(':') >= 0){
			internalStartPlay(null, mtype, content);
			
		} else{
			InputStream is = UtilsOS.getResourceFileStream(content);
			if (is != null){
				internalStartPlay(is, mtype, null);
			}
		}
	}
	
	/**
	 * Pause the standard Android Music service, for avoiding conflict
	 */
	private void pauseMusicServicePlayback(){
		// Before API level 8 the music service is paused by a broadcast, later by requesting audio focus
		if(Build.VERSION.SDK_INT < 8){
			Intent i = new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "pause");
			OSContext.getContext().sendBroadcast(i);
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_MEDIA", "sendBroadcast after");
		}else{
			UtilsOS.ReflectionWrapper onAudioFocusChangeListenerClass = new UtilsOS.ReflectionWrapper("android.media.AudioManager$OnAudioFocusChangeListener");
			UtilsOS.ReflectionWrapper audioManWrapper = new UtilsOS.ReflectionWrapper(audioManager);
			// Focus calls go through reflection to reach the API level 8 audio-focus methods. The
			// null listener means focus loss is not reported back.
			audioManWrapper.invokeMethodReturnObject("requestAudioFocus", new Object[]{null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN}, new Class[]{onAudioFocusChangeListenerClass.getCls(), int.class, int.class});		
		}
	}
	
	/**
	 * Re-enable standard Android Music service
	 */
	private void releaseMusicServicePlayback(){
		if(Build.VERSION.SDK_INT >= 8){
			if(audioManager != null){
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_MEDIA", "releaseMusicServicePlayback");
				UtilsOS.ReflectionWrapper onAudioFocusChangeListenerClass = new UtilsOS.ReflectionWrapper("android.media.AudioManager$OnAudioFocusChangeListener");
				UtilsOS.ReflectionWrapper audioManWrapper = new UtilsOS.ReflectionWrapper(audioManager);
				audioManWrapper.invokeMethodReturnObject("abandonAudioFocus", new Object[]{null}, new Class[]{onAudioFocusChangeListenerClass.getCls()});
			}
		}
	}

	/**
	 * Recorder callbacks wrapper
	 */
	private class RecordListeners {
		private Object cookie;

		public RecordListeners(Object cookie) {
			this.cookie = cookie;
		}

		public void onError(){
			notifyListener(7, cookie);
		}
	}

	/**
	 * OEM video playback callbacks wrapper
	 */
    private class VideoListeners implements VideoPlayerListener {
		private Object cookie;

		public VideoListeners(Object cookie) {
			this.cookie = cookie;
		}

		public void onCompletion(){
			notifyListener(2, cookie);
			resetScreen();
		}

    public void onError() {
      notifyListener(4, cookie);
    }
    
    public void onPrepared() {
      isPrepared = true;
      // Playback auto-starts only when fully buffered. Otherwise it waits for an explicit resume.
      if (getBufferPercentage() == 100){
        doResumePlay();
        notifyListener(0, cookie);
      }
    }
    
    public void onBufferingStarted() {
      notifyListener(8, cookie);
    }

	public void onBufferingStopped() {
      notifyListener(9, cookie);
    }
	
	public void onVideoSizeChanged(int width, int height) {
		onVideoSizeUpdated();
	}
}
	
    /**
	 * Native media player callbacks wrapper
	 */
	private class PlayerListeners implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener {
		private Object cookie;

		public PlayerListeners(Object cookie) {
			this.cookie = cookie;
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			notifyListener(2, cookie);
			resetScreen();
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			notifyListener(4, cookie);
			// Returning true marks the error as handled, so the player does not also call
			// onCompletion.
			return true;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			isPrepared = true;
			// Native playback starts as soon as it is prepared, and then event 0 is sent.
			player.start();
			notifyListener(0, cookie);
		}

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			// Only the 0% and 100% buffering points are reported, as buffering start (8) and
			// buffering stop (9).
			if (percent == 0){
				notifyListener(8, cookie);
			} else if (percent == 100){
				notifyListener(9, cookie);
			}
		}
	}

	/**
	 * Video Recorder interface
	 * "Real" class will be loaded with that interface by reflection
	 */
    interface VideoRecorder {
		int CAMERA_FACING_BACK = 0;
		int CAMERA_FACING_FRONT = 1;

    	/**
    	 * Init video capture - configure video settings
    	 * @param video resolution settings
    	 * @return Values set by the capture engine (e.g. changed frame size, actual frame rate, etc.)
    	 */
		VideoRecorderSettings initialize(int side, int frameRate, int width, int height,
			int audioSampleRate, int audioChannels, int audioSampleSize);

		/**
		 * Set flash turned on?
		 * @param isOn - turned on or off
		 */
		void setFlash(boolean isOn);

		/**
		 * Set desired "color/movie" effect
		 * @param effect - Effect name
		 */
		void setEffect(String effect);

		/**
		 * Set zoom factor
		 * @param zoomFactor - Zoom factor
		 */
		void setZoom(int zoomFactor);

		/**
		 * Set maximum bits rate for the generated video
		 * @param videoBitRate - Desired video bitrate
		 * @param audioBitRate - Desired audio bitrate
		 */
		void setMaxBitRate(int videoBitRate, int audioBitRate);

    	/**
    	 * Set callbacks for various events from the capture engine
    	 * @param listener - Listener for handling events
    	 */
		void setListener(VideoRecorderListener listener);

    	
    	/**
    	 * Get the drawing view of the video capture feature.
    	 * @return A view that should be added to view hierarchy
    	 */
    	View getView();

		/**
		 * Start preview 
		 */
		void startPreview();

		/**
		 * Start capture - start recording into the given stream
		 * @param recordTo Stream to record to
		 */
		void startCapture(OutputStream recordTo);

		/**
		 * Stop capture - stop recording 
		 */
        void stopCapture();
		
		/**
		 * Release engine - wrap up all operations in progress, back to the initial state
		 */
        void release();
    }
    
    interface VideoRecorderListener {
		void onVideoSizeChanged(int width, int height);
		void onError();
	}    

	/**
	 * Video playback interface
	 * "Real" class will be loaded with that interface by reflection
	 */
    interface VideoPlayer {
    	/**
    	 * Set callbacks for various events from the playback engine
    	 * @param listener - Listener for handling events
    	 */
		void setListener(VideoPlayerListener listener);

    	/**
    	 * Start buffering and presentation
    	 * @param path - Video source - either local path or URL
    	 * @param audioStreamType - Audio stream type for audio playback (can be ignored by implementors)
    	 */
    	void setVideoPath(String path, int audioStreamType);

    	/**
    	 * Start buffering and presentation
    	 * @param uri - Uri for the source of the media to play
    	 * @param streamType - Stream type (called as audio stream type) to use for playback
    	 */
    	void setVideoURI(Uri uri, int streamType);

    	/**
    	 * Get the drawing view of the video player feature. (e.g. a SurfaceView instance)
    	 * @return A view that should be added to view hierarchy
    	 */
    	View getView();
    	
    	/** Resume playback */    
    	void start();

    	/** Stop playback */    
        void stop();
    	
    	/** Pause playback */    
        void pause();

        
    	/**
    	 * Is playback in progress?
    	 * @return Currently played (in playback mode)
    	 */
        boolean isPlaying();
        
    	/**
    	 * Seek to the given time 
    	 * @param time Number of millisecond since the start of the media
    	 */
        void seekTo(int time);

    	/**
    	 * Get playback duration in milliseconds
    	 */
        int getDuration();

		boolean isPrepared();

    	/**
    	 * Get buffering percentage of the playback
    	 * @return Amount of percentage from the entire content that was loaded into buffers
    	 */
		int getBufferPercentage();

        /**
         * Returns width of media content
         */
        int getVideoWidth();
        /**
         * Returns height of media content
         */
        int getVideoHeight();
        
        /**
         * Set audio stream volume level
         * @param left - Left stream volume, where 1 is for the highest one
    	 * @param right - Right stream volume, where 1 is for the highest one
         */
        void setVolume(float left, float right);
        
    	/**
    	 * Get playback time for current playback
    	 * @return Current playback time
    	 */
        int getCurrentPosition();
    }    
    
    /**
     * Video player callbacks - wrapper for application-level callbacks for event, e.g. end of playback
     */
    interface VideoPlayerListener {
    	/**
    	 * Player presentation size changed
    	 * @param width - Dynamic media width
    	 * @param height - Dynamic media height
    	 */
        void onVideoSizeChanged(int width, int height);

    	/**
    	 * Playback reached its completion point 
    	 */
        void onCompletion();
        
    	/**
    	 * Playback is ready
    	 */
        void onPrepared();
        
    	/**
    	 * Playback encountered an error (e.g. broken media)
    	 */
        void onError();
        
    	/**
    	 * Playback started buffering more of the content
    	 */
        void onBufferingStarted();
        
    	/**
    	 * Playback finished loading the content to buffers
    	 */
        void onBufferingStopped();
	}

    interface BluetoothManager {
		final int STATE_UNKNOWN = 0;
		final int STATE_NOT_DETECTED = -1;
		final int STATE_DETECTED = 1;

		/** Is device supports BT?  */
		boolean	isAvailable();

		/**
		 * Start BT connection process.
		 * @param onBT - Runnable to execute once connection is OK
		 */
		void startBluetooth(Runnable onBT);

		/**
		 * Stop BT connection process
		 */
		void stopBluetooth();

		/**
		 * Get connection status
		 * @return One of STATE_xxxx
		 */
		int getState();
		
		/**
		 * Release BT subsystem
		 */
		void release();
	}
	
}
