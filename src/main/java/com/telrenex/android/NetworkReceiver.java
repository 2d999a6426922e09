/*
 * Turns each connectivity broadcast into a "PassioServiceIsOnline" broadcast whose "isOnline"
 * extra is true only when the active network is connected or connecting.
 */
package com.telrenex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;

public class NetworkReceiver extends BroadcastReceiver {
    public static final String TAG = "djd";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            Intent xIntent = new Intent("PassioServiceIsOnline");
            
            if (networkInfo != null) {
            	// Any other state, such as DISCONNECTED or SUSPENDED, reports offline. The
            	// incoming intent variable is replaced with a fresh message of the same action.
            	if (networkInfo.getDetailedState() != DetailedState.CONNECTED && networkInfo.getDetailedState() != DetailedState.CONNECTING) {
	            	 intent = new Intent("PassioServiceIsOnline");
	                 intent.putExtra("isOnline", false);
		            context.sendBroadcast(intent);
            	} else {
            		xIntent.putExtra("isOnline", true);
                    context.sendBroadcast(xIntent);
            	}
            } else {
        		// Having no active network at all also reports offline.
        		xIntent.putExtra("isOnline", false);
                context.sendBroadcast(xIntent);
            }   
    }
}
