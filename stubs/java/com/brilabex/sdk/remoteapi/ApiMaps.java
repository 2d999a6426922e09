/*
 * Stand-in for the navigation SDK's com.brilabex.sdk.remoteapi.ApiMaps (not in this repository): map
 * calls on the service that Api is connected to, with the same reply convention as Api's static calls.
 */
package com.brilabex.sdk.remoteapi;

import android.os.Bundle;
import android.os.RemoteException;

import com.brilabex.sdk.remoteapi.exception.GeneralException;
import com.brilabex.sdk.remoteapi.model.Position;

public class ApiMaps {

	/**
	 * Shows the position on the navigation map.
	 * @param position longitude and latitude in degrees × 100000
	 * @param zoomLevel map zoom
	 * @param timeout timeout in seconds for the response
	 * @throws GeneralException when the service fails or answers with an exception
	 */
	public static void showCoordinatesOnMap(Position position, int zoomLevel, int timeout) throws GeneralException {
		Bundle b;
		try {
			b = Api.getInstance().getService().showCoordinatesOnMap(position.getLongitude(), position.getLatitude(), zoomLevel, timeout);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}
		if (b != null && b.containsKey("exception")) {
			throw new GeneralException(b);
		}
	}
}
