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
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteServiceCallback extends IInterface {

	void sendEvent(int eventCode, String data) throws RemoteException;

	void soundMutex(boolean mute) throws RemoteException;

	void ttsData(String ttsData) throws RemoteException;

	public static abstract class Stub extends Binder implements IRemoteServiceCallback {
		private static final String DESCRIPTOR = "com.brilabex.sdk.aidl.IRemoteServiceCallback";

		static final int TRANSACTION_sendEvent = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_soundMutex = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_ttsData = IBinder.FIRST_CALL_TRANSACTION + 2;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The object itself when it lives in this process, otherwise a proxy that sends each call
		 * through transact.
		 */
		public static IRemoteServiceCallback asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IRemoteServiceCallback)
				return (IRemoteServiceCallback) iin;
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_sendEvent: {
				data.enforceInterface(DESCRIPTOR);
				int eventCode = data.readInt();
				String s = data.readString();
				sendEvent(eventCode, s);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_soundMutex:
				data.enforceInterface(DESCRIPTOR);
				soundMutex(data.readInt() != 0);
				reply.writeNoException();
				return true;
			case TRANSACTION_ttsData:
				data.enforceInterface(DESCRIPTOR);
				ttsData(data.readString());
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IRemoteServiceCallback {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void sendEvent(int eventCode, String data) throws RemoteException {
				Parcel d = Parcel.obtain();
				Parcel r = Parcel.obtain();
				try {
					d.writeInterfaceToken(DESCRIPTOR);
					d.writeInt(eventCode);
					d.writeString(data);
					mRemote.transact(TRANSACTION_sendEvent, d, r, 0);
					r.readException();
				} finally {
					r.recycle();
					d.recycle();
				}
			}

			@Override
			public void soundMutex(boolean mute) throws RemoteException {
				Parcel d = Parcel.obtain();
				Parcel r = Parcel.obtain();
				try {
					d.writeInterfaceToken(DESCRIPTOR);
					d.writeInt(mute ? 1 : 0);
					mRemote.transact(TRANSACTION_soundMutex, d, r, 0);
					r.readException();
				} finally {
					r.recycle();
					d.recycle();
				}
			}

			@Override
			public void ttsData(String ttsData) throws RemoteException {
				Parcel d = Parcel.obtain();
				Parcel r = Parcel.obtain();
				try {
					d.writeInterfaceToken(DESCRIPTOR);
					d.writeString(ttsData);
					mRemote.transact(TRANSACTION_ttsData, d, r, 0);
					r.readException();
				} finally {
					r.recycle();
					d.recycle();
				}
			}
		}
	}
}
