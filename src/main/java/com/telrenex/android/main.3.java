package com.telrenex.android;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.overlays.MapEventsOverlay;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class main extends Activity implements View.OnLongClickListener, View.OnClickListener,
        OnLocationDetectectionListener, AudioManager.OnAudioFocusChangeListener, View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

    TextView tvMapnik, tvMapDistance;
    public static AudioManager audioManager;
    private static IMapController mMapController;
    String audiopath;
    SharedPreferences prefs;
    SharedPreferences prefs_default;
    public static SQLiteDatabase db;
    int SDK;
    airplane airplane;
    long timeshift = 0;

    // параметры экрана устройства
    int dispWidth, dispHeight;
    float density;
    SoundPool soundPool;

    RelativeLayout.LayoutParams indicatorParams0, indicatorParams1, typegroupParams0, typegroupParams1;
    RelativeLayout.LayoutParams jumpSwitchStopButtonsPanelRLP0, jumpSwitchStopButtonsPanelRLP1;

    TextView alertAttachPhotoTextView;
    TextView alertAttachVoiceTextView;
    RelativeLayout alertBigLayout;
    LinearLayout alertBigScrollview;
    Button alertButtonCancel;
    Button alertButtonCase0;
    Button alertButtonCase1;
    Button alertButtonSend;
    ScrollView alertScrollView;
    ImageView batteryLowImage;
    int[] briValues;
    ImageButton brightnessButton;
    RelativeLayout busBunchingView;
    Button buttonAlert;
    RelativeLayout buttonAlertRL;
    Button buttonCacheMap;
    LinearLayout buttonCenterCoverLL;
    LinearLayout buttonDownCoverLL;
    Button buttonGroup;
    Button buttonGroupAmountMinus;
    Button buttonGroupAmountPlus;
    Button buttonIndicatorArrowIn;
    ToggleButton buttonLocateme;
    Button buttonLogin;
    ToggleButton buttonMapCircles;
    ToggleButton buttonMapOnline;
    ToggleButton buttonMapRoute;
    ToggleButton buttonMapVirtual;
    Button buttonMinusOff;
    Button buttonMinusOn;
    Button buttonOff;
    Button buttonOn;
    Button buttonPickmeups;
    RelativeLayout buttonStopCurrent;
    TextView buttonStopCurrentHint;
    TextView buttonStopCurrentTime;
    RelativeLayout buttonStopNext;
    RelativeLayout buttonStopNext2;
    TextView buttonStopNext2Hint;
    TextView buttonStopNext2Time;
    TextView buttonStopNextHint;
    TextView buttonStopNextTime;
    RelativeLayout buttonStopPrev;
    TextView buttonStopPrevHint;
    TextView buttonStopPrevTime;
    Button buttonStops;
    Button buttonTypeCancel;
    Button buttonTypes;
    LinearLayout buttonUpCoverLL;
    ToggleButton buttonVolume;
    ImageButton camToggleButton;
    TextView clockLablel;
    TextView clockLablelAM;
    RelativeLayout clockLayout;
    LinearLayout clockOnTimeLayout;
    TextView currentDriverLabel;
    TextView currentRouteLabel;
    LinearLayout dimmer;
    RelativeLayout dimmerFull;
    ToggleButton dotAPC1;
    ToggleButton dotAPC2;
    ToggleButton dotAPC3;
    ToggleButton dotGPS;
    ToggleButton dotLED;
    ToggleButton dotSPK;
    ToggleButton dotWS;
    ToggleButton dotWeb;
    RelativeLayout etaBigLayout;
    Button etaButtonCancel;
    Button etaButtonOk;
    LinearLayout etaScrollView;
    Typeface font;
    RelativeLayout groupBigLayout;
    RelativeLayout indicatorBigLayout;
    RelativeLayout indicatorNewRL;
    LinearLayout indicatorNewVerticalMain;
    LinearLayout jumpSwitchStopButtonsPanel;
    LinearLayout leftDotsLayout;
    TextView logTextView;
    ImageButton mapToggleButton;
    RelativeLayout newControllerDimCoverLL;
    LinearLayout newControllerOOSLL;
    Button newControllerOOSbuttonClose;
    ImageButton newControllerOOSbuttonDriver;
    ImageButton newControllerOOSbuttonRoute;
    Button newControllerOOSbuttonSettings;
    ToggleButton newControllerOOSbuttonStartstop;
    TextView newControllerOOStextDriver;
    TextView newControllerOOStextRoute;
    LinearLayout newMsgLL;
    RelativeLayout pickmeupBigLayout;
    Button pickmeupButtonOk;
    PowerManager pm;
    BroadcastReceiver prefChangedBR;
    BroadcastReceiver receiverMainStop;
    LinearLayout stopRequestLL;
    TextView textViewGroupAmount;
    TextView textViewOncoverDown;
    TextView textViewOncoverUp;
    TextView textViewTotalOff;
    TextView textViewTotalOn;
    TextView tvAPCoff;
    TextView tvAPCon;
    RelativeLayout typeBigLayout;
    RelativeLayout typeBigLayoutScroll;
    LinearLayout upsideMenu;
    RelativeLayout volumeBigLayout;

    // saves the JPEG shot to storage and sends it as a rear camera incident
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.d("djd", "camera onPictureTaken - jpeg, data.length=" + (data != null ? data.length : "null"));
            if (data == null || data.length < 10) {
                Log.d("djd", "Camera error. Empty shot, data.length=" + (data != null ? data.length : "null"));
                mytoast("Camera error. Empty shot");
            } else {
                try {
                    SimpleDateFormat _sdfWatchTimePhoto = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS", Locale.getDefault());
                    String fileName = "passiophoto" + _sdfWatchTimePhoto.format(new Date(System.currentTimeMillis() + timeshift)) + ".jpg";
                    String dir;
                    if (Environment.getExternalStorageDirectory().isDirectory() && Environment.getExternalStorageDirectory().canWrite()) {
                        dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                    } else {
                        dir = getFileStreamPath("").getAbsolutePath() + "/";
                    }
                    FileOutputStream outStream = new FileOutputStream(dir + fileName);
                    outStream.write(data);
                    outStream.flush();
                    outStream.close();
                    Log.d("djd", "onPictureTaken - wrote bytes: " + data.length + " to " + dir + fileName);
                    postIncidentLogProc(-1, "rearcam", fileName, dir + fileName, "fileName");
                    getApplicationContext().startService(new Intent(main.this, sendService.class).putExtra("fastUpdateDeviceStatus", true));
                    mytoast("Media uploading...");
                } catch (Exception e) {
                    Log.e("djd", "camera err " + e.toString());
                    mytoast("Camera error. Can not shot");
                }
                camera.startPreview();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        SDK = android.os.Build.VERSION.SDK_INT;
        Log.d(TAG, "main onCreate, SDK=" + SDK + ", DEBUG mode false");
        airplane = new airplane(this);
        createdSince = System.currentTimeMillis();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                String stacktrace = "";
                Writer result = new StringWriter();
                PrintWriter printWriter = new PrintWriter(result);
                e.printStackTrace(printWriter);
                stacktrace = "main: " + result.toString();

                if (stacktrace.contains("CastException")) {
                    Log.e(TAG, "CastException in preferences? " + stacktrace);

                    prefs.edit().putBoolean("CastException", true).commit();
                    Log.d(TAG, "flag CastException saved.");
                    stacktrace = "fixed! " + stacktrace;

                } else if (stacktrace.contains("no such table")) {
                    Log.e(TAG, "no such table!" + stacktrace);

                    prefs.edit().putInt("dbversion", -1).commit();
                    Log.d(TAG, "flag no such table saved.");
                    stacktrace = "dropped! " + stacktrace;

                } else {
                    Log.e(TAG, "exception: " + stacktrace);
                }

                Intent catchservice = new Intent(getApplicationContext(), checkService.class);
                catchservice.putExtra("postlog", stacktrace);
                startService(catchservice);

                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "PT urgently finish");

                finish();
            }
        }, new IntentFilter("PassioUrgentStop"));

        font = Typeface.createFromAsset(getAssets(), "FontAwesome.otf");
        if (SDK > 10) {
            fontCenturyGothic = Typeface.createFromAsset(getAssets(), "century_gothic.ttf");
            briValues = new int[]{10, 50, 255, 10, 50, 255};
        } else {
            briValues = new int[]{10, 255, 3, 10, 255};
        }

        prefs = this.getApplicationContext().getSharedPreferences("Passio", MODE_PRIVATE);
        prefs_default = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        nonInteractiveMode = prefs_default.getBoolean("nonInteractiveMode", false);
        if (prefs_default.getBoolean("fullscreen", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        trafficMeter(true, false);
        fromBoot = getIntent().getBooleanExtra("boot", false) || prefs.getBoolean("fromBoot", false);
        if (fromBoot) {
            Log.d(TAG, "main started, fromBoot=" + fromBoot);
            prefs.edit().putBoolean("fromBoot", false).apply();
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.main);
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);


        boolean isSDPresent = Environment.getExternalStorageDirectory().isDirectory() && Environment.getExternalStorageDirectory().canWrite();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (isSDPresent) {
            audiopath = Environment.getExternalStorageDirectory() + "/";
        } else {
            audiopath = getFileStreamPath("").getAbsolutePath();
        }
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

                if (sampleId != beepSoundId1 && sampleId != beepSoundIdStopRequest
                        && sampleId != beepSoundIdStopRequest2)
                    soundPool.play(sampleId, volumePan <= 0 ? 1 : 0, volumePan >= 0 ? 1f : 0, 1, 0, 1f);
            }
        });



        showMap = prefs_default.getBoolean("showMap", false);
        if (!connect2db()) {
            postDeviceStatLog("main, onCreate quit cuz bad db");
            startActivity(new Intent(getApplicationContext(), login.class));
            finish();
        } else {


            wait4fisrtCount = prefs_default.getBoolean("autoStopWait", true) && !prefs_default.getBoolean("ledController", false);

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            dispWidth = metrics.widthPixels;
            dispHeight = metrics.heightPixels;
            density = metrics.scaledDensity;

            smallScreen = dispWidth <= 480 || dispHeight <= 320;

            String nameImg = "img";
            File path = null;
            if (isSDPresent) {
                path = new File(Environment.getExternalStorageDirectory() + "/passiocache/" + nameImg);
            } else {
                path = getFileStreamPath("" + nameImg);

            }

            filenameImg = path.getAbsolutePath();

            receiverMainStop = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "main urgenttly does PassioSinglesStop");
                    finish();
                }
            };
            registerReceiver(receiverMainStop, new IntentFilter("PassioSinglesStop"));

            if (showMap) {
                mMapView = new MapView(this, null);

                ((LinearLayout) findViewById(R.id.mapviewLL)).addView(mMapView);
                ((LinearLayout) findViewById(R.id.mapviewLL)).setVisibility(View.VISIBLE);
                mMapView.setMultiTouchControls(true);
                mMapView.setUseDataConnection(false);
                mMapView.setClickable(true);
                mMapView.setBuiltInZoomControls(true);
                mMapView.setDrawingCacheEnabled(true);

                mMapView.setMinZoomLevel(10);
                mMapView.setMaxZoomLevel(17);

                mMapView.setMapListener(new DelayedMapListener(new MapListener() {
                    @Override
                    public boolean onZoom(final ZoomEvent e) {

                        tvMapnik.setText("Zoom: " + (int) (100 * (e.getZoomLevel() - mMapView.getMinZoomLevel())
                                / (mMapView.getMaxZoomLevel() - mMapView.getMinZoomLevel())) + "%" // scaled zlvl 0-100%
                        );

                        redrawNodemarkersOnZoom();

                        return false;
                    }

                    @Override
                    public boolean onScroll(final ScrollEvent e) {

                        return false;
                    }

                }, 100));

                MapEventsReceiver mapEventsReceiver = new MapEventsReceiver() {
                    @Override
                    public boolean singleTapConfirmedHelper(GeoPoint p) {
                        if (infoWindow != null && infoWindow.isOpen())
                            infoWindow.close();
                        if (infoWindowPickmeup != null && infoWindowPickmeup.isOpen())
                            infoWindowPickmeup.close();
                        return false;
                    }

                    @Override
                    public boolean longPressHelper(GeoPoint p) {

                        if (prefs_default.getBoolean("showAlert", true) || prefs_default.getBoolean("mapVurtualRoute", false)) {
                            IncidentLocation = new Location("");
                            IncidentLocation.setLatitude(p.getLatitude());
                            IncidentLocation.setLongitude(p.getLongitude());
                            setLocationMarkerOnMap();
                        }
                        return true;

                    }
                };

                MapEventsOverlay mOverlay = new MapEventsOverlay(this, mapEventsReceiver);
                mMapView.getOverlays().add(0, mOverlay);

                infoWindow = new MyInfoWindow(R.layout.bonuspack_bubble, mMapView, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = -1;
                        try {
                            if (v.getTag() != null) {
                                id = (Integer) v.getTag();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        animateMeBaloon(v);
                        String q1 = "select * from routeStops where routeId=" + currentRouteId + " and annStop<>1 and yard<>1 and ledOnly<>1 and stopId=" + id + " order by position limit 1";
                        Cursor c1 = db.rawQuery(q1, null);

                        if (c1.getCount() > 0 && c1 != null && c1.moveToFirst()) {
                            int pos = c1.getInt(c1.getColumnIndex("position"));
                            int sid = c1.getInt(c1.getColumnIndex("stopId"));
                            c1.close();
                            if (pos < prefs.getInt("currentStopPosition", -1)) {
                                prevPosition = pos;
                                prevStopid = sid;
                                jumpToStop(-1, true, false);
                            } else {
                                nextPosition = pos;
                                nextStopid = sid;
                                jumpToStop(1, true, false);
                            }
                        } else c1.close();
                    }
                });
                infoWindowPickmeup = new MyInfoWindowPickmeup(R.layout.bonuspack_bubble_navigation, mMapView, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "infoWindowPickmeup buttonclick ");
                    }
                });

                mMapController = (IMapController) (mMapView.getController());
                GeoPoint geoPecs = new GeoPoint(55.8225679, 37.600437);
                mMapController.setCenter(geoPecs);
                mMapController.setZoom(15);

                mMapView.setVisibility(View.INVISIBLE);
                mMapView.setTileSource(TileSourceFactory.MAPNIK);

            } else {
                mMapView = null;
            }

            registerReceiver(this.BatteryInfo, new IntentFilter("android.intent.action.BATTERY_CHANGEDpassio"));
            registerReceiver(this.BatteryInfo, new IntentFilter("android.intent.action.BATTERY_CHANGED"));

            prefChangedBR = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    if (inited) {

                        if (intent.getBooleanExtra("serviceActionOOS", false)) {
                            boolean OOS_ = intent.getIntExtra("incident", 0) == -1 ? true : false;
                            if (OOS_) {
                                OOS = OOS_;
                                if (nonInteractiveMode)
                                    nonInteractiveDebugLog("OOS received");
                                consolidatePassLog();
                                recalcPaxLoadBase(0, "{`OOS`:1}");
                                getApplicationContext().startService(new Intent(main.this, sendService.class).putExtra("fast", true));
                            } else if (GoInServiceAt1stop && isOutdatedByCalendar(currentRouteId, 0, false)) {
                                if (nonInteractiveMode)
                                    nonInteractiveDebugLog("InService received but route is not active, stay OOS");
                                prefs.edit().putBoolean("outOfService", true).apply();
                            } else {
                                OOS = OOS_;
                                if (nonInteractiveMode)
                                    nonInteractiveDebugLog("InService received and route is active, or not GoInServiceAt1stop (" + GoInServiceAt1stop + "), or ignoreCalendars (" + prefs_default.getBoolean("ignoreCalendars", false) + ")");
                            }
                            if (!OOS) db.execSQL("delete from locations");
                            onCount = 0;
                            offCount = 0;
                            onTotalCount = 0;
                            offTotalCount = 0;
                            paxLoad = 0;
                            APCreset(true, false);
                            if (!intent.getBooleanExtra("fromServer", false) && !intent.getBooleanExtra("andRefreshUI", false)) {
                                return;
                            }
                        }

                        if (intent.getBooleanExtra("fromServer", false))
                            mytoast("New user data received");
                        // refreshUI


                        prefs = main.this.getApplicationContext().getSharedPreferences("Passio", MODE_PRIVATE);
                        prefs_default = PreferenceManager.getDefaultSharedPreferences(main.this.getApplicationContext());

                        setTypeVolumePopups();
                        onResumeUpdateUI();
                        removeMapMarkers();
                        if (leftDotsLayout.getVisibility() != View.VISIBLE)
                            locateMe();
                    }

                }
            };

            IntentFilter intentFilterOpc = new IntentFilter("PassioServicePrefChanged");
            registerReceiver(prefChangedBR, intentFilterOpc);

            LayoutInflater inflater = LayoutInflater.from(this);
            newControllerDimCoverLL = (RelativeLayout) inflater.inflate(R.layout.new_flow_controller, null);
            LayoutParams paramsNewVerticalMain = new RelativeLayout.LayoutParams(-1, -1); // Layout parameters for the view
            newControllerDimCoverLL.setLayoutParams(paramsNewVerticalMain); // Set the parameters for layout

            ((RelativeLayout) findViewById(R.id.newControllerDimCoverLL0)).addView(newControllerDimCoverLL);

            buttonVolume = (ToggleButton) findViewById(R.id.buttonVolume);
            buttonAlert = (Button) findViewById(R.id.buttonAlert);

            newMsgLL = (LinearLayout) findViewById(R.id.newMsgLL);
            buttonAlertRL = (RelativeLayout) findViewById(R.id.buttonAlertRL);
            buttonGroup = (Button) findViewById(R.id.buttonGroup);

            buttonTypes = (Button) findViewById(R.id.buttonTypes);
            buttonStops = (Button) findViewById(R.id.buttonStops);
            buttonPickmeups = (Button) findViewById(R.id.buttonPickmeups);

            buttonGroupAmountMinus = (Button) findViewById(R.id.buttonGroupAmountMinus);
            buttonGroupAmountPlus = (Button) findViewById(R.id.buttonGroupAmountPlus);
            buttonGroupAmountMinus.setTypeface(font);
            buttonGroupAmountPlus.setTypeface(font);
            ((TextView) findViewById(R.id.textView10)).setTypeface(font);
            textViewGroupAmount = (TextView) findViewById(R.id.textViewGroupAmount);


            newControllerOOSbuttonSettings = (Button) findViewById(R.id.newControllerOOSbuttonSettings);
            newControllerOOSbuttonClose = (Button) findViewById(R.id.newControllerOOSbuttonClose);
            newControllerOOSbuttonStartstop = (ToggleButton) findViewById(R.id.newControllerOOSbuttonStartstop);
            newControllerOOSbuttonStartstop.setOnCheckedChangeListener(main.this);

            newControllerOOSbuttonDriver = (ImageButton) findViewById(R.id.newControllerOOSbuttonDriver);
            newControllerOOSbuttonRoute = (ImageButton) findViewById(R.id.newControllerOOSbuttonRoute);


            buttonOn = (Button) findViewById(R.id.buttonOn);
            buttonOff = (Button) findViewById(R.id.buttonOff);
            buttonMinusOn = (Button) findViewById(R.id.buttonMinusOn);
            buttonMinusOff = (Button) findViewById(R.id.buttonMinusOff);
            textViewOncoverUp = (TextView) findViewById(R.id.textViewOncoverUp);
            buttonUpCoverLL = (LinearLayout) findViewById(R.id.buttonUpCoverLL);
            textViewOncoverDown = (TextView) findViewById(R.id.textViewOncoverDown);
            buttonDownCoverLL = (LinearLayout) findViewById(R.id.buttonDownCoverLL);
            buttonCenterCoverLL = (LinearLayout) findViewById(R.id.buttonCenterCoverLL);
            newControllerOOSLL = (LinearLayout) findViewById(R.id.newControllerOOSLL);
            buttonLogin = (Button) findViewById(R.id.buttonLogin);

            buttonStopPrev = (RelativeLayout) findViewById(R.id.buttonStopPrev);
            buttonStopCurrent = (RelativeLayout) findViewById(R.id.buttonStopCurrent);
            buttonStopNext = (RelativeLayout) findViewById(R.id.buttonStopNext);
            buttonStopNext2 = (RelativeLayout) findViewById(R.id.buttonStopNext2);


            buttonStopPrevTime = (TextView) findViewById(R.id.buttonStopPrevTime);
            buttonStopCurrentTime = (TextView) findViewById(R.id.buttonStopCurrentTime);
            buttonStopNextTime = (TextView) findViewById(R.id.buttonStopNextTime);
            ((TextView) findViewById(R.id.buttonStopNextLoop)).setTypeface(font);
            buttonStopNext2Time = (TextView) findViewById(R.id.buttonStopNext2Time);
            ((TextView) findViewById(R.id.buttonStopNextLoop2)).setTypeface(font);
            buttonStopPrevHint = (TextView) findViewById(R.id.buttonStopPrevHint);
            buttonStopCurrentHint = (TextView) findViewById(R.id.buttonStopCurrentHint);
            buttonStopNextHint = (TextView) findViewById(R.id.buttonStopNextHint);
            buttonStopNext2Hint = (TextView) findViewById(R.id.buttonStopNext2Hint);
            stopRequestLL = (LinearLayout) findViewById(R.id.stopRequestLL);
            stopRequestLL.setTag(0);

            tvAPCon = (TextView) findViewById(R.id.textViewAPCOn);
            if (fontCenturyGothic != null) tvAPCon.setTypeface(fontCenturyGothic);
            tvAPCoff = (TextView) findViewById(R.id.textViewAPCOff);
            if (fontCenturyGothic != null) tvAPCoff.setTypeface(fontCenturyGothic);

            brightnessButton = (ImageButton) findViewById(R.id.brightnessButton);
            mapToggleButton = (ImageButton) findViewById(R.id.mapToggleButton);
            mapToggleButton.setVisibility((showMap || prefs_default.getBoolean("showBrilabexMap", false)) ? View.VISIBLE : View.GONE);

            camToggleButton = (ImageButton) findViewById(R.id.camToggleButton);
            tvMapnik = (TextView) findViewById(R.id.textViewMapnik);
            tvMapDistance = (TextView) findViewById(R.id.textViewMapDistance);
            buttonMapOnline = (ToggleButton) findViewById(R.id.buttonMapOnline);

            buttonMapOnline.setTypeface(font);
            buttonMapRoute = (ToggleButton) findViewById(R.id.buttonMapRoute);

            buttonMapRoute.setTypeface(font);
            buttonMapCircles = (ToggleButton) findViewById(R.id.buttonMapCircles);
            buttonMapCircles.setTypeface(font);
            buttonMapVirtual = (ToggleButton) findViewById(R.id.buttonMapVirtuale);
            buttonLocateme = (ToggleButton) findViewById(R.id.buttonLocateMe);
            buttonLocateme.setTypeface(font);
            buttonCacheMap = (Button) findViewById(R.id.buttonCacheMap);
            buttonCacheMap.setTypeface(font);

            if (!prefs_default.getBoolean("mapSpeedAndNav", false)) {
                ((RelativeLayout) findViewById(R.id.navigator).getParent()).removeView(findViewById(R.id.navigator));
                ((RelativeLayout) findViewById(R.id.speedometer).getParent()).removeView(findViewById(R.id.speedometer));
                speedometer = null;
            } else {
                speedometer = (CustomGauge) findViewById(R.id.speedometer);
                ((CustomNavigatorSign) (CustomNavigatorSign) findViewById(R.id.navigator)).dropZero = true;
            }

            ((TextView) findViewById(R.id.buttonStopNextHintOnTime)).setTypeface(font);

            leftDotsLayout = (LinearLayout) findViewById(R.id.leftDotsLayout);

            upsideMenu = (LinearLayout) findViewById(R.id.upsideMenu);
            jumpSwitchStopButtonsPanel = (LinearLayout) findViewById(R.id.jumpSwitchStopButtonsPanel);
            indicatorNewRL = (RelativeLayout) findViewById(R.id.indicatorNewRL);
            if (SDK == 10)
                indicatorNewRL.setBackgroundResource(R.drawable.indicator_new_selector_sdk10);

            indicatorNewVerticalMain = (LinearLayout) findViewById(R.id.indicatorNewVerticalMain);
            buttonIndicatorArrowIn = (Button) findViewById(R.id.buttonIndicatorArrowIn);
            if (fontCenturyGothic != null) buttonIndicatorArrowIn.setTypeface(fontCenturyGothic);
            indicatorBigLayout = (RelativeLayout) findViewById(R.id.indicatorBigLayout);
            volumeBigLayout = (RelativeLayout) findViewById(R.id.volumeBigLayout);
            etaBigLayout = (RelativeLayout) findViewById(R.id.etaBigLayout);
            pickmeupBigLayout = (RelativeLayout) findViewById(R.id.pickmeupBigLayout);
            alertBigLayout = (RelativeLayout) findViewById(R.id.alertBigLayout);
            typeBigLayout = (RelativeLayout) findViewById(R.id.typeBigLayout);
            groupBigLayout = (RelativeLayout) findViewById(R.id.groupBigLayout);

            dimmer = (LinearLayout) findViewById(R.id.dimmer);
            dimmerFull = (RelativeLayout) findViewById(R.id.dimmerFull);
            clockLablel = (TextView) findViewById(R.id.clockLabel);
            clockLablelAM = (TextView) findViewById(R.id.clockLabelAM);
            clockLableDim = (TextView) findViewById(R.id.clockLabelDim);
            clockLayout = (RelativeLayout) findViewById(R.id.clockLayout);
            clockOnTimeLayout = (LinearLayout) findViewById(R.id.clockOnTimeLayout);
            currentDriverLabel = (TextView) findViewById(R.id.currentDriverLabel);
            newControllerOOStextDriver = (TextView) findViewById(R.id.newControllerOOStextDriver);
            currentRouteLabel = (TextView) findViewById(R.id.currentRouteLabel);
            newControllerOOStextRoute = (TextView) findViewById(R.id.newControllerOOStextRoute);

            dotWeb = (ToggleButton) findViewById(R.id.dotWeb);
            dotGPS = (ToggleButton) findViewById(R.id.dotGPS);
            dotAPC1 = (ToggleButton) findViewById(R.id.dotAPC1);
            dotAPC2 = (ToggleButton) findViewById(R.id.dotAPC2);
            dotAPC3 = (ToggleButton) findViewById(R.id.dotAPC3);
            dotWS = (ToggleButton) findViewById(R.id.dotWS);
            dotLED = (ToggleButton) findViewById(R.id.dotLED);
            dotSPK = (ToggleButton) findViewById(R.id.dotSPK);
            busBunchingView = (RelativeLayout) findViewById(R.id.busBunchingView);
            busBunchingView.setTag(10.0f);
            volumeBigScrollview = (LinearLayout) findViewById(R.id.volumeBigScrollView);

            ((SeekBar) findViewById(R.id.volumeSlider)).setOnSeekBarChangeListener(this);


            volumeMicButton = (Button) findViewById(R.id.volumeMicButton);
            volumeMicButton.setTypeface(font);


            alertBigScrollview = (LinearLayout) findViewById(R.id.alertBigScrollView);
            alertScrollView = (ScrollView) findViewById(R.id.alertScrollView);

            textViewTotalOn = (TextView) findViewById(R.id.textViewTotalOn);
            textViewTotalOff = (TextView) findViewById(R.id.textViewTotalOff);
            textViewTotalOn.setTypeface(font);
            textViewTotalOff.setTypeface(font);
            batteryLowImage = (ImageView) findViewById(R.id.batteryLowImage);

            alertButtonSend = (Button) findViewById(R.id.alertButtonSend);
            alertButtonCancel = (Button) findViewById(R.id.alertButtonCancel);
            alertButtonCase0 = (Button) findViewById(R.id.alertButtonCase0);
            alertButtonCase1 = (Button) findViewById(R.id.alertButtonCase1);
            alertAttachPhotoTextView = (TextView) findViewById(R.id.alertAttachPhotoTextView);
            alertAttachVoiceTextView = (TextView) findViewById(R.id.alertAttachVoiceTextView);
            typeBigLayoutScroll = (RelativeLayout) findViewById(R.id.typeBigLayoutScroll);
            buttonTypeCancel = (Button) findViewById(R.id.buttonTypeCancel);
            etaButtonOk = (Button) findViewById(R.id.etaButtonOk);
            etaButtonCancel = (Button) findViewById(R.id.etaButtonCancel);
            pickmeupButtonOk = (Button) findViewById(R.id.pickmeupButtonOk);

            etaScrollView = (LinearLayout) findViewById(R.id.etaScrollView);

            logTextView = (TextView) findViewById(R.id.debugTextView1);


            float bh = dispHeight * 0.37685692f;
            float bw = bh;

            LayoutParams p = new RelativeLayout.LayoutParams((int) bw, (int) bh);
            p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            buttonOn.setLayoutParams(p);
            if (fontCenturyGothic != null) buttonOn.setTypeface(fontCenturyGothic);

            LayoutParams p3 = new RelativeLayout.LayoutParams((int) bw, (int) bh);
            p3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            p3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            buttonOff.setLayoutParams(p3);
            if (fontCenturyGothic != null) buttonOff.setTypeface(fontCenturyGothic);

            if (fontCenturyGothic != null)
                clockLablel.setTypeface(fontCenturyGothic);

            clockLablel.setTextSize(0.35f * bw / density);
            clockLablel.setTag(clockLablel.getTextSize());
            setScaleXY(clockLablel, 1f, 1.4f);
            if (smallScreen)
                clockLablel.setTextSize(clockLablel.getTextSize() * 0.9f);

            clockLablelAM.setTextSize(0.13f * bw / density);

            if (fontCenturyGothic != null)
                clockLablelAM.setTypeface(fontCenturyGothic);

            clockLableDim.setTextSize(0.95f * bw / density);
            clockLableDim.setTag(clockLablel.getTextSize());
            setScaleXY(clockLableDim, 1f, 1.4f);
            if (smallScreen)
                clockLableDim.setTextSize(clockLableDim.getTextSize() * 0.9f);

            float sbw = dispWidth * 1070f / 2133f;

            float sbL = dispWidth * 300f / 2133f;

            float f1 = dispHeight * 230f / 1279f;
            float f2 = dispHeight * 306f / 1279f;


            if (smallScreen)
                ((TextView) findViewById(R.id.buttonStopNextHintBlackout)).setTextSize(11);
            else
                ((TextView) findViewById(R.id.buttonStopNextHintBlackout)).setTextSize(22);

            LayoutParams p4 = new RelativeLayout.LayoutParams((int) (bw * 1.4f), (int) bh);
            p4.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            p4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            buttonUpCoverLL.setLayoutParams(p4);

            if (SDK == 10)
                buttonUpCoverLL.setBackgroundResource(R.drawable.dark_ledcontroller_bg_right_upper_for_2);

            LayoutParams p5 = new RelativeLayout.LayoutParams((int) (bw * 1.4f), (int) bh);
            p5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            p5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            buttonDownCoverLL.setLayoutParams(p5);

            Button b = (Button) findViewById(R.id.buttonLedcontrollerPlay);
            b.setTypeface(font);
            buttonCenterCoverLL.setTag(1);

            float Lbh = dispHeight * 201f / 1279f; // resize button

            LayoutParams p6 = new RelativeLayout.LayoutParams((int) (sbL * 0.8f), (int) (dispHeight - Lbh + 1));
            p6.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            p6.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            leftDotsLayout.setLayoutParams(p6);

            int i = (int) (sbL * 0.8f * 0.4f);

            buttonLogin.setTag(Lbh);
            LayoutParams p7 = new RelativeLayout.LayoutParams((int) (Lbh * 437f / 217f), (int) Lbh);
            p7.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            p7.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            buttonLogin.setLayoutParams(p7);


            if (speedometer != null) {
                LayoutParams p1 = new RelativeLayout.LayoutParams((int) (1.5 * Lbh), (int) (1.5 * Lbh));
                p1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                p1.addRule(RelativeLayout.ALIGN_RIGHT, R.id.bottomTextLayout);
                p1.setMargins(0, 0, (int) (-Lbh * 0.24), (int) (Lbh * 0.7));
                speedometer.setLayoutParams(p1);
            }

            float wm = bw * 0.4f;
            LayoutParams p8 = new RelativeLayout.LayoutParams((int) wm, (int) wm);
            p8.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            p8.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            p8.setMargins(0, 0, (int) (bw * 1.025f), 0);
            buttonMinusOn.setLayoutParams(p8);

            LayoutParams p9 = new RelativeLayout.LayoutParams((int) wm, (int) wm);
            p9.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            p9.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            p9.setMargins(0, 0, (int) (bw * 1.025f), 0);
            buttonMinusOff.setLayoutParams(p9);


            float upH = dispHeight * 180f / 1279f;
            LayoutParams p10 = new RelativeLayout.LayoutParams((int) (sbw * 1.035f + sbL), (int) upH);
            p10.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            p10.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            upsideMenu.setLayoutParams(p10);

            jumpSwitchStopButtonsPanelRLP0 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            jumpSwitchStopButtonsPanelRLP0.setMargins((int) (sbL * 0.83f), (int) (upH * 1.1f), (int) (dispWidth - sbL - sbw * 1.09f), 20 + (int) Lbh);

            jumpSwitchStopButtonsPanelRLP1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            jumpSwitchStopButtonsPanelRLP1.setMargins((int) (-sbw * 0.85f), 20 + (int) upH, (int) (dispWidth - sbL - sbw - 10 + sbw * 0.85f + sbL - 10.0f), 20 + (int) Lbh);

            jumpSwitchStopButtonsPanel.setLayoutParams(jumpSwitchStopButtonsPanelRLP0);
            ((LinearLayout) findViewById(R.id.bottomTextLayout)).setPadding((int) (Lbh * 437f / 217f), 0, 0, 0);

            indicatorParams1 = new LayoutParams(1, 1);

            float iBLw = dispWidth * 0.3f;
            float iBLh = (dispHeight);

            indicatorParams0 = new LayoutParams((int) iBLw, (int) iBLh);
            indicatorParams0.addRule(RelativeLayout.CENTER_VERTICAL);
            indicatorParams0.addRule(RelativeLayout.LEFT_OF, buttonOn.getId());

            indicatorBigLayout.setLayoutParams(indicatorParams0);

            float buttonH = (iBLh - 10) / 7 - 3;
            int shift = (int) (iBLw / 2 - buttonH);
            for (int ee = 1; ee < 7; ee++) {
                Button bu = new Button(this);
                bu.setBackgroundResource(R.drawable.button_indicator_percent_selector);

                LayoutParams p11 = new LayoutParams((int) buttonH, (int) buttonH);
                p11.setMargins(shift, (int) (3 + ee * (3 + buttonH)), 0, 0);
                bu.setLayoutParams(p11);
                bu.setTag(1000 + ee + 1);
                bu.setOnClickListener(this);
                String s2 = "";

                switch (ee) {
                    case 1:
                        s2 += "90%";
                        break;
                    case 2:
                        s2 += "75%";
                        break;
                    case 3:
                        s2 += "50%";
                        break;
                    case 4:
                        s2 += "25%";
                        break;
                    case 5:
                        s2 += "10%";
                        break;
                    case 6:
                        s2 += "Empty";
                        break;
                }
                bu.setText(s2);
                bu.setTextColor(Color.BLACK);
                bu.setSingleLine(true);

                indicatorBigLayout.addView(bu);
            }

            typegroupParams1 = new LayoutParams(1, 1);

            typegroupParams0 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            typegroupParams0.addRule(RelativeLayout.CENTER_VERTICAL);
            typegroupParams0.addRule(RelativeLayout.LEFT_OF, buttonMinusOn.getId());
            typegroupParams0.addRule(RelativeLayout.RIGHT_OF, leftDotsLayout.getId());
            typegroupParams0.setMargins(0, 0, 10, 0);


            groupBigLayout.setLayoutParams(typegroupParams0);
            typeBigLayout.setLayoutParams(typegroupParams0);
            volumeBigLayout.setLayoutParams(typegroupParams0);
            alertBigLayout.setLayoutParams(typegroupParams0);

            // common palette
            alertButtonSend.getBackground().setColorFilter(new LightingColorFilter(0x000000, 0x00ff00));
            alertButtonCancel.getBackground().setColorFilter(new LightingColorFilter(0x000000, 0xff0000));
            ((Button) findViewById(R.id.buttonTypeCancel)).getBackground().setColorFilter(new LightingColorFilter(0x000000, 0xff0000));

            // сдвигаем вверх низ кнопок groupa, стоп, типы, и т.п
            float shiftup = dispHeight * 0.25f;

            float step = (dispHeight - shiftup) * 0.25f;
            int jj = 0;  // кнопки 3на4
            int shift1 = (int) (dispWidth * 0.13f);
            for (int ee = -1; ee <= 9; ee++) {
                Button bu = new Button(this);
                bu.setBackgroundResource(R.drawable.button_indicator_percent_selector);

                LayoutParams p11 = new LayoutParams((int) (step * 0.9f), (int) (step * 0.9f));
                switch (ee) {
                    case -1:
                        jj = 1;
                        p11.setMargins((int) (shift1 + 0 * step), (int) (0 * step + shiftup), 0, 0);
                        break;
                    case 0:
                        jj = 2;
                        p11.setMargins((int) (shift1 + 1 * step), (int) (0 * step + shiftup), 0, 0);
                        break;
                    case 1:
                        jj = 3;
                        p11.setMargins((int) (shift1 + 2 * step), (int) (0 * step + shiftup), 0, 0);
                        break;
                    case 2:
                        jj = 4;
                        p11.setMargins((int) (shift1 + 0 * step), (int) (1 * step + shiftup), 0, 0);
                        break;
                    case 3:
                        jj = 5;
                        p11.setMargins((int) (shift1 + 1 * step), (int) (1 * step + shiftup), 0, 0);
                        break;
                    case 4:
                        jj = 6;
                        p11.setMargins((int) (shift1 + 2 * step), (int) (1 * step + shiftup), 0, 0);
                        break;
                    case 5:
                        jj = 7;
                        p11.setMargins((int) (shift1 + 0 * step), (int) (2 * step + shiftup), 0, 0);
                        break;
                    case 6:
                        jj = 8;
                        p11.setMargins((int) (shift1 + 1 * step), (int) (2 * step + shiftup), 0, 0);
                        break;
                    case 7:
                        jj = 9;
                        p11.setMargins((int) (shift1 + 2 * step), (int) (2 * step + shiftup), 0, 0);
                        break;
                    case 8:
                        jj = 0;
                        p11.setMargins((int) (shift1 + 1 * step), (int) (3 * step + shiftup), 0, 0);
                        break;
                    case 9:
                        jj = 67; //'C'
                        p11.setMargins((int) (shift1 + 2 * step), (int) (3 * step + shiftup), 0, 0);
                        break;
                }

                bu.setLayoutParams(p11);
                bu.setTag(2000 + jj);
                bu.setOnClickListener(this);
                bu.setTextSize(50 * 0.5f / density);
                bu.setText("" + ((ee < 9) ? jj : "C"));
                bu.setTextColor(Color.BLACK);
                bu.setSingleLine(true);

                groupBigLayout.addView(bu);
            }


            setTypeVolumePopups();

            brightnessButton.setOnLongClickListener(this);
            buttonVolume.setOnLongClickListener(this);
            buttonOn.setOnLongClickListener(this);
            buttonOff.setOnLongClickListener(this);
            buttonStopCurrent.setOnLongClickListener(this);
            newControllerOOSbuttonSettings.setOnLongClickListener(this);

            startTTS();
            startGPS();


            if (System.currentTimeMillis() - prefs.getLong("lastSetBrightness", 0) < 7200000) {
                setBrightness(false, false);
            }


            if (nonInteractiveMode) {
            }

            inited = true;
        }

    }
}
