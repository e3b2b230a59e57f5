/*
 * Checks that two IPC peers in one session find each other through the engine service's binder,
 * swap a message and reply, and see each other leave. Robolectric is given the service's binder
 * for the bind intent, so openSession binds as on a device. After each step the main looper runs
 * so connection callbacks arrive before the asserts. Peer records every callback as a short
 * string, and the asserts compare those ordered lists.
 */
package com.lanretec.framework.ui.impl;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.lanretec.framework.os.impl.OSEngineProcess;
import com.lanretec.framework.ui.IPC;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Two peers of one session through the engine service's IPC binder, bound as Android would bind it.
 */
@RunWith(RobolectricTestRunner.class)
public class OSIPCTest
{
	/**
	 * The same action is used to register the binder and to open each session.
	 */
	static final String ACTION = "com.lanretec.silentstore.IPCBinder";

	private static class Peer implements IPC.IPCListener
	{
		final List<String> events = new ArrayList<String>();
		public void onSessionOpened() { events.add("open"); }
		public void IPCOnMessage(IPC.IPCMessage msg, IPC.IPCMessage reply)
		{
			events.add("msg " + msg.intPayload + " from " + msg.sourcePeer);
			// The reply proves a round trip: 41 comes back as 42.
			reply.intPayload = msg.intPayload + 1;
			// Echoes the first payload byte, so an empty payload would throw.
			reply.payload = new byte[] { msg.payload[0] };
		}
		public void IPCOnPeerConnected(String peerId) { events.add("+" + peerId); }
		public void IPCOnPeerDisconnected(String peerId) { events.add("-" + peerId); }
		public void IPCOnError(int code) { events.add("error " + code); }
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void peersMeetExchangeAndPart()
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(ACTION);
		IBinder binder = Robolectric.buildService(OSEngineProcess.class).get().onBind(bind);
		// Makes a bind with an equal intent connect to this binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, OSEngineProcess.class), binder);

		IPC ui = FactoryIPC.getIPC("session", "ui"), engine = FactoryIPC.getIPC("session", "engine");
		Peer uiPeer = new Peer(), enginePeer = new Peer();
		ui.setListener(uiPeer);
		engine.setListener(enginePeer);
		assertEquals(0, ui.openSession(ACTION));
		idle();
		// The first peer alone has no one to talk to until the engine opens.
		assertFalse(ui.peerConnected());
		assertEquals(0, engine.openSession(ACTION));
		idle();
		assertEquals("[open, +engine]", uiPeer.events.toString());
		assertEquals("[open, +ui]", enginePeer.events.toString());
		assertTrue(ui.peerConnected("engine"));

		IPC.IPCMessage reply = ui.createMessage();
		assertEquals(0, ui.sendMessage(ui.createMessage(41, new byte[] { 9 }, "engine"), reply));
		// Index 2, because "open" and "+ui" come first.
		assertEquals("msg 41 from ui", enginePeer.events.get(2));
		assertEquals(42, reply.intPayload);
		assertEquals(9, reply.payload[0]);
		// no such peer in the session
		assertEquals(-1, ui.sendMessage(ui.createMessage(1, new byte[] { 1 }, "other"), ui.createMessage()));

		// Destroying the ui instance disconnects it; the engine sees "-ui" after its three earlier
		// events.
		FactoryIPC.destroyInstance("session", "ui");
		idle();
		assertEquals("-ui", enginePeer.events.get(3));
		assertFalse(engine.peerConnected());

		// a new ui peer joins, then the engine leaves
		IPC ui2 = FactoryIPC.getIPC("session", "ui");
		Peer ui2Peer = new Peer();
		ui2.setListener(ui2Peer);
		ui2.openSession(ACTION);
		idle();
		engine.closeSession();
		idle();
		assertEquals("[open, +engine, -engine]", ui2Peer.events.toString());
		// The engine's fifth event is the new ui joining; it records no event about closing its
		// own session.
		assertEquals("+ui", enginePeer.events.get(4));
		assertFalse(ui2.peerConnected());
	}
}
