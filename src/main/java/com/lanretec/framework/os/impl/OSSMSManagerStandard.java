/*
 * Reads and sends SMS through android.telephony for platform level Donut and above. readSMS merges
 * the PDUs in the intent's pdus extra into one message and takes a port from the intent data
 * authority. For a port message on a CDMA-family phone, each raw PDU is used as text without
 * parsing. Otherwise each PDU is parsed, and the sender comes from the first part parsed this way.
 * Per-part errors are logged and the loop goes on with the next part. Text sends attach the sent
 * PendingIntent only to the last part.
 */
package com.lanretec.framework.os.impl;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.ArrayList;

/**
 * SMS manager for the Android versions running at the Donut and above
 */
class OSSMSManagerStandard extends OSSMSManager {

    private final SmsManager mManager;

    public OSSMSManagerStandard() {
        mManager = SmsManager.getDefault();
    }

    @Override
    OSSMSMessage readSMS(Intent intent) {
        // ---read the sms data---
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Object[] pdusObj = (Object[]) bundle.get("pdus");
            if (pdusObj != null) {
        
                OSSMSMessage outMessage = new OSSMSMessage();
                // Declared outside the loop, so its value carries over from one part to the next.
                String body = null;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; (pdusObj != null && i < pdusObj.length); i++) {
                    // The port is read on the first pass, so it is known before the branch below;
                    // for "localhost:5499" the text after the colon gives 5499, and with no colon
                    // it stays 0.
                    if (intent.getData() != null && outMessage.port == 0) {
                        String intentData = intent.getData().getAuthority();
                        FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "[SMS_RECV] [STANDARD] intentData " + intent.getData().getAuthority());
                        int startInd = intentData.indexOf(":") + 1;
                        if (startInd > 0) {
                            Integer integer = new Integer(intentData.substring(startInd));
                            outMessage.port = integer.intValue();
                        }
                    }
                    
                    
                    // port SMS on CDMA: the body is taken directly from the raw PDU
                    if ( outMessage.port != 0 && OSTelephonyObserver.isCDMAFamily()) {
                        try {
                            FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "[SMS_RECV] [STANDARD] using PDU, length " + ((byte[]) pdusObj[i]).length);
                            // The whole raw PDU, headers included, is decoded with the default
                            // charset.
                            body = new String((byte[]) pdusObj[i]);
                        } catch (Throwable e) {
                            FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "[SMS_RECV] [STANDARD] error (2) " + e.getMessage());
                        }
                    } else { // for english
                        FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "[SMS_RECV] [STANDARD] using createFromPdu");
                        try {
                            SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdusObj[i]);

                            body = msg.getMessageBody();

                            // for korean, chinese, arabic, etc...
                            if (body == null) {
                                // When no text body is decoded, the raw user data is turned into a
                                // string with the default charset.
                                byte[] temp = msg.getUserData();
                                body = new String(temp);
                            }
                            if (outMessage.from == null) // from should be the same for all parts of message
                                outMessage.from = msg.getOriginatingAddress();
                        } catch (Throwable e) {
                            FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "[SMS_RECV] [STANDARD] error " + e.getMessage());                            
                        }
                    }
                    // Null only while no part has yet produced a body.
                    if (body!=null)
                        sb.append(body);
                }
                outMessage.body = sb.toString();
                FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "[SMS_RECV] [STANDARD] from " + outMessage.from + " port " + outMessage.port + " " + outMessage.body);
                return outMessage;
            }
        }
        FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "[SMS_RECV] [STANDARD] FAIL (failed to read SMS)");
        return null;
    }

    @Override
    void sendDataMessage(String destinationAddress, String scAddress, short destinationPort, byte[] data,
            PendingIntent sentIntent, PendingIntent deliveryIntent) {
        mManager.sendDataMessage(destinationAddress, scAddress, destinationPort, data, sentIntent, deliveryIntent);

        FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG,
                "[SMS_SENT] [STANDARD] VVM SMSServices.sendSms SMSTO=" + destinationAddress + " Is binary=true Body=" + new String(data));
    }

    @Override
    void sendTextMessage(String destinationAddress, String scAddress, String smsText, PendingIntent sentIntent,
            PendingIntent deliveryIntent) {
        ArrayList<String> messages = mManager.divideMessage(smsText);
        ArrayList<PendingIntent> intents = new ArrayList<PendingIntent>();
        // For three parts the list becomes [null, null, sentIntent], so a single sent broadcast
        // fires for the whole message.
        for (int i = 0; i < messages.size(); i++) {
            if (i == messages.size() - 1)
                intents.add(sentIntent);
            else
                intents.add(null);
        }
        mManager.sendMultipartTextMessage(destinationAddress, scAddress, messages, intents, null);
        FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG,
                "[SMS_SENT] [STANDARD] VVM SMSServices.sendSms SMSTO=" + destinationAddress + " Is binary=false Body=" + smsText);
    }
}
