/*
 * Makes IPC messages Parcelable so they can cross the binder. writeToParcel writes the int
 * payload, byte payload, target peer and source peer in that order, and readFromParcel reads them
 * back in the same order, which must stay matched. CREATOR rebuilds a message through the Parcel
 * constructor.
 */
package com.lanretec.framework.ui.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanretec.framework.ui.IPC;

public class OSIPCMessage extends IPC.IPCMessage implements Parcelable {

	public static final Parcelable.Creator<OSIPCMessage> CREATOR = new Parcelable.Creator<OSIPCMessage>() {
		public OSIPCMessage createFromParcel(Parcel in) {
			return new OSIPCMessage(in);
		}

		public OSIPCMessage[] newArray(int size) {
			return new OSIPCMessage[size];
		}

	};

	public OSIPCMessage() {
		super();
	}

	public OSIPCMessage(int intPayload, byte[] payload, String targetPeer,
			String sourcePeer) {
		super(intPayload, payload, targetPeer, sourcePeer);
	}

	public OSIPCMessage(Parcel in) {
		super();
		readFromParcel(in);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(intPayload);
		out.writeByteArray(payload);
		out.writeString(targetPeer);
		out.writeString(sourcePeer);
	}

	public void readFromParcel(Parcel in) {
		intPayload = in.readInt();
		// createByteArray returns null for an array that was written as null.
		payload = in.createByteArray();
		targetPeer = in.readString();
		sourcePeer = in.readString();
	}
}
