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

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The object itself: the service lives in this process. */
		public static IRemoteBrilabexService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			return (IRemoteBrilabexService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
