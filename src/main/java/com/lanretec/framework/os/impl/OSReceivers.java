/*
 * Routes broadcasts that reach the app to the framework. The push services manager gets the first
 * chance at every intent, and when it handles one, no other branch runs. Otherwise the action
 * picks a single branch: reload the log level, forward alarm, connectivity or phone-state events
 * to the listener registered for that type, or start the engine service after boot. Listeners live
 * in static fields set through the setters. An event whose listener is unset is logged and
 * dropped.
 */
package com.lanretec.framework.os.impl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class OSReceivers extends BroadcastReceiver {
    static final String LOG_TAG = "FW_OS";

    private static final String ACTION_UPDATE_LOG_LEVEL = "com.lanretec.osutils.ACTION_UPDATE_LOG_LEVEL";

    /**
     * Callback shared by the alarm, network and phone listeners; the EVENT_TYPE constant passed in
     * tells the receiver which broadcast fired.
     */
    interface ReceiversCallback {
        public static final int EVENT_TYPE_NETWORK = 0;
        public static final int EVENT_TYPE_PHONE = 1;
        public static final int EVENT_TYPE_ALARM = 2;

        void receiversOnEvent(int eventType);
    }

    /**
     * One static slot per event type, so a later setter call replaces the earlier listener; null
     * leaves events of that type only logged.
     */
    private static ReceiversCallback netListener;
    private static ReceiversCallback telListener;
    private static ReceiversCallback alarmListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // When the process was started by this broadcast, no global context is set yet, so the
        // receiver's context is stored for the rest of the framework.
        Context con = OSContext.getContext();
        if (con == null)
            OSContext.setContext(context);
        if (intent != null) {
            final String action = intent.getAction();
            FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "OSReceivers: action " + action);
            
            OSPushServicesManager psm = (OSPushServicesManager)FactoryPushServicesManager.getPushServicesManager();
            // Push intents take precedence; when one is handled, RESULT_OK is set as the broadcast
            // result and none of the action branches below run.
            if(psm.isSupported() && psm.handleIntent(context, intent))
            	setResult(Activity.RESULT_OK, null, null);
            else if (action.equals(ACTION_UPDATE_LOG_LEVEL)) { // software log
                ((OSLogger) FactoryLogger.getLogger()).loadLevel();
            } else if (action.equals("com.lanretec.osutils.ALARM_ALERT")) {
                FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "****APPLICATION START BY INTERVAL****");
                if (alarmListener != null) {
                    alarmListener.receiversOnEvent(ReceiversCallback.EVENT_TYPE_ALARM);
                }
            } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "****RECEIVER: BOOT****");
                // After boot the engine service is started with an explicit intent to
                // OSEngineProcess.
                Intent serviceIntent = new Intent(context, OSEngineProcess.class);
                context.startService(serviceIntent);
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "****RECEIVER: CONNECTIVITY****");
                if (netListener != null) {
                    netListener.receiversOnEvent(ReceiversCallback.EVENT_TYPE_NETWORK);
                    FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "net event posted");
                } else {
                    FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "nothing to send");
                }
            } else if (action.equals("android.intent.action.PHONE_STATE")) {
                FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "****RECEIVER: PHONE****");
                if (telListener != null) {
                    telListener.receiversOnEvent(ReceiversCallback.EVENT_TYPE_PHONE);
                } else {
                    FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "nothing to send");
                }
            } else if (action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
                // outgoing calls are not handled
            }
        }

    }

    /**
     * Package-private, unlike the phone and network setters.
     */
    static void setAlarmListener(ReceiversCallback listener) {
        alarmListener = listener;
    }

    public static void setPhoneListener(ReceiversCallback osTelephonyObserver) {
        telListener = osTelephonyObserver;
    }

    public static void setNetworkListener(ReceiversCallback osNetworkObserver) {
        netListener = osNetworkObserver;
    }

}
