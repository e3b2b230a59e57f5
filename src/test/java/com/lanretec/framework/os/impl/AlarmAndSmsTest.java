/*
 * Robolectric tests of the Android-backed alarm and SMS wrappers. Alarms are checked through
 * ShadowAlarmManager's scheduled list and delivered by sending their PendingIntent; incoming SMS
 * are injected as ordered broadcasts carrying a built PDU; outgoing data SMS are checked through
 * ShadowSmsManager and answered through their sent intents. Each test records listener callbacks
 * as strings in heard and compares the whole sequence.
 */
package com.lanretec.framework.os.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.SmsManager;

import com.android.internal.telephony.GsmAlphabet;
import com.lanretec.framework.os.AlarmManager;
import com.lanretec.framework.os.SMSConnector;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmAndSmsTest
{
	/**
	 * JUnit makes a new instance for each test, so heard starts empty in each.
	 */
	private final Vector<String> heard = new Vector<String>();

	/**
	 * Setting an alarm replaces the pending one; the delivered alarm reaches the listener through
	 * OSReceivers, cancelAlarm unschedules it, and after onDestroy a delivery reaches no listener.
	 */
	@Test
	public void alarmFiresListenerWhenDelivered() throws Exception
	{
		Context ctx = OSContext.getContext();
		ShadowAlarmManager sam = shadowOf((android.app.AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		AlarmManager am = FactoryAlarmManager.getAlarmManager();
		AlarmManager.AlarmListener listener = new AlarmManager.AlarmListener()
		{
			public void alarmOnAlarm()
			{
				heard.add("alarm");
			}
		};
		long at = System.currentTimeMillis() + 3600000;
		am.setAlarm(at - 1000, listener);
		// The second setAlarm replaces the first: one alarm remains, with the later trigger time.
		am.setAlarm(at, listener);
		List<ShadowAlarmManager.ScheduledAlarm> alarms = sam.getScheduledAlarms();
		assertEquals(1, alarms.size());
		assertEquals(at, alarms.get(0).getTriggerAtMs());
		assertEquals(android.app.AlarmManager.RTC_WAKEUP, alarms.get(0).getType());
		// Sending the PendingIntent stands for the system delivering the alarm; idling the main
		// looper runs the receiver before the check.
		alarms.get(0).operation.send();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("alarm"), heard);

		am.cancelAlarm();
		assertTrue(sam.getScheduledAlarms().isEmpty());
		am.setAlarm(at, listener);
		FactoryAlarmManager.onDestroy();
		// onDestroy leaves the alarm scheduled, but delivering it adds nothing, so heard still
		// holds one entry.
		assertEquals(1, sam.getScheduledAlarms().size());
		sam.getScheduledAlarms().get(0).operation.send();
		ShadowLooper.idleMainLooper();
		assertEquals(1, heard.size());
	}

	/**
	 * A GSM SMS-DELIVER PDU from 5551234 with a 7-bit text body.
	 */
	private static byte[] pdu(String text) throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] head = { 0x00, 0x04, 0x07, (byte) 0x81, 0x55, 0x15, 0x32, (byte) 0xF4, 0x00, 0x00,
				0x52, 0x21, 0x21, 0x21, 0x21, 0x21, 0x00 };
		b.write(head, 0, head.length);
		// The text is packed as GSM 7-bit septets after the fixed header.
		byte[] ud = GsmAlphabet.stringToGsm7BitPacked(text);
		b.write(ud, 0, ud.length);
		return b.toByteArray();
	}

	private static void receive(String text, int port) throws Exception
	{
		Intent i = new Intent(port == 0 ? "android.provider.Telephony.SMS_RECEIVED" : "android.intent.action.DATA_SMS_RECEIVED");
		if (port != 0)
			i.setData(Uri.parse("sms://localhost:" + port));
		i.putExtra("pdus", new Object[] { pdu(text) });
		// Idling the main looper lets every receiver of the ordered broadcast run before receive
		// returns.
		OSContext.getContext().sendOrderedBroadcast(i, null);
		ShadowLooper.idleMainLooper();
	}

	private final SMSConnector.SMSListener smsListener = new SMSConnector.SMSListener()
	{
		// Each callback is recorded as a string, so the order of results and messages can be
		// compared as one list.
		public void smsOnSent(int resultCode)
		{
			heard.add("sent " + resultCode);
		}

		public void smsOnIncomingMessage(byte[] body, int port, String prefix, String from)
		{
			heard.add(new String(body) + "|" + port + "|" + prefix + "|" + from);
		}

		public void smsOnStartListening(int resultCode)
		{
			heard.add("start " + resultCode);
		}
	};

	/**
	 * A message that matched nothing before allRegistered is matched once more then; afterwards
	 * only messages on a registered port or with a registered prefix reach the listener.
	 */
	@Test
	public void registeredSmsReachListenerAndSentSmsReportResult() throws Exception
	{
		// Robolectric does not match the manifest's data-SMS filter (scheme sms, host *), so the
		// same filter is registered here for a second OSSMSServices.
		IntentFilter data = new IntentFilter("android.intent.action.DATA_SMS_RECEIVED");
		data.addDataScheme("sms");
		data.addDataAuthority("*", null);
		OSContext.getContext().registerReceiver(new OSSMSServices(), data);
		SMSConnector conn = FactorySMSConnector.getSMSConnector();
		conn.startListen(smsListener);
		// No prefix or port is registered yet, so this message is held until allRegistered.
		receive("VVM:early", 0);
		conn.register("VVM:", null);
		conn.register(5000, "5551234");
		conn.allRegistered();
		receive("VVM:now", 0);
		receive("other", 0);
		receive("on port", 5000);
		receive("wrong port", 5001);
		// "other" matches no prefix and port 5001 is not registered, so both are dropped; a port
		// match reports a null prefix, and each message comes from the PDU's sender.
		assertEquals(Arrays.asList("start 0", "VVM:early|0|VVM:|5551234", "VVM:now|0|VVM:|5551234", "on port|5000|null|5551234"), heard);

		heard.clear();
		ShadowSmsManager ssm = shadowOf(SmsManager.getDefault());
		// Both sends are made before any result comes back.
		conn.sendSms("5550000", "data".getBytes(), true, 6000, smsListener);
		ShadowSmsManager.DataMessageParams first = ssm.getLastSentDataMessageParams();
		conn.sendSms("5550001", "more".getBytes(), true, 6001, smsListener);
		ShadowSmsManager.DataMessageParams second = ssm.getLastSentDataMessageParams();
		assertEquals("5550000", first.getDestinationAddress());
		assertEquals(6000, first.getDestinationPort());
		assertEquals("data", new String(first.getData()));
		// Results come back in reverse order; RESULT_ERROR_GENERIC_FAILURE (1) reaches the
		// listener as 1 and RESULT_OK (-1) as 0, in the order they arrive.
		second.getSentIntent().send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		first.getSentIntent().send(Activity.RESULT_OK);
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("sent 1", "sent 0"), heard);
	}
}
