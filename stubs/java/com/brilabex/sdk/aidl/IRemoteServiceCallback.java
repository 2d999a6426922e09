/*
 * Stand-in for the navigation SDK's AIDL callback interface com.brilabex.sdk.aidl.IRemoteServiceCallback
 * (the part that is not in this repository). Written by hand as a plain Binder interface with the three
 * calls Api.mRemoteCallback implements: the navigation service calls them to report events, sound mute
 * changes and spoken text.
 */
package com.brilabex.sdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IRemoteServiceCallback extends IInterface {

	void sendEvent(int eventCode, String data) throws RemoteException;

	void soundMutex(boolean mute) throws RemoteException;

	void ttsData(String ttsData) throws RemoteException;

	public static abstract class Stub extends Binder implements IRemoteServiceCallback {
		private static final String DESCRIPTOR = "com.brilabex.sdk.aidl.IRemoteServiceCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
