/*
 * Plays a video from a URI onto this view's surface through an Android MediaPlayer and reports
 * events to a single VideoPlayerListener. A player is created only once both a URI has been set
 * and the surface exists: setVideoURI and surfaceCreated both call openVideo, which builds a fresh
 * player, wires the callbacks below and starts asynchronous preparation. Until onPrepared sets
 * mIsPrepared, start only records mWasPlaying and seekTo only stores mSeekPosition, and onPrepared
 * then applies both. When the surface is destroyed, the position and playing state are saved and
 * the player is released, so that the next surfaceCreated reopens the video and resumes it.
 * onMeasure keeps the view at the video's aspect ratio.
 */
package com.lanretec.framework.ui.impl;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.impl.FactoryLogger;

import java.io.IOException;

public class OSVideoView extends SurfaceView implements OSMediaManager.VideoPlayer {

	protected static final String LOG_TAG = "FW_MEDIA";
	private Uri mUri;
	private OSMediaManager.VideoPlayerListener listener;
	private boolean mIsPrepared;
	private int mVideoWidth;
	private int mVideoHeight;
	private int mAudioStreamType;
	private int mDuration;
	private SurfaceHolder mSurfaceHolder = null;
	private MediaPlayer mMediaPlayer = null;
	private int mSeekPosition;
	private int mCurrentBufferPercentage;
	private boolean mWasPlaying;

	/**
	 * Marks the player ready and reports the video size, then applies any seek or start that
	 * start(), seekTo or surfaceDestroyed deferred while no prepared player existed.
	 */
	MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			mIsPrepared = true;
			if (listener != null) {
				listener.onPrepared();
			}

