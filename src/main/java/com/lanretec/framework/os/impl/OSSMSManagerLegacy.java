/*
 * Reads and sends SMS through the older android.telephony.gsm classes. readSMS merges every PDU in
 * the intent's pdus extra into one message. It takes the first part's sender, takes a port from
 * the intent data authority, and joins the part bodies in order. It returns null when the intent
 * has no extras or no pdus. Text sends are split into parts, and only the last part carries the
 * sent PendingIntent.
 */
package com.lanretec.framework.os.impl;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.gsm.SmsManager;
import android.telephony.gsm.SmsMessage;
import android.util.Log;

import java.util.ArrayList;

/**
 * SMS manager for Android versions before Donut
 */
class OSSMSManagerLegacy extends OSSMSManager {

    private final SmsManager mManager;

    public OSSMSManagerLegacy() {
        mManager = SmsManager.getDefault();
    }

    @Override
    OSSMSMessage readSMS(Intent intent) {
        // ---read the sms data---
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Each element of the pdus extra is one raw PDU byte array; multipart messages arrive
            // as several.
            Object[] pdusObj = (Object[]) bundle.get("pdus");
            if (pdusObj != null) {
                OSSMSMessage outMessage = new OSSMSMessage();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; (pdusObj != null && i < pdusObj.length); i++) {
                    SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                    String body = msg.getMessageBody(); // for english

                    // for korean, chinese, arabic, etc...
                    if (body == null) {
                        // When no text body is decoded, the raw user data is turned into a string
                        // with the default charset.
                        byte[] temp = msg.getUserData();
                        body = new String(temp);
                    }

                    // Only the first part's sender is kept.
                    if (outMessage.from == null)
                        outMessage.from = msg.getOriginatingAddress();
                    // from should be the same for all parts of message
                    if (intent.getData() != null && outMessage.port == 0) {
                        // obtain port
                        String intentData = intent.getData().getAuthority();
                        // For an authority such as "localhost:5499", indexOf gives 9, startInd is
                        // 10 and the port becomes 5499; without a colon indexOf is -1, startInd is
                        // 0 and the port stays 0.
                        int startInd = intentData.indexOf(":") + 1;
                        if (startInd > 0) {
                            Integer integer = new Integer(intentData.substring(startInd));
                            outMessage.port = integer.intValue();
                        }
                    }
                    // Parts are appended in PDU order with no separator.
                    sb.append(body);
                }
                outMessage.body = sb.toString();
                FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "[SMS_RECV] [LEGACY] from " + outMessage.from + " port " + outMessage.port + " " + outMessage.body);
                return outMessage;
            }
        }
        FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "[SMS_RECV] [LEGACY} FAIL (failed to read SMS)");
        return null;
    }

    @Override
    void sendDataMessage(String destinationAddress, String scAddress, short destinationPort, byte[] data,
            PendingIntent sentIntent, PendingIntent deliveryIntent) {
        mManager.sendDataMessage(destinationAddress, scAddress, destinationPort, data, sentIntent, deliveryIntent);
        FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG,
                "[SMS_SENT] [LEGACY] VVM SMSServices.sendSms SMSTO=" + destinationAddress + " Is binary=true Body=" + new String(data));
    }

    @Override
    void sendTextMessage(String destinationAddress, String scAddress, String smsText, PendingIntent sentIntent, PendingIntent deliveryIntent) {
        ArrayList<String> messages = mManager.divideMessage(smsText);
        ArrayList<PendingIntent> intents = new ArrayList<PendingIntent>();
        // For three parts the list becomes [null, null, sentIntent], so only the final part
        // triggers a sent broadcast, matching the single table entry for the send.
        for (int i = 0; i < messages.size(); i++) {
            if (i == messages.size() - 1)
                intents.add(sentIntent);
            else
                intents.add(null);
        }
        mManager.sendMultipartTextMessage(destinationAddress, scAddress, messages, intents, null);
        FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG,
                "[SMS_SENT] [LEGACY] VVM SMSServices.sendSms SMSTO=" + destinationAddress + " Is binary=false Body=" + smsText);
    }
}
