/*
 * Shows one of several images chosen by intent extras. In QR mode it does two things at once: it
 * builds a QR code of the current device, vehicle, driver and location from the app's private
 * preferences, and it starts a BLE beacon whose ids come from the same preferences. The QR code is
 * made on a worker thread and posted to the UI thread. The beacon path may first ask the user to
 * enable Bluetooth and then retry from onActivityResult. The fields beaconTransmitter,
 * mBluetoothAdapter and enableRequested carry that state to onDestroy, which stops advertising and
 * may switch the adapter off.
 */
package com.telrenex.android;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;
import org.json.JSONObject;

public class showPic extends Activity {
    String TAG = "djd";
    String hint = "To pair with Inspector scan with Camera";
    Beacon beacon;
    BeaconParser beaconParser;
    BeaconTransmitter beaconTransmitter;
    /**
     * Set only while the adapter was found enabled; set to null again when it was off, so
     * onDestroy only disables an adapter that a later retry found enabled.
     */
    BluetoothAdapter mBluetoothAdapter=null;
    /**
     * Becomes true once this screen has launched the enable request, and never goes back to false.
     */
    boolean enableRequested = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showpic);
        // The extras are tested in this order and the first true one wins. With none of them set,
        // the choice falls to the SDK level check.
        if (getIntent().getBooleanExtra("com", false)) {
            findViewById(R.id.imageView3com2).setVisibility(View.VISIBLE);
        } else if (getIntent().getBooleanExtra("RS485", false)) {
            findViewById(R.id.imageView3rs485).setVisibility(View.VISIBLE);
        } else if (getIntent().getBooleanExtra("QR", false)) {
            ( (TextView) findViewById(R.id.hintQR) ).setText(hint);
            // Runs before the QR thread starts. Passing false allows it to launch the
            // enable-Bluetooth prompt.
            BLEtransmit(false);
            WindowManager manager = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
            Display disp = manager.getDefaultDisplay();
            int x = disp.getWidth(); int y = disp.getHeight();
            // The QR code is a square sized to fit the shorter side; for example, a 1080x1920
            // display gives a 1080x1080 code.
            int smallestDimension = x < y ? x : y;

            // Encoding and the per-pixel bitmap fill happen off the UI thread; the finished bitmap
            // is handed back through runOnUiThread.
            new Thread(new Runnable() {
                public void run() {
                    SharedPreferences settings = getApplicationContext().getSharedPreferences("Passio", 0); // 0 - for private mode
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    try {
                        JSONObject qrObj = new JSONObject();
                        // Missing preferences fall back to 0 or an empty string, so the JSON
                        // always holds all seven keys.
                        qrObj.put("deviceId", settings.getInt("deviceId", 0));
                        qrObj.put("userId", settings.getInt("userId", 0));
                        qrObj.put("busId", settings.getInt("currentVehicleId", 0));
                        qrObj.put("bus", settings.getString("currentVehicleName", ""));
                        qrObj.put("driverId", settings.getInt("currentDriverId", 0));
                        qrObj.put("driverName", settings.getString("currentDriverName", ""));
                        qrObj.put("location", settings.getString("currentLocationString", ""));
                        QRCodeWriter bMatrix = new QRCodeWriter();
                        BitMatrix bMatrix1 = bMatrix.encode(qrObj.toString(), BarcodeFormat.QR_CODE, smallestDimension, smallestDimension);
                        final Bitmap bmp = toBitmap(bMatrix1);

                        // Views may only be changed on the UI thread, so the image and hint are
                        // shown here.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                findViewById(R.id.imageView3gpio).setVisibility(View.VISIBLE);
                                ( (ImageView) findViewById(R.id.imageView3gpio) ).setImageBitmap(bmp);
                                findViewById(R.id.hintQR).setVisibility(View.VISIBLE);
                            }
                        });
                    } catch (Exception e) {
                        // Any failure while building the JSON or encoding is logged and toasted,
                        // and the image stays hidden.
                        Log.d(TAG, "" + e);
                        mytoast("Error generating QR code");
                    }
                }
            }).start();
        } else if (Build.VERSION.SDK_INT <= 10) {
            findViewById(R.id.imageView3gpio).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.imageView3gpio7106).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills one pixel per matrix cell, black where the cell is set and white otherwise. RGB_565
     * has no alpha. A 1080x1080 matrix means 1,166,400 setPixel calls.
     */
    public static Bitmap toBitmap(BitMatrix matrix) {
        int h = matrix.getHeight();
        int w = matrix.getWidth();
        Bitmap bmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                bmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bmap;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (beaconTransmitter != null && beaconTransmitter.isStarted()) {
            beaconTransmitter.stopAdvertising();
        }
        // Turns the device's adapter off when the screen closes only if this screen asked for it
        // to be switched on. An adapter that was already on is left alone.
        if (mBluetoothAdapter != null && enableRequested) {
            mBluetoothAdapter.disable();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 18 matches the request code used when launching the enable prompt. resultCode is not
        // checked, and true stops a second prompt from being launched.
        if (requestCode  == 18) {
            BLEtransmit(true);
        }
    }

    /**
     * Does nothing once a transmitter exists, so repeated calls cannot start a second beacon. On
     * API levels below 21 it only shows a toast.
     */
    void BLEtransmit(boolean fromEnableRequest) {
        if (beaconTransmitter == null) {
            if (Build.VERSION.SDK_INT >= 21) {
                BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = manager.getAdapter();
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                    int transmissionSupported = BeaconTransmitter.checkTransmissionSupported(getApplicationContext());
                    // Only a result of 0 goes on to advertise; any other value is shown in the
                    // toast.
                    if (transmissionSupported == 0) {
                        SharedPreferences settings = getApplicationContext().getSharedPreferences("Passio", 0);
                        // The id is a fixed hex prefix followed by deviceId in hex with no
                        // padding; for example, deviceId 255 appends "ff". The vehicle id 300
                        // gives the major value "12c".
                        String uuidS = "50617373696f" + Integer.toHexString(settings.getInt("deviceId", 0));
                        String majorS = Integer.toHexString(settings.getInt("currentVehicleId", 0));

                        beacon = new Beacon.Builder().setId1(uuidS).setId2(majorS).setBeaconTypeCode(1234).setTxPower(-59).setBluetoothName("Passio").build();
                        // The layout string is parsed by the beacon library and decides how the
                        // ids above are packed into the advertisement.
                        beaconParser = new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19");
                        beaconTransmitter = new BeaconTransmitter(getApplicationContext(), beaconParser);
                        beaconTransmitter.startAdvertising(beacon, new AdvertiseCallback() {
                            @Override
                            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                                super.onStartSuccess(settingsInEffect);
                                Log.i(TAG, "LE Advertise success.");
                            }

                            @Override
                            public void onStartFailure(int errorCode) {
                                // Turns the framework error code into its constant name for the
                                // log; the toast shows only the number.
                                String str;
                                if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
                                    str = "ADVERTISE_FAILED_FEATURE_UNSUPPORTED";
                                } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
                                    str = "ADVERTISE_FAILED_TOO_MANY_ADVERTISERS";
                                } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
                                    str = "ADVERTISE_FAILED_ALREADY_STARTED";
                                } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE) {
                                    str = "ADVERTISE_FAILED_DATA_TOO_LARGE";
                                } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR) {
                                    str = "ADVERTISE_FAILED_INTERNAL_ERROR";
                                } else {
                                    str = "unknown";
                                }
                                Log.e(TAG, "Advertising onStartFailure: " + errorCode + ", " + str);
                                mytoast("BLE transmit failure " + errorCode);
                                super.onStartFailure(errorCode);
                            }
                        });
                        // The hint is changed as soon as advertising is requested, before the
                        // success or failure callback arrives.
                        findViewById(R.id.hintQR).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.hintQR)).setText(hint + " or Bluetooth");
                        Log.i(TAG, "start advertising");
                    } else {
                        mytoast("BLE transmit not supported " + transmissionSupported);
                    }
                } else {
                    // Clearing the adapter here means onDestroy disables Bluetooth only if the
                    // retry from onActivityResult found it enabled and stored it again.
                    mBluetoothAdapter = null;
                    // On the retry after the prompt this is skipped, so a refusal does not bring
                    // the prompt back in a loop.
                    if (!fromEnableRequest) {
                        enableRequested = true;
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 18);
                    }
                }
            } else {
                mytoast("No BLE transmit, too old Android");
            }
        }
    }

    /**
     * Posts to the UI thread so the toast can be shown from the QR worker thread and from the
     * advertise callbacks.
     */
    void mytoast(final String s) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast t = Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT);
                t.show();
            }
        });
    }
}
