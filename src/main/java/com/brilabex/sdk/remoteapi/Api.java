package com.brilabex.sdk.remoteapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.brilabex.sdk.aidl.IRemoteServiceCallback;
import com.brilabex.sdk.aidl.IRemoteBrilabexService;
import com.brilabex.sdk.remoteapi.exception.GeneralException;
import com.brilabex.sdk.remoteapi.model.ApiVersion;
import com.brilabex.sdk.remoteapi.model.NaviVersion;

/*
REMOTE API service for external application started with SDK
*/
public class Api {
    /**
     * Both names resolve to the same service class, so either one selects the same component.
     */
    public static final String CLASS_AURA = "com.brilabex.aura.BrilabexService";
    public static final String CLASS_TRUCK = "com.brilabex.aura.BrilabexService";
    public static final String CLASS_DRIVE = "com.brilabex.drive.BrilabexService";

    private static final String INTENT_ACTION_BIND_BRILABEX = "com.brilabex.intent.action.BIND_REMOTE";
    private static final String SDK_VERSION = "4.2.3";

    public static final String INTENT_ACTION_MINIMIZE_REMOTE = "com.brilabex.intent.action.minimize_remote";

    private static final String LOG_TAG = Api.class.getCanonicalName();

    /**
     * Shared instance behind getInstance(). It is read and written only under sLock.
     */
    private static Api sInstance;
    private static final Object sLock = new Object();

    private static String mBuildSdkNum = "BA-1489";
    
    private final Context mCtx;
    private final Intent mBindIntent;
    
    private ApiCallback mCallback;
    
    private OnSoundListener mSoundListener;
    private OnTtsListener mTtsListener;

    private IRemoteBrilabexService mService = null;
    private boolean mDisconnected = true;
    
    /**
     * Each call builds a new instance and replaces the shared one. It does not connect, so
     * connect() is still needed afterwards.
     */
    public static Api init(Context ctx, String packageName, String path, ApiCallback callback) {
        synchronized (sLock) {
            sInstance = new Api(ctx, packageName, path, callback);
            return sInstance;
        }
    }
    
    public static Api getInstance() {
        synchronized (sLock) {
            if(sInstance == null) {
                throw new IllegalStateException("Api class was not instanciated, call init(..) first");
            }
            
            return sInstance;
        }
    }   

    /**
     * mService is null before onServiceConnected and again after an unexpected disconnect. Every
     * remote call therefore fails here with a clear message instead of a NullPointerException.
     */
    IRemoteBrilabexService getService() {
        if (mService == null) {
            throw new IllegalStateException("You are not connected to service, call connect() first.");            
        } else {
            return mService;
        }
    }
    
    private Api(Context ctx, String packageName, String path, ApiCallback callback) {
        mCtx = ctx;
        mBindIntent = new Intent(INTENT_ACTION_BIND_BRILABEX);
        // The action plus an explicit class name targets only the given package and component.
        mBindIntent.setClassName(packageName, path);
        mCallback = callback;
    }
    
    
    /**
     * Set service on mute or off mute.
     * @param mute if true mute the service, if false switch on the service
     * @throws RemoteException
     */
    public void setSoundMutex(boolean mute) throws RemoteException {            
        // Calls go through getInstance(), so they act on the most recently initialised instance,
        // which is not necessarily this one. getService() throws rather than returning null.
        if (getInstance().getService() != null) {
            getInstance().getService().soundMutex(mute);
        }
    }
    
    /**
     * Set listener on receiving sound mutex changes
     * @param listener listener
     */
    public void setOnSoundListener(OnSoundListener listener) {
        this.mSoundListener = listener;
    }
    
    /**
     * Set listener on receiving playing text to speech by the IBrilabexService
     * @param listener listener
     */
    public void setOnTtsListener(OnTtsListener listener) {
        this.mTtsListener = listener;
    }
    
    
    /**
     * Connect to Brilabex service
     */
    public void connect() {
        // Binding is asynchronous, so the service is usable only after onServiceConnected sets
        // mService. BIND_AUTO_CREATE starts the service if it is not running.
        mCtx.bindService(mBindIntent, mConnection, Context.BIND_AUTO_CREATE);
        mDisconnected = false;
    }
    
    /**
     * Disconnect from Brilabex service
     */
    public void disconnect() {
        // The flag keeps unbindService from running twice for one binding. Nothing is unbound
        // before connect() has been called.
        if (!mDisconnected) {
            mCtx.unbindService(mConnection);
            mDisconnected = true;
        }
    }
    
    /**
     * Show application
     * @throws RemoteException 
     */
    public void show(boolean startOnBackground) throws RemoteException {
        getInstance().getService().startNavi(startOnBackground);
    }
    
    public void bringApplicationToBackground() {
        Intent i = new Intent();
        i.setAction(INTENT_ACTION_MINIMIZE_REMOTE);
        // Sent without a target package, so any receiver registered for this action gets it.
        mCtx.sendBroadcast(i);
    }

    /**
     * Register a callback that receive information about a sound mutex status and text to speech sounds
     * @throws RemoteException 
     */
    public void registerCallback() throws RemoteException {
        getInstance().getService().registerCallback(mRemoteCallback);
    }
    
    /**
     * Unregister registered callback
     * @throws RemoteException 
     */
    public void unregisterCallback() throws RemoteException {
        getInstance().getService().unregisterCallback(mRemoteCallback);
    }
    
    /**
     * Check if BRILABEX service has started
     * @return true if BRILABEX service is running, false otherwise
     * @throws RemoteException
     */
    public boolean isAppRunning() throws RemoteException {
        return getInstance().getService().isAppRunning();
    }
    
