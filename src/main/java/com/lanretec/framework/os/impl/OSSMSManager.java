/*
 * Holds the send logic shared by the two SMS implementations, and getDefault picks the
 * implementation from the platform SDK level. A send with a listener gets an increasing id. Its
 * listener pair goes into a static table, and a PendingIntent carrying that id is attached to the
 * send. The mSent receiver is registered when the table gains its first entry. It removes the
 * entry named by the result broadcast and reports 0 for RESULT_OK or 1 otherwise, then unregisters
 * once the table is empty. Table and counter are guarded by syncObj.
 */
package com.lanretec.framework.os.impl;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.SMSConnector;

import java.util.ArrayList;
import java.util.Hashtable;

abstract class OSSMSManager {
    protected static final String LOG_TAG = "FW_SMS";

    /**
     * For example, SDK level 3 is below DONUT (4) and selects the legacy manager, while 4 and
     * above select the standard one.
     */
    public static boolean isLegacy() {
        return SDK_VERSION < DONUT;
    }
    
    public static OSSMSManager getDefault() {
        if (isLegacy()) {
            FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "Legacy (pre-Donut) SMS manager chosen");
            return new OSSMSManagerLegacy();
        } else {
            FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "Standard (Donut+) SMS manager chosen");
            return new OSSMSManagerStandard();
        }
    }

    static class OSSMSMessage {
        public String from;
        public int port;
        public String body;
    }

    abstract OSSMSMessage readSMS(Intent intent);

    private static int sentIndex = 0;
    private final static int DONUT = 4;
    private final static int IX_OS_SMSLISTENER = 0;
    private final static int IX_SMSLISTENER = 1;
    private static final String SMS_ID_EXTRA_NAME = "SmsId";
    /**
     * Build.VERSION.SDK is a string, parsed once when the class loads.
     */
    private static final int SDK_VERSION = Integer.parseInt(Build.VERSION.SDK);

    private static String SENT = "SMS_SENT";
    /**
     * Shared template; its id extra is overwritten on each send and then copied, so each
     * PendingIntent keeps its own id.
     */
    private static Intent sentIntent = new Intent(SENT);
    /**
     * Built at class load time from whatever context OSContext holds then.
     */
    private static PendingIntent sentPI = PendingIntent.getBroadcast(OSContext.getContext(), 0, sentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT);

    /**
     * Maps an SMS id to a two-element list, with the OS listener at IX_OS_SMSLISTENER and the
     * caller's listener at IX_SMSLISTENER.
     */
    private static Hashtable<Integer, ArrayList<Object>> contextHash = new Hashtable<Integer, ArrayList<Object>>();

    private static Object syncObj = new Object();

    abstract void sendDataMessage(String destinationAddress, String scAddress, short destinationPort, byte[] data,
            PendingIntent sentIntent, PendingIntent deliveryIntent);

    abstract void sendTextMessage(String destinationAddress, String scAddress, String smsText, PendingIntent sentIntent, PendingIntent deliveryIntent);

    void sendSms(String smsTo, byte[] smsBody, boolean binary, int port, OSSMSServices.OSSMSListener osListener, SMSConnector.SMSListener listener) {
        synchronized (syncObj) {
            // Without a listener no PendingIntent is attached, no table entry is made and no sent
            // result is reported.
            PendingIntent pi = null;
            if (listener != null) {
                // Pre-increment from 0 makes the first id 1, so a missing extra (read as 0 in
                // mSent) never matches a stored entry.
                Integer smsId = ++sentIndex;
                sentIntent.putExtra(SMS_ID_EXTRA_NAME, smsId);
                ArrayList<Object> arrlistener = new ArrayList<Object>();
                arrlistener.add(IX_OS_SMSLISTENER, osListener);
                arrlistener.add(IX_SMSLISTENER, listener);
                contextHash.put(smsId, arrlistener);
                // The put happens first, so size 1 means the table was empty and the receiver is
                // not yet registered.
                if (contextHash.size() == 1)
                    OSContext.getContext().registerReceiver(mSent,
                        new IntentFilter(SENT));
                // Using smsId as the request code gives each send a distinct PendingIntent;
                // otherwise FLAG_UPDATE_CURRENT would overwrite the extra of a pending one.
                pi = PendingIntent.getBroadcast(OSContext.getContext(), smsId, new Intent(sentIntent), PendingIntent.FLAG_UPDATE_CURRENT);
            }
            try {
                // The port is cast to short, keeping its low 16 bits.
                if (binary)
                    sendDataMessage(smsTo, null, (short) port, smsBody, pi, null);
                else
                    sendTextMessage(smsTo, null, new String(smsBody), pi, null);
            } catch (Exception e) {
                // Send failures are logged and not rethrown, so the caller gets no error from this
                // method.
                FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, e);
            }
        }
    }

    public static BroadcastReceiver mSent = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    synchronized (syncObj) {
                        int id = intent.getIntExtra(
                                OSSMSManager.SMS_ID_EXTRA_NAME, 0);
                        // Removing the entry means each id is reported at most once; a repeated or
                        // unknown id finds nothing and is ignored.
                        ArrayList<Object> arr = contextHash.remove(id);
                        if (arr == null) {
                            FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "SMS sent result for unknown id " + id + " ignored");
                            return;
                        }
                        OSSMSServices.OSSMSListener oslistener = (OSSMSServices.OSSMSListener) arr.get(OSSMSManager.IX_OS_SMSLISTENER);
                        SMSConnector.SMSListener listener = (SMSConnector.SMSListener) arr.get(OSSMSManager.IX_SMSLISTENER);
                        int code = getResultCode();
                        FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "SMS sent with result " + 
                                ((code == Activity.RESULT_OK) ? "OK" : code));

                        if (oslistener != null) {
                            switch (code) {
                            case Activity.RESULT_OK:

                                oslistener.osSmsOnSent(
                                        0, listener);
                                break;

                            default:
                                oslistener.osSmsOnSent(
                                        1, listener);
                                break;
                            }
                        }
                    }

                    // Pairs with the registration in sendSms; the receiver stays registered while
                    // any tracked send is pending.
                    if (contextHash.isEmpty())
                        context.unregisterReceiver(this);

                }
            };
}