			mVideoWidth = mp.getVideoWidth();
			mVideoHeight = mp.getVideoHeight();
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
					"onPrepared: Video size " + mVideoWidth + ", " + mVideoHeight);
			// don't set the surface size here - wait for it to be available
			if (mVideoWidth != 0 && mVideoHeight != 0) {
				forceLayout();
				invalidate();
				if (listener != null) {
					listener.onVideoSizeChanged(mVideoWidth, mVideoHeight);
				}
			}

			// A stored position of zero means play from the beginning, so no seek is issued.
			if (mSeekPosition != 0) {
				mMediaPlayer.seekTo(mSeekPosition);
			}
			// The flag is cleared so that the deferred start runs only once.
			if (mWasPlaying) {
				mMediaPlayer.start();
				mWasPlaying = false;
			}
		}
	};

    /**
     * The player is paused and the listener told only when a listener is set; without one,
     * completion is ignored.
     */
    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
    public void onCompletion(MediaPlayer mp) {
		if (listener != null) {
			mMediaPlayer.pause();
			listener.onCompletion();
		}
    }};

    private MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        	FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
					"onVideoSizeChanged: Video size " + width + ", " + height);        	
            // Only a real size change resizes the surface buffer and notifies the listener, so
            // repeated reports of the same size do nothing.
            if (mVideoWidth != width || mVideoHeight != height) {
                mVideoWidth = width;
                mVideoHeight = height;
                getHolder().setFixedSize(width, height);
    			if (listener != null) {
    				listener.onVideoSizeChanged(width, height);
    			}
            }
        }
    };

    private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, "Error: " + framework_err + "," + impl_err);
			if (listener != null) {
				listener.onError();
			}
			// Returning true tells MediaPlayer that the error was handled, so it does not also
			// call the completion listener.
			return true;
		}
    };
    
    private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
	    public void onBufferingUpdate(MediaPlayer mp, int percent) {
	        mCurrentBufferPercentage = percent;
			if (listener != null) {
				// Only the extremes are reported, 0 as buffering start and 100 as buffering stop;
				// other values are just stored for getBufferPercentage.
				if (percent == 0) {
					listener.onBufferingStarted();
				} else if (percent == 100) {
					listener.onBufferingStopped();
				}
			}
	    }
    };


    SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        	FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, 
        			"surfaceChanged: size " + w + ", "+ h);
            // Resumes only when the surface has reached the video's exact size, for example after
            // setFixedSize in refresh or in the size-changed callback.
            if (mMediaPlayer != null && mIsPrepared && mVideoWidth == w && mVideoHeight == h) {
            	mMediaPlayer.seekTo(mSeekPosition);
                if (mWasPlaying) {
                    mMediaPlayer.start();
                    mWasPlaying = false;
                }
            }
        }

        public void surfaceCreated(SurfaceHolder holder) {
        	FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "surfaceCreated: created");
            mSurfaceHolder = holder;
            openVideo();
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
        	FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "surfaceDestroyed: destroyed");
            // isPlaying and getCurrentPosition must be read before reset and release, so that
            // onPrepared can restore them after surfaceCreated reopens the video.
            mSurfaceHolder = null;
            if (mMediaPlayer != null) {
                mWasPlaying = isPlaying();
                mSeekPosition = getCurrentPosition();
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    };

	public OSVideoView(Context context) {
		super(context);
		initVideoView();
	}

    public OSVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initVideoView();
    }

    public OSVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initVideoView();
    }

	@Override
	public View getView() {
		return this;
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a 640x480 video with an exact 1000x1000 spec gives 640*1000 > 480*1000, so
        // height becomes 480*1000/640 = 750 and the view measures 1000x750.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            if ( mVideoWidth * height  > mVideoHeight * width ) {
            	// too high
                height = mVideoHeight * width / mVideoWidth;
            } else if ( mVideoWidth * height  < mVideoHeight * width ) {
            	// too wide
                width = mVideoWidth * height / mVideoHeight;
            }
        }
    	FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
				"onMeasure: Setting dimentions " + width + ", " + height);
        setMeasuredDimension(width, height);
    }

    /**
     * Clamps a desired size to a measure spec. UNSPECIFIED keeps the desired size, AT_MOST takes
     * the smaller one (desired 800, spec 600 gives 600), and EXACTLY takes the spec size.
     */
    public int resolveAdjustedSize(int desiredSize, int measureSpec) {
        int result = desiredSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize =  MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                result = desiredSize;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(desiredSize, specSize);
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            default:
                break;
        }
        return result;
    }
    
    private void initVideoView() {
        mVideoWidth = 0;
        mVideoHeight = 0;
        getHolder().addCallback(mSHCallback);
        // Push buffers let the MediaPlayer write decoded frames straight into the surface.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(false);
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

	@Override
    public void setVideoPath(String path, int audioStreamType) {
        setVideoURI(Uri.parse(path), audioStreamType);
    }

	@Override
    public void setVideoURI(Uri uri, int audioStreamType) {
        mUri = uri;
        mAudioStreamType = audioStreamType;
        mWasPlaying = false;
        mSeekPosition = 0;
        openVideo();
    }

	@Override
    public void stop() {
		// After release, every player-dependent call is a no-op until openVideo runs again from
		// setVideoURI or surfaceCreated.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
    }

    private void openVideo() {
        // Whichever of setVideoURI or surfaceCreated supplies the last missing input triggers the
        // real open.
        if (mUri == null || mSurfaceHolder == null) {
        	FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "openVideo: No surface or Uri yet - wait");
            return;
        }
        // Tell the music playback service to pause
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        getContext().sendBroadcast(i);
        // Any previous player is released first, so that only one player is bound to the surface.
        if (mMediaPlayer != null) {
        	mMediaPlayer.reset();
        	mMediaPlayer.release();
        	mMediaPlayer = null;
        }
        try {
        	FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG,
					"openVideo: Creating MediaPlayer reset duration to 0");
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
            // Cleared before prepareAsync, so that calls made during preparation are deferred
            // rather than sent to an unprepared player.
            mIsPrepared = false;
            mDuration = 0;
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
            // Reports full until the first buffering update arrives.
            mCurrentBufferPercentage = 100;
            mMediaPlayer.setDataSource(getContext(), mUri);
            
            mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.setAudioStreamType(mAudioStreamType);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            // Returns at once; onPrepared or onError follows on completion.
            mMediaPlayer.prepareAsync();
        } catch (IOException ex) {
        	FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, "Unable to open content: " + mUri);
        	FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, ex);
        	if (listener != null) {
        		listener.onError();
        	}
        } catch (IllegalArgumentException ex) {
        	FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, "Unable to open content: " + mUri);
        	FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, ex);
        	if (listener != null) {
        		listener.onError();
        	}
        }
    }
    
    public void refresh () {
        // Forcing the buffer to the video size can produce a surfaceChanged with a matching size,
        // which resumes a pending start.
        getHolder().setFixedSize(mVideoWidth, mVideoHeight);
    }

	@Override
	public void setListener(OSMediaManager.VideoPlayerListener listener) {
		this.listener = listener;
	}
    
	@Override
    public void start() {
        // The player starts and then seeks to the position saved by pause or seekTo. Before
        // preparation, the request is only recorded for onPrepared.
        if (mMediaPlayer != null && mIsPrepared) {
            mMediaPlayer.start();
            mMediaPlayer.seekTo(mSeekPosition);
            mWasPlaying = false;
        } else {
        	mWasPlaying = true;
        }
    }

	@Override
    public void pause() {
        // The position is saved so that the next start resumes there. Clearing mWasPlaying also
        // cancels a start that is still pending.
        if (mMediaPlayer != null && mIsPrepared && mMediaPlayer.isPlaying()) {
            mSeekPosition =  getCurrentPosition();
            mMediaPlayer.pause();
        }
        mWasPlaying = false;
    }

    /**
     * Caches the first positive duration from the prepared player. Without one, it returns 0 and
     * clears the cache, so a new source is measured afresh.
     */
    public int getDuration() {
        if (mMediaPlayer != null && mIsPrepared) {
            if (mDuration > 0) {
                return mDuration;
            }
            mDuration = mMediaPlayer.getDuration();
            return mDuration;
        }
        mDuration = 0;
        return mDuration;
    }

    public int getCurrentPosition() {
        // When not playing, returns the stored position: where playback was paused, or the last
        // seekTo target.
        if (mMediaPlayer != null && mIsPrepared && mMediaPlayer.isPlaying()) {
            return mMediaPlayer.getCurrentPosition();
        }
        return mSeekPosition;
    }

    public void seekTo(int msec) {
        // While paused or unprepared, the seek is only stored and takes effect on the next start
        // or onPrepared.
        if (mMediaPlayer != null && mIsPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.seekTo(msec);
        }
        mSeekPosition = msec;
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mIsPrepared?mMediaPlayer.isPlaying():false;
    }

    public int getBufferPercentage() {
        // Returns 0 when no player exists, for example after stop or surfaceDestroyed.
        if (mMediaPlayer != null) {
            return mCurrentBufferPercentage;
        }
        return 0;
    }

	@Override
	public void setVolume(float leftVolume, float rightVolume) {
		if (mMediaPlayer != null) {
			mMediaPlayer.setVolume(leftVolume, rightVolume);
		}
	}

	@Override
	public boolean isPrepared() {
		return mIsPrepared;
	}
}