    /**
     * Check if BRILABEX service has started (synchronously)
     * @param timeout timeout in second to wait for response
     * @return true if BRILABEX service is running, false otherwise
     * @throws GeneralException 
     */
    public static boolean isApplicationRunning(int timeout) throws GeneralException {
        // Reply convention: an "exception" key means failure and becomes a GeneralException.
        // Otherwise the result is under "value", and getBoolean gives false when it is absent.
        Bundle b = new Bundle();
        try {
            b = getInstance().getService().isApplicationRunning(timeout);
        } catch (RemoteException e) {
            throw new GeneralException(e);
        }
        if (b.containsKey("exception")) {
            throw new GeneralException(b);
        } else {
            return b.getBoolean("value");
        }
    }
    
    /**
     * Ends the Brilabex application
     * @throws GeneralException 
     */
    public static void endApplication(int timeout) throws GeneralException {
        Bundle b = new Bundle();
        try {
            b = getInstance().getService().endApplication(timeout);
        } catch (RemoteException e) {
            throw new GeneralException(e);
        }
        
        if (b.containsKey("exception")) {
            throw new GeneralException(b);
        }
    }
    
    /**
     * Check if BRILABEX service is in foreground
     * @param timeout timeout in seconds for the response
     * @return true BRILABEX service is running in foreground, false otherwise
     * @throws GeneralException 
     */
    public static boolean isApplicationInForeground(int timeout) throws GeneralException {
        Bundle b = new Bundle();
        try {
            b = getInstance().getService().isApplicationInForeground(timeout);
        } catch (RemoteException e) {
            throw new GeneralException(e);
        }
        if (b.containsKey("exception")) {
            throw new GeneralException(b);
        } else {
            return b.getBoolean("value");
        }
    }
    
    /**
     * Stop Brilabex service
     */
    public void stopBrilabexService() {
        // A service that is still bound is not ended by this. disconnect() is needed too.
        mCtx.stopService(mBindIntent);
    }
    
    /**
     * Returns unique device ID for Brilabex service which bound to API
     * @param timeout Timeout in seconds for the response
     * @return Returns string with unique device ID or throws exception 
     * @throws GeneralException 
     */
    public static String getUniqueDeviceId(int timeout) throws GeneralException {
        Bundle b = new Bundle();
        try {
            b = getInstance().getService().getUniqueDeviceId(timeout);
        } catch (RemoteException e) {
            throw new GeneralException(e);
        }
        
        if (b.containsKey("exception")) {
            throw new GeneralException(b);
        } else {
            return b.getString("value");
        }
    }
    
    /**
     * Returns Brilabex Map version
     * @param ISO3 Three letter state ISO code e.g. "CAN" for Canada, "CZE" for Czech or "GBR" for Great Britain, etc.
     * @param timeout Timeout in seconds for the response
     * @return Map version
     * @throws GeneralException Exception
     */
    public static String getMapVersion(String ISO3, int timeout) throws GeneralException {
        Bundle b = new Bundle();
        try {
            b = getInstance().getService().getMapVersion(ISO3, timeout);
        } catch (RemoteException e) {
            throw new GeneralException(e);
        }
        if (b.containsKey("exception")) {
            throw new GeneralException(b);
        } else {
            return b.getString("value");
        }
    }
    
    public static NaviVersion getApplicationVersion(int timeout) throws GeneralException {
        Bundle b = new Bundle();
        try {
            b = getInstance().getService().getApplicationVersion(timeout);
        } catch (RemoteException e) {
            throw new GeneralException(e);
        }
        if (b.containsKey("exception")) {
            throw new GeneralException(b);
        } else {
            // The array must hold at least two entries. A null or shorter array throws here.
            String[] arr = b.getStringArray("value");
            return new NaviVersion(arr[0], arr[1]);
        }
    }    
    
    public static ApiVersion getSdkVersion() {
        // Built from constants only, so it works without init or connect.
        return new ApiVersion(mBuildSdkNum, SDK_VERSION);
    }
    
    /************************* LISTENERS - CALLBACKS ***************************************/
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(LOG_TAG, "The service is now connected!");
            mService = IRemoteBrilabexService.Stub.asInterface(service); 
              
            // The callback fires only when the binder produced a proxy.
            if (mService != null && mCallback != null) {
                mCallback.onServiceConnected();                
            }
            // Reset so a later disconnect() unbinds this new binding.
            mDisconnected = false;
        }
 
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(LOG_TAG, "The connection to the service got disconnected unexpectedly!");
            // The callback runs while mService still holds the old proxy. The binding stays
            // registered and mDisconnected is left unchanged, so the system may reconnect it.
            if (mCallback != null) {
                mCallback.onServiceDisconnected();                
            }
            mService = null;
        }
    };
    
    /**
     * Incoming calls arrive on binder threads, not the main thread. Each listener is optional and
     * null-checked, so the callback can be registered before any listener is set.
     */
    private IRemoteServiceCallback mRemoteCallback = new IRemoteServiceCallback.Stub() {

        @Override
        public void sendEvent(int eventCode, String data) throws RemoteException {
            if (mCallback != null) {
                mCallback.onEvent(eventCode, data);
            }
        }

        @Override
        public void soundMutex(boolean mute) throws RemoteException {
            if (mSoundListener != null) {
                mSoundListener.onSound(mute);
            }
        }

        @Override
        public void ttsData(String ttsData) throws RemoteException {
            if (mTtsListener != null) {
                mTtsListener.onTts(ttsData);
            }
        }
        
    };
}
