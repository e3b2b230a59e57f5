/*
 * Tests the media manager with Robolectric's ShadowMediaPlayer, which reads no content and follows
 * the MediaInfo set for each data source: a duration and a prepare delay in milliseconds. record
 * writes bytes into a new storage record and reopens it, and path gives that record's file, which
 * is the key the info is registered under. The listener collects the state codes from
 * playerUpdate. The tests advance the main looper's clock to reach them: 0 after playback starts,
 * 2 at its end, 4 when the source cannot be opened.
 */
package com.lanretec.framework.ui.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.os.StreamStorage;
import com.lanretec.framework.os.impl.FactoryStreamStorage;
import com.lanretec.framework.os.impl.OSFSStreamStorage;
import com.lanretec.framework.ui.MediaManager;
import com.lanretec.framework.ui.layout.impl.OSMainControl;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A track stored as a file record is played from its file and its end reported to the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class OSMediaManagerTest
{
	private final List<Integer> events = new ArrayList<Integer>();

	private StorageInputStream record(StreamStorage storage, byte[] data) throws IOException
	{
		// The stream is closed before getRecord, so the reopened record holds all the bytes.
		int id = storage.addRecord();
		StorageOutputStream out = storage.openOutputStream(id);
		out.write(data);
		out.close();
		return storage.getRecord(id);
	}

	private String path(StorageInputStream in)
	{
		// The cast holds only for file-system storage.
		return RuntimeEnvironment.getApplication().getFileStreamPath(((OSFSStreamStorage.FSInputStream) in).getFileName()).getAbsolutePath();
	}

	private final MediaManager.MediaManagerListener listener = new MediaManager.MediaManagerListener() {
		public void playerUpdate(int state) { events.add(state); }
	};

	@Test
	public void playsARecordToTheEnd() throws Exception
	{
		StreamStorage tracks = FactoryStreamStorage.getStreamStorage("tracks", 1);
		MediaManager media = FactoryMediaManager.getMediaManager();

		StorageInputStream track = record(tracks, "RIFF....WAVEfmt ".getBytes("US-ASCII"));
		// 500 ms long, ready 10 ms after prepare.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path(track)), new ShadowMediaPlayer.MediaInfo(500, 10));
		assertTrue(media.startPlay(track, "", listener, true));
		// 100 ms passes the 10 ms prepare delay, so playback has started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("[0]", events.toString());
		assertEquals(500, media.getDuration());
		// 600 ms more passes the 500 ms end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("[0, 2]", events.toString());

		// a file the player cannot open is reported as an error
		events.clear();
		StorageInputStream bad = record(tracks, new byte[] { 1 });
		// Opening this source throws, so only the error code is reported, with no 0 before it.
		ShadowMediaPlayer.addException(DataSource.toDataSource(path(bad)), new IOException("unreadable"));
		media.startPlay(bad, "", listener, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[4]", events.toString());
	}

	/**
	 * Recording stops the playing track first; what the recorder wrote reaches the caller's
	 * stream when media is closed (as on every pause).
	 */
	@Test
	public void recordsAfterStoppingPlayback() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		OSMediaManager media = (OSMediaManager) FactoryMediaManager.getMediaManager();
		StorageInputStream track = record(FactoryStreamStorage.getStreamStorage("tracks", 1), new byte[] { 0 });
		// 5000 ms keeps the track playing when recording starts.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path(track)), new ShadowMediaPlayer.MediaInfo(5000, 10));
		media.startPlay(track, "", listener, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		media.startRecord(out, "audio/amr", listener);
		// All three codes arrive before startRecord returns.
		assertEquals("[0, 1, 5]", events.toString());
		// The shadow recorder writes nothing, so the test fills the file itself; append mode keeps
		// what the recorder created.
		FileOutputStream recorded = app.openFileOutput("vvm_tmp.amr", Context.MODE_APPEND);
		recorded.write("#!AMR\n".getBytes("US-ASCII"));
		recorded.close();
		// Close copies that file into the caller's stream and reports 6.
		media.close();
		assertEquals("[0, 1, 5, 6]", events.toString());
		assertEquals("#!AMR\n", out.toString("US-ASCII"));
	}

	/**
	 * A video plays in a layer over the main view, fitted into the requested box with the media's
	 * aspect ratio; it starts once prepared and the layer goes when it stops.
	 */
	@Test
	public void playsAVideoInALayer() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		OSUIApplication.setCurrentActivity(activity);
		OSMainControl main = new OSMainControl(null);
		MediaManager media = FactoryMediaManager.getMediaManager();
		StorageInputStream clip = record(FactoryStreamStorage.getStreamStorage("clips", 1), new byte[] { 0 });
		// Video info is keyed by a Uri with a context, not by the plain path used for audio.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(path(clip))), new ShadowMediaPlayer.MediaInfo(1000, 10));
		// Each new player reports 640x480, which gives the aspect ratio for the fit.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
				ReflectionHelpers.setField(shadow, "videoWidth", 640);
				ReflectionHelpers.setField(shadow, "videoHeight", 480);
			}
		});

		media.setupVideoDisplay(10, 20, 200, 100);
		assertTrue(media.startPlay(clip, "video/mp4", listener, true));
		FrameLayout root = main.getRootView();
		assertSame(main.getMainView(), root.getChildAt(0));
		// The layer is the root's second child, above the main view, and holds the video view.
		OSVideoView view = (OSVideoView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// The fake holder creates no surface itself; calling the callbacks lets playback begin.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("[0]", events.toString());
		assertTrue(view.isPlaying());

		// 640x480 in 200x100 at (10,20): 133x100, centred
		AbsoluteLayout.LayoutParams box = null;
		// The box is applied later, so this polls up to 100 times, 20 ms apart, until the width is
		// 133.
		for (int i = 0; i < 100 && (box == null || box.width != 133); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			box = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
		}
		// Scale is min(200/640, 100/480) = 0.208, giving 133x100; x = 10 + (200-133)/2 = 43, and y
		// stays 20.
		assertEquals("133x100 at 43,20", box.width + "x" + box.height + " at " + box.x + "," + box.y);

		// 1000 ms reaches the clip's 1000 ms duration.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("[0, 2]", events.toString());
		media.stopPlayer();
		// Stopping removes the layer, so only the main view remains.
		assertEquals(1, root.getChildCount());
	}
}
