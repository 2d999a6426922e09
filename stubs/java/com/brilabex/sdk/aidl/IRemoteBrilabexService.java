/*
 * Stand-in for the navigation SDK's AIDL service interface com.brilabex.sdk.aidl.IRemoteBrilabexService
 * (the part that is not in this repository). Written by hand as a plain Binder interface with the calls
 * that com.brilabex.sdk.remoteapi.Api and ApiMaps make. Calls taking a timeout answer with a Bundle:
 * the result under "value", or an error text under "exception".
 */
package com.brilabex.sdk.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteBrilabexService extends IInterface {

	void soundMutex(boolean mute) throws RemoteException;

	void startNavi(boolean startOnBackground) throws RemoteException;

	void registerCallback(IRemoteServiceCallback cb) throws RemoteException;

	void unregisterCallback(IRemoteServiceCallback cb) throws RemoteException;

	boolean isAppRunning() throws RemoteException;

	Bundle isApplicationRunning(int timeout) throws RemoteException;

	Bundle endApplication(int timeout) throws RemoteException;

	Bundle isApplicationInForeground(int timeout) throws RemoteException;

	Bundle getUniqueDeviceId(int timeout) throws RemoteException;

	Bundle getMapVersion(String iso3, int timeout) throws RemoteException;

	Bundle getApplicationVersion(int timeout) throws RemoteException;

	/** Longitude and latitude in degrees × 100000. */
	Bundle showCoordinatesOnMap(int longitude, int latitude, int zoomLevel, int timeout) throws RemoteException;

	public static abstract class Stub extends Binder implements IRemoteBrilabexService {
		private static final String DESCRIPTOR = "com.brilabex.sdk.aidl.IRemoteBrilabexService";

		static final int TRANSACTION_soundMutex = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_startNavi = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_isAppRunning = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_isApplicationRunning = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_endApplication = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_isApplicationInForeground = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_getUniqueDeviceId = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_getMapVersion = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_getApplicationVersion = IBinder.FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_showCoordinatesOnMap = IBinder.FIRST_CALL_TRANSACTION + 11;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The object itself when it lives in this process, otherwise a proxy that sends each call
		 * through transact.
		 */
		public static IRemoteBrilabexService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IRemoteBrilabexService)
				return (IRemoteBrilabexService) iin;
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			if (code < TRANSACTION_soundMutex || code > TRANSACTION_showCoordinatesOnMap)
				return super.onTransact(code, data, reply, flags);

			data.enforceInterface(DESCRIPTOR);
			Bundle b = null;
			switch (code) {
			case TRANSACTION_soundMutex:
				soundMutex(data.readInt() != 0);
				reply.writeNoException();
				return true;
			case TRANSACTION_startNavi:
				startNavi(data.readInt() != 0);
				reply.writeNoException();
				return true;
			case TRANSACTION_registerCallback:
				registerCallback(IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			case TRANSACTION_unregisterCallback:
				unregisterCallback(IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			case TRANSACTION_isAppRunning: {
				boolean r = isAppRunning();
				reply.writeNoException();
				reply.writeInt(r ? 1 : 0);
				return true;
			}
			case TRANSACTION_isApplicationRunning:
				b = isApplicationRunning(data.readInt());
				break;
			case TRANSACTION_endApplication:
				b = endApplication(data.readInt());
				break;
			case TRANSACTION_isApplicationInForeground:
				b = isApplicationInForeground(data.readInt());
				break;
			case TRANSACTION_getUniqueDeviceId:
				b = getUniqueDeviceId(data.readInt());
				break;
			case TRANSACTION_getMapVersion: {
				String iso3 = data.readString();
				b = getMapVersion(iso3, data.readInt());
				break;
			}
			case TRANSACTION_getApplicationVersion:
				b = getApplicationVersion(data.readInt());
				break;
			case TRANSACTION_showCoordinatesOnMap: {
				int lon = data.readInt();
				int lat = data.readInt();
				int zoom = data.readInt();
				b = showCoordinatesOnMap(lon, lat, zoom, data.readInt());
				break;
			}
			}
			reply.writeNoException();
			if (b != null) {
				reply.writeInt(1);
				b.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			} else {
				reply.writeInt(0);
			}
			return true;
		}

		private static class Proxy implements IRemoteBrilabexService {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/** Sends one call; the reply is read from r by the caller before r is recycled. */
			private void call(int code, Parcel d, Parcel r) throws RemoteException {
				mRemote.transact(code, d, r, 0);
				r.readException();
			}

			private Bundle callForBundle(int code, Parcel d) throws RemoteException {
				Parcel r = Parcel.obtain();
				try {
					call(code, d, r);
					return r.readInt() != 0 ? Bundle.CREATOR.createFromParcel(r) : null;
				} finally {
					r.recycle();
					d.recycle();
				}
			}

			private void callVoid(int code, Parcel d) throws RemoteException {
				Parcel r = Parcel.obtain();
				try {
					call(code, d, r);
				} finally {
					r.recycle();
					d.recycle();
				}
			}

			private Parcel start() {
				Parcel d = Parcel.obtain();
				d.writeInterfaceToken(DESCRIPTOR);
				return d;
			}

			@Override
			public void soundMutex(boolean mute) throws RemoteException {
				Parcel d = start();
				d.writeInt(mute ? 1 : 0);
				callVoid(TRANSACTION_soundMutex, d);
			}

			@Override
			public void startNavi(boolean startOnBackground) throws RemoteException {
				Parcel d = start();
				d.writeInt(startOnBackground ? 1 : 0);
				callVoid(TRANSACTION_startNavi, d);
			}

			@Override
			public void registerCallback(IRemoteServiceCallback cb) throws RemoteException {
				Parcel d = start();
				d.writeStrongBinder(cb != null ? cb.asBinder() : null);
				callVoid(TRANSACTION_registerCallback, d);
			}

			@Override
			public void unregisterCallback(IRemoteServiceCallback cb) throws RemoteException {
				Parcel d = start();
				d.writeStrongBinder(cb != null ? cb.asBinder() : null);
				callVoid(TRANSACTION_unregisterCallback, d);
			}

			@Override
			public boolean isAppRunning() throws RemoteException {
				Parcel d = start();
				Parcel r = Parcel.obtain();
				try {
					call(TRANSACTION_isAppRunning, d, r);
					return r.readInt() != 0;
				} finally {
					r.recycle();
					d.recycle();
				}
			}

			@Override
			public Bundle isApplicationRunning(int timeout) throws RemoteException {
				Parcel d = start();
				d.writeInt(timeout);
				return callForBundle(TRANSACTION_isApplicationRunning, d);
			}

			@Override
			public Bundle endApplication(int timeout) throws RemoteException {
				Parcel d = start();
				d.writeInt(timeout);
				return callForBundle(TRANSACTION_endApplication, d);
			}

			@Override
			public Bundle isApplicationInForeground(int timeout) throws RemoteException {
				Parcel d = start();
				d.writeInt(timeout);
				return callForBundle(TRANSACTION_isApplicationInForeground, d);
			}

			@Override
			public Bundle getUniqueDeviceId(int timeout) throws RemoteException {
				Parcel d = start();
				d.writeInt(timeout);
				return callForBundle(TRANSACTION_getUniqueDeviceId, d);
			}

			@Override
			public Bundle getMapVersion(String iso3, int timeout) throws RemoteException {
				Parcel d = start();
				d.writeString(iso3);
				d.writeInt(timeout);
				return callForBundle(TRANSACTION_getMapVersion, d);
			}

			@Override
			public Bundle getApplicationVersion(int timeout) throws RemoteException {
				Parcel d = start();
				d.writeInt(timeout);
				return callForBundle(TRANSACTION_getApplicationVersion, d);
			}

			@Override
			public Bundle showCoordinatesOnMap(int longitude, int latitude, int zoomLevel, int timeout) throws RemoteException {
				Parcel d = start();
				d.writeInt(longitude);
				d.writeInt(latitude);
				d.writeInt(zoomLevel);
				d.writeInt(timeout);
				return callForBundle(TRANSACTION_showCoordinatesOnMap, d);
			}
		}
	}
}
