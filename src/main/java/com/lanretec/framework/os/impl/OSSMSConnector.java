/*
 * Adapts the abstract SMSConnector to the static OSSMSServices layer. Registration, sending and
 * listening calls are delegated to OSSMSServices. OSSMSServices calls back through the
 * OSSMSListener methods, which hand results to the base class's smsOnSent and
 * smsOnIncomingMessage.
 */
package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.SMSConnector;

class OSSMSConnector extends SMSConnector implements OSSMSServices.OSSMSListener {

    public OSSMSConnector() {
    }

    @Override
    public void register(int port, String smtFromNumber) {
        OSSMSServices.register(port, smtFromNumber);
    }

    @Override
    public void register(String smsBeginText, String smtFromNumber) {
        OSSMSServices.register(smsBeginText, smtFromNumber);
    }

    @Override
    public void unregister(int port) {
        OSSMSServices.unregister(port);
    }

    @Override
    public void unregister(String smsBeginText) {
        OSSMSServices.unregister(smsBeginText);
    }

    @Override
    public void unregisterAll() {
        OSSMSServices.unregisterAll();
    }

    @Override
    public void osSmsOnSent(int resultCode, SMSConnector.SMSListener smslistener) {
        smsOnSent(resultCode, smslistener);
    }

    @Override
    public void osSmsOnIncomingMessage(byte[] textBody, int messagePort, String messageBody, String from) {
        smsOnIncomingMessage(textBody, messagePort, messageBody, from);
    }

    @Override
    public void allRegistered() {
        OSSMSServices.allRegistered();
    }

    @Override
    protected void doStartListen() {
        // The connector is registered as a listener before the start is reported, so messages can
        // arrive as soon as the base class sees listening begin; 0 is passed as the start result.
        OSSMSServices.addListener(this);
        smsOnStartListening(0);
    }

    @Override
    protected void doStopListen() {
        OSSMSServices.removeListener(this);
    }

    @Override
    protected void doSendSms(String phone_number, byte[] textData, boolean binary, int port, SMSConnector.SMSListener smslistener) {
        // Passing this as the OS listener routes the send result back through osSmsOnSent to the
        // caller's listener.
        OSSMSServices.sendSms(phone_number, textData, binary, port, this, smslistener);
    }
}
