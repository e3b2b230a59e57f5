package com.lanretec.framework.ui.impl;

import android.app.Application;
import android.os.Looper;

import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.os.StreamStorage;
import com.lanretec.framework.os.impl.FactoryStreamStorage;
import com.lanretec.framework.os.impl.OSFSStreamStorage;
import com.lanretec.framework.ui.MediaManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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
		int id = storage.addRecord();
		StorageOutputStream out = storage.openOutputStream(id);
		out.write(data);
		out.close();
		return storage.getRecord(id);
	}

	private String path(StorageInputStream in)
	{
		return RuntimeEnvironment.getApplication().getFileStreamPath(((OSFSStreamStorage.FSInputStream) in).getFileName()).getAbsolutePath();
	}

	@Test
	public void playsARecordToTheEnd() throws Exception
	{
		StreamStorage tracks = FactoryStreamStorage.getStreamStorage("tracks", 1);
		MediaManager media = FactoryMediaManager.getMediaManager();
		MediaManager.MediaManagerListener listener = new MediaManager.MediaManagerListener() {
			public void playerUpdate(int state) { events.add(state); }
		};

		StorageInputStream track = record(tracks, "RIFF....WAVEfmt ".getBytes("US-ASCII"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path(track)), new ShadowMediaPlayer.MediaInfo(500, 10));
		assertTrue(media.startPlay(track, "", listener, true));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("[0]", events.toString());
		assertEquals(500, media.getDuration());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("[0, 2]", events.toString());

		// a file the player cannot open is reported as an error
		events.clear();
		StorageInputStream bad = record(tracks, new byte[] { 1 });
		ShadowMediaPlayer.addException(DataSource.toDataSource(path(bad)), new IOException("unreadable"));
		media.startPlay(bad, "", listener, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[4]", events.toString());
	}
}
