package com.telrenex.android;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.applidium.shutterbug.FetchableImageView;
import com.bradario.hardware.gpio.gpio;
import com.brilabex.sdk.remoteapi.Api;
import com.brilabex.sdk.remoteapi.ApiCallback;
import com.brilabex.sdk.remoteapi.ApiMaps;
import com.brilabex.sdk.remoteapi.model.Position;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.JSONObjectBody;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.cachemanager.CacheManager;
import org.osmdroid.bonuspack.overlays.FolderOverlay;
import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.bonuspack.overlays.MapEventsOverlay;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;

/**
 * The activity registers itself as the listener for clicks, long clicks, touches, seek bars,
 * toggles, audio focus and location detection, so each callback receives events from many sources
 * and must tell them apart by the view or argument passed in.
 *
 * Main activity. Its Handler runs as a message loop whose codes drive the virtual route, the
 * recorder countdown, the GPS watchdog, the shutdown countdown and the speed-limit fades. Several
 * codes reschedule themselves, so removing a sendMessageDelayed call stops that cycle.
 *
 * Activity that takes each location fix, keeps the stop, service and time state, and drives the
 * map markers, the speedometer and the turn-by-turn text.
 *
 * Main screen activity. It toggles the type, volume, time-point and alert panels over a shared
 * dimmer, and handles the blackout overlay and lockout.
 *
 * Main activity. db is static and shared, and handler messages 3, 16 and 17 drive the virtual run
 * and the hiding of speed-limit views.
 */
public class main extends Activity implements View.OnLongClickListener, View.OnClickListener, 
	OnLocationDetectectionListener, AudioManager.OnAudioFocusChangeListener, View.OnTouchListener,
	SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener


{
	/**
	 * Static fields are shared by every instance of this activity and are reachable from other
	 * classes as main.audioManager and main.db.
	 */
	//volumes
	public static AudioManager audioManager;
	
	/**
	 * Static, so every instance of this activity shares one database handle.
	 */
	public static SQLiteDatabase db;
	
    BroadcastReceiver brNotif, brChathead;
		
	int SDK;

    Runtime runtime = null;

	/* Tag for debugging */
	//diagnostics
	//GENERAL UI
	String TAG = "djd";
	
	BroadcastReceiver _clockbroadcastReceiver;

	BroadcastReceiver receiverMainStop;
	boolean smallScreen = false;
	//app states
	//out of service
	boolean OOS = false;
	
	//shared preferences
	// 3. services, handlers etc
	//for current stop , route & device status
	SharedPreferences prefs;
	SharedPreferences prefs_default;
	AlertDialog infoDialog;
	private static IMapController mMapController = null;

	Button
		buttonLogin,

    	buttonIndicatorArrowIn,
    	buttonMinusOff,
    	buttonMinusOn,
    	/*===UI===*/
    	buttonOn,
    	buttonOff,
    	
		buttonStops,
    	buttonTypes,
    	buttonTypeCancel,
		alertButtonSend,
		alertButtonCase0,
		alertButtonCase1,
    	alertButtonCancel,
    	
    	buttonCacheMap,
    	buttonAlert,
    	buttonPickmeups,
    	buttonGroup,
    	buttonGroupAmountMinus,
    	buttonGroupAmountPlus,
    	pickmeupButtonOk;

	LinearLayout
    	buttonUpCoverLL,
    	buttonCenterCoverLL,
    	buttonDownCoverLL;
	
	RelativeLayout 
		typeBigLayout,
		pickmeupBigLayout,
		indicatorBigLayout,
		groupBigLayout;
	ScrollView alertScrollView;
	
	LinearLayout
		newControllerOOSLL;
	
		Button
			newControllerOOSbuttonClose,
	    	//new controller
	    	newControllerOOSbuttonSettings;
	
		ImageButton
			newControllerOOSbuttonRoute,
	    	newControllerOOSbuttonDriver;
	
    	ToggleButton
    		newControllerOOSbuttonStartstop;  
			
    	TextView 
    		newControllerOOStextRoute,
    		newControllerOOStextDriver;


	
	LinearLayout  
		dimmer,
		stopRequestLL,
    	clockOnTimeLayout;

	RelativeLayout dimmerFull;
	RelativeLayout clockLayout;
	
	LinearLayout 
		newMsgLL;

	LinearLayout upsideMenu;

	FolderOverlay pickmeupMarkers;
	
	CustomGauge speedometer = null;
	
	TextView alertAttachPhotoTextView;
	RelativeLayout alertBigLayout;
	LinearLayout alertBigScrollview;

	Button etaButtonOk, etaButtonCancel;
	EditText editTextPaxLoad;
	LinearLayout etaScrollView;
	RelativeLayout etaBigLayout;
	TextView currentDriverLabel;
	TextView currentRouteLabel;
	// Views
	TextView clockLablel;
	TextView clockLablelAM;
	// top "watch" label
	TextView clockLableDim = null;
	TextView alertAttachVoiceTextView;
	/**
	 * Starts as an empty string rather than null, so string methods can be called on it before the
	 * first assignment.
	 */
	// Incident attachments
	String alertAttachVoiceTextViewS = "";
	
	TextView logTextView = null;
	EditText dialogE;
	Button dialogS1, dialogS2, dialogS3;
	AlertDialog DCpowerAlertDialog = null;

	LinearLayout leftDotsLayout;

	ImageView batteryLowImage;

	//views
	ToggleButton dotAPC1, dotAPC2, dotAPC3, dotGPS, dotLED, dotSPK, dotWS, dotWeb;

	Drawable drawable_location_icon_new_bg = null;

	TextView buttonStopPrevTime, buttonStopCurrentTime, buttonStopNextTime, buttonStopNext2Time;
	TextView buttonStopPrevHint, buttonStopCurrentHint, buttonStopNextHint, buttonStopNext2Hint;
	TextView 
		textViewTotalOn, textViewTotalOff, 
		textViewOncoverUp, textViewOncoverDown,
		textViewGroupAmount;
	TextView
    	tvAPCon, tvAPCoff, tvMapnik, tvMapDistance;
    
	RelativeLayout buttonStopPrev, buttonStopCurrent, newSystemScreenDimCoverLL = null;
	RelativeLayout buttonStopNext, buttonStopNext2;
	
	ToggleButton buttonLocateme;
	
	RelativeLayout buttonAlertRL;
	
	ToggleButton buttonMapVirtual, buttonMapOnline, buttonMapCircles;
	ToggleButton buttonMapRoute;
	
	ToggleButton buttonVolume;
	Button volumeMicButton;
	/* Views ................................................. */
	ImageButton brightnessButton, camToggleButton, mapToggleButton;
	LinearLayout jumpSwitchStopButtonsPanel;
	
    RelativeLayout 
    	volumeBigLayout;
    LinearLayout 
    	volumeBigScrollview;

	// brightness slider
	int[] briValues;

	// параметры экрана устройства
	int dispHeight, dispWidth;

	boolean
		// 4. drawing: mapview
		showMap = true,
		fromBoot = false,
		inited = false;
    
	boolean 
		LEDdisplay1Active = false,
		need2resetAPC = false;

    long 
		justForActivityResult999Call = 0, 
		/**
		 * Deadline in epoch milliseconds; 0 means no countdown is running.
		 */
		LEDdisplay1Countdown = 0;
    /**
     * Nullable so that "no value yet" (null) stays distinct from a code of 0.
     */
    /**
     * null means no PR code is shown; a running countdown takes priority over it.
     */
    Integer LEDdisplayPRcode = null;

	long mediaRecorderStartTime = 0;
	long lastAPCdoorsRequested = 0;
	
	SurfaceView cameraSurface = null;
	SurfaceHolder cameraSurfaceHolder;

	Camera mCamera = null;

	// 2. view
	Typeface font, fontCenturyGothic = null;

	float density; 
	
	float 
		//number*100%=volume%
		volume = 0, volumeInt = 0, volumeExt = 0, volumeKoeff = 1, 
		volMicLowestDb = 0, volMicLowestKoeff = 0, volMicHighestDb = 0, volMicHighestKoeff = 0;
	
	
	int 
		/**
		 * Pan for SoundPool playback. Below 0 plays on the left channel only, above 0 on the right
		 * only, and 0 on both at full volume.
		 */
		/**
		 * Pan sent with each utterance: -1 left, 0 both, 1 right. It is set by
		 * recognizeSpeakerTagsAndMuteREIandSetPanAndCutText.
		 */
		volumePan = 0,
		lastStopAnnouncedId = 0;

	MediaPlayer mp3player;
	long soundLen;
	SoundPool soundPool = null;

	long 
		/**
		 * Offset in ms between GPS time and the device clock, added to System.currentTimeMillis()
		 * wherever stop times are compared.
		 */
		// offset applied to the system clock for the displayed time
		// added to the local time when log entries are stamped
		// offset added to the current time for log timestamps
		//"turn back time" difference in milliseconds
		timeshift = 0,
		createdSince = 0,
		resumeSince = 0,
	/**
	 * Counts fixes dropped because a virtual route is on or accuracy is too low.
	 */
	ignoredGPS = 0, loginClicked = 0;

	
	
	/**
	 * -1 marks an id that has not been assigned yet.
	 */
	int beepSoundId1=-1, beepSoundIdStopRequest = -1, beepSoundIdStopRequest2 = -1;
	
	PowerManager.WakeLock wl;
	int dim4speedWaiter = 0;
	int GPSresets = 0;
	
	float drivingAngle = 0.0f, drivingSpeed = 0.0f;
	int
		GPIOscanningDoor1 = 0, 
		GPIOscanningDoor2,
		GPIOscanningDoor3,
		GPIOscanningDoor4,
		GPIOscanningPanic,
		GPIOscanningReverse,
		GPIOscanningStopRequest,
		GPIOscanningStopRequest2,
		GPIOscanningV = 0;
	
	/**
	 * A view group that takes every touch for itself and never positions any child views.
	 */
	public class DisablePullNotificationTouchViewGroup extends ViewGroup {

		public DisablePullNotificationTouchViewGroup(Context context) {
			super(context);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			//We do not need to position our child
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			// Returning true sends every touch on this group to its own onTouchEvent, so no child
			// view ever receives one.
			return true; // return TRUE to intercept touch event
		}
	}
	
	boolean initDoorsGPIOthreadRun =  false;
	boolean ignoreFirstAPC = false;
	Animation newMsgAnim = null;
	
	boolean 
			stopbystop = false,
			busBunching = false,
			virtualRouteDoPause = false,
			waitForTimepoint = false,
			/**
			 * Cleared before speaking. sayIt waits until it is true again.
			 */
			utteranceDone = true,
			debugTrigger = false,
			
			GoInServiceAt1stop = false;
	
	long lastSentLEDincident = 0;

	RelativeLayout busBunchingView;
	int dST = 0;
	
	String 
			currStopName = ""
			
			;
	
	InfoWindow infoWindow = null;
	InfoWindow infoWindowPickmeup = null;
	FolderOverlay allBuses = null;
	
	boolean sendAmp = false, allowResetApcOnStopLeft = false, newOosFlow = true;
	
	
	boolean timeNotChecked = true, isPaused = true;
	
	boolean powerPressed = false, recentPressed = false;
	int currentFocus1 = 0, currentFocus2 = 0;
	
	DisablePullNotificationTouchViewGroup disablePullNotificationTouchView = null;
	
	String lastPostLocationBus = "";
	int lastPostLocationBusId = 0;
	int lastPostLocationStopId = 0;
	int lastPostLocationDriverId = 0;
	int lastPostLocationRouteBlockId = 0;
	/**
	 * These two start at -1 while the other lastPostLocation ids start at 0, so a comparison
	 * against the initial value must use the matching sentinel.
	 */
	int lastPostLocationPaxload = -1;
	int lastPostLocationProvider = -1;
	int lastPostLocationTripId = 0;
	int lastPostLocationTimePointId = 0;
	
	boolean lastPostLocationOutOfService = false;
	
	String	audiopath = null;
	
	
    boolean logAmplitude = false;
    ExtAudioRecorder extAudioRecorder;

	
	AnimatorSet animSetBlink = null;
	RelativeLayout indicatorNewRL;
	
	LinearLayout indicatorNewVerticalMain;
	

	RelativeLayout.LayoutParams indicatorParams0, indicatorParams1;
	RelativeLayout.LayoutParams jumpSwitchStopButtonsPanelRLP0, jumpSwitchStopButtonsPanelRLP1;
	RelativeLayout.LayoutParams typegroupParams0, typegroupParams1;
	RelativeLayout typeBigLayoutScroll;

	int indicatorBigLayoutWidth = 0;
	int indicatorBigLayoutLeft = 0;
	float indicator_length = 0, indicator_position;
	
	BroadcastReceiver
	  		//passenger counter receiver
	  		brAPC = null,
	  		brFromKiosk = null,
	  		brAllBuses = null,
	  		brFirm = null,
            brTTS = null,
	  		brMicRecAmp = null,
			brFromLED = null,
            receiverOnline = null,
			receiverAirplane = null,
            receiverWS = null,
            prefChangedBR = null;

	/**
	 * Keeps millisecond resolution, so two calls within the same millisecond produce the same
	 * string.
	 */
	/**
	 * SimpleDateFormat is not thread-safe, so these shared instances must be used from one thread
	 * at a time.
	 */
	private final SimpleDateFormat _sdfWatchUID = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

	/**
	 * 12-hour clock with marker, e.g. 14:05 formats as "2:05 PM" in an English locale.
	 */
	private final SimpleDateFormat _sdfWatchTime = new SimpleDateFormat("h:mm a", Locale.getDefault());

	private final SimpleDateFormat _sdfWatchTimeCreated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	/**
	 * hh runs 01 to 12 and there is no AM/PM field, so 02:05:09 and 14:05:09 both format as
	 * "02:05:09" before the date.
	 */
	private final SimpleDateFormat _sdfWatchTimeGPS = new SimpleDateFormat("hh:mm:ss yyyy-MM-dd", Locale.getDefault());
	private final SimpleDateFormat _sdfWatchTimeMinimap = new SimpleDateFormat("MM/dd/yyyy h:mma Z", Locale.getDefault());
	/**
	 * 24-hour clock, so 14:05:09 formats as "14:05:09".
	 */
	private final SimpleDateFormat _sdfWatchTimeFull = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
	private final SimpleDateFormat _sdfWatchTimeFullS = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
	/**
	 * With no explicit locale, this uses the default format locale, the same as the fields above.
	 */
	private final SimpleDateFormat _sdfWatchTimeFullSwoLocale = new SimpleDateFormat("HH:mm:ss.SSS");
	/**
	 * Pairs with _sdfWatchTimeAM below: 14:05 gives "2:05" here and "PM" there, so the two parts
	 * can be shown separately.
	 */
	private final SimpleDateFormat _sdfWatchTimeWAM = new SimpleDateFormat("h:mm", Locale.getDefault());
	private final SimpleDateFormat _sdfWatchTimeAM = new SimpleDateFormat("a", Locale.getDefault());
	
	
	
	String lastBatteryState = "";
	int waiting4responceGPSCount = 0;
	int waiting4goodGPSCount = 0;
	
	TextToSpeech tts = null;

	// if some action wants to open home screen themself, this parameter is set to prevent closing it
	boolean cameraCalled = false, pauseHomeProtectionOnce = false;

	// pick me ups
	PathOverlay pickmeupPath = null;
	
	String[] inArr = new String[] {"gpio57","gpio82","gpio87","gpio92"}, outArr = new String[] {"gpio93","gpio191","gpio9","gpio171","gpio174","gpio175"};
	int GPIOinited = 0;
	
	int panicMode = 0;
	boolean stopIdle = false;
	boolean dimmed = false, dimmedFull = false;
	
	boolean APCon5mphresetted = false;
	
	long lastGPSlogged = 0, lastSpeedLimitRequested = 0;

	int
		locationInterval = 20, 
		minLocationAccuracy = 0, 
		minTravelDistance = 0, 
		flushCounter = 0, 
		/**
		 * -1 means no route; any value <= 0 counts as unselected.
		 */
		currentRouteId = -1
		
		;
	
	boolean 
			 ttsInited =  false;
	/**
	 * Language last given to the engine: -1 none, 0 untagged English, 1 tagged English, 2 German,
	 * 3 Italian, 4 Spanish, 5 Russian. It is compared before each switch, so an unchanged language
	 * is not set again.
	 */
	int lastTTSlang = -1;

	/**
	 * Matching is exact and case-sensitive, so "EN" or "en-US" is not found; only these two-letter
	 * strings match.
	 */
	/**
	 * Language codes accepted for the second and third announcement parts.
	 */
	/**
	 * These codes are accepted inside <...> language tags for the second and third door
	 * announcements.
	 */
	Set<String> supportedLanguages = new HashSet<>(Arrays.asList("en", "ge", "de", "it", "sp", "es", "ru"));

	PowerManager pm;
	
	/**
	 * All start at -1 rather than 0, so reads made before the first assignment see -1.
	 */
	int
	prevPosition = -1 ,
	prevStopid = -1,
	//current stop id
	currStopid = -1,
	currRouteStopid = -1,
	/* Location management ................ */
	/**
	 * -1 means no such stop. nextPosition -2 means the next stop is in the next route block.
	 */
	// Position in tripTimepoins with the next upcoming stop
	nextPosition = -1,
	nextEtaLevel = -1,
	prevEtaLevel = -1,
	nextStopid = -1;

	int looping = 0,
			  nextRouteBlockId = 0,
			  /**
			   * -1 means no route block is set.
			   */
			  currentRouteBlockId = -1,
			  //current round of the route
			  currentTrip = -1,
			  onTimeInterval = 0;

	/**
	 * 300000 ms is 5 minutes.
	 */
	long lastUsedOutLimit = 300000;
	
	Location
		currentStopLocation = null,
		nextStopLocation = null;
	boolean
		switchEachRound = false;
	
	String defaultPassengerType = "one";

	Location nextRouteLocation = null;
	Location lastYardStopLocation;
	int 
		nextStopAnn = 1,
		lastTypeButton = -1, 
		exitAnn = 1;
	
	ArrayList<Location> allStops = null, nextStops = null;

	int 
		annDelay = 0, 
		totalCap = 1, 
		lastYardStopPos = -1;
	
	int
        onCount = 0,
		offCount=0,
		onTotalCount=0,
		offTotalCount=0;
	// For passenger logic
	int paxLoad = 0;
	
	int
		//APC counters and related vars
		onCountAPC1 = 0, offCountAPC1 = 0,
		onCountAPC2 = 0, offCountAPC2 = 0,
		onCountAPC3 = 0, offCountAPC3 = 0;
	
	Date lastCurrentEtaTime = null;

	boolean 
		routeEnableAnn = true, 
		wait4fisrtCount = true, 
		locFromMoc = false,
		consolidating = false, 
		// if true, saver log calls will do nothing
		omitLog = false,
		routeAnnInt = false, routeAnnExt = false;
	
	String 
		routeAnnString = "",
		curstopSled = "",
		nextStopSled = "",
		barcode = "",
		lastBarcode = "";
	
	/**
	 * Alpha 85 of 255 makes the route green about one third opaque.
	 */
	int 	maxAllowedJumps = 0, 
			tripsAmount = 0, 
			tripsAmountNext = 0,
			routeColor = Color.argb(85, 0, 255, 0);

	boolean 
		annDoorConsumed = false,
		stoprequestDoorConsumed = false;
	//for alertBigLayout
	ArrayList<String> alertAttachPhotoList = null;
	String filenameImg = "";
	String destStopName = "";
	boolean 
		insideStopGeofence = false;
	
	MediaRecorder mediaRecorder = null;

	ShowcaseView showCaseView = null;
	
	int reiDelay = 250;
	
	private MyLocationManager mLocationManager = null;

    MapView mMapView = null;
    Marker busMarker = null;
    Marker alertMarker = null;
        Marker navigatorMarker = null;
    FolderOverlay allMarkers = null;
    org.osmdroid.views.overlay.PathOverlay waypointsPath;
    /**
     * Starts as an empty list, never null, so currentWayPointPosition 0 is only a valid index once
     * a point has been added.
     */
    ArrayList<GeoPoint> waypoints = new ArrayList<>();
        int currentWayPointPosition = 0;

    boolean sendLed = false, sendToTransign = false, sendToLuminator = false;
    boolean nonInteractiveMode = false;

    /**
     * Three states: null before any value is set, then true or false.
     */
    //null - no report, false - ready to send, true - sent already
    Boolean mileageReportSent = null;
    String [] OOSitems = null;
    Integer [] OOSids = null;

	RelativeLayout 
			newControllerDimCoverLL;
    
    //0-GPS, 1-APC, 2-GPIO, -1-other
    int doorTrigger = 0;
    //0 opened, 1 closed
    int doorState = 0;
	//----------Location and minimap---------------------------------------
	// Last known location point
	Location mLastLocation = null;
	Location IncidentLocation = null;
	Location prevRideLocation = null;
	Location lastPostloggedLocation = null;

    airplane airplane;

	// ----------------------------BRILABEX
	Api mApi = null;
	ApiCallback mApiCallback = null;


private Handler mHandler = new Handler(){

@Override
public void handleMessage(Message msg) {
	if (msg.what == 123) {
		consolidatePassLog();
	} else
		if(msg.what == 1){
		if(!prefs.getBoolean("showCaseState", false)){
			dimForce();
		}
	} else

		if(msg.what == 2){
			// Drops any other queued code 2 so that a burst of requests ends in a single APCreset.
			mHandler.removeMessages(2);
			APCreset(true);
		} else


	if(msg.what == 3 ){

					// The virtual route moves away from the last fix, so without one there is
					// nothing to start from and the toggle is turned back off.
					if(mLastLocation == null){

						buttonMapVirtual.setChecked(false);

						mytoast("Unknown current GPS\nTo set - longclick on map");
					} else {
						if(buttonMapVirtual.isChecked()) {
							if (!stopbystop && (waypoints == null || waypoints.size() == 0)) {
								buttonMapVirtual.setChecked(false);
								mytoast("No waypoints drawn");
							} else {
								// A pause request costs one tick: it is cleared and the next step
								// is pushed 2 s later.
								if (virtualRouteDoPause) {
									virtualRouteDoPause = false;
									mHandler.sendMessageDelayed(Message.obtain(mHandler, 3, ""), 2000);
								} else {
									if (((ToggleButton) findViewById(R.id.buttonMapVirtuale2)).isChecked()) {
										// The tag on buttonMapVirtuale2 holds the row count of the
										// preloaded route, and the route ends once the position
										// reaches it.
										if( currentWayPointPosition >= (int) ((ToggleButton) findViewById(R.id.buttonMapVirtuale2)).getTag()){
											clockLablel.setText("end virtual" );
											buttonMapVirtual.setChecked(false);
											mytoast("Virtual route ended");
											Log.d(TAG, "Virtual preloaded route ended.");
										} else {

											// Integer percentage of the preloaded route done, e.g.
											// position 25 of 200 gives 12%.
											clockLablel.setText((100 * currentWayPointPosition / (int) ((ToggleButton) findViewById(R.id.buttonMapVirtuale2)).getTag()) + "%");

											// Row n is reached by limiting the result to n+1 rows
											// and moving to the last one.
											Cursor c1 = db.rawQuery("select * from unitTestLocation limit " + (currentWayPointPosition+1), null);
											c1.moveToLast();
											IncidentLocation = new Location("");
											IncidentLocation.setLatitude( c1.getFloat(c1.getColumnIndex("latitude")));
											IncidentLocation.setLongitude( c1.getFloat(c1.getColumnIndex("longitude")));
											c1.close();

											Log.d(TAG, "Virtual preloaded route step " + currentWayPointPosition + ": " +IncidentLocation.getLatitude() + "," + IncidentLocation.getLongitude());

											currentWayPointPosition++;
											setLocationMarkerOnMap();
											// Preloaded steps replay one row every 3 s.
											mHandler.sendMessageDelayed(Message.obtain(mHandler, 3, ""), 3000);

										}

									} else {

										// Wraps the index back to 0 before it is used, so a
										// shrunken waypoint list cannot be indexed past its end.
										if (currentWayPointPosition > waypoints.size() - 1) {
											currentWayPointPosition = 0;
										}
										IncidentLocation = new Location("");
										if (stopbystop && nextStopLocation != null) {
											// Each tick covers 3.5% of the remaining distance, so
											// the point closes in without landing exactly: 100 m
											// away moves 3.5 m, then about 3.4 m. That is why the
											// end and advance tests below use small distance
											// thresholds.
											IncidentLocation.setLatitude(mLastLocation.getLatitude() + (nextStopLocation.getLatitude() - mLastLocation.getLatitude()) * 0.035);
											IncidentLocation.setLongitude(mLastLocation.getLongitude() + (nextStopLocation.getLongitude() - mLastLocation.getLongitude()) * 0.035);
										} else {
											if (waypoints != null && waypoints.size() > 0) {
												IncidentLocation.setLatitude(mLastLocation.getLatitude() + (waypoints.get(currentWayPointPosition).getLatitude() - mLastLocation.getLatitude()) * 0.035);
												IncidentLocation.setLongitude(mLastLocation.getLongitude() + (waypoints.get(currentWayPointPosition).getLongitude() - mLastLocation.getLongitude()) * 0.035);
											} else {
												Log.d(TAG, "Virtual route: shuffle on a spot ");
												// With no target, the point jitters by at most about
												// ±0.000015 degrees around the last fix.
												IncidentLocation.setLatitude(mLastLocation.getLatitude() + (0.5 - Math.random()) * 0.00003);
												IncidentLocation.setLongitude(mLastLocation.getLongitude() + (0.5 - Math.random()) * 0.00003);
											}
										}
										float[] results = new float[1];
										Location.distanceBetween(mLastLocation.getLatitude(), mLastLocation.getLongitude(), IncidentLocation.getLatitude(), IncidentLocation.getLongitude(), results);
										float r = results[0];
										// Ends at 0.1 m from the next stop in stop-by-stop mode,
										// or at 0.3 m when the last waypoint is the target.
										if( (r<0.1 && stopbystop) || (!stopbystop && r < 0.3 && currentWayPointPosition >= waypoints.size() - 1)) {
											clockLablel.setText("end virtual r=" + r);
											buttonMapVirtual.setChecked(false);
											mytoast("Virtual route ended");
											Log.d(TAG, "Virtual route ended, r=" + r + ", currentWayPointPosition=" + currentWayPointPosition + ", waypoints.size=" + waypoints.size());
										} else {

											// Within 0.5 m the next waypoint becomes the target;
											// ticks repeat every 50 ms.
											if (r < 0.5) {
												currentWayPointPosition++;
											}
											setLocationMarkerOnMap();
											mHandler.sendMessageDelayed(Message.obtain(mHandler, 3, ""), 50);
										}
									}
								}
							}
						}
					}

	} else

if(msg.what == 4){

	if( mediaRecorder != null && mediaRecorderStartTime > 0) {
		// Remaining seconds of a 180 s recording, e.g. 30 s after start shows "-150".
		alertButtonCase1.setText( "-"+ ((180*1000- (System.currentTimeMillis()- mediaRecorderStartTime))/1000));
		int x = mediaRecorder.getMaxAmplitude();
		if (x > 0) {
			// This local db hides the static database field inside the block. Amplitude 1000 gives
			// 20·log10(10000) − 50 = 30 on the bar.
			double db = 20 * Math.log10(x / 0.1) - 50;
			((ProgressBar) findViewById(R.id.progressBar4)).setProgress((int) db);
		}
		mHandler.sendMessageDelayed(Message.obtain(mHandler, 4, ""), 50);
	}

} else

if(msg.what == 5){
	if(locationInterval > 0 && mLocationManager != null){
		// The watchdog reschedules first, every locationInterval seconds, and stops when the
		// interval is 0 or there is no location manager.
		mHandler .sendMessageDelayed(Message.obtain(mHandler, 5, ""), locationInterval*1000);
			// Counting only runs once something sets the counter above 0.
			if(waiting4responceGPSCount>0) { //start counting 4 GPS
				waiting4responceGPSCount++;
				if (waiting4responceGPSCount > 60) {
					// Halving 61 to 30 means the next GPS restart comes about 31 ticks later
					// instead of 61.
					waiting4responceGPSCount=waiting4responceGPSCount/2;
					GPSresets++;
					// Only resets 1, 11, 21 and so on are logged, which limits gpsReset incidents
					// to one in ten.
					if(GPSresets%10==1) {
						if(prefs_default.getBoolean("logAsIncidentGps",false)) {
							postIncidentLogProc(-1, "gpsReset", "", "", "");
						}
					}
					startGPS();
				}
			}
	}
} else

if(msg.what == 15){ //check GPS status OK to return from GPS lockdown
	if(findViewById(R.id.lockOutRL).getVisibility() != View.GONE) {
		if (mLocationManager != null) {
			if (waiting4goodGPSCount > 0) {
				waiting4goodGPSCount++;
				// Lockout ends after the counter passes 5, about 10 s of 2 s checks; it stops
				// checking when the lockout view is gone.
				if (waiting4goodGPSCount > 5) {
					waiting4goodGPSCount = 0;
					lockOut(false);
				} else {
					mHandler.sendMessageDelayed(Message.obtain(mHandler, 15, ""), 2000);
				}
			}
		}
	}
} else
if(msg.what == 6) {
	Log.d(TAG, "forceLocation onTimer: postLocation!");
	// Falls back to the current stop location when there is no fix yet.
	postLocation(mLastLocation == null ? currentStopLocation : mLastLocation, 0, true);
	if (prefs_default.getBoolean("forceLocationInterval1", false))
		mHandler.sendMessageDelayed(Message.obtain(mHandler, 6, ""), locationInterval * 1000);

}  else
if(msg.what == 7) {
	// message 7 is ignored
}  else

if(msg.what == 8) {

		// The power-off is queued before the dialog check, so it runs in 30 s even in
		// non-interactive mode. Only Cancel removes it.
		mHandler.sendMessageDelayed(Message.obtain(mHandler, 9, ""),  30000);
	if( !nonInteractiveMode )
		if (DCpowerAlertDialog == null || !DCpowerAlertDialog.isShowing()) {
		DCpowerAlertDialog = new AlertDialog.Builder(main.this)
					.setTitle("Shutdown in process")
					.setMessage("Device will power off in 30 seconds")
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
				mHandler.removeMessages(9);
                prepareToDCshutdown();
            }
        }).create();
		DCpowerAlertDialog.show();




			Log.d(TAG, "main: will ask to fastUpdateDeviceStatus");
					if(prefs.getInt("publishConfOOSid", 0) > 0 )
					getApplicationContext().startService(new Intent(main.this,
							sendService.class).putExtra("fastUpdateDeviceStatus", true).putExtra("doUpdateConfFlag", 2));

					if (prefs.getInt("updateFirmwareOutOfServiceID", 0) > 0)
						getApplicationContext().startService(new Intent(main.this, sendService.class)
							.putExtra("fastUpdateDeviceStatus", true).putExtra("doDlFirmwareFlag", 2));
		}


}  else

if(msg.what == 9) {
	airplane.shutDown();
}  else

if(msg.what == 11) {
	doNixplay();
}
	else
if(msg.what == 16){
		// Fades the label over 1 s. Fill-after keeps it transparent until the end callback hides
		// it.
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(1000);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.speedLimitsTV).setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		findViewById(R.id.speedLimitsTV).startAnimation(animation);
} else
	if(msg.what == 17){
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(1000);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.speedLimitsSignLL).setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		findViewById(R.id.speedLimitsSignLL).startAnimation(animation);
		// Clearing the sign also resets the gauge's limit to 0.
		if(speedometer != null)
			speedometer.setSpeedLimit(0);
	} else

if (msg.what == 18) {
	if (findViewById(R.id.buttonCheckoutExpandableLV) != null) {

	}
	findViewById(R.id.buttonCheckoutExpandableLV).setVisibility(View.VISIBLE);

} else

{
	Log.d(TAG, "handle wrong msg " + msg.what);
}
}
};

	private Runnable windowCloserRunnable1 = new Runnable() {

		@Override
		public void run() {
			// Repeats every 300 ms while currentFocus1 stays above 0 after each decrement.
			if(SDK < 21 && !powerPressed)
				sendBroadcast(new Intent( Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

			if(SDK >= 11)
				getWindow().getDecorView().setSystemUiVisibility(1);


			if(SDK < 21){
				ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(
						Context.ACTIVITY_SERVICE);
				ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
				if (cn != null
						&& cn.getClassName().equals("com.android.systemui.recent.RecentsActivity")) {
					Intent closeRecents = new Intent("com.android.systemui.recent.action.TOGGLE_RECENTS");
					closeRecents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					ComponentName recents = new ComponentName("com.android.systemui",
							"com.android.systemui.recent.RecentsActivity");
					closeRecents.setComponent(recents);
					startActivity(closeRecents);
				}

			} else {
				ActivityManager activityManager = (ActivityManager) getApplicationContext().
						getSystemService(Context.ACTIVITY_SERVICE);

				// From SDK 21 on, the task is pulled back to the front instead of the recents
				// screen being closed.
				activityManager.moveTaskToFront(getTaskId(), 0);
			}

			currentFocus1--;

			if (currentFocus1 > 0) {
				windowCloseHandler1.postDelayed(windowCloserRunnable1, 300);
			}
		}
	};

	private Runnable windowCloserRunnable2 = new Runnable() {

		@Override
		public void run() {

			if(!isPaused ) {
				if (SDK >= 21) {
					// The status bar manager is reached by reflection, so each step logs its
					// failure instead of throwing.
					Object statusBarService = getSystemService("statusbar");
					Class<?> statusbarManager = null;

					try {
						statusbarManager = Class.forName("android.app.StatusBarManager");
					} catch (Exception e) {
						Log.e(TAG, "" + e);
					}
					Method
							collapseStatusBar = null;

					try {
						if (Build.VERSION.SDK_INT > 16) {
							collapseStatusBar = statusbarManager.getMethod("collapsePanels");
						} else {
							collapseStatusBar = statusbarManager.getMethod("collapse");

						}
					} catch (Exception e) {
						Log.e(TAG, "" + e);
					}

					try {
						collapseStatusBar.setAccessible(true);
						collapseStatusBar.invoke(statusBarService);
					} catch (Exception e) {
						Log.e(TAG, "" + e);
					}

				}

				currentFocus2--;
				// Repeats every 500 ms only while the activity is not paused and the counter stays
				// positive.
				if (!isPaused && currentFocus2 > 0) {
					windowCloseHandler2.postDelayed(windowCloserRunnable2, 500);
				}
			}
		}
	};

	BroadcastReceiver BatteryInfo = new BroadcastReceiver() {

		@Override
		public void onReceive(Context ctxt, Intent intent) {
			Bundle bundle = intent.getExtras();
			// Defaults to 50% when the extras can't be read.
			int level = 50;
			try {
				// Percent from the raw reading, e.g. level 45 of scale 50 gives 90.
				level = bundle.getInt("level") * 100 / bundle.getInt("scale");
			} catch (Exception e) {
				e.printStackTrace();
			}
			int voltage = 2;
			try {
				voltage = bundle.getInt("voltage");
				// millivolts to volts
				if (voltage > 1000) {
					// Integer division keeps whole volts only: 4200 mV becomes 4 V.
					voltage /= 1000;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			lastBatteryState = "Battery: " + (bundle.getInt("plugged") != 0 ? "charging" : "") + " " + level + "% " + voltage + "v";
			analyzeDCstatus(bundle.getInt("plugged"), level);
		}
	};

	private SurfaceHolder.Callback cameraSurfaceHolderCallbacks = new SurfaceHolder.Callback() {

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
				Log.d(TAG, "Camera.stopPreview");
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			int camId = 0;
			// Falls back to the default camera if opening or attaching the preview fails; the
			// surface callbacks hold the only reference, which is released on destroy.
			mCamera = null;
			try {
				if (camId > Camera.getNumberOfCameras() - 1) {
					camId = Camera.getNumberOfCameras() - 1;
				}
				mCamera = Camera.open(camId);
				mCamera.setPreviewDisplay(holder);
			} catch (Exception e) {
			}
			// fall back to the default camera
			if (mCamera == null) {
				try {
					mCamera = Camera.open();
				} catch (Exception e) {
				}
			}
			if (mCamera == null) {
				mytoast("Camera preview error! No camera?");
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (mCamera == null) {
				mytoast("Camera error. No active camera");
			} else {
				Camera.Parameters cameraParameters = mCamera.getParameters();
				if (Build.VERSION.SDK_INT < 14 || cameraParameters.isAutoWhiteBalanceLockSupported()) {
					cameraParameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
					setCaperaParameter(cameraParameters, "setWhiteBalance");
				}
				// The preview and picture sizes both use the display dimensions.
				cameraParameters.setPreviewSize(dispWidth, dispHeight);
				setCaperaParameter(cameraParameters, "setPreviewSize");
				cameraParameters.setPictureSize(dispWidth, dispHeight);
				setCaperaParameter(cameraParameters, "setPictureSize");
				cameraParameters.setExposureCompensation(0);
				setCaperaParameter(cameraParameters, "setExposureCompensation");
				cameraParameters.setPictureFormat(ImageFormat.JPEG);
				setCaperaParameter(cameraParameters, "setPictureFormat");
				cameraParameters.setJpegQuality(100);
				setCaperaParameter(cameraParameters, "setJpegQuality");
				List<String> focusModes = cameraParameters.getSupportedFocusModes();
				// Continuous-picture focus is preferred, then auto; otherwise the camera's default
				// focus mode stays.
				if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					setCaperaParameter(cameraParameters, "FOCUS_MODE_CONTINUOUS_PICTURE");
				} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
					cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					setCaperaParameter(cameraParameters, "FOCUS_MODE_AUTO");
				}
				try {
					mCamera.startPreview();
				} catch (Exception e) {
					mytoast("Camera error. No camera?");
				}
			}
		}
	};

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

                        tvMapnik.setText("Zoom: " + 100 * (e.getZoomLevel() - mMapView.getMinZoomLevel())
                                / (mMapView.getMaxZoomLevel() - mMapView.getMinZoomLevel()) + "%" // scaled zlvl 0-100%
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

                mMapController = mMapView.getController();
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
                ((CustomNavigatorSign) findViewById(R.id.navigator)).dropZero = true;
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
                bu.setTag(1000 + ee);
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

	/**
	 * Restarting always drops the previous location manager and any queued messages 5 and 15
	 * first, so only one manager sends updates and at most one message 5 from here is pending.
	 */
	void startGPS() {
		waiting4responceGPSCount = 0;
		waiting4goodGPSCount = 0;

		mHandler.removeMessages(5);
		mHandler.removeMessages(15);

		if (mLocationManager != null) {
			mLocationManager.removeUpdates();
			mLocationManager = null;
		}

		// The GPS dot is reset on the UI thread because startGPS may be called from another
		// thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dotGPS.setChecked(false);
				dotGPS.invalidate();
			}
		});

		mLocationManager = new MyLocationManager(main.this, this, false,
                new OnLocationDetectectionListener() {
                    @Override
                    public void onLocationDetected(Location loc) {
                        postDeviceStatLog("GPS " + loc.getExtras().getString("statusString"));
                    }
                });

		mLocationManager.startLocating();

		// Message 5 is queued one second after locating starts.
		mHandler.sendMessageDelayed(Message.obtain(mHandler, 5, ""), 1000L);
	}

	void postDeviceStatLog(String theCrash) {
		Log.d(TAG, "main: postDeviceStatLog: " + theCrash);
		try {
			String uid = _sdfWatchUID.format(new Date());
			JSONObject json = new JSONObject();
			json.put("created", uid);
			json.put("crash", "" + theCrash);
			// Every entry is stored as log type 16, keyed by a millisecond timestamp.
			String sql = "insert into logs (uid,type,json) values (?," + 16 + ",?)";
			// Double quotes in the JSON are stored as single quotes. Any failure is only logged,
			// so a status line can be lost without notice.
			db.execSQL(sql, new Object[] { uid, json.toString().replaceAll("\"", "'") });
		} catch (Exception e) {
			Log.e(TAG, "postDeviceStatLog err: " + e);
		}
	}

	void postAmplitudeLog(int dB) {
	}

	// Uses the cached image file if there is one, otherwise renders the icon glyph or the name onto a bitmap
	Drawable drawName(int imageID, String name, String img, int maxW, int maxH) {
		// Returns null only when there is no image id, no name and no icon name.
		if (imageID == 0 && name.trim().equals("") && img.trim().equals("")) {
			return null;
		}

		Drawable drawable = null;
		// A cached file named filenameImg plus the id takes priority over any drawn text.
		if (imageID > 0) {
			try {
				drawable = Drawable.createFromPath(filenameImg + imageID);
			} catch (Exception e) {
				Log.e(TAG, "drawName err: " + e);
			}

			if (drawable != null) {
				return drawable;
			}
		}

		int iconInt = 0;
		Rect bounds = new Rect();
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		if ((!img.equals("")) && (!img.equals("null"))) {
			try {
				// The icon glyph is looked up by reflection as the string resource "fa_" + img. If
				// there is no such resource, iconInt stays 0 and the plain name is drawn instead.
				Field ohYeah = R.string.class.getField("fa_" + img);
				iconInt = ohYeah.getInt(null);

				name = getString(iconInt);
				paint.setTextAlign(Paint.Align.LEFT);
				paint.setFlags(Paint.ANTI_ALIAS_FLAG);
				paint.setTextSize(dispHeight / 4f);
				paint.setTypeface(font);
			} catch (Exception e) {
				iconInt = 0;
			}
		}

		if (iconInt == 0) {
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			// Text size shrinks with name length, e.g. maxW 100 and "Adult" gives 200 / 5 = 40.
			paint.setTextSize(maxW * 2 / name.length());
		}
		paint.getTextBounds(name, 0, name.length(), bounds);
		String s[] = null;
		int lastRowsBottom = bounds.bottom;
		// Names over 10 characters are wrapped at spaces, commas and newlines into rows of about
		// 10 characters, drawn at a fixed size, e.g. maxW 100 gives 20.
		if (name.length() > 10) {
			paint.setTextSize(maxW * 2 / 10);
			Rect bounds2 = new Rect();
			String tmpStr = "";
			String splitter = " |,|\n";
			s = name.replace("\\n", "\n\\n").split(splitter);

			name = "";
			for (int i = 0; i < s.length; i++) {
				if (tmpStr.length() + s[i].length() <= 10 && (!(s[i].substring(0, 1).equals("\\n")))) {
					tmpStr += (tmpStr.length() > 0 ? " " : "") + s[i];
					paint.getTextBounds(tmpStr, 0, tmpStr.length(), bounds2);

					if (bounds2.width() > bounds.width())
						bounds.set(bounds2.left, bounds2.top, bounds2.right, bounds2.left);

					name += (name.length() > 0 ? " " : "") + s[i];
				}
				else {
					if ((s[i].substring(0, 1)).equals("\\n")) {
						tmpStr = s[i].substring(2, s[i].length() - 2);
					}
					else {
						tmpStr = s[i];
					}

					lastRowsBottom += bounds.bottom;
					name += (name.length() > 0 ? "\n" : "");

					if ((s[i].substring(0, 1)).equals("\\n")) {
						name += s[i].substring(2, s[i].length() - 2);
					}
					else {
						name += s[i];
					}
				}
			}
			paint.getTextBounds(tmpStr, 0, tmpStr.length(), bounds2);
			if (bounds2.width() > bounds.width())
				bounds.set(bounds2.left, bounds2.top, bounds2.right, bounds2.left);
		}

		// Create blank bitmap
		Bitmap bmOverlay = Bitmap.createBitmap((int) Math.max(bounds.width() * 1.2f, maxW),
				(int) Math.max(maxH, bounds.height() * 1.2f), Bitmap.Config.RGB_565);
		// Create canvas
		Canvas canvas = new Canvas(bmOverlay);

		Paint paint0 = new Paint();
		paint0.setColor(Color.parseColor("#e2e2e2"));
		// The whole bitmap is filled grey first because RGB_565 has no transparency.
		canvas.drawRect(0, 0, bmOverlay.getWidth(), bmOverlay.getHeight(), paint0);

		if (s == null)
			canvas.drawText(name, (bmOverlay.getWidth() - bounds.width()) / 2,
					bmOverlay.getHeight() * 0.90f - (bmOverlay.getHeight() - bounds.height()) / 2, paint);
		else {
			s = name.split("\n");
			int startWithRow = (bmOverlay.getHeight() - bounds.height() * s.length) / 2;
			for (int i = 0; i < s.length; i++) {
				canvas.drawText(s[i].replace("\\n", ""), (bmOverlay.getWidth() - bounds.width()) / 2, startWithRow
						+ bounds.height() * i * 1.3f, paint);

			}
		}
		drawable = new BitmapDrawable(getResources(), bmOverlay);
		return drawable;
	}

	void setTypeVolumePopups() {
		// Button sizes come from the layout's measured size, so until it has been laid out this
		// retries every 200 ms on the UI thread.
		if (typeBigLayout.getWidth() == 0) {

			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
					Thread.sleep(200);
					} catch (Exception e) {
						e.printStackTrace();
					}

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							setTypeVolumePopups();
						}
					});
				}
			}).start();

			return;
		}

		if (db != null && db.isOpen()) {
			Cursor c = null;

			int driverscount = 0;
			typeBigLayoutScroll.removeAllViews();

			// default type of passenger
			defaultPassengerType = "one";

			float tipeButtWidth;
			int indent;
			String query;
			float tipeButtWidthVisible;
			float onLeftOfFirst = 0;

			// Three buttons per row. E.g. height 600 gives a button of 600 * 0.8 * 0.33 = 158.4,
			// and width 1000 gives indent (1000 - 475.2) / 4 = 131.
			tipeButtWidth = typeBigLayout.getHeight() * 0.8f * 0.33f;
			tipeButtWidthVisible = typeBigLayout.getWidth();

			indent = (int) ((tipeButtWidthVisible - 3 * tipeButtWidth) / 4);
			onLeftOfFirst = tipeButtWidth;
			query = "select * from " + "passengerTypes" + " where showOnDevice=1 order by position;";
			c = db.rawQuery(query, null);

			driverscount = c.getCount();
			float shiftup = dispHeight * 0.02f;

			// The requested image width matches the drawn button size.
			String iS = prefs.getString("serverSSL", "https://transit-server.example") + prefs.getString("apilevel", "")
					+ "/api.php?action=binary&type=passengerType&field=image&" + "width=" + (int) (onLeftOfFirst * 0.9f)
					+ "&id=";

			String name = "";
			String img = "";
			int imageID = 0;
			int id = -1;
			int position = -1;
			boolean first = false;

			if (c != null && c.moveToFirst()) {
				first = true;
			}
			for (int i = 0; i < driverscount; i++) {
				if (!first && !c.moveToNext()) {
					id = -1;
					position = -1;
					img = "";
					name = "";
					imageID = 0;
				}
				else {
					first = false;
					position = c.getInt(c.getColumnIndex("position"));
					id = c.getInt(c.getColumnIndex("id"));
					img = c.getString(c.getColumnIndex("icon"));
					name = c.getString(c.getColumnIndex("name"));
					imageID = c.getInt(c.getColumnIndex("image"));
				}

				LinearLayout bu = new LinearLayout(this);
				bu.setBackgroundResource(R.drawable.button_indicator_percent_selector);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (onLeftOfFirst * 0.9f),
						(int) (onLeftOfFirst * 0.9f));
				// Button i goes to column i % 3 and row i / 3.
				lp.setMargins((int) (indent + (i % 3) * onLeftOfFirst), (int) ((i / 3) * onLeftOfFirst + shiftup), 0, 0);
				bu.setLayoutParams(lp);
				bu.setPadding(5, 5, 5, 5);
				// The button and its counter share the tag position + 3000.
				bu.setTag(position + 3000);
				bu.setOnClickListener(this);
				bu.setGravity(Gravity.CENTER);

				FetchableImageView buI = new FetchableImageView(this, null);

				// A server image is fetched only when the row has an image id. The drawn name
				// serves as the fallback drawable.
				buI.setImage(imageID > 0 ? (iS + id) : null,
                        drawName(id, name, img, (int) (0.99f * onLeftOfFirst), (int) (0.99f * onLeftOfFirst)));

				// Ids start at 1 so each counter can align to its own button's right and bottom
				// edges.
				bu.setId(i + 1);
				bu.addView(buI);

				typeBigLayoutScroll.addView(bu);

				TextView tv = new TextView(this);
				tv.setBackgroundResource(R.drawable.counter_bg);
				lp = new RelativeLayout.LayoutParams(50, 50);
				lp.setMargins(0, 0, 0, 0);
				lp.addRule(RelativeLayout.ALIGN_RIGHT, bu.getId());
				lp.addRule(RelativeLayout.ALIGN_BOTTOM, bu.getId());
				tv.setLayoutParams(lp);
				tv.setGravity(Gravity.CENTER);
				tv.setTag(position + 3000);
				tv.setTextSize(17);
				tv.setSingleLine(true);
				tv.setTextColor(Color.RED);
				tv.setText("0");

				typeBigLayoutScroll.addView(tv);
			}
			c.close();

			volumeBigScrollview.removeAllViews();

			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			lp2.setMargins(0, 5, 0, 5);
			// FIRST Button - Announce current stop
			Button bu = new Button(this);
			bu.setTag(4000);
			bu.setOnClickListener(this);
			bu.setTextSize(25);
			bu.setSingleLine(true);
			bu.setText("Announce current stop");
			bu.setBackgroundResource(R.drawable.button_incidents_selector);
			bu.setLayoutParams(lp2);

			volumeBigScrollview.addView(bu);

			// SECOND Button - Announce route and destination
			bu = new Button(this);
			bu.setTag(4001);
			bu.setOnClickListener(this);
			bu.setTextSize(25);
			bu.setSingleLine(true);
			bu.setText("Route and destination");
			bu.setBackgroundResource(R.drawable.button_incidents_selector);
			bu.setLayoutParams(lp2);

			volumeBigScrollview.addView(bu);

			if (sendLed) {
				if (sendToTransign) {
					// THIRD Button - LED: display Bus Full
					bu = new Button(this);
					bu.setTag(4002);
					bu.setOnClickListener(this);
					bu.setTextSize(25);
					bu.setSingleLine(true);
					bu.setText("LED: display Bus Full");
					bu.setBackgroundResource(R.drawable.button_incidents_selector);
					bu.setLayoutParams(lp2);
					bu.setEnabled(sendLed);
					// Rebuilding the LED buttons also resets their display state.
					LEDdisplay1Active = false;

					volumeBigScrollview.addView(bu);

					// FOURTH Button - LED: start Count Down
					bu = new Button(this);
					bu.setTag(4003);
					bu.setOnClickListener(this);
					bu.setTextSize(25);
					bu.setSingleLine(true);
					bu.setText("LED: start Count Down");
					bu.setBackgroundResource(R.drawable.button_incidents_selector);
					bu.setLayoutParams(lp2);
					bu.setEnabled(sendLed);
					LEDdisplay1Countdown = 0;

					volumeBigScrollview.addView(bu);
				}

				if (sendToLuminator) {
					// FIFTH Button - LED: Enter PR code
					bu = new Button(this);
					bu.setTag(4004);
					bu.setOnClickListener(this);
					bu.setTextSize(25);
					bu.setSingleLine(true);
					bu.setText("LED: Enter PR code");
					bu.setBackgroundResource(R.drawable.button_incidents_selector);
					bu.setLayoutParams(lp2);
					bu.setEnabled(sendLed);
					LEDdisplayPRcode = null;

					volumeBigScrollview.addView(bu);
				}
			}

			// .. specialAnn
			query = "select * from specialAnn order by id;";
			c = db.rawQuery(query, null);

			driverscount = c.getCount();
			if (driverscount > 0) {
				first = false;

				if (c != null && c.moveToFirst()) {
					first = true;
				}
				for (int i = 0; i < driverscount; i++) {
					if (!first && !c.moveToNext()) {
						name = "";
					}
					else {
						first = false;
						id = c.getInt(c.getColumnIndex("id"));
						name = c.getString(c.getColumnIndex("name"));
					}

					bu = new Button(this);
					// Special announcement tags run from 4010 by row order, above the fixed 4000
					// to 4004 buttons. Reordering the query changes which row a tag means.
					bu.setTag(i + 4000 + 10);
					bu.setOnClickListener(this);
					bu.setTextSize(25);
					bu.setSingleLine(true);
					bu.setText(name);
					bu.setBackgroundResource(R.drawable.button_incidents_selector);
					bu.setLayoutParams(lp2);
					volumeBigScrollview.addView(bu);
				}
			}
			c.close();

			// ALARMS
			setAlarmsPopups();
		}
		else {
			// Without an open database the screen cannot be built, so the service is told to stop
			// and the activity closes.
			Log.e(TAG, "main: DB not opens in setTypeVolumePopups! send stops");
			sendBroadcast(new Intent("PassioServiceStop"));
			mytoast("Database fails!");
			finish();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			// With the bar's 0 to 100 range, 0 gives 0.8, 50 gives 1.0 and 100 gives 1.2.
			volumeKoeff = (progress - 50f) / 250f + 1;

			updateVolumeBigLayoutUI(volumeKoeff, false, true);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		updateVolumeBigLayoutUI(volumeKoeff, false, true);

		if (extAudioRecorder != null) {
			// The recorder is told to ignore input before the test beep plays, so the beep is not
			// taken as its own sound.
			extAudioRecorder.ignoreRecord = true;
		}

		// Transient focus with ducking lets other audio lower rather than stop for the beep.
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

		soundPool.play(beepSoundId1, 1f, 1f, 1, 0, 1f);

		if (extAudioRecorder != null) {
			extAudioRecorder.clearIgnoring(3000);
		}

		audioManager.abandonAudioFocus(this);
		seekBar.setTag(true);

	}

	void setAlarmsPopups() {
		alertBigScrollview.removeAllViews();

		String query = "select * from incidents order by id;";
		Cursor c = db.rawQuery(query, null);

		int driverscount = c.getCount();

		if (driverscount > 0) {
			boolean first = false;
			if (c != null && c.moveToFirst()) {
				first = true;
			}
			for (int i = 0; i < driverscount; i++) {
				String name;
				boolean alarm;

				if (!first && !c.moveToNext()) {
					name = "error";
					alarm = false;
				}
				else {
					first = false;
					c.getInt(c.getColumnIndex("id"));
					name = c.getString(c.getColumnIndex("name"));
					alarm = (c.getInt(c.getColumnIndex("alert")) > 0);
				}

				Button bu = new Button(this);

				if (alarm) {
					bu.setTextColor(Color.RED);
				}
				else {
					bu.setTextColor(Color.BLACK);
				}

				bu.setSelected(false);

				bu.setBackgroundResource(R.drawable.button_incidents_selector);
				// Alarm tags are 5000 plus the row index in id order.
				bu.setTag(5000 + i);
				bu.setOnClickListener(this);

				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
				lp2.setMargins(0, 5, 0, 5);
				bu.setLayoutParams(lp2);
				bu.setTextSize(22);
				bu.setSingleLine(true);
				bu.setText(name);
				alertBigScrollview.addView(bu);
			}
		}
		else {
			TextView tv = new TextView(this);
			tv.setText("No announcements");
			alertBigScrollview.addView(tv);
		}
		c.close();
	}

	void checkWebtime() {
		if (isOnline()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
		            Log.d(TAG, "  - - - - - - - >>>>> checkWebtime");
					sntp_client client = new sntp_client();

					// Before the request, 60 bytes sent and one request are added to the daily
					// counters. The 48 bytes received are added only on success.
					prefs.edit().putLong("trafficTx24", prefs.getLong("trafficTx24", 0) + 48 + 12).commit();
					prefs.edit().putInt("trafficN24", prefs.getInt("trafficN24", 0) + 1).commit();

					// The server gets 10 seconds to answer. On failure nothing besides the
					// counters changes.
					if (client.requestTime("pool.ntp.org", 10 * 1000)) {
						prefs.edit().putLong("trafficRx24", prefs.getLong("trafficRx24", 0) + 48).commit();

						long gotTime = client.getNtpTime();
						// Timeshift is server time minus device time. E.g. server 12:00:05 and
						// device 12:00:00 gives +5000 ms.
						timeshift = gotTime - System.currentTimeMillis();

						Log.d(TAG, "checkWebtime, timeshift=" + timeshift + " (" + (timeshift / 1000) + " sec == "
								+ (timeshift / (60 * 1000)) + " min)");

						SharedPreferences.Editor ed = prefs.edit();
						// The next check is scheduled a day ahead only while the time alert
						// preference is on. Otherwise it is stored as 0.
						if (prefs_default.getBoolean("currentTimeAlert", true)) {
							ed.putLong("nextWebTimeCheck", System.currentTimeMillis() + 24 * 3600 * 1000);
						}
						else {
							ed.putLong("nextWebTimeCheck", 0);

						}
						ed.putLong("timeshift", timeshift);
						ed.putLong("curTimeChecked", System.currentTimeMillis());
						ed.commit();

						updatetextViewClockA(true);

						// The report dialog is shown only in interactive mode. The toast is always
						// shown.
						if (!nonInteractiveMode) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									updatetextViewClockA(true);

									// This local formatter hides the field of the same name and
									// drops the milliseconds.
									SimpleDateFormat _sdfWatchTimeFullS = new SimpleDateFormat("HH:mm:ss",
											Locale.getDefault());
									AlertDialog ad;
									try {
										ad = new AlertDialog.Builder(main.this).setTitle("pool.ntp.org report")
												.setMessage(
														"Exact time is\n" + _sdfWatchTimeFullS.format(new Date(gotTime))
																+ "\nand on board:\n"
																+ _sdfWatchTimeFullS.format(new Date(System.currentTimeMillis()))
																+ "\nso timeshift is " + (timeshift / 1000) + " sec")
												.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialog, int which) {
													}
												}).create();
										ad.show();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}

						mytoast("Time corrected from the web (" + (timeshift / (60 * 1000)) + " min)");
					}
				}
			}).start();
		}
	}

    void checkTime(long gpsTime)
    {
        if(gpsTime > 0)
        {
            timeNotChecked = false;


            // Both times are reduced to their offset within the hour, so a wrong hour or time zone
            // on the device never counts as drift. Example: GPS 10:15:30 gives 930000, device
            // 11:15:20 gives 920000, so the shift is 10000 ms.
            if(prefs_default.getBoolean("currentTimeAlert", true))
            {
                // minutes and seconds within the hour, in ms
                long gpsTimeF = gpsTime % 3600000l;
                long currentTimeMillisF = System.currentTimeMillis() % 3600000l;

                // Skipped while either clock is in the first 7 minutes of the hour, where the
                // within-hour values may fall on opposite sides of the hour boundary.
                if(Math.abs(gpsTimeF)>7*60*1000)
                {
                    if(Math.abs(currentTimeMillisF)>7*60*1000)
                    {
                        long timeshift_ = gpsTimeF - currentTimeMillisF;
                        // Only a change of more than 5 s against the stored shift triggers an
                        // update.
                        if(Math.abs(timeshift_-timeshift)>5*1000)
                        {
                            long nextWebTimeCheck = prefs.getLong("nextWebTimeCheck", 0);

                            SharedPreferences.Editor ed = prefs.edit();

                            // A shift over 7 minutes is not applied locally. It only schedules a
                            // web time check, and the previous timeshift is written back
                            // unchanged.
                            if(Math.abs(timeshift_) > Math.abs(7 * 60 * 1000))
                            {
                                if(nextWebTimeCheck==0)
                                {
                                    nextWebTimeCheck = System.currentTimeMillis();
                                    ed.putLong("nextWebTimeCheck", nextWebTimeCheck);
                                }
                            }
                            else
                                timeshift = timeshift_;

                            ed.putLong("timeshift", timeshift);

                            ed.putLong("curTimeChecked", System.currentTimeMillis());

                            ed.commit();

                            updatetextViewClockA(true);

                            // Runs the web check once its scheduled time has arrived, including
                            // the moment it was first scheduled above.
                            if(nextWebTimeCheck <= System.currentTimeMillis())
                                checkWebtime();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onLocationDetected(Location mLocation)
    {
        int travelDistance = 0;

        // A speed of -0.999f marks a fix produced by the virtual route. The native GPS never
        // reports that value.
        float speed = mLocation.getSpeed(); //Function Returns : Gets the speed if it is available, or 0.0 if no speed is available.

        // While the virtual route is on, real fixes are dropped so the two sources never mix.
        if(buttonMapVirtual.isChecked() && speed!=-0.999f)
        {
            Log.d(TAG,"virtual route is ON. native GPS ignored;");
            ignoredGPS++;
            return;
        }


        if(mLastLocation!=null)
        {
            if(lastPostloggedLocation == null)
            {
                // The first fix after start has nothing to measure against, so twice the minimum
                // is used to make sure it passes the distance threshold.
                travelDistance = minTravelDistance * 2;
            }
            else
            {
                float[] results = new float[1];
                Location.distanceBetween(lastPostloggedLocation.getLatitude(), lastPostloggedLocation.getLongitude(), mLocation.getLatitude(), mLocation.getLongitude(), results);
                travelDistance  = (int) results[0];
            }

            // 4.464 m/s is about 10 mph. Below it the bearing between fixes is mostly noise, so
            // the previous driving angle is kept.
            if(speed==-0.999f || speed > 4.464)
                drivingAngle = (mLastLocation.bearingTo(mLocation) + 360) % 360;

            if(prevRideLocation != null && prefs_default.getBoolean("showSpeedLimits", false))
            {
                // Speed limits are requested at most every 30 s, and only for moves of 10 to 500
                // m. Longer jumps are treated as GPS glitches but still move the reference point.
                if(System.currentTimeMillis()-lastSpeedLimitRequested>30*1000)
                {
                    float[] results = new float[1];
                    Location.distanceBetween(prevRideLocation.getLatitude(), prevRideLocation.getLongitude(), mLocation.getLatitude(), mLocation.getLongitude(), results);
                    travelDistance  = (int) results[0];
                    if (travelDistance >= 10)
                    {
                        if(travelDistance <= 500) //check for glitch
                            querySpeedLimits(prevRideLocation, mLocation);

                        prevRideLocation = mLocation;
                    }
                }
            }
            else
                prevRideLocation = mLocation;
        }

        mLastLocation = mLocation;


        int sats = 0;
        // Extras can be missing or lack "satellites", so the count falls back to 0.
        try
        {
            sats = mLastLocation.getExtras().getInt("satellites");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }


        String s = "" +
                (Math.round(mLastLocation.getLatitude() * 1000.0) / 1000.0) + ", " +
                (Math.round(mLastLocation.getLongitude() * 1000.0) / 1000.0) + "\n" +
                (sats > 0 ? sats + " satellites" : "") +
                "\nUPD: " + _sdfWatchTimeGPS.format(new Date(mLastLocation.getTime()));

        SharedPreferences.Editor ed = prefs.edit();
        ed.putFloat("currentLocationLatitude", (float) mLastLocation.getLatitude());
        ed.putFloat("currentLocationLongitude", (float) mLastLocation.getLongitude());
        ed.putString("currentLocationString", s);
        ed.apply();

        // The stored location and the GPS indicator are updated before the accuracy check, so an
        // inaccurate fix still shows as received but is never posted.
        waiting4responceGPSCount = 1;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                dotGPS.setChecked(true);
                dotGPS.invalidate();
            }
        });

        if(minLocationAccuracy>0 && mLocation.getAccuracy()>minLocationAccuracy)
        {
            Log.d(TAG,"OOS or GPS accuracy is " + mLocation.getAccuracy() + ", ignored");

            ignoredGPS++;
            return;
        }
        postLocation(null, travelDistance, false);

        shouldWeAutoGoIS(false);

        if(buttonCenterCoverLL.getVisibility()!=View.VISIBLE &&  !OOS)
        {
            checkDistanceAll();
            if(prefs_default.getBoolean("smartStopJump", false))
                smartStopJumping();
        }

        // Virtual fixes carry no real speed, so a random value from 0 to 10 divided by 4.464 (0 to
        // about 2.24 m/s) is stored to keep the speedometer moving.
        if(speed==-0.999f)
        {
            speed = Math.min(30, Math.max((drivingSpeed*0+(float)Math.random()*10) / 4.4639997f, 0.f));
            mLocation.setSpeed( speed );
        }

        // m/s to km/h (x3.6) to mph (x0.62). Example: 10 m/s gives 22.32.
        drivingSpeed = speed*3.6f*0.62f;
        if(speedometer != null)
            speedometer.setValue((int)drivingSpeed);

        checkAndResetAPCBySpeed();

        checkDimSpeed(mLocation);

        if(!OOS)
        {
            checkDoorTriggerBySpeed();
            leftDistance(null);
            navigator();
        }

        // Clock drift is checked only until a fix with a positive time arrives. After that
        // checkTime clears the flag.
        if(timeNotChecked)
            checkTime(mLastLocation.getTime());


        setPointOnMap(null);
    }

    /**
     * Automatically puts the vehicle in service at the first stop. It acts only while out of
     * service and with GoInServiceAt1stop set, unless debugForce is true.
     */
    void shouldWeAutoGoIS(boolean debugForce)
    {
        if(!OOS || !GoInServiceAt1stop)
        {
            return;
        }

        boolean isValid = !newOOSflowIsBadDriverAndRouteOnClose(false);
        if(!isValid && !debugForce)
        {
            if(nonInteractiveMode)
                nonInteractiveDebugLog("invalid state: no route or driver");

            return;
        }

        boolean isRouteActive;
        isRouteActive = !isOutdatedByCalendar(currentRouteId, 0, false);

        if(nonInteractiveMode)
            nonInteractiveDebugLog("-------------- checking: is this Route Active ? " + isRouteActive);

        if(isRouteActive || debugForce)
        {
            boolean atTheStopNearBy = checkDistance2start() || debugForce;

            if(nonInteractiveMode)
                nonInteractiveDebugLog("near 1st stop? " + atTheStopNearBy);

            if(atTheStopNearBy)
            {
                Log.d(TAG,"shouldWeAutoGoIS: resets GoInServiceAt1stop temporary, -> and will call checkOutOfService for IS");

                // Cleared before checkOutOfService so the automatic switch happens once, and later
                // fixes return early.
                GoInServiceAt1stop = false;

                checkOutOfService(false, true);

                toggleNewControllerDimCoverLL(false);
            }
        }
    }

    /**
     * True when the current location is inside the radius or the announcement radius of the
     * current stop, and that stop is the first of the current trip.
     */
    boolean checkDistance2start()
    {
        boolean ret = false;

        if(allStops==null || allStops.size()==0 || mLastLocation==null)
        {
            if(nonInteractiveMode)
                nonInteractiveDebugLog("no stops on route!");
            return ret;
        }

        int currentStopPosition = prefs.getInt("currentStopPosition", -1);

        if(currentStopPosition < 0)
        {
            if(nonInteractiveMode)
                nonInteractiveDebugLog("wrong current Stop Position");
            return ret;
        }

        int stopIndexInAllStops = -1;
        for(int i = 0; i< allStops.size(); i++)
        {
            // Matches the stop by trip and position. The first match in list order wins.
            if( allStops.get(i).getExtras().getInt("trip") == currentTrip && allStops.get(i).getExtras().getInt("position") == currentStopPosition)
            {
                stopIndexInAllStops = i;
                break;
            }
        }

        if( stopIndexInAllStops < 0 || stopIndexInAllStops >= allStops.size())
        {
            if(nonInteractiveMode)
                nonInteractiveDebugLog("weird! stop was not found in trips");
            return ret;
        }

        // An earlier entry of the same trip with a lower position means the current stop is not
        // the trip's first.
        if(stopIndexInAllStops>0 && allStops.get(stopIndexInAllStops-1).getExtras().getInt("trip") == currentTrip  && allStops.get(stopIndexInAllStops-1).getExtras().getInt("position") < currentStopPosition)
        {
            stopIndexInAllStops = -1;
            if(nonInteractiveMode)
                nonInteractiveDebugLog("this is not a 1st stop of the trip");

        }


        if(stopIndexInAllStops < 0)
        {
            if(nonInteractiveMode)
                nonInteractiveDebugLog("weird! no 1st stop in trips");
            return ret;
        }

        Location item = allStops.get(stopIndexInAllStops);

        int rad2 = item.getExtras().getInt("rad");
        int beforeAnnRadius = item.getExtras().getInt("beforeAnnRadius");


        float[] results = new float[1];
        Location.distanceBetween(mLastLocation.getLatitude(), mLastLocation.getLongitude(), item.getLatitude(), item.getLongitude(), results);

        if(nonInteractiveMode)
            nonInteractiveDebugLog("current geo distance=" + Math.round(results[0]) + "m, and stop radius=" + rad2 + "m, " + (results[0] <= rad2 ? "we are here":"still too far.."));

        if(results[0] <= rad2 || results[0] <= beforeAnnRadius)
        {
            ret = true;

            // With waitForTimepoint, the scheduled time of day must also lie within 5 minutes of
            // the corrected current time. An unparsable timepoint skips this check.
            if(waitForTimepoint)
            {
                Date myDate = parseTimePoint24hToDate(item.getExtras().getString("tripTimePoint"));

                if(myDate!=null)
                {
                    long currDate1 = parseTimePoint24hToDate(_sdfWatchTimeFull.format( new Date( System.currentTimeMillis() + timeshift) )).getTime();
                    if(myDate.getTime() < currDate1 - 5 * 60 * 1000 || myDate.getTime() > currDate1 + 5 * 60 * 1000)
                    {
                        ret = false;

                        if(nonInteractiveMode)
                            nonInteractiveDebugLog("outside of time " + _sdfWatchTimeFull.format(myDate));

                    }
                }
            }

            if(nonInteractiveMode)
                nonInteractiveDebugLog("finally, " + (ret ? "OK!" : "still waiting"));

        }

        return ret;
    }

    /**
     * Picks the route segment nearest the vehicle and builds the next-turn text, marker and sign
     * from the angle to the following segment.
     */
    void navigator()
    {
        long navigatorUpdated = System.currentTimeMillis();
        String s="";

        Boolean showMapNavigator = (leftDotsLayout.getVisibility() != View.VISIBLE);

        if(mLastLocation!=null && waypoints!=null && waypoints.size() > 0 && nextStopLocation!=null)
        {
            float d=0, minDcurr = 1000000000;
            int minIcurr = -1;
            Location loc = new Location("");
            Location locNext = new Location("");

            int size = waypoints.size();

            if(size>0)
            {
                for (int i = 0; i < size ; i++)
                {
                    try
                    {
                        // Indices wrap with % size, so the last waypoint joins back to the first.
                        if (i < waypoints.size() && waypoints.get(i % size) != null && waypoints.get((i + 1) % size) != null)
                        {
                            loc.setLatitude(waypoints.get(i % size).getLatitude());
                            loc.setLongitude(waypoints.get(i % size).getLongitude());

                            locNext.setLatitude(waypoints.get((i + 1) % size).getLatitude());
                            locNext.setLongitude(waypoints.get((i + 1) % size).getLongitude());

                            // The sum of distances to both ends is smallest for the segment the
                            // vehicle is on.
                            d = mLastLocation.distanceTo(loc) + mLastLocation.distanceTo(locNext);
                            if (d < minDcurr)
                            {
                                float b0 = (360 + loc.bearingTo(locNext))%360;
                                float b_ = (360 + mLastLocation.bearingTo(locNext))%360;

                                // segment must point along the driving direction and towards its end
                                if (Math.abs(b0 - drivingAngle) < 20 && Math.abs(b0 - b_) < 20)
                                {
                                    minDcurr = d;
                                    minIcurr = i;
                                }
                            }
                        }
                    } catch (Exception e)
                    {
                        Log.e(TAG, "navigator err " + e);
                    }
                }
            }

            size = waypoints.size();

            if(minIcurr!=-1 && size > 0)
            {
                Location loc1 = new Location("");
                Location locNext1 = new Location("");

                loc1.setLatitude(waypoints.get((minIcurr + 0) % size).getLatitude());
                loc1.setLongitude(waypoints.get((minIcurr + 0) % size).getLongitude());

                locNext1.setLatitude(waypoints.get((minIcurr + 1) % size).getLatitude());
                locNext1.setLongitude(waypoints.get((minIcurr + 1) % size).getLongitude());

                float b0 = (360 + loc1.bearingTo(locNext1))%360;

                loc1.setLatitude(waypoints.get((minIcurr + 1) % size).getLatitude());
                loc1.setLongitude(waypoints.get((minIcurr + 1) % size).getLongitude());

                locNext1.setLatitude(waypoints.get((minIcurr + 2) % size).getLatitude());
                locNext1.setLongitude(waypoints.get((minIcurr + 2) % size).getLongitude());
                float b =  (360+loc1.bearingTo(locNext1))%360;

                // Relative turn in 0..360, where under 180 turns right. absb is the deviation from
                // straight, 0..180. Example: b0=90 and b=180 give b=90 and absb=90, so "Turn
                // right".
                b = (360 + b - b0) %360;
                float absb = 180 - Math.abs(b - 180);

                if( showMapNavigator && navigatorMarker == null && mMapView!=null)
                {
                    navigatorMarker = new org.osmdroid.bonuspack.overlays.Marker(mMapView);
                    navigatorMarker.setAnchor(0.5f, 0.5f);
                    mMapView.getOverlays().add(navigatorMarker);
                }

                if(absb>=165)
                {
                    if (showMapNavigator)
                        navigatorMarker.setIcon(rotateNavigatorMarker(b0, (b < 165 ? R.drawable.ic_navigator_sharp_right : R.drawable.ic_navigator_u_turn), null));

                    s = "Turn " + (b<165 ? "sharp right":"around");
                }
                else if(absb>130)
                {
                    if (showMapNavigator)
                        navigatorMarker.setIcon(rotateNavigatorMarker(b0, (b < 180 ? R.drawable.ic_navigator_sharp_right : R.drawable.ic_navigator_sharp_left), null));

                    s = "Turn sharp " + (b<180 ? "right":"left");
                }
                else if(absb>60)
                {
                    if (showMapNavigator)
                        navigatorMarker.setIcon(rotateNavigatorMarker(b0, (b < 180 ? R.drawable.ic_navigator_turn_right : R.drawable.ic_navigator_turn_left), null));

                    s = "Turn " + (b<180 ? "right":"left");

                }
                else if(absb>25)
                {
                    if (showMapNavigator)
                        navigatorMarker.setIcon(rotateNavigatorMarker(b0, (b < 180 ? R.drawable.ic_navigator_slight_right : R.drawable.ic_navigator_slight_left), null));

                    s = "Turn slight " + (b<180 ? "right":"left");
                }
                else
                {
                    if (showMapNavigator)
                        navigatorMarker.setIcon(rotateNavigatorMarker(b0, R.drawable.ic_navigator_continue, null));

                    s = "Proceed straight";
                }

                s += " in ";

                // Distance to the end of the current segment, in feet.
                d = mLastLocation.distanceTo(loc1)*3.28084f; // in feet

                // Under 528 ft (0.1 mi) it is rounded to 10 ft. Under 15840 ft (3 mi) it is given
                // in tenths of a mile: 1000 ft gives round(1.89)=2, shown as 0.2 mi. Beyond that,
                // whole miles.
                if(d<528)
                    s += Math.round(d / 10) * 10 + " ft";
                else if(d<15840)
                    s += Math.round( d / 528) / 10.0f + " mi";
                else
                    s += Math.round( d / 5280) + " mi";

                if(showMapNavigator)
                {
                    navigatorMarker.setAlpha(0.4f);
                    navigatorMarker.setTitle(s);
                    navigatorMarker.setPosition(waypoints.get((minIcurr + 1) % size));
                    mMapView.invalidate();
                }

                if(findViewById(R.id.navigator)!=null)
                {
                    ((CustomNavigatorSign) findViewById(R.id.navigator)).setValues(d, b);
                }
            }
            else //no matching segment found
            {
                if(showMapNavigator && navigatorMarker!=null )
                    navigatorMarker.setAlpha(0.0f);

                if(findViewById(R.id.navigator)!=null)
                {
                    ((CustomNavigatorSign) findViewById(R.id.navigator)).setValues(0, 0);
                }
            }
        }

        if(!s.equals(""))
        {
            ((TextView) findViewById(R.id.turnByTurnNavigatorBottom)).setText(s);
        }
    }

    /**
     * Draws the icon rotated by angle into a bitmap one pixel smaller, optionally tinted. With
     * SRC_IN only the icon's own pixels take the color.
     */
    public BitmapDrawable rotateNavigatorMarker(float angle, int res, String color)
    {
        Bitmap myBitmap = BitmapFactory.decodeResource(getResources(), res);
        // Decoded resources may be immutable, so a mutable copy is made.
        myBitmap = myBitmap.copy(Bitmap.Config.ARGB_4444, true);

        Bitmap resultBitmap = Bitmap.createBitmap(myBitmap.getWidth()-1, myBitmap.getHeight()-1, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(resultBitmap);


        int i = ((int)(float) resultBitmap.getWidth() - myBitmap.getWidth())/2;


        Matrix mt = new Matrix();
        // Moves the icon centre (2 px higher) to the origin so the rotation turns it in place,
        // then shifts it to the centre of the result. Both final offsets use the width.
        mt.postTranslate(-myBitmap.getWidth()/2, -2-myBitmap.getHeight()/2);
        mt.postRotate(angle);
        mt.postTranslate(resultBitmap.getWidth()/2, resultBitmap.getWidth()/2);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(200);

        if(color!=null)
            paint.setColorFilter(new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(myBitmap, mt , paint);

        // Only resultBitmap is used after drawing, so the copy is freed at once.
        myBitmap.recycle();

        return new BitmapDrawable(getResources(), resultBitmap);
    }

    /**
     * Shows the distance to the next stop. overrideLocation, when given, replaces the last fix.
     */
    void leftDistance(Location overrideLocation)
    {
        String s = "";

        if((mLastLocation==null && overrideLocation==null) || nextStopLocation==null)
        {
            // incorrect parameters
            tvMapDistance.setText("");
        }
        else
        {
            float d;
            if(overrideLocation!=null)
                d = overrideLocation.distanceTo(nextStopLocation)*3.28084f;
            else
                d = mLastLocation.distanceTo(nextStopLocation)*3.28084f;

            if(d<528)
                s += (Math.round(d / 10) * 10) + " ft";
            else if(d<15840)
                s += ( Math.round( d / 528) / 10.0f ) + " mi";
            else
                s += ( Math.round( d / 5280) ) + " mi";

            tvMapDistance.setText(s+" to stop");
        }
    }

    void setLocationMarkerOnMap()
    {
        if(mMapView!=null)
        {
            // The incident marker is created once and only moved afterwards. IncidentLocation must
            // be set whenever a map view exists.
            if(alertMarker==null)
            {
                alertMarker = new org.osmdroid.bonuspack.overlays.Marker(mMapView);
                alertMarker.setAnchor(0.5f, 0.5f);
                alertMarker.setIcon(getResources().getDrawable(R.drawable.dot_here));
                alertMarker.setTitle("Incident!");
                alertMarker.setAlpha(0.4f);

                mMapView.getOverlays().add(alertMarker);
            }

            alertMarker.setPosition(new GeoPoint(IncidentLocation.getLatitude(), IncidentLocation.getLongitude()));
            alertMarker.setPanToView(true);
            mMapView.invalidate();
        }

        // With no virtual route the alert layout is toggled. Otherwise a mock location is set.
        if(!buttonMapVirtual.isChecked() && !prefs_default.getBoolean("mapVurtualRoute", false))
        {
            toggleAlertBigLayout();
        }
        else
        {
            setMockLocation();
        }
    }

    /**
     * Builds the stop markers and the route path once and keeps them until called with false,
     * which removes both and nulls them so the next call rebuilds from the database.
     */
    void drawGeneralRouteAndStops(boolean show) {
  	// draw stops
  	
  	if (show) {
  	    boolean was = false;
  	    if (allMarkers == null) {
  		String q1 = "select * from routeStops where routeId="
  			+ currentRouteId + " order by position";
  		Cursor c1 = db.rawQuery(q1, null);
  		if (c1.getCount() > 0 && c1 != null && c1.moveToFirst()) {
  		    // SDK 10 uses ARGB_4444, which takes 2 bytes per pixel instead of 4.
  		    Bitmap bmp = Bitmap.createBitmap(50, 50, SDK == 10 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);
  		    Canvas c = new Canvas(bmp);

  		    Paint paint = new Paint();
  		    paint.setAntiAlias(true);
  		    paint.setColor(Color.argb(100, 23, 157, 250));
  		    paint.setStyle(Paint.Style.STROKE);
  		    paint.setStrokeWidth(3);
  		    c.drawCircle(25, 25, 15, paint);
  		    BitmapDrawable bd = new BitmapDrawable(bmp);
		    allMarkers = new FolderOverlay(this);
		    mMapView.getOverlays().add(allMarkers);
		    
  		    do {
  			q1 = "select * from stops where id="
  				+ c1.getInt(c1.getColumnIndex("stopId"))
  				+ " limit 1;";
  			Cursor c2 = db.rawQuery(q1, null);
  			if (c2.getCount() > 0 && c2 != null
  				&& c2.moveToFirst()) {
  			    String n = c2.getString(c2.getColumnIndex("stopNameAnn"));
  			    // Falls back to the plain name when the announcement name is null, empty or the
  			    // literal text "null".
  			    if(n==null || n.equalsIgnoreCase("") || n.equalsIgnoreCase("null"))
  				n = c2.getString(c2.getColumnIndex("name"));
  			    int id = c2.getInt(c2.getColumnIndex("id"));
  			    float lat = c2.getFloat(c2.getColumnIndex("latitude"));
  			    float lng = c2.getFloat(c2
  				    .getColumnIndex("longitude"));
  			    int rad = c2.getInt(c2
  				    .getColumnIndex("radius"));
  			    // A stop counts as non-jumpable when any of annStop, ledOnly or yard is nonzero.
  			    // Such stops are drawn at 30% alpha and get id -1.
  			    int annStop = c2.getInt(c2.getColumnIndex("annStop"))
  				    +c2.getInt(c2.getColumnIndex("ledOnly"))
  				    +c2.getInt(c2.getColumnIndex("yard"))
  				    ;
  			    String etta = ""; 

  			    GeoPoint geo = new GeoPoint(lat, lng);
  			    Marker nodeMarker = new Marker(mMapView);
  			    nodeMarker.setPosition(geo);
  			    nodeMarker.setAnchor(0.5f, 0.5f);
  			    nodeMarker.setIcon(drawStopRadius(rad));
  			    nodeMarker.setAlpha( annStop>0 ? 0.3f:1f);
  			    nodeMarker.setTitle(n);
  			    nodeMarker.setSnippet(etta);
  			    // Holds {id, raw radius}. redrawNodemarkersOnZoom reads index 1 to rescale the
  			    // icon, so the radius must stay unscaled here.
  			    int []obj = { id, rad};
  			    if(annStop>0){
  				obj[0]=-1;
  				nodeMarker.setSubDescription("");
  			    } else
  				nodeMarker.setSubDescription("Jump to the stop");
  			    nodeMarker.setRelatedObject(obj);
  			    nodeMarker.setInfoWindow(infoWindow);
  			    allMarkers.add(nodeMarker);
  			    was = true;
  			}
  			c2.close();

  		    } while (c1.moveToNext());

  		}
  		c1.close();
  	    }

  	    // A path needs at least two points, so one or zero waypoints draws nothing.
  	    if (waypointsPath == null && waypoints.size() > 1) {
  		// An ARGB int with alpha 0x80 or higher is negative in Java, so such route colours fall
  		// back to translucent blue, just like 0.
  		waypointsPath = new PathOverlay(routeColor>0?routeColor:0x550000FF, 10, new DefaultResourceProxyImpl(this));

  		// The extremes start at the opposite int limits, so the first waypoint always sets all
  		// four bounds.
  		int minLat = Integer.MAX_VALUE;
  		int maxLat = Integer.MIN_VALUE;
  		int minLong = Integer.MAX_VALUE;
  		int maxLong = Integer.MIN_VALUE;

  		for (int i = 0; i < waypoints.size(); i++) {
  		    waypointsPath.addPoint(new GeoPoint(waypoints.get(i)
  			    .getLatitudeE6(), waypoints.get(i)
  			    .getLongitudeE6()));

  		    if (waypoints.get(i).getLatitudeE6() < minLat)
  			minLat = waypoints.get(i).getLatitudeE6();
  		    if (waypoints.get(i).getLatitudeE6() > maxLat)
  			maxLat = waypoints.get(i).getLatitudeE6();

  		    if (waypoints.get(i).getLongitudeE6() < minLong)
  			minLong = waypoints.get(i).getLongitudeE6();
  		    if (waypoints.get(i).getLongitudeE6() > maxLong)
  			maxLong = waypoints.get(i).getLongitudeE6();
  		    was = true;
  		}
  		// The argument order is north, east, south, west. The map zooms to fit the route only when
  		// the path is first built.
  		BoundingBoxE6 boundingBox = new BoundingBoxE6(maxLat, maxLong,
  			minLat, minLong);
  		mMapView.zoomToBoundingBox(boundingBox);

  		mMapView.getOverlays().add(waypointsPath);

  	    }

  	    if (was)
  		mMapView.invalidate();
  	} else {

  	    if (allMarkers != null) {
  		mMapView.getOverlays().remove(allMarkers);
  		allMarkers = null;
  	    }
  	    if (waypointsPath != null) {
  		mMapView.getOverlays().remove(waypointsPath);
  		waypointsPath = null;
  	    }
  	    mMapView.invalidate();
  	}
      }

    void setPointOnMap(Location loc) {
  	if (mMapController != null 
  		&& mMapView != null
  		&& (
  		(mLastLocation!=null) ||(loc != null))
  		&& mMapView.getVisibility() == View.VISIBLE) {
  	    
  	    GeoPoint mLastGEOP = null;
  	    // Uses the given location when present, otherwise the last known one. The guard above
  	    // ensures at least one is non-null.
  	    if(loc==null)
  	    mLastGEOP=new GeoPoint(mLastLocation.getLatitude(), mLastLocation.getLongitude());
  	    else
  		mLastGEOP=new GeoPoint(loc.getLatitude(), loc.getLongitude());
  	    
  	    // draw stops
	    drawGeneralRouteAndStops(buttonMapRoute.isChecked());

  	    // show point
  	    if (busMarker == null) {
  		busMarker = new Marker(mMapView);
  		busMarker.setAnchor(0.5f, 1f);
  		busMarker.setIcon(getResources().getDrawable(R.drawable.location_icon_bg));
  		busMarker.setTitle("The Bus");
  		busMarker.setSnippet("");
  		
  		busMarker.setRelatedObject(-1);
  		busMarker.setSubDescription("");
  		
  		busMarker.setInfoWindow(infoWindow);
  		mMapView.getOverlays().add(busMarker);
	    }
  	    
  	    // The icon is rebuilt on every call. The load fraction is paxLoad/totalCap, for example
  	    // 30/40 = 0.75, and it is 0 when capacity is 0 or less, which avoids a division by zero.
  	    busMarker.setIcon(rotateColorBusMarkerFromPassioGo(true, routeColor>0?routeColor:0x550000FF, drivingAngle, totalCap>0?(float)paxLoad/(float)totalCap:0f));
  	    busMarker.setPosition(mLastGEOP);
  	    mMapView.invalidate();

  	    // move point
  	    if (buttonLocateme.isChecked()) {
  		// The map follows the bus only while the locate-me toggle is on.
  		mMapController.animateTo(mLastGEOP);
  	    	}
  	
  	}
      }

    void redrawNodemarkersOnZoom() {

  	if (allMarkers != null && allMarkers.getItems().size() != 0) {

  	    for (int i = 0; i < allMarkers.getItems().size(); i++) {
  		
  		if(((Marker) allMarkers.getItems().get(i)).getRelatedObject()!=null){
  
  		    try {
  			// A marker whose related object is not an int[] throws here. It is logged and left
  			// unchanged.
  			int[] obj =  (int[]) ((Marker) allMarkers.getItems().get(i)).getRelatedObject();
  			Marker nodeMarker = (Marker) allMarkers.getItems().get(i);
  
  			nodeMarker.setIcon(drawStopRadius(obj[1]));
  			allMarkers.getItems().set(i, nodeMarker);
  		    } catch (Exception e) {
  			Log.e(TAG, " "+e.toString());
  		    }
  		}
  	    }
  	    mMapView.invalidate();

  	}
      }

    Drawable drawManeuverMarker(String maneuver){
  	
  	Bitmap bmp = null;
  	int r = 10;
  	try {
  	    // With r=10 the bitmap is 33x33 (10*50/15) and the circles are centred at 16.
  	    bmp = Bitmap.createBitmap(r * 50 / 15, r * 50 / 15, SDK == 10 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);
  	    
  	} catch (Exception e) {
  	    Log.e(TAG, "drawStopRadius err: " + e);
  	    return null;
  	}
  	Canvas c = new Canvas(bmp);

  	Paint paint = new Paint();
  	paint.setAntiAlias(true);
  	paint.setColor(Color.argb(200, 255, 255, 255));
  	paint.setStyle(Paint.Style.STROKE);
  	paint.setStrokeWidth(3);
  	c.drawCircle(r * 25 / 15, r * 25 / 15, r, paint);

  	paint = new Paint();
  	paint.setColor(Color.argb(255, 255, 0, 0));
  	paint.setStyle(Paint.Style.FILL);
  	c.drawCircle(r * 25 / 15, r * 25 / 15, r, paint);
  	
  	BitmapDrawable bd = new BitmapDrawable(bmp);	
  	
  	return bd;    }

    Drawable drawStopRadius(int r) {

  	// Radius r is the stop radius scaled to zoom 17: r*1.1/2^(17-zoom). For example r=100 gives
  	// 110 at zoom 17, 27 at zoom 15 and 220 at zoom 18. On SDK 10 at zoom 17 or above, or when
  	// circles are off, a fixed 15 is used.
  	if (buttonMapCircles.isChecked() && ( SDK>10 || mMapView.getZoomLevel() < 17))
  	    r =(int)((double)r*1.1 / Math.pow(2, 17-mMapView.getZoomLevel())) ;

  	else
  	    r = 15;
  	// Keeps r at least 1, so the bitmap is at least 3x3 (1*50/15) and never zero-sized. The bitmap
  	// side is r*50/15 with the circle centred at r*25/15, so r=15 gives 50x50 centred at 25.
  	if (r * 25 / 15 < 1)
  	    r = 1;

  	Bitmap bmp = null;
  	try {
  	    bmp = Bitmap.createBitmap(r * 50 / 15, r * 50 / 15, SDK == 10 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);
  	} catch (Exception e) {
  	    Log.e(TAG, "drawStopRadius err: " + e);
  	    // Returns null when the bitmap cannot be created, so callers may set a null icon.
  	    return null;
  	}
  	Canvas c = new Canvas(bmp);

  	Paint paint = new Paint();
  	paint.setAntiAlias(true);
  	paint.setColor(Color.argb(200, 23, 157, 250));
  	paint.setStyle(Paint.Style.STROKE);
  	paint.setStrokeWidth(3);
  	c.drawCircle(r * 25 / 15, r * 25 / 15, r, paint);

  	paint = new Paint();
  	paint.setColor(Color.argb(100, 23, 157, 250));
  	paint.setStyle(Paint.Style.FILL);
  	c.drawCircle(r * 25 / 15, r * 25 / 15, r, paint);
  	BitmapDrawable bd = new BitmapDrawable(bmp);
  	return bd;
      }

    public BitmapDrawable rotateColorBusMarkerFromPassioGo(boolean me,
  	    int busColor, float angle, float paxloadPersent) {

  	// bus color
	busColor|= 0xFF000000;

	if (drawable_location_icon_new_bg == null) {
	    if (SDK == 10)
		drawable_location_icon_new_bg = getResources().getDrawable(R.drawable.location_icon_new_bg_s);
	    else
		drawable_location_icon_new_bg = getResources().getDrawable(R.drawable.location_icon_new_bg);
	}

	// mutate() gives this drawable its own state, so the colour filter does not tint other users
	// of the same resource.
	Drawable drawable = drawable_location_icon_new_bg.mutate();
	
	// Every layer is drawn at 35% of its intrinsic size.
	Bitmap resultBitmap = Bitmap.createBitmap((int) (.35f * (float) drawable
		.getIntrinsicWidth()), (int) (.35f *  (float) drawable
		.getIntrinsicHeight()), SDK == 10 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);

	Canvas resultCanvas = new Canvas(resultBitmap);
	drawable.setBounds(0, 0, resultCanvas.getWidth(), resultCanvas.getHeight());
	
	drawable.setColorFilter(new PorterDuffColorFilter(busColor,
		PorterDuff.Mode.SRC_IN));

	drawable.draw(resultCanvas);

	// arrow
	drawable = getResources().getDrawable(R.drawable.location_icon_new_arrow);
	Bitmap myBitmap1 = Bitmap.createBitmap((int) (.35f * (float) drawable
		.getIntrinsicWidth()), (int) (.35f *  (float) drawable
		.getIntrinsicHeight()), SDK == 10 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);

	int i = (resultBitmap.getWidth() - myBitmap1.getWidth()) / 2;
	Matrix mt = new Matrix();
	// Moves the arrow's pivot (half width, 45% height) to the origin, rotates by the driving
	// angle, then moves it to the centre of the result.
	mt.postTranslate(-myBitmap1.getWidth() / 2, -0.45f* myBitmap1.getHeight());
	mt.postRotate(angle);
	mt.postTranslate(resultBitmap.getWidth() / 2, resultBitmap.getWidth() / 2);

	Canvas mycanvas = new Canvas(myBitmap1);
	drawable.setBounds(0, 0, mycanvas.getWidth(), mycanvas.getHeight());
	drawable.draw(mycanvas);
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
		| Paint.FILTER_BITMAP_FLAG);

	resultCanvas.drawBitmap(myBitmap1, mt, paint);

	// center circle - loading
	float r = drawable
			.getIntrinsicWidth()
			* .35f*.44f
		* (1f-.3f*paxloadPersent);
	
	paint = new Paint(Paint.ANTI_ALIAS_FLAG
		| Paint.FILTER_BITMAP_FLAG);
	paint.setColor(Color.argb(255, 255, 255, 255));
	paint.setStyle(Paint.Style.FILL);
	resultCanvas.drawCircle(myBitmap1.getWidth() * .5f, myBitmap1.getHeight() * .43f, r, paint);

	drawable = getResources().getDrawable(R.drawable.location_icon_new_bus);
	Bitmap myBitmap2 = Bitmap.createBitmap((int) (.35f * (float) drawable
		.getIntrinsicWidth()), (int) (.35f *  (float) drawable
		.getIntrinsicHeight()), SDK == 10 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);

	mycanvas = new Canvas(myBitmap2);
	drawable.setBounds(0, 0, mycanvas.getWidth(), mycanvas.getHeight());
	drawable.draw(mycanvas);
	paint = new Paint(Paint.ANTI_ALIAS_FLAG
		| Paint.FILTER_BITMAP_FLAG);
	paint.setColorFilter(new PorterDuffColorFilter(busColor,
		PorterDuff.Mode.SRC_IN));

	resultCanvas.drawBitmap(myBitmap2, 0, 0, paint);

	// The temporary layers are already drawn into resultBitmap, so they can be freed.
	myBitmap1.recycle();
	myBitmap2.recycle();

  	BitmapDrawable bd = new BitmapDrawable(this.getResources(), resultBitmap);
  	return bd;

      }

    public BitmapDrawable rotateColorBusMarker(boolean me, int busColor,
  	    float angle, float paxloadPersent) {
  	Bitmap myBitmap = BitmapFactory.decodeResource(
  		this.getResources(), R.drawable.location_icon_bg)
  		.copy(SDK == 10 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888, true);
  	// The result is one pixel narrower and shorter than the source icon.
  	Bitmap resultBitmap = Bitmap.createBitmap(myBitmap, 0, 0,
  		myBitmap.getWidth() - 1, myBitmap.getHeight() - 1);
  	Canvas mycanvas = new Canvas(resultBitmap);

  	Paint paint = new Paint();
  	paint.setColorFilter(new PorterDuffColorFilter(busColor,
  		PorterDuff.Mode.SRC_IN));
  	mycanvas.drawBitmap(myBitmap, 0, 0, paint);

  	myBitmap = BitmapFactory.decodeResource(this.getResources(),
  		R.drawable.location_icon_stroke)
  		.copy(SDK == 10 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888, true);
  	paint.setColorFilter(new PorterDuffColorFilter(me ? 0xFFFF0000
  		: 0xFF000000, PorterDuff.Mode.SRC_IN));
  	mycanvas.drawBitmap(myBitmap, 0, 0, paint);

  	myBitmap = BitmapFactory.decodeResource(this.getResources(),
  		R.drawable.location_icon_triangle_bg)
  		.copy(SDK == 10 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888, true);
  	int i = (resultBitmap.getWidth() - myBitmap.getWidth()) / 2;
  	Matrix mt = new Matrix();
  	mt.postTranslate(-myBitmap.getWidth() / 2, -2 - myBitmap.getHeight() / 2);
  	mt.postRotate(angle);
  	mt.postTranslate(resultBitmap.getWidth() / 2,
  		resultBitmap.getWidth() / 2);
  	paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  	// Load below 0.25 is shown white, above 0.75 red, and in between yellow.
  	paint.setColorFilter(new PorterDuffColorFilter(
  		(paxloadPersent < 0.25f) ? 0xFFFFFFFF : ((paxloadPersent > 0.75f) ? 0xFFFF0000
  			: 0xFFFFFF00), PorterDuff.Mode.SRC_IN));
  	mycanvas.drawBitmap(myBitmap, mt, paint);

  	myBitmap = BitmapFactory.decodeResource(this.getResources(),
  		R.drawable.location_icon_triangle_stroke)
  		.copy(SDK == 10 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888, true);
  	paint.setColorFilter(new PorterDuffColorFilter(0xff000000,
  		PorterDuff.Mode.SRC_IN));
  	mycanvas.drawBitmap(myBitmap, mt, paint);
  	myBitmap.recycle();

  	BitmapDrawable bd = new BitmapDrawable(this.getResources(), resultBitmap);

  	return bd;

      }int getLEDdrivername() {
  	
  	int ret =0;
  	
  	// Returns 0 when the query yields no driver row.
  	Cursor c0 = db.rawQuery("select luminatorCode from drivers where id="+prefs.getInt("currentDriverId", -1)+" limit 1", null);
  	if(c0.getCount()!=0){
  	    c0.moveToFirst();
  	    ret=c0.getInt(c0.getColumnIndex("luminatorCode"));
  	    }
  	c0.close();
  	return ret;
      }void sendLEDstopInfo(String curstopS, String nextStopS) {
  	// Sends nothing when both texts are empty, or while the centre cover is visible with tag 1.
  	if (sendLed 
  		&& (!curstopS.equals("") || !nextStopS.equals("")) &&
  		! (buttonCenterCoverLL.getVisibility() == View.VISIBLE 
  		&& (Integer)buttonCenterCoverLL.getTag()==1)
  	    ) {
  	    // The UI change is posted to the UI thread, so this method can be called from another
  	    // thread.
  	    runOnUiThread(new Runnable() {
  		public void run() {
  		    dotLED.setEnabled(true);
  		    animateMe(dotLED, null, 300, 0.1f, 1f);
  		}
  	    });

  	    String s = "";

  	    if (sendToTransign) {
  		if (!curstopS.equals("")) {
  		    // "aAH" is a placeholder that sendToAllLEDs replaces with each sign's address.
  		    // "Approaching" may be replaced with that sign's own text. With scroll16 on, names
  		    // longer than 16 characters are prefixed with "~ ".
  		    s += "aAH Approaching<2>\n" + "aAH  <1>\n"
  			    + "aAH Approaching<3>\n" + "aAH " + ( prefs_default.getBoolean("scroll16", false) && curstopS.length()>16?"~ ":"")
  			    + curstopS + "<18>\n";

  		    // Unless interruptLed is set, the permanent info is resent straight after the
  		    // approaching text, and 6 seconds after the next-stop text.
  		    if (!prefs_default.getBoolean("interruptLed", false))
  			sendLEDpermanentInfo(true, false);

  		}
  		else if(!nextStopS.equals("")){
  		    s +=  "aAH Next Stop\n"+ "aAH "+ (prefs_default.getBoolean("scroll16", false) && nextStopS.length()>16?"~ ":"")+ nextStopS+"\n";

  		    if (!prefs_default.getBoolean("interruptLed", false))
  			dotLED.postDelayed(new Runnable() {
  			    public void run() {
  				sendLEDpermanentInfo(false, false);
  			    }
  			}, 6000);
  		}

  		sendToAllLEDs(s, "");
  	    }

  	}

      }

    // Sends the text to every LED sign addressed for the current route; when none is
    // addressed, the fallback text is broadcast instead (returns -1 in that case).
    int sendToAllLEDs(String stringToAddrWithNoApproach, String stringToAllIfNoAddressed) {

  	int ret = 0;
  	
  	// A non-empty addressed text replaces the fallback. If no addressed sign exists or the
  	// database is closed, that text is broadcast unaddressed and -1 is returned.
  	if(!stringToAddrWithNoApproach.equals("")){
  	    
  	    stringToAllIfNoAddressed=stringToAddrWithNoApproach;
  	    
  	    // Only signs marked for stop announcements on the current route with a non-empty address
  	    // are used.
  	    String q1 = "select distinct address,nowApproaching"
  	    +" from routeLedSign where routeId="+currentRouteId+" and stopAnn=1 "
  	    +"and address<>\"\"";
  	    
  	    if(db!=null && db.isOpen()){
  		Cursor c1 = db.rawQuery(q1, null);
  		ret=c1.getCount();
  		if(ret>0 && c1.moveToFirst()){
  		    String ss ="";
  		    do{
  			String nowApproaching = ""+(c1.getString(c1.getColumnIndex("nowApproaching")));
  			if(!nowApproaching.trim().equals(""))
  			    stringToAddrWithNoApproach=stringToAddrWithNoApproach.replaceAll("Approaching",nowApproaching);
  			String address = (convertLEDaddress(c1.getString(c1.getColumnIndex("address"))));
  			// Builds one line block per sign address, joined by newlines, and sends them all in a
  			// single service intent.
  			ss += (ss.length()>0?"\n":"") + stringToAddrWithNoApproach.replaceAll("aAH", "aA"+address);
  			
  		    } while( c1.moveToNext()  );

  		    getApplicationContext().startService(
  				new Intent("PassioLEDmsgToServiceInt").putExtra(
  					"text", ss));
  		    // Clearing the fallback stops the broadcast below once the addressed signs were sent.
  		    stringToAllIfNoAddressed = "";
  		}
  		c1.close();
  	    }
  	}

  	if(!stringToAllIfNoAddressed.equals("")){
  	    ret = -1;
  	    
  	    getApplicationContext()
  	    .startService(
  		    new Intent("PassioLEDmsgToServiceInt").putExtra(
  			    "text", stringToAllIfNoAddressed));
  	}

  	return ret;
      }

	void sendPanicToABCLEDs(String what){
		if(sendToTransign) {
			String panicTT2send = "aAH " + what;
			String toSend = "";
			Cursor c = db.rawQuery("select distinct address from routeLedSign where routeId=" + currentRouteId + " and address<>\"\"", null);
			if(c.getCount() > 0 && c.moveToFirst()) {
				do {
					String address = convertLEDaddress(c.getString(c.getColumnIndex("address")));
					// With ledPanicABC on (the default), only signs whose converted address is A,
					// B or C get the panic. With it off, every listed sign does.
					if (!prefs_default.getBoolean("ledPanicABC", true) || address.equals(":") || address.equals(";") || address.equals("<"))
						toSend += (toSend.length() > 0 ? "\n" : "") + panicTT2send.replaceAll("aAH", "aA" + address);
				} while (c.moveToNext());
				if (!toSend.equals(""))
					getApplicationContext().startService(new Intent("PassioLEDmsgToServiceInt").putExtra("text", toSend));
			}else{
				// With no sign rows, ledPanicABC sends to fixed addresses A, B and C. Otherwise
				// the raw text goes out without an address prefix.
				if (prefs_default.getBoolean("ledPanicABC", true)) {
					toSend += (toSend.length() > 0 ? "\n" : "") + panicTT2send.replaceAll("aAH", "aA:");
					toSend += (toSend.length() > 0 ? "\n" : "") + panicTT2send.replaceAll("aAH", "aA;");
					toSend += (toSend.length() > 0 ? "\n" : "") + panicTT2send.replaceAll("aAH", "aA<");
				}else
					toSend = what;
				getApplicationContext().startService(new Intent("PassioLEDmsgToServiceInt").putExtra("text", toSend));
			}
			c.close();
		}
	}

	String GetStopRequestWithAddresses(String res){
		// "=" is what convertLEDaddress gives for address D.
		String StopRequestAddr = "aA=";
		return StopRequestAddr + " " + res;
	}

	/**
	 * Maps hex digits A-F to the six ASCII characters after '9', e.g. "1b" becomes "1;". Input is
	 * upper-cased first, so lowercase also maps.
	 */
	String convertLEDaddress(String in){
		return in.toUpperCase().replace("A", ":").replace("B", ";").replace("C", "<").replace("D", "=").replace("E", ">").replace("F", "?");
	}

	void APCreset(boolean isOffline) {//resetAPC
		APCreset(isOffline, true);
	}

	void APCreset(boolean isOffline, Boolean postponed) {//resetAPC
		if(brAPC != null) {
			Log.d(TAG, "APCreset(resetAPCCounters=" + isOffline + ", postponed=" + postponed + ")");
			// A null postponed resets immediately but never sends apcStopLeft.
			if(allowResetApcOnStopLeft && postponed != null && postponed)
				need2resetAPC = true;
			else {
				if (isOffline) {
					// Offline resets also zero all counters and make the next APC count ignored.
					onCountAPC1 = onCountAPC2 = onCountAPC3 = offCountAPC1 = offCountAPC2 = offCountAPC3 = 0;
					ignoreFirstAPC = true;
				}

				if (allowResetApcOnStopLeft && postponed != null && !postponed)
					startService(new Intent(getApplicationContext(), sendService.class).putExtra("apcStopLeft", true));

				if (isOffline) runOnUiThread(new Runnable() {
					public void run() {
						tvAPCon.setText("   ");
						tvAPCoff.setText("   ");
					}
				});
			}
		}
	}

	void blinkDotAPC(boolean disturb4sure){
		animateMe(dotAPC1, null, 750, 0.3f, 1f);
	}

	void sendLEDpermanentInfo(boolean newline, boolean personal){
				// No permanent info is sent while the cover is shown with tag 1.
				if (sendLed && !(buttonCenterCoverLL.getVisibility() == View.VISIBLE && (Integer) buttonCenterCoverLL.getTag() == 1)) {

					runOnUiThread(new Runnable() {
						public void run() {
							dotLED.setEnabled(true);
							animateMe(dotLED, null, 300, 0.1f, 1f);
						}
					});

					String finalString = "";

					if (sendToTransign){

						String	sAA = stopRequestLL.getVisibility()!=View.GONE?GetStopRequestWithAddresses("STOP REQUEST"):"",
								line1="";

						int line = 0;

						// Bus full, out of service and training replace the whole Transign text,
						// stop request included. For Luminator, stop request outranks them
						// instead.
						if (LEDdisplay1Active) {
							line1 = "BUS FULL";
						} else if (OOS) {
							line1 = "NOT IN SERVICE";
						} else if (omitLog) {//TestingMode
							line1 = "Not in service";
						} else {

							if(LEDdisplay1Countdown > 0){
								line++;
								// The countdown is an absolute time in ms. Minutes truncate, e.g.
								// 150000 ms ahead shows "2 min".
								line1 += "Bus Leaving in " + (LEDdisplay1Countdown - System.currentTimeMillis()) / 60000 + " min";
							}

							String query = "select * from routeLedSign where routeId=" + currentRouteId + " and name<>\"\" and address<>\"\"";
							// Rows flagged stopAnn=1 are left out when newline is set.
							if (newline) query += " and stopAnn<>1 ";
							if(db != null)
							if (db.isOpen()){

								Cursor c = db.rawQuery(query, null);
								if (c.getCount() > 0)
									if (c.moveToFirst()) {
										do {
											int calendarId = c.getInt(c.getColumnIndex("calendarId"));
											if (!isOutdatedByCalendar(0, calendarId, false)) {
												String line1ol = c.getString(c.getColumnIndex("name"));
												int schrollCircleMarquee = c.getInt(c.getColumnIndex("scrolling"));
												int scrollTime = c.getInt(c.getColumnIndex("time"));
												line1ol = line1ol.replaceAll("\\[routeName\\]", prefs.getString("currentRouteName", ""));
												line1ol = line1ol.replaceAll("\\[driverName\\]", prefs.getString("currentDriverName", ""));
												line1ol = line1ol.replaceAll("\\[busName\\]", prefs.getString("currentVehicleName", ""));
												line1ol = line1ol.replaceAll("\\[busNumber\\]", prefs.getString("currentVehicleName", ""));
												line1ol = line1ol.replaceAll("\\[routeNumber\\]", getRouteBlockSomething(1, currentRouteBlockId) + "");
												line1ol = line1ol.replaceAll("\\[destStop\\]", destStopName);


												String address = convertLEDaddress(c.getString(c.getColumnIndex("address")));

												// The stop request line goes before every even line
												// number. With a stop request and three rows this
												// gives "\nSR\nR1\nR2\nSR\nR3". A countdown shifts
												// the count, so the first row is not preceded by it.
												// Only scroll times 1..9 are appended, as "<n>".
												line1 += (line % 2 == 0 && !sAA.equals("") ? "\n" + sAA + "\n" : (line == 0 ? "" : "\n"))
														+ (address != null && !address.equals("") && !address.equals("null") ? "aA" + address + " " : "")
														+ (schrollCircleMarquee == 1 ? "~ " : "")
														+ line1ol
														+ (scrollTime > 0 && scrollTime < 10 ? "<" + scrollTime + ">" : "");
												line++;
											}
										} while (c.moveToNext());
									}
								c.close();
							}

							// With no usable rows, only the stop request line is shown.
							if (line == 0 && !sAA.equals("")) line1 = sAA;
						}
						finalString = line1;

					}else if (sendToLuminator){
						finalString =  "Luminator sign";

						if(omitLog)
							finalString += "\nTraining mode code: " + prefs.getString("luminatorCodeTraining", "") + ".";
					}

					// The report still sends a ping through ledPing.
					if(personal){

						String ppp = ledPing();//ping and output result

						new AlertDialog.Builder(this)
								.setTitle("LED report")
								.setMessage((finalString.equals("")?"(No active permanent msg)":finalString)
										+ (sendToTransign?"\nPing: " + ppp + (prefs_default.getBoolean("ledNoPing", false)?"\nNO PING, alive emulation enabled!":""):"")
										+ (dotLED.getTag() != null?"\n"+dotLED.getTag():"")
								)
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								})
								.create()
								.show();
					}else if(sendToTransign) {
						startService(new Intent("PassioLEDmsgToServiceInt").putExtra("permanent", true).putExtra("text", finalString));
					}else if(sendToLuminator){

						// The route code is the default, overridden in order by stop request, bus
						// full, out of service and training.
						String code = getRouteBlockSomething(2, currentRouteBlockId);
						if(stopRequestLL.getVisibility()!=View.GONE){
							code = prefs.getString("luminatorCodeStopRequest","");
							Log.d(TAG, "sendLEDpermanentInfo: stop request! send Dest as " + code);
						}else
						if (LEDdisplay1Active) {
							code = prefs.getString("luminatorCodeBusFull","");
							Log.d(TAG, "sendLEDpermanentInfo: Bus full! send Dest as " + code);
						} else if (OOS) {
							code = prefs.getString("luminatorCodeNotInService","");
							Log.d(TAG, "sendLEDpermanentInfo: OOS! send Dest as " + code);
						} else if (omitLog) {//TestingMode
							code = prefs.getString("luminatorCodeTraining","");
							Log.d(TAG, "sendLEDpermanentInfo: Trainingmode! send Dest as " + code);
						}

						startService(new Intent("PassioLEDmsgToServiceInt").putExtra("destination", code));
						sendBroadcast(new Intent("PassioServiceFromLED").putExtra("msg", "   Destination\n" + prefs.getString("currentRouteName", "")));

						final int luCode = getLEDdrivername();
						// Sent one second after the destination, on its own thread so the sleep
						// does not block the caller. Skipped in training and out of service.
						if(luCode >= 0 && !omitLog && !OOS) new Thread(new Runnable() { public void run() {

							try { Thread.sleep(1000); } catch (Exception e) { e.printStackTrace(); }

							startService(new Intent("PassioLEDmsgToServiceInt").putExtra("drivercode", luCode));
							sendBroadcast(new Intent("PassioServiceFromLED").putExtra("msg", "   Driver\n" + prefs.getString("currentDriverName", "")));

						}}).start();
					}

				}
	}

	String ledPing(){
		String out = "";
		if(db != null)
		if(db.isOpen()) if(sendToTransign){
			out = "";
			String pingCommand = "aH";
			// limit 1 means only one sign is pinged.
			String query = "select distinct address from routeLedSign where routeId=" + currentRouteId + " /*and stopAnn=1 0.25.13*/ and address<>\"\" limit 1";
			Cursor c = db.rawQuery(query, null);
			if(c.getCount() > 0) {
				if (c.moveToFirst()) {
					do {
						String address = convertLEDaddress(c.getString(c.getColumnIndex("address")));
						// The result is "a" plus the converted address, e.g. "1b" gives "a1;".
						out += pingCommand.replaceAll("aH", "a"+address);
					} while (c.moveToNext());
				}
				getApplicationContext().startService(new Intent("PassioLEDmsgToServiceInt").putExtra("ping", out));
			}else
				out = "no routeLedSign with stopAnn";
			c.close();
		}
		return out;
	}

	void checkDistanceAll(){
		if(mLastLocation != null){
			int currentStopPosition = prefs.getInt("currentStopPosition", -1);
			if(currentStopPosition != -1){
				float[] results;

				//check whether the vehicle has left the yard stop or the current stop
				if(lastYardStopPos > 0 || currentStopLocation != null && currentStopLocation.getExtras() != null){
					results = new float[1];
					boolean leaved;
					// A pending yard stop takes precedence over the current stop. It needs only
					// the radius, with no time limit.
					if(lastYardStopPos > 0){
						Location.distanceBetween(mLastLocation.getLatitude(), mLastLocation.getLongitude(), lastYardStopLocation.getLatitude(), lastYardStopLocation.getLongitude(), results);
						leaved = results[0] > lastYardStopLocation.getExtras().getInt("rad");
					}else{
						Location.distanceBetween(mLastLocation.getLatitude(), mLastLocation.getLongitude(), currentStopLocation.getLatitude(), currentStopLocation.getLongitude(), results);
						// A stop is left only when outside its radius and lastUsedOut is set and
						// more than lastUsedOutLimit old. A stop whose lastUsedOut was never set
						// is never left here.
						leaved = results[0] > currentStopLocation.getExtras().getInt("rad")
								&& currentStopLocation.getExtras().getLong("lastUsedOut") > 0
								&& System.currentTimeMillis() - currentStopLocation.getExtras().getLong("lastUsedOut") > lastUsedOutLimit;
					}

					if(leaved){
						insideStopGeofence = false;
						if(lastYardStopPos > 0){
							// Cleared so the yard departure is reported once.
							lastYardStopPos = -1;
							if(prefs_default.getBoolean("onTimeReport", true))
								postPassLog(lastYardStopLocation.getExtras().getInt("id"), "1", 0, -1, "", "out", defaultPassengerType, "");
						}else{
							Bundle b = currentStopLocation.getExtras();
							// Stamping now means this stop cannot trigger a departure again for
							// another lastUsedOutLimit.
							b.putLong("lastUsedOut", System.currentTimeMillis());
							currentStopLocation.setExtras(b);

							if(routeEnableAnn && nextStopAnn == 1 && !nextStopSled.equals(""))
								sendLEDstopInfo("", nextStopSled);

							if(routeEnableAnn && buttonVolume.isChecked() && exitAnn == 1 && nextStopid >= 0){
								final String nextStopString = getStopAnnnameById(nextStopid, true, 2);
								if(!nextStopString.equals("")) new Thread(new Runnable() { public void run() {

									//wait for the previous announcement to finish
									while(!utteranceDone){
										try { Thread.sleep(2000); } catch (Exception e) { e.printStackTrace(); }
									}

									String phraze = recognizeSpeakerTagsAndMuteREIandSetPanAndCutText(nextStopString, sendAmp);
									sayIt(1, phraze);
									if(sendAmp && phraze.length() < nextStopString.length()){
										muteREIchannel(0, 1);
										try { Thread.sleep(reiDelay); } catch (Exception e) { e.printStackTrace(); }
									}

								}}).start();
							}

							if(prefs_default.getBoolean("onTimeReport", true))
								postPassLog(currStopid, "1", 0, -1, "", "out", defaultPassengerType, "");

							turnStopRequestTVoff();
						}
						checkDoorTriggerBySpeed();
						checkAndResetAPCBySpeed();
					}
				}

				int size = allStops != null ? allStops.size() : 0;

				int stopIndexInAllStops = -1;
				for(int i = 0; i < size; i++){
					// Matched by trip and position. If no stop matches, the search below is
					// skipped.
					if(allStops.get(i).getExtras().getInt("trip") == currentTrip && allStops.get(i).getExtras().getInt("position") == currentStopPosition){
						stopIndexInAllStops = i;
						break;
					}
				}

				//end of the route: switch to the next route once its first stop is reached
				if(nextPosition == -2 && nextRouteLocation != null){
					Log.d(TAG, "checkDistanceAll(switch to next route): nextRouteLocation=" + nextRouteLocation);
					results = new float[1];
					Location.distanceBetween(mLastLocation.getLatitude(), mLastLocation.getLongitude(), nextRouteLocation.getLatitude(), nextRouteLocation.getLongitude(), results);
					if(results[0] <= nextRouteLocation.getExtras().getInt("rad") && isTimeCloserToNext(nextRouteLocation.getExtras().getString("tripTimePoint"))){
						insideStopGeofence = true;
						undimForce();
						if(prefs_default.getBoolean("onTimeReport", true))
							postPassLog(nextStopid, "1", 0, -1, "", "in", defaultPassengerType, "");
						jumpToStop(1, false, false);
						return;
					}
				}

				//search stops ahead and behind the current one (wrapping around on looping routes) until one matches
				if(size > 0 && stopIndexInAllStops != -1){
					// The loop body is empty; the search runs in the condition and stops at the
					// first checkDistance4pos that returns true. For each distance it tries ahead,
					// ahead wrapped (looping == 1 only), behind with one less allowed jump, then
					// behind wrapped, so ahead wins at equal distance. Indices passed can fall
					// outside 0..size-1.
					for(int jump = 1; jump < size * 2
							&& !checkDistance4pos(stopIndexInAllStops + jump, false, currentStopPosition, maxAllowedJumps)
							&& (looping != 1 || !checkDistance4pos(stopIndexInAllStops + jump - size, false, currentStopPosition, maxAllowedJumps))
							&& !checkDistance4pos(stopIndexInAllStops - jump, true, currentStopPosition, maxAllowedJumps - 1)
							&& (looping != 1 || !checkDistance4pos(stopIndexInAllStops - jump + size, true, currentStopPosition, maxAllowedJumps - 1));
						jump++){
					}
				}
			}
		}
	}

	/**
	 * Returns how many stops of the current trip follow the current one, e.g. 2 for stop 3 of 5.
	 * It returns -1 when the list is empty, the position is 0 or less, or the position is not
	 * found. Trip stops must be contiguous, since the first other-trip entry ends the count.
	 */
	int ifWillGoOffline(){
		int currentStopPosition = prefs.getInt("currentStopPosition", -1);
		int size = allStops != null ? allStops.size() : 0;

		//count the stops left on the current trip after the current stop
		int left = -1;
		if(size > 0 && currentStopPosition > 0){
			for(int i = 0; i < size; i++){
				Location item = allStops.get(i);
				if(item.getExtras().getInt("trip") == currentTrip){
					if(left >= 0)
						left++;
					else if(item.getExtras().getInt("position") == currentStopPosition)
						left = 0;
				}else if(left >= 0)
					return left;
			}
		}
		return left;
	}

	boolean isTimeCloserToNext(String etaS){
		boolean closer = true;
		if(waitForTimepoint && lastCurrentEtaTime != null && etaS != null && !etaS.equals("")){
			// With waitForTimepoint off, or no usable times, the answer is true.
			Date myDate = parseTimePoint24hToDate(etaS);
			if(myDate != null){
				//midpoint between the current eta and the next time point
				myDate.setTime((myDate.getTime() + lastCurrentEtaTime.getTime()) / 2);
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
				// Now plus 5 minutes plus timeshift, reduced to time of day. If parsing fails,
				// currtime keeps its full timestamp.
				Date currtime = new Date(System.currentTimeMillis() + 300000 + prefs.getLong("timeshift", 0));
				try {
					currtime = sdf.parse(sdf.format(currtime));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				closer = currtime.after(myDate);
			}
		}
		return closer;
	}

    boolean checkDistance4pos(int position, boolean bak, int currentPosition, int allowedJumps)
    {
        // Out-of-range positions are rejected here. allStops and mLastLocation must be non-null
        // before calling.
        if(position<0 || position>=allStops.size())
          return false;

    	Location l=allStops.get(position);

        int pos = l.getExtras().getInt("position");
        int trip = l.getExtras().getInt("trip");
        // Once counting has started and jumps are limited, stops more than allowedJumps positions
        // away from the current one are ignored.
        if(wait4fisrtCount==false &&  maxAllowedJumps>0 && Math.abs(pos-currentPosition)>allowedJumps)
            return false; //automatically stop the check

    	int rad = l.getExtras().getInt("rad");
        int beforeAnnRadius = l.getExtras().getInt("beforeAnnRadius");
        long beforeAnnMillis = l.getExtras().getLong("beforeAnnMillis");
        int id = l.getExtras().getInt("id");
        float[] results=new float[1];
        Location.distanceBetween(mLastLocation.getLatitude(), mLastLocation.getLongitude(),
                l.getLatitude(), l.getLongitude(), results);
        long tripinMillis=0, inMinutes=0;

        if(results[0]<=rad)
            tripinMillis= (buttonMapVirtual.isChecked()?10:1)*(System.currentTimeMillis()-l.getExtras().getLong("lastUsedIn"));

        inMinutes=1000*60;

        // inside the pre-arrival announcement radius, at most once per 10 minutes
        boolean isAnn = beforeAnnRadius>rad && results[0]<=beforeAnnRadius && ((System.currentTimeMillis()-beforeAnnMillis)>10*60*1000);

        boolean fired=false;
        // Fires when outside the pre-arrival window only if the stop is a different one and more
        // than 5 whole minutes have passed since its last entry. Integer division means 6 minutes
        // are needed: 359999 ms gives 5, 360000 ms gives 6. Outside rad, tripinMillis stays 0, so
        // only isAnn can fire.
        if((pos!=currentPosition && (tripinMillis/inMinutes>5) && results[0]<=rad) || isAnn)
        {
            if(isTimeCloserToNext(l.getExtras().getString("tripTimePoint")))
            {
                if(isAnn)
                {
                    // Stamped before the volume check, so the 10-minute suppression also runs
                    // while announcements are muted.
                    l.getExtras().putLong("beforeAnnMillis", System.currentTimeMillis());

                    if(routeEnableAnn && buttonVolume.isChecked())
                    {
                        lastStopAnnouncedId = l.getExtras().getInt("stopId");
                        AVA(position, bak?-1:1, false);
                    }
                }
                else
                {
                    l.getExtras().putLong("lastUsedIn", System.currentTimeMillis());
                    Log.d(TAG, "checkDistanceAll: READY2JUMP, currentTimeMillis=" + System.currentTimeMillis() + ", item.getExtras().putLong(\"lastUsedIn\"=" + l.getExtras().getLong("lastUsedIn"));

                    insideStopGeofence = true;
                    checkDoorTriggerBySpeed();

                    undimForce();
                    if (prefs_default.getBoolean("onTimeReport", true))
                    {
                        postPassLog(id, "1", 0, -1, "", "in", defaultPassengerType, "");
                    }


                    int oldcurrentTrip=currentTrip;
                    currentTrip=trip;
                    // On the first count, or when the stop belongs to a later trip, the trip is
                    // re-chosen from the closest timepoint. That happens only when
                    // getClosestTimepoint returns a non-negative first element.
                    if(wait4fisrtCount || trip>oldcurrentTrip)
                    {
                        int res[]=getClosestTimepoint(true, pos);
                        if(res[0]>=0)
                        {
                            Log.d(TAG, "checkDistance4pos nextBlock: oldcurrentTrip="+oldcurrentTrip+", currentTrip="+currentTrip+", but better is "+res[0]);
                            currentTrip=res[1];
                        }
                    }

                    // ETA levels are cleared so they are recomputed for the new stop.
                    prevEtaLevel=-1;
                    nextEtaLevel=-1;

                    if(bak)
                    {
                        prevPosition = pos;
                        prevStopid = id;

                        // jumpToStop touches views, so it is posted to the UI thread. Position and
                        // id are set first so the runnable sees them.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                jumpToStop(-1, true, false);
                            }
                        });
                    }
                    else if (!bak)
                    {
                        nextPosition = pos;
                        nextStopid = id;

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                jumpToStop(1, true, false);
                            }
                        });
                    }
                }
            }
            // Returns true once the distance/time condition matched, even when isTimeCloserToNext
            // rejected the stop and nothing was updated.
            fired=true;
        }

            return fired;
    }

    void checkDoorTriggerBySpeed()
    {
        if(doorTrigger==0)
        {
            // Hysteresis: the door counts as closed above speed 5 inside a stop geofence (2
            // outside), and as opened below 3.5 inside (2 outside). Between these bands the state
            // is kept.
            if(doorState<1 && (drivingSpeed > 5 && insideStopGeofence || drivingSpeed > 2 && !insideStopGeofence))
            {
                doorState = 1;//closed
                if(!stoprequestDoorConsumed)
                    turnOffStoprequestOnDoorClosed();
            }
            else if(doorState!=0 && (drivingSpeed<3.5 && insideStopGeofence || drivingSpeed<2 && !insideStopGeofence))
            {
                doorState=0;//opened

                // The door-open announcement waits 2000 ms. The Handler binds to the calling
                // thread's Looper, so this must run on a thread that has one.
                if(!annDoorConsumed)
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            sayAnnOnDoorOpened();
                        }
                    }, 2000);
            }
        }
        else if(doorTrigger==1)
        {
            // In door-query mode the service is asked for the door state only when nearly stopped,
            // and at most once per 5 minutes.
            if(drivingSpeed<0.5 && System.currentTimeMillis()-lastAPCdoorsRequested>5*60*1000)
            {
                lastAPCdoorsRequested = System.currentTimeMillis();
                startService(new Intent(getApplicationContext(), sendService.class).putExtra("need2queryDoors", true));
            }
        }
    }

    void checkAndResetAPCBySpeed()
    {
        // Resets APC once after leaving a stop above speed 5. Entering a geofence re-arms it.
        if(!insideStopGeofence && !APCon5mphresetted && drivingSpeed>5)
        {
            APCon5mphresetted=true;
            APCreset(false);
        }
        else if(insideStopGeofence && APCon5mphresetted)
            APCon5mphresetted=false;
    }

    void recalcPaxLoadBase(float factor, String  travelTaskIdS)
    {
        // Off count needed to bring the load down to the target fraction of capacity, truncated.
        // Example: paxLoad 30, totalCap 40, factor 0.5 gives 10. A load below the target gives a
        // negative off count.
        int calcedOff = (int)(paxLoad-totalCap*factor);
        // Skips only when nothing changes and no travel task is given. travelTaskIdS must not be
        // null.
        if(calcedOff==0 && travelTaskIdS.equals(""))
            return;
        recalcPaxLoad(0, calcedOff, "autoOff");
        postPassLog(currRouteStopid, currStopid, "1", calcedOff, (int)(totalCap*factor), "", "", "", "", 0.0, 0.0, -1.0f, "0", "autoOff", "", travelTaskIdS, false);
        redrawIndicator();
    }

    void recalcPaxLoad(int incOn, int incOff, String passengerType)
    {
        // Session counters always include the increment, even for passenger types excluded from
        // reporting. Only the totals below honour the exclusion.
        onCount+=incOn;
        offCount+=incOff;

        if((incOn!=0 || incOff!=0) && prefs_default.getBoolean("excludeNoreportPassTypes", false))
        {
            String q1 = "select report from passengerTypes where key=?";
            Cursor c1 = db.rawQuery(q1, new String[]{passengerType});
            if (c1 != null && c1.getCount() > 0 && c1.moveToFirst())
                if (c1.getInt(c1.getColumnIndex("report")) == 0)
                {
                    Log.i(TAG, "do not allow this passenger!");
                    incOn=0;
                    incOff=0;
                }
            c1.close();
        }

        onTotalCount+=incOn;
        offTotalCount+=incOff;

        // Invariant: paxLoad always equals onTotalCount - offTotalCount.
        paxLoad=onTotalCount-offTotalCount;

        if(incOn!=0 || incOff!=0)
        {
            int calcedOn=0, calcedOff=0;
            // A negative load is cleared by logging synthetic boardings. Above capacity, synthetic
            // alightings are logged when forbidExcessPaxload is set (default true). Example:
            // totalCap 40 and load 43 gives 3 autoOff.
            if(paxLoad<0)
                calcedOn=-paxLoad;
            else if(paxLoad>totalCap && totalCap>0 && prefs_default.getBoolean("forbidExcessPaxload", true))
                calcedOff=paxLoad-totalCap;


            if(calcedOn!=0)
            {
                postPassLog(currStopid, "", calcedOn, -1, "", "1", "autoOn", "");
                onTotalCount+=calcedOn;
                onCount+=calcedOn;
                animateMe(buttonOn, null, 100, 0.8f, 1.0f);
            }
            if(calcedOff!=0)
            {
                postPassLog(currStopid, "", calcedOff, -1, "", "0", "autoOff", "");
                offTotalCount+=calcedOff;
                offCount+=calcedOff;
                animateMe(buttonOff, null, 100, 0.8f, 1.0f);
            }

            if(calcedOn!=0 || calcedOff!=0)
                paxLoad=onTotalCount-offTotalCount;
        }
    }

    void redrawIndicator()
    {
        boolean buttonOffanimate=false;
        // Load fraction clamped to 0..1, e.g. 30/40 = 0.75. A capacity of 0 or less shows an empty
        // bar.
        if(totalCap>0)
            indicator_position=(float)paxLoad/(float)totalCap;
        else
            indicator_position=0;
        if(indicator_position>1)indicator_position=1;
        else if(indicator_position<0)indicator_position=0;

        buttonOn.setText("" + (onTotalCount>0?onTotalCount:0));
        buttonOff.setText("" + (offTotalCount>0?offTotalCount:0));
        buttonIndicatorArrowIn.setText(""+paxLoad);


        // Height is 0 before layout, so it is captured on the first call after the view has been
        // measured, then kept.
        if(indicator_length==0 && indicatorNewVerticalMain.getHeight()>0)
            indicator_length=indicatorNewVerticalMain.getHeight();

        if(SDK>10)
        {
            AnimatorSet animSet=new AnimatorSet();

            ObjectAnimator anim1 = ObjectAnimator.ofFloat(indicatorNewVerticalMain, "scaleY", indicator_position);
            anim1.setDuration(500);
            // With scaleY pivoting on the view centre, the bar loses (1-p)*L/2 at each end;
            // shifting y by the same amount pins it to the bottom. Example: L=200, p=0.75 gives a
            // 150-high bar at y=25, spanning 50..200.
            ObjectAnimator anim2 = ObjectAnimator.ofFloat(indicatorNewVerticalMain, "y", indicator_length*(1-indicator_position)*0.5f);
            anim2.setDuration(500);

            animSet.play(anim1).with(anim2);
            animSet.setInterpolator(new BounceInterpolator());
            animSet.start();
        }
        else
        {
            // Property animators need API 11, so older devices set the bar height directly:
            // 200*0.75 = 150 px.
            LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(indicator_length*indicator_position));
            indicatorNewVerticalMain.setLayoutParams(param);
        }

        textViewTotalOn.setText(""+(onCount>0?(onCount+"\uf234"):0));
        textViewTotalOff.setText(""+(offCount>0?(offCount+"\uf235"):0));

        if(buttonOffanimate && SDK>10)
        {
            AnimatorSet animSetB=new AnimatorSet();
            ObjectAnimator anim1B=ObjectAnimator.ofFloat(buttonOff, "scaleY", 0.8f, 1f);
            anim1B.setDuration(100);
            ObjectAnimator anim2B=ObjectAnimator.ofFloat(buttonOff, "scaleX", 0.8f, 1f);
            anim2B.setDuration(100);
            animSetB.play(anim1B).with(anim2B);
            animSetB.setInterpolator(new BounceInterpolator());
            animSetB.start();
        }

    }

    void popupMessagesDialog(String message, int messageId, boolean wasJustReceived)
    {
        int newMsgInt=flashNewMessagesIndicator(false);
        Log.d(TAG, "main popupMessagesDialog, drivingSpeed="+drivingSpeed);
            mytoast("New message ("+newMsgInt+") from the Server");
    }

    void popupMessagesDialogOpenChat(String messageTo, int totalNewNum)
    {
        // The chat screen opens only in interactive mode. Request code 2 identifies its result.
        if(!nonInteractiveMode)
        {
            Intent intentP=new Intent(getApplicationContext(), chat.class);
            startActivityForResult(intentP, 2);
        }
    }

    int flashNewMessagesIndicator(boolean reset)
    {
        int newMsgInt=0;
        // A reset skips the query and treats the unread count as 0, which hides the indicator.
        if(!reset)
        {
            String q1 = "select * from messages where readSent=0 and incoming=1";
            Cursor c1 = db.rawQuery(q1, null);
            if (c1 != null)
                newMsgInt = c1.getCount(); else newMsgInt = 0;
            c1.close();
        }

        if(newMsgInt>0)
        {
            newMsgLL.setVisibility(View.VISIBLE);
            findViewById(R.id.newMsgTV).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.newMsgTV)).setText(""+newMsgInt);
            newMsgAnim=new AlphaAnimation(0, 1);
            newMsgAnim.setDuration(300);
            newMsgAnim.setStartOffset(20);
            newMsgAnim.setRepeatMode(Animation.REVERSE);
            // The badge blinks until a later call finds no unread messages and cancels the
            // animation.
            newMsgAnim.setRepeatCount(Animation.INFINITE);
            findViewById(R.id.newMsgTV).startAnimation(newMsgAnim);
        }
        else
        {
            if(newMsgLL.getVisibility()==View.VISIBLE)
                newMsgLL.setVisibility(View.GONE);
            if(newMsgAnim!=null)
            {
                findViewById(R.id.newMsgTV).clearAnimation();
                newMsgAnim.cancel();
                newMsgAnim = null;
            }
        }
        // When the showAlert preference is off, the alert button follows the unread count instead.
        if(!prefs_default.getBoolean("showAlert", true))
            toggleButtonAlert(newMsgInt>0);

        return newMsgInt;
    }

    void toggleButtonAlert(Boolean enable)
    {
        boolean leftDotsLayoutIsVisible=leftDotsLayout.getVisibility()==View.VISIBLE;
        if(!enable)
        {
            buttonAlertRL.setVisibility(View.GONE);
            setAlpha(buttonAlert, 0f);
            // The favourite layouts come back only while the pick-me-ups button is hidden, since
            // they share that space.
            if(findViewById(R.id.buttonPickmeups).getVisibility()==View.GONE)
            {
                findViewById(R.id.faveLayout1).setVisibility(View.VISIBLE);
                findViewById(R.id.faveLayout2).setVisibility(View.VISIBLE);
            }

        }
        else
        {
            buttonAlertRL.setVisibility(View.VISIBLE);
            // The alert is drawn at half opacity while the left dots are hidden.
            setAlpha(buttonAlert, leftDotsLayoutIsVisible?1f:0.5f);
            findViewById(R.id.faveLayout1).setVisibility(View.GONE);
            findViewById(R.id.faveLayout2).setVisibility(View.GONE);
        }
    }

    void toggleIndicatorBigLayout()
    {
        boolean hide=indicatorBigLayout.getVisibility()==View.VISIBLE;
        // The full width and left edge are captured once, while the layout is unscaled. Later
        // calls reuse them, so the slide targets do not drift.
        if(indicatorBigLayoutWidth==0)
        {
            indicatorBigLayoutWidth=indicatorBigLayout.getWidth();
            indicatorBigLayoutLeft=indicatorBigLayout.getLeft();
        }

        if(SDK<=10)
        {
            if(!hide)
            {
                indicatorBigLayout.setVisibility(View.VISIBLE);
                indicatorBigLayout.setLayoutParams(indicatorParams0);
                buttonIndicatorArrowIn.setVisibility(View.INVISIBLE);
                dimmer.setVisibility(View.VISIBLE);
            }
            else
            {
                dimmer.setVisibility(View.INVISIBLE);
                indicatorBigLayout.setLayoutParams(indicatorParams1);
                indicatorBigLayout.setVisibility(View.INVISIBLE);
                buttonIndicatorArrowIn.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            indicatorBigLayout.clearAnimation();
            AnimatorSet animSet = new AnimatorSet();
            ObjectAnimator anim1, anim2;
            if (!hide) {
                anim1 = ObjectAnimator.ofFloat(indicatorBigLayout, "scaleX", 0f, 1f);

                // Grows out of a point half a width left of buttonOn's left edge, back to its
                // stored position.
                anim2 = ObjectAnimator.ofFloat(indicatorBigLayout, "x", buttonOn.getLeft() - indicatorBigLayoutWidth / 2, indicatorBigLayoutLeft);
                animSet.addListener(new Animator.AnimatorListener() {
                    public void onAnimationCancel(Animator animator) {
                    }

                    public void onAnimationRepeat(Animator animator) {
                    }

                    public void onAnimationEnd(Animator animator) {
                    }

                    // The layout is invisible until shown, so visibility and params are applied as
                    // the animation starts.
                    public void onAnimationStart(Animator animator) {
                        indicatorBigLayout.setVisibility(View.VISIBLE);
                        indicatorBigLayout.setLayoutParams(indicatorParams0);
                        buttonIndicatorArrowIn.setVisibility(View.INVISIBLE);
                        dimmer.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                anim1 = ObjectAnimator.ofFloat(indicatorBigLayout, "scaleX", 1f, 0f);

                anim2 = ObjectAnimator.ofFloat(indicatorBigLayout, "x", indicatorBigLayoutLeft, buttonOn.getLeft() - indicatorBigLayoutWidth / 2);
                animSet.addListener(new Animator.AnimatorListener() {
                    public void onAnimationCancel(Animator animator) {
                    }

                    public void onAnimationRepeat(Animator animator) {
                    }

                    // Params and visibility are swapped only after the collapse finishes, so the
                    // layout does not jump mid-animation.
                    public void onAnimationEnd(Animator animator) {
                        indicatorBigLayout.setLayoutParams(indicatorParams1);
                        indicatorBigLayout.setVisibility(View.INVISIBLE);
                        buttonIndicatorArrowIn.setVisibility(View.VISIBLE);
                    }

                    public void onAnimationStart(Animator animator) {
                        dimmer.setVisibility(View.INVISIBLE);
                    }
                });
            }
            anim1.setDuration(200);
            anim2.setDuration(200);
            animSet.setInterpolator(new DecelerateInterpolator());
            animSet.play(anim1).with(anim2);
            animSet.start();
        }
    }

    void toggleGroupBigLayout()
    {
        boolean hide=groupBigLayout.getVisibility()==View.VISIBLE;
        if(SDK<=10)
        {
            if(!hide)
            {
                groupBigLayout.setVisibility(View.VISIBLE);
                groupBigLayout.setLayoutParams(typegroupParams0);
                dimmer.setVisibility(View.VISIBLE);
                textViewGroupAmount.setText("");
            }
            else
            {
                dimmer.setVisibility(View.INVISIBLE);
                groupBigLayout.setLayoutParams(typegroupParams1);
                groupBigLayout.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            groupBigLayout.clearAnimation();
            AnimatorSet animSet = new AnimatorSet();
            ObjectAnimator anim1, anim2;
            if (!hide) {
                anim1 = ObjectAnimator.ofFloat(groupBigLayout, "scaleY", 0f, 1f);

                // Drops in from above its own top while stretching vertically. The amount field is
                // cleared on every open.
                anim2 = ObjectAnimator.ofFloat(groupBigLayout, "y", -groupBigLayout.getHeight() / 2, groupBigLayout.getTop());
                animSet.addListener(new Animator.AnimatorListener() {
                    public void onAnimationCancel(Animator animator) {
                    }

                    public void onAnimationRepeat(Animator animator) {
                    }

                    public void onAnimationEnd(Animator animator) {
                    }

                    public void onAnimationStart(Animator animator) {
                        groupBigLayout.setVisibility(View.VISIBLE);
                        groupBigLayout.setLayoutParams(typegroupParams0);
                        dimmer.setVisibility(View.VISIBLE);
                        textViewGroupAmount.setText("");
                    }
                });
            } else {
                anim1 = ObjectAnimator.ofFloat(groupBigLayout, "scaleY", 1f, 0f);

                anim2 = ObjectAnimator.ofFloat(groupBigLayout, "y", groupBigLayout.getTop(), -groupBigLayout.getHeight() / 2);
                animSet.addListener(new Animator.AnimatorListener() {
                    public void onAnimationCancel(Animator animator) {
                    }

                    public void onAnimationRepeat(Animator animator) {
                    }

                    // Collapsed params are restored only after the animation ends.
                    public void onAnimationEnd(Animator animator) {
                        groupBigLayout.setLayoutParams(typegroupParams1);
                        groupBigLayout.setVisibility(View.INVISIBLE);
                    }

                    public void onAnimationStart(Animator animator) {
                        dimmer.setVisibility(View.INVISIBLE);
                    }
                });
            }
            anim1.setDuration(200);
            anim2.setDuration(200);
            animSet.setInterpolator(new DecelerateInterpolator());
            animSet.play(anim1).with(anim2);
            animSet.start();
        }
    }

    /**
     * Shows the panel if hidden, otherwise hides it, with an animation from API 11 on.
     */
    void toggleTypeBigLayout(){
        boolean visible=typeBigLayout.getVisibility()==View.VISIBLE;

        // Property animators need API 11. Older devices switch visibility and layout params at
        // once, without animation.
        if (SDK<=10) {
            if (!visible){
                typeBigLayout.setVisibility(View.VISIBLE);
                // typegroupParams0 is used while a panel is shown and typegroupParams1 while it is
                // hidden. The type, volume and alert panels share both.
                typeBigLayout.setLayoutParams(typegroupParams0);
                dimmer.setVisibility(View.VISIBLE);
            }else{
                dimmer.setVisibility(View.INVISIBLE);
                typeBigLayout.setLayoutParams(typegroupParams1);
                typeBigLayout.setVisibility(View.INVISIBLE);
            }
        }else{
            typeBigLayout.clearAnimation();
            AnimatorSet animSet = new AnimatorSet();
            ObjectAnimator anim1,anim2;
            if (!visible){
                anim1 = ObjectAnimator.ofFloat(typeBigLayout, "scaleY", 0f, 1f);
                // Slides in from half its height above the top while scaling from 0 to 1.
                // getHeight()/2 is integer division.
                anim2 = ObjectAnimator.ofFloat(typeBigLayout, "y", -typeBigLayout.getHeight()/2, typeBigLayout.getTop());
                animSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        typeBigLayout.setVisibility(View.VISIBLE);
                        typeBigLayout.setLayoutParams(typegroupParams0);
                        dimmer.setVisibility(View.VISIBLE);
                    }
                    @Override public void onAnimationEnd(Animator animator) {}
                    @Override public void onAnimationCancel(Animator animator) {}
                    @Override public void onAnimationRepeat(Animator animator) {}
                });
            }else{
                anim1 = ObjectAnimator.ofFloat(typeBigLayout, "scaleY", 1f, 0f);
                anim2 = ObjectAnimator.ofFloat(typeBigLayout, "y", typeBigLayout.getTop() , -typeBigLayout.getHeight()/2);
                animSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        // The dimmer goes at the start of hiding, but the panel stays visible
                        // until the shrink ends, so the animation can be seen.
                        dimmer.setVisibility(View.INVISIBLE);
                    }
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        typeBigLayout.setLayoutParams(typegroupParams1);
                        typeBigLayout.setVisibility(View.INVISIBLE);
                    }
                    @Override public void onAnimationCancel(Animator animator) {}
                    @Override public void onAnimationRepeat(Animator animator) {}
                });
            }
            anim1.setDuration(200);
            anim2.setDuration(200);
            animSet.setInterpolator(new DecelerateInterpolator());
            animSet.play(anim1).with(anim2);
            animSet.start();
        }
    }

    /**
     * Updates the volume label, and optionally the slider and the music stream volume, from a
     * factor where 1 means 100%.
     */
    void updateVolumeBigLayoutUI(float koeff,boolean andSlider,boolean andAudio){
        TextView tv0=(TextView)((RelativeLayout)volumeBigScrollview.getParent().getParent()).findViewById(R.id.textView12v);
        tv0.setText("Volume "+Math.round(koeff*100)+"%");
        if (andSlider){
            // Maps the factor to slider progress, where 1.0 is progress 50 and each 0.01 is 2.5
            // steps. For example, 0.8 gives 0, 1.0 gives 50 and 1.2 gives 100. Factors below 0.8
            // give a negative progress.
            int pos=(int)(50+250*(koeff-1));
            SeekBar sb   = (SeekBar)((RelativeLayout)volumeBigScrollview.getParent().getParent()).findViewById(R.id.volumeSlider);
            sb.setProgress(pos);
        }
        if (andAudio){
            // The stream index is the base volume scaled by the factor and truncated. For example,
            // volume 10 with factor 1.2 gives 12, and with factor 0.85 gives 8.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,(int)(volume*koeff),0);
        }
    }

    void toggleVolumeBigLayout(){
        boolean visible=volumeBigLayout.getVisibility()==View.VISIBLE;

        // The volume controls are prepared only when opening and when a base volume above 0 is
        // known.
        if (!visible && volume>0){
            if (prefs_default.getBoolean("volumeSlider", false)) {
                ((RelativeLayout)volumeBigScrollview.getParent().getParent()).findViewById(R.id.volumeSlider).setVisibility(View.VISIBLE);
                ((RelativeLayout)volumeBigScrollview.getParent().getParent()).findViewById(R.id.textView12v).setVisibility(View.VISIBLE);
                updateVolumeBigLayoutUI(volumeKoeff,true,true);
            } else {
                ((RelativeLayout)volumeBigScrollview.getParent().getParent()).findViewById(R.id.volumeSlider).setVisibility(View.GONE);
                ((RelativeLayout)volumeBigScrollview.getParent().getParent()).findViewById(R.id.textView12v).setVisibility(View.GONE);
            }

            //if show noise panel - show run/stop button; and close the panel
            volumeMicButton.setVisibility(prefs_default.getBoolean("micNoiseLevel", false)?View.VISIBLE:View.GONE);
            // A non-null tag marks the noise panel as open. It is toggled here so the volume panel
            // opens with it closed.
            if (volumeMicButton.getTag()!=null)
                toggleVolumeMicPanel();
        }

        if (SDK<=10) {
            if (!visible){
                volumeBigLayout.setVisibility(View.VISIBLE);
                volumeBigLayout.setLayoutParams(typegroupParams0);
                dimmer.setVisibility(View.VISIBLE);
            }else{
                dimmer.setVisibility(View.INVISIBLE);
                volumeBigLayout.setLayoutParams(typegroupParams1);
                volumeBigLayout.setVisibility(View.INVISIBLE);
            }
        }else{
            volumeBigLayout.clearAnimation();
            AnimatorSet animSet = new AnimatorSet();
            ObjectAnimator anim1,anim2;
            if (!visible){
                anim1 = ObjectAnimator.ofFloat(volumeBigLayout, "scaleY", 0f, 1f);
                anim2 = ObjectAnimator.ofFloat(volumeBigLayout, "y", -volumeBigLayout.getHeight()/2, volumeBigLayout.getTop());
                animSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        volumeBigLayout.setVisibility(View.VISIBLE);
                        volumeBigLayout.setLayoutParams(typegroupParams0);
                        dimmer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
            }else{
                anim1 = ObjectAnimator.ofFloat(volumeBigLayout, "scaleY", 1f, 0f);
                anim2 = ObjectAnimator.ofFloat(volumeBigLayout, "y", volumeBigLayout.getTop() , -volumeBigLayout.getHeight()/2);
                animSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        dimmer.setVisibility(View.INVISIBLE);
                    }
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        volumeBigLayout.setLayoutParams(typegroupParams1);
                        volumeBigLayout.setVisibility(View.INVISIBLE);
                    }
                    @Override public void onAnimationCancel(Animator animator) {}
                    @Override public void onAnimationRepeat(Animator animator) {}
                });
            }
            anim1.setDuration(200);
            anim2.setDuration(200);
            animSet.setInterpolator(new DecelerateInterpolator());
            animSet.play(anim1).with(anim2);
            animSet.start();
        }
    }

    /**
     * Opens or closes the time-point panel. Its list is rebuilt on every open, from the schedule
     * or from the stop list when ledController is on.
     */
    void toggleTimePointBigLayout(){
        boolean visible=etaBigLayout.getVisibility()==View.VISIBLE;
        etaBigLayout.setVisibility(visible?View.GONE:View.VISIBLE);
        dimmer.setVisibility(visible?View.GONE:View.VISIBLE);
        // A tag of -1 means nothing is selected. It is reset on every open and close, and a row
        // click replaces it.
        etaButtonOk.setTag(-1);

        if (visible)
            return;//nothing to fill
        etaScrollView.removeAllViews();
        final int len=allStops!=null?allStops.size():0;
        int cp_position=prefs.getInt("currentStopPosition", -1);
        if (!prefs_default.getBoolean("ledController", false)) {//default
            ((TextView)etaBigLayout.findViewById(R.id.textView15)).setText("Select Time Point");
            //look through all timePoints of currentStop
            //for each of them look for this time point in temp array - fill textView's of them; else do not fill
            //if availible timePoint found - fill what found

            int ii=-1,routeBlockId=-1,routeStopId=0;
            // Finds the first stop of the current trip at the saved position that is not hidden.
            // ii stays -1 when there is none.
            for (int i=0;i<len;i++){
                Location stop=allStops.get(i);
                if (stop.getExtras().getInt("trip")!=currentTrip)
                    continue;
                if (stop.getExtras().getInt("position")!=cp_position)
                    continue;
                if (stop.getExtras().getBoolean("hidden"))
                    continue;

                ii=i;
                routeBlockId=stop.getExtras().getInt("routeBlockId");
                routeStopId=stop.getExtras().getInt("routeStopId");
                break;
            }

            // Shows a single placeholder row instead of querying when there are no trips, no
            // stops, no saved position (-1), no matching stop, or a negative block id.
            if (tripsAmount==0 || len==0 || cp_position==-1 || ii==-1 || routeBlockId<0){
                TextView tv=new TextView(this);
                tv.setText("No time points for this stop");
                etaScrollView.addView(tv);
                return;
            }

            // Rows come back ordered by the value column.
            String query="select tripId,value from timePoint where routeBlockId="+routeBlockId+" and routeStopId="+routeStopId+" order by value;";

            String timePoint,timeAway="";
            Cursor cursor=  db.rawQuery(query, null);
            if (cursor!=null && cursor.getCount()>0){
                if (cursor.moveToFirst()) {
                    do {
                        timePoint=cursor.getString(cursor.getColumnIndex("value"));
                        //look this timePoint in allStops
                        int trip2=-1,stop2i=-1;
                        // Each time-point row is matched to the first stop with the same block,
                        // route stop and time text. Rows with no matching stop are skipped by the
                        // check below.
                        for (int i=0;i<len;i++){
                            Location stop=allStops.get(i);
                            if (stop.getExtras().getInt("routeBlockId")==routeBlockId && stop.getExtras().getInt("routeStopId")==routeStopId && stop.getExtras().getString("tripTimePoint").equals(timePoint)) {//if time point found
                                trip2=stop.getExtras().getInt("trip");
                                stop2i=i;
                                break;
                            }
                        }
                        if (trip2<0)
                            continue;

                        // A time point that cannot be parsed still gets a row, with an empty
                        // label.
                        Date tpd=parseTimePoint24hToDate(timePoint);
                        if (tpd!=null)
                            timeAway=_sdfWatchTime.format(tpd);
                        else
                            timeAway="";
                        TextView tv=new TextView(this);
                        tv.setText(timeAway);
                        // The row carries the matched trip number, which a click copies to
                        // etaButtonOk's tag.
                        tv.setTag(trip2);
                        // Size is divided by screen density, so on a density of 2.0 this becomes
                        // 25.
                        tv.setTextSize(50/density);
                        // The current stop's own time point is shown red and pre-highlighted.
                        if (stop2i==ii){
                            tv.setTextColor(Color.RED);
                            tv.setBackgroundResource(R.drawable.roundbox_gray);
                        }else{
                            tv.setTextColor(Color.BLACK);
                        }
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                etaButtonOk.setTag(v.getTag());//save trip value
                                animateMe(v, null, 200, 0.8f, 1.0f);
                                // Clears every row's background before highlighting the tapped
                                // one, so only one row looks selected.
                                for (int j=0;j<etaScrollView.getChildCount();j++){
                                    View v1 = etaScrollView.getChildAt(j);
                                    ((TextView)v1).setBackgroundResource(0);
                                }
                                ((TextView)v).setBackgroundResource(R.drawable.roundbox_gray);
                            }
                        });
                        etaScrollView.addView(tv);
                    } while (cursor.moveToNext());
                }
            }
           cursor.close();
        }else{
            ((TextView)etaBigLayout.findViewById(R.id.textView15)).setText("Select Route Stop");
            // This mode lists every stop regardless of trip, and needs only a non-empty list and a
            // saved position.
            if (len==0 || cp_position==-1){
                TextView tv=new TextView(this);
                tv.setText("No stops");
                etaScrollView.addView(tv);
                return;
            }

            for (int i=0;i<len;i++){
                Location stop=allStops.get(i);
                {
                    TextView tv = new TextView(this);
                    // Stops without a time point show their position with a dot. For example,
                    // position 3 named Main St reads "3. Main St".
                    String time = "" + ((stop.getExtras().getString("tripTimePoint").equals("")) ? stop.getExtras().getInt("position") + "." : stop.getExtras().getString("tripTimePoint") + "") + " " + stop.getExtras().getString("name");
                    tv.setText(time);
                    // In this mode the tag is the stop id, while the time-point mode stores a trip
                    // number. So what etaButtonOk's tag holds depends on the ledController
                    // preference.
                    tv.setTag(stop.getExtras().getInt("id"));
                    tv.setTextSize(20 / density);
                    if (stop.getExtras().getInt("position") == cp_position) {
                        tv.setTextColor(Color.RED);
                        tv.setBackgroundResource(R.drawable.roundbox_gray);
                    } else {
                        tv.setTextColor(Color.BLACK);
                    }
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            etaButtonOk.setTag(v.getTag());
                            animateMe(v, null, 200, 0.8f, 1.0f);
                            for (int j = 0; j < etaScrollView.getChildCount(); j++) {
                                View v1 = etaScrollView.getChildAt(j);
                                ((TextView) v1).setBackgroundResource(0);
                            }
                            ((TextView) v).setBackgroundResource(R.drawable.roundbox_gray);
                        }
                    });

                    etaScrollView.addView(tv);
                }
            }
        }
    }

    /**
     * Opens or closes the incident alert panel and resets its attachments.
     */
    void toggleAlertBigLayout(){
        // With showAlert off, the alert panel never opens or closes. The preference defaults to
        // on.
        if (!prefs_default.getBoolean("showAlert", true))
            return;

        boolean visible=alertBigLayout.getVisibility()==View.VISIBLE;
        // Every open and close resets the send button, its tag to 0, both attachment labels and
        // the progress bar.
        alertButtonSend.setVisibility(View.INVISIBLE);
        alertButtonSend.setTag(Integer.valueOf(0));
        alertAttachPhotoTextView.setText("");
        alertAttachVoiceTextView.setText("");
        findViewById(R.id.progressBarAlert).setVisibility(View.GONE);

        // A non-null recorder means a voice recording is in progress.
        if (mediaRecorder!=null)//stop rec
            recordIncidentVoiceProc();

        if (SDK<=10) {
            if (!visible){
                alertBigLayout.setVisibility(View.VISIBLE);
                alertBigLayout.setLayoutParams(typegroupParams0);
                dimmer.setVisibility(View.VISIBLE);
                alertAttachPhotoTextView.setText("");
                alertAttachVoiceTextView.setText("");
                alertAttachPhotoList=new ArrayList<String>();
            }else{
                dimmer.setVisibility(View.INVISIBLE);
                alertBigLayout.setLayoutParams(typegroupParams1);
                alertBigLayout.setVisibility(View.INVISIBLE);
            }
        }else{
            alertBigLayout.clearAnimation();
            AnimatorSet animSet = new AnimatorSet();
            ObjectAnimator anim1,anim2;
            if (!visible){
                alertButtonCase0.setVisibility(prefs_default.getBoolean("showAlertAndRec",false)?View.VISIBLE:View.GONE);
                alertButtonCase1.setVisibility(prefs_default.getBoolean("showAlertAndRec",false)?View.VISIBLE:View.GONE);

                anim1 = ObjectAnimator.ofFloat(alertBigLayout, "scaleY", 0f, 1f);
                anim2 = ObjectAnimator.ofFloat(alertBigLayout, "y", -alertBigLayout.getHeight()/2, alertBigLayout.getTop());
                animSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        alertBigLayout.setVisibility(View.VISIBLE);
                        alertBigLayout.setLayoutParams(typegroupParams0);
                        dimmer.setVisibility(View.VISIBLE);
                        alertAttachPhotoTextView.setText("");
                        alertAttachVoiceTextView.setText("");
                        // Opening starts a new photo list, which drops attachments from the
                        // previous open.
                        alertAttachPhotoList=new ArrayList<String>();
                    }
                    @Override public void onAnimationEnd(Animator animator) {}
                    @Override public void onAnimationCancel(Animator animator) {}
                    @Override public void onAnimationRepeat(Animator animator) {}
                });
            }else{//hide
                // The incident location is forgotten as soon as hiding begins.
                IncidentLocation=null;
                anim1 = ObjectAnimator.ofFloat(alertBigLayout, "scaleY", 1f, 0f);
                anim2 = ObjectAnimator.ofFloat(alertBigLayout, "y", alertBigLayout.getTop() , -alertBigLayout.getHeight()/2);
                animSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        dimmer.setVisibility(View.INVISIBLE);
                    }
                    @Override 
                    public void onAnimationEnd(Animator animator) {
                        alertBigLayout.setLayoutParams(typegroupParams1);
                        alertBigLayout.setVisibility(View.INVISIBLE);
                    }
                    @Override public void onAnimationCancel(Animator animator) {}
                    @Override public void onAnimationRepeat(Animator animator) {}
                });
            }
            anim1.setDuration(200);
            anim2.setDuration(200);
            animSet.setInterpolator(new DecelerateInterpolator());
            animSet.play(anim1).with(anim2);
            animSet.start();
        }
    }

    @Override public void onClick(View v) {
        buttonClick(v);
    }

    /**
     * true hides the blackout. false shows it with the clock and moves the brightness button onto
     * it for 7 seconds.
     */
    void hideDimmerFull(boolean hide){
        if (hide) {
            dimmerFull.setVisibility(View.GONE);
            moveBrightnessButtonToBlackout(false);
        }else{
            dimmerFull.setVisibility(View.VISIBLE);
            // timeshift is a millisecond offset added to the device clock.
            clockLableDim.setText(_sdfWatchTime.format(new Date(System.currentTimeMillis() + timeshift)));
            moveBrightnessButtonToBlackout(true);
            brightnessButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    moveBrightnessButtonToBlackout(false);
                }
            },7000);
        }
    }

    void moveBrightnessButtonToBlackout(boolean toBlackout){
        // A view can have only one parent, so the button is detached first. Adding it while it is
        // still attached elsewhere throws IllegalStateException.
        ViewGroup parentViewGroup=(ViewGroup)brightnessButton.getParent();//brightnessButton.getParent() - dimmerFull,leftDotsLayout
        if(parentViewGroup != null)
            parentViewGroup.removeView(brightnessButton);
        // Index 2 puts the button back at its slot among the dots. leftDotsLayout must already
        // hold at least two children.
        if (!toBlackout)
            leftDotsLayout.addView(brightnessButton,2);
        else
            dimmerFull.addView(brightnessButton);
    }

    void lockOut(boolean lock){
        // The lockout change is broadcast only while the log view is shown.
        if (logTextView.getVisibility()!=View.GONE)
            sendBroadcast(new Intent("PassioServiceDone").putExtra("toast","lockout "+lock+"\n"));
 
        if (lock){
            findViewById(R.id.lockOutRL).setVisibility(View.VISIBLE);
            ((RelativeLayout)findViewById(R.id.lockOutRL)).setOnLongClickListener(this);
        }else{
            findViewById(R.id.lockOutRL).setVisibility(View.GONE);
        }
    }

	@Override
	public boolean onTouch(View view, MotionEvent event) {
	 
		// Returning false leaves the touch unconsumed, so other listeners and the view's own
		// handling still run.
		return false;
	}

	/**
	 * Both callbacks do nothing, but takePicture still receives them. A non-null shutter callback
	 * is what makes the camera play its shutter sound.
	 */
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {}
	};

	Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {}
	};

	/**
	 * Single click handler for every view on this screen. A first if/else chain handles most
	 * views, and a second chain below runs after it on every click. undimForce() is always called
	 * at the end.
	 */
	public void buttonClick(final View v) {
		
		// Sent before any dispatch, so every tap counts as interaction, even on views handled by
		// no branch.
		sendBroadcast(new Intent("PassioServiceInteraction"));

		if (v == dimmer) {

			if (this.groupBigLayout.getVisibility() == View.VISIBLE) 
				toggleGroupBigLayout();
			if (this.typeBigLayout.getVisibility() == View.VISIBLE) 
				toggleTypeBigLayout();
			if (this.volumeBigLayout.getVisibility() == View.VISIBLE)
				toggleVolumeBigLayout();
			if (this.indicatorBigLayout.getVisibility() == View.VISIBLE)
				toggleIndicatorBigLayout();
			if (this.alertBigLayout.getVisibility() == View.VISIBLE) 
				toggleAlertBigLayout();
			if (this.etaBigLayout.getVisibility() == View.VISIBLE) 
				toggleTimePointBigLayout();
			if (this.pickmeupBigLayout.getVisibility() == View.VISIBLE) 
				getAllPickmeupRequests(true);
			
		} else if (v == dimmerFull) {
			
			hideDimmerFull(true);
			dimmedFull = false;

		} else if (v == buttonOn || v == buttonMinusOff) {
			
			if (groupBigLayout.getVisibility() == View.VISIBLE) {
				// The "0" prefix makes empty text parse as 0. For example, "" gives 0 and "12"
				// gives "012", which is 12.
				int a = Integer.parseInt("0"+textViewGroupAmount.getText());
				if (a > 0) {
					
					if (v == buttonOn) {
						recalcPaxLoad (a, 0, defaultPassengerType);
						// The fourth-from-last argument is "1" for entries in the on count and "0"
						// for the off count. The sign of the amount says whether the entry adds or
						// undoes.
						postPassLog (currStopid, "", a, -1, "", "1", defaultPassengerType, "");
					}
					else if (offCount >= a) {
						recalcPaxLoad (0, -a, defaultPassengerType);
						postPassLog (currStopid, "", -a, -1, "", "0", defaultPassengerType, "");
					}
					
				}
				// The group panel closes whether or not anything was recorded.
				toggleGroupBigLayout(); }
			
			else { 
				if (v == buttonOn) {
					if (typeBigLayout.getVisibility() == View.VISIBLE && lastTypeButton >= 0) {
						recalcPaxLoad (1, 0, getPassTypeByPos(lastTypeButton));
						postPassLog (currStopid, "", 1, -1, "", "1", getPassTypeByPos(lastTypeButton), "");
						
						// Both buttons on this side add 1 to the selected type's count. On the off
						// side, both subtract 1.
						incTypeCount(lastTypeButton, 1, true);
					} else {
						recalcPaxLoad (1, 0, defaultPassengerType);
						postPassLog (currStopid, "", 1, -1, "", "1", defaultPassengerType, "");
					}
				} else if (offCount > 0) {
					if (typeBigLayout.getVisibility() == View.VISIBLE && lastTypeButton >= 0) {
						recalcPaxLoad (0, -1, getPassTypeByPos(lastTypeButton));
						postPassLog (currStopid, "", -1, -1, "", "0", getPassTypeByPos(lastTypeButton), "");
						
						incTypeCount(lastTypeButton, 1, true);
					} else {
						recalcPaxLoad (0, -1, defaultPassengerType);
						postPassLog (currStopid, "", -1, -1, "", "0", defaultPassengerType, "");
					}
				}
			}
			
			redrawIndicator();
			
		} else if (v == buttonOff || v == buttonMinusOn) {
			
			if (groupBigLayout.getVisibility() == View.VISIBLE) {
				int a = Integer.parseInt("0"+textViewGroupAmount.getText());
				if (a > 0) {
					
					if (v == buttonOff) {
						recalcPaxLoad (0, a, defaultPassengerType); 
						postPassLog (currStopid, "", a, -1, "", "0", defaultPassengerType, "");
					} 
					else if (onCount >= a) {
						recalcPaxLoad (-a, 0, defaultPassengerType); 
						postPassLog (currStopid, "", -a, -1, "", "1", defaultPassengerType, "");
					}
					
				}
				toggleGroupBigLayout(); 
			}
			
			else {
				if (v == buttonOff) {
					if (typeBigLayout.getVisibility() == View.VISIBLE && lastTypeButton >= 0) {
						recalcPaxLoad (0, 1, getPassTypeByPos(lastTypeButton));	
						postPassLog (currStopid, "", 1, -1, "", "0", getPassTypeByPos(lastTypeButton), "");
						
						incTypeCount(lastTypeButton, -1, true);
					} else {
						recalcPaxLoad (0, 1, defaultPassengerType);	
						postPassLog (currStopid, "", 1, -1, "", "0", defaultPassengerType, "");
					}
				} else if (onCount > 0) {
					if (typeBigLayout.getVisibility() == View.VISIBLE && lastTypeButton >= 0) {
						recalcPaxLoad (-1, 0, getPassTypeByPos(lastTypeButton));	
						postPassLog (currStopid, "", -1, -1, "", "1", getPassTypeByPos(lastTypeButton), "");
						
						incTypeCount(lastTypeButton, -1, true);
					} else {
						recalcPaxLoad (-1, 0, defaultPassengerType);	
						postPassLog (currStopid, "", -1, -1, "", "1", defaultPassengerType, "");
					}
				}
			}
			
			redrawIndicator();
			
		} else if (v == buttonIndicatorArrowIn || v == indicatorBigLayout || v == indicatorNewRL) {
			
			toggleIndicatorBigLayout();
			
		} else if (v == buttonGroup) {
			
			toggleGroupBigLayout();
			
		} else if (v == typeBigLayout || v == buttonTypeCancel) {
			
			toggleTypeBigLayout();
			
		} else if (v == buttonAlert || v == buttonAlertRL) {
			
			Log.d(TAG, "main onclick buttonAlert! flashNewMessagesIndicator(false)="+flashNewMessagesIndicator(false));
			if (flashNewMessagesIndicator(false) > 0) {
				popupMessagesDialogOpenChat("", 0);
			} else {
				toggleAlertBigLayout();
			}
			
		} else if (v == this.stopRequestLL) {
			turnStopRequestTVoff();
			
		} else if (v == pickmeupButtonOk) {
			
			getAllPickmeupRequests(true);
			
		} else if (v == etaButtonOk || v == etaButtonCancel) {
			
			int i = -1;
			// The OK button's tag carries the chosen id. Without a tag, i stays -1.
			if (etaButtonOk.getTag() != null) i = (Integer) etaButtonOk.getTag();
			toggleTimePointBigLayout();
			if (prefs_default.getBoolean("ledController", false)) {
				// The bound is 0 when allStops is null, so the loop is skipped. The stop is
				// matched by its "id" extra and dispatched by its list index.
				for (int ii=0; ii < (allStops!=null?allStops.size():0); ii++)
					if (allStops.get(ii).getExtras().getInt("id") == i) {
						dispatch2stop(ii);
						break;
					}
			} else {
				// Cancel, or OK with no tag, only closes the panel.
				if (v == etaButtonOk && i >= 0) {
					currentTrip = i;
					jumpToStop(0, false, false);
				}
			}
			
		} else if (v == alertButtonCase0) {
			
			callCamera(true, true);
			
		} else if (v == alertButtonCase1) {
			
			recordIncidentVoiceProc();
			
		} else if (v == this.buttonVolume || v == volumeBigLayout || v == volumeBigScrollview) {
			// A ToggleButton flips itself on click. This flips it back, so the tap only opens or
			// closes the volume panel.
			if (v == buttonVolume) buttonVolume.setChecked(!buttonVolume.isChecked());
			toggleVolumeBigLayout();
			
		} else if ((v == this.dotAPC1 || v == this.dotAPC2||v == this.dotAPC3) && prefs_default.getBoolean("allowClickDot", false)) {
			animateMe(v, null, 100, 0.8f, 1.0f);
			dotAPC1.setChecked(false);dotAPC2.setChecked(false);dotAPC3.setChecked(false);
			mytoast("Check APC device...");
			startService(new Intent(getApplicationContext(), sendService.class).putExtra("checkAPC", true));
		} else if (v == this.buttonStops) {
			
			toggleTimePointBigLayout();
			
		} else if (v == this.buttonTypes) {
			
			// In kiosk mode, the kiosk activity replaces the type panel.
			if (prefs_default.getBoolean("kioskMode", false)) {
				Intent intentP = new Intent(getApplicationContext(), kiosk.class);
                startActivityForResult(intentP, 999);
			} else 
				toggleTypeBigLayout();
			
		} else if (v == this.buttonLogin) {
			loginClicked++;
			if (leftDotsLayout.getVisibility() == View.VISIBLE) {
				if (newOosFlow) {
					toggleNewControllerDimCoverLL(true);
				} else {
					Intent intentP = new Intent(getApplicationContext(), assignment.class);
                	startActivityForResult(intentP, 1);
                	overridePendingTransition(R.anim.fade_left_bottom, R.anim.fade_stay);
				}
				if (nonInteractiveMode) {
					showNonInteractiveDimmer();
				}

			} else
				toggleMap(true);
		
		} else if (v == newControllerOOSbuttonClose) {
			
			// The || short-circuits, so newOOSflowIsBadDriverAndRouteOnClose is not called while
			// OOS is true.
			toggleNewControllerDimCoverLL (OOS || newOOSflowIsBadDriverAndRouteOnClose(false) );
		
		} else if (v == newControllerOOSbuttonStartstop) {
			
			// nothing to do in this chain for the start/stop toggle

		 } else if (v == newControllerOOSLL) {
			newControllerOOSbuttonStartstop.setChecked(false);
			newControllerOOSLL.setVisibility(View.GONE);
			newControllerDimCoverLL.findViewById(R.id.newControllerOOSmanageLL).setVisibility(View.VISIBLE);
				
       } else if (v == newControllerOOSbuttonSettings) {
   		   Log.d(TAG, "onClick calls toggleNewSystemScreenDimCoverLL");
   		   toggleNewSystemScreenDimCoverLL(true);
   		   
       } else if (v == newControllerOOSbuttonDriver) {		    	
    	   String dS = prefs.getString("currentDriverName", "");
			   if (dS.equals("")) {
					Intent intentP = new Intent(getApplicationContext(), drivers.class);
    	    		intentP.putExtra("returnToMain", true);
    	    		startActivityForResult(intentP, 999);
		   	    	// The cover is only toggled when not OOS. The same rule applies after checkout
		   	    	// and route selection.
		   	    	if (!OOS) toggleNewControllerDimCoverLL(false);
			    } else {
			    	
			    	new AlertDialog.Builder(main.this)
			        	.setTitle(dS+" check out?")
			        	.setMessage("Are you sure?")
			        	
			        	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			        		  public void onClick(DialogInterface dialog, int whichButton) {
			        			  checkOutDriver();
			        			  if (!OOS) toggleNewControllerDimCoverLL(false);
			        			  }
			        	    })
			        	    .setNegativeButton("No", new DialogInterface.OnClickListener() {
			        		  public void onClick(DialogInterface dialog, int whichButton) {
			        			  //do nothing
			        			  }
			        			  })
			        			  .create()
			        			  .show();
			    }
		    
        } else if (v == newControllerOOSbuttonRoute) {
		   		Log.d(TAG, "onClick: newControllerOOSbuttonRoute click calls routes.class");
		   		Intent intentP = new Intent(getApplicationContext(), routes.class);
	    		intentP.putExtra("returnToMain", true);
	    		startActivityForResult(intentP, 999);
	    		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
       			if (!OOS) toggleNewControllerDimCoverLL(false);
       } else if (v == findViewById(R.id.nonInteractiveDebug)) {
    	   
    	   // The view's tag records whether it is expanded. Null means the 50x50 corner and 1
    	   // means full screen with a state dump.
    	   if (v.getTag() == null) {
    		   v.setTag(1);
    		   ((TextView)v).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    		   nonInteractiveDebugLog("\nOOS? "+OOS+
    	   				"\nGo InService at 1st stop? "+GoInServiceAt1stop+
    	   				"\nCurrent stop position="+prefs.getInt("currentStopPosition", -1)+", currentRouteId="+currentRouteId+
    	   				"\nCurrent trip="+currentTrip+"\n");
    		   ((TextView)findViewById(R.id.nonInteractiveDebug)).setBackgroundColor(Color.BLACK);
    		   shouldWeAutoGoIS(false);
    	   } else {
    		   v.setTag(null);
    		   ((TextView)v).setLayoutParams(new RelativeLayout.LayoutParams(50, 50));
    		   ((TextView)findViewById(R.id.nonInteractiveDebug)).setBackgroundColor(Color.parseColor("#292929"));
    	   }
    	   
       } else if (v == this.buttonPickmeups) {
    	   		    	   
    	   getAllPickmeupRequests(true);
    	   
       } else if (v == findViewById(R.id.mapButtonsButton)) {
    	   
    	   findViewById(R.id.mapButtonsLL).setVisibility(findViewById(R.id.mapButtonsLL).getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    	   
       } else if (v.getId() == R.id.nonInteractiveDimmer) {	
    	   
    	   if (!prefs.getBoolean("nonInteractiveModePINpassed", false)) {
    		   	Log.d(TAG, "main calls pinDialog");
    		   
    		    // Raised before leaving for the PIN activity, as also before opening system Wi-Fi
    		    // settings below.
    		    pauseHomeProtectionOnce = true;
    		    startActivity(new Intent(getApplicationContext(), pinDialog.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
    		   
    	   } else {
    		   findViewById(R.id.nonInteractiveDimmer).setVisibility(View.GONE);

    	   }
    	   
       } else if (v == findViewById(R.id.buttonLedcontrollerPlay)) {
    	   
    	   // The cover's tag must already hold an Integer, or unboxing throws. 1 means shown, and
    	   // it is set to 0 when hidden.
    	   if ( ((Integer)buttonCenterCoverLL.getTag()) == 1 ) {
	   			   buttonCenterCoverLL.setVisibility(View.GONE);
	   			   buttonCenterCoverLL.setTag(0);		   
	   	   }
	   	   onResumeUpdateUI();
    	   jumpToStop(0, true, true);
    	   
       } else { // buttons identified by their tag ranges
    	   // Tags in the thousands select a family: 1000s load presets, 2000s numpad, 3000s
    	   // passenger types, 4000s announcements, 5000s incidents. dotLED is excluded because the
    	   // second chain handles it.
    	   if (v.getTag() != null && v != dotLED) {

    		   int i = 0;
    		   try {
    			   i = (Integer) v.getTag(); 
    		   } catch (Exception e) {
    			   Log.e(TAG, "buttonClick: view.getTag ("+v.getTag()+") execption with "+v.getClass().getName()+": "+e.toString());
    		   }
    		   if (i >= 1000 && i < 2000) { // adjusting pax load
    			   i = i - 1000;
    			   float percent = -1;
    			   // Offsets 0..6 map to 100%, 90%, 75%, 50%, 25%, 10% and 0%. Any other offset
    			   // leaves -1.
    			   switch (i) {
    			   case 0: percent = (float) 1; break;
    			   case 1: percent = (float) 0.9; break;
    			   case 2: percent = (float) 0.75; break;
    			   case 3: percent = (float) 0.50; break;
    			   case 4: percent = (float) 0.25; break;
    			   case 5: percent = (float) 0.1; break;
    			   case 6: percent = (float) 0; break;
    			   }
    			   recalcPaxLoadBase(percent, "");
    			   
    			   toggleIndicatorBigLayout();
    			   
    		   } else if (i >= 2000 && i < 3000) { // numpad
    			   i = i - 2000;
    			   // Tag 2067 is the clear key.
    			   if (i == 67) { // Clr button
    				   textViewGroupAmount.setText("");
    				  } else {
    					  String s = textViewGroupAmount.getText().toString();
    					  // The text holds at most two digits. A digit is appended only to a
    					  // single-character value. For example, "4" then 7 gives "47", and then 2
    					  // gives "2".
    					  if (s.equalsIgnoreCase("") || s.length() > 1 || i > 9) s = ""+i;
    					  else s += i;
    					  
    					  textViewGroupAmount.setText(s);
    				  }
    			   
    		   } else if (i >= 3000 && i < 4000) { // type buttons
    			   i = i - 3000;
    			   
    			   this.lastTypeButton = i;
    			   for (int ii=0; ii<typeBigLayoutScroll.getChildCount(); ii++) {
      				  View vv = typeBigLayoutScroll.getChildAt(ii);
      				  // Only views whose class is exactly LinearLayout are deselected. The clicked
      				  // view is cast to LinearLayout, so type buttons must be one.
      				  if (vv.getClass().getSimpleName().equalsIgnoreCase("LinearLayout")) {
      					  vv = (LinearLayout) vv;
      					 ((LinearLayout) vv).setSelected(false); 
      				  }
				   }
    			   ((LinearLayout)v).setSelected(true);
    			   animateMeBaloon(v);
    			   
    		   } else if (i >= 4000 && i < 5000) { // announcements
    			   i = i - 4000;
    			   // A null tag on the mic button means the volume panel is closed there, so it is
    			   // toggled before the announcement plays.
    			   if (volumeMicButton.getTag() == null) { 
    				   toggleVolumeBigLayout();
    			   }
    			   sayAnn(i, v);
    		   } else if (i >= 5000 && i < 6000) { // Incidents
	   			   // The send button carries the full tag of the selected incident button, set
	   			   // below, so it lands in this range too. For example, a selected tag of 5003
	   			   // gives position 3.
	   			   if (v == this.alertButtonSend) {
	   				   i = i - 5000;
	   				   int it = getInciTypeByPos(i);
	   				   if (it < 0) mytoast("Select incident");
	   				   else {
	   					   // The voice note text is captured before the incident is posted.
	   					   alertAttachVoiceTextViewS = alertAttachVoiceTextView.getText().toString();
	   					   postIncidentLog(it, "", true);
	   				   }
	   			   } else {
	   				   animateMe (v, null, 200, 0.9f, 1);
	   			   
	   				   for (int ii=0; ii<alertBigScrollview.getChildCount(); ii++) {
	   					  View vv = alertBigScrollview.getChildAt(ii);
	   					  if (vv.getClass().getSimpleName().equalsIgnoreCase("Button")) {
	   						 vv.setSelected(false); 
	   					  }
					   }
					   v.setSelected(true);
					   this.alertButtonSend.setVisibility(View.VISIBLE);
					   // The value stored here is the unsubtracted 5000-range tag.
					   this.alertButtonSend.setTag(i);
					   animateMe (this.alertButtonSend, null, 500, 0.1f, 1);
	   			   }
    		   }
    		   
    	   }

       }
		
		// This second chain runs for every click, even one already handled above.
		if (v == alertButtonCancel) {
			
			toggleAlertBigLayout();
			
		} else if (v == buttonStopCurrent) {
			
			// nothing to do for the current stop button
			
		} else if (v == buttonStopPrev || v == buttonStopNext || v == buttonStopNext2) {
			
			currentRouteLabel.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Runs 100 ms later. Prev moves by -1, and either next button moves by +1.
					jumpToStop(v != buttonStopNext && v != buttonStopNext2 ? -1 : 1, prefs_default.getBoolean("playAnnOnManual", false), false);
				}
			}, 100);
			
		} else if (v == buttonGroupAmountMinus || v == buttonGroupAmountPlus) {
			
			int a = Integer.parseInt("0"+textViewGroupAmount.getText());
			// Minus stops at 1, and plus has no upper limit. Empty text followed by plus gives 1.
			if (v == buttonGroupAmountMinus && a > 1) a--;
			else if (v == buttonGroupAmountPlus) a++;
			textViewGroupAmount.setText(""+a);
			
		} else if (v == brightnessButton) {
			
			animateMe(v, null, 100, 0.8f, 1.0f);
			setBrightness(true, false);
			
		} else if (v == mapToggleButton) {
			
			// Each map is toggled directly only when its state matches the "showBrilabexMap" choice.
			// Otherwise the user is asked.
			if (showMap && !prefs_default.getBoolean("showBrilabexMap", false)) {
				toggleMap(true);
			} else if (!showMap && prefs_default.getBoolean("showBrilabexMap", false)) {
				clickMapBrilabexToggleButton();
			} else {
				new AlertDialog.Builder(main.this)
					.setTitle("Select map")
					.setMessage("Integrated Open Streets Map or external Brilabex navigation?")
					.setPositiveButton("Local", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							toggleMap(true);
						}
					})
					.setNeutralButton("Brilabex", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							clickMapBrilabexToggleButton();
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							//do nothing
						}
					})
					.setCancelable(true)
					.create()
					.show();
			}
			
		} else if (v == camToggleButton) {
			
			toggleMap(false);
			
		} else if (v == buttonLocateme) {
			
			mytoast(""+(buttonLocateme.isChecked() ? "Track me" : "Stop tracking me"));
			if (buttonLocateme.isChecked()) locateMe();
			
		} else if (v == buttonCacheMap) {
			
			cacheMap();
			
		} else if (v == buttonMapOnline) {
			
			// Going online needs both the "mapUseDataConnection" preference and a live connection.
			// If either is missing, the button is unchecked again.
			if (buttonMapOnline.isChecked()) {
				if (!prefs_default.getBoolean("mapUseDataConnection", false)) {
					mytoast("Forbidden. Enable in Preferences");
					buttonMapOnline.setChecked(false);
				} else if (!isOnline()) {
					mytoast("You're offline");
					buttonMapOnline.setChecked(false);
				}
			}
			// The map's data use always follows the button's final state.
			mMapView.setUseDataConnection(buttonMapOnline.isChecked());
			mytoast("Map is "+(buttonMapOnline.isChecked() ? "on" : "off")+"line now ("+(buttonMapOnline.isChecked() ? "no " : "")+"cache)");
			
		} else if (v == buttonMapRoute) {
			
			drawGeneralRouteAndStops(buttonMapRoute.isChecked());
			
		} else if (v == buttonMapCircles) {
			
			redrawNodemarkersOnZoom();
			mytoast("Stop raduis is "+(buttonMapCircles.isChecked() ? "real (may be slow)" : "nominal"));
			
		} else if (v == buttonMapVirtual) {
			
			// Any pending message 3 is dropped first. A virtual run restarts only when the button
			// is checked.
			mHandler.removeMessages(3);
			if (buttonMapVirtual.isChecked()) virtualRunDialogs(0);
			
		} else if (v == dotGPS) {
			
			// The GPS dot is forced unchecked now and again 100 ms later, so a tap never leaves it
			// checked.
			dotGPS.setChecked(false);
			dotGPS.postDelayed(new Runnable() {
				@Override
				public void run() {
					dotGPS.setChecked(false);
					dotGPS.invalidate();
				}
			}, 100);
			if (prefs_default.getBoolean("allowClickDot", false)) showGPSinfo(true);
			
		} else if (v == dotWS) {
			
			animateMe(v, null, 100, 0.8f, 1.0f);
			dotWS.setChecked(false);
			
		} else if (v == dotSPK && prefs_default.getBoolean("allowClickDot", false)) {
			
			mytoast("Toggles speakers of the REI Amplifier");
			// The button has already flipped when this reads it. The posted runnable restores the
			// state from before the tap.
			final boolean dotSPKchecked = dotSPK.isChecked();
			dotSPK.postDelayed(new Runnable() {
				@Override
				public void run() {
					dotSPK.setChecked(!dotSPKchecked);
				}
			}, 50);
			
		} else if (v == dotLED && prefs_default.getBoolean("allowClickDot", false)) {
			
			final boolean dotLEDchecked = dotLED.isChecked();
			dotLED.postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "dotLED.setChecked1("+!dotLEDchecked+");");
					dotLED.setChecked(!dotLEDchecked);
				}
			}, 50);
			Log.d(TAG, "dotLED calls sendLEDpermanentInfo 1");
			sendLEDpermanentInfo(false, true);
			
		} else if (v == volumeMicButton) {
			
			toggleVolumeMicPanel();
			
		} else if (prefs_default.getBoolean("showCamera", false) && v == findViewById(R.id.camShutter)) {
			
			// mCamera must have been opened before this runs, or the call fails.
			mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);
			
		} else if (v == dotWeb && prefs_default.getBoolean("allowClickDot", false)) {
			
			final boolean dotWEBchecked = dotWeb.isChecked();
			dotWeb.postDelayed(new Runnable() {
				@Override
				public void run() {
					dotWeb.setChecked(!dotWEBchecked);
				}
			}, 50);
			// dotWEBchecked is the flipped state, so the title names the opposite of the pre-tap
			// state. The dialog buttons read isChecked() after the restore and request its
			// opposite.
			new AlertDialog.Builder(main.this)
				.setTitle("Toggle internet "+(!dotWEBchecked ? "off" : "on")+"?")
				.setMessage((dotWeb.getCurrentTextColor() == Color.RED ? "RED means last data transfer fails!\n\n" : "")+trafficMeter(false, false))
				.setPositiveButton("WiFi", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(getApplicationContext(), sendService.class);
						intent.putExtra("turnOnWifi", true);
						intent.putExtra("turnOn", !dotWeb.isChecked());
						getApplicationContext().startService(intent);
					}
				})
				.setNeutralButton("3G", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(getApplicationContext(), sendService.class);
						intent.putExtra("turnOn3G", true);
						intent.putExtra("turnOn", !dotWeb.isChecked());
						getApplicationContext().startService(intent);
					}
				})
				.setNegativeButton(prefs_default.getBoolean("austerity", false) ? "Airplane mode" : "System", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (prefs_default.getBoolean("austerity", false)) {
							// In austerity mode, the negative button toggles airplane mode instead
							// of opening settings.
							airplane.toggle(dotWeb.isChecked());
						} else {
							pauseHomeProtectionOnce = true;
							Intent settings = new Intent("android.settings.WIFI_SETTINGS");
							try {
								settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(settings);
							} catch (Exception e) {
								// If the settings action can't start, an explicit settings
								// component is tried instead.
								e.printStackTrace();
								settings.setClassName("com.android.settings", "com.android.settings.wifi.Setting??s_Wifi_Settings");
								startActivity(settings);
							}
						}
					}
				})
				.setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						dotWeb.setEnabled(true);
					}
				})
				.create()
				.show();
			
		} else if (v == dialogS1 || v == dialogS3) {
			
			int n = 0;
			try {
				// Empty or non-numeric input leaves n at 0.
				n = Integer.parseInt("0"+dialogE.getText().toString());
			} catch (NumberFormatException e2) {
				e2.printStackTrace();
			}
			if (n >= 0) {
				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				infoDialog.dismiss();
				if (dialogS1.getTag() != null) {
					// Tag 3 sets the countdown n minutes from now. For example, n=5 adds 300000
					// ms.
					if (((Integer) dialogS1.getTag()) == 3) {
						Log.d(TAG, "onClick: will set countdown");
						LEDdisplay1Countdown = System.currentTimeMillis() + n*60*1000;
					} else if (((Integer) dialogS1.getTag()) == 4) {
						// Tag 4 stores the number and sends it to the LED service and display.
						Log.d(TAG, "onClick: will send Luminator PR code");
						LEDdisplayPRcode = n;
						startService(new Intent("PassioLEDmsgToServiceInt").putExtra("drivercode", n));
						sendBroadcast(new Intent("PassioServiceFromLED").putExtra("msg", "   Luminator PR code "+n));
					}
					// Only reached when dialogS1 has a tag.
					refreshVolumeButtonOnCountDown();
				}
			} else {
				mytoast("Wrong number");
				dialogE.setText("");
			}
			
		} else if (v == dialogS2) {
			
			InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			infoDialog.dismiss();
			
		} else if (v == findViewById(R.id.debugButton1)) {
			
			logTextView.setVisibility(logTextView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
			sendBroadcast(new Intent("PassioServiceDone").putExtra("toast", "\n\nSelf test: log text view toggled\n--------------------\n"));
			
		} else if (v == findViewById(R.id.debugButton2)) {
			
			int rawId = getResources().getIdentifier("beep1", "raw", getPackageName());
			Log.d(TAG, "trying to play "+rawId);
			// getIdentifier returns 0 when the resource doesn't exist, so nothing is played then.
			if (rawId > 0) {
				String fileName = "android.resource://"+getPackageName()+"/"+rawId;
				Intent intent1 = new Intent("com.telrenex.android.action.TOGGLE");
				intent1.putExtra("fileName", fileName);
				intent1.putExtra("id", 0);
				startService(intent1);
			}
			
		}
		
		// Runs after both chains, for every click.
		undimForce();
	}

	public boolean onLongClick(View vi) {
		final View v = vi;
		if (v == findViewById(R.id.lockOutRL)) {
			lockOut(false);
		} else if (v == newControllerOOSbuttonSettings) {
			Intent i = new Intent(getApplicationContext(), assignment.class);
			startActivityForResult(i, 1);
			overridePendingTransition(R.anim.fade_left_bottom, R.anim.fade_stay);
		} else {
			if (v == brightnessButton) {
				// Toggle
				prefs_default.edit().putBoolean("schemeDark", !prefs_default.getBoolean("schemeDark", false)).apply();
				setColorScheme();
			}

			// Flicker
			v.setVisibility(View.INVISIBLE);
			v.invalidate();

			// Hide now and restore after 100 ms; the restore and post-click actions must run on
			// the UI thread.
			new Thread(new Runnable() {
	            public void run() {
	            	
	                try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }

	                runOnUiThread(new Runnable() {
	                    public void run() {
	                    	v.setVisibility(View.VISIBLE);
	                    	// Post click
	                    	if (v == buttonOff) {
	                    		

	                    		
	                    	} else if (v == buttonVolume) {
	                    		
	                    		// The log uses the state before the toggle below.
	                    		postIncidentLog(-1, buttonVolume.isChecked() ? "mute" : "unmute", false);
	                    		buttonVolume.setChecked(!buttonVolume.isChecked());
	                    		
	                    	} else
	                    	if (v == buttonStopCurrent) {
	                    		
	                    			toggleTimePointBigLayout();
	                    		
	                    		
	                    	} 
	                    	redrawIndicator();
	                    }
	                });
			   	}
		  	}).start();
		}

		// Returning true consumes the long press so no plain click follows it.
		return true;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == newControllerOOSbuttonStartstop){
			// A non-null tag marks a programmatic setChecked, so this listener ignores it instead
			// of reopening the dialog or rerunning the checks.
			if (newControllerOOSbuttonStartstop.getTag()!=null){
				return;
			}
			
			if (!isChecked){
				new AlertDialog.Builder(this)
			    .setTitle("Set " + prefs.getString("currentVehicleName", "") + " out of service?")
			    .setMessage("Are you sure?")
			    .setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	checkOutOfService(true, true);
			        	toggleNewControllerDimCoverLL(true);
			        }
			    })
			    .setNegativeButton("No", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	// Re-check the button under the tag guard so declining leaves the vehicle
			        	// in service without firing this listener again.
			        	newControllerOOSbuttonStartstop.setTag(1);
			        	newControllerOOSbuttonStartstop.setChecked(true);
			        	newControllerOOSbuttonStartstop.setTag(null);
			        }
			    })
			    .setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling (back or outside tap) is treated like "No".
						newControllerOOSbuttonStartstop.setTag(1);
			        	newControllerOOSbuttonStartstop.setChecked(true);
			        	newControllerOOSbuttonStartstop.setTag(null);
					}
				})
				.setCancelable(true)
			    .create()
			    .show();
			} else {
				
				// Going back into service needs both a route and a driver; if either is missing
				// the button is turned back off and nothing changes.
				if (!newOOSflowIsBadDriverAndRouteOnClose(true))
					{
						checkOutOfService(false, true);
						toggleNewControllerDimCoverLL(false);
					}
			}
		}
	}

	/**
	 * Returns true when the route (checked first) or the driver id is missing, i.e. <= 0. In
	 * nonInteractiveMode it still returns true but shows no toast, animation or button reset.
	 */
	boolean newOOSflowIsBadDriverAndRouteOnClose(boolean changeStateBack){
		boolean isBad = true;
		if (currentRouteId<=0){
			
			if (!nonInteractiveMode){
				if (changeStateBack){
					if (newControllerOOSbuttonStartstop!=null){
						newControllerOOSbuttonStartstop.setTag(1);
						newControllerOOSbuttonStartstop.setChecked(false);
						newControllerOOSbuttonStartstop.setTag(null);
					}
				}
				mytoast("Please select Route");
				if (newControllerOOSbuttonRoute!=null)
					animateMeBaloon(newControllerOOSbuttonRoute);
			}
		} else if (prefs.getInt("currentDriverId", -1)<=0 ){
			if (!nonInteractiveMode){
				if (changeStateBack){
					if (newControllerOOSbuttonStartstop!=null){
						newControllerOOSbuttonStartstop.setTag(1);
						newControllerOOSbuttonStartstop.setChecked(false);
						newControllerOOSbuttonStartstop.setTag(null);
					}		
				}
				mytoast("Please sign in Driver");
				if (newControllerOOSbuttonDriver!=null)
					animateMeBaloon(newControllerOOSbuttonDriver);
			}
		} else {
			isBad = false;
		}
		return isBad;
	}

    void toggleNewSystemScreenDimCoverLL(boolean visibility) {
    	Log.d(TAG, "toggleNewSystemScreenDimCoverLL: will set visibility="+visibility+", OOS="+OOS);
    	// The overlay is built and its listeners wired only on the first call. Later calls just
    	// toggle visibility and, when showing, refresh the content below.
    	if (newSystemScreenDimCoverLL==null) {
	    	newSystemScreenDimCoverLL = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.new_system_screen_controller, null);
	    	RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			newSystemScreenDimCoverLL.setLayoutParams(param);
	    	((RelativeLayout) findViewById(R.id.newSystemScreenDimCoverLL0)).addView(newSystemScreenDimCoverLL);
			((FetchableImageView)newSystemScreenDimCoverLL.findViewById(R.id.mapImg)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					((TextView)findViewById(R.id.minimapBottomHint)).setText("Reloading minimap...");
					((FetchableImageView)findViewById(R.id.mapImg)).setImage("",R.drawable.minimap_placeholder1);
					// The placeholder is shown first and the minimap reloads 750 ms later.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							if (mLastLocation==null) {
							}
							minimapLoad();
						}
					}, 750L);
				}
			});
			((TextView)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreenVehicleDeviceTV)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
	    			if (prefs_default.getBoolean("allowChangeBus", false)) {
	    				Intent intentP = new Intent(getApplicationContext(), vehicles.class);
						intentP.putExtra("returnToAssignment", true);
						// Request code 999 marks the return from vehicle selection, apart from
						// code 1 used for settings.
						startActivityForResult(intentP,999);
						main.this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
					} else {
						mytoast("Disabled");
					}
				}});
			((Button)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreentLeftbtnBack)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					toggleNewSystemScreenDimCoverLL(false);
				}});
			((Button)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreentLeftbtnSettings)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// The flag is cleared before the dialog opens, so the prompt appears once per
					// time the flag is set, whichever button is pressed.
					if (prefs.getBoolean("CastException", false)) {
	        			prefs.edit().putBoolean("CastException", false).commit();
	        			Log.d(TAG,"flag CastException!");
	        			new AlertDialog.Builder(main.this)
	    				.setTitle("Preferences corrupted")
	    				.setMessage("Run auto reload settings from the server.\n\nOnline required. No password required.")
	    				.setPositiveButton("Reload",
	    						new DialogInterface.OnClickListener() {
	    							public void onClick(DialogInterface dialog, int whichButton) {
	    								// Clearing the default preferences and the token makes
	    								// login fetch everything again. finish() keeps this screen
	    								// from staying under login.
	    								prefs_default.edit().clear().commit();
	    								prefs.edit().putString("token","").putString("updated","").commit();
	    								startActivity(new Intent(getApplicationContext(), login.class));
	    								finish();
	    							}
	    						})
	    				.setNegativeButton("Later",
	    						new DialogInterface.OnClickListener() {
	    							public void onClick(DialogInterface dialog, int whichButton) {
	    							}
	    						})
	    				.create().show();
	        			
					} else {
						Intent intentP = new Intent(getApplicationContext(), pref.class);
						startActivityForResult(intentP,1);
						main.this.overridePendingTransition(R.anim.fade_right_top, R.anim.fade_stay);
					}
				}});
			((Button)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreentLeftbtnUpload)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					((TextView)newSystemScreenDimCoverLL.findViewById(R.id.logTextView)).setVisibility(View.VISIBLE);
					((TextView)newSystemScreenDimCoverLL.findViewById(R.id.logTextView)).setText("Press here to close log window.\n-------------------\nLooking for unsent and ask for new config...");
					Intent intent = new Intent(main.this, sendService.class);
					// "fast" is passed to sendService with this manual upload request.
					intent.putExtra("fast", true);
	                getApplicationContext().startService(intent);
				}});
			((Button)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreentLeftbtnTest)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					mytoast("Demo, will be added on request");
					
				}});
			((TextView)newSystemScreenDimCoverLL.findViewById(R.id.logTextView)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					((TextView)newSystemScreenDimCoverLL.findViewById(R.id.logTextView)).setVisibility(View.GONE);
				}});
			((TextView)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreenInfo3TV1)).setText("Firmware: " +  prefs.getString("version","unknown"));
			((ImageButton)newSystemScreenDimCoverLL.findViewById(R.id.buttonUpdate)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					installFirmware();
				}});
			((ImageButton)newSystemScreenDimCoverLL.findViewById(R.id.buttonUpdate)).setOnLongClickListener(new OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
					mytoast("Firmware update was canceled");
					SharedPreferences.Editor ed = prefs.edit();
					// The current firmware name is remembered as ignored before it is cleared, so
					// the following fwTask sees no pending download.
					ed.putString("lastDownloadedFirmwareIgnore",prefs.getString("lastDownloadedFirmware", ""));
					ed.putString("lastDownloadedFirmware","");
					ed.commit();
					fwTask();
					return true;
				}});
    	}
		// Both the overlay and its container are toggled, so hiding it leaves no empty area
		// behind.
		newSystemScreenDimCoverLL.setVisibility(visibility?View.VISIBLE:View.GONE);
		findViewById(R.id.newSystemScreenDimCoverLL0).setVisibility(visibility?View.VISIBLE:View.GONE);
		if (visibility) {
			// In the dark scheme the overlay is drawn at 25% opacity, and otherwise fully opaque.
			setAlpha(newSystemScreenDimCoverLL, (prefs_default.getBoolean("schemeDark", false) ? (float) 0.25 : (float) 1) );
			if (prefs.getInt("logo", 0)>0) {
				// The logo is fetched only when a logo is set (logo above 0). The request carries
				// the stored access token.
				String ls = prefs.getString("serverSSL", "https://server.example")+prefs.getString("apilevel", "")+"/api.php?action=binary&type=user&id="+prefs.getInt("userId", -1)+"&field=logo&accessToken="+prefs.getString("token", "");
				((FetchableImageView)newSystemScreenDimCoverLL.findViewById(R.id.logoImg)).setImage(ls,null);
			}
			updatetextViewClockA(true);
			((TextView)findViewById(R.id.minimapClock)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// timeshift is stored in milliseconds. For example, -45000 gives 45 seconds,
					// which falls in the "Wrong" band (30 to 399). Values of 400 or more are "Much
					// wrong".
					long c = Math.abs(prefs.getLong("timeshift", 0)/1000);
					new AlertDialog.Builder(main.this)
					.setTitle((c<30? "Correct" : (c<400 ? "Wrong" : "Much wrong"))+ " current time")
					.setMessage("Your time lag is " +c+ " seconds\n\nRequest UTC from pool.ntp.org and virtually correct current time\n\nOr, set real system time manually")
					.setPositiveButton("Virtual",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									checkWebtime();
								}
							})
					.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setNegativeButton("Manually",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									mytoast("RESTART the app after changing timezone!");
									startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
						}
					})
					.setCancelable(true)
					.create().show();
				}
			});
			minimapLoad();
			// Quotes are stripped from the vehicle name before display.
			String bus = "Vehicle: "+prefs.getString("currentVehicleName","unknown").replaceAll("\"","").replaceAll("'", "");
			Cursor c1 = db.rawQuery("select * from vehicles where id="+prefs.getInt("currentVehicleId",-1)+";", null);
			if (c1 != null && c1.getCount()>0) {
				if (c1.moveToFirst())
				{
					bus = bus + " \uf007"+		c1.getInt( c1.getColumnIndex("totalCap") );
					((TextView)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreenVehicleDeviceTV)).setTypeface(font);
				}
			}
			c1.close();
			// Mileage is shown only when mileageReport is on. The value is the raw stored meter
			// count.
			bus = bus + (prefs_default.getBoolean("mileageReport", false) ? "\nMileage: "+prefs.getLong("mileageReportMeters", 0) : "");
			bus = bus + "\nDevice: "+prefs.getString("deviceName","unknown");
			((TextView)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreenVehicleDeviceTV)).setText( bus );
			String conf="OS: Android "+ Build.VERSION.RELEASE + " SDK"+Build.VERSION.SDK_INT; 
			
			conf = conf+ "\nSD: "+getSDmem.getTotalExternalMemorySize()+" free "+getSDmem.getAvailableExternalMemorySize();
			// The internal memory line is added only when its free-space string differs from the
			// SD one, which avoids repeating the same storage twice.
			if (!getSDmem.getAvailableExternalMemorySize().equals(getSDmem.getAvailableInternalMemorySize())) {
				conf = conf+ "\nMem: "+getSDmem.getTotalInternalMemorySize()+" free "+getSDmem.getAvailableInternalMemorySize();
			}
			
			conf = conf+ "\n"+lastBatteryState;
			
			conf = conf + "\n"+prefs.getString("hardwareName", "[relogin]")+ " ID "+prefs.getInt("deviceId", -1);
			((TextView)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreenInfo3TV2)).setText(conf);
			fwTask();
			// null means the network type is not available on this device
			Boolean isWifi, is3g, isETH;
			((LinearLayout)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreenInfo12LL)).removeAllViews();
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		    cm.getActiveNetworkInfo();
			// Tri-state: null when the device lacks WiFi or it is unavailable, otherwise whether
			// it is connected.
			isWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)!=null && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isAvailable() ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() : null;
			((LinearLayout)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreenInfo12LL)).addView(getNSSItem(isWifi, "WiFi", 0, 0));
			conf = airplane.getCellularInfo(false);
			// the last character of the cellular info is the signal level
			String rsi = "0";
			if (conf!=null && conf.length()>2) {
				// The last character is the signal level and the rest is the label. For example,
				// "LTE 3" gives rsi "3" and the label "LTE  ". Strings of 2 characters or fewer
				// keep rsi "0".
				rsi = conf.substring(conf.length() - 1, conf.length());
				conf = conf.substring(0, conf.length() - 1) + " ";
			}
			// getIdentifier returns 0 when no drawable "rssiN" exists, and getNSSItem then shows
			// no image.
			int icoRes = getResources().getIdentifier("rssi" + rsi, "drawable", getPackageName());
			is3g = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)!=null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable() ? cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected() : null;
			((LinearLayout)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreenInfo12LL)).addView(getNSSItem(is3g, conf, icoRes, 0));

			isETH = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET)!=null && cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET).isAvailable() ? cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET).isConnected() : null;
			// A failure reading IP or gateway is only logged, and the Ethernet row is still added.
			try{
				conf="Ethernet: \nIP:"+airplane.getMyIp();
				conf+="\nGW:"+airplane.getGW();
			} catch(Exception ex) {
				Log.e(TAG, "main: getIPAddress: err "+ex.toString());
			}
			((LinearLayout)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreenInfo12LL)).addView(getNSSItem(isETH, conf, 0, 0));
			conf="Firewall";
			if (prefs_default.getBoolean("enableFirewallEth", false)) conf+=" +ethernet";
			if (prefs_default.getBoolean("enableFirewallWifi", false)) conf+=" +wifi";
			((LinearLayout)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreenInfo12LL)).addView(getNSSItem(prefs_default.getBoolean("enableFirewall", true), conf, 0, dotWeb.getCurrentTextColor() == Color.RED ? Color.RED : 0));
			// traffic 
			long tx=0, rx=0;
			// Traffic is kept in 25 numbered slots, 1 through 25, and all of them are summed.
			for (int i=1;i<=25;i++) {
				tx+=prefs.getLong("trafficTx"+i,0);
				rx+=prefs.getLong("trafficRx"+i,0);
			}
			// This is long integer division, so the result is already truncated before Math.round.
			// For example, 3,500,000 bytes shows "3mb".
			conf="Traffic: "+Math.round((tx+rx)/(1024*1024))+"mb";
			((LinearLayout)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreenInfo12LL)).addView(getNSSItem(tx+rx>0,conf,0,0));
			// active devices
			((LinearLayout)newSystemScreenDimCoverLL.findViewById(R.id.newSystemScreenInfo13LL)).removeAllViews();
			((LinearLayout)findViewById(R.id.newSystemScreenInfo13LL)).addView(getNSSItem(dotGPS.isChecked(), "GPS", 0, 0));
			conf="AVA"+(prefs_default.getBoolean("sendAmp", false) ? " REI" : "")+(prefs_default.getBoolean("micNoiseLevel", false) ? " MIC" : "");
			((LinearLayout)findViewById(R.id.newSystemScreenInfo13LL)).addView(getNSSItem( (buttonVolume.isChecked() && ttsInited), conf, 0, 0));
			conf="LED"+(sendToLuminator ? " Luminator" : "")+(sendToTransign ? " Transign" : "");
			((LinearLayout)findViewById(R.id.newSystemScreenInfo13LL)).addView(getNSSItem( (dotLED.getVisibility()!=View.VISIBLE ? null : dotLED.isChecked()), conf, 0, 0));
			// "b ? b : null" turns false into null, so a disabled feature gets a row with no mark
			// instead of a red one.
			boolean b = ( prefs_default.getBoolean("checkDoors", false) && prefs_default.getBoolean("ledPanic", false) && GPIOscanningPanic>0 );
			((LinearLayout)findViewById(R.id.newSystemScreenInfo13LL)).addView(getNSSItem(b ? b : null, "Panic", 0, 0));
			conf="Stop request "+(GPIOscanningStopRequest>0 ? "S1 " : "")+(GPIOscanningStopRequest2>0 ? "S2 " : "");
			b = ( prefs_default.getBoolean("checkDoors", false) && prefs_default.getBoolean("ledStopRequest", false) && (GPIOscanningStopRequest>0 || GPIOscanningStopRequest2>0) );
			((LinearLayout)findViewById(R.id.newSystemScreenInfo13LL)).addView(getNSSItem(b ? b : null, conf, 0, 0));
			// "door" stays singular only when apcValue is exactly "1".
			conf="APC "+prefs_default.getString("apcValue", "1")+" door"+(prefs_default.getString("apcValue", "1").equals("1") ? "" : "s");
			((LinearLayout)findViewById(R.id.newSystemScreenInfo13LL)).addView(getNSSItem(dotAPC1.getVisibility()!=View.VISIBLE ? null : dotAPC1.isChecked(), conf, 0, 0));
			// Each door with a nonzero scanning value adds its label, followed by the configured
			// trigger (default "GPS").
			conf="Doors "+(GPIOscanningDoor1==0 ? "" : "D1 ")+(GPIOscanningDoor2==0 ? "" : "D2 ")+(GPIOscanningDoor3==0 ? "" : "D3 ")+(GPIOscanningDoor4==0 ? "" : "D4 ")+prefs_default.getString("doorTrigger", "GPS");
			b = ( prefs_default.getBoolean("checkDoors", false) && (GPIOscanningDoor1 > 0 || GPIOscanningDoor2 > 0 || GPIOscanningDoor3 > 0 || GPIOscanningDoor4 > 0) );
			((LinearLayout)findViewById(R.id.newSystemScreenInfo13LL)).addView(getNSSItem(b ? b : null, conf, 0, 0));
			b = ( prefs_default.getBoolean("checkDoors", false) && GPIOscanningReverse>0 && prefs_default.getBoolean("showCamera", false) );
			((LinearLayout)findViewById(R.id.newSystemScreenInfo13LL)).addView(getNSSItem(b ? b : null, "Rear camera", 0, 0));
		}
    }	

    /**
     * Builds one status row. A null state leaves the first column's text and colour unset, so "not
     * applicable" shows no mark. True shows a green glyph and false a red one. A nonzero colour
     * overrides that choice, and the image is set only when ico is above 0.
     */
    LinearLayout getNSSItem(Boolean state, String text, int ico, int color) {
    	LinearLayout item = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.new_system_screen_items, null);
    	item.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    	if (state!=null) {
    		if (state) {
    			((TextView)item.findViewById(R.id.newSystemScreenItem1)).setText( "\uf058" );
    			((TextView)item.findViewById(R.id.newSystemScreenItem1)).setTextColor( Color.GREEN );
    		} else {
    			((TextView)item.findViewById(R.id.newSystemScreenItem1)).setText( "\uf05e" );
    			((TextView)item.findViewById(R.id.newSystemScreenItem1)).setTextColor( Color.RED );
    		}
    	}
    	if (color!=0) ((TextView)item.findViewById(R.id.newSystemScreenItem1)).setTextColor( color );
		((TextView)item.findViewById(R.id.newSystemScreenItem1)).setTypeface(font);
		((TextView)item.findViewById(R.id.newSystemScreenItem2)).setText( text );
		if (ico>0) ((ImageView)item.findViewById(R.id.newSystemScreenItem3)).setImageResource( ico );
    	return item;
    }

	void installFirmware(){
		String filename=prefs.getString("lastDownloadedFirmware","");
		if (!filename.equals("")) {
			
			// A missing setting reads as 0 and is treated as unchecked.
			int result = Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0); 
			if (result==0){ //not exist yet, or user has unchecked it
				ContextThemeWrapper context = new ContextThemeWrapper(this, android.R.style.Theme_Black);
				AlertDialog d = new AlertDialog.Builder(context)
			    .setTitle("Problem. Go to system settings")
		        .setMessage("You have to check\nINSTALL NON MARKET APPS\nin system settings. Go there?")
		        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	pauseHomeProtectionOnce=true;
		            	Intent intent=new Intent();
		            	intent.setAction(Settings.ACTION_APPLICATION_SETTINGS);
		            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            	startActivity(intent);
		            }
		        })
		        .setNegativeButton("No", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            }
		        })
		        .create();
				d.show();
			}else{
				SharedPreferences.Editor ed=prefs.edit();
				// The file name moves to the ignore key and the pending key is cleared before the
				// installer starts, so fwTask hides the update button even if the installer fails
				// to open.
				ed.putString("lastDownloadedFirmwareIgnore", prefs.getString("lastDownloadedFirmware", "") );
				ed.putString("lastDownloadedFirmware", "");
				ed.commit();
				pauseHomeProtectionOnce=true;
				Intent intent=new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file://"+filename),	"application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				try{
					startActivityForResult(intent,155);
				}catch(Exception e1){
					Log.d(TAG,"err1 "+e1.toString());
					mytoast("System error. Run manually "+filename);
					e1.printStackTrace();		
				}
			}
		}else{
			mytoast("Nothing to install, check first (in Preferences)");
		}
		
	}

	void fwTask(){
		if(newSystemScreenDimCoverLL!=null && newSystemScreenDimCoverLL.getVisibility()==View.VISIBLE){
			if(prefs.getString("lastDownloadedFirmware","").equals("")){
				//no firmware pending: stop blinking and hide the update button
				if(Build.VERSION.SDK_INT>11 && animSetBlink!=null && animSetBlink.isRunning())
					animateBlink((ImageButton)newSystemScreenDimCoverLL.findViewById(R.id.buttonUpdate), true);
				// The button is hidden 750 ms after the blink was asked to stop.
				new Handler().postDelayed(new Runnable(){
					public void run(){
						((ImageButton)newSystemScreenDimCoverLL.findViewById(R.id.buttonUpdate)).setVisibility(View.GONE);
					}
				}, 750L);
			}else{
				((ImageButton)newSystemScreenDimCoverLL.findViewById(R.id.buttonUpdate)).setVisibility(View.VISIBLE);
				animateBlink((ImageButton)newSystemScreenDimCoverLL.findViewById(R.id.buttonUpdate), false);
			}
		}
	}

	void minimapLoad(){
		((TextView)findViewById(R.id.minimapBottomHint)).setText(prefs.getString("currentLocationString","No GPS, retrieving..."));
		// Without a fix the map shows the first placeholder and no request is built.
		if(mLastLocation==null){
			((FetchableImageView)newSystemScreenDimCoverLL.findViewById(R.id.mapImg)).setImage("",R.drawable.minimap_placeholder0);
			Log.d(TAG,"minimapLoad: no GPS");
		}else{
			String ls=prefs.getString("serverSSL", "https://transit-server.example")+"/www/proxyfier.php?minimapLat="+mLastLocation.getLatitude()+"&minimapLng="+mLastLocation.getLongitude()+"&deviceId="+prefs.getInt("deviceId",0);
    		Log.d(TAG, "minimapLoad: "+ls);
			((FetchableImageView)newSystemScreenDimCoverLL.findViewById(R.id.mapImg)).setImage(ls,R.drawable.minimap_placeholder1);
		}
	}

	void setNewControllerOOStextDrivername(String s){
		if(newControllerOOStextDriver!=null)newControllerOOStextDriver.setText(s);
		// An empty name stays empty, so the bold label is cleared rather than showing a bare
		// prefix.
		if(!s.equals(""))s="Signed in driver <b>"+s+"</b>";
		if(newControllerDimCoverLL!=null)((TextView)(newControllerDimCoverLL.findViewById(R.id.newControllerOOSdriverTV))).setText(Html.fromHtml(s));
		if(nonInteractiveMode)((TextView)(findViewById(R.id.nonInteractiveDriver))).setText(Html.fromHtml(s));
	}

    void toggleNewControllerDimCoverLL(boolean b) {
    	if(newControllerDimCoverLL!=null){
        	newControllerDimCoverLL.setVisibility(b ? View.VISIBLE : View.GONE);
        	if (b) {//SHOW
	        	// The tag is non-null only while this programmatic setChecked runs, which lets a
	        	// change listener tell it apart from a user tap.
	        	newControllerOOSbuttonStartstop.setTag(1);
	        	newControllerOOSbuttonStartstop.setChecked(!OOS);
	        	newControllerOOSbuttonStartstop.setTag(null);
	        	newControllerOOSLL.setVisibility(OOS ? View.VISIBLE : View.GONE);
	        	newControllerOOSbuttonSettings.setVisibility(!OOS ? View.GONE : View.VISIBLE);
	        	if(OOS){
		        	((TextView) (newControllerDimCoverLL.findViewById(R.id.newControllerClock))).setText(_sdfWatchTime.format(new Date(System.currentTimeMillis() + timeshift)));
		        	// Re-applies the current name to refresh the cover's driver label.
		        	setNewControllerOOStextDrivername(newControllerOOStextDriver.getText().toString());
	        	}
        	}
        	
        	//move the alert button and message bar between the normal and the cover layout
        	ViewGroup oldViewGroup = buttonAlertRL, newViewGroup = (ViewGroup) findViewById(R.id.buttonAlertRL2);
        	// Without both layouts the cover visibility is still changed, but the buttons stay
        	// where they are.
        	if (oldViewGroup == null || newViewGroup == null) return;
        	// Each branch runs only when buttonAlert is not already in the target layout, so
        	// repeated calls with the same value are no-ops.
        	if (b && buttonAlert.getParent() != newViewGroup) {
            	oldViewGroup.removeView(buttonAlert);
            	oldViewGroup.removeView(newMsgLL);
                newViewGroup.postDelayed(new Runnable() {
                    public void run() {
                    	// A hide request within the 250 ms window re-attaches the views to the old
                    	// layout first, so this check keeps them from being added to a second
                    	// parent.
                    	if (buttonAlert.getParent() != null) return;
                        newViewGroup.addView(buttonAlert);
                        newViewGroup.addView(newMsgLL);
                    }
                }, 250);
            } else if (!b && buttonAlert.getParent() != oldViewGroup) {
            	newViewGroup.removeView(buttonAlert);
            	newViewGroup.removeView(newMsgLL);
            	oldViewGroup.addView(buttonAlert);
            	oldViewGroup.addView(newMsgLL);
            }
    	}
    }

	void checkOutOfService_13_14(boolean b){
		if(!prefs_default.getBoolean("omitLog", false)){
			JSONObject j=new JSONObject();//not in base64
	        try {
	        	
				j.put("deviceId", prefs.getInt("deviceId", 0));
		        j.put("busId", prefs.getInt("currentVehicleId", 0));
				j.put("driverId", prefs.getInt("currentDriverId", 0));
		        j.put("routeBlockId", currentRouteBlockId);
		        j.put("stopId",prefs.getInt("currStopid",0));
		        j.put("paxLoad",prefs.getInt("paxLoad", 0));
		        // The -1f default marks a missing fix and is written as JSON null; a stored value
		        // of exactly -1 is also sent as null.
		        j.put("latitude",prefs.getFloat("latitude", -1f)==-1f?JSONObject.NULL:prefs.getFloat("latitude", -1f));
		        j.put("longitude",prefs.getFloat("longitude", -1f)==-1f?JSONObject.NULL:prefs.getFloat("longitude", -1f));
			} catch (JSONException e) {
				Log.e(TAG,"main: checkOutOfService: "+e);
			}
			// Type 13 logs entering out of service and 14 leaving it. Double quotes become
			// backticks, the same form as the "{`OOS`:1}" payload. A JSONException leaves j partly
			// filled, and it is still inserted.
			db.execSQL("insert into logs (type,json) values ("+(b?13:14)+",?);", new Object[]{j.toString().replaceAll("\"", "`")});
		}
	}

	void checkOutOfService(boolean b, boolean save){
		OOS=b;
		SharedPreferences.Editor ed=prefs.edit();
		ed.putBoolean("outOfService", b);
		// Returning to service clears the stop position to -1.
		if(!b)ed.putInt("currentStopPosition", -1);
		ed.commit();
		
		if(OOS){
			consolidatePassLog();
			recalcPaxLoadBase(0, "{`OOS`:1}");
			getApplicationContext().startService(new Intent(this, sendService.class).putExtra("fast", true));
		}
		else{
			// Stored locations are dropped when returning to service.
			db.execSQL("delete from locations");
		}
		// All passenger counters reset on both entering and leaving out of service.
		onCount=0;
		offCount=0;
		onTotalCount=0;
		offTotalCount=0;
		paxLoad=0;
		
		
		APCreset(true,false);
		
		if(save){
			checkOutOfService_13_14(b);
			// incident -1 marks out of service and 0 marks in service.
			Intent iPCR=new Intent("PassioServicePrefChanged").putExtra("incident", b?-1:0).putExtra("andRefreshUI", true);//incident=0 means in service mode
			sendBroadcast(iPCR);
			
			if(b && !nonInteractiveMode){
				// The array is set to empty before querying, so with no out-of-service incidents
				// the query is not repeated and the length check below skips the spinner.
				if(OOSitems==null){
					OOSitems=new String[0];
					Cursor c=db.rawQuery("select * from incidents where outOfService=1", null);
					if (c != null && c.getCount()>0 && c.moveToFirst()) {
						List<String> ITEMS=new ArrayList<String>();
						List<Integer> ITEMSIDS=new ArrayList<Integer>();
						do {
							ITEMS.add(c.getString(c.getColumnIndex("name")));
							ITEMSIDS.add(c.getInt(c.getColumnIndex("id")));
						} while (c.moveToNext());
	
						// The blank entry is always last with id 0, and initSpinner preselects it
						// through length-1.
						ITEMS.add("   ");//blank entry used as the initial selection
						ITEMSIDS.add(0);
						//convert List to String[]
						OOSitems=new String[ITEMS.size()];
						ITEMS.toArray(OOSitems);
						OOSids=new Integer[ITEMSIDS.size()];
						ITEMSIDS.toArray(OOSids);
						
						ArrayAdapter<String> OOSadapter = new ArrayAdapter<String>(this,R.layout.enroute_oos_spinner_item,OOSitems);
						((Spinner)(findViewById(R.id.buttonCheckoutExpandableLV))).setAdapter(OOSadapter);
						((Spinner)(findViewById(R.id.buttonCheckoutExpandableLV))).setPrompt("Select Reason for Out of Service");
					}
					c.close();
				}
				if( OOSitems.length>0) {
					initSpinner();
		        	findViewById(R.id.buttonCheckoutExpandableLV).setVisibility(View.VISIBLE);
		    		((Spinner)(findViewById(R.id.buttonCheckoutExpandableLV))).performClick();
					// Message 18 fires after 5 s unless a selection removes it first.
					mHandler.sendMessageDelayed(Message.obtain(mHandler,18,""),5000);
				}
			}
		}
		
	}

	void initSpinner(){
		((Spinner)findViewById(R.id.buttonCheckoutExpandableLV)).setOnItemSelectedListener(null);
		((Spinner)(findViewById(R.id.buttonCheckoutExpandableLV))).setSelected(false);
		((Spinner)(findViewById(R.id.buttonCheckoutExpandableLV))).setSelection(OOSitems.length-1,false);//select " "
		((Spinner)findViewById(R.id.buttonCheckoutExpandableLV)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    	findViewById(R.id.buttonCheckoutExpandableLV).setVisibility(View.GONE);
		    	mHandler.removeMessages(18);
				if(((Spinner)findViewById(R.id.buttonCheckoutExpandableLV)).getSelectedItemPosition()>=0) {
		            String s=OOSitems[((Spinner)findViewById(R.id.buttonCheckoutExpandableLV)).getSelectedItemPosition()];
		            int incidentId = OOSids[((Spinner)findViewById(R.id.buttonCheckoutExpandableLV)).getSelectedItemPosition()];
		        	// The uid uses the raw device clock to the millisecond, while datetime adds
		        	// the stored timeshift.
		        	String uid=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
					JSONObject j=new JSONObject();
		        	try{
		        		j.put("uid",uid);
		        		j.put("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis() + prefs.getLong("timeshift", 0L))));
		        		j.put("deviceId", prefs.getInt("deviceId", -1));
		        		j.put("busId", prefs.getInt("currentVehicleId", -1));
						j.put("driverId", prefs.getInt("currentDriverId", -1));
		        		j.put("routeBlockId", currentRouteBlockId);
		    			j.put("latitude", prefs.getFloat("currentLocationLatitude", 0));
		    			j.put("longitude", prefs.getFloat("currentLocationLongitude", 0));
		    			// Database ids and the blank entry's 0 take this branch; the name is
		    			// logged only for a negative id.
		    			if(incidentId>=0) j.put("incidentId", incidentId);
		    			else j.put("incident", s);
		                String ss="insert into logs (uid,type,json) values (?,3,?);";
		        		db.execSQL(ss, new Object[]{uid, j.toString().replaceAll("\"", "`")});
		        	}catch(JSONException e){
		        		Log.e(TAG,"main spinner err="+e);
		        	}
                    // The match is case-sensitive, so only reason names containing lowercase
                    // "training" open the drivers screen.
                    if (s.contains("training")) {
                        Intent intentP = new Intent(getApplicationContext(), drivers.class);
                        intentP.putExtra("returnToAssignment", true);
                        intentP.putExtra("askForTraining", true);
                        startActivityForResult(intentP,999);
                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                    }
				}
		    }
		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		    	Log.d(TAG,"main OOScombo onNothingSelected");
		    }
		});
	}

	void checkOutDriver() {
		Log.d(TAG,"main: checkOutDriver");
        if(!prefs_default.getBoolean("omitLog", false)) {
			// Type 10 is a checkout marker with no JSON; type 1 below carries inOut "out".
			db.execSQL("insert into logs (type) values (10)");//checkOutDriver
			
			if(prefs_default.getBoolean("sendDriverLog", false)) {
				JSONObject j=new JSONObject();//not in base64
				String uid=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
				try {
					j.put("uid", uid);
					j.put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis() + prefs.getLong("timeshift", 0L))));
					j.put("driverId", prefs.getInt("currentDriverId", -1));
					j.put("busId", prefs.getInt("currentVehicleId", -1));
					j.put("inOut", "out");
				} catch (JSONException e) {
					Log.e(TAG,"main: checkOutDriver "+e);
				}
				String s="insert into logs (uid,type,json) values (?,1,?);";
				db.execSQL(s, new Object[]{uid, j.toString().replaceAll("\"", "`")});
			}
			// The status update is sent only when logging is not turned off.
			getApplicationContext().startService(new Intent(this, sendService.class).putExtra("fastUpdateDeviceStatus", true));
        }
		
		// The driver is cleared whether or not logging is turned off.
		SharedPreferences.Editor ed=prefs.edit();
		ed.putString("currentDriverName", "");
		ed.putInt("currentDriverId", -1);
		ed.commit();
		Intent intentP = new Intent(getApplicationContext(), drivers.class);
		intentP.putExtra("returnToMain", true);
		startActivityForResult(intentP,999);
		
		// Out of service keeps the cover shown; otherwise it is hidden after 250 ms.
		if(!OOS)newControllerDimCoverLL.postDelayed(new Runnable(){public void run(){toggleNewControllerDimCoverLL(false);}},250);
		
    }

	/**
	 * Asks the server for the speed limit at from, optionally toward to. It shows the result, or
	 * hides stale signs when nothing usable comes back.
	 */
	void querySpeedLimits(Location from, Location to) {
		if(from == null) {
			Log.d(TAG, "querySpeedLimits err, from = " + from);
			return;
		}

		// Stamped when the request is sent, whatever its outcome.
		lastSpeedLimitRequested = System.currentTimeMillis();

		String url = Uri.parse(prefs.getString("server", "http://speedserver.example") + "/www/getSpeedLimit.php")
						.buildUpon()
						.appendQueryParameter("lat", "" + from.getLatitude())        
						.appendQueryParameter("lng", "" + from.getLongitude())
						.appendQueryParameter("lat1", "" + (to != null ? to.getLatitude() : 0) )        
						.appendQueryParameter("lng1", "" + (to != null ? to.getLongitude() : 0) )
						.build().toString();

		AsyncHttpGet post2 = new AsyncHttpGet(Uri.parse(url));
		post2.setTimeout(15000);      
		// Sent bytes count only the URL length. trafficN22 counts requests.
		prefs.edit().putLong("trafficTx22", prefs.getLong("trafficTx22", 0) + url.length()).commit();
		prefs.edit().putInt("trafficN22", prefs.getInt("trafficN22", 0) + 1).commit();
		AsyncHttpClient.getDefaultInstance().executeString( post2, new AsyncHttpClient.StringCallback() { 
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse arg1, String JSONAnswer) {
				// Received size adds the answer, exception text and response text lengths, with
				// each absent part counting 0.
				prefs.edit().putLong("trafficRx22", prefs.getLong("trafficRx22", 0) + (JSONAnswer != null ? JSONAnswer.length() : 0) + (e != null ? e.toString().length() : 0) + (arg1 != null ? arg1.toString().length() : 0) ).commit();

				boolean displayed = false;

				if(e != null) {
					Log.e(TAG, "querySpeedLimits error, e=" + e.toString());
				} else {
					try {
						JSONObject json_answer = new JSONObject(JSONAnswer);
						final int L = json_answer.getInt("L");
						final String speedLimit = json_answer.getString("N");

						// A blank N, or a missing key that throws below, leaves displayed false,
						// so the hide branch runs.
						if(!speedLimit.trim().equals("")) {
							displayed = true;
							Log.d(TAG, "--- (" + L + ") --- on " + speedLimit);

							// update UI
							runOnUiThread(new Runnable() {
								@Override
								public void run() { 
									((TextView)findViewById(R.id.speedLimitsTV)).setText(speedLimit); 

									AlphaAnimation fadein = new AlphaAnimation(0.0f, 1.0f);
									fadein.setDuration(100);
									fadein.setFillAfter(true);

									// update the speedLimitTV
									if(findViewById(R.id.speedLimitsTV).getVisibility() != View.VISIBLE) {   
										findViewById(R.id.speedLimitsTV).setVisibility(View.VISIBLE);    
										findViewById(R.id.speedLimitsTV).startAnimation(fadein);
									}

									// update the speedLimitSign LL
									if(L > 0) {
										((TextView)findViewById(R.id.speedLimitsSignTV)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, ( L < 100 ? 30 : 25 ) );
										((TextView)findViewById(R.id.speedLimitsSignTV)).setText("" + L);                                                                                         

										if(findViewById(R.id.speedLimitsSignLL).getVisibility() != View.VISIBLE) {   
											findViewById(R.id.speedLimitsSignLL).setVisibility(View.VISIBLE);    
											findViewById(R.id.speedLimitsSignLL).startAnimation(fadein);
										}

										// Removing first keeps a single pending 17, so each fresh
										// limit pushes it back to 10 s.
										mHandler.removeMessages(17);
										mHandler.sendMessageDelayed(Message.obtain(mHandler, 17, ""), 10000);


										if(speedometer != null) speedometer.setSpeedLimit(L);

									} else if(findViewById(R.id.speedLimitsSignLL).getVisibility() == View.VISIBLE) {
										mHandler.removeMessages(17);
										mHandler.sendMessageDelayed(Message.obtain(mHandler, 17, ""), 500);
									}
								}
							});

							// setup hide msg
							mHandler.removeMessages(16);
							mHandler.sendMessageDelayed(Message.obtain(mHandler, 16, ""), 10000);                     				
						}
					} catch (JSONException e1) {
						Log.e(TAG, "querySpeedLimits: json e1=" + e1.toString());
					}
				}

				if(!displayed) {
					if(speedometer != null) runOnUiThread(new Runnable() {
						@Override
						public void run() { speedometer.setSpeedLimit(0); }
					});
					if(findViewById(R.id.speedLimitsTV).getVisibility() == View.VISIBLE) {
						mHandler.removeMessages(16);
						mHandler.sendMessageDelayed(Message.obtain(mHandler, 16, ""), 500);
					}
					if(findViewById(R.id.speedLimitsSignLL).getVisibility() == View.VISIBLE) {
						mHandler.removeMessages(17);
						mHandler.sendMessageDelayed(Message.obtain(mHandler, 17, ""), 500);                    		
					}
				}                			
			}
		});		       

	}

	/**
	 * Dialog chain for a virtual run. 0 picks jumps or crawl, 10 picks the start source, and 1, 2
	 * and 3 start from the stop, the pointed spot or the path start.
	 */
	void virtualRunDialogs(int reason) {
		if(reason == 0) { // First dialog fired. Choose [stop jumps] or [path points]
			// With buttonMapVirtuale2 checked, both dialogs are skipped and the run starts at
			// reason 3 in path-point mode.
			if(((ToggleButton)findViewById(R.id.buttonMapVirtuale2)).isChecked() ) {
				stopbystop = false;
				virtualRunDialogs(3);
			} else {

				new AlertDialog.Builder(this).setTitle("Jump or crawl?").setMessage("Move from stop to stop roughly or run along the path slowly?")
						.setPositiveButton("Path points", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) { 
								stopbystop = false;
								virtualRunDialogs(10);
							}
						}) 

						.setNeutralButton("Stop jumps", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) { 
								stopbystop = true;
								virtualRunDialogs(10);
							}
						})
						.setCancelable(true).create().show();
			}

		} else if(reason == 10) { // [stop from list], [closest to pointed] or [1st path point]


			new AlertDialog.Builder(this).setTitle("From which point to run?")
								.setMessage("Use the stop from the list\nOr longclick to map and set point\nOr use server path start")
								.setPositiveButton("The Stop", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
											virtualRunDialogs(1);
									}
								})

								.setNeutralButton("Closest to pointed", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
											virtualRunDialogs(2);
									}
								})
								.setNegativeButton("1st path point", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										virtualRunDialogs(3);
									}
								})
								.setCancelable(true)
								.create().show();

		} else { // all the other reasons
			// run emulation from the x-th point
			currentWayPointPosition = 0;

			if(reason == 1) { // run from the stop
					// A null stop, or one at exactly 0,0, counts as unset.
					if(currentStopLocation == null || (currentStopLocation.getLatitude() == 0 && currentStopLocation.getLongitude() == 0))
						{ mytoast("Stop location is empty"); return; }

				mLastLocation = currentStopLocation;
				// Rewriting reason to 2 makes a stop start fall through to the closest-waypoint
				// search below, using the stop as the pointed location.
				reason = 2;
			}

			if(reason == 2) { // run from pointed location
				if(mLastLocation == null) { mytoast("Set the point by longclick"); return; }

				// search the closest point in waypoints[]
				int minidx = 0;
				// -1 means no distance yet. Strict < keeps the earliest waypoint on ties, and an
				// empty list leaves index 0.
				float mini = -1;
				for(int i=0; i<waypoints.size(); i++) {
					float[] results = new float[1];
					Location.distanceBetween(mLastLocation.getLatitude(), mLastLocation.getLongitude(), waypoints.get(i).getLatitude(), waypoints.get(i).getLongitude(), results);
					if(mini == -1 || results[0] < mini) {
						mini = (int) results[0];
						minidx = i;					
					}					
				}

				currentWayPointPosition = minidx;
			}

			if(reason == 3) { // start from path start or the unit test location
				currentWayPointPosition = 0;

				mLastLocation = new Location("");
				if(((ToggleButton)findViewById(R.id.buttonMapVirtuale2)).isChecked()) {
					// With limit 1, moveToLast lands on the only row returned.
					Cursor c1 = db.rawQuery("select * from unitTestLocation limit 1", null);
					c1.moveToLast();
					mLastLocation.setLatitude(c1.getFloat(c1.getColumnIndex("latitude")));
					mLastLocation.setLongitude(c1.getFloat(c1.getColumnIndex("longitude")));
					c1.close();
				} else {
					// Assumes waypoints holds at least one point.
					mLastLocation.setLatitude(waypoints.get(0).getLatitude());
					mLastLocation.setLongitude(waypoints.get(0).getLongitude());
				}
			}


			// Message 3 is posted only after currentWayPointPosition and mLastLocation are set
			// above.
			mHandler.sendMessageDelayed(Message.obtain(mHandler, 3, ""), 50);

		}

	}

	/**
	 * Starts the camera activity with the current stop, load and location, or broadcasts
	 * PassioCameraExit to close it.
	 */
	void callCamera(boolean start, boolean forResult) {
		Log.d(TAG, "callCamera(" + start + "), cameraCalled=" + cameraCalled);

		if(start) {
			Intent intentP = new Intent(getApplicationContext(), camera.class);
			intentP.putExtra("currStopid", currStopid);
			intentP.putExtra("paxLoad", paxLoad);
			intentP.putExtra("latitude", mLastLocation != null ? mLastLocation.getLatitude() : 0);
			intentP.putExtra("longitude", mLastLocation != null ? mLastLocation.getLongitude() : 0);
			intentP.putExtra("omitLog", omitLog);
			intentP.putExtra("forResult", forResult);
			cameraCalled = true;

			// forResult selects which request code the result comes back under.
			if(forResult) startActivityForResult(intentP, 322);
			else startActivityForResult(intentP, 999);

		} else {
			// Set on exit as well as start.
			cameraCalled = true;
			sendBroadcast(new Intent("PassioCameraExit"));
		}
	}

	void initBrilabexIfActivated() {	
		// Runs only once. After mApi and mApiCallback are set, later calls do nothing.
		if(prefs_default.getBoolean("showBrilabexMap", false) && mApi == null && mApiCallback == null) {
				
			mApiCallback = new ApiCallback() {
				@Override public void onServiceDisconnected() { Log.d(TAG, "brilabex ApiCallback onServiceDisconnected :("); }				
				@Override
				public void onServiceConnected() { 
					Log.d(TAG, "brilabex ApiCallback onServiceConnected");					
					try {
						// mApi is assigned at init before connect, so it is set by the time this
						// callback runs.
						mApi.registerCallback();
					} catch (RemoteException e) {
						Log.e(TAG, "brilabex 2 e=" + e.toString());
					}										
					try {
						boolean isRun = Api.isApplicationRunning(30000);
						if(isRun) Log.d(TAG, "brilabex isApplicationRunning!");
						else Log.d(TAG, "brilabex isApplication not Running :(");
					} catch (Exception e) {
						Log.e(TAG, "brilabex 4 e=" + e.toString());
					}				
				}

				@Override
				public void onEvent(int eventType, String data) {
					Log.d(TAG, "brilabex ApiCallback onEvent, data=" + data);
		
					if(eventType == 1010) Log.d(TAG, "brilabex EVENT_APP_STARTED");
					if(eventType == 1100) Log.d(TAG, "brilabex EVENT_APP_EXIT ");					
				}
			};
			
			mApi = Api.init(getApplicationContext(), "com.brilabex.fleet", "com.brilabex.fleet.BrilabexService", mApiCallback);
			mApi.connect();
			
		}		
	}

	void clickMapBrilabexToggleButton() {		
		boolean ok = false;		
		try { mApi.show(false); ok = true; } catch (Exception e) { mytoast("Brilabex map error"); e.printStackTrace();	}
		
		// The service and receiver are set up only after the map was shown.
		if(!ok) return;
		
		startService(new Intent(getApplicationContext(), headService.class));		
		
		brChathead = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "brChathead onReceive! "); 
				stopService(new Intent(getApplicationContext(), headService.class));
				// The receiver removes itself after its first broadcast, so each click registers a
				// new one.
				unregisterReceiver(brChathead);
				mApi.bringApplicationToBackground();				
			}
		};
		registerReceiver(brChathead, new IntentFilter("PassioReturnFromChathead"));
		
		try {
			locateMe();
			
			// Fallback used when no location is known, in the same longitude/latitude × 100000
			// integer form as below.
			Position pos = new Position(-8441949, 3374550);
			// Truncates toward zero. For example, latitude 45.123456 becomes 4512345.
			if(mLastLocation != null) pos.setPosition((int)(mLastLocation.getLongitude() * 100000), (int)(mLastLocation.getLatitude() * 100000));
			ApiMaps.showCoordinatesOnMap(pos, 1000, 0);
			
		} catch (Exception e) { e.printStackTrace(); }
	}

    /**
     * Starts, moves or ends the guided tour. Any value of -1 or more creates the overlay if needed
     * and shows that step; anything below -1 ends the tour, clears its saved progress and removes
     * the overlay.
     */
    void toggleShowCase(int nextStep) {
        if (nextStep >= -1) {
            if (showCaseView == null) {
                // Built once and reused for later steps until the tour ends. It fills the parent
                // layout so the overlay covers the whole screen.
                showCaseView = new ShowcaseView(getApplicationContext());
                showCaseView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                showCaseView.setOnShowHideListener(new ShowcaseView.OnShowcaseListener() {
                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {

                    }

                    @Override
                    public void onShowcaseViewHide(ShowcaseView showcaseView) {
                        // Hiding the overlay by any means ends the tour and clears its saved
                        // state.
                        toggleShowCase(-2);
                    }

                    @Override
                    public void onShowcaseViewNext(ShowcaseView showcaseView, int step) {
                        // commit() writes synchronously, so progress is on disk before the switch
                        // can jump ahead or end the tour.
                        SharedPreferences.Editor ed = prefs.edit();
                        // Marks the tour as in progress and saves the next step, step + 1, before
                        // the step is drawn. Saved progress therefore always points past the step
                        // being shown.
                        ed.putBoolean("showCaseState", true);
                        // Inside this anonymous listener getClass() names the inner class, so
                        // "com.telrenex.android.main$1" becomes "com.telrenex.android.main.1" and
                        // index 3 is "main", the same key built in the closing branch below.
                        // Without the "$" replacement, index 3 would be "main$1". A package with
                        // fewer than three segments would throw here.
                        ed.putInt("showCaseState" + getClass().getName().replace("$", ".").split("\\.")[3], step + 1);
                        ed.commit();
                        switch (step) {
                            case -1: {
                                // With the LED controller enabled, the intro hands over to step
                                // 50. The LED tour (50–57) then replaces the counting tour (0–28),
                                // and both finish at the shared step 128.
                                if (!prefs_default.getBoolean("ledController", false)) {
                                    // Placing the point at dispHeight + 100 puts it beyond the
                                    // bottom edge of the display. This is used for the text-only
                                    // steps that point at no control.
                                    showCaseView.setShowcasePosition(dispWidth / 2, dispHeight + 100, step + 1, "This is the main Count and Control screen that shows your route information and status.\n\nPress NEXT to continue");
                                } else {
                                    showCaseView.setShowcasePosition(dispWidth / 2, dispHeight + 100, 50, "This is the main Control screen that shows your route information and status.\n\nPress NEXT to continue");
                                }
                            }
                            break;
                            case 0: {
                                showCaseView.setShowcasePosition(0, -1, Gravity.LEFT,
                                        dispWidth / 2, dispHeight + 100,
                                        step + 1, "\n              The system can collect counts 3 different ways \n\na) EPC (Electronic Passenger Counting) by tapping the screen\n\nb) APC (Automatic Passenger Counting) by sensors installed over the doors\n\nc) Card readers by passengers taping or swiping when they board the vehicle.\n\n                        Press NEXT to continue");
                            }
                            break;
                            case 1: {
                                showCaseView.setShowcaseView(findViewById(R.id.buttonOn), step + 1, "For EPC (Electronic Passenger Counting), tap the green ON button to count 1 passenger Boarding\n\nTap the ON button 3 times now.\n\nPress NEXT to continue.");
                            }
                            break;
                            case 2: {
                                showCaseView.setShowcaseView(findViewById(R.id.buttonMinusOn), step + 1, "In order to correct extra counts at a stop,\ntap the minus button here.\nAfter the vehicle leaves the stop, the count cannot be corrected. Report the miscount to your supervisor.\n\nPress NEXT to continue");
                            }
                            break;
                            case 3: {
                                showCaseView.setShowcaseView(findViewById(R.id.buttonOff), step + 1, "For de-boarding (alighting) passengers,\ntap the OFF button.\n\nTap the OFF button now.\n\nPress NEXT to continue");
                            }
                            break;
                            case 4: {
                                showCaseView.setShowcaseView(findViewById(R.id.buttonOn), step + 1, "This number shows the total boarding's for the route.\n\nPress NEXT to continue");
                            }
                            break;
                            case 5: {
                                // The multiplication comes before the division so integer math
                                // keeps precision. For dispWidth 1280 this gives 1280 * 805 / 1000
                                // = 1030. Dividing first would give 1280 / 1000 * 805 = 805.
                                showCaseView.setShowcasePosition(30, 0, -1, Gravity.CENTER,
                                        dispWidth * 805 / 1000, 20.0F, step + 1, "This number is the total ON counts at the Current Stop.\n\nPress NEXT to continue");
                            }
                            break;
                            case 6: {
                                showCaseView.setShowcaseView(findViewById(R.id.buttonIndicatorArrowIn), step + 1, "... and this shows your Current Passenger Load\n\nPress NEXT to continue");
                            }
                            break;
                            case 7: {
                                // The APC steps appear only when either APC preference is set;
                                // both default to false. Otherwise the tour moves straight on to
                                // the next step.
                                if (prefs_default.getBoolean("apc", false) || prefs_default.getBoolean("apcRs485", false)) {
                                    showCaseView.setShowcaseView(30, 3, -1, Gravity.CENTER,findViewById(R.id.dotAPC1), step + 1,
                                            "\nYour vehicle has APC’s (Automatic Passenger Counters).\n\nVerify that they are online by\nseeing the APC indicator(s) lite up.\n\nBlue is online with the door closed.\nGreen is online with the door open.\nBlack is offline.\nContact a supervisor if it is black\n\nPress NEXT to continue");
                                    // The pulse runs half a second after the step is set up,
                                    // posted through the overlay view.
                                    showCaseView.postDelayed(new Runnable() {
                                        public void run() {
                                            showCaseView.pulseAnimation();
                                        }
                                    }, 500);
                                } else {
                                    // Advancing through toggleShowCase reuses the existing
                                    // overlay, because it is not null here.
                                    toggleShowCase(step + 1);
                                }
                            }
                            break;
                            case 8: {
                                if (prefs_default.getBoolean("apc", false) || prefs_default.getBoolean("apcRs485", false)) {
                                showCaseView.setShowcasePosition(0, -1, Gravity.CENTER, dispWidth * 890 / 1000, 140.0F, step + 1, "If APC stop level is displayed, it will show the Automatic Passenger Counts for the Current Stop here.\n\nThe Front door is on the left and the rear door, if existing, is on the right.\n\nPress NEXT to continue");
                                } else {
                                    toggleShowCase(step + 1);
                                }
                            }
                            break;
                            case 9: {
                                showCaseView.setShowcasePosition(dispWidth / 2, dispHeight + 100, step + 1, "Your system supports Card Id’s.\nPlease Swipe or Tap a Card.\nYou will see a GREEN screen for Valid cards or a RED screen for Invalid cards.\n\nThen press NEXT to continue");
                            }
                            break;
                            case 10: {
                                showCaseView.setShowcasePosition(70, 5, -1, Gravity.CENTER, dispWidth * 381 / 1000, dispHeight * 65 / 100, step + 1, "Next stop. Try it. Then press NEXT");
                                showCaseView.postDelayed(new Runnable() {
                                    public void run() {
                                        showCaseView.pulseAnimation();
                                    }
                                }, 500);
                            }
                            break;
                            case 11: {
                                showCaseView.setShowcasePosition(31, 6, -1, Gravity.CENTER, dispWidth * 375 / 1000, dispHeight * 240 / 1000, step + 1, "Previous stop. Try to go back\n\nThen press NEXT to continue");
                            }
                            break;
                            case 12: {
                                showCaseView.setShowcasePosition(33, 6, -1, Gravity.CENTER, dispWidth * 375 / 1000, dispHeight * 390 / 1000, step + 1, "Just the Current Stop\n\nTap and hold for Time points\n\nPress NEXT to continue");
                            }
                            break;
                            case 13: {
                                showCaseView.setShowcasePosition(1, -1, Gravity.CENTER, dispWidth / 2, dispHeight / 2, step + 1, "Select a Time point and press OK\n\nThen press NEXT to continue");
                            }
                            break;
                            case 14: {
                                // Steps 14–16 repaint the real clock to demonstrate each on-time
                                // colour. They run only when "onTime" is set, which defaults to
                                // false.
                                if (!prefs_default.getBoolean("onTime", false)) {
                                    toggleShowCase(step + 1);
                                } else {
                                clockOnTimeLayout.setBackgroundResource(R.drawable.ontime1);
                                clockLayout.setBackgroundResource(R.drawable.clock_bg_blue);
                                clockLablel.setTextColor(0xFFFFFFFF);
                                clockLablelAM.setTextColor(0xFFFFFFFF);
                                showCaseView.setShowcaseView(findViewById(R.id.clockLayout), step + 1, "This is your on-time indicator\nWhen it's BLUE you are behind schedule\n\nPress NEXT to continue");
                                }
                            }
                            break;
                            case 15: {
                                if (!prefs_default.getBoolean("onTime", false)) {
                                    toggleShowCase(step + 1);
                                } else {
                                // Step 15 restores the default background and black text that step
                                // 14 replaced.
                                clockOnTimeLayout.setBackgroundResource(R.drawable.ontime0);
                                clockLayout.setBackgroundResource(R.drawable.clock_bg_default);
                                clockLablel.setTextColor(Color.BLACK);
                                clockLablelAM.setTextColor(Color.BLACK);
                                showCaseView.setShowcaseView(findViewById(R.id.clockLayout), step + 1, "When it's GREEN, you are On schedule\n\nPress NEXT to continue");
                                }
                            }
                            break;
                            case 16: {
                                if (!prefs_default.getBoolean("onTime", false)) {
                                    toggleShowCase(step + 1);
                                } else {
                                clockOnTimeLayout.setBackgroundResource(R.drawable.ontime2);
                                clockLayout.setBackgroundResource(R.drawable.clock_bg_yellow);
                                clockLablel.setTextColor(Color.BLACK);
                                clockLablelAM.setTextColor(Color.BLACK);
                                showCaseView.setShowcaseView(findViewById(R.id.clockLayout), step + 1, "When it's YELLOW, you are ahead of schedule and need to slow down or dwell\n\nPress NEXT to continue");
                                }
                            }
                            break;
                            case 17: {
                                showCaseView.setShowcasePosition(150, 7, -1, Gravity.LEFT, dispWidth - 40, dispHeight - 155, step + 1, "Hardware POWER button is on the right side of housing.\n\nTo turn the device ON - press it,\nit will start in about 3-5 seconds.\n\nPress and hold to turn off. Quick Click - turns screen black.\n\nNow press NEXT to continue");
                            }
                            break;
                            case 18: {
                                showCaseView.setShowcasePosition(150, 7, -1, Gravity.LEFT, dispWidth - 40, dispHeight - 30, step + 1, "BACK button is on the right side too.\n\nPress it if you need to close unwanted popups\nor back from options.\n\nPress NEXT to continue");
                            }
                            break;
                            case 19: {
                                showCaseView.setShowcaseView(findViewById(R.id.buttonVolume), step + 1, "This button allows you to make manual Voice Announcements or LED Announcements.\n\nPress the button to see the options, then press again to hide the options.\n\nPress NEXT to continue");
                            }
                            break;
                            case 20: {
                                // "showAlert", "showTypes" and "showGroup" default to true, so a
                                // missing preference keeps these steps in the tour.
                                if (!prefs_default.getBoolean("showAlert", true)) {
                                    toggleShowCase(step + 1);
                                } else {
                                    showCaseView.setShowcaseView(findViewById(R.id.buttonAlert), step + 1, "This button allows you to send messages to dispatch.\nPress the button to see the options.\n\nPress NEXT to continue");
                                }
                            }
                            break;
                            case 21: {
                                if (!prefs_default.getBoolean("showAlert", true)) {
                                    toggleShowCase(step + 1);
                                } else {
                                    showCaseView.setShowcaseView(1, -1, Gravity.LEFT, findViewById(R.id.alertButtonCancel), step + 1, "Here you can select appropriate event.\nNow press CANCEL to close.\n\nThen press NEXT to continue");
                                }
                            }
                            break;
                            case 22: {
                                if (!prefs_default.getBoolean("showTypes", true)) {
                                    toggleShowCase(step + 1);
                                } else {
                                    showCaseView.setShowcaseView(findViewById(R.id.buttonTypes), step + 1, "This button allows you to count various passenger types for reporting.\nPress the button to see the options.\n\nPress NEXT to continue");
                                }
                            }
                            break;
                            case 23: {
                                if (!prefs_default.getBoolean("showTypes", true)) {
                                    toggleShowCase(step + 1);
                                } else {
                                    showCaseView.setShowcasePosition(1, -1, Gravity.CENTER, dispWidth / 2, dispHeight / 2, step + 1, "Press a Type Button to count\nor tap outside the window to close.\n\nThen press NEXT to continue");
                                }
                            }
                            break;
                            case 24: {
                                if (!prefs_default.getBoolean("showGroup", true)) {
                                    toggleShowCase(step + 1);
                                } else {
                                    showCaseView.setShowcaseView(findViewById(R.id.buttonGroup), step + 1, "This button allows you to count multiple passengers at one time with a keypad.\nPress the button to see the options.\n\nPress NEXT to continue");
                                }
                            }
                            break;
                            case 25: {
                                if (!prefs_default.getBoolean("showGroup", true)) {
                                    toggleShowCase(step + 1);
                                } else {
                                    showCaseView.setShowcasePosition(1, -1, Gravity.CENTER, dispWidth / 2, dispHeight / 2, step + 1, "Enter 1 and 2 to get 12 and press ON\n\nThen press NEXT to continue");
                                }
                            }
                            break;
                            case 26: {
                                showCaseView.setShowcaseView(30, 0, -1, Gravity.RIGHT, findViewById(R.id.brightnessButton), step + 1, "The DIM screen button\nallows you to toggle the screen brightness\nat 4 different levels.\n\nPress the DIM screen button\nto get it to a brightness\nthat is comfortable to you.\n\nThen press NEXT to continue");
                            }
                            break;
                            case 27: {
                                showCaseView.setShowcaseView(30, 3, -1, Gravity.RIGHT, findViewById(R.id.dotWeb), step + 1, "WEB: Status indicator lights.\n\nGreen is online,\nblack is offline – contact Supervisor");
                            }
                            break;
                            case 28: {
                                // Last step of the counting tour; it jumps to the shared closing
                                // step 128.
                                toggleShowCase(128);
                            }
                            break;
                            case 50: {
                                // "ledControllerPlaybutton" defaults to true. When it is false,
                                // the LED tour starts at step 51 instead.
                                if (!prefs_default.getBoolean("ledControllerPlaybutton", true)) {
                                    toggleShowCase(step + 1);
                                } else {
                                    showCaseView.setShowcaseView(findViewById(R.id.buttonCenterCoverLL), step + 1, "When you safely arrive at the first stop on the route and are ready to begin service, Tap here to start the voice and LED.\n\nPress NEXT to continue");
                                }
                            }
                            break;
                            case 51: {
                                showCaseView.setShowcaseView(findViewById(R.id.buttonStops), step + 1, "This button allows you to select a stop if the GPS does not automatically move to your current location.\n\nPress NEXT to continue");
                            }
                            break;
                            case 52: {
                                showCaseView.setShowcaseView(findViewById(R.id.buttonVolume), step + 1, "This button allows you to make manual Voice Announcements or LED Announcements.\n\nPress NEXT to continue");
                            }
                            break;
                            case 53: {
                                showCaseView.setShowcaseView(findViewById(R.id.buttonUpCoverLL), step + 1, "This shows the Last LED message.\n\nPress NEXT to continue");
                            }
                            break;
                            case 54: {
                                showCaseView.setShowcaseView(30, 3, -1, Gravity.LEFT, findViewById(R.id.buttonUpCoverLL), step + 1, "If LED or Voice announcements is not enabled, the disable message will appear here.\n\nPress NEXT");
                            }
                            break;
                            case 55: {
                                showCaseView.setShowcaseView(0, -1, Gravity.LEFT, findViewById(R.id.buttonDownCoverLL), step + 1, "This shows the Last Voice announcement.\n\nPress NEXT to continue");
                            }
                            break;
                            case 56: {
                                showCaseView.setShowcaseView(30, 3, -1, Gravity.RIGHT, findViewById(R.id.currentDriverLabel), step + 1, "Your Name and selected Route is shown here.\n\nPress NEXT");
                            }
                            break;
                            case 57: {
                                // Last step of the LED tour; it jumps to the shared closing step
                                // 128 like step 28.
                                toggleShowCase(128);
                            }
                            break;
                            case 128: {
                                // Final step. Pressing NEXT here reports step 128, saves 129 and
                                // falls to the default branch, which ends the tour.
                                showCaseView.setShowcaseView(findViewById(R.id.buttonLogin), step + 1, "Tap Green Bus\nand go out to the En-route Options Screen.");
                            }
                            break;
                            // Every step number not listed here ends the tour, including 129,
                            // 29–49 and 58–127.
                            default: {
                                toggleShowCase(-2);
                            }
                            break;
                        }
                    }

                    @Override
                    public void onShowcaseViewSkip(ShowcaseView showcaseView) {
                        // Skipping shows a toast and then ends the tour the same way as hiding it.
                        mytoast("Skip...");
                        toggleShowCase(-2);
                    }
                });
                ((RelativeLayout) findViewById(R.id.mainRL)).addView(showCaseView);
            }
            // Runs for a newly built overlay and for one already showing, so the same call both
            // starts the tour and jumps to a later step.
            showCaseView.show(nextStep);
        } else {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("showCaseState", false);
            // Builds the same "showCaseStatemain" key as the listener. Storing -1 records that no
            // step is pending.
            ed.putInt("showCaseState" + getClass().getName().replace("$", ".").split("\\.")[3], -1);
            ed.commit();
            // Hide, skip and the default branch all arrive here, so the null check keeps repeated
            // closes harmless.
            if (showCaseView != null) {
                try {
                    ((RelativeLayout) findViewById(R.id.mainRL)).removeView(showCaseView);
                } catch (Exception e) {
                    // If mainRL is missing, findViewById returns null and the resulting exception
                    // is caught here. The reference is still cleared.
                    e.printStackTrace();
                }
                // Clearing the reference makes the next call with a step of -1 or more build a
                // fresh overlay and listener.
                showCaseView = null;
            }
        }
    }

    /**
     * Switches between the buttons-and-text layout and the map or camera layout. show picks the
     * map (true) or the camera (false) when leaving the buttons layout.
     */
    void toggleMap(boolean show) {
        // The cover's tag must be an Integer, because a null tag throws on unboxing. While the
        // cover is visible with tag 1, every toggle is ignored.
        if (buttonCenterCoverLL.getVisibility() == View.VISIBLE
                && (Integer) buttonCenterCoverLL.getTag() == 1)
            return;
        // Camera-only path: it calls callCamera and nothing else, so undimForce and the
        // showAllBuses service call below are skipped.
        if (!show
                && !prefs_default.getBoolean(
                        "showCameraWithOverlay", false)) { // show only
            // camera
            callCamera(true, false);

        } else {
            // map holds the state before the toggle: true when the dots layout is showing, so this
            // branch hides it and shows the map or camera. The same pre-toggle value is sent as
            // the showAllBuses extra at the end.
            boolean map = (leftDotsLayout.getVisibility() == View.VISIBLE);
            // The login button's tag must hold a Float, which is its full height. Any other tag
            // type throws ClassCastException here, and a null tag throws on unboxing.
            float hLogin = (float) buttonLogin
                    .getTag();
            if (map) {// show cam or map & buttons
                leftDotsLayout.setVisibility(View.INVISIBLE);
                findViewById(R.id.cornersLayout).setVisibility(View.INVISIBLE);
                findViewById(R.id.bridgeOn).setVisibility(View.INVISIBLE);
                findViewById(R.id.bridgeOff).setVisibility(View.INVISIBLE);
                // login button keeps its 437:217 aspect ratio at half height
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        (int) (437f * hLogin / 217f),
                        (int) (hLogin * 0.5f));
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                buttonLogin
                        .setLayoutParams(params);
                buttonLogin
                        .setBackgroundResource(R.drawable.button_login_s_selector);
                findViewById(R.id.bottomTextLayout)
                        .setVisibility(View.GONE);
                animateButonsStop(true);
                upsideMenu.setBackgroundColor(Color.argb(0, 0, 0, 0));
                // Only an indicator that is not GONE is hidden and later restored. A GONE
                // indicator stays GONE in both directions.
                if (indicatorNewRL.getVisibility() != View.GONE) {
                    buttonIndicatorArrowIn
                            .setVisibility(View.INVISIBLE);
                    indicatorNewRL.setVisibility(View.INVISIBLE);
                }
                if (show) {
                    findViewById(R.id.mapButtonsButton).setVisibility(
                            View.VISIBLE);
                    if (prefs_default.getBoolean(
                            "mapVurtualRoute", false)) {
                        buttonMapVirtual.setVisibility(View.VISIBLE);
                        // Counts the rows in unitTestLocation. The count goes into the second
                        // virtual-route toggle's tag, and that toggle is shown only when the count
                        // is above zero. The cursor is closed right after counting.
                        Cursor d = db
                                .rawQuery("select id from unitTestLocation",
                                        null);
                        int c = d.getCount();
                        d.close();
                        ((ToggleButton) findViewById(R.id.buttonMapVirtuale2))
                                .setTag(c);
                        ((ToggleButton) findViewById(R.id.buttonMapVirtuale2))
                                .setVisibility(c > 0 ? View.VISIBLE : View.GONE);

                    } else {
                        buttonMapVirtual.setVisibility(View.GONE);
                        ((ToggleButton) findViewById(R.id.buttonMapVirtuale2))
                                .setVisibility(View.GONE);
                    }
                    tvMapDistance.setVisibility(View.VISIBLE);
                    if (prefs_default.getBoolean(
                            "showSpeedLimits", false)) {
                        // Sizes are in dp scaled by density. At density 2.0 the sign is 110 x 130
                        // px, sitting 70 px above the bottom in map mode. The buttons branch uses
                        // a 10 dp right and 5 dp bottom margin instead.
                        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                                (int) (55 * density), (int) (65 * density));
                        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        p.addRule(RelativeLayout.ALIGN_RIGHT,
                                R.id.bottomTextLayout);
                        p.setMargins(0, 0, 0, (int) (35 * density));
                        findViewById(R.id.speedLimitsSignLL)
                                .setLayoutParams(p);
                    }
                } else {
                    // The surface is created and its holder callback registered only once, then
                    // reused. It starts GONE and becomes visible only through the delayed runnable
                    // below.
                    if (cameraSurface == null) {
                        cameraSurface = new SurfaceView(this);
                        cameraSurface.setVisibility(View.GONE);
                        ((LinearLayout) findViewById(R.id.cameraSurfaceLL))
                                .addView(cameraSurface);
                        ((LinearLayout) findViewById(R.id.cameraSurfaceLL))
                                .setVisibility(View.VISIBLE);
                        cameraSurfaceHolder = cameraSurface.getHolder();
                        cameraSurfaceHolder
                                .addCallback(cameraSurfaceHolderCallbacks);
                        ((Button) findViewById(R.id.camShutter)).setText("\uf030");
                        ((Button) findViewById(R.id.camShutter))
                                .setTypeface(font);

                    }
                    ((Button) findViewById(R.id.camShutter))
                            .setVisibility(View.VISIBLE);
                    if (findViewById(R.id.speedLimitsSignLL).getVisibility() == View.VISIBLE)
                        findViewById(R.id.speedLimitsSignLL).setVisibility(
                                View.GONE);
                }
                buttonVolume
                        .setBackgroundResource(R.drawable.upside_s_button_volume_selector);
                if (buttonAlert.getVisibility() == View.VISIBLE)
                    buttonAlert
                            .setBackgroundResource(R.drawable.upside_s_button_alert_selector);
                if (!prefs_default.getBoolean(
                        "ledController", false)
                        && buttonTypes.getVisibility() == View.VISIBLE)
                    buttonTypes
                            .setBackgroundResource(R.drawable.upside_s_button_types_selector);
                if (!prefs_default.getBoolean(
                        "ledController", false)
                        && buttonGroup.getVisibility() == View.VISIBLE)
                    buttonGroup
                            .setBackgroundResource(R.drawable.upside_s_button_group_selector);
                if (prefs_default.getBoolean(
                        "ledController", false)
                        && buttonStops.getVisibility() == View.VISIBLE)
                    buttonStops
                            .setBackgroundResource(R.drawable.upside_s_button_stops_selector);
                // The pickups button is squashed to half height in map mode and restored to 1:1 in
                // the buttons layout.
                if (buttonPickmeups.getVisibility() == View.VISIBLE)
                    setScaleXY(buttonPickmeups, 1, 0.5f);
                // Alpha is applied 100 ms after the layout change rather than right away. With
                // ledController on, the On/Off/Minus buttons get alpha 0 and the rest get 0.5.
                leftDotsLayout.postDelayed(new Runnable() {
                    public void run() {
                        setAlpha(buttonVolume, 0.5f);
                        if (buttonAlert.getVisibility() == View.VISIBLE)
                            setAlpha(buttonAlert, 0.5f);
                        if (!prefs_default.getBoolean(
                                "ledController", false)
                                && buttonTypes.getVisibility() == View.VISIBLE)
                            setAlpha(buttonTypes, 0.5f);
                        if (!prefs_default.getBoolean(
                                "ledController", false)
                                && buttonGroup.getVisibility() == View.VISIBLE)
                            setAlpha(buttonGroup, 0.5f);
                        if (prefs_default.getBoolean(
                                "ledController", false)
                                && buttonStops.getVisibility() == View.VISIBLE)
                            setAlpha(buttonStops, 0.5f);
                        if (buttonPickmeups.getVisibility() == View.VISIBLE)
                            setAlpha(buttonPickmeups, 0.5f);
                        setAlpha(clockLayout, 0.5f);
                        setAlpha(
                                buttonOn,
                                (prefs_default
                                        .getBoolean(
                                                "ledController",
                                                false)) ? 0.0f : 0.5f);
                        setAlpha(
                                buttonOff,
                                (prefs_default
                                        .getBoolean(
                                                "ledController",
                                                false)) ? 0.0f : 0.5f);
                        setAlpha(
                                buttonMinusOn,
                                (prefs_default
                                        .getBoolean(
                                                "ledController",
                                                false)) ? 0.0f : 0.5f);
                        // The negated test gives the same result as the three calls above: 0.5
                        // without ledController, 0 with it.
                        setAlpha(
                                buttonMinusOff,
                                (!prefs_default
                                        .getBoolean(
                                                "ledController",
                                                false)) ? 0.5f : 0.0f);
                    }
                }, 100);
                if (show) {
                    if (mMapView != null) {
                        // Each delayed step checks that the dots layout is still hidden. If the
                        // user toggles back within the delay, the map, camera or locateMe never
                        // runs. The map appears at 500 ms, and locateMe follows at 700 ms.
                        leftDotsLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (leftDotsLayout.getVisibility() != View.VISIBLE)
                                    mMapView.setVisibility(View.VISIBLE);
                            }
                        }, 500);
                    }

                    leftDotsLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (leftDotsLayout.getVisibility() != View.VISIBLE)
                                locateMe();
                        }
                    }, 700);
                } else {
                    if (cameraSurface != null)
                        leftDotsLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (leftDotsLayout.getVisibility() != View.VISIBLE)
                                    cameraSurface.setVisibility(View.VISIBLE);
                            }
                        }, 500);
                }
                setColorScheme();

            } else {// show 4 buttons & text
                // Made final so the delayed runnable below can read it. It is captured now, so a
                // scheme change within the 100 ms delay is not seen.
                final boolean dark = prefs_default.getBoolean(
                        "schemeDark", false);
                leftDotsLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.cornersLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.bridgeOn)
                        .setVisibility(
                                (!prefs_default
                                        .getBoolean(
                                                "ledController",
                                                false) && !dark) ? View.VISIBLE
                                        : View.INVISIBLE);
                findViewById(R.id.bridgeOff)
                        .setVisibility(
                                (!prefs_default
                                        .getBoolean(
                                                "ledController",
                                                false) && !dark) ? View.VISIBLE
                                        : View.INVISIBLE);
                // Full-height variant of the half-height size above. For example, a tag of 100
                // gives 201 x 100 px (437 * 100 / 217 = 201.4, truncated).
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        (int) (437f * hLogin / 217f),
                        (int) (float) buttonLogin
                                .getTag());
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                buttonLogin
                        .setLayoutParams(params);
                buttonLogin
                        .setBackgroundResource(R.drawable.button_login_selector);
                findViewById(R.id.bottomTextLayout).setVisibility(
                        View.VISIBLE);
                animateButonsStop(false);
                // If the rectangle background cannot be set, plain black is used, so the menu is
                // never left transparent after the map view's argb(0,0,0,0).
                try {
                    upsideMenu
                            .setBackgroundResource(R.drawable.upper_menu_rect);
                } catch (Exception e) {
                    upsideMenu
                            .setBackgroundColor(Color.BLACK);
                }
                if (indicatorNewRL.getVisibility() != View.GONE) {
                    buttonIndicatorArrowIn
                            .setVisibility(View.VISIBLE);
                    indicatorNewRL.setVisibility(View.VISIBLE);
                }

                // The volume icon shows the no-TTS variant until tts exists and has finished
                // initialising.
                buttonVolume
                        .setBackgroundResource((tts != null && ttsInited) ? R.drawable.upside_button_volume_selector
                                : R.drawable.upside_button_volume_notts_selector);
                if (prefs_default.getBoolean("showAlert", true)
                        && buttonAlert.getVisibility() == View.VISIBLE)
                    buttonAlert
                            .setBackgroundResource(R.drawable.upside_button_alert_selector);
                if (buttonTypes.getVisibility() == View.VISIBLE)
                    buttonTypes
                            .setBackgroundResource(R.drawable.upside_button_types_selector);
                if (buttonGroup.getVisibility() == View.VISIBLE)
                    buttonGroup
                            .setBackgroundResource(R.drawable.upside_button_group_selector);
                if (buttonStops.getVisibility() == View.VISIBLE)
                    buttonStops
                            .setBackgroundResource(R.drawable.upside_button_stops_selector);
                if (buttonPickmeups.getVisibility() == View.VISIBLE)
                    setScaleXY(buttonPickmeups, 1, 1);

                findViewById(R.id.mapButtonsLL).setVisibility(View.GONE);
                findViewById(R.id.mapButtonsButton).setVisibility(View.GONE);
                tvMapDistance.setVisibility(View.GONE);
                if (prefs_default.getBoolean("showSpeedLimits", false)) {
                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                            (int) (55 * density), (int) (65 * density));
                    p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    p.addRule(RelativeLayout.ALIGN_RIGHT,
                            R.id.bottomTextLayout);
                    p.setMargins(0, 0, (int) (10 * density),
                            (int) (5 * density));
                    findViewById(R.id.speedLimitsSignLL).setLayoutParams(p);
                }
                // The mirror-image guard: if the map or camera was reopened within 100 ms, nothing
                // here is hidden or re-faded.
                leftDotsLayout.postDelayed(new Runnable() {
                    public void run() {
                        if (leftDotsLayout.getVisibility() == View.VISIBLE) {
                            if (mMapView != null) {
                                mMapView.setVisibility(View.GONE);
                            }
                            if (cameraSurface != null)
                                cameraSurface.setVisibility(View.GONE);
                            ((Button) findViewById(R.id.camShutter))
                                    .setVisibility(View.GONE);
                            setAlpha(clockLayout, dark ? 0.5f : 1.0f);
                            setAlpha(
                                    buttonOn,
                                    (prefs_default
                                            .getBoolean(
                                                    "ledController",
                                                    false)) ? 0.0f : dark ? 0.5f
                                            : 1.0f);
                            setAlpha(
                                    buttonOff,
                                    (prefs_default
                                            .getBoolean(
                                                    "ledController",
                                                    false)) ? 0.0f : dark ? 0.5f
                                            : 1.0f);
                            setAlpha(
                                    buttonMinusOn,
                                    (prefs_default
                                            .getBoolean(
                                                    "ledController",
                                                    false)) ? 0.0f : dark ? 0.5f
                                            : 1.0f);
                            setAlpha(
                                    buttonMinusOff,
                                    (prefs_default
                                            .getBoolean(
                                                    "ledController",
                                                    false)) ? 0.0f : dark ? 0.5f
                                            : 1.0f);
                            setAlpha(buttonVolume, dark ? 0.5f : 1f);
                            if (buttonAlert.getVisibility() == View.VISIBLE)
                                setAlpha(buttonAlert, dark ? 0.5f : 1f);
                            if (buttonTypes.getVisibility() == View.VISIBLE)
                                setAlpha(buttonTypes, dark ? 0.5f : 1f);
                            if (buttonGroup.getVisibility() == View.VISIBLE)
                                setAlpha(buttonGroup, dark ? 0.5f : 1f);
                            // In this branch the stops button's alpha changes only when
                            // ledController is on. Its background above is reset regardless.
                            if (prefs_default
                                    .getBoolean(
                                            "ledController",
                                            false)
                                    && buttonStops.getVisibility() == View.VISIBLE)
                                setAlpha(buttonStops, dark ? 0.5f : 1f);
                            if (buttonPickmeups.getVisibility() == View.VISIBLE)
                                setAlpha(buttonPickmeups, dark ? 0.5f : 1f);
                            setColorScheme();
                        }
                    }

                }, 100);
            }
            undimForce();
            // Sent only when showing the map with showAllBuses enabled. The extra carries the
            // pre-toggle map flag, not show.
            if (show
                    && prefs_default.getBoolean(
                            "showAllBuses", false))
                startService(new Intent(getApplicationContext(),
                        sendService.class)
                        .putExtra(
                                "setShowAllBuses",
                                true)
                        .putExtra(
                                "showAllBuses", map));
        }
    }

    /**
     * Delegates to the four-argument overload with an empty final argument.
     */
    void postLocation(Location overrideLocation, int travelDistance, boolean force) {
        postLocation(overrideLocation, travelDistance, force, "");
    }

    /**
     * Stores the sign text as a type-4 row in the logs table. Missing deviceId or currentVehicleId
     * prefs are written as -1.
     */
    void postLedOrAPCLog(String s) {
        Log.d(TAG, "main: postLedOrAPCLog s=" + s);
        // The uid uses the unshifted local time to the millisecond. Only the datetime field below
        // adds timeshift.
        String uid = _sdfWatchUID.format(new Date());
        JSONObject jsonLog = new JSONObject();
        try {
            jsonLog.put("deviceId",
                    prefs.getInt("deviceId", -1));
            jsonLog.put("busId",
                    prefs.getInt("currentVehicleId", -1));
            // Quotes are removed from the text because the whole JSON is later wrapped in single
            // quotes inside the SQL.
            jsonLog.put("routeLedSignText",
                    s.replaceAll("\"", "").replaceAll("'", ""));
            jsonLog.put("routeBlockId", currentRouteBlockId);
            jsonLog.put("datetime", _sdfWatchTimeCreated
                    .format(new Date(System.currentTimeMillis() + timeshift)));
        } catch (JSONException e) {
            // A JSONException is only printed. The row is still inserted with whatever keys were
            // already put.
            e.printStackTrace();
        }
        // log type 4; double quotes are swapped for backticks so the JSON fits the SQL literal
        String ss = "insert into logs (uid,type,json) values (\"" + uid
                + "\",4,'"
                + jsonLog.toString().replaceAll("\"", "`") + "');";
        try {
            // With no open database, the log entry is dropped silently. SQL errors are logged and
            // not rethrown.
            if (db != null && db.isOpen())
                db.execSQL(ss);
        } catch (SQLException e1) {

            Log.e(TAG, "main postLedOrAPClog err " + e1);
        }
    }

	void postLocation(Location loc, int meters, boolean override, String sMore) {
		if (loc == null && mLastLocation == null)
			return;
		boolean overrided = false;
		if (loc != null)
			overrided = true;
		else
			loc = mLastLocation;
		// The throttle lets a post through on override, when the interval is off, on the first
		// post, or once locationInterval seconds have passed. For example, 20 means 20000 ms since
		// the last logged post.
		if (override || locationInterval <= 0 || lastGPSlogged <= 0 || System.currentTimeMillis() - lastGPSlogged >= locationInterval * 1000) {
			// A negative meters value means the distance is unknown, and it passes the distance
			// gate.
			if (override || minTravelDistance <= 0 || meters < 0 || meters >= minTravelDistance) {
				lastPostloggedLocation = loc;
				lastGPSlogged = System.currentTimeMillis();
				if (loc.getSpeed() == -0.999f) {
					overrided = true;
					// This gives a random speed from 0.0 to 7.0 in steps of 0.1.
					double sp = 0 + Math.round(Math.random() * 70) / 10.0;
					loc.setSpeed((float) (sp));
					checkDimSpeed(loc);
				}

				//doorClosed - add it if requested
				if (doorState == 1 && prefs_default.getBoolean("logDoorClosedGps", false)) {
					// sMore must be empty or a JSON object ending in "}". The "}" is cut off and
					// the field is appended; anything of 2 chars or fewer, such as "{}", is
					// replaced.
					if (sMore.equals("") || sMore.length() <= 2)
						sMore = "{\"doorClosed\":1}";
					else
						sMore = sMore.substring(0, sMore.length() - 1) + ", \"doorClosed\":1}";
				}

				//mileage report
				if (mileageReportSent != null && !mileageReportSent) {
					// The flag is set before the report is built, so the mileage is sent once. The
					// counter is reset with a synchronous commit.
					mileageReportSent = true;
					long mm = prefs.getLong("mileageReportMeters", 0);
					prefs.edit().putLong("mileageReportMeters", 0).commit();
					Log.d(TAG, "postLocation: will send mileageReport=" + mm);
					if (sMore.equals("") || sMore.length() <= 2)
						sMore = "{\"mileage\":" + mm + "}";
					else
						sMore = sMore.substring(0, sMore.length() - 1) + ", \"mileage\":" + mm + "}";
				}

				//low number of satellites in the fix
				if (loc.getExtras() != null) {
					int sat = loc.getExtras().getInt("satellites");
					// A missing key reads as 0, so only fixes reporting 1 to 3 satellites are
					// flagged.
					if (sat > 0 && sat < 4) {
						Log.d(TAG, "postLocation: will send sat=" + sat);
						if (sMore.equals("") || sMore.length() <= 2)
							sMore = "{\"eventCode\":103}";
						else
							sMore = sMore.substring(0, sMore.length() - 1) + ", \"eventCode\":103}";
					}
				}

				JSONObject json = new JSONObject();
				String uid = _sdfWatchUID.format(new Date());
				int[] tripIDs = getCurrentTripId();
				String bus = prefs.getString("currentVehicleName", "").replaceAll("\"", "").replaceAll("'", ""); //strip quotes from the bus name
				int busId = prefs.getInt("currentVehicleId", -1);
				int driverId = prefs.getInt("currentDriverId", -1);
				int provider = (overrided) ? 3 : getProvider(loc); //manual locations are reported as provider 3
				// The load is clamped to 0..totalCap; for example, 45 with a capacity of 40 is
				// sent as 40.
				int summ = paxLoad;
				if (summ < 0)
					summ = 0;
				else if (summ > totalCap)
					summ = totalCap;
				try {
					json.put("deviceId", prefs.getInt("deviceId", -1));
					if (lastPostLocationStopId != currStopid)
						json.put("stopId", currStopid);

					json.put("routeStopId", currRouteStopid);

					if (lastPostLocationBusId != busId)
						json.put("busId", busId);
					if (!lastPostLocationBus.equals(bus))
						json.put("bus", bus);
					if (lastPostLocationDriverId != driverId)
						json.put("driverId", driverId);

					if (currentRouteBlockId != lastPostLocationRouteBlockId)
						json.put("routeBlockId", currentRouteBlockId);
					if (overrided)
						json.put("manual", 1);
					if (lastPostLocationPaxload != summ)
						json.put("paxLoad", summ);

					//more
					if (!sMore.equals(""))
						json.put("more", sMore);

					// The speed is never sent as zero or negative.
					json.put("speed", loc.getSpeed() > 0 ? loc.getSpeed() : 0.000001f);
					json.put("course", drivingAngle);
					json.put("created", _sdfWatchTimeCreated.format(new Date(System.currentTimeMillis() + timeshift)));
					if (prefs_default.getBoolean("sendNmea", false))
						json.put("time", (loc.getTime() == 0) ? System.currentTimeMillis() : loc.getTime());
					json.put("latitude", loc.getLatitude());
					json.put("longitude", loc.getLongitude());
					json.put("accuracy", loc.getAccuracy());
					if (lastPostLocationProvider != provider)
						json.put("provider", provider);
					if (lastPostLocationOutOfService != OOS)
						json.put("outOfService", OOS ? 1 : 0);
					if (lastPostLocationTripId != tripIDs[0])
						json.put("tripId", tripIDs[0]);
					if (lastPostLocationTimePointId != tripIDs[1])
						json.put("timePointId", tripIDs[1]);
				} catch (Exception e) {
					Log.e(TAG, "postLocation " + e);
				}
				// These fields are the snapshot that later posts compare against, so unchanged
				// stopId, busId, bus, driverId, routeBlockId and paxLoad are left out of the json.
				// With omitLog set, the snapshot stays as it was.
				if (!omitLog) {
					lastPostLocationStopId = currStopid;
					lastPostLocationBusId = busId;
					lastPostLocationBus = bus;
					lastPostLocationDriverId = driverId;
					lastPostLocationRouteBlockId = currentRouteBlockId;
					lastPostLocationPaxload = summ;
					lastPostLocationOutOfService = OOS;
					String ss = "insert into logs (uid,type,json) values (?," + 2 + ",?);";
					try {
						// When the database is closed the row is dropped, but the send service is
						// still started.
						if (db != null && db.isOpen()) //skip saving to db if it is closed
							db.execSQL(ss, new Object[]{uid, json.toString().replaceAll("\"", "`")});
						getApplicationContext().startService(new Intent(this, sendService.class).putExtra("fast", prefs_default.getBoolean("webSocket2", false)));
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}

	//get trip and time point ids of the current stop from allStops, -1 if not found
	int[] getCurrentTripId() {
		// Stops without matching trip and stop give {-1, -1}. The first match wins, and every stop
		// needs extras with these keys.
		int[] tripIds = {-1, -1};
		if (allStops == null)
			return tripIds;
		for (int i = 0; i < allStops.size(); i++) {
			if (allStops.get(i).getExtras().getInt("trip") == currentTrip && allStops.get(i).getExtras().getInt("stopId") == currStopid) {
				tripIds[0] = allStops.get(i).getExtras().getInt("tripId");
				tripIds[1] = allStops.get(i).getExtras().getInt("timePointId");
				return tripIds;
			}
		}
		return tripIds;
	}

	void postPassLog(int summOverrided) {
		postPassLog(currRouteStopid, currStopid, "1", 0, summOverrided, "", "", "", "", 0, 0, -1, "", "", "", "", false);
	}

	void postPassLog(int stopid, String ready, int count, int summOverrided, String etaOverrided, String oo, String what, String cardid) {
		postPassLog(currRouteStopid, stopid, ready, count, summOverrided, etaOverrided, "", "", "", 0, 0, -1, oo, what, cardid, "", false);
	}

	void postPassLog(int routestopid, int stopid, String ready, int count, int summOverrided, String etaOverrided, String oo, String what, String cardid) {
		postPassLog(routestopid, stopid, ready, count, summOverrided, etaOverrided, "", "", "", 0, 0, -1, oo, what, cardid, "", false);
	}

	void postPassLog(int routestopid, int stopid, String ready, int count, int summOverrided, String etaOverrided, String dateOverrided, String timeOverrided, String msOverrided, double latOverrided, double lonOverrided, float speedOverrided, String oo, String what, String cardid, String more, boolean logPlus) {
		final SimpleDateFormat _sdfWatchDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		final SimpleDateFormat _sdfWatchMS = new SimpleDateFormat("SSS", Locale.getDefault());
		final SimpleDateFormat _sdfWatchEta = new SimpleDateFormat("HH:mm", Locale.getDefault());
		// Only plain count rows are consolidated: the setting is 0, there is no card id, ready is
		// empty and the call is not logPlus. They are stored with ready=0 and wait for the timer.
		// All other rows are stored with ready=1 and sending starts at once.
		boolean consolidateItLog = prefs.getInt("consolidatedLog", 0) == 0 && cardid.equalsIgnoreCase("") && ready.equalsIgnoreCase("") && !logPlus;
		if (!logPlus) {
			// With doorTrigger 1 the closed-door addon is not added, and the doorState column is
			// written as 0.
			if (doorState == 1 && doorTrigger != 1) {
				String sAddon = "`doorClosed`:1";
				sAddon += ", `speedMph`:" + drivingSpeed + ", `onStop`:" + (insideStopGeofence ? 1 : 0) + "";
				if (more.equals("") || more.length() <= 2)
					more = "{" + sAddon + "}";
				else
					more = more.substring(0, more.length() - 1) + ", " + sAddon + "}";
				Log.d(TAG, "postPassLog: sAddon=" + sAddon);
			}
			if (OOS) {
				if (more.equals("") || more.length() <= 2)
					more = "{`OOS`:1}";
				else
					more = more.substring(0, more.length() - 1) + ", `OOS`:1}";
			}
		}
		if (more.length() > 0) {
			// The string is parsed and reserialized, so valid input is normalized and invalid
			// input becomes empty.
			try { //drop an invalid json string
				JSONObject json = new JSONObject(more.replaceAll("`", "\""));
				more = json.toString().replaceAll("\"", "`");
			} catch (Exception e) {
				Log.e(TAG, "postPassLog: " + e.toString());
				more = "";
			}
		}
		int summ = (summOverrided == -1) ? paxLoad : summOverrided;
		// With APC enabled the load is kept unclamped, so negative or over-capacity values are
		// stored as counted.
		if (summ < 0 && !(prefs_default.getBoolean("apc", false) || prefs_default.getBoolean("apcRs485", false)))
			summ = 0;
		else if (summ > totalCap && !(prefs_default.getBoolean("apc", false) || prefs_default.getBoolean("apcRs485", false)))
			summ = totalCap;
		String etta;
		if (etaOverrided.equals("")) {
			if (lastCurrentEtaTime != null)
				etta = _sdfWatchEta.format(lastCurrentEtaTime);
			else
				etta = "";
		} else
			etta = etaOverrided;
		int driverid = prefs.getInt("currentDriverId", -1);
		int[] tripIDs = getCurrentTripId();
		String passUid = _sdfWatchUID.format(new Date());
		String dateValue = dateOverrided.equals("") ? _sdfWatchDate.format(new Date(System.currentTimeMillis() + timeshift)) : dateOverrided;
		String timeValue = timeOverrided.equals("") ? _sdfWatchTimeFull.format(new Date(System.currentTimeMillis() + timeshift)) : timeOverrided;
		String msText = msOverrided.equals("") ? _sdfWatchMS.format(new Date(System.currentTimeMillis() + timeshift)) : msOverrided;
		Object msValue;
		try {
			// ms is stored as a number when it parses, otherwise as the text given.
			msValue = Long.valueOf(msText.trim());
		} catch (NumberFormatException e) {
			msValue = msText;
		}
		String deviceName = prefs.getString("deviceName", "unknown").replaceAll("\"", "").replaceAll("'", "");
		// A latitude or longitude of 0 and a negative speed mean "use the last fix". Without a
		// fix, -1 is stored.
		String s = "insert into passlog (uid,ready,busId,driverId,stopId,routeStopId,routeBlockId,eta,date,time,ms,device,paxLoad,count,latitude,longitude,speed,onOff,passengerType,cardId,more,doorState,OOS,tripId,timePointId) values (?," + (consolidateItLog ? 0 : 1) + "," + prefs.getInt("currentVehicleId", -1) + "," + driverid + "," + stopid + "," + routestopid + "," + currentRouteBlockId + ",?,?,?,?,?," + summ + "," + count + "," + ((latOverrided == 0) ? (mLastLocation != null ? mLastLocation.getLatitude() : -1) : latOverrided) + "," + ((lonOverrided == 0) ? (mLastLocation != null ? mLastLocation.getLongitude() : -1) : lonOverrided) + "," + ((speedOverrided < 0) ? (mLastLocation != null ? mLastLocation.getSpeed() : -1) : speedOverrided) + ",?,?,?,?," + (doorTrigger == 1 ? 0 : doorState) + "," + (OOS ? 1 : 0) + "," + tripIDs[0] + "," + tripIDs[1] + ");";
		// Only a log line. The row is still written.
		if ((stopid < 0 || driverid < 0) && !OOS)
			Log.e(TAG, "main: postPassLog: attention, bad stop (" + stopid + ") or driver (" + driverid + ")!");
		if (!omitLog) {
			try {
				// Unlike postLocation, this reopens the database before inserting.
				if (db == null || !db.isOpen())
					connect2db();
				db.execSQL(s, new Object[]{passUid, etta, dateValue, timeValue, msValue, deviceName, oo, String.valueOf(what), cardid, more});
			} catch (Exception e) {
				Log.e(TAG, "sql passlog err " + e.toString());
				e.printStackTrace();
			}
		}
		// Any entry other than "out", "in" or "ign…" ends the wait for the first count.
		if (wait4fisrtCount && !oo.equals("out") && !oo.equals("in") && !oo.startsWith("ign"))
			wait4fisrtCount = false;
		if (!consolidateItLog)
			getApplicationContext().startService(new Intent(this, sendService.class).putExtra("fast", prefs_default.getBoolean("webSocket2", false)));
		else {
			if (ready.equalsIgnoreCase("")) { //set timer to consolidate logs
				// Removing the pending message restarts the 60 s timer on every such entry, so
				// consolidation runs 60 s after the last one.
				mHandler.removeMessages(123);
				Message msg = Message.obtain(mHandler, 123, "");
				mHandler.sendMessageDelayed(msg, 60000);
			}
		}
	}

	void consolidatePassLog() { //consolidate rows - one row per route stop, passenger type and onOff with summed counts
		// The consolidating flag stops a nested run while the loops are posting rows.
		if (db == null || !db.isOpen() || consolidating || prefs.getInt("consolidatedLog", 0) != 0)
			return;
		consolidating = true;
		mHandler.removeMessages(123);
		// Groups are kept apart by OOS and doorState, so each merged row keeps a single value of
		// each.
		for (int _OOS = 0; _OOS <= 1; _OOS++)
			for (int _doorState = 0; _doorState <= 1; _doorState++) {
				//stops enumerate
				String s0 = "select distinct routeStopId from passlog where ready=0 and cardId=\"\" and busId=" + prefs.getInt("currentVehicleId", -1) + " and driverId=" + prefs.getInt("currentDriverId", -1) + " and routeBlockId=" + currentRouteBlockId + " and doorState=" + _doorState + " and OOS=" + _OOS;
				Cursor c0 = db.rawQuery(s0, null);
				if (c0.getCount() != 0) {
					c0.moveToFirst();
					do {
						final int myRouteStopId = c0.getInt(c0.getColumnIndex("routeStopId"));
						final String s = "from passlog where ready=0 and cardId=\"\" and busId=" + prefs.getInt("currentVehicleId", -1) + " and driverId=" + prefs.getInt("currentDriverId", -1) + " and routeStopId=" + myRouteStopId + " and routeBlockId=" + currentRouteBlockId + " and doorState=" + _doorState + " and OOS=" + _OOS;

						Cursor c1 = db.rawQuery("select distinct passengerType " + s + " order by uid", null);
						// `c`:1 marks a consolidated row, plus the door and OOS flags of its
						// group.
						String more = "{`c`:1";
						if (_doorState == 1)
							more += ",`doorClosed`:1";
						if (_OOS == 1)
							more += ",`OOS`:1";
						more += "}";
						if (c1.getCount() != 0) {
							c1.moveToFirst();
							do {
								//passenger types enumerate
								final String passengerType = c1.getString(c1.getColumnIndex("passengerType"));

								// With SUM and no GROUP BY, SQLite returns exactly one row; the
								// other columns come from one of the summed rows. If nothing
								// matches, SUM is NULL, getInt gives 0 and the row is skipped.
								String s2 = "select SUM(count) as c,* " + s + " and passengerType=? and onOff=1";
								Cursor c2 = db.rawQuery(s2, new String[]{String.valueOf(passengerType)});
								if (c2.getCount() > 0) {
									c2.moveToFirst();
									int cc0 = c2.getInt(c2.getColumnIndex("c"));
									// These re-posts pass ready "1" and logPlus true, so they are
									// inserted with ready=1, skip the door and OOS additions, and
									// are never consolidated again.
									if (cc0 != 0)
										postPassLog(myRouteStopId, c2.getInt(c2.getColumnIndex("stopId")), "1", cc0, c2.getInt(c2.getColumnIndex("paxLoad")), c2.getString(c2.getColumnIndex("eta")), c2.getString(c2.getColumnIndex("date")), c2.getString(c2.getColumnIndex("time")), c2.getString(c2.getColumnIndex("ms")), c2.getDouble(c2.getColumnIndex("latitude")), c2.getDouble(c2.getColumnIndex("longitude")), c2.getFloat(c2.getColumnIndex("speed")), "1", passengerType, "", more, true);
								}
								c2.close();

								s2 = "select SUM(count) as c,* " + s + " and passengerType=? and onOff=0";
								c2 = db.rawQuery(s2, new String[]{String.valueOf(passengerType)});
								if (c2.getCount() > 0) {
									c2.moveToFirst();
									int cc0 = c2.getInt(c2.getColumnIndex("c"));
									if (cc0 != 0)
										postPassLog(myRouteStopId, c2.getInt(c2.getColumnIndex("stopId")), "1", cc0, c2.getInt(c2.getColumnIndex("paxLoad")), c2.getString(c2.getColumnIndex("eta")), c2.getString(c2.getColumnIndex("date")), c2.getString(c2.getColumnIndex("time")), c2.getString(c2.getColumnIndex("ms")), c2.getDouble(c2.getColumnIndex("latitude")), c2.getDouble(c2.getColumnIndex("longitude")), c2.getFloat(c2.getColumnIndex("speed")), "0", passengerType, "", more, true);
								}
								c2.close();
							} while (c1.moveToNext());
							try { //delete the rows that were consolidated
								// s still carries ready=0, so this deletes only the source rows;
								// the merged rows just written by postPassLog have ready=1 and
								// survive.
								db.execSQL("delete " + s);
							} catch (SQLException e1) {
								e1.printStackTrace();
							}
							getApplicationContext().startService(new Intent(this, sendService.class).putExtra("fast", prefs_default.getBoolean("webSocket2", false)));
						}
						c1.close();
					} while (c0.moveToNext());
				}
				c0.close();
			}
		//mark the remaining rows as ready
		try {
			// Rows the loops did not match are released here: card rows and rows for another bus,
			// driver or route block.
			db.execSQL("update passlog set ready=1 where ready=0");
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		consolidating = false;
	}

	//add k to the counter of type i and redraw it
	void incTypeCount(int i, int k, boolean scroll2type) {
		for (int j = 0; j < typeBigLayoutScroll.getChildCount(); j++) {
			View v = typeBigLayoutScroll.getChildAt(j);
			// Counter views are tagged i + 3000; for example, type 2 uses tag 3002. Their text
			// must be an integer.
			if (v.getClass().getSimpleName().equalsIgnoreCase("TextView") && v.getTag() != null && (Integer) v.getTag() == i + 3000) {
				int c = Integer.parseInt(((TextView) v).getText().toString()) + k;
				// The counter never goes below zero.
				if (c < 0) c = 0;
				((TextView) v).setText("" + c);
			} else if (scroll2type && v.getClass().getSimpleName().equalsIgnoreCase("LinearLayout") && v.getTag() != null && (Integer) v.getTag() == i + 3000) {
				animateMeBaloon(v);
			}
		}
	}

    void drawBriButton(int finalBrightness){

        Bitmap workingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.brightness_button);
        // A decoded resource bitmap is immutable, and a Canvas needs a mutable copy to draw on.
        if (SDK==10){
        	workingBitmap=workingBitmap.copy(Bitmap.Config.ARGB_4444, true);
        } else {
            workingBitmap=workingBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        Canvas dCg = new Canvas(workingBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setStyle(Paint.Style.FILL);

        paint.setColor(Color.BLACK);
        float x=workingBitmap.getWidth()*0.1F;
        float w=workingBitmap.getWidth()*0.8F;
        float y=workingBitmap.getHeight()*0.8F;
        // Black track 4 px high over the middle 80% of the width, at 80% of the height.
        dCg.drawRect(new Rect((int) (x), (int) (y), (int) (x+w), (int) (y+4)), paint);
        
        
        paint.setColor(Color.WHITE);
        // Without a stored index the second-highest brightness step is shown.
        int briIdx=prefs.getInt("currentBrightnessIdx", briValues.length-2);
        
        float gaugeLength=(float) briIdx/ (float) (briValues.length-1);
        
        // Draw the progress slider 
        Log.d(TAG, "drawBriButton: briIdx="+briIdx+" for finalBrightness="+finalBrightness+", gaugeLength="+gaugeLength);
        
        
        // Each step fills 2 px and leaves a 1 px gap, so the count is (w-1)*gaugeLength/3 rounded
        // up, e.g. w 80 at half gauge gives 14 segments.
        for (int i=0; i<((w-1)*gaugeLength)/3; i++){
        	float ww=1*(i+1)+2*(i+1);
        	int i1=(int) (x+1*(i+1)+2*(i));
        	int i2=(int) (y+1);
        	if (ww<(w-1)){
        		// all is fine
        	} else {
        		// Clamp the last segment so it never passes the end of the track.
        		ww=w-1;
        	}	
        	
        	
        	dCg.drawRect(new Rect(i1, i2, (int) (x+ww), (int) (y+3)), paint);
        }

        
        brightnessButton.setImageBitmap(workingBitmap);

    }

    void removeMapMarkers(){
        if (busMarker!=null){
            busMarker.remove(mMapView);
            busMarker=null;
        }
        if (alertMarker!=null){
            alertMarker.remove(mMapView);
            alertMarker=null;
        }
        if (navigatorMarker!=null){
        	navigatorMarker=null;
        }

    }

    void cleanTypeModal(){
        for (int j = 0; j < typeBigLayoutScroll.getChildCount(); j++) {
            View v = typeBigLayoutScroll.getChildAt(j);
            // Only views whose class is exactly TextView are reset, not subclasses; their tag must
            // be an Integer, and only positive tags are set to "0".
            if (v.getClass().getSimpleName().equalsIgnoreCase("TextView")){
                TextView b = (TextView) v;
                if (v.getTag()!=null && ((Integer) v.getTag())>0){
                    b.setText("0");
                }
            }
        }
    }

    void checkOnTime(boolean veryFirstStop){
    	
    	if (!prefs_default.getBoolean("onTime",true) || lastCurrentEtaTime==null){
    		// Reset only once; a null tag means the default look is already shown.
    		if (clockOnTimeLayout.getTag()!=null){
    			clockOnTimeLayout.setTag(null);
        		clockOnTimeLayout.setBackgroundDrawable(null);
        		clockLayout.setBackgroundResource(R.drawable.clock_bg_default);
        		clockLablel.setTextColor(Color.BLACK);
        		clockLablelAM.setTextColor(Color.BLACK);
        		if (prefs_default.getBoolean("dimFull",false)){
        			((TextView) findViewById(R.id.buttonStopNextHintOnTime)).setText("");
        		}
    		}
    		return;
    	}
    	
    	
    	// We have lastCurrentEtaTime
    	
    	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    	// With onTimeInterval 2 at 10:00:00 and no timeshift, afterD is 10:02:00 and beforeD is
    	// 09:57:00; timeshift is added in milliseconds.
    	Date afterD=new Date(System.currentTimeMillis()+onTimeInterval*60*1000+prefs.getLong("timeshift", 0));
    	Date beforeD=new Date(System.currentTimeMillis()-(onTimeInterval+1)*60*1000+prefs.getLong("timeshift", 0));
    	
    	try {
			// Formatting and reparsing HH:mm:ss drops the date, so only the time of day is
			// compared; lastCurrentEtaTime must carry a time of day in the same form. If parsing
			// fails the full dates are kept.
			afterD=sdf.parse(sdf.format(afterD));
			beforeD=sdf.parse(sdf.format(beforeD));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		
    	boolean RedYello=false;
    	if (afterD!=null && beforeD != null){
    	
	    	if (afterD.before(lastCurrentEtaTime)){
	    		RedYello=true;
	    		// The tag holds the state on display (null none, -1 blue, 1 yellow, 0 green); an
	    		// unchanged state returns early so backgrounds and the animation are not redone.
	    		if (clockOnTimeLayout.getTag()==null){
	            	// We need to enter this loop
	        	} else if (((Integer) clockOnTimeLayout.getTag()).intValue() != -1){
	            	// We need to enter this loop
	        	} else {
	        		return;	        		
	        	}
	    		clockOnTimeLayout.setTag(-1);
	    		clockOnTimeLayout.setBackgroundResource(R.drawable.ontime1);
	    		clockLayout.setBackgroundResource(R.drawable.clock_bg_blue);
	    		clockLablel.setTextColor(Color.WHITE);
	    		clockLablelAM.setTextColor(Color.WHITE);
	    		if (prefs_default.getBoolean("dimFull",false)){
	    			((TextView) findViewById(R.id.buttonStopNextHintOnTime)).setText("\uf101\uf101\uf101");
	    			((TextView) findViewById(R.id.buttonStopNextHintOnTime)).setTextColor(Color.parseColor("#4b00fc"));
	    		}
	    		if (veryFirstStop == false) animateClock(-1,1250);

	    	} else {
	    		if (beforeD.after(lastCurrentEtaTime)){ 
	        		RedYello=true;
			    	if (clockOnTimeLayout.getTag()==null){
		            	// We need to enter this loop
		        	} else if (((Integer) clockOnTimeLayout.getTag()).intValue() != 1){
		            	// We need to enter this loop
		        	} else {
		        		return;	        		
		        	}
			    	clockOnTimeLayout.setTag(1);
		    		clockOnTimeLayout.setBackgroundResource(R.drawable.ontime2);
		    		clockLayout.setBackgroundResource(R.drawable.clock_bg_yellow);
		    		clockLablel.setTextColor(Color.BLACK);
		    		clockLablelAM.setTextColor(Color.BLACK);
		    		if (prefs_default.getBoolean("dimFull",false)){
		    			((TextView) findViewById(R.id.buttonStopNextHintOnTime)).setText("\uf100\uf100\uf100");
		    			((TextView) findViewById(R.id.buttonStopNextHintOnTime)).setTextColor(Color.parseColor("#f3fe23"));
		    		}
		    		if (veryFirstStop==false) animateClock(1,2500);
			    	
		    	}
	    	}
	    	
    	}
    	
    	if (RedYello==false){
	    	
	    	// Green
	    	if (clockOnTimeLayout.getTag()==null){
	        	// We need to enter this loop
	    	} else if (((Integer) clockOnTimeLayout.getTag()).intValue() != 0){
	        	// We need to enter this loop
	    	} else {
	    		return;	        		
	    	}
	    	clockOnTimeLayout.setTag(0);
    		clockOnTimeLayout.setBackgroundResource(R.drawable.ontime0);
    		clockLayout.setBackgroundResource(R.drawable.clock_bg_default);
    		clockLablel.setTextColor(Color.BLACK);
    		clockLablelAM.setTextColor(Color.BLACK);
    		
    		if (prefs_default.getBoolean("dimFull",false)){
    			((TextView) findViewById(R.id.buttonStopNextHintOnTime)).setText("\uf178\uf178");
    			((TextView) findViewById(R.id.buttonStopNextHintOnTime)).setTextColor(Color.parseColor("#c8feb5"));
    		}
    		if (veryFirstStop==false)	animateClock(-1,1250);
	    	
    	}
    	
    }

    void smartStopJumping(){
        long curtime=System.currentTimeMillis();
        // Timing of the individual phases, for the log
        long curtimeSum1=0;
        long curtimeSum2=0;
        long curtimeSum3=0;
        long curtimeSum4=0;
        // SmartStopJump
        
        long timex=System.currentTimeMillis();
        
        try{
        	// Every call records the current fix, in seconds, into the history; mLastLocation must
        	// not be null here.
        	db.execSQL("insert into locations (created,latitude,longitude) values ("+Math.round(System.currentTimeMillis()/1000)+","+mLastLocation.getLatitude()+","+mLastLocation.getLongitude()+")");
        } catch (SQLException e) {
			Log.e(TAG,"SSJ "+e);
		}
        
        
        int currentStopPosition=prefs.getInt("currentStopPosition", -1);
        int size=0;
        if (allStops!=null) size=allStops.size();
        curtimeSum1+=(System.currentTimeMillis()-timex);
        // Stop position 0 or less, no trip or no stops means no jump is attempted, but the fix is
        // still recorded and old ones pruned.
        if (currentTrip<0 || currentStopPosition<=0 || size<=0){
        	// The data is not yet populated or is gone!
        } else {

        	timex=System.currentTimeMillis();
        	// Only the last 15 minutes (900 s) are used, and at least 11 fixes are needed.
        	Cursor c2 = db.rawQuery("select * from locations where created>"+Math.round(System.currentTimeMillis()/1000-900)+" order by created", null);
	        curtimeSum3+=(System.currentTimeMillis()-timex);
        	if (c2!=null && c2.getCount()>10){
        	
	    		ArrayList<Location> tripStops=new ArrayList<Location>();
	        	float hitSum=0;
	        	// we are on the same trip
	        	// pick only relevant stops (position which are above currentStopPosition)
	        	for (int i=0; i<size; i++){
	        		Location item=allStops.get(i);
	        		int tt=item.getExtras().getInt("trip")-currentTrip;
	        		// Only stops of the current trip at or after the current position are scored.
	        		if (tt==0){
	        			if (currentStopPosition > item.getExtras().getInt("position")){
	        				// Skip
	        			} else {
		            		Location item1=new Location("");
		        			double lat1=item.getLatitude();
		        			double lng1=item.getLongitude();
		            		int rad=item.getExtras().getInt("rad");
		            		int beforeAnnRadius=item.getExtras().getInt("beforeAnnRadius");
		            		
		        			item1.setLatitude(lat1);
		        			item1.setLongitude(lng1);
		        		    Bundle b=new Bundle();
		        			b.putInt("id",item.getExtras().getInt("id"));
		        			b.putInt("rad",rad);
		        			b.putInt("beforeAnnRadius", beforeAnnRadius);
		        			b.putInt("position", item.getExtras().getInt("position"));
		        			b.putString("tripTimePoint", item.getExtras().getString("tripTimePoint"));
		        			b.putString("name", item.getExtras().getString("name"));
		        			
		        			float stopBearing=0;
		        			float stopBearingCount=0;
		            		float[] results=new float[2];
		        			if (i>0){
		            			Location.distanceBetween(allStops.get(i-1).getLatitude(),allStops.get(i-1).getLongitude(),lat1,lng1,results);
		        				stopBearing+=results[1];
		        				stopBearingCount++;
		            		}
		        			if (i<tripStops.size()-1){
		            			Location.distanceBetween(lat1,lng1,allStops.get(i+1).getLatitude(),allStops.get(i+1).getLongitude(),results);
		        				stopBearing+=results[1];
		        				stopBearingCount++;
		            		}
	        				if (stopBearingCount>0){
	        					stopBearing=stopBearing/stopBearingCount;
	        					b.putFloat("stopBearing", stopBearing);
	        					
	        				}
	        			
	        			
		        			// Analyse the gps location history
		        			long curtime2=System.currentTimeMillis();
		        			float hits=0;
		        			float bearing=0;
		        			float bearingCount=0;
		        			Location prevLocation=new Location("");
		        			prevLocation.setLatitude(0);
		        			
		        			c2.moveToFirst();
		        			do{
			        			results=new float[2];
		            			Location.distanceBetween(c2.getFloat(c2.getColumnIndex("latitude")),c2.getFloat(c2.getColumnIndex("longitude")),lat1,lng1,results);

			        			if (results[0]<=rad){
			        				// Each fix within the radius adds 100/rad, so a tight stop
			        				// weighs each fix more, e.g. rad 50 gives 2 per fix, rad 200
			        				// gives 0.5.
			        				hits+=100.0F/rad;
		        					// calculate bearing
		        					if (prevLocation.getLatitude()!=0){
			            				
			            				Location.distanceBetween(prevLocation.getLatitude(),prevLocation.getLongitude(),c2.getFloat(c2.getColumnIndex("latitude")),c2.getFloat(c2.getColumnIndex("longitude")),results);
			        					// results[1] gives bearing
			        					bearing+=results[1];
			            				bearingCount++;
			        				}
		        					prevLocation.setLatitude(c2.getFloat(c2.getColumnIndex("latitude")));
		        					prevLocation.setLongitude(c2.getFloat(c2.getColumnIndex("longitude")));
			        			} else {
			        				// Leaving the radius breaks the chain of consecutive fixes.
			        				prevLocation.setLatitude(0);
			        			}
			        		} while (c2.moveToNext());
	        				curtimeSum2+=(System.currentTimeMillis()-curtime2);
	        				float bearingDiff=-1;	        				
	        				if (bearingCount>0){
	        					bearing=bearing/bearingCount;
	        					bearingDiff=Math.abs(stopBearing-bearing);
	        					// Fold the difference into 0..180 so 350 versus 10 counts as 20
	        					// degrees.
	        					if (bearingDiff>180) bearingDiff=360-bearingDiff;
	        					// Only stops approached in roughly the stop's direction count
	        					// towards the total used for the shares.
	        					if (bearingDiff<100) hitSum+=hits;
	        				}
	        				b.putFloat("bearing", bearing);
		        			b.putFloat("hits",hits);
		        			b.putFloat("bearingDiff",bearingDiff);
		        			
		        			item1.setExtras(b);
		        			tripStops.add(item1);
	        			}
	        			
	        			
	        		}
	        	}
	        	
	        	timex=System.currentTimeMillis();
	        	if (hitSum>0){
	        		float accu=0;
	        		int accuCount=0;
	        		for (int i=0; i<tripStops.size();i++){
	        			// Share of all bearing-matched hits as a percentage with two decimals,
	        			// e.g. hits 6 of hitSum 8 gives round(7500)/100 = 75.0.
	        			float h=(float) Math.round((tripStops.get(i).getExtras().getFloat("hits")*10000/hitSum))/100;
	        			if (h>0 && tripStops.get(i).getExtras().getFloat("bearingDiff")>=0 && tripStops.get(i).getExtras().getFloat("bearingDiff")<100){
	        				accu+=h;
	        				accuCount++;	        				
	        			} else {
	        				// A stop with no share or a bad or unknown bearing difference (-1)
	        				// breaks the run.
	        				accu=0;
	        				accuCount=0;
	        			}
	        			// A jump needs an unbroken run of at least two consecutive matching stops
	        			// whose shares add up past 95%, e.g. 40 + 57 = 97; any non-matching stop
	        			// in between resets the run.
	        			if (accu>95 && accuCount>1 && tripStops.get(i).getExtras().getInt("position")>currentStopPosition){
	        				nextPosition=tripStops.get(i).getExtras().getInt("position");
	        				nextStopid=tripStops.get(i).getExtras().getInt("id");
	        				// And last but not least: check the closest time point
	        				int res[]=getClosestTimepoint(false,nextPosition);
	        				if (res[0]>=0){
	        					Log.d(TAG,"SSJ: currentTrip="+currentTrip+", but better is "+res[0]);	
	        					currentTrip=res[1];
	        				}

       				
	        				// Posted so jumpToStop runs on the UI thread whichever thread calls
	        				// this.
	        				runOnUiThread(new Runnable() {
			                    @Override
			                    public void run() {
			                    	jumpToStop(1, true, false);
			                    }
			                });
			                // Only the first qualifying stop is jumped to.
			                break;
	        			}
	        		}
	        	}
	        	curtimeSum4+=(System.currentTimeMillis()-timex);

				long timme=System.currentTimeMillis()-curtime;
		        Log.d(TAG,"smartStopJumping: takes time="+timme+" ms ("+curtimeSum1+"/"+curtimeSum2+"/"+curtimeSum3+"/"+curtimeSum4+")");	        	
				// A run slower than 3 s turns the feature off in the default preferences and
				// reports it.
				if (timme>3000){
					prefs_default.edit().putBoolean("smartStopJump", false).apply();
			        String report="main, smartStopJump takes "+timme+"ms and was disabled.";	        	

	    			postDeviceStatLog(report);
				}

        	}
        c2.close();	
        
        }
    	// Keep the location table to the same 15-minute window the query reads.
    	db.execSQL("delete from locations where created<"+Math.round(System.currentTimeMillis()/1000-900));
        
    }

    /**
     * Moves the current stop back (direction < 0), forward (direction > 0) or redraws it in place
     * (0). A stored currentStopPosition of -1 means a route is starting. In that case the route is
     * set up, the new position is committed, and this method calls itself with direction 0, which
     * then takes the normal branch.
     */
    void jumpToStop(int direction, boolean say, boolean wasFirstStop) {
        int currentStopPosition = prefs.getInt("currentStopPosition", -1);
        Log.d(TAG, ">>>>>> jumpToStop: direction=" + direction + ", was: currentRouteId=" + currentRouteId + ", currentStopPosition=" +
                currentStopPosition + ", currentTrip=" + currentTrip);
        if (db == null || !db.isOpen()) {
            return;
        }
        if (currentStopPosition == -1) {
            if (prefs_default.getBoolean("ledController", false)
                    && prefs_default.getBoolean("ledControllerPlaybutton", true)) {
                // Tag 1 marks the cover as the play-button cover. Both the recursive call below
                // and the LED update in the normal flow check for it.
                buttonCenterCoverLL.setTag(1);
                buttonCenterCoverLL.setVisibility(View.VISIBLE);
            }

            doorState = 0;

            // Waiting for the first count applies only with autoStopWait on and no LED controller.
            wait4fisrtCount = prefs_default.getBoolean("autoStopWait", true) && !prefs_default.getBoolean("ledController", false);
            buttonVolume.setChecked(routeEnableAnn);

            Log.i(TAG, "jumpToStop, =============== looks like a beginning of new route, set wait4fisrtCount=" + wait4fisrtCount);
            removeMapMarkers();
            if (!omitLog) {
                String uid = _sdfWatchUID.format(new Date());
                db.execSQL("insert into logs (uid,type) values (\"" + uid + "\",12)");
                getApplicationContext().startService(new Intent(this, sendService.class)
                        .putExtra("fastUpdateDeviceStatus", true)
                );
            }

            currentTrip = 0;
            // res[0] is the closest timepoint position and res[1] its round. A negative res[0]
            // means none was found, so the round stays 0.
            int[] res = getClosestTimepoint(true, -1);
            if (res[0] >= 0) {
                currentStopPosition = res[0];
                currentTrip = res[1];
            }
            if (currentStopPosition == -1) {
                // Fallback when no timepoint is found: the first ordinary stop with the lowest
                // position. Announcement-only, LED-only and yard stops are excluded.
                String q0 = "select * from routeStops where routeId=" + currentRouteId + " and annStop<>1 "
                        + " and ledOnly<>1 "
                        + " and yard<>1 "
                        + " and position>" + currentStopPosition + " order by position limit 1";
                Cursor c0 = db.rawQuery(q0, null);
                if (c0.getCount() > 0 && c0 != null && c0.moveToFirst()) {
                    currentStopPosition = c0.getInt(c0.getColumnIndex("position"));
                }
                c0.close();
            } else {
                mytoast("Closest Time Point found (round #" + currentTrip + ", pos " + currentStopPosition + ")");
            }
            // An empty route still gets position 0, so the recursive call below does not re-enter
            // this branch.
            if (currentStopPosition < 0) {
                mytoast("Route is empty");
                currentStopPosition = 0;
            }


            // Stored locations are cleared at route start. They are also cleared below whenever
            // the round changes.
            db.beginTransaction();
            db.execSQL("delete from locations");
            db.setTransactionSuccessful();
            db.endTransaction();

            // Read before it is overwritten with false. Counters are zeroed only on the first
            // route start after the flag was set (default true), not on every start.
            boolean resetCounts = prefs.getBoolean("resetCounts", true);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("currentStopPosition", currentStopPosition);
            ed.putBoolean("resetCounts", false);
            ed.putBoolean("zeroKioskCounters", true);
            ed.putInt("currentTrip", currentTrip);
            sendBroadcast(new Intent("PassioServiceFromKioskReset"));
            if (resetCounts) {
                onCount = 0;
                offCount = 0;
                APCreset(true, null);
            }

            ed.commit();


            cleanTypeModal();

            if (sendLed
                    && prefs_default.getBoolean("restartRs485OnRouteStart", false)) {
                Log.d(TAG, "restartRs485OnRouteStart");
                getApplicationContext().startService(new Intent("PassioLEDmsgToServiceInt")
                                .putExtra("stop", true)
                );
            }



            // This recursion ends only because a non-negative currentStopPosition was committed
            // above. Announcing is skipped while the center cover is showing with tag 1.
            jumpToStop(0, (buttonCenterCoverLL.getVisibility() != View.VISIBLE || (int) buttonCenterCoverLL.getTag() != 1), true);
            trafficMeter(false, true);


        } else {

            //normal flow
            int oldcurrentStopPosition = currentStopPosition;
            int oldcurrentTrip = currentTrip;

            // A real move flushes the passenger counts for the stop being left before they are
            // zeroed.
            if (direction != 0) {
                //COUNTING +
                recalcPaxLoad(0, 0, "");
                consolidatePassLog();
                onCount = 0;
                offCount = 0;
                APCreset(true, null);

                if (direction < 0) {
                    // Without a previous stop, direction becomes 0, so the animation and
                    // stop-location posting treat this as no move.
                    if (prevPosition != -1) {
                        currentStopPosition = prevPosition;
                        if (prevEtaLevel != -1) currentTrip = prevEtaLevel;
                    } else direction = 0;
                } else if (direction > 0) {
                    if (nextPosition != -1) {
                        // -2 is set further down when the next stop belongs to the next route
                        // block. The new block and route are stored with position -1. After 100 ms
                        // the route prefs are reloaded, and jumpToStop(0) starts the new route
                        // through the route-start branch.
                        if (nextPosition == -2) {
                            Log.d(TAG, "jumpToStop: switched to next routeblock!");
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putInt("currentRouteBlockId", nextRouteBlockId);
                            ed.putInt("routeId", getRouteByBlock(nextRouteBlockId));
                            ed.putInt("currentStopPosition", -1);
                            ed.commit();
                            currentRouteLabel.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    getAll___RoutePrefs(true);
                                    sendLEDpermanentInfo(false, false);
                                    animateMe(currentRouteLabel, null, 1500, 2, 1);
                                    jumpToStop(0, say, false);

                                }
                            }, 100);
                            return;
                        }
                        currentStopPosition = nextPosition;
                        if (nextEtaLevel != -1) currentTrip = nextEtaLevel;
                    } else direction = 0;
                }
                cleanTypeModal();

                // reset "consumed" switch
                annDoorConsumed = false;
                stoprequestDoorConsumed = false;
            }

            if (oldcurrentTrip != currentTrip) {
                db.beginTransaction();
                db.execSQL("delete from locations");
                db.setTransactionSuccessful();
                db.endTransaction();
            }


            // The hidden-stop check runs only when the position or round actually changed.
            if (currentStopPosition >= 0
                    && (oldcurrentStopPosition != currentStopPosition || oldcurrentTrip != currentTrip)) {

                int curPos = -1;
                int size;
                if (allStops != null) size = allStops.size();
                else size = 0;
                for (int i1 = 0; i1 < size; i1++) {
                    Location item = allStops.get(i1);
                    if (item.getExtras().getInt("trip") == currentTrip
                            && item.getExtras().getInt("position") == currentStopPosition) {
                        curPos = i1;
                        break;
                    }
                }

                // Hidden stops (announcement, LED-only or yard) are handled here and only their
                // position is saved. The method returns before the display fields and neighbours
                // are recalculated, so the screen keeps showing the previous stops.
                if (curPos >= 0 && curPos < allStops.size() && allStops.get(curPos).getExtras().getBoolean("hidden")) {
                    Location item = allStops.get(curPos);
                    //STOP's ANN

                    if (item.getExtras().getInt("annStop") == 1 && routeEnableAnn && buttonVolume.isChecked()) {
                        Log.d(TAG, "jumptostop: calling AVA(" + curPos + "," + direction + ",true)");
                        AVA(curPos, direction,true);
                    }
                    //bus stop as LED exit ann
                    if (item.getExtras().getInt("ledOnly") == 1) {
                        String s1 = item.getExtras().getString("ledAnn");
                        if (s1 != null && !s1.equalsIgnoreCase("")) {
                            destStopName = s1;
                            Log.d(TAG, "jumpToStop calls sendLEDpermanentInfo destStopName=" + destStopName);
                            sendLEDpermanentInfo(false, false);
                        }
                    }

                    //YARD COUNTER
                    if (item.getExtras().getInt("yard") == 1) {
                        lastYardStopPos = currentStopPosition;
                        lastYardStopLocation = item;
                        if (prefs_default.getBoolean("onTimeReport", true)) {
                            postPassLog(item.getExtras().getInt("id"), "1", 0, -1, "", "in", defaultPassengerType, "");
                        }
                    }
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putInt("currentStopPosition", currentStopPosition);
                    ed.commit();
                    return;
                }
            }

            // Everything below rebuilds prev/current/next from scratch. Values are reset first, so
            // a missing neighbour shows [ROUTE START] or [ROUTE END] rather than stale data.
            virtualRouteDoPause = true;

            currStopid = -1;
            currStopName = "[ROUTE END]";
            currRouteStopid = -1;
            prevPosition = -1;
            prevStopid = -1;
            nextEtaLevel = -1;
            nextPosition = -1;
            nextStopid = -1;
            nextRouteLocation = null;
            nextStopLocation = null;

            colorizeDriverRouteNames("", "");
            nextStopAnn = 0;
            exitAnn = 0;
            curstopSled = "";
            nextStopSled = "";

            // Returned indices below 10000 refer to allStops. Indices of 10000 and above refer to
            // nextStops offset by 10000; for example, 10002 is nextStops index 2.
            int currI = getIndexOfAllOrNextStops(0, currentTrip, currentStopPosition, 1);
            int prevI = getIndexOfAllOrNextStops(currI - 1, -1, -1, -1);
            // With switchEachRound and a following route block, the search is limited to the
            // current round. This makes the end of a round lead into the next block instead of the
            // next round.
            int nextI = getIndexOfAllOrNextStops(currI + 1, switchEachRound && nextRouteBlockId > 0 ? currentTrip : -1, -1, 1);
            int nex2I = getIndexOfAllOrNextStops(nextI + 1, switchEachRound && nextRouteBlockId > 0 ? currentTrip : -1, -1, 1);

            String myTimePointValue = "";

            //  CURRENT
            if (currI >= 0 && currI < 10000 && currI < allStops.size()) {
                currentStopPosition = allStops.get(currI).getExtras().getInt("position");
                currStopid = allStops.get(currI).getExtras().getInt("stopId");
                currRouteStopid = allStops.get(currI).getExtras().getInt("routeStopId");
                currentStopLocation = allStops.get(currI);
                currStopName = allStops.get(currI).getExtras().getString("name");
                myTimePointValue = parseTimePointTo12hTime(allStops.get(currI).getExtras().getString("tripTimePoint"));

                lastCurrentEtaTime = parseTimePoint24hToDate(allStops.get(currI).getExtras().getString("tripTimePoint"));

                String q1 = "select * from routeStops where id=" + currRouteStopid;
                Cursor c1 = db.rawQuery(q1, null);
                // If the route stop row is missing, nextStopAnn and exitAnn keep the 0 set above.
                if (c1 != null && c1.getCount() > 0 && c1.moveToFirst()) {
                    nextStopAnn = c1.getInt(c1.getColumnIndex("nextStopAnn"));
                    exitAnn = c1.getInt(c1.getColumnIndex("exitAnn"));
                }
                c1.close();


                curstopSled = getStopAnnLEDnameById(currStopid);

            }
            buttonStopCurrentHint.setTag(currStopName);
            buttonStopCurrentTime.setTag(myTimePointValue);

            // PREVIOUS
            String name = "[ROUTE START]";
            myTimePointValue = "";
            boolean veryFirstStop = true;
            if (prevI >= 0 && prevI < 10000 && prevI < allStops.size()) {
                prevPosition = allStops.get(prevI).getExtras().getInt("position");
                prevStopid = allStops.get(prevI).getExtras().getInt("stopId");
                prevEtaLevel = allStops.get(prevI).getExtras().getInt("trip");
                name = allStops.get(prevI).getExtras().getString("name");
                myTimePointValue = parseTimePointTo12hTime(allStops.get(prevI).getExtras().getString("tripTimePoint"));

                // veryFirstStop stays true when there is no previous stop, or when the previous
                // stop has a position that is not lower (it wrapped from the prior round).
                if (prevPosition < currentStopPosition) veryFirstStop = false;

            }
            buttonStopPrevHint.setTag(name);
            buttonStopPrevTime.setTag(myTimePointValue);

            // NEXT
            name = "[ROUTE END]";
            myTimePointValue = "";
            String loopS = "";
            if (nextI >= 0) {
                if (nextI < 10000 && nextI < allStops.size()) {
                    nextPosition = allStops.get(nextI).getExtras().getInt("position");
                    nextStopid = allStops.get(nextI).getExtras().getInt("stopId");
                    nextEtaLevel = allStops.get(nextI).getExtras().getInt("trip");
                    name = allStops.get(nextI).getExtras().getString("name");
                    myTimePointValue = parseTimePointTo12hTime(allStops.get(nextI).getExtras().getString("tripTimePoint"));
                    nextStopLocation = allStops.get(nextI);


                    // A next position that is not higher than the current one means the next stop
                    // starts a new round, so the loop glyph is shown.
                    if (nextPosition <= currentStopPosition) loopS = "\uf01e"; //ion-loop inside round

                } else {
                    nextI = nextI - 10000;
                    if (nextI >= 0 && nextI < nextStops.size()) {
                        //will switch to next route block
                        nextPosition = -2;
                        nextStopid = nextStops.get(nextI).getExtras().getInt("stopId");
                        nextEtaLevel = nextStops.get(nextI).getExtras().getInt("trip");
                        name = nextStops.get(nextI).getExtras().getString("name");
                        myTimePointValue = parseTimePointTo12hTime(nextStops.get(nextI).getExtras().getString("tripTimePoint"));
                        nextStopLocation = nextStops.get(nextI);
                        String nextRouteName = getRouteBlockSomething(0, nextRouteBlockId);
                        colorizeDriverRouteNames("ROUTE SWITCH: " + nextRouteName, getRouteColor(getRouteByBlock(nextRouteBlockId)));
                        nextRouteLocation = nextStops.get(nextI);
                        loopS = nextRouteName + " \uf0c1"; //ion-loop to next route
                    }

                }

                nextStopSled = getStopAnnLEDnameById(nextStopid);

            }
            buttonStopNextHint.setTag(name);
            buttonStopNextTime.setTag(myTimePointValue);
            ((TextView) findViewById(R.id.buttonStopNextLoop)).setTag(loopS);

            if (prefs_default.getBoolean("dimFull", false)) {
                ((TextView) findViewById(R.id.buttonStopNextHintBlackout)).setText(
                        "next stop: " + name + (myTimePointValue.equals("") ? "" : ("\n" + myTimePointValue))
                );
            }

            //NEXT NEXT
            name = "[ROUTE END]";
            myTimePointValue = "";
            // "-" is a placeholder meaning the next row already shows a loop or switch marker. It
            // stops the second row from getting a route-switch label too and is cleared again
            // below.
            if (!loopS.equals("")) loopS = "-";
            if (nextI >= 0 && nex2I >= 0) {
                if (nex2I < 10000 && nex2I < allStops.size()) {
                    name = allStops.get(nex2I).getExtras().getString("name");
                    myTimePointValue = parseTimePointTo12hTime(allStops.get(nex2I).getExtras().getString("tripTimePoint"));

                } else {
                    nex2I = nex2I - 10000;
                    if (nex2I >= 0 && nex2I < nextStops.size()) {
                        String nextRouteName = getRouteBlockSomething(0, nextRouteBlockId);

                        name = nextStops.get(nex2I).getExtras().getString("name");
                        myTimePointValue = parseTimePointTo12hTime(nextStops.get(nex2I).getExtras().getString("tripTimePoint"));

                        if (loopS.equals("")) loopS = nextRouteName + " \uf0c1"; //ion-loop to next route
                    }

                }
            }
            // The placeholder never reaches the screen.
            if (loopS.equals("-")) loopS = "";


            buttonStopNext2Hint.setTag(name);
            buttonStopNext2Time.setTag(myTimePointValue);
            ((TextView) findViewById(R.id.buttonStopNextLoop2)).setTag(loopS);


            //do animation
            animateMe2(buttonStopPrevHint, buttonStopPrevTime, null, direction);
            animateMe2(buttonStopCurrentHint, buttonStopCurrentTime, null, direction);
            animateMe2(buttonStopNextHint, buttonStopNextTime, (TextView) findViewById(R.id.buttonStopNextLoop), direction);
            animateMe2(buttonStopNext2Hint, buttonStopNext2Time, (TextView) findViewById(R.id.buttonStopNextLoop2), direction);


            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("currStopid", currStopid);
            ed.putInt("currRouteStopid", currRouteStopid);
            ed.putInt("currentStopPosition", currentStopPosition);
            int[] tripIDs = getCurrentTripId();
            ed.putInt("currTripId", tripIDs[0]);
            ed.putInt("currTimePointId", tripIDs[1]);
            ed.putInt("currentTrip", currentTrip);
            ed.commit();

            if (!omitLog) {
                db.beginTransaction();
                db.execSQL("insert into logs (type) values (18)"); //18 for actual "jumpToStop" function
                db.setTransactionSuccessful();
                db.endTransaction();
                Log.d(TAG, "jumpToStop: db.endTransaction()");
                getApplicationContext().startService(new Intent(this, sendService.class)
                        .putExtra("fastUpdateDeviceStatus", true)
                );
            }

            checkOnTime(veryFirstStop);

            // Current and next stop names go to the sign only when the device is in service and
            // the play-button cover is not showing.
            if (sendLed && sendToTransign && !OOS && (buttonCenterCoverLL.getVisibility() != View.VISIBLE || (int) buttonCenterCoverLL.getTag() != 1)) {
                getApplicationContext().startService(new Intent("PassioLEDmsgToServiceInt").putExtra("currStop", curstopSled));
                getApplicationContext().startService(new Intent("PassioLEDmsgToServiceInt").putExtra("nextStop", nextStopSled));
            }

            // The stop position is posted as the device location only on the first stop or a
            // manual move, and not while waiting4responceGPSCount is 1.
            if (prefs_default.getBoolean("sendStopLocation", false)
                    && (wasFirstStop || direction != 0)
                    && waiting4responceGPSCount != 1
                    && currentStopLocation != null) {
                SharedPreferences.Editor ed1 = prefs.edit();
                ed1.putFloat("currentLocationLatitude", (float) currentStopLocation.getLatitude());
                ed1.putFloat("currentLocationLongitude", (float) currentStopLocation.getLongitude());
                ed1.commit();
                postLocation(currentStopLocation, -1, false);
                setPointOnMap(currentStopLocation);
                leftDistance(currentStopLocation);
            }


            redrawIndicator();

            if (prefs_default.getBoolean("nixplayTestEnabled", false))
                doNixplay();

            // Stop info is sent to the LED 3 s later, after the current and next stop messages
            // above.
            if (sendLed)
                dotLED.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendLEDstopInfo(curstopSled, "");
                    }
                }, 3000);

            if (currentStopLocation != null) {
                Bundle b = currentStopLocation.getExtras();
                // Backdates lastUsedOut so the stop is 4 s short of lastUsedOutLimit old. With the
                // default 300000 ms the stored time is now minus 296000 ms.
                b.putLong("lastUsedOut", System.currentTimeMillis() - lastUsedOutLimit + 4000);
                currentStopLocation.setExtras(b);
            }
            // Each stop is announced at most once in a row. The marker is set to 0 before AVA
            // runs.
            if (say && routeEnableAnn
                    && buttonVolume.isChecked()
                    && lastStopAnnouncedId != currStopid
                    ) {
                lastStopAnnouncedId = 0;
                Log.d(TAG, "jumpToStop: calling AVA(currI=" + currI + "," + direction + ",false). OOS=" + OOS);
                AVA(currI, direction,false);
            }



        }
    }

    /**
     * Cancels any pending message 11 and reschedules it every nixplayRepeat seconds (default "30",
     * i.e. 30000 ms), then sends one message. A non-numeric setting leaves repeat at 0, so the
     * message is sent once and not rescheduled.
     */
    void doNixplay() {
        mHandler.removeMessages(11);
        if (prefs_default.getBoolean("nixplayTestEnabled", false)) {
            int repeat = 0;
            try {
                repeat = Integer.parseInt(prefs_default.getString("nixplayRepeat", "30"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (repeat > 0)
                mHandler.sendMessageDelayed(Message.obtain(mHandler, 11, ""), repeat * 1000);

            // Each part is added only when it is non-empty. With no current stop, the text can
            // begin with ", ".
            String s = "";
            if (!curstopSled.equals("")) s += "Approaching " + removeTags(curstopSled);
            if (!prefs.getString("currentDriverName", "").equals("")) {
                s += ", your driver is " + prefs.getString("currentDriverName", "");
            }
            if (!nextStopSled.equals("")) s += ", Next Stop " + removeTags(nextStopSled);
            if (!prefs.getString("currentRouteName", "").equals(""))
                s += ", Route " + prefs.getString("currentRouteName", "");

            // The timestamp includes the timeshift offset, so it matches the shifted clock rather
            // than the device clock.
            s += ", " + new SimpleDateFormat("MM/dd/yyyy h:mma", Locale.getDefault()).format(new Date(System.currentTimeMillis() + timeshift));


            sendNixplayMessage(s, "");
        }
    }

	void AVA(final int stopPos, final int finalDirection, final boolean virtual)
	{
		if (stopPos<0 || stopPos>=allStops.size())
			return;
		
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				
				
		// Rechecked inside the thread because allStops is read again when the thread runs.
		if (allStops!=null && stopPos<=allStops.size()-1 && stopPos>=0){
			
	    	boolean stopNameAnn=false, routeAnn=false, nextStopAnn=false;
	    	String additionalAnn="";
	    	
	    	Cursor rows = db.rawQuery("select * from routeStops where id=" + allStops.get(stopPos).getExtras().getInt("routeStopId"), null);
	        
	        if (rows!=null && rows.getCount()>0 && rows.moveToFirst())
	        {
	        	stopNameAnn=rows.getInt(rows.getColumnIndex("stopNameAnn"))==1;
	        	routeAnn=rows.getInt(rows.getColumnIndex("routeAnn"))==1;
	        	nextStopAnn=rows.getInt(rows.getColumnIndex("nextStopAnn"))==1;
	        	additionalAnn=rows.getString(rows.getColumnIndex("additionalAnn"));
	        	String addAnn2=rows.getString(rows.getColumnIndex("additionalAnn2"));
	        	String addAnn3=rows.getString(rows.getColumnIndex("additionalAnn3"));
	        	
	        	// Language tags are added when the last TTS language is not 0 or a second or third
	        	// text exists. A text whose language preference is empty or unsupported is
	        	// dropped, e.g. annLanguage2 "de" turns "Halt" into "<de>Halt".
	        	if (lastTTSlang!=0 || (!addAnn2.equals("") || !addAnn3.equals("")))
	        	{
	        		if (!additionalAnn.equals(""))
		        		additionalAnn="<en>"+additionalAnn;
		        		
		        	if (!addAnn2.equals("") && !prefs.getString("annLanguage2", "").equals("") && supportedLanguages.contains(prefs.getString("annLanguage2", "")))
		        		addAnn2="<"+prefs.getString("annLanguage2", "")+">"+addAnn2;
		        	else
		        		addAnn2="";
		        	if (!addAnn3.equals("") && !prefs.getString("annLanguage3", "").equals("") && supportedLanguages.contains(prefs.getString("annLanguage3", "")))
		        		addAnn3="<"+prefs.getString("annLanguage3", "")+">"+addAnn3;
		        	else
		        		addAnn3="";
	        	}
	        	
        		additionalAnn=additionalAnn+addAnn2+addAnn3;
        		
        		// Ends with "<en>" so that later speech switches back to English after a
        		// foreign-language part.
        		if (!addAnn2.equals("") || !addAnn3.equals(""))	        		
	        		additionalAnn=additionalAnn+"<en>  ";
	        }
	        rows.close();	        
	        
        	String thisStopS = getStopAnnnameById(allStops.get(stopPos).getExtras().getInt("stopId"),true,1, virtual);
        	        	
        	// The trip filter applies only when switching each round with a next block; otherwise
        	// -1 accepts any visible stop after this one.
        	int searchIndexForNext=getIndexOfAllOrNextStops(stopPos+1, 
					switchEachRound && nextRouteBlockId>0?currentTrip:-1, -1, 1);
			        	
        	String nextStopName="";
        	int nextStopAudioId=0;
        	// Results below 10000 index allStops; from 10000 they index nextStops after
        	// subtracting 10000.
        	if (searchIndexForNext>=0 && searchIndexForNext<10000 && searchIndexForNext<allStops.size())
    		{
        		nextStopName=getStopAnnnameById(allStops.get(searchIndexForNext).getExtras().getInt("stopId"), true,2);        		
        		nextStopAudioId=getStopAudioById(allStops.get(searchIndexForNext).getExtras().getInt("stopId"));    		            		
    		}
        	else if (searchIndexForNext>=10000 && searchIndexForNext-10000<nextStops.size())        		
        	{
        		nextStopName=getStopAnnnameById(nextStops.get(searchIndexForNext-10000).getExtras().getInt("stopId"), true,2);
        		nextStopAudioId=getStopAudioById(nextStops.get(searchIndexForNext-10000).getExtras().getInt("stopId"));
        	
        	}
			
        	int annNextDelay;	        	
        	if (extAudioRecorder!=null)
        		extAudioRecorder.ignoreRecord=true;
			
			String phraze;			
        	audioManager.requestAudioFocus(main.this,AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);        	
			
        	if (sendAmp) muteREIchannel(0, 1);					
			
			// Leaves one second between requesting focus and switching channels and the first
			// sound.
			try {TimeUnit.MILLISECONDS.sleep(1000);} catch (InterruptedException e1) {e1.printStackTrace();}
			
			if (stopNameAnn) 
			{				
				phraze=recognizeSpeakerTagsAndMuteREIandSetPanAndCutText(thisStopS, sendAmp);
								
				if (prefs_default.getBoolean("beepAnn", true)) playName(-1,false/*beep*/);
				
				playName(getStopAudioById(allStops.get(stopPos).getExtras().getInt("stopId")),false);
				
				flushCounter=0;
				sayIt(0,phraze);
				
				// A virtual call ends here, after the stop name, and skips everything below.
				if (virtual)
					return;
				
				// A shorter result means tags were cut from the text; the channels are then set
				// back to (0,1) and given reiDelay ms.
				if(sendAmp && phraze.length()<thisStopS.length()) 
				{
					muteREIchannel(0,1);
					try { Thread.sleep(reiDelay);} catch (Exception e) {e.printStackTrace();}
				}
				if (!additionalAnn.equalsIgnoreCase(""))
				{
					phraze=recognizeSpeakerTagsAndMuteREIandSetPanAndCutText(additionalAnn, sendAmp);
					sayIt(-1,phraze);							
					if(sendAmp && phraze.length()<additionalAnn.length()) 
					{
						muteREIchannel(0,1);
						try { Thread.sleep(reiDelay);} catch (Exception e) {e.printStackTrace();}
					}
				}
				
			}
			
			if (finalDirection!=0)
			{
				if (nextStopAnn && !nextStopName.equals("")) 
				{					
					if (stopNameAnn)
					{
						// With delayNext the next stop follows after 5 s. The beep is played only
						// when the stop name was not announced, since it already had one.
						annNextDelay=prefs_default.getBoolean("delayNext", false)?5:0;
						if (annNextDelay>0) try {TimeUnit.MILLISECONDS.sleep(1000*annNextDelay);} catch (InterruptedException e) {e.printStackTrace();}
					}
					else					
					{
						if (prefs_default.getBoolean("beepAnn", true)) playName(-1,false/*beep*/);
					}
					
					phraze=recognizeSpeakerTagsAndMuteREIandSetPanAndCutText(nextStopName, sendAmp);
					
					playName(nextStopAudioId,false);
					sayIt(1,phraze);
					
					if(sendAmp && phraze.length()<nextStopName.length()) 
					{
						muteREIchannel(0,1);
						try { Thread.sleep(reiDelay);} catch (Exception e) {e.printStackTrace();}
					}
				}
				
				if (routeAnn)
				{
					if (annDelay>0) try {TimeUnit.MILLISECONDS.sleep(annDelay*1000);} catch (InterruptedException e) {e.printStackTrace();}
					
					// No switch is needed for internal-only output, because channels are already
					// at (0,1). For example, external-only gives muteREIchannel(1,0).
					if (sendAmp && (routeAnnExt || !routeAnnInt))
						{
							muteREIchannel(routeAnnInt?0:1,routeAnnExt?0:1);
							try { Thread.sleep(reiDelay);} catch (Exception e) {e.printStackTrace();}
						}
					
					// Passes false so tags in the route text do not switch channels.
					phraze=recognizeSpeakerTagsAndMuteREIandSetPanAndCutText(routeAnnString, false);					
					sayIt(-1,phraze);
					
					if(sendAmp && (routeAnnExt || !routeAnnInt)) 
					{
						muteREIchannel(0,1);
						try { Thread.sleep(reiDelay);} catch (Exception e) {e.printStackTrace();}
					}
				}
				
				if (prefs_default.getBoolean("annOffline", false))
				{
					int willGoStops=ifWillGoOffline();
					// Announces only at exactly 3 stops before going offline.
					if (willGoStops>0 && willGoStops==3)
					{
						String annOfflineS="This bus will go offline after 3 stops";
						phraze=recognizeSpeakerTagsAndMuteREIandSetPanAndCutText(annOfflineS, sendAmp);
						sayIt(-1,phraze);
						if(sendAmp && phraze.length()<annOfflineS.length()) 
						{
							muteREIchannel(0,1);
							try { Thread.sleep(reiDelay);} catch (Exception e) {e.printStackTrace();}
						}
					}
				}
				
				if (prefs_default.getBoolean("doubleCsa", false))
				{
					int vv=7;
					// Delay in seconds before repeating the stop name; an unparsable value keeps
					// 7.
					try{ vv=Integer.parseInt(prefs_default.getString("doubleCsaValue", "7"));} catch (Exception e) {e.printStackTrace();}
					try { TimeUnit.MILLISECONDS.sleep(vv * 1000);}
				    catch (Exception e){} 
				    
					phraze=recognizeSpeakerTagsAndMuteREIandSetPanAndCutText(thisStopS, sendAmp);
					
					if (prefs_default.getBoolean("beepAnn", true)) playName(-1,false/*beep*/);
					
					sayIt(-1,phraze);		
					if(sendAmp && phraze.length()<thisStopS.length()) 
						muteREIchannel(0,1);
				}
			}	        	
        	
        	// (0,0) leaves both channels unmuted after the announcement.
        	if (sendAmp)
        	{
        		muteREIchannel(0,0);
        		try {Thread.sleep(reiDelay);} catch (Exception e) {e.printStackTrace();}
        	}
        	
			if (extAudioRecorder!=null)
				extAudioRecorder.clearIgnoring();
			
			audioManager.abandonAudioFocus(main.this);        	
            
			}
		
			}
		});
        t.start();		

	}

	// indices of nextStops are returned shifted by 10000
	int getIndexOfAllOrNextStops(int searchFromIndex, int searFromEtaLevel, int searchFromPosition, int increment)
	{
		int retI=-1;
		
		boolean inAllStops=true, inNextStops=false;
		// Values from 9990 upward are taken as nextStops indices after subtracting 10000, so 10003
		// means nextStops index 3. Values 9990 to 9999 turn negative and return -1 when searching
		// forward.
		if (searchFromIndex>=9990)
			inAllStops=false;		
		if (!inAllStops)
			searchFromIndex-=10000;
		
		if (searchFromIndex<0 && increment>0)
			return -1;
		
		if (inAllStops)
		{			
			if (allStops!=null)
			for (int i=searchFromIndex;increment>0 && i<allStops.size() || increment<0 && i>=0; i+=increment)
			{
				// A stop matches if it is not hidden and either its trip equals searFromEtaLevel
				// (with any position when searchFromPosition is negative), or both filters are
				// negative, which accepts the first visible stop.
				if (i>=0 && i<allStops.size() && !allStops.get(i).getExtras().getBoolean("hidden") && 
						(allStops.get(i).getExtras().getInt("trip") == searFromEtaLevel && (allStops.get(i).getExtras().getInt("position") == searchFromPosition || searchFromPosition<0) 
						|| searFromEtaLevel<0 && searchFromPosition<0))
				{
					retI=i;
					break;
				}
			}
			
			// The search falls over to the next block's stops only when searching forward, a next
			// block is set and its route is not outdated by calendar.
			if (retI<0 && increment>0 && nextRouteBlockId>0 && !isOutdatedByCalendar(getRouteByBlock(nextRouteBlockId), 0, false) &&
					nextStops!=null)
			{
				for (int i=0;i<nextStops.size();i++)
				{
					if (!nextStops.get(i).getExtras().getBoolean("hidden"))
					{
						retI=i;
						inNextStops=true;
						break;
					}
				}
				
				if (inNextStops && retI>=0)
				{
					// When res[0] is non-negative, res[2] replaces the first visible index; the
					// result is still shifted by 10000.
					int[] res=getClosestTimepoint(false,/*override position*/-1);
					if (res[0]>=0)
					{
						retI=res[2];
						inNextStops=true;
					}
				}
				
			}
			
			// With looping on, the search wraps to the first visible stop (forward) or the last
			// (backward).
			if (retI<0 && looping==1 && allStops!=null)
			{
				int _index= increment>0?0:allStops.size()-1;
				for (int i=_index;increment>0 && i<allStops.size() || increment<0 && i>=0; i+=increment)
				{
					if (i>=0 && i<allStops.size() && !allStops.get(i).getExtras().getBoolean("hidden"))
					{
						retI=i;
						break;
					}
				}	
			}
		}
		else
		{
			if (nextStops!=null && searchFromIndex>=0)
			for (int i=searchFromIndex;i<nextStops.size();i++)
			{
				if (!nextStops.get(i).getExtras().getBoolean("hidden"))
				{
					retI=i;
					inNextStops=true;
					break;
				}
			}				
		}	
		
		return retI+(inNextStops?10000:0);
	}

	/**
	 * -1 leaves a channel unchanged. Ports 4 or below are not switched, but the volume is still
	 * set.
	 */
	void muteREIchannel(final int muteInt, final int muteExt)
	{		
		int gpioForInt=Integer.decode(prefs_default.getString("gpioForInt", "0"));
		int gpioForExt=Integer.decode(prefs_default.getString("gpioForExt", "0"));
		
		// Muting external uses volumeInt and muting internal uses volumeExt; if both are muted,
		// volumeExt wins. Example: volumeKoeff 1.5 and volume 7 give stream volume 10, truncated.
		float vol=volume;			
		
		if (muteExt!=-1 && gpioForExt>4) 
		{
			toggleGPIO(gpioForExt, muteExt>0);
			if (muteExt>0)
				vol=volumeInt;
		}
		
		if (muteInt!=-1 && gpioForInt>4)
		{
			toggleGPIO(gpioForInt, muteInt>0? true:false);
			if (muteInt>0)
				vol=volumeExt;
		}
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(volumeKoeff*vol), 0);
		
		// When both channels are -1 only the volume changes and the indicator does not blink.
		if (muteExt==-1 && muteInt==-1)
			return;
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Blinks dotSPK four times at 250 ms steps, then restores its earlier state after
				// 2 s.
				final boolean dotSPKchecked=dotSPK.isChecked();
				
				dotSPK.setChecked(true);
				
				dotSPK.postDelayed(new Runnable() 
				{
					public void run()
					{
						dotSPK.setChecked(false);
						dotSPK.postDelayed(new Runnable() 
						{
							public void run()
							{
								dotSPK.setChecked(true);
								dotSPK.postDelayed(new Runnable() 
								{
									public void run()
									{
										dotSPK.setChecked(false);
										dotSPK.postDelayed(new Runnable() 
										{
											public void run()
											{
												dotSPK.setChecked(true);
												dotSPK.postDelayed(new Runnable() 
												{
													public void run()
													{
														dotSPK.setChecked(false);
														dotSPK.postDelayed(new Runnable() 
														{
															public void run()
															{
																dotSPK.setChecked(true);
																dotSPK.postDelayed(new Runnable() 
																{
																	public void run()
																	{
																		dotSPK.setChecked(false);
																		dotSPK.postDelayed(new Runnable() 
																		{
																			public void run()
																			{
																				dotSPK.setChecked(dotSPKchecked);
																			}
																		}, 250);
																	}
																}, 250);															
															}
														}, 250);
													}
												}, 250);												
											}
										}, 250);										
									}
								}, 250);								
							}
						}, 250);						
					}
				}, 250);				
			}
		});
	}

	/**
	 * Only ports 5 to 10 are handled. On is written as 0 (LOW), so outputs are active low.
	 */
	void toggleGPIO(int port, boolean tOn)
	{		
		if (port<5) return;
		
		if (port>10)
			return;
		
		if (GPIOinited==0)
			initGPIO();
		
		// API level 10 or below uses the gpio library; later levels write the sysfs value through
		// su.
		if (Build.VERSION.SDK_INT<=10)			
			switch (port)
	    	{    		
			case 5: 
				gpio.setVal(gpio.GpioPin.MX53_PAD_EIM_DA3__GPIO3_3, tOn? gpio.GpioVal.GPIO_VALUE_LOW : gpio.GpioVal.GPIO_VALUE_HIGH); break;
			case 6: 
				gpio.setVal(gpio.GpioPin.MX53_PAD_NANDF_WE_B__GPIO6_12, tOn? gpio.GpioVal.GPIO_VALUE_LOW : gpio.GpioVal.GPIO_VALUE_HIGH); break;
			case 7: 
				gpio.setVal(gpio.GpioPin.MX53_PAD_PATA_DATA13__GPIO2_13, tOn? gpio.GpioVal.GPIO_VALUE_LOW : gpio.GpioVal.GPIO_VALUE_HIGH); break;
			case 8: 
				gpio.setVal(gpio.GpioPin.MX53_PAD_PATA_DMACK__GPIO6_18, tOn? gpio.GpioVal.GPIO_VALUE_LOW : gpio.GpioVal.GPIO_VALUE_HIGH); break;
			case 9: 
				gpio.setVal(gpio.GpioPin.MX53_PAD_EIM_D29__GPIO3_29, tOn? gpio.GpioVal.GPIO_VALUE_LOW : gpio.GpioVal.GPIO_VALUE_HIGH); break;
			case 10: 	    				
				gpio.setVal(gpio.GpioPin.MX53_PAD_EIM_DA2__GPIO3_2, tOn? gpio.GpioVal.GPIO_VALUE_LOW : gpio.GpioVal.GPIO_VALUE_HIGH); break;
	    	}
		else
			try
			{
				Process setproc = runtime.exec("su");
				DataOutputStream setos = new DataOutputStream(setproc.getOutputStream());
				
				// outArr is indexed by port-5, so port 7 writes to gpio9.
				setos.writeBytes("echo "+(tOn?"0":"1")+" > /sys/class/gpio/"+outArr[port-5]+"/value\n");
				
				setos.writeBytes("exit\n");
				setos.flush();					
			}
			catch (Exception e)    			{}
	}

	/**
	 * Returns the last line of the value file, or "" on IOException.
	 */
	private String do_execGPIO(String param){
		Process process;
		String output="";
		try {
			process = runtime.exec("cat /sys/class/gpio/"+param+"/value");
			BufferedReader in = new BufferedReader(
			new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				output=line;
			}
			in.close();
			process.destroy();
		} catch (IOException e) {
			Log.e(TAG, "do_execGPIO err: "+e.toString());
		}
		return output;
	}

	/**
	 * GPIOinited is 1 once setup has started and -1 after a failure. API 10 and below use the gpio
	 * library. Newer versions go through sysfs as root.
	 */
	void initGPIO()
	{
		GPIOinited = 1;
		
		if (Build.VERSION.SDK_INT <= 10)
		{
			gpio.setDir(gpio.GpioPin.MX53_PAD_EIM_A23__GPIO6_6, gpio.GpioDir.GPIO_DIR_INPUT);
			gpio.setDir(gpio.GpioPin.MX53_PAD_EIM_CS1__GPIO2_24, gpio.GpioDir.GPIO_DIR_INPUT);
			gpio.setDir(gpio.GpioPin.MX53_PAD_EIM_D20__GPIO3_20, gpio.GpioDir.GPIO_DIR_INPUT);
			gpio.setDir(gpio.GpioPin.MX53_PAD_EIM_EB2__GPIO2_30, gpio.GpioDir.GPIO_DIR_INPUT);
			
			gpio.setDir(gpio.GpioPin.MX53_PAD_EIM_DA2__GPIO3_2, gpio.GpioDir.GPIO_DIR_OUTPUT);
			gpio.setDir(gpio.GpioPin.MX53_PAD_EIM_DA3__GPIO3_3, gpio.GpioDir.GPIO_DIR_OUTPUT);
			gpio.setDir(gpio.GpioPin.MX53_PAD_EIM_D29__GPIO3_29, gpio.GpioDir.GPIO_DIR_OUTPUT);
			gpio.setDir(gpio.GpioPin.MX53_PAD_NANDF_WE_B__GPIO6_12, gpio.GpioDir.GPIO_DIR_OUTPUT);
			gpio.setDir(gpio.GpioPin.MX53_PAD_PATA_DATA13__GPIO2_13, gpio.GpioDir.GPIO_DIR_OUTPUT);
			gpio.setDir(gpio.GpioPin.MX53_PAD_PATA_DMACK__GPIO6_18, gpio.GpioDir.GPIO_DIR_OUTPUT);
		}
		else
		{
			// newer devices: export the pins through sysfs, which needs root
			runtime = Runtime.getRuntime();
			boolean root = false;

			Process p = null;
			DataOutputStream os = null;
			try
			{
				// Root check: su is run with only "exit", and an exit code of 0 means root is
				// available.
				p = runtime.exec("su");
				os = new DataOutputStream(p.getOutputStream());

				os.writeBytes("exit\n");
				os.flush();
				int i = p.waitFor();

				if (i == 0) 
				{
					root = true;
				}
			}

			catch (Exception e) 
			{ 
			} 
			finally 
			{
				try 
				{
					if (os != null)
					{ 
						os.close();
					}
					p.destroy();
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}

			}
			
			if (root)
			{

				// Every pin is exported before any direction is written, because a pin's direction
				// file exists only after its export. The first four pins are inputs and the other
				// six are outputs, matching the legacy branch's split.
				String[] initcommands = new String[]{
						"echo 92 > /sys/class/gpio/export",
						"echo 82 > /sys/class/gpio/export",
						"echo 57 > /sys/class/gpio/export",
						"echo 87 > /sys/class/gpio/export",

						"echo 191 > /sys/class/gpio/export",
						"echo 171 > /sys/class/gpio/export",
						"echo 174 > /sys/class/gpio/export",
						"echo 175 > /sys/class/gpio/export",

						"echo 9 > /sys/class/gpio/export",
						"echo 93 > /sys/class/gpio/export",
						
						
						"echo in > /sys/class/gpio/gpio92/direction",
						"echo in > /sys/class/gpio/gpio82/direction",
						"echo in > /sys/class/gpio/gpio57/direction",
						"echo in > /sys/class/gpio/gpio87/direction",

						"echo out > /sys/class/gpio/gpio191/direction",
						"echo out > /sys/class/gpio/gpio171/direction",
						"echo out > /sys/class/gpio/gpio174/direction",
						"echo out > /sys/class/gpio/gpio175/direction",

						"echo out > /sys/class/gpio/gpio9/direction",
						"echo out > /sys/class/gpio/gpio93/direction"
				};

				try 
				{
					int i=0;
					p = runtime.exec("su");
					os = new DataOutputStream(p.getOutputStream());

					for (i=0; i<initcommands.length; i++)
					{
						os.writeBytes(initcommands[i]+"\n");
					} 

					// The su process is not waited on. The commands run in the background, so an
					// exception here covers only starting the process or writing to it.
					os.writeBytes("exit\n");  
					os.flush();
				} 

				catch (Exception e) 
				{
					mytoast("GPIO init fail!");
					GPIOinited = -1;
				} 
			}
			else
			{	
				GPIOinited = -1;
				mytoast("GPIO fail, device is not rooted");

			}
			
		}
	}

	/**
	 * Plays one announcement and blocks the calling thread until it should be over. ind -1 plays
	 * the beep, a positive ind plays the file audiopath+ind, and anything else plays nothing and
	 * returns without waiting. Returns at once while OOS is set.
	 */
	void playName(int ind, boolean morePause)
	{
		if (OOS)
		{
			return;
		}
		
		if (ind == -1)  // beep instead of a stop name
		{
			// The beep's own length is not measured. The fixed 2500 ms wait covers it.
			soundLen = 2500;
			soundPool.play(beepSoundId1, volumePan <=0?1.0f:0.0f, volumePan>=0?1.0f:0.0f, 1, 0, 1.0f);
		}
		else if (ind > 0)  
		{
			String name = audiopath + ind;
			// The 100 ms floor keeps a short wait even when the duration can't be read and
			// getSoundDuration returns 0.
			soundLen = Math.max(100, getSoundDuration(1, name));
			
			if (morePause)
			{
				soundLen += 500;
			}
			
			// Example: a 4800 ms file with morePause gives 5300 ms, so it goes to MediaPlayer. A
			// 4800 ms file without morePause stays on SoundPool.
			if (soundLen > 5000)  // longer sounds are played with MediaPlayer instead of SoundPool
			{
				// Only one MediaPlayer is kept. The previous one is stopped and released before a
				// new one is created, so two long announcements never overlap.
				if (mp3player != null)
				{
					mp3player.stop();
					
					if (mp3player != null)
					{
						mp3player.release();
					}
					mp3player = null;				
				}
				else
				{
					Log.d(TAG, "mp3 player is null");
				}
				mp3player = MediaPlayer.create(getApplicationContext(), Uri.parse(name));
				mp3player.start();
			}
			else
			{
				try 
				{
					File file = new File (name);
					long file_size = file.length();
					FileInputStream in = new FileInputStream(file);					
					
					soundPool.load(in.getFD(), 0, file_size, 1);					
				} 
				catch (IOException e) 
				{
					Log.e(TAG, "mp3 play err " + e.toString());
				}							
			}			
		}
		else  // nothing to play
		{
			soundLen = 0;
		}
		
		if (soundLen > 0)
		{
			try
			{
				// The wait is capped at 30 s, however long the file reports itself to be.
				TimeUnit.MILLISECONDS.sleep(Math.min(30000, soundLen));
			}
			catch (InterruptedException e1)
			{
				Log.e(TAG, "" + e1);
			}
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
	}

	/**
	 * Returns the length in ms, or 0 when no player can be created. resid is used only when
	 * fileName is null or empty. The temporary player is always released.
	 */
	private long getSoundDuration(int resid, String fileName)
	{
		MediaPlayer mp = null;
		int milisec = 0;

		if (fileName == null || fileName.equals(""))
		{
			mp = MediaPlayer.create(getApplicationContext(), resid);
		}
		else
		{
			mp = MediaPlayer.create(getApplicationContext(), Uri.parse(fileName));
		}

		milisec = (mp != null ? mp.getDuration() : 0);

		if(mp != null)
		{
			mp.release();
		} 
		
		return milisec;
	}

	/**
	 * AsIsOrApproachingOrNext: 1 prefixes the "approaching" phrases, 2 the "next stop" phrases,
	 * and any other value adds no prefix.
	 */
	String getStopAnnnameById(int id, boolean multiLang, int AsIsOrApproachingOrNext)
	{
		return getStopAnnnameById(id, multiLang, AsIsOrApproachingOrNext, false);
	}	

	/**
	 * Name fallback order is stopNameAnn, name, reportingName. A literal "null" string counts as
	 * empty. Returns "" when the id has no row. virtual suppresses the preceding phrases.
	 */
	String getStopAnnnameById(int id, boolean multiLang, int AsIsOrApproachingOrNext, boolean virtual)
	{
		String q1 = "";
		String stopNameAnn = "";
		Cursor c1 = null;
		q1 = "select name,stopNameAnn,stopNameAnn2,stopNameAnn3,reportingName from stops where id="+id+";";
		c1 = db.rawQuery(q1, null);
		if (c1.getCount()>0)
		{
			if (c1!= null)
			{
				if (c1.moveToFirst() ) 
				{
					stopNameAnn = c1.getString(c1.getColumnIndex("stopNameAnn"));
						
					if (stopNameAnn == null || stopNameAnn.equalsIgnoreCase("") || stopNameAnn.equalsIgnoreCase("null"))
					{
						stopNameAnn = c1.getString(c1.getColumnIndex("name"));
					}
						
					if (stopNameAnn == null || stopNameAnn.equalsIgnoreCase("") || stopNameAnn.equalsIgnoreCase("null"))
					{
						stopNameAnn = c1.getString(c1.getColumnIndex("reportingName"));								
					}
					
					if (multiLang)
					{
						String preceedPhrase = "";
						String preceedPhrase2 = "";
						String preceedPhrase3 = "";
						
						if (!virtual && prefs_default.getBoolean("precede", true))
						{
							if (AsIsOrApproachingOrNext==1)
							{
								preceedPhrase=prefs.getString("beforeAnn", "Now approaching");
								if (!preceedPhrase.equals(""))
								{
									preceedPhrase = preceedPhrase+": ";
								}

								preceedPhrase2=prefs.getString("beforeAnn2", "");
								if (!preceedPhrase2.equals(""))
								{
									preceedPhrase2 = preceedPhrase2+": ";
								}

								preceedPhrase3 =prefs.getString("beforeAnn3", "");
								if (!preceedPhrase3.equals(""))
								{
									preceedPhrase3 = preceedPhrase3+": ";
								}
							}
							else if (AsIsOrApproachingOrNext==2)
							{
								preceedPhrase=prefs.getString("nextStopAnn", "Next stop");
								if (!preceedPhrase.equals(""))
								{
									preceedPhrase = preceedPhrase+": ";
								}

								preceedPhrase2=prefs.getString("nextStopAnn2", "");
								if (!preceedPhrase2.equals(""))
								{
									preceedPhrase2 = preceedPhrase2+": ";
								}

								preceedPhrase3 =prefs.getString("nextStopAnn3", "");
								if (!preceedPhrase3.equals(""))
								{
									preceedPhrase3 = preceedPhrase3+": ";
								}
							}
						}
						
						String stopNameAnn2 = c1.getString(c1.getColumnIndex("stopNameAnn2"));
						String stopNameAnn3 = c1.getString(c1.getColumnIndex("stopNameAnn3"));
						// The result stays untagged only when lastTTSlang is 0 and both extra
						// names are empty. Otherwise every part gets a language tag.
						if (lastTTSlang==0 && stopNameAnn2.equals("") && stopNameAnn3.equals(""))
						{
							if (!stopNameAnn.equals(""))
							{
								stopNameAnn = preceedPhrase + stopNameAnn;
							}
						}
						else
						{
							if (!stopNameAnn.equals(""))
							{
								stopNameAnn = "<en>"+preceedPhrase + stopNameAnn;
							}
							
							// The second and third parts are kept only if the name is set and its
							// language pref is in supportedLanguages. Otherwise they are dropped.
							if (!stopNameAnn2.equals("") && !prefs.getString("annLanguage2", "").equals("") && supportedLanguages.contains(prefs.getString("annLanguage2", "")))
							{
								stopNameAnn2 = "<"+prefs.getString("annLanguage2", "")+">"+preceedPhrase2+stopNameAnn2;
							}
							else
							{
								stopNameAnn2 = "";
							}
							
							if (!stopNameAnn3.equals("") && !prefs.getString("annLanguage3", "").equals("") && supportedLanguages.contains(prefs.getString("annLanguage3", "")))
							{
								stopNameAnn3 = "<"+prefs.getString("annLanguage3", "")+">"+preceedPhrase3+stopNameAnn3;
							}
							else
							{
								stopNameAnn3 = "";
							}
							
							// Example: "Next stop" with "Central", plus "Zentrum" under
							// annLanguage2 "de" and an empty nextStopAnn2, gives "<en>Next stop:
							// Central<de>Zentrum<en>  ". The trailing "<en>  " is added only when
							// a second or third part was kept.
							stopNameAnn = stopNameAnn + stopNameAnn2 + stopNameAnn3+ (stopNameAnn2.equals("") && stopNameAnn3.equals("") ? "" : "<en>  ");
						}
					}
				}
			}
		}
		c1.close();
		return stopNameAnn;
	}

	/**
	 * Uses ledAnnouncement when set. Otherwise it falls back to the plain announcement name,
	 * without phrases or tags, passed through recognizeSpeakerTagsAndMuteREIandSetPanAndCutText.
	 */
	String getStopAnnLEDnameById(int id)
	{
		String q1 = "";
		String res = "";
		Cursor c1 = null;
		q1 = "select ledAnnouncement from stops where id="+id+";";
		c1 = db.rawQuery(q1, null);
		if (c1.getCount()>0)
		{
			if (c1!= null)
			{
				if (c1.moveToFirst() ) 
				{
					res = c1.getString(c1.getColumnIndex("ledAnnouncement"));	
					
						if (res == null || res.equalsIgnoreCase("") || res.equalsIgnoreCase("null"))
						{
							res = recognizeSpeakerTagsAndMuteREIandSetPanAndCutText(getStopAnnnameById(id, false, 0), false);
						}
				}
			}
		}
		c1.close();
		return res;
	}

	int getStopAudioById(int id)
	{
		String q1 = "";
		int res = 0;
		Cursor c1 = null;
		q1 = "select audio from stops where id="+id+";";
		c1 = db.rawQuery(q1, null);
		if (c1!= null)
		{
			if (c1.getCount()>0 && c1.moveToFirst() ) 
			{
				res = c1.getInt(c1.getColumnIndex("audio"));	
			}
		}
		c1.close();
		return res;
	}

	/**
	 * Returns the id of the row at zero-based pos in id order, or -1 when there are too few rows
	 * or pos is 999. Example: pos 2 gives limit 3, and the last of those rows is the third.
	 */
	int getInciTypeByPos(int pos)
	{
		String q1 = "";
		int res = -1;
		Cursor c1 = null;
		if(pos==999)
		{
			Log.d(TAG, "getInciTypeByPos pos==999!");
		}
		else
		{
			q1 = "select * from incidents order by id limit "+(pos+1);
			c1 = db.rawQuery(q1, null);
			if (c1.getCount()>0)
			{
				if (c1!= null)
				{
					if (c1.moveToLast() ) 
					{
						res = c1.getInt(c1.getColumnIndex("id"));	
					}
				}
			}
			c1.close();
		}
		return res;
	}

	String getPassTypeByPos(int pos)
	{
		// Defaults to "one" when no passenger type has this position.
		String res = "one";
		String q1 = "select key from passengerTypes where position="+pos+";";
		Cursor c1 = db.rawQuery(q1, null);
		if (c1.getCount()>0)
		{
			if (c1!= null)
			{
				if (c1.moveToFirst() ) 
				{
					res = c1.getString(c1.getColumnIndex("key"));
				}
			}
		}
		c1.close();
		return res;
	}

	int getRouteByBlock(int id)
	{
		String q1 = "";
		int res = -1;
		Cursor c1 = null;
		q1 = "select routeId from routeBlocks where id="+id+";";
		c1 = db.rawQuery(q1, null);
		if (c1.getCount()>0)
		{
			if (c1!= null)
			{
				if (c1.moveToFirst() ) 
				{
					res = c1.getInt(c1.getColumnIndex("routeId"));
				}
			}
		}
		c1.close();
		return res;
	}

	int getCapacityByBus(int id)
	{
		String q1 = "";
		// Defaults to 1 when the vehicle has no row.
		int res = 1;
		Cursor c1 = null;
		q1 = "select totalCap from vehicles where id="+id+";";
		c1 = db.rawQuery(q1, null);
		if (c1.getCount()>0)
		{
			if (c1!= null)
			{
				if (c1.moveToFirst() ) 
				{
					res = c1.getInt(c1.getColumnIndex("totalCap"));
				}
			}
		}
		c1.close();
		return res;
	}	

	/**
	 * Builds one Location per non-skipped route stop, repeated once for each trip of the block.
	 * Stop data goes in the extras, and "trip" holds the trip's index.
	 */
	ArrayList<Location> fillAllStops(int maxTripsAmount, int mycurrentRouteId, int mycurrentRouteBlockId)
	{
		ArrayList<Location> myAllStops = new ArrayList<Location>();
		
		if (db!= null)
		{ 
			if (db.isOpen())
			{
				String q0, q1;
				Location item;
				Bundle b;
				int position = 0;
				int tripId = -1;
				int tripIndex=0;
				int stopId = -1;
				
				int timePointId = 0;
				
				
				long cm = System.currentTimeMillis();
				
				Cursor c0, c1, c2, c3;
				boolean rowsFound;
				
				q0 = "select distinct tripId from timePoint where routeBlockId="+mycurrentRouteBlockId+";";
				c2 = db.rawQuery(q0, null);		
				if (c2!= null && c2.getCount()>0 && c2.moveToFirst()) 
				{	
					rowsFound = true;
				}
				else
				{					
					rowsFound = false;
				}
				
				// This do-while runs at least once. With no timePoint rows it makes a single pass
				// with tripId -1, and no stop is skipped. maxTripsAmount limits only the passes
				// after the first.
				do
				{				
					if (rowsFound)
					{
						tripId = c2.getInt(c2.getColumnIndex("tripId"));
					}
					
					q0 = "select * from routeStops where routeId="+mycurrentRouteId+" order by position";
					c0 = db.rawQuery(q0, null);		
					
					boolean firstPosition = true;
					if (c0!= null && c0.getCount()>0 && c0.moveToFirst()) 
					{					
						do 
						{					
							stopId =  c0.getInt(c0.getColumnIndex("stopId"));			
							boolean skip = false;
							
							int routeStopId = c0.getInt(c0.getColumnIndex("id"));
							int beforeAnnRadius = c0.getInt(c0.getColumnIndex("beforeAnnRadius"));
							
							String tripTimePoint = null;

							if (rowsFound)
							{
								q0 = "select value,skip,timePointId from timePoint where tripId="+tripId+" and routeStopId="+routeStopId+";";
								c3 = db.rawQuery(q0, null);		
								if (c3!= null && c3.getCount()>0 && c3.moveToFirst()) 
								{	
									tripTimePoint = c3.getString(c3.getColumnIndex("value"));
									timePointId = c3.getInt(c3.getColumnIndex("timePointId"));
									
									if (c3.getInt(c3.getColumnIndex("skip"))==1)
									{
										skip = true;
									}
									else
									{
										skip = false;
									}								
								}
								c3.close();
							}		
						
							if (!skip)
							{
								position = c0.getInt(c0.getColumnIndex("position"));
								
								q1 = "select * from stops where id="+stopId+" limit 1";
								c1 = db.rawQuery(q1, null);		
								if (c1.getCount()>0)
								{
									if (c1!= null && c1.moveToFirst()) 
									{		
										float x0 =  c1.getFloat(c1.getColumnIndex("latitude"));		
										float y0 =  c1.getFloat(c1.getColumnIndex("longitude"));									
										int rad =  c1.getInt(c1.getColumnIndex("radius"));
										int annStop =  c1.getInt(c1.getColumnIndex("annStop"));	
										int ledOnly =  c1.getInt(c1.getColumnIndex("ledOnly"));	
										int yard =  c1.getInt(c1.getColumnIndex("yard"));	
										String name = "unknown";
										String ledAnn = "";
							
										name  = c1.getString(c1.getColumnIndex("name"));	
										
										// Display name order is name, stopNameAnn, reportingName.
										// This differs from the announcement order in
										// getStopAnnnameById.
										if (name == null || name.equalsIgnoreCase("") || name.equalsIgnoreCase("null"))
										{
											name = c1.getString(c1.getColumnIndex("stopNameAnn"));
										}
										
										if (name == null || name.equalsIgnoreCase("") || name.equalsIgnoreCase("null"))
										{
											name = c1.getString(c1.getColumnIndex("reportingName"));								
										}
								
										ledAnn  = c1.getString(c1.getColumnIndex("ledAnnouncement"));	
										
										if (ledAnn == null || ledAnn.equalsIgnoreCase("") || ledAnn.equalsIgnoreCase("null"))
										{
											ledAnn = c1.getString(c1.getColumnIndex("stopNameAnn"));
										}
										
										if (ledAnn == null || ledAnn.equalsIgnoreCase("") || ledAnn.equalsIgnoreCase("null"))
										{
											ledAnn = c1.getString(c1.getColumnIndex("reportingName"));
										}
										
										item = new Location("");
										item.setLatitude(x0);
										item.setLongitude(y0);
										
										b = new Bundle();
										b.putInt("id", stopId); 		
										b.putInt("stopId", stopId); 
										
										b.putInt("routeBlockId", mycurrentRouteBlockId); 
										b.putInt("routeStopId", routeStopId); 
										
										b.putInt("rad", rad); 	
										
										// Falls back to the stop radius when beforeAnnRadius is
										// zero or negative.
										b.putInt("beforeAnnRadius", (beforeAnnRadius<=0 ? rad : beforeAnnRadius));
										
										b.putLong("beforeAnnMillis", System.currentTimeMillis()); 	
										b.putInt("annStop", annStop); 	
										b.putInt("ledOnly", ledOnly); 
										b.putInt("yard", yard); 
										// Stops marked annStop, yard or ledOnly are flagged hidden
										// but still included.
										b.putBoolean("hidden", (annStop>0||yard>0||ledOnly>0)); 	
										
										b.putInt("position", position);
										
										b.putInt("tripId", tripId);
										b.putInt("timePointId", timePointId);

										b.putInt("trip", tripIndex);
										b.putString("tripTimePoint", (tripTimePoint == null ? "" : tripTimePoint));
										
										
										b.putString("name", name); 		
										b.putString("ledAnn", ledAnn); 
										
										b.putLong("lastUsedOut", 0); 	
										// True only for the first stop added in each trip pass,
										// since skipped stops never clear it.
										b.putBoolean("firstPosition", firstPosition); 	
										
						
										item.setExtras(b);
										myAllStops.add(item);	
										
										firstPosition = false;
									}					
								}
								c1.close();			
							}				
						} 
						while (c0.moveToNext());	
					}	
					
					c0.close();
					
					tripIndex++;
					
				}
				while (tripIndex< maxTripsAmount && rowsFound && c2.moveToNext());
				
				c2.close();
			}
		}
		
		return myAllStops;
	}

    void getAll___RoutePrefs(boolean flushRoute) {

        // A flush, or no saved stop position, restarts from the first trip.
        if (flushRoute || prefs.getInt("currentStopPosition", -1) == -1) {
            currentTrip = 0;
        }

        // This check only logs; loading continues with whatever block id is stored.
        if (prefs.getInt("currentRouteBlockId",-1)<=0 || getRouteByBlock(prefs.getInt("currentRouteBlockId",-1))==-1){
           postDeviceStatLog("main, null route!");
            Log.e(TAG, "main: getAll___RoutePrefs null route!");
        }

        currentRouteBlockId = prefs.getInt("currentRouteBlockId", -1);
        currentRouteId = getRouteByBlock(currentRouteBlockId);

        // An early return leaves the stop lists, trip counts and announcement settings from the
        // previous load in place.
        if (currentRouteId == -1 && !isPaused && !nonInteractiveMode){
            if (newOosFlow)
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toggleNewControllerDimCoverLL(OOS);
                    }
                });
            else {
                    mytoast("Current route missing, please select again");
                    startActivityForResult(new Intent(getApplicationContext(), assignment.class), 999);
                    finish();
            }
            return;
        }

        // Reset before the query, so a missing routeBlocks row means no next block and no
        // per-round switching.
        nextRouteBlockId = 0;
        switchEachRound = false;

        String q1 = "select * from routeBlocks where id=" + currentRouteBlockId + " limit 1";
        Cursor c0 = db.rawQuery(q1, null);
        if (c0 != null && c0.getCount() > 0 && c0.moveToFirst()) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("currentRouteName", c0.getString(c0.getColumnIndex("name")));
            ed.commit();
            nextRouteBlockId = c0.getInt(c0.getColumnIndex("nextRouteBlockId"));
            switchEachRound = c0.getInt(c0.getColumnIndex("switchEachRound")) == 1;
        }
        c0.close();

        destStopName = "";

         // Runs before trip counts are read from timePoint for this block; the next block is
         // handled the same way.
         checkIfTimepointsAreDecoded(currentRouteBlockId,true);

        tripsAmount = 0;
        q1 = "select count(distinct(tripId)) as c from timePoint where routeBlockId=" + currentRouteBlockId + ";";
        c0 = db.rawQuery(q1, null);
        if (c0 != null && c0.getCount() > 0 && c0.moveToFirst()) {
            tripsAmount = c0.getInt(c0.getColumnIndex("c"));
        }
        c0.close();

        // Keeps currentTrip inside 0..tripsAmount-1. With 3 trips, a stored 5 becomes 2; with no
        // trips it becomes 0.
        if (currentTrip > tripsAmount - 1) { // check for "the bus might be already outside of the tripsamount array"
            currentTrip = Math.max(0, tripsAmount - 1);
        }

        allStops = fillAllStops(tripsAmount, currentRouteId, currentRouteBlockId);

        checkIfTimepointsAreDecoded(nextRouteBlockId,false);

        tripsAmountNext = 0;
        // A non-positive id means no follow-on block. nextStops becomes null, so the next-block
        // search returns -1s.
        if (nextRouteBlockId > 0) {
            q1 = "select count(distinct(tripId)) as c from timePoint where routeBlockId=" + nextRouteBlockId + ";";
            c0 = db.rawQuery(q1, null);
            if (c0 != null && c0.getCount() > 0 && c0.moveToFirst()) {
                tripsAmountNext = c0.getInt(c0.getColumnIndex("c"));
            }
            c0.close();
            nextStops = fillAllStops(tripsAmountNext, getRouteByBlock(nextRouteBlockId), nextRouteBlockId);
        } else {
            nextStops = null;
        }

//        Preparing the route parameters : Enable Announcements, time between each ann, looping config, color, ann string (en+2+3)
        q1 = "select * from routes where id=" + currentRouteId + " limit 1";
        Cursor c1 = db.rawQuery(q1, null);
        // Opaque white is the fallback when the route row or its color is missing.
        routeColor = 0xffffffff;
        if (c1.getCount() > 0 && c1 != null && c1.moveToFirst()) {
            routeEnableAnn = c1.getInt(c1.getColumnIndex("enableAnn")) != 0;
            annDelay = c1.getInt(c1.getColumnIndex("annDelay"));
            looping = c1.getInt(c1.getColumnIndex("looping"));
            onTimeInterval = c1.getInt(c1.getColumnIndex("onTimeInterval"));
            maxAllowedJumps = c1.getInt(c1.getColumnIndex("maxAllowedJumps"));
            c1.getString(c1.getColumnIndex("name"));
            String color = c1.getString(c1.getColumnIndex("color"));
            // The first character is dropped and replaced by alpha 55: "#00FF00" becomes
            // 0x5500FF00. Shorter or unparseable values keep the white default.
            if (color.length() > 3) {
                try { routeColor = Color.parseColor("#55" + color.substring(1)); } catch (Exception e2) { e2.printStackTrace(); }
            }
            routeAnnString = c1.getString(c1.getColumnIndex("ann"));
            String routeAnnString2 = c1.getString(c1.getColumnIndex("ann2"));
            String routeAnnString3 = c1.getString(c1.getColumnIndex("ann3"));
            // Each extra string keeps a tag only if its language pref is set and listed in
            // supportedLanguages; otherwise it is dropped. For example, ann "Route 5", ann2 "Linie
            // 5" with annLanguage2 "de" gives "<en>Route 5<de>Linie 5<en>  ".
            if (lastTTSlang != 0 || !routeAnnString2.equals("") || !routeAnnString3.equals("")) {
                if (!routeAnnString.equals(""))
                    routeAnnString = "<en>" + routeAnnString;
                if (!routeAnnString2.equals("")&&!prefs.getString("annLanguage2","").equals("")&&supportedLanguages.contains(prefs.getString("annLanguage2","")))
                    routeAnnString2 = "<" + prefs.getString("annLanguage2","") + ">" + routeAnnString2;
                else
                    routeAnnString2 = "";

                if (!routeAnnString3.equals("")&&!prefs.getString("annLanguage3","").equals("") && supportedLanguages.contains(prefs.getString("annLanguage3","")))
                    routeAnnString3 = "<" + prefs.getString("annLanguage3","") + ">" + routeAnnString3;
                else
                    routeAnnString3 = "";
            }

            routeAnnString = routeAnnString + routeAnnString2 + routeAnnString3;
            // The trailing tag is added only when a second or third language string survived.
            if (!routeAnnString2.equals("") || !routeAnnString3.equals(""))
                routeAnnString += "<en>  ";
            routeAnnInt = c1.getInt(c1.getColumnIndex("annInt")) == 1;
            routeAnnExt = c1.getInt(c1.getColumnIndex("annExt")) == 1;


        } else {
            routeEnableAnn = false;
            routeAnnString = "";
            annDelay = 0;
            looping = 0;
            onTimeInterval = 0;
            maxAllowedJumps = 0;
        }

        c1.close();

        // Label and view updates are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                colorizeDriverRouteNames("", "");
            }
        });

        waypoints = new ArrayList<GeoPoint>();
        // Ordered by position, so waypoints follow the drawn route sequence.
        q1 = "select * from routePoints where routeId=" + currentRouteId + " order by position";
        c1 = db.rawQuery(q1, null);
        if (c1.getCount() > 0 && c1 != null && c1.moveToFirst()) {
            do {
                GeoPoint geo = new GeoPoint(c1.getFloat(c1.getColumnIndex("latitude")), c1.getFloat(c1.getColumnIndex("longitude")));
                waypoints.add(geo);
            } while (c1.moveToNext());
        }
        c1.close();
    }

    String getRouteColor(int id) {
        String q1 = "select color from routes where id=" + id + " limit 1;";
        Cursor c1 = db.rawQuery(q1, null);
        String res = "";
        if (c1.getCount() > 0 && c1 != null && c1.moveToFirst()) {
            res = c1.getString(c1.getColumnIndex("color"));
        }
        c1.close();
        return res;
    }

    // works with routeBlockId
    String getRouteBlockSomething(int casse, int id) {
        // casse 1 reads number, 2 reads destination, anything else reads name. A missing row
        // yields an empty string.
        Cursor c1 = db.rawQuery("select * from routeBlocks where id=" + id + " limit 1", null);
        String ret = "";
        if (c1 != null && c1.getCount() > 0 && c1.moveToFirst()) {
            switch (casse) {
                case 1:
                    ret = c1.getString(c1.getColumnIndex("number"));
                    break;
                case 2:
                    ret = c1.getString(c1.getColumnIndex("destination"));
                    break;
                default:
                    ret = c1.getString(c1.getColumnIndex("name"));
                    break;
            }
        }

        c1.close();

        // A blank block destination falls back to its route's ledDestination.
        if (casse == 2 && ret.trim().equals("")) {
            c1 = db.rawQuery("select ledDestination from routes where id=(select routeId from routeBlocks where id=" + id + " limit 1) limit 1", null);
            if (c1 != null && c1.getCount() > 0 && c1.moveToFirst()) {
                ret = c1.getString(c1.getColumnIndex("ledDestination"));
            }
            c1.close();
        }

        return ret;
    }

    void colorizeDriverRouteNames(String nextRouteName, String nextRouteColor) {



        if (animSetBlink != null && animSetBlink.isRunning())
            animateBlink(currentRouteLabel, true);

        if (nextRouteName.equals("")) {
            // Near-white colors have every channel halved and the alpha forced to opaque, and
            // routeColor is overwritten. White 0xFFFFFFFF becomes rgb(127,127,127), with text at
            // rgb(63,63,63).
            if (Color.red(routeColor)>200 && Color.green(routeColor)>200 && Color.blue(routeColor)>200) {
                routeColor = Color.rgb(Color.red(routeColor&0xffffff)/2, Color.green(routeColor&0xffffff)/2,
                        Color.blue(routeColor&0xffffff)/2);
            }
            // Text is half of each background channel, so it is always darker than the route
            // strip.
            int routeColorTextRgb = Color.rgb(Color.red(routeColor) / 2, Color.green(routeColor) / 2,
                    Color.blue(routeColor) / 2);
            ((LinearLayout) findViewById(R.id.currentRouteColor)).getBackground().setColorFilter(new LightingColorFilter(0, routeColor & 0xffffff));

            currentRouteLabel.setText(prefs.getString("currentRouteName", ""));

            currentRouteLabel.setTextColor(routeColorTextRgb);
            ((LinearLayout) findViewById(R.id.currentDriverColor)).setVisibility(View.GONE);
            currentDriverLabel.setText(prefs.getString("currentDriverName", ""));

        } else {

            ((LinearLayout) findViewById(R.id.currentDriverColor)).setVisibility(routeColor >= 0 ? View.VISIBLE : View.GONE);

            ((LinearLayout) findViewById(R.id.currentDriverColor)).getBackground().setColorFilter(new LightingColorFilter(0, routeColor - 0x56000000));
            currentDriverLabel.setText(prefs.getString("currentDriverName", "") + " @ " + prefs.getString("currentRouteName", ""));
            int nextRouteColorI = 0;
            // nextRouteColorI stays 0 on an empty or unparseable color. The strip then shows, and
            // the add color becomes 0xAA000000, i.e. black.
            if (!nextRouteColor.equals(""))
                try { nextRouteColorI = Color.parseColor("#55" + nextRouteColor.substring(1)); } catch (Exception e) { e.printStackTrace(); }
            ((LinearLayout) findViewById(R.id.currentRouteColor)).setVisibility((nextRouteColorI >= 0) ? View.VISIBLE : View.GONE);
            ((LinearLayout) findViewById(R.id.currentRouteColor)).getBackground().setColorFilter(new LightingColorFilter(0, nextRouteColorI - 0x56000000));
            currentRouteLabel.setText(nextRouteName);
            animateBlink(currentRouteLabel, false);
        }

        // The mirror labels copy the text set by either branch above.
        newControllerOOStextRoute.setText(currentRouteLabel.getText());
        newControllerOOStextDriver.setText(currentDriverLabel.getText());


        // The non-interactive labels are only updated in that mode.
        if (nonInteractiveMode){
            ((TextView)findViewById(R.id.nonInteractiveRoute)).setText("Route: "+currentRouteLabel.getText());
            ((TextView)findViewById(R.id.nonInteractiveDriver)).setText("Driver: "+currentDriverLabel.getText());
        }
    }

    int[] getClosestTimepoint(boolean searchInAllStops, int wantPos) {
        int[] res = {-1, -1, -1, -1};
        // returns as respectively:
        // stop position, trip number, internal index into the searched stop list, trip id
        // or -1s if not applicable

        // returns the closest timePoint (in time of day) to "now"
        // parameter searchInAllStops indicates whether to search in current routeblock or in the next
        int ca = searchInAllStops ? (allStops != null ? allStops.size() : 0) : (nextStops != null ? nextStops.size() : 0);

        // An empty list or a zero trip count for the searched block returns all -1s without
        // reading the clock.
        if (!(searchInAllStops && tripsAmount == 0) && !(!searchInAllStops && tripsAmountNext == 0) && ca != 0) {
            Calendar curr = Calendar.getInstance();
            int mins = curr.get(Calendar.HOUR_OF_DAY) * 60 + curr.get(Calendar.MINUTE);
            int minEtaLevel = -1, minTimeDiff = Integer.MAX_VALUE, minPos = -1, minI = -1, tripId = -1;
            for (int i = 0; i < ca; i++) {
                Location item = searchInAllStops ? allStops.get(i) : nextStops.get(i);
                // With wantPos -1, only stops flagged firstPosition qualify; otherwise only stops
                // at that position. Stops without a ':' in the time or marked hidden are never
                // chosen.
                if (((item.getExtras().getBoolean("firstPosition") && wantPos == -1) || item.getExtras().getInt("position") == wantPos)
                        && item.getExtras().getString("tripTimePoint").contains(":") && !item.getExtras().getBoolean("hidden")) {
                    Date date = parseTimePoint24hToDate(item.getExtras().getString("tripTimePoint"));
                    if (date == null) continue;
                    int m = date.getHours() * 60 + date.getMinutes();
                    // Only a timepoint late on the previous day gets a shortened distance. At
                    // 00:10 (10), a 23:50 timepoint (1430) gives min(1420, 20) = 20 minutes.
                    int diff = Math.min(Math.abs(mins - m), Math.abs(mins + 1440 - m));
                    // The strict comparison keeps the earliest list entry when two timepoints are
                    // equally close.
                    if (diff < minTimeDiff) {
                        minTimeDiff = diff;
                        minEtaLevel = item.getExtras().getInt("trip");
                        minPos = item.getExtras().getInt("position");
                        minI = i;
                        tripId = item.getExtras().getInt("tripId");
                    }
                }
            }
            if (minPos != -1) {
                res[0] = minPos;
                res[1] = minEtaLevel;
                // res[2] indexes allStops or nextStops, whichever was searched.
                res[2] = minI;
                res[3] = tripId;
            }
        }
        return res;
    }

    /**
     * This method parses a 24 hr time in a format e.g. "15:00:00" and returns a Date,
     * or null if it can't be parsed.
     */
    Date parseTimePoint24hToDate(String value) {
        Date d = null;
        try {
            // A new formatter is built per call. The result is a time on the epoch date, and
            // callers use only its hours and minutes.
            d = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).parse(value);
        } catch (ParseException ex) {
        }
        return d;
    }

    /**
     * Return 12-hours am/pm time
     *
     * @param value the 24h time
     * @return the time in format h:mm a, or an empty string if it can't be converted
     */
    String parseTimePointTo12hTime(String value) {
        String res = "";
        try {
            // An unparseable value leaves a null date; the exception from formatting it is
            // swallowed, so the result is "".
            res = _sdfWatchTime.format(parseTimePoint24hToDate(value));
        } catch (Exception e) {
        }
        return res;
    }

    void sayIt(int position, String s1) {
        // When OOS is set, nothing is spoken.
        if(OOS)
            return;

        String finalS = (s1 == null ? "" : s1.trim());
        // Null, blank and the literal text "null" (any case) are all dropped.
        if(finalS == null || finalS.equalsIgnoreCase("") || finalS.equalsIgnoreCase("null")) {
            Log.d(TAG, "sayIt: null or empty string given! return");
            return;
        }

        if(!ttsInited)
            return;
        // A missing engine clears ttsInited, so later calls return silently until it is set again.
        if(tts == null) {
            mytoast("Speech was broken");
            Log.d(TAG, "sayIt: tts is null");
            ttsInited = false;
            return;
        }

        // GOT NORMAL TTS. SAY STUFF
        int requestedQmode = TextToSpeech.QUEUE_ADD;
        int lengthInSeconds = (finalS.length() / 7) + 1;
        flushCounter++;
        // Every 51st call resets the counter and flushes anything still queued. Calls 1 to 50 use
        // QUEUE_ADD.
        if(flushCounter > 50) {
            flushCounter = 0;
            requestedQmode = TextToSpeech.QUEUE_FLUSH;
        }
        // Text is split at "<", so "en>Hello<de>Hallo" gives the segments "en>Hello" and
        // "de>Hallo". A leading "<" yields an empty segment, which is skipped.
        String[] sA = finalS.split("<");

        for(int i=0; i<sA.length; i++) {
            String s = sA[i];
            int res = 0;
            if(s.equals(""))
                continue;

            // Check language
            boolean isSupp = false;
            // A segment counts as tagged only when it is longer than 3 characters and its first
            // two letters are a listed code. The match is case-sensitive. A segment like
            // "entrance" matches "en" but none of the branches below, so it is spoken unchanged in
            // the last language set.
            if(s.length() > 3) {
                String langTag = s.substring(0, 2);
                isSupp = supportedLanguages.contains(langTag);
            }

            // Untagged text drops everything up to its first ">" and is spoken in English. Codes 0
            // and 1 both mean English, so switching between tagged and untagged English never
            // calls setLanguage.
            if(!isSupp) {
                // No tag = en
                int index2 = s.indexOf(">");
                if (index2 != -1) {
                    s = s.substring(index2 + 1, s.length());
                    s = s.trim();
                }
                if (lastTTSlang != 0 && lastTTSlang != 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.ttsLoadingPB).setVisibility(View.VISIBLE);
                        }
                    });
                    utteranceDone = false;
                    tts.setLanguage(Locale.ENGLISH);
                    utteranceDone = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.ttsLoadingPB).setVisibility(View.GONE);
                        }
                    });
                    lastTTSlang = 0;
                }

                // Check SILENCE-TAGS
                int p = 0;
                // A digit tag from 1 to 9 queues that many seconds of silence, so "3>" adds 3000
                // ms.
                if (s.startsWith("1>") || s.startsWith("2>") || s.startsWith("3>") || s.startsWith("4>") || s.startsWith("5>") || s.startsWith("6>") || s.startsWith("7>") || s.startsWith("8>") || s.startsWith("9>")) {
                    try {
                        p = Integer.parseInt(s.substring(0, 1));
                    } catch (Exception e) {
                    }
                    s = s.substring(2);
                    s = s.trim();
                    if (p > 0) {
                        tts.playSilence(p * 1000, TextToSpeech.QUEUE_ADD, null);
                    }
                }
            } else
            if(s.startsWith("en>")) {
                s = s.substring(3);
                s = s.trim();
                if (lastTTSlang != 0 && lastTTSlang != 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.ttsLoadingPB).setVisibility(View.VISIBLE);
                        }
                    });
                    utteranceDone = false;
                    res = tts.setLanguage(Locale.ENGLISH);
                    utteranceDone = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.ttsLoadingPB).setVisibility(View.GONE);
                        }
                    });
                    lastTTSlang = 1;
                }
            } else if(s.startsWith("ge>") || s.startsWith("de>")) {
                s = s.substring(3);
                s = s.trim();
                if (lastTTSlang != 2) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.ttsLoadingPB).setVisibility(View.VISIBLE);
                        }
                    });
                    utteranceDone = false;
                    res = tts.setLanguage(Locale.GERMANY);
                    utteranceDone = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.ttsLoadingPB).setVisibility(View.GONE);
                        }
                    });
                    lastTTSlang = 2;
                }
            } else if(s.startsWith("it>")) {
                s = s.substring(3);
                s = s.trim();
                if (lastTTSlang != 3) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.ttsLoadingPB).setVisibility(View.VISIBLE);
                        }
                    });
                    utteranceDone = false;
                    res = tts.setLanguage(Locale.ITALY);
                    utteranceDone = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.ttsLoadingPB).setVisibility(View.GONE);
                        }
                    });
                    lastTTSlang = 3;
                }
            } else if(s.startsWith("sp>") || s.startsWith("es>")) {
                s = s.substring(3);
                s = s.trim();
                if (lastTTSlang != 4) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.ttsLoadingPB).setVisibility(View.VISIBLE);
                        }
                    });
                    utteranceDone = false;
                    res = tts.setLanguage(new Locale("spa", "ESP"));
                    utteranceDone = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.ttsLoadingPB).setVisibility(View.GONE);
                        }
                    });
                    lastTTSlang = 4;
                }
            } else if(s.startsWith("ru>")) {
                s = s.substring(3);
                s = s.trim();
                if (lastTTSlang != 5) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.ttsLoadingPB).setVisibility(View.VISIBLE);
                        }
                    });
                    utteranceDone = false;
                    res = tts.setLanguage(new Locale("ru", "RU"));
                    utteranceDone = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.ttsLoadingPB).setVisibility(View.GONE);
                        }
                    });
                    lastTTSlang = 5;
                }
            }

            // res stays 0 when the language did not change or the segment was untagged. A failed
            // language switch makes the whole segment be skipped.
            if(res != TextToSpeech.LANG_MISSING_DATA && res != TextToSpeech.LANG_NOT_SUPPORTED) {
                final String finalS1 = s.trim();
                if(finalS1.length() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Non-breaking spaces keep a line from wrapping at spaces. Each colon
                            // becomes a line break instead.
                            textViewOncoverDown.setText(finalS1.replace(" ", "\u00A0").replace(":", "\n"));
                        }
                    });
                    utteranceDone = false;

                    float rate = 1;
                    try {
                        // Preferences store percent, so "150" gives a rate of 1.5. A missing
                        // value, 0 or a negative value gives 1, and at 1 setSpeechRate is not
                        // called.
                        rate = Integer.parseInt(prefs_default.getString("speechSpeedScale", "0")) / (float) 100;
                        if (rate <= 0)
                            rate = 1;
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "error parsing rate, " + e.toString());
                    }
                    if (rate != 1)
                        tts.setSpeechRate(rate);

                    rate = 1;
                    try {
                        // Same percent scale for pitch. A parse error here is ignored silently and
                        // leaves 1.
                        rate = Integer.parseInt(prefs_default.getString("speechPitchScale", "0")) / (float) 100;
                        if (rate <= 0)
                            rate = 1;
                    } catch (NumberFormatException e) {
                    }
                    if (rate != 1)
                        tts.setPitch(rate);

                    // Commas are treated as sentence ends so each clause is spoken separately.
                    s = s.replaceAll(",", ".");
                    String[] splitspeech = s.split("\\.");

                    for (int p = 0; p < splitspeech.length; p++) {

                        if (!splitspeech[p].equals("")) {
                            // Each piece gets the current pan (-1, 0 or 1) under the "pan" key.
                            // Only the first piece may use QUEUE_FLUSH and the rest are queued.
                            // Every piece but the last is followed by 500 ms of silence, so "Next
                            // stop, Main. Doors left" is spoken as three parts with two pauses.
                            HashMap<String, String> myHashSecond = new HashMap<String, String>();
                            myHashSecond.put("pan", "" + volumePan);
                            tts.speak(splitspeech[p], (p == 0 ? requestedQmode : TextToSpeech.QUEUE_ADD), myHashSecond);
                        }
                        if (p < splitspeech.length - 1)
                            tts.playSilence(500, TextToSpeech.QUEUE_ADD, null);

                    }
                    // Blocks the calling thread, polling every 250 ms until utteranceDone is true
                    // again. Callers must run this off the UI thread, as sayAnn does.
                    while (true) {
                        if (!utteranceDone) {
                            try {
                                Thread.sleep(250);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else
                            break;
                    }
                    if (sendAmp) {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                Log.e(TAG, "sayIt: LANG not supp in " + sA[i]);
            }
        }
    }

    /**
     * Removes every "<...>" pair, so "<en>Hi <3>there" becomes "Hi there". A "<" with no later ">"
     * ends the loop and is left in place.
     */
    String removeTags(String in) {
        int index = 0;

        while(index != -1){
            index = in.indexOf("<");
            int index2=in.indexOf(">",index);
            if(index != -1 && index2 != -1) {
                in = in.substring(0, index).concat(in.substring(index2 + 1, in.length()));
            } else {
                break;
            }
        }
        return in;
    }

    /**
     * Tag matching ignores case. Channel arguments are 1 for an absent tag and 0 for a present
     * one. No tag at all gives (0, 1). Each switch is followed by a wait of reiDelay ms. The text
     * is returned unchanged, with its tags still in it.
     */
    String recognizeSpeakerTagsAndMuteREIandSetPanAndCutText(String text, boolean sendAmp) {
        String TEXT = text.toUpperCase();
        int extPos = TEXT.indexOf("<EXT>");
        int intPos = TEXT.indexOf("<INT>");
        if(extPos < 0 && intPos < 0) {
            if(sendAmp) {
                muteREIchannel(0, 1);
                try{Thread.sleep(reiDelay);}catch (Exception e){e.printStackTrace();}
            }
        } else {
            if(sendAmp) {
                muteREIchannel(intPos < 0 ? 1 : 0, extPos < 0 ? 1 : 0);
                try{Thread.sleep(reiDelay);}catch (Exception e){e.printStackTrace();}
            }
        }

        int leftPos = TEXT.indexOf("<LEFT>");
        if(leftPos == -1) leftPos = TEXT.indexOf("<INT2>");
        int rightPos = TEXT.indexOf("<RIGHT>");
        if(rightPos == -1) rightPos = TEXT.indexOf("<EXT2>");
        volumePan = 0;
        // LEFT or INT2 alone pans left, and RIGHT or EXT2 alone pans right. Both or neither keep
        // the centre.
        if(leftPos >= 0 && rightPos < 0)
            volumePan = -1;
        if(rightPos >= 0 && leftPos < 0)
            volumePan = 1;

        return text;
    }

    /**
     * Positions 2 to 4 act on the display and dialogs on the UI thread. All others speak on a new
     * thread. Positions 5 to 9 request focus but say nothing.
     */
    void sayAnn(int position, View view) {
        if(position == 2 || position == 3 || position == 4) {
            if(position == 2) {
                LEDdisplay1Active = !LEDdisplay1Active;
                Log.d(TAG, "sayAnn calls sendLEDpermanentInfo");
                sendLEDpermanentInfo(false, false);
                buttonVolume.setText(LEDdisplay1Active ? "BUS FULL" : " ");
                buttonVolume.setTextOn(LEDdisplay1Active ? "BUS FULL" : " ");
                buttonVolume.setTextOff(LEDdisplay1Active ? "BUS FULL" : " ");
                ((Button) view).setBackgroundColor(LEDdisplay1Active ? Color.RED : Color.LTGRAY);
            }
            if(position == 3 || position == 4) {
                // A second press while a countdown or PR code is active clears it instead of
                // opening the dialog.
                if(position == 3 && LEDdisplay1Countdown > 0) {
                    LEDdisplay1Countdown = 0;
                    refreshVolumeButtonOnCountDown();
                } else if(position == 4 && LEDdisplayPRcode != null) {
                    LEDdisplayPRcode = null;
                    refreshVolumeButtonOnCountDown();
                } else {
                    buttonVolume.setTag(view);

                    final View view1 = LayoutInflater.from(getApplicationContext()).inflate(R.layout.iddialogview, null);
                    view1.findViewById(R.id.textViewKeypadOpen).setVisibility(View.VISIBLE);
                    editTextPaxLoad = ((EditText)view1.findViewById(R.id.editTextPaxLoad));
                    editTextPaxLoad.setRawInputType(35);
                    dialogE = (EditText) view1.findViewById(R.id.editTextPaxLoad);
                    ((TextView)view1.findViewById(R.id.textViewKeypadOpen)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            v.setVisibility(View.GONE);

                            DisplayMetrics metrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            Log.d(TAG, "countdowndialogview: metrics.widthPixels="+metrics.widthPixels);
                            infoDialog.getWindow().setLayout(metrics.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);

                            view1.findViewById(R.id.paxloadDialogCorrect).setVisibility(View.VISIBLE);
                            ((Button)view1.findViewById(R.id.paxloadDialogCorrect)).getBackground().setColorFilter(new LightingColorFilter(0x000000, 0xFFFF00));
                            ((Button)view1.findViewById(R.id.paxloadDialogCorrect)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String s = editTextPaxLoad.getText().toString();
                                    // Backspace removes the last character. A single character
                                    // leaves an empty field.
                                    if(s.length() > 1)
                                        s = s.substring(0, s.length() - 1);
                                    else
                                        s = "";
                                    editTextPaxLoad.setText(s);
                                    // The caret is moved after setText has been applied so it
                                    // lands at the end.
                                    editTextPaxLoad.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            editTextPaxLoad.setSelection(editTextPaxLoad.getText().toString().length());
                                        }
                                    });
                                }
                            });

                            view1.findViewById(R.id.keypad).setVisibility(View.VISIBLE);
                            for(int i=0; i<10; i++) {
                                Button b = new Button(getApplicationContext());
                                b.setText(""+i);
                                b.setTag(i);
                                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(metrics.widthPixels / 11, ViewGroup.LayoutParams.WRAP_CONTENT);
                                p.setMargins(1,0,1,0);
                                b.setLayoutParams(p);
                                b.setBackgroundColor(Color.BLUE);
                                b.setPadding(10,10,10,10);
                                b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                                b.setTypeface(Typeface.DEFAULT_BOLD);
                                b.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        int i = (int)v.getTag();

                                        editTextPaxLoad.setText(editTextPaxLoad.getText().toString() + i);
                                        editTextPaxLoad.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                editTextPaxLoad.setSelection(editTextPaxLoad.getText().toString().length());
                                            }
                                        });
                                    }
                                });
                                ((LinearLayout)view1.findViewById(R.id.keypad)).addView(b);
                            }
                        }
                    });

                    if(position == 4) {
                        ((TextView)view1.findViewById(R.id.textView4)).setText("Enter PR code");
                        dialogE.setText("");
                    }
                    else dialogE.setText("5");

                    // HIDES CURSOR
                    try {
                        // Sets the private cursor drawable field to 0 through reflection. If the
                        // field is absent, the cursor simply stays visible.
                        final Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                        mCursorDrawableRes.setAccessible(true);
                        mCursorDrawableRes.set(dialogE, 0);
                    } catch (Exception ignored) {

                    }
                    dialogS1 = (Button) view1.findViewById(R.id.paxloadDialogOk);
                    dialogS2 = (Button) view1.findViewById(R.id.paxloadDialogCancel);
                    dialogS1.getBackground().setColorFilter(new LightingColorFilter(0x000000, 0x00FF00));
                    dialogS2.getBackground().setColorFilter(new LightingColorFilter(0x000000, 0xFF0000));
                    dialogE.setRawInputType(35);

                    dialogS1.setOnClickListener(this);
                    dialogS2.setOnClickListener(this);
                    // The position is kept on the OK button, so this activity's onClick can tell a
                    // countdown entry from a PR-code entry. Both buttons report there.
                    dialogS1.setTag(position);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setView(view1);
                    infoDialog = builder.create();
                    infoDialog.setCancelable(true);
                    infoDialog.show();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }
        } else {
            // SAY VIA TTS
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Waits 1200 ms before taking audio focus and speaking.
                    try{ TimeUnit.MILLISECONDS.sleep(1200); }
                    catch (InterruptedException e){ e.printStackTrace(); }
                    String phraze = "Public address functional test";
                    audioManager.requestAudioFocus(main.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

                    // Recording ignores input while the announcement plays and is released at the
                    // end.
                    if(extAudioRecorder != null) extAudioRecorder.ignoreRecord = true;

                    if(position>=10) {
                        // Fetches rows up to position-9 in id order and keeps the last one.
                        // Position 12 gives limit 3, which is the third row. With fewer rows, the
                        // last existing row is used.
                        String q2 = "select * from specialAnn order by id limit "+(position - 10 + 1)+";";
                        Cursor c2 = db.rawQuery(q2, null);
                        c2.moveToLast();
                        String text = c2.getString(c2.getColumnIndex("ann"));
                        c2.close();
                        phraze = recognizeSpeakerTagsAndMuteREIandSetPanAndCutText(text, sendAmp);
                        if(prefs_default.getBoolean("beepAnn", true))
                            playName(-1, false);
                        sayIt(-1, phraze);
                        if(sendAmp && phraze.length() < text.length() ) {
                            muteREIchannel(0, 1);
                            try{Thread.sleep(reiDelay);}catch (Exception e){e.printStackTrace();}
                        }
                    } else {
                        if(position <= 1 && sendAmp) {
                            muteREIchannel(0, 1);
                            try{Thread.sleep(reiDelay);}catch (Exception e){e.printStackTrace();}
                        }
                        if(position == 0 || position == 1) {
                            if(position == 0) {
                                phraze = recognizeSpeakerTagsAndMuteREIandSetPanAndCutText("This stop. " + getStopAnnnameById(currStopid, true, 0), sendAmp);
                            } else if(position == 1) {
                                if (sendAmp) {
                                    // This is skipped only when int is on and ext is off, which is
                                    // the (0, 1) already set above.
                                    if (routeAnnExt || routeAnnInt == false) {
                                        muteREIchannel(routeAnnInt ? 0 : 1, routeAnnExt  ? 0 : 1);
                                        try{Thread.sleep(reiDelay);}catch (Exception e){e.printStackTrace();}
                                    }
                                }
                                // Tags in the route text do not switch channels here, because
                                // false is passed. Only the pan is taken from them.
                                phraze = recognizeSpeakerTagsAndMuteREIandSetPanAndCutText(routeAnnString, false);
                            }
                            if(prefs_default.getBoolean("beepAnn", true) && position != 2 && position != 3)
                                playName(-1, false);
                            sayIt(-1, phraze);
                            if(sendAmp) {
                                muteREIchannel(0, 1);
                                try{Thread.sleep(reiDelay);}catch (Exception e){e.printStackTrace();}
                            }
                        }
                        // Positions 0 and 1 end with both channels at 0. Positions 10 and above
                        // end at (0, 1).
                        if(position <= 1 && sendAmp) {
                            muteREIchannel(0, 0);
                            try{Thread.sleep(reiDelay);}catch (Exception e){e.printStackTrace();}
                        }
                    }
                    if(extAudioRecorder != null) extAudioRecorder.clearIgnoring();
                    audioManager.abandonAudioFocus(main.this);
                }
            }).start();
        }
    }

    void turnOffStoprequestOnDoorClosed() {
        // Only acts on a route stop (id above 0). It turns the request off once until
        // stoprequestDoorConsumed is cleared.
        if(currRouteStopid > 0) {
            if (!stoprequestDoorConsumed) {
                stoprequestDoorConsumed = true;
                turnStopRequestTVoff();
            }
        }
    }

	@Override
	public void onStart()
	{
		super.onStart();

		_clockbroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
            	// ACTION_TIME_TICK fires once a minute, so every clock label, the saved lastUptime
            	// and the countdown label are refreshed at minute granularity.
            	if(intent.getAction().compareTo(Intent.ACTION_TIME_TICK) != 0) return;
            	

		        updatetextViewClockA(false);
		              
		        checkOnTime(false);
				SharedPreferences.Editor ed = prefs.edit();
				ed.putLong("lastUptime", System.currentTimeMillis());
				ed.commit();    
				
				// update COUNT etc
				if(LEDdisplay1Countdown>0){
  					Log.d(TAG, "ACTION_TIME_TICK, countdown");
					refreshVolumeButtonOnCountDown();
				}
				
            }
        };
    	// ACTION_TIME_TICK reaches only receivers registered at runtime, so this registration is
    	// the only thing driving the once-a-minute updates.
    	registerReceiver(_clockbroadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));


    	receiverAirplane = new BroadcastReceiver() {
    	    @Override
    	    public void onReceive(Context context, Intent intent) {
    	    	  dotWeb.setEnabled(true);
    	    	  dotWeb.invalidate();
    	    }
    	};
    	IntentFilter intentFilter = new IntentFilter("android.intent.action.SERVICE_STATE");
    	registerReceiver(receiverAirplane,intentFilter);

    	receiverOnline = new BroadcastReceiver() {
    	    @Override
    	    public void onReceive(Context context, Intent intent) {
    	    	boolean online = intent.getBooleanExtra("isOnline", false);
     	    	// dotWS is disabled before the service is started, so further online broadcasts
     	    	// cannot start it again until receiverWS reports it enabled.
     	    	if(online && !dotWS.isChecked() && dotWS.isEnabled()
    	    		&& prefs_default.getBoolean("webSocket2", false)){
    	    		dotWS.setEnabled(false);
    	    		getApplicationContext().startService(new Intent(getApplicationContext(), sendService.class).putExtra("toggleWS",true).putExtra("on", true));
    	    	}
    	    	dotWeb.setChecked(	isOnline());
    	    	// The label turns red when isOnline() disagrees with the isOnline extra the
    	    	// service just sent, and stays white when they match.
    	    	dotWeb.setTextColor(dotWeb.isChecked()==online ? 0xffffffff : 0xffff0000);
    	    	dotWeb.setEnabled(true);    	    
    	    }
    	};
    	IntentFilter intentFilterO = new IntentFilter("PassioServiceIsOnline");
    	registerReceiver(receiverOnline,intentFilterO);

    	receiverWS = new BroadcastReceiver() {
    	    @Override
    	    public void onReceive(Context context, Intent intent) {
    	       boolean iso=intent.getBooleanExtra("isOnline", false);
    	       boolean ena=intent.getBooleanExtra("isEnabled", true);
    	    	
    	    	// Views are touched only when the connection or enabled state actually changes,
    	    	// and a line is logged only for connection changes when showDebugButton is on.
    	    	if(iso!=dotWS.isChecked() || ena!=dotWS.isEnabled()){
    	    		if((iso!=dotWS.isChecked() && prefs_default.getBoolean("showDebugButton", false))){
    	    			logTextView.append(","+_sdfWatchTimeFull.format(new Date())+" WS"+ (iso? "+":"-"));
    	    			Log.d(TAG,""+_sdfWatchTimeFull.format(new Date())+" WS"+ (iso? "+":"-"));
    	    			
    	    		}
    	    		dotWS.setChecked(iso);
    	    		dotWS.setEnabled(ena);

    	    	}
    	    }
    	};
    	IntentFilter intentFilterOWS = new IntentFilter("PassioServiceWS");
    	registerReceiver(receiverWS,intentFilterOWS);
	}	    	

	void sayAnnOnDoorOpened() {
		if(currRouteStopid>0 && !annDoorConsumed){
			// The flag is set before the worker thread starts, so repeated door events cannot
			// start a second announcement while annDoorConsumed stays true.
			annDoorConsumed=true;

			if (currRouteStopid>0){
				
			new Thread(new Runnable() {
				public void run() {
		        	String q1="select * from routeStops where id="+currRouteStopid;
		        	Cursor c1= db.rawQuery(q1, null);
					if(c1!=null && c1.getCount()>0 && c1.moveToFirst()){
						
						String doorOpenAnn =c1.getString(c1.getColumnIndex("doorOpenAnn"));
						String doorOpenAnn2 =c1.getString(c1.getColumnIndex("doorOpenAnn2"));
						String doorOpenAnn3 =c1.getString(c1.getColumnIndex("doorOpenAnn3"));
						int doorOpenAnnInt =c1.getInt(c1.getColumnIndex("doorOpenAnnInt"));
						int doorOpenAnnExt =c1.getInt(c1.getColumnIndex("doorOpenAnnExt"));
						
						// With lastTTSlang 0 and no second or third text, the first text is spoken
						// without a language tag; otherwise it is tagged <en>.
						if(!(lastTTSlang==0 && doorOpenAnn2.equals("") && doorOpenAnn3.equals(""))){
							if(!doorOpenAnn.equals(""))
								doorOpenAnn="<en>"+doorOpenAnn;
	
							// A second or third text is kept only if its configured language is
							// non-empty and in supportedLanguages; otherwise it is dropped from
							// the phrase.
							if(!doorOpenAnn2.equals("") 
									&& !prefs.getString("annLanguage2", "").equals("")
									&& supportedLanguages.contains(prefs.getString("annLanguage2", ""))	)
								doorOpenAnn2="<"+prefs.getString("annLanguage2", "")+">"+doorOpenAnn2;
							else
								doorOpenAnn2="";
							
							if(!doorOpenAnn3.equals("")
									&& !prefs.getString("annLanguage3", "").equals("")
									&& supportedLanguages.contains(prefs.getString("annLanguage3", ""))	
									)
								doorOpenAnn3="<"+prefs.getString("annLanguage3", "")+">"+doorOpenAnn3;
							else
								doorOpenAnn3="";
						}
						
						doorOpenAnn=doorOpenAnn+doorOpenAnn2+doorOpenAnn3;
						
						if(!doorOpenAnn.equals("")){

							// Recording is told to ignore input while the announcement plays and
							// is cleared once it ends.
							if(extAudioRecorder!=null)
								extAudioRecorder.ignoreRecord=true;
							
							// request focus
							audioManager.requestAudioFocus(main.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
							
		
							// send amp
							if(sendAmp){
								// The stored channel values are passed minus one, so a stored 0
								// becomes -1; the 500 ms pause lets the mute take effect before
								// speech starts.
								muteREIchannel(doorOpenAnnInt-1, doorOpenAnnExt-1);
								try {
									Thread.sleep(500);
								} catch (Exception e) {
									e.printStackTrace();
								} 	
							}
														
							// say
							String phraze = recognizeSpeakerTagsAndMuteREIandSetPanAndCutText(doorOpenAnn, false);

								sayIt(-1,phraze);
								
								// resume
								if(sendAmp){
									// Both channels are reset to 0 after speaking, then the thread
									// waits reiDelay ms (250 by default).
									muteREIchannel(0, 0);
									try {
										Thread.sleep(reiDelay);
									} catch (Exception e) {
										e.printStackTrace();
									}
	
								}
								
								if(extAudioRecorder!=null)
									extAudioRecorder.clearIgnoring();
								
								audioManager.abandonAudioFocus(main.this);
							}
					}
					c1.close();
				}	
			}).start();

			}
			
		}	
	}	

	void refreshVolumeButtonOnCountDown(){
		 runOnUiThread(new Runnable(){
		public void run(){	 
			
			String s = "";
			if(LEDdisplay1Countdown>0){
				// Integer division truncates, so 90 s left shows "COUNT 1m", and anything under 60
				// s clears the countdown and leaves the label empty.
				int m = (int) ((LEDdisplay1Countdown-System.currentTimeMillis())/60000);
				if(m>0)
					s = "COUNT "+m+"m";
				else if(LEDdisplay1Countdown>0){
					LEDdisplay1Countdown=0;
				}
				Log.d(TAG, "refreshVolumeButtonOnCountDown calls sendLEDpermanentInfo");
				// This runs on every refresh while a countdown is running, including the refresh
				// that clears it.
				sendLEDpermanentInfo(false, false);

			}	else if(LEDdisplayPRcode!=null)
				s = "PR code "+LEDdisplayPRcode;
			
			buttonVolume.setText(s);
			buttonVolume.setTextOn(s);
			buttonVolume.setTextOff(s);
			// The tag holds a Button that is shaded grey when the label is empty and red
			// otherwise.
			if(buttonVolume.getTag()!=null)		
		    	((Button)buttonVolume.getTag()).setBackgroundColor(s.equals("")? 0xffcccccc : 0xffff0000);
			
			Log.d(TAG, "refreshVolumeButtonOnCountDown, s="+s);
			
		}});
	}

	void updatetextViewClockA(final boolean noDelay){
		new Thread(new Runnable(){
		public void run(){
			// with a negative shift, wait until the shifted minute has actually turned
			if(timeshift<0 && !noDelay){
				try {
					Thread.sleep(500+Math.abs(timeshift)%60000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			runOnUiThread(new Runnable(){
			public void run(){
				if(dimmerFull.getVisibility()==View.VISIBLE){
					clockLableDim.setText(_sdfWatchTime.format(new Date(System.currentTimeMillis()+timeshift)));
					clockLableDim.invalidate();
				}
				if(OOS && newControllerDimCoverLL.getVisibility()==View.VISIBLE){
					((TextView)newControllerDimCoverLL.findViewById(R.id.newControllerClock))
						.setText(_sdfWatchTime.format(new Date(System.currentTimeMillis()+timeshift)));
					newControllerDimCoverLL.findViewById(R.id.newControllerClock).invalidate();
				}
				clockLablel.setText(_sdfWatchTimeWAM.format(new Date(System.currentTimeMillis()+timeshift)));
				clockLablel.invalidate();
				clockLablelAM.setText(_sdfWatchTimeAM.format(new Date(System.currentTimeMillis()+timeshift)));
				clockLablelAM.invalidate();
				if(nonInteractiveMode)
					((TextView)findViewById(R.id.nonInteractiveClock))
						.setText(_sdfWatchTime.format(new Date(System.currentTimeMillis()+timeshift)));
				if(newSystemScreenDimCoverLL!=null && newSystemScreenDimCoverLL.getVisibility()==View.VISIBLE){
					((TextView)newSystemScreenDimCoverLL.findViewById(R.id.minimapClock))
						.setText(_sdfWatchTimeMinimap.format(new Date(System.currentTimeMillis()+timeshift)));
					// highlight a clock shifted by more than 7 minutes
					if(Math.abs(timeshift)>420000)
						((TextView)findViewById(R.id.minimapClock)).setBackgroundColor(0xffff0000);
					else
						((TextView)findViewById(R.id.minimapClock)).setBackgroundColor(0);
					((TextView)newSystemScreenDimCoverLL.findViewById(R.id.minimapUptime))
						.setText(getRealUptime());
				}
			}});
		}}).start();
	}

	/**
	 * SystemClock.uptimeMillis stops during deep sleep, and seconds are dropped; 90061 s gives "1d
	 * 1h 1m".
	 */
	String getRealUptime(){
		long uptime = SystemClock.uptimeMillis()/1000;
		int d = (int) Math.floor(uptime/86400);
		uptime -= (long) (86400*d);
		int h = (int) Math.floor(uptime/3600);
		uptime = (uptime-h*3600)/60;
		return "Uptime: "+d+"d "+h+"h "+uptime+"m";
	}

	void toggleVisibilityForControllermodeViews(){
		boolean dark = prefs_default.getBoolean("schemeDark", false);
		// Opacity is reset only when the count buttons come back from being hidden by controller
		// mode: 0.5 in the dark scheme, 1.0 otherwise.
		if(!prefs_default.getBoolean("ledController", false) && buttonMinusOff.getVisibility()==View.INVISIBLE){
			setAlpha(buttonMinusOff, dark ? 0.5f : 1.0f);
			setAlpha(buttonMinusOn, dark ? 0.5f : 1.0f);
			setAlpha(buttonOn, dark ? 0.5f : 1.0f);
			setAlpha(buttonOff, dark ? 0.5f : 1.0f);
		}
		buttonMinusOff.setVisibility(prefs_default.getBoolean("ledController", false) ? View.INVISIBLE : View.VISIBLE);
		buttonMinusOn.setVisibility(prefs_default.getBoolean("ledController", false) ? View.INVISIBLE : View.VISIBLE);
		buttonOn.setVisibility(prefs_default.getBoolean("ledController", false) ? View.INVISIBLE : View.VISIBLE);
		buttonOff.setVisibility(prefs_default.getBoolean("ledController", false) ? View.INVISIBLE : View.VISIBLE);
		indicatorNewRL.setVisibility(prefs_default.getBoolean("ledController", false) ? View.INVISIBLE : View.VISIBLE);
		buttonIndicatorArrowIn.setVisibility(prefs_default.getBoolean("ledController", false) ? View.INVISIBLE : View.VISIBLE);
		buttonUpCoverLL.setVisibility(prefs_default.getBoolean("ledController", false) ? View.VISIBLE : View.GONE);
		buttonDownCoverLL.setVisibility(prefs_default.getBoolean("ledController", false) ? View.VISIBLE : View.GONE);
		findViewById(R.id.bridgeOn).setVisibility(
				!prefs_default.getBoolean("ledController", false) && !dark
				&& leftDotsLayout.getVisibility()==View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.bridgeOff).setVisibility(
				!prefs_default.getBoolean("ledController", false) && !dark
				&& leftDotsLayout.getVisibility()==View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
		textViewTotalOn.setVisibility(prefs_default.getBoolean("ledController", false) ? View.INVISIBLE :
				prefs_default.getBoolean("hideStopLevelCounts", false) ? View.GONE : View.VISIBLE);
		textViewTotalOff.setVisibility(prefs_default.getBoolean("ledController", false) ? View.INVISIBLE :
				!prefs_default.getBoolean("hidePaxloadAndOff", false)
				&& prefs_default.getBoolean("hideStopLevelCounts", false) ? View.GONE : View.VISIBLE);
		findViewById(R.id.buttonOnAPCLL).setVisibility(prefs_default.getBoolean("ledController", false) ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.buttonOffAPCLL).setVisibility(!prefs_default.getBoolean("ledController", false) ? View.VISIBLE : View.INVISIBLE);
		// The tag must already hold an Integer. The cover shows only in controller mode with
		// ledControllerPlaybutton on (default true) and a tag of 1.
		buttonCenterCoverLL.setVisibility(!prefs_default.getBoolean("ledController", false)
				|| !prefs_default.getBoolean("ledControllerPlaybutton", true)
				|| ((Integer)buttonCenterCoverLL.getTag()).intValue()!=1 ? View.GONE : View.VISIBLE);
	}

    void setColorScheme(){
        boolean scheme=prefs_default.getBoolean("schemeDark", false);
        boolean isMapVisible=leftDotsLayout.getVisibility()!=View.VISIBLE;
        if(scheme){
            ((RelativeLayout)findViewById(R.id.mainRL)).setBackgroundColor(omitLog?Color.YELLOW:Color.parseColor("#000000"));
            ((LinearLayout)findViewById(R.id.bottomTextLayout)).setBackgroundResource(R.drawable.login_info_rounded_dark);

            ((TextView)findViewById(R.id.buttonStopPrevHint)).setTextColor(Color.GRAY);
            ((TextView)findViewById(R.id.buttonStopPrevTime)).setTextColor(Color.GRAY);
            ((RelativeLayout)findViewById(R.id.buttonStopPrev)).setBackgroundResource(R.drawable.button_stop_prev_selector_dark);

            ((TextView)findViewById(R.id.buttonStopCurrentTitle)).setTextColor(Color.GRAY);
            ((RelativeLayout)findViewById(R.id.buttonStopCurrent)).setBackgroundResource(R.drawable.button_stop_current_selector_dark);

            ((TextView)findViewById(R.id.buttonStopNextHint)).setTextColor(Color.GRAY);
            ((TextView)findViewById(R.id.buttonStopNextTime)).setTextColor(Color.GRAY);
            ((RelativeLayout)findViewById(R.id.buttonStopNext)).setBackgroundResource(R.drawable.button_stop_next_selector_dark);

            ((TextView)findViewById(R.id.buttonStopNext2Hint)).setTextColor(Color.GRAY);
            ((TextView)findViewById(R.id.buttonStopNext2Time)).setTextColor(Color.GRAY);
            ((RelativeLayout)findViewById(R.id.buttonStopNext2)).setBackgroundResource(R.drawable.button_stop_next2_selector_dark);

            ((Button)findViewById(R.id.buttonIndicatorArrowIn)).setBackgroundResource(R.drawable.indicator_button_selector_dark);


            ((LinearLayout)findViewById(R.id.indicatorNewVerticalR)).setBackgroundColor(Color.parseColor("#000000"));
            currentDriverLabel.setTextColor(Color.parseColor("#949494"));
            currentRouteLabel.setBackgroundResource(R.drawable.route_bg_rounded_white);
            currentRouteLabel.setPadding(5,0,5,0);
        }
        else{
            ((RelativeLayout)findViewById(R.id.mainRL)).setBackgroundColor(omitLog?Color.YELLOW:Color.WHITE);
            ((LinearLayout)findViewById(R.id.bottomTextLayout)).setBackgroundResource(R.drawable.login_info_rounded);

            ((TextView)findViewById(R.id.buttonStopPrevHint)).setTextColor(Color.BLACK);
            ((TextView)findViewById(R.id.buttonStopPrevTime)).setTextColor(Color.BLACK);
            ((RelativeLayout)findViewById(R.id.buttonStopPrev)).setBackgroundResource(R.drawable.button_stop_prev_selector);

            ((TextView)findViewById(R.id.buttonStopCurrentTitle)).setTextColor(Color.BLACK);
            ((RelativeLayout)findViewById(R.id.buttonStopCurrent)).setBackgroundResource(R.drawable.button_stop_current_selector);

            ((TextView)findViewById(R.id.buttonStopNextHint)).setTextColor(Color.BLACK);
            ((TextView)findViewById(R.id.buttonStopNextTime)).setTextColor(Color.BLACK);
            ((RelativeLayout)findViewById(R.id.buttonStopNext)).setBackgroundResource(R.drawable.button_stop_next_selector);

            ((TextView)findViewById(R.id.buttonStopNext2Hint)).setTextColor(Color.BLACK);
            ((TextView)findViewById(R.id.buttonStopNext2Time)).setTextColor(Color.BLACK);
            ((RelativeLayout)findViewById(R.id.buttonStopNext2)).setBackgroundResource(R.drawable.button_stop_next2_selector);

            ((Button)findViewById(R.id.buttonIndicatorArrowIn)).setBackgroundResource(R.drawable.indicator_button_selector);


            ((LinearLayout)findViewById(R.id.indicatorNewVerticalR)).setBackgroundColor(Color.WHITE);
            currentDriverLabel.setTextColor(Color.BLACK);
            currentRouteLabel.setBackgroundResource(0);
        }


        setAlpha(buttonLogin, scheme?(isMapVisible?0.5f:0.25f):1);
        setAlpha(findViewById(R.id.upsideMenu), scheme?(isMapVisible?0.5f:0.25f):1);
        setAlpha(findViewById(R.id.clockLayout), scheme?(isMapVisible?0.5f:0.25f):1);
        setAlpha(findViewById(R.id.indicatorNewRL), scheme?(isMapVisible?0.5f:0.25f):1);

        findViewById(R.id.bridgeOn)
                .setVisibility(!scheme && leftDotsLayout.getVisibility() == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.bridgeOff)
                .setVisibility(!scheme && leftDotsLayout.getVisibility() == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);

        setAlpha(findViewById(R.id.buttonOn), scheme?(isMapVisible?0.5f:0.25f):1);
        setAlpha(findViewById(R.id.buttonOff), scheme?(isMapVisible?0.5f:0.25f):1);
        setAlpha(findViewById(R.id.buttonMinusOn), scheme?(isMapVisible?0.5f:0.25f):1);
        setAlpha(findViewById(R.id.buttonMinusOff), scheme?(isMapVisible?0.5f:0.25f):1);

        //all the same
        setAlpha(findViewById(R.id.camToggleButton), scheme?0.25f:1);
        setAlpha(findViewById(R.id.mapToggleButton), scheme?0.25f:1);
        setAlpha(findViewById(R.id.brightnessButton), scheme?0.25f:1);
        setAlpha(findViewById(R.id.doorsStatusTV), scheme?0.25f:1);
        setAlpha(findViewById(R.id.dotLL2), scheme?0.25f:1);
        setAlpha(findViewById(R.id.dotLL3), scheme?0.25f:1);
        setAlpha(findViewById(R.id.dotLL4), scheme?0.25f:1);
        setAlpha(findViewById(R.id.dotLL5), scheme?0.25f:1);

        if(newOosFlow){
            setAlpha(newControllerDimCoverLL.findViewById(R.id.buttonAlertRL2), scheme?0.25f:1);

            for(int i=0;i<newControllerOOSLL.getChildCount();i++){
                if(newControllerOOSLL.getChildAt(i).getClass().getSimpleName().equalsIgnoreCase("TextView")) {
                    ((TextView) newControllerOOSLL.getChildAt(i)).setTextColor(scheme ? Color.GRAY : Color.WHITE);
                }
            }

            for(int i=0;i<((RelativeLayout)newControllerDimCoverLL.findViewById(R.id.newControllerOOSmanageLL)).getChildCount();i++){
                String clasS=((RelativeLayout)newControllerDimCoverLL.findViewById(R.id.newControllerOOSmanageLL)).getChildAt(i).getClass().getSimpleName();
                if(clasS.equalsIgnoreCase("ToggleButton")||clasS.equalsIgnoreCase("ImageButton")||clasS.equalsIgnoreCase("TextView")) {
                    setAlpha(((RelativeLayout) newControllerDimCoverLL.findViewById(R.id.newControllerOOSmanageLL)).getChildAt(i), scheme ? 0.25f : 1);
                }
            }
        }
    }

    void showNonInteractiveDimmer(){
        findViewById(R.id.nonInteractiveDimmer).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.nonInteractiveClock)).setText(_sdfWatchTime.format(new Date(System.currentTimeMillis()+timeshift)));
        ((TextView)findViewById(R.id.nonInteractiveTV)).setText("Passio Transit. Count. "+(OOS?"Out of Service":"In Service"));
        if(prefs_default.getBoolean("nonInteractiveDebug", false) && Build.VERSION.SDK_INT>10) {findViewById(R.id.nonInteractiveDimmer).setAlpha(0.5f);}
    }

    void dispatch2stop(final int ii){
        if(allStops!=null && ii>=0 && ii<=allStops.size()-1) {
            int currentStopPosition=prefs.getInt("currentStopPosition", -1);
            int pos = allStops.get(ii).getExtras().getInt("position");
            final boolean mute=(buttonCenterCoverLL.getVisibility()==View.VISIBLE&&(Integer)buttonCenterCoverLL.getTag()==1);
            int trip=-1;
            try {
                trip = allStops.get(ii).getExtras().getInt("trip");
            } catch (Exception e) {e.printStackTrace();}
            Log.d(TAG, "dispatch2stop: trip=" + trip+", pos="+pos);
            if (pos<currentStopPosition) {
                prevPosition=pos;
                prevStopid=allStops.get(ii).getExtras().getInt("id");
                prevEtaLevel=trip;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        jumpToStop(-1,!mute,false);
                    }
                });
            }
            else {
                nextPosition=pos;
                nextStopid=allStops.get(ii).getExtras().getInt("id");
                nextEtaLevel=trip;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        jumpToStop(1,!mute,false);
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "main onResume, justForActivityResult999Call="+justForActivityResult999Call);
        super.onResume();
        resumeSince=System.currentTimeMillis();

        isPaused=false;

        if(brFirm==null) {
            brFirm=new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String toast=intent.getStringExtra("toast");
                    Log.d(TAG, "main: PassioServiceToast: got toast from sendService: "+toast);

                    if(toast!=null) {
                        if (toast.startsWith("Dispatch assigned")) {
                            if (toast.contains("route") && prefs.getInt("prompTcurrentRouteId", -1) > 0 && !isPaused) {
                                Log.d(TAG, "main: calls prompTforNewRoute2");
                                prompTforNewRoute();
                                toast=null;
                            }
                            else if ((toast.contains("timepoint") && prefs.getInt("prompTtimePointId", -1) > 0  || toast.contains("stop") && prefs.getInt("prompTrouteStopId", -1) > 0) && !isPaused) {

                                int prompTrouteStopId=prefs.getInt("prompTrouteStopId", -1);
                                int prompTtimePointId=prefs.getInt("prompTtimePointId", -1);

                                prefs.edit().putInt("prompTrouteStopId", -1).apply();
                                prefs.edit().putInt("prompTtimePointId", -1).apply();

                                int stopIndexInAllStops = -1;

                                // first stop matching the prompted time point and route stop (a negative id matches any)
                                int count=allStops!=null?allStops.size():0;
                                for(int i=0;i<count;i++){
                                    if((allStops.get(i).getExtras().getInt("timePointId")==prompTtimePointId||prompTtimePointId<0) && (allStops.get(i).getExtras().getInt("routeStopId")==prompTrouteStopId||prompTrouteStopId<0)){
                                        stopIndexInAllStops=i;
                                        break;
                                    }
                                }

                                Log.d(TAG, "PassioServiceToast: stopIndexInAllStops="+stopIndexInAllStops+", prompTtimePointId="+prompTtimePointId+", prompTrouteStopId="+prompTrouteStopId);

                                dispatch2stop(stopIndexInAllStops);
                            }
                            else if(toast.contains("driver")){
                                currentDriverLabel.setText(prefs.getString("currentDriverName", ""));
                                setNewControllerOOStextDrivername(currentDriverLabel.getText().toString());
                            }
                        }

                        if (toast != null) {
                            mytoast(toast);
                        }

                    }

                }
            };
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(brFirm, new IntentFilter("PassioServiceToast"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(brFirm, new IntentFilter("PassioServiceToast"));
            }
        }


        // skip the UI refresh when resumed right after an activity result
        if(System.currentTimeMillis()-justForActivityResult999Call<1000){
            Log.w(TAG, "onResume: no UI updating! cuz (System.currentTimeMillis()-justForActivityResult999Call)="+(System.currentTimeMillis()-justForActivityResult999Call)+" ms");
        }
        else {
            onResumeUpdateUI();
        }
        Log.d(TAG, "main onResume finished");
    }

    public void onResumeUpdateUI() {
        prefs = getApplicationContext().getSharedPreferences("Passio", Context.MODE_PRIVATE);
        prefs_default = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (prefs.getString("token", "").equals("")) {
            postDeviceStatLog("main, onResume: no token calls Login");
            Log.e(TAG, "main immediately finished and run login cuz no token");
            Intent intentP = new Intent(getApplicationContext(), login.class);
            startActivity(intentP);
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            finish();
            return;
        }
        newOosFlow = prefs_default.getBoolean("newOosFlow", true);
        nonInteractiveMode = prefs_default.getBoolean("nonInteractiveMode", false);
        GoInServiceAt1stop = prefs_default.getBoolean("autoInService", false);

        OOS = prefs.getBoolean("outOfService", false);
        omitLog = prefs_default.getBoolean("omitLog", false);
        findViewById(R.id.trainingTextView).setVisibility(omitLog ? View.VISIBLE : View.INVISIBLE);
        Log.d(TAG, "main onResumeUpdateUI: got OOS:=" + OOS + ", nonInteractiveMode=" + nonInteractiveMode + ", GoInServiceAt1stop=" + GoInServiceAt1stop);
        if (nonInteractiveMode)
            showNonInteractiveDimmer();
        if (!connect2db()) {
            Log.d(TAG, "main onResumeUpdateUI immediately returns cuz !connect2db()!");
            mytoast("DB ERROR, restart please");
            finish();
            return;
        }
        findViewById(R.id.trainingModeTV).setVisibility(omitLog ? View.VISIBLE : View.GONE);
        setColorScheme();
        timeshift = prefs_default.getBoolean("currentTimeAlert", true) ? prefs.getLong("timeshift", 0) : 0;
        if (newSystemScreenDimCoverLL != null && newSystemScreenDimCoverLL.getVisibility() == View.VISIBLE)
            toggleNewSystemScreenDimCoverLL(!nonInteractiveMode);
        updatetextViewClockA(true);

        showMap = prefs_default.getBoolean("showMap", false);
        mapToggleButton.setVisibility(showMap || prefs_default.getBoolean("showBrilabexMap", false) ? View.VISIBLE : View.GONE);
        camToggleButton.setVisibility(prefs_default.getBoolean("showCamera", false) ? View.VISIBLE : View.GONE);
        initBrilabexIfActivated();
        waitForTimepoint = prefs_default.getBoolean("waitForTimepoint", false);
        allowResetApcOnStopLeft = prefs_default.getBoolean("allowResetApcOnStopLeft", false) &&
                (prefs_default.getBoolean("apc", false) ||
                        prefs_default.getBoolean("apcRs485", false));

        try {
            if (brFromKiosk != null)
                unregisterReceiver(brFromKiosk);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            brFromKiosk = null;
        }

        logAmplitude = prefs_default.getBoolean("logAmplitude", false);
        sendAmp = prefs_default.getBoolean("sendAmp", false);
        if (prefs_default.getBoolean("kioskMode", false)
                && brFromKiosk == null) {
            brFromKiosk = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    String key = intent.getStringExtra("key"),
                            b = intent.getStringExtra("barcode");
                    if (key == null || key.equals("")) {
                        if (b != null && !b.equals("")) {
                            new Thread(new Runnable() {
                                public void run() {
                                    checkBarcode(b, -1);
                                }
                            }).start();
                        }
                    } else {
                        recalcPaxLoad(1, 0, key);
                        postPassLog(currStopid, "", 1, -1, "", "1", key, "");
                        redrawIndicator();
                        saveCountsForResume();
                    }
                }
            };
            IntentFilter intentFilterfK = new IntentFilter("PassioServiceFromKiosk");
            registerReceiver(brFromKiosk, intentFilterfK);
        }

        try {
            locationInterval = Integer.parseInt(prefs_default.getString("locationInterval", "20"));
        } catch (Exception e) {
            locationInterval = 20;
        }
        minLocationAccuracy = prefs.getInt("minLocationAccuracy", 0);
        minTravelDistance = prefs.getInt("minTravelDistance", 0);

        busBunching = prefs_default.getBoolean("busBunching", false);
        busBunchingView.setVisibility(busBunching ? View.VISIBLE : View.GONE);
        if (busBunching) {
            startService(new Intent(getApplicationContext(),
                    sendService.class).putExtra("setBusBunching", true)
                    .putExtra("busBunching", busBunching));
            animateDonut(0f, 2000, "wait...");
        }

        initPassioServiceAllBuses();
        toggleButtonAlert(prefs_default.getBoolean("showAlert", true));
        flashNewMessagesIndicator(false);
        boolean enabledState = (leftDotsLayout.getVisibility() == View.VISIBLE) ? true : false;
        if (prefs_default.getBoolean("ledController", false)) {
            textViewOncoverUp.setTypeface(Typeface.createFromAsset(getAssets(), "erbos_draco_1st_open_nbp.ttf"));
            if (buttonGroup.getVisibility() == View.VISIBLE) {
                setAlpha(buttonGroup, 0f);
                buttonGroup.setTag(true);
            }
            if (buttonTypes.getVisibility() == View.VISIBLE)
                setAlpha(buttonTypes, 0f);
            setAlpha(buttonStops, enabledState ? 1f : 0.5f);
            if (buttonPickmeups.getVisibility() == View.GONE) {
                findViewById(R.id.faveLayout1).setVisibility(View.VISIBLE);
                findViewById(R.id.faveLayout2).setVisibility(View.VISIBLE);
            }
        } else {
            if (buttonGroup.getVisibility() == View.VISIBLE && buttonGroup.getTag() != null) {
                setAlpha(buttonGroup, enabledState ? 1f : 0.5f);
                buttonGroup.setTag(null);
            }
            setAlpha(buttonTypes, enabledState ? 1f : 0.5f);
            if (buttonStops.getVisibility() == View.VISIBLE)
                setAlpha(buttonStops, 0f);
        }
        Log.d(TAG, "onResume, buttonGroup visible?"
                + (prefs_default.getBoolean("showGroup", true) && !prefs_default.getBoolean("ledController", false)));
        buttonGroup.setVisibility(prefs_default.getBoolean("showGroup", true) && !prefs_default.getBoolean("ledController", false) ? View.VISIBLE : View.GONE);
        Log.d(TAG, "onResume, buttonGroup is visible?" + (buttonGroup.getVisibility() == View.VISIBLE));
        buttonTypes.setEnabled(prefs_default.getBoolean("showTypes", true) && !prefs_default.getBoolean("ledController", false));
        buttonTypes.setVisibility(prefs_default.getBoolean("ledController", false) ? View.GONE : View.VISIBLE);
        buttonStops.setEnabled(prefs_default.getBoolean("ledController", false));
        buttonStops.setVisibility(prefs_default.getBoolean("ledController", false) ? View.VISIBLE : View.GONE);
        toggleVisibilityForControllermodeViews();

        buttonMapRoute.setChecked(prefs_default.getBoolean("mapCalcRoute", true));
        dotGPS.setClickable(prefs_default.getBoolean("allowClickDot", false));
        dotWeb.setChecked(isOnline());
        dotWeb.setClickable(prefs_default.getBoolean("allowClickDot", false));
        dotWS.setVisibility(prefs_default.getBoolean("webSocket2", false) ? View.VISIBLE : View.GONE);
        dotWS.setClickable(prefs_default.getBoolean("allowClickDot", false));
        dotLED.setVisibility(prefs_default.getBoolean("sendLed", false) ? View.VISIBLE : View.GONE);
        dotLED.setClickable(prefs_default.getBoolean("allowClickDot", false));
        dotSPK.setVisibility(prefs_default.getBoolean("sendAmp", false) ? View.VISIBLE : View.GONE);
        dotSPK.setClickable(prefs_default.getBoolean("allowClickDot", false));
        dotAPC1.setVisibility((prefs_default.getBoolean("apc", false)
                || prefs_default.getBoolean("apcRs485", false)) ? View.VISIBLE : View.GONE);
        dotAPC1.setClickable(prefs_default.getBoolean("allowClickDot", false));
        dotAPC2.setVisibility(((prefs_default.getBoolean("apc", false) ||
                prefs_default.getBoolean("apcRs485", false)) &&
                !prefs_default.getString("apcValue", "1").equals("1")) ? View.VISIBLE : View.GONE);
        dotAPC2.setClickable(prefs_default.getBoolean("allowClickDot", false));
        // resize the second APC dot once the first one has been laid out
        dotAPC2.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (prefs_default.getString("apcValue", "1").equals("1") ||
                        prefs_default.getString("apcValue", "1").equals("2")) {
                    dotAPC2.setText("APC2");
                    LinearLayout.LayoutParams p = new LinearLayout
                            .LayoutParams(dotAPC1.getWidth(), dotAPC1.getHeight());
                    p.setMargins(2, 2, 2, 2);
                    dotAPC2.setLayoutParams(p);
                } else {
                    dotAPC2.setText("2");
                    LinearLayout.LayoutParams p = new LinearLayout
                            .LayoutParams(dotAPC1.getWidth() / 2, dotAPC1.getHeight());
                    p.setMargins(2, 2, 2, 2);
                    dotAPC2.setLayoutParams(p);
                }
                dotAPC2.setTextOn(dotAPC2.getText());
                dotAPC2.setTextOff(dotAPC2.getText());
            }
        }, 500);
        dotAPC3.setVisibility(((prefs_default.getBoolean("apc", false) ||
                prefs_default.getBoolean("apcRs485", false)) &&
                !prefs_default.getString("apcValue", "1").equals("1") &&
                !prefs_default.getString("apcValue", "1").equals("2")) ? View.VISIBLE : View.GONE);
        dotAPC3.setClickable(prefs_default.getBoolean("allowClickDot", false));
        ((LinearLayout) tvAPCon.getParent()).setVisibility(dotAPC1.getVisibility() == View.VISIBLE &&
                !prefs_default.getBoolean("hideApcCounts", false) ? View.VISIBLE : View.GONE);
        ((LinearLayout) tvAPCoff.getParent()).setVisibility(dotAPC1.getVisibility() == View.VISIBLE &&
                !prefs_default.getBoolean("hideApcCounts", false) ? View.VISIBLE : View.GONE);

        initPassioServiceAPC();
        cameraCalled = false;
        initDoorsGPIO();
        if (prefs.getInt("currentDriverId", -1) <= 0 && !nonInteractiveMode) {
            postDeviceStatLog("main, null driver!");
            if (!newOosFlow) {
                mytoast("Current driver missing, please select again");
                startActivity(new Intent(getApplicationContext(), assignment.class));
                finish();
                return;
            } else {
                toggleNewControllerDimCoverLL(OOS);
            }
        }
        if (prefs.getInt("currentVehicleId", -1) <= 0 && !nonInteractiveMode) {
            postDeviceStatLog("main, null bus!");
            mytoast("Current bus missing, please select again");
            startActivity(new Intent(getApplicationContext(), assignment.class));
            finish();
            return;
        }

        totalCap = getCapacityByBus(prefs.getInt("currentVehicleId", -1));
        ((Button) findViewById(R.id.debugButton1)).setVisibility(prefs_default.getBoolean("showDebugButton", false) ? View.VISIBLE : View.GONE);
        ((Button) findViewById(R.id.debugButton2)).setVisibility(prefs_default.getBoolean("showDebugButton", false) ? View.VISIBLE : View.GONE);
        if (wait4fisrtCount && !prefs_default.getBoolean("autoStopWait", true))
            wait4fisrtCount = false;
        if (prefs_default.getBoolean("hidePaxloadAndOff", false)) {
            buttonOff.setTextColor(0xA5B1BC);
            buttonOff.setEnabled(false);
            buttonMinusOff.setEnabled(false);
            textViewTotalOff.setVisibility(View.GONE);
            indicatorNewRL.setVisibility(View.GONE);
            buttonIndicatorArrowIn.setVisibility(View.GONE);
        } else {
            buttonOff.setTextColor(Color.parseColor("#88000000"));
            buttonOff.setEnabled(true);
            buttonMinusOff.setEnabled(true);
            buttonIndicatorArrowIn.setClickable(prefs_default.getBoolean("showPaxload", false));
            indicatorNewRL.setClickable(prefs_default.getBoolean("showPaxload", false));
            if (prefs_default.getBoolean("ledController", false)) {
                indicatorNewRL.setVisibility(View.GONE);
                buttonIndicatorArrowIn.setVisibility(View.GONE);
            } else {
                indicatorNewRL.setVisibility(leftDotsLayout.getVisibility());
                buttonIndicatorArrowIn.setVisibility(leftDotsLayout.getVisibility());
            }
        }
        currentTrip = prefs.getInt("currentTrip", 0);
        mHandler.removeMessages(1);
        String dimScreenTimeout = prefs_default.getString("dimScreenTimeout", "");
        if (!dimScreenTimeout.equals("")) {
            try {
                dST = Integer.parseInt(dimScreenTimeout);
            } catch (NumberFormatException e) {
                dST = 0;
                Log.e(TAG, "startWait4dim: wrong dim timeout value " + e);
            }
            startWait4dim();
        }

        Intent intent1 = new Intent("PassioServiceAllowAirplaneMode");
        intent1.putExtra("allowAirplaneMode", true);
        sendBroadcast(intent1);
        sendLed = prefs_default.getBoolean("sendLed", false);
        if (sendLed) {
            sendToTransign = prefs_default.getBoolean("sendLedRs485transign", true)
                    || prefs_default.getBoolean("sendLedRs232transign", false);
            sendToLuminator = prefs_default.getBoolean("sendLedRs485luminator", false)
                    || prefs_default.getBoolean("sendLedRs232luminator", false);
            if (sendToTransign || sendToLuminator)
                setTypeVolumePopups();
        }
        if (sendLed && prefs_default.getBoolean("ledPanic", false)) {
            ((TextView) findViewById(R.id.panicTV)).setTextSize(25 / density);
            ((TextView) findViewById(R.id.panicTV)).setTypeface(font);
        } else
            ((TextView) findViewById(R.id.panicTV)).setVisibility(View.GONE);

        if (sendLed && prefs_default.getBoolean("ledStopRequest", false)) {
            ((TextView) findViewById(R.id.stopRequestTV)).setTypeface(
                    Typeface.createFromAsset(getAssets(), "erbos_draco_1st_open_nbp.ttf"));
        }

        if (prefs_default.getBoolean("nixplayTestEnabled", false))
            doNixplay();

        String beepp = prefs_default.getString("beepName", "Download sounds");
        if (beepp != null && !beepp.equals("") && !beepp.equals("null") && !beepp.toString().equals("default") &&
                !beepp.toString().equals("Download sounds")) {
            beepSoundId1 = soundPool.load(Environment.getExternalStorageDirectory() + "/passio_addons/" + beepp, 1);
        }
        if (beepSoundId1 <= 0)
            beepSoundId1 = soundPool.load(getApplicationContext(), getResources().getIdentifier("beep1", "raw", getPackageName()), 1);
        setupStopRequestBeeps();
        if (mileageReportSent == null && prefs_default.getBoolean("mileageReport", false))
            mileageReportSent = false;

        new Thread(new Runnable() {
            public void run() {
                onResumeRestInThread();
            }
        }).start();
        Log.d(TAG, "main onResumeUpdateUI finished");
        Log.d(TAG, "onResume, buttonGroup is visible?" + (buttonGroup.getVisibility() == View.VISIBLE));
    }

    void setupStopRequestBeeps() {
        beepSoundIdStopRequest = -1;
        String beepp = prefs_default.getString("beepNameStopRequest", "Download sounds");
        if (beepp != null && !beepp.equals("") && !beepp.equals("null") && !beepp.toString().equals("disabled") &&
                !beepp.toString().equals("Download sounds")) {
            beepSoundIdStopRequest = soundPool.load(Environment.getExternalStorageDirectory() + "/passio_addons/" + beepp, 1);
        }
        beepSoundIdStopRequest2 = -1;
        beepp = prefs_default.getString("beepNameStopRequest2", "Download sounds");
        if (beepp != null && !beepp.equals("") && !beepp.equals("null") && !beepp.toString().equals("disabled") &&
                !beepp.toString().equals("Download sounds")) {
            beepSoundIdStopRequest2 = soundPool.load(Environment.getExternalStorageDirectory() + "/passio_addons/" + beepp, 1);
        }
    }

    void onResumeRestInThread() {
        getAll___RoutePrefs(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    if (!OOS){
                        jumpToStop(0,false,false);
                    }

                    if (prefs.getInt("prompTcurrentRouteId", -1) > 0 && !isPaused) {
                        Log.d(TAG, "main: calls prompTforNewRoute3");
                        prompTforNewRoute();
                    } else if (prefs.getString("promptAssignedPickmeupJson", null) != null){
                        prompTforNewRoute();
                    }
                    if (prefs.getInt("assignedPickmeup", 0) > 0) {
                        getAllPickmeupRequests(false);
                    }
                    initPassioServiceDoneBR();

                    //send the permanent info to the LED sign
                    if (sendLed) {
                        sendLEDpermanentInfo(false, false);
                    }

                    //forced location interval: re-schedule the location message
                    if (prefs_default.getBoolean("forceLocationInterval1", false) == true) {
                        mHandler.removeMessages(6);
                        mHandler.sendMessageDelayed(Message.obtain(mHandler, 6, ""), locationInterval * 1000);
                    }

                    volume = 1;

                    try {
                        float volume_ = Integer.parseInt((prefs_default.getString("volumeLowScale", "0")))/100f;
                        if (volume_>0) volume = volume_;
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "error parsing volume, "+e.toString());
                    }
                    volumeInt = volume; volumeExt = volume;
                    try {
                        float volume_ = Integer.parseInt((prefs_default.getString("volumeLowScaleInt", "0")))/100f;
                        if (volume_ > 0) volumeInt = volume_;
                        volume_ = Integer.parseInt((prefs_default.getString("volumeLowScaleExt", "0")))/100f;
                        if (volume_ > 0) volumeExt = volume_;
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "error parsing volume ext, "+e.toString());
                    }
                    volume *= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    volumeExt *= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    volumeInt *= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (volume * volumeKoeff), 0);

                    audioManager.setMicrophoneMute(true);
                    if (prefs_default.getBoolean("micNoiseLevel", false) == true) {
                        Log.d(TAG, "micNoiseLevel ON");
                        volMicLowestDb = prefs_default.getFloat("volMicLowestDb", (float) 30.0);
                        volMicLowestKoeff = prefs_default.getFloat("volMicLowestKoeff", (float) .8);
                        volMicHighestDb = prefs_default.getFloat("volMicHighestDb", (float) 70.0);
                        volMicHighestKoeff = prefs_default.getFloat("volMicHighestKoeff", (float) 1.2);

                        startRec();
                    }


                    if (fromBoot && OOS) {
                        Log.d(TAG, "main onResumeRestInThread: fromBoot!! will call postPassLog(paxload:0) and inform server about OOS");
                        postPassLog(0);
                        getApplicationContext().startService((new Intent(main.this, sendService.class)).putExtra("fast", true));
                        checkOutOfService_13_14(OOS);
                    }

                    if (newOosFlow) {
                        boolean alikeOOS = newOOSflowIsBadDriverAndRouteOnClose(false);
                        if (OOS || alikeOOS) {
                            if (newControllerDimCoverLL.getVisibility() != View.VISIBLE) {
                                toggleNewControllerDimCoverLL(true);
                            }
                        } else {
                            if (newControllerDimCoverLL.getVisibility() == View.VISIBLE) {
                                toggleNewControllerDimCoverLL(false);
                            }
                        }
                    }
                    if (OOS && !newOosFlow && !isPaused && !nonInteractiveMode) {
                        postDeviceStatLog("main, onResume: OutOfService calls Assignment");
                        Log.d(TAG, "main, onResume: OutOfService calls Assignment. nonInteractiveMode=" + nonInteractiveMode);
                        Intent intentP = new Intent(getApplicationContext(), assignment.class);
                        intentP.putExtra("OOS", true);
                        startActivityForResult(intentP, 1);
                    }

                    if (fromBoot) {
                        if (prefs_default.getBoolean("kioskMode", false) == true) {
                            fromBoot = false;
                            Intent intentP = new Intent(getApplicationContext(), kiosk.class);
                            startActivityForResult(intentP, 999);
                        }
                    }

                    if (sendLed) {
                        dotLED.setChecked(prefs_default.getBoolean("ledNoPing", false) || sendToLuminator);
                        dotLED.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ledPing();
                            }
                        }, 1000);
                        if (brFromLED == null) {
                            brFromLED = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    String s = intent.getStringExtra("msg");

                                    if (!s.equals("") && s.length() > 3) {
                                        if (prefs_default.getBoolean("ledController", false) == true) {
                                            textViewOncoverUp.setText(s.substring(3).replace(" ", "\u00A0"));
                                        }
                                        if (prefs_default.getBoolean("logLed", false) == true)
                                            postLedOrAPCLog(s);
                                        if (s.equals("LED ERROR")) {
                                            dotLED.setChecked(false);
                                            dotLED.setTag("COM was not opened");
                                        }
                                    }
                                }
                            };
                            IntentFilter intentFilterfLED = new IntentFilter("PassioServiceFromLED");
                            registerReceiver(brFromLED, intentFilterfLED);
                        }
                    }

                    //doorTrigger
                    try {
                        String doorTriggerS = prefs_default.getString("doorTrigger", "GPS");
                        if (doorTriggerS.equals("GPS")) {
                            doorTrigger = 0;
                        } else if (doorTriggerS.equals("APC")) {
                            doorTrigger = 1;
                        } else if (doorTriggerS.equals("GPIO")) {
                            doorTrigger = 2;
                        } else {
                            doorTrigger = -1;
                        }
                    } catch (Exception e) {
                        doorTrigger = 0;
                    }

                    if (prefs.getBoolean("showCaseState", false) == true) {

                        if (prefs.getInt("showCaseState" + this.getClass().getName().replace("$", ".").split("\\.")[3], -1) >=0 ) {
                            toggleShowCase(prefs.getInt("showCaseState"+ this.getClass().getName().replace("$", ".").split("\\.")[3], -1)-1);
                        } else {
                            toggleShowCase(-1);
                        }

                    }

                    if (Build.VERSION.SDK_INT >= 11 && new DeviceSpec().GetNavigationBarHeight(getApplicationContext()) > 0) {
                        getWindow().getDecorView()
                                .setOnSystemUiVisibilityChangeListener(new
                                                                               View.OnSystemUiVisibilityChangeListener() {
                                                                                   @Override
                                                                                   public void onSystemUiVisibilityChange(int visibility) {
                                                                                      onSystemUiVisibilityChangeProc(visibility);
                                                                                   }
                                                                               }
                                );
                        onSystemUiVisibilityChangeProc(0);
                    }

                    //block pulling down the notification bar
                    if (Build.VERSION.SDK_INT >= 21 && prefs_default.getBoolean("disableHome", true)==true) {
                        int r = disablePullNotificationTouch(getApplicationContext());
                        if (r>0) upsideMenu.setPadding(0,r/2,0,0);
                    }

                    isPaused = false;
                }
        });
    }

    void initPassioServiceAllBuses() {
        if ((busBunching || prefs_default.getBoolean("showAllBuses", false)) && brAllBuses == null) {
            brAllBuses = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String s = intent.getStringExtra("s");

                    if (intent.getBooleanExtra("busBunching", false)) {
                        Log.d(TAG, "busBunching br: s=" + s);
                        JSONObject json = null;
                        String res = "no data";

                        try {
                            json = new JSONObject(s);
                            res = json.getString("res");
                        } catch (Exception e) {
                            Log.e(TAG, "busBunching: " + e.toString());
                            animateDonut(0, 2000, e != null ? e.toString().contains("Exception") ? "???" : e.toString().substring(0, 20) : "NA");
                        }

                        if (json != null) {
                            try {
                                float f = Float.parseFloat(res);
                                animateDonut(-f, 2000, "");
                            } catch (Exception e) {
                                Log.e(TAG, "busBunching: " + res);
                                animateDonut(0, 2000, res);
                            }
                        }
                    } else {
                        if (mMapController != null && mMapView != null && mMapView.getVisibility() == View.VISIBLE && busMarker != null) {
                            if (allBuses != null) mMapView.getOverlays().remove(allBuses);
                            allBuses = new FolderOverlay(main.this);
                            mMapView.getOverlays().add(allBuses);
                            try {
                                JSONObject jsonAll = new JSONObject(s);
                                JSONArray index = jsonAll.getJSONArray("index");
                                if (index.length() > 0) {
                                    JSONObject devices = jsonAll.getJSONObject("devices");
                                    for (int i = 0; i < index.length(); i++) {
                                        JSONArray device = devices.getJSONArray(index.getString(i));
                                        for (int j = 0; j < device.length(); j++) {
                                            Marker nodeMarker = new Marker(mMapView);
                                            double lat = -1, lng = -1;
                                            try {
                                                lat = device.getJSONObject(j).getDouble("correctedLatitude");
                                                lng = device.getJSONObject(j).getDouble("correctedLongitude");
                                            }catch (JSONException e){}
                                            if (lat==-1 || lng==-1) {
                                                try {
                                                    lat = device.getJSONObject(j).getDouble("latitude");
                                                    lng = device.getJSONObject(j).getDouble("longitude");
                                                }catch (JSONException e){}
                                            }
                                            if (lat != -1 && lng != -1) {
                                                nodeMarker.setPosition(new GeoPoint(lat, lng));
                                                nodeMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                                                float course = 0;
                                                try {
                                                    course = (float)device.getJSONObject(j).getDouble("calculatedCourse");
                                                }catch (JSONException e){}
                                                int pxL = 0, tC = 0;
                                                try {
                                                    pxL = device.getJSONObject(j).getInt("paxLoad");
                                                    tC = device.getJSONObject(j).getInt("totalCap");
                                                }catch (JSONException e){}
                                                nodeMarker.setIcon(rotateColorBusMarkerFromPassioGo(false, (currentRouteBlockId == device.getJSONObject(j).getInt("routeBlockId")) ? (routeColor > 0 ? routeColor:Color.parseColor(device.getJSONObject(j).getString("color")) ) : Color.parseColor(device.getJSONObject(j).getString("color")), course,  tC>0 ? (float)pxL/tC: 0 ));

                                                allBuses.add(nodeMarker);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e1) {
                                Log.e(TAG, "showAllBuses, json err " + e1.toString());
                            }
                            mMapView.invalidate();
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter("PassioServiceAllBuses");
            registerReceiver(brAllBuses, intentFilter);
        }
    }

    // Registers the APC (passenger counter) receiver when an APC is enabled, unregisters it otherwise
    void initPassioServiceAPC() {
        // Registers only when a counter pref is on and no receiver exists yet; the null check
        // stops a second registration on repeat calls.
        if ((prefs_default.getBoolean("apc", false) || prefs_default.getBoolean("apcRs485", false)) && brAPC == null) {
            brAPC = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // Broadcasts that arrive while paused are dropped entirely, so no counts, dot
                    // updates or resets happen then.
                    if (!isPaused) {
                        String msg = intent.getStringExtra("msg");
                        if (msg != null && !msg.equalsIgnoreCase(""))
                            mytoast(msg);

                        // A stop-left event clears need2resetAPC, so the reset at the end of this
                        // handler is skipped for it.
                        if (intent.getBooleanExtra("apcStopLeft", false)) {
                            blinkDotAPC(true);
                            need2resetAPC = false;
                        } else {
                            int door = intent.getIntExtra("door", -1);
                            // A door of -1 applies the online state to all three dots.
                            if (door == 1 || door == -1) {
                                dotAPC1.setChecked(intent.getBooleanExtra("isOnline", false));
                                dotAPC1.invalidate();

                            }
                            if (door == 2 || door == -1) {
                                dotAPC2.setChecked(intent.getBooleanExtra("isOnline", false));
                                dotAPC2.invalidate();

                            }
                            // Every door number above 2 shares the third dot and the third
                            // counter.
                            if (door > 2 || door == -1) {
                                dotAPC3.setChecked(intent.getBooleanExtra("isOnline", false));
                                dotAPC3.invalidate();
                            }

                            // Counting needs a door above zero, in-service state, a known stop, a
                            // driver id above zero and no isLost flag.
                            if (door > 0 && !OOS && currStopid > 0 && prefs.getInt("currentDriverId", -1) > 0 && !intent.getBooleanExtra("isLost", false)) {
                                int thisdoorState = intent.getIntExtra("doorState", -1);
                                // With apcValue "1", every door is remapped to door 1, so all
                                // counts land in the first counter.
                                if (prefs_default.getString("apcValue", "1").equals("1"))
                                    door = 1; // fake door one

                                // A doorState of -1, the default, marks a count message; zero or
                                // more marks a door state message.
                                if (thisdoorState >= 0) {//msg doorstate
                                    if (door == 1) {
                                        if (thisdoorState != 0)
                                            dotAPC1.setBackgroundResource(R.drawable.dot_blue_selector_flat);
                                        else
                                            dotAPC1.setBackgroundResource(R.drawable.dot_selector_flat);
                                    } else if (door == 2) {
                                        if (thisdoorState != 0)
                                            dotAPC2.setBackgroundResource(R.drawable.dot_blue_selector_flat);
                                        else
                                            dotAPC2.setBackgroundResource(R.drawable.dot_selector_flat);
                                    } else {
                                        if (thisdoorState != 0)
                                            dotAPC3.setBackgroundResource(R.drawable.dot_blue_selector_flat);
                                        else
                                            dotAPC3.setBackgroundResource(R.drawable.dot_selector_flat);
                                    }

                                    // When doorTrigger is 1, a nonzero state sets doorState to 1
                                    // and a zero state sets it back to 0. Each action is skipped
                                    // once its consumed flag is set.
                                    if (doorTrigger == 1) { // trigger door activities on door state messages
                                        if (thisdoorState != 0) {
                                            doorState = 1;
                                            if (!stoprequestDoorConsumed) turnOffStoprequestOnDoorClosed();
                                        } else {
                                            doorState = 0;
                                            if (!annDoorConsumed) sayAnnOnDoorOpened();
                                        }
                                    }
                                } else {
                                    // Drops exactly one count message, then clears the flag. The
                                    // early return also skips the reset at the end.
                                    if (ignoreFirstAPC) {
                                        ignoreFirstAPC = false;
                                        return;
                                    }

                                    // An offline report with logme set is logged as an incident
                                    // instead of counted, e.g. door 2 gives "apcFail2".
                                    if (!intent.getBooleanExtra("isOnline", false) && intent.getBooleanExtra("logme", false) && prefs_default.getBoolean("logAsIncidentApc", false)) {
                                        postIncidentLogProc(-1, "apcFail" + door, "", "", "");

                                    } else {
                                        int don = intent.getIntExtra("don", 0);
                                        int doff = intent.getIntExtra("doff", 0);

                                        // Counts below 0 or from 4000 up are ignored. While
                                        // doorState is 1, counts are only taken if doorTrigger is
                                        // 1.
                                        if (don >= 0 && don < 4000 && doff >= 0 && doff < 4000 && (doorState == 0 || doorTrigger == 1)) {// avoid erroneous reports
                                            if (door == 1) {
                                                onCountAPC1 = onCountAPC1 + don;
                                                offCountAPC1 = offCountAPC1 + doff;
                                            } else if (door == 2) {
                                                onCountAPC2 = onCountAPC2 + don;
                                                offCountAPC2 = offCountAPC2 + doff;
                                            } else if (door > 2) {
                                                onCountAPC3 = onCountAPC3 + don;
                                                offCountAPC3 = offCountAPC3 + doff;
                                            }
                                            Log.d(TAG, "will set tvAPCon ");
                                            if (door > 0) {
                                                // apcValue "1" shows one total, "2" shows two joined
                                                // by " | ", and any other value shows three.
                                                if (prefs_default.getString("apcValue", "1").equals("1"))
                                                    tvAPCon.setText(onCountAPC1 + "");
                                                else if (prefs_default.getString("apcValue", "1").equals("2"))
                                                    tvAPCon.setText(onCountAPC1 + " | " + onCountAPC2);
                                                else
                                                    tvAPCon.setText(onCountAPC1 + " | " + onCountAPC2 + " | " + onCountAPC3);
                                                if (prefs_default.getString("apcValue", "1").equals("1"))
                                                    tvAPCoff.setText(offCountAPC1 + "");
                                                else if (prefs_default.getString("apcValue", "1").equals("2"))
                                                    tvAPCoff.setText(offCountAPC1 + " | " + offCountAPC2);
                                                else
                                                    tvAPCoff.setText(offCountAPC1 + " | " + offCountAPC2 + " | " + offCountAPC3);
                                            } else {
                                                tvAPCon.setText("+" + don);
                                                tvAPCoff.setText("+" + doff);
                                            }

                                        }
                                        // Log door ids are offset by 200, e.g. door 2 is logged as
                                        // "202".
                                        door = 200 + door; //make stoplog door always > 200
                                        // The pass log is posted whenever 0 < don < 4000, even
                                        // when the doorState gate skips the load update.
                                        if (don > 0 && don < 4000) {
                                            if (doorState == 0 || doorTrigger == 1) {
                                                recalcPaxLoad(don, 0, door + "");
                                                animateMe(buttonOn, null, 100, 0.8f, 1.0f);
                                            }
                                            // "1" marks a boarding entry here and "0" an alighting
                                            // entry below.
                                            postPassLog(currStopid, "", don, -1, "", "1", door + "", "");
                                        }
                                        if (doff > 0 && doff < 4000) {
                                            if (doorState == 0 || doorTrigger == 1) {
                                                recalcPaxLoad(0, doff, door + "");
                                                animateMe(buttonOff, null, 100, 0.8f, 1.0f);
                                            }
                                            postPassLog(currStopid, "", doff, -1, "", "0", door + "", "");
                                        }
                                        // Redraws only when a count was applied under the same
                                        // doorState gate.
                                        if ((doorState == 0 || doorTrigger == 1) && (don > 0 || doff > 0)) {
                                            redrawIndicator();
                                        }
                                    }

                                }
                            }
                        } //end of the else for checking type of passenger counter action, ie door or stop
                        if (need2resetAPC) {
                            need2resetAPC = false;
                            Log.d(TAG, "main: need2resetAPC! calling APCreset()");
                            APCreset(true, false);
                        }
                    } // end isPaused false check
                }// end onReceive
            };// end BroadcastReceiver
            IntentFilter intentFilterAPC = new IntentFilter("PassioServiceAPC");
            // From Android 13 the flag can be given; RECEIVER_NOT_EXPORTED limits delivery to
            // broadcasts from within this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(brAPC, intentFilterAPC, Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(brAPC, intentFilterAPC);
            // Dots stay offline until a status broadcast reports otherwise.
            dotAPC1.setChecked(false); // assume apc are offline
            dotAPC2.setChecked(false);
            dotAPC3.setChecked(false);

            // Asks sendService for a counter status check, which should refresh the dots.
            startService(new Intent(getApplicationContext(), sendService.class).putExtra("checkAPC", true));
        }
        else
        if (!prefs_default.getBoolean("apc", false) && !prefs_default.getBoolean("apcRs485", false) && brAPC!=null){
            // Runs only when both counter prefs are off. If unregistering throws, brAPC stays
            // non-null, so a later call will try again.
            try {
                unregisterReceiver(brAPC);
                brAPC = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Handles "PassioServiceDone" broadcasts: log text, server commands and device status reports.
    void initPassioServiceDoneBR() {
        if (brNotif != null) return; // registered already; it stays until onDestroy
        brNotif = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getStringExtra("toast") != null) {
                    if (newSystemScreenDimCoverLL != null
                            && newSystemScreenDimCoverLL.getVisibility() == View.VISIBLE
                            && newSystemScreenDimCoverLL.findViewById(R.id.logTextView).getVisibility() == View.VISIBLE) {
                        if (((TextView) newSystemScreenDimCoverLL.findViewById(R.id.logTextView)).length() > 2000)
                            ((TextView) newSystemScreenDimCoverLL.findViewById(R.id.logTextView)).setText(
                                    ((TextView) newSystemScreenDimCoverLL.findViewById(R.id.logTextView))
                                            .getText().toString().substring(
                                                    ((TextView) newSystemScreenDimCoverLL.findViewById(R.id.logTextView))
                                                            .length() - 2000
                                            )
                            );
                        ((TextView) newSystemScreenDimCoverLL.findViewById(R.id.logTextView)).append(intent.getStringExtra("toast"));
                    } else {
                        if (prefs_default.getBoolean("showDebugButton", false) && logTextView != null) {
                            if (logTextView.length() > 2000)
                                logTextView.setText(logTextView.getText().toString().substring(logTextView.length() - 2000));
                            logTextView.append(intent.getStringExtra("toast") + "  ");
                        }
                    }
                }
                final int eventId = intent.getIntExtra("i", -1);
                if (intent.getBooleanExtra("dialog", false)) {
                    popupMessagesDialog(intent.getStringExtra("toast"), eventId, true);
                } else if (intent.getBooleanExtra("announce", false)) {
                    if (buttonVolume.isChecked()) {
                        Log.d(TAG, "Server force announce! " + intent.getStringExtra("toast"));
                        mytoast("Server force announce! " + intent.getStringExtra("toast"));

                        final String ttt = intent.getStringExtra("toast");
                        final String phraze = recognizeSpeakerTagsAndMuteREIandSetPanAndCutText(ttt, sendAmp);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                sayIt(-1, phraze);
                                if (sendAmp && phraze.length() < ttt.length()) {
                                    muteREIchannel(0, 1);
                                    try {
                                        Thread.sleep(reiDelay);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }).start();

                        startService(new Intent(getApplicationContext(), sendService.class).putExtra("eventId", eventId).putExtra("msg", "said"));
                    } else {
                        startService(new Intent(getApplicationContext(), sendService.class).putExtra("eventId", eventId).putExtra("msg", "muted"));
                    }
                } else if (intent.getBooleanExtra("toLED", false)) {
                    String s = intent.getStringExtra("toast");
                    Log.d(TAG, "Server force sign text! " + s);
                    if (sendLed && dotLED != null) {
                        mytoast("Server force sign text! " + s);

                        int res = sendToAllLEDs("", s);
                        startService(new Intent(getApplicationContext(), sendService.class).putExtra("eventId", eventId).putExtra("msg", "shown on " + (res < 0 ? "all" : res) + " sign(s)"));
                    } else {
                        startService(new Intent(getApplicationContext(), sendService.class).putExtra("eventId", eventId).putExtra("msg", "no sign"));
                    }
                } else if (intent.getBooleanExtra("resetGPS", false)) {
                    String s = "resetGPS: mLocationManager is null?" + (mLocationManager == null) + ", waiting4responceGPSCount=" + waiting4responceGPSCount + ", waiting4goodGPSCount=" + waiting4goodGPSCount + ", dotGPS.isChecked=" + dotGPS.isChecked();
                    startService(new Intent(getApplicationContext(), sendService.class).putExtra("eventId", eventId).putExtra("msg", s));
                    startGPS();
                } else if (intent.getBooleanExtra("info", false)) {
                    String s = "";
                    s += "<br>createdSince: " + _sdfWatchTimeCreated.format(new Date(createdSince)) + ", OS " + getRealUptime();
                    s += "<br>resumeSince: " + _sdfWatchTimeCreated.format(new Date(resumeSince)) + ", timezone=" + TimeZone.getDefault().getID();
                    s += "<br>timeshift=" + prefs.getLong("timeshift", 0) + ", checked " + ((System.currentTimeMillis() - prefs.getLong("curTimeChecked", 0)) / 1000) + " sec ago";
                    s += "<br>loginClicked: " + loginClicked;
                    s += "<br>OOS: " + OOS;
                    s += "<br>GPSinfo: " + showGPSinfo(false) + "<br>ignoredGPS=" + ignoredGPS + ", mLocationManager is null?" + (mLocationManager == null) + "<br>waiting4responceGPSCount=" + waiting4responceGPSCount + ", waiting4goodGPSCount=" + waiting4goodGPSCount + ", dotGPS.isChecked=" + dotGPS.isChecked();
                    s += "<br>" + lastBatteryState;
                    s += "<br>Storage available: SD " + getSDmem.getAvailableExternalMemorySize() + ", internal " + getSDmem.getAvailableInternalMemorySize();
                    s += "<br>Device name:  " + prefs.getString("deviceName", "unknown") + " (hardware: " + prefs.getString("hardwareName", "[relogin]") + ", ID: " + prefs.getInt("deviceId", -1) + "), firmware: " + prefs.getString("version", "unknown");
                    s += "<br>maxAllowedJumps=" + maxAllowedJumps + ", autouploadInterval=" + prefs_default.getString("autouploadInterval", "600") + ", locationInterval=" + locationInterval + " (MEMORY), eventInterval=" + prefs_default.getString("eventInterval", "60");
                    Cursor c1 = db.rawQuery("select * from cards", null);
                    s += "<br>cards in db: ~" + (c1.getCount() * 21);
                    c1.close();
                    startService(new Intent(getApplicationContext(), sendService.class).putExtra("eventId", eventId).putExtra("msg", s));
                } else if (intent.getBooleanExtra("indicators", false)) {
                    String s = "Indicator: visible/enabled/checked<br>";
                    s += "APC1: " + (dotAPC1.getVisibility() == View.VISIBLE) + "/" + dotAPC1.isEnabled() + "/" + dotAPC1.isChecked() + "<br>";
                    s += "APC2: " + (dotAPC2.getVisibility() == View.VISIBLE) + "/" + dotAPC2.isEnabled() + "/" + dotAPC2.isChecked() + "<br>";
                    s += "APC3: " + (dotAPC3.getVisibility() == View.VISIBLE) + "/" + dotAPC3.isEnabled() + "/" + dotAPC3.isChecked() + "<br>";
                    s += "WEB: " + (dotWeb.getVisibility() == View.VISIBLE) + "/" + dotWeb.isEnabled() + "/" + dotWeb.isChecked() + "<br>";
                    s += "GPS: " + (dotGPS.getVisibility() == View.VISIBLE) + "/" + dotGPS.isEnabled() + "/" + dotGPS.isChecked() + "<br>";
                    s += "WS: " + (dotWS.getVisibility() == View.VISIBLE) + "/" + dotWS.isEnabled() + "/" + dotWS.isChecked() + "<br>";
                    s += "LED: " + (dotLED.getVisibility() == View.VISIBLE) + "/" + dotLED.isEnabled() + "/" + dotLED.isChecked() + "<br>";
                    s += "SPK: " + (dotSPK.getVisibility() == View.VISIBLE) + "/" + dotSPK.isEnabled() + "/" + dotSPK.isChecked() + "<br>";
                    if (findViewById(R.id.doorsStatusTV).getVisibility() == View.VISIBLE) {
                        s += "And " + ((LinearLayout) findViewById(R.id.doorsStatusTV)).getChildCount() + " doors: ";
                        for (int iDSTV = 0; iDSTV < ((LinearLayout) findViewById(R.id.doorsStatusTV)).getChildCount(); iDSTV++) {
                            s += " " + ((ToggleButton) ((LinearLayout) findViewById(R.id.doorsStatusTV)).getChildAt(iDSTV)).getText() + ":" + ((ToggleButton) ((LinearLayout) findViewById(R.id.doorsStatusTV)).getChildAt(iDSTV)).isChecked() + ", ";
                        }
                    }

                    s += "RS485: " + prefs_default.getString("device", "unset") + "/" + prefs_default.getString("baudrate", "unset") + "<br>";
                    s += "RS232: " + prefs_default.getString("deviceRs232", "unset") + "/" + prefs_default.getString("baudrateRs232", "unset") + "<br>";
                    s += "sendLed=" + sendLed + ", dontPing=" + prefs_default.getBoolean("ledNoPing", false);
                    startService(new Intent(getApplicationContext(), sendService.class).putExtra("eventId", eventId).putExtra("msg", s));
                } else if (intent.getBooleanExtra("GPIOinited", false)) {
                    String s = "GPIOinited=" + GPIOinited + ", sendAmp=" + prefs_default.getBoolean("sendAmp", false)
                            + ", gpioForInt=" + prefs_default.getString("gpioForInt", "")
                            + ", gpioForExt=" + prefs_default.getString("gpioForExt", "")
                            + ", gpioFor3volts=" + prefs_default.getString("gpioFor3volts", "")
                            + ", gpioForDoor1=" + prefs_default.getString("gpioForDoor1", "")
                            + ", gpioForDoor2=" + prefs_default.getString("gpioForDoor2", "")
                            + ", gpioForDoor3=" + prefs_default.getString("gpioForDoor3", "")
                            + ", gpioForDoor4=" + prefs_default.getString("gpioForDoor4", "")
                            + ", gpioForPanic=" + prefs_default.getString("gpioForPanic", "")
                            + ", gpioForStopRequest1=" + prefs_default.getString("gpioForStopRequest1", "")
                            + ", gpioForStopRequest2=" + prefs_default.getString("gpioForStopRequest2", "")
                            + ", gpioForRearcam=" + prefs_default.getString("gpioForRearcam", "")
                            + ", checkDoors=" + prefs_default.getBoolean("checkDoors", false)
                            + ", invertDoors=" + prefs_default.getBoolean("invertDoors", false)
                            ;
                    startService(new Intent(getApplicationContext(), sendService.class).putExtra("eventId", eventId).putExtra("msg", s));
                } else if (intent.getBooleanExtra("fromRS485", false)) {
                    String fromRS485 = intent.getStringExtra("info");
                    if ((dotAPC1.isChecked() || dotAPC2.isChecked() || dotAPC3.isChecked()
                            || dotLED.isChecked())
                            && fromRS485 != null && fromRS485.contains("error") && fromRS485.contains("EPIPE")) {
                        dotAPC1.setChecked(false);
                        dotAPC1.setEnabled(false);
                        dotAPC1.setTag(false);
                        dotAPC2.setChecked(false);
                        dotAPC2.setEnabled(false);
                        dotAPC2.setTag(false);
                        dotAPC3.setChecked(false);
                        dotAPC3.setEnabled(false);
                        dotAPC3.setTag(false);
                        Log.d(TAG, "dotLED.setChecked3(false);");
                        dotLED.setChecked(false);
                        dotLED.setEnabled(false);
                        sendLEDincident(fromRS485);
                    }
                } else if (intent.getBooleanExtra("assignedPickmeup", false)) {
                    getAllPickmeupRequests(false);
                } else if (intent.getBooleanExtra("logApc", false)) {
                    postLedOrAPCLog(intent.getStringExtra("msg"));
                } else if (intent.getIntExtra("cancelPickmeupId", -1) > 0) {
                    cancelPickmeupId(intent.getIntExtra("cancelPickmeupId", -1),
                            intent.getIntExtra("cancelPickmeupCasse", -1),
                            intent.getStringExtra("cancelPickmeupState"));
                } else {
                    String fromLED = intent.getStringExtra("fromLED");
                    if (dotLED != null && fromLED != null && !fromLED.equals(""))
                        if (fromLED.contains("error") || fromLED.equals("a3") || fromLED.equals("a5")
                                || fromLED.equals("a7") || fromLED.equals("a8")) {
                            if (!fromLED.contains("unanswered")
                                    || !prefs_default.getBoolean("ledNoPing", false)) {
                                sendLEDincident(fromLED);
                                dotLED.setChecked(false);
                                dotLED.setTag("COM PORT error, check settings!");
                                if (fromLED.contains("IOException")) dotLED.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast toast = Toast.makeText(getApplicationContext(), "COM PORT error, check settings!", Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                }, 2000);
                            }
                        } else {
                            dotLED.setChecked(true);
                            dotLED.setEnabled(true);
                            Log.d(TAG, "Main br PassioServiceDone: LED ok! " + fromLED);
                        }

                }
            }
        };

        IntentFilter intFilt3 = new IntentFilter("PassioServiceDone");
        registerReceiver(brNotif, intFilt3);

    }

    void cancelPickmeupId(int pickmeupId, int casse, String error) {
        if (casse <= 10) {
            ((ProgressBar) findViewById(R.id.pickmeupProgressbar)).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((ProgressBar) findViewById(R.id.pickmeupProgressbar)).setVisibility(View.GONE);
                }
            }, 1500);
            boolean delFile = false;
            if (error.equals("") && casse >= 0 && pickmeupId >= 0) {
                String s = "Order ";
                switch (casse) {
                    case 0:
                        s += "is taken";
                        prefs.edit().putInt("currentPickmeupId", pickmeupId).commit();
                        break;
                    case 1:
                        s += "is closed. Thank you!";
                        prefs.edit().putInt("currentPickmeupId", -1).commit();
                        delFile = true;
                        break;
                    case 2:
                        s += "is deleted.";
                        prefs.edit().putInt("currentPickmeupId", -1).commit();
                        delFile = true;
                        break;
                    case 3:
                        s += "is suspended.";
                        prefs.edit().putInt("currentPickmeupId", -1).commit();
                        break;
                }
                mytoast(s);
                ((TextView) findViewById(R.id.pickmeupHintTV)).setText(s);
            } else {
                ((TextView) findViewById(R.id.pickmeupHintTV)).setText("Order is not processed! " + error);
                delFile = error.contains("Not dispatched");
            }
            if (delFile) {
                File path;
                if (Environment.getExternalStorageDirectory().isDirectory()
                        && Environment.getExternalStorageDirectory().canWrite()) {
                    path = new File(Environment.getExternalStorageDirectory() + "/");
                } else {
                    path = getFileStreamPath("/");
                }
                new File(path.getAbsolutePath() + "/passionavigation" + pickmeupId + ".txt").delete();
            }
            prefs.edit().putInt("assignedPickmeup", 100).commit();
            getAllPickmeupRequests(false);
        }


    }

    // Logs an LED/RS485 failure as an incident, at most once every 5 minutes.
    void sendLEDincident(String s) {
        if (prefs_default.getBoolean("logAsIncidentLed", false)
                && System.currentTimeMillis() - lastSentLEDincident > 300000) {
            lastSentLEDincident = System.currentTimeMillis();
            mytoast("LED/RS485 error: " + (s != null ? s : ""));
            postIncidentLogProc(-1, "ledOrRs485fail " + (s == null ? "" : s), "", "", "");
        }

    }

	void initDoorsGPIO() {
		boolean checkDoors = prefs_default.getBoolean("checkDoors", false);
		if (checkDoors) {
			// Integer.decode also accepts hex ("0x..") and octal (leading "0") pin numbers, and
			// throws NumberFormatException on a value that is not a number. A pin of 0 means the
			// input is not scanned.
			GPIOscanningDoor1 = Integer.decode( prefs_default.getString("gpioForDoor1", "0") );
			GPIOscanningDoor2 = Integer.decode( prefs_default.getString("gpioForDoor2", "0") );
			GPIOscanningDoor3 = Integer.decode( prefs_default.getString("gpioForDoor3", "0") );
			GPIOscanningDoor4 = Integer.decode( prefs_default.getString("gpioForDoor4", "0") );
			// The panic pin is scanned only when sendLed is already true at the time of this call
			// and ledPanic is enabled; otherwise it stays 0.
			GPIOscanningPanic = (sendLed && prefs_default.getBoolean("ledPanic", false)) ?  Integer.decode( prefs_default.getString("gpioForPanic", "0") )  :  0;
			
			boolean ledStopRequest = prefs_default.getBoolean("ledStopRequest", false);
			if (ledStopRequest) {
				GPIOscanningStopRequest 		= Integer.decode( prefs_default.getString("gpioForStopRequest1", "0") );
				GPIOscanningStopRequest2 		= Integer.decode( prefs_default.getString("gpioForStopRequest2", "0") );
			}
			else {
				GPIOscanningStopRequest 		= 0;
				GPIOscanningStopRequest2 		= 0;
			}
			
			GPIOscanningReverse 			= Integer.decode( prefs_default.getString("gpioForRearcam", "0") );
			
			if (GPIOscanningDoor1>0 || GPIOscanningDoor2>0 || GPIOscanningDoor3>0 || GPIOscanningDoor4>0 || 
					GPIOscanningPanic>0 || GPIOscanningStopRequest>0 || GPIOscanningReverse>0) 
			if (!initDoorsGPIOthreadRun) {
				initDoorsGPIOthreadRun = true; 

				((LinearLayout) findViewById(R.id.doorsStatusTV)).setVisibility(View.VISIBLE);
		        //3 volts up
				GPIOscanningV = Integer.decode( prefs_default.getString("gpioFor3volts", "0") );
		        // The 3 V line is raised before the threads start and lowered only after the
		        // door/panic loop ends.
		        if (GPIOscanningV>0) {
		        	toggleGPIO(GPIOscanningV, true);
		    		Log.d(TAG, "GPIO power +3 raise");
		        }
				
				new Thread(new Runnable() { public void run(){
					// This runs only if a stop-request pin is set. It polls every 50 ms until the
					// flag is cleared.
					while (initDoorsGPIOthreadRun && (GPIOscanningStopRequest>0 || GPIOscanningStopRequest2>0)) {
						try {   Thread.sleep(50);   } catch (Exception e){	e.printStackTrace();	}
						final boolean req1 = getGPIOinput(GPIOscanningStopRequest, false);
						final boolean req2 = getGPIOinput(GPIOscanningStopRequest2, false);
						// It keeps posting while the blinker is visible, even with no press, so
						// the blink counter keeps advancing.
						if (req1 || req2 || stopRequestLL.getVisibility() != View.GONE) {
							runOnUiThread(new Runnable() { public void run() {
								if (req1 || req2) {
						    		Log.d(TAG, "main: initDoorsGPIO thread: pressed "+req1+"/"+req2+", soundable "+beepSoundIdStopRequest+"/"+beepSoundIdStopRequest2);									
								}
								
								//bell
					    		if (req1 && beepSoundIdStopRequest > 0) {
				    				Log.d(TAG, "initDoorsGPIO Thread GPIOscanningStopRequest");
				    				
									// The recorder's ignore flag is raised before focus is taken
									// and the chime starts. It is released through
									// clearIgnoring(3000).
									if (extAudioRecorder != null) { extAudioRecorder.ignoreRecord = true; }
				    				// SoundPool.play returns at once, so the transient may-duck
				    				// focus is held only briefly around the call.
				    				audioManager.requestAudioFocus(main.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
				    	    		soundPool.play(beepSoundIdStopRequest, 1f, 1f, 1, 0, 1f); //do not loop
				    				if (extAudioRecorder != null) { extAudioRecorder.clearIgnoring(3000); }
				    				audioManager.abandonAudioFocus(main.this);
				    				// Setting the id to -1 makes each chime play once. It plays
				    				// again only after the id is set back to a positive value.
				    				beepSoundIdStopRequest = -1;
					    		}
					    		if (req2 && beepSoundIdStopRequest2 > 0) {
				    				Log.d(TAG, "initDoorsGPIO Thread GPIOscanningStopRequest2");
				    				
									if (extAudioRecorder != null) { extAudioRecorder.ignoreRecord = true; }
				    				audioManager.requestAudioFocus(main.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
				    	    		soundPool.play(beepSoundIdStopRequest2, 1f, 1f, 1, 0, 1f); //do not loop
				    				if (extAudioRecorder != null) { extAudioRecorder.clearIgnoring(3000); }
				    				audioManager.abandonAudioFocus(main.this);
				    				beepSoundIdStopRequest2 = -1;
					    		}
					    		
					    		//blinker
					    		if (stopRequestLL.getVisibility() == View.GONE) {
									// Showing the blinker re-arms stoprequestDoorConsumed, so a
									// later door close can act on it again.
									stoprequestDoorConsumed = false;
									stopRequestLL.setVisibility(View.VISIBLE);
									findViewById(R.id.bottomTextLayout1).setVisibility(View.GONE);
									findViewById(R.id.currentRouteLL).setVisibility(View.GONE);
									sendLEDpermanentInfo(false, false);
									// The icon is shown only if input 2 is pressed at the moment
									// the blinker first appears.
									if (req2) {
										stopRequestLL.findViewById(R.id.stopRequestIco).setVisibility(View.VISIBLE);
									}
					    		}
								// The tag must already hold an Integer, or the cast and unboxing
								// fail. The text toggles on every 5th tick, about every 250 ms at
								// 50 ms polling.
								if (((Integer)stopRequestLL.getTag()) == 0) {
									String txt = ((TextView) stopRequestLL.findViewById(R.id.stopRequestTV)).getText().toString();
									((TextView)stopRequestLL.findViewById(R.id.stopRequestTV)).setText(txt.equals("") ? "STOP REQUEST" : "");
								}
								// The counter cycles 0..4.
								stopRequestLL.setTag( (( ((Integer)stopRequestLL.getTag())+1 )%5) );
							}});
						}
					}
				}} ).start();
				
				new Thread(new Runnable() { public void run(){
					// This is never below 2, so each indicator is at most 33 dp wide; with 4
					// doors, 66/4 gives 16.5 dp before truncation. The doorsgpioamount>0 checks
					// therefore always pass.
					int doorsgpioamount = Math.max(2, (GPIOscanningDoor1>0?1:0) + (GPIOscanningDoor2>0?1:0) + (GPIOscanningDoor3>0?1:0) + (GPIOscanningDoor4>0?1:0) );	
					final LinearLayout.LayoutParams doorIndicatorLP = new LinearLayout.LayoutParams( (int)(66f*density/doorsgpioamount), (int)(18f*density)  );
					doorIndicatorLP.setMargins((int)(2f*density), (int)(2f*density), (int)(2f*density), (int)(2f*density));
					while (initDoorsGPIOthreadRun && (doorsgpioamount>0 || GPIOscanningReverse>0 || GPIOscanningPanic>0) ) {
						try {   Thread.sleep(1000);   } catch (Exception e) {	e.printStackTrace();	}
						runOnUiThread(new Runnable() { public void run(){
							//doors
							if (doorsgpioamount>0) {
								((LinearLayout) findViewById(R.id.doorsStatusTV)).removeAllViews();
								
								if (GPIOscanningDoor1>0) {
									final ToggleButton dot_indicator = (ToggleButton)LayoutInflater.from(getApplicationContext()).inflate(R.layout.dot_indicator, null);
									// The "D" prefix is dropped only when all four doors are
									// scanned.
									dot_indicator.setText( (doorsgpioamount<4?"D":"")+"1" );
									dot_indicator.setTextOn(dot_indicator.getText().toString());
									dot_indicator.setTextOff(dot_indicator.getText().toString());
									// A checked indicator means closed (doorState 1), after the
									// optional invertDoors flip.
									dot_indicator.setChecked( getGPIOinput(GPIOscanningDoor1, prefs_default.getBoolean("invertDoors", false)) );
									dot_indicator.setLayoutParams( doorIndicatorLP );
									((LinearLayout) findViewById(R.id.doorsStatusTV)).addView( dot_indicator );

									// Only trigger mode 2 lets door state fire the announcement or
									// clear the stop request. The consumed flags gate each action.
									if (doorTrigger==2) {
										if (!annDoorConsumed && !dot_indicator.isChecked()){ doorState=0; sayAnnOnDoorOpened(); }
										if (!stoprequestDoorConsumed && dot_indicator.isChecked()) { doorState=1; turnOffStoprequestOnDoorClosed(); }
									}
								}
								
								if (GPIOscanningDoor2>0) {
									final ToggleButton dot_indicator = (ToggleButton)LayoutInflater.from(getApplicationContext()).inflate(R.layout.dot_indicator, null);
									dot_indicator.setText( (doorsgpioamount<4?"D":"")+"2" );
									dot_indicator.setTextOn(dot_indicator.getText().toString());
									dot_indicator.setTextOff(dot_indicator.getText().toString());
									dot_indicator.setChecked( getGPIOinput(GPIOscanningDoor2, prefs_default.getBoolean("invertDoors", false)) );
									dot_indicator.setLayoutParams( doorIndicatorLP );
									((LinearLayout) findViewById(R.id.doorsStatusTV)).addView( dot_indicator );

									if (doorTrigger==2) {
										if (!annDoorConsumed && !dot_indicator.isChecked()){ doorState=0; sayAnnOnDoorOpened(); }
										if (!stoprequestDoorConsumed && dot_indicator.isChecked()) { doorState=1; turnOffStoprequestOnDoorClosed(); }
									}
								}
								
								if (GPIOscanningDoor3>0) {
									final ToggleButton dot_indicator = (ToggleButton)LayoutInflater.from(getApplicationContext()).inflate(R.layout.dot_indicator, null);
									dot_indicator.setText( (doorsgpioamount<4?"D":"")+"3" );
									dot_indicator.setTextOn(dot_indicator.getText().toString());
									dot_indicator.setTextOff(dot_indicator.getText().toString());
									dot_indicator.setChecked( getGPIOinput(GPIOscanningDoor3, prefs_default.getBoolean("invertDoors", false)) );
									dot_indicator.setLayoutParams( doorIndicatorLP );
									((LinearLayout) findViewById(R.id.doorsStatusTV)).addView( dot_indicator );

									if (doorTrigger==2) {
										if (!annDoorConsumed && !dot_indicator.isChecked()){ doorState=0; sayAnnOnDoorOpened(); }
										if (!stoprequestDoorConsumed && dot_indicator.isChecked()) { doorState=1; turnOffStoprequestOnDoorClosed(); }
									}
								}
								
								if (GPIOscanningDoor4>0) {
									final ToggleButton dot_indicator = (ToggleButton)LayoutInflater.from(getApplicationContext()).inflate(R.layout.dot_indicator, null);
									dot_indicator.setText( (doorsgpioamount<4?"D":"")+"4" );
									dot_indicator.setTextOn(dot_indicator.getText().toString());
									dot_indicator.setTextOff(dot_indicator.getText().toString());
									dot_indicator.setChecked( getGPIOinput(GPIOscanningDoor4, prefs_default.getBoolean("invertDoors", false)) );
									dot_indicator.setLayoutParams( doorIndicatorLP );
									((LinearLayout) findViewById(R.id.doorsStatusTV)).addView( dot_indicator );

									if (doorTrigger==2) {
										if (!annDoorConsumed && !dot_indicator.isChecked()){ doorState=0; sayAnnOnDoorOpened(); }
										if (!stoprequestDoorConsumed && dot_indicator.isChecked()) { doorState=1; turnOffStoprequestOnDoorClosed(); }
									}
								}
							}
							
							//GPIOscanningReverse
							if (GPIOscanningReverse>0) {
								boolean g = getGPIOinput(GPIOscanningReverse, false);
								// callCamera is called only when the pin level differs from
								// cameraCalled.
								if (!cameraCalled && g) {
					    			callCamera(true, false);
					    		}
								else if (cameraCalled && !g) {
					    			callCamera(false, false);
								}
							}
							
							//GPIOscanningPanic
							if (GPIOscanningPanic>0) {
								// The label is picked before the increment, so it alternates each
								// second while held. The colour uses the incremented value: 0
								// gives "PANIC" in red, 1 gives "PANIC CALL 911" in blue.
								String panicLabel = panicMode%2==0 ? "PANIC" : "PANIC CALL 911";
								if (getGPIOinput(GPIOscanningPanic, false)) {
									sendPanicToABCLEDs( panicLabel );
									panicMode++;
									if (prefs_default.getBoolean("warnPanic", false)) {
										findViewById(R.id.panicTV).setVisibility(View.VISIBLE);
										findViewById(R.id.bottomTextLayout1).setVisibility(View.GONE);
										findViewById(R.id.currentRouteLL).setVisibility(View.GONE);
										((TextView)findViewById(R.id.panicTV)).setText("\uf071 "+panicLabel);
										((TextView)findViewById(R.id.panicTV)).setTextColor(panicMode%2==0?Color.BLUE:Color.RED);
									}
								}
								else if (panicMode>0) {
									panicMode = 0;
									sendPanicToABCLEDs("    ");
									if (prefs_default.getBoolean("warnPanic", false)) {
										findViewById(R.id.panicTV).setVisibility(View.GONE);
										Log.d(TAG, "bottomTextLayout1 show1");
										findViewById(R.id.bottomTextLayout1).setVisibility(View.VISIBLE);
										findViewById(R.id.currentRouteLL).setVisibility(View.VISIBLE);
									}
								}
							}
							
						}});
					}
					
					//3 volts down
					if (GPIOscanningV>0) {
						toggleGPIO(GPIOscanningV, false);
			    		Log.d(TAG, "GPIO power +3 down");
			        }
				}} ).start();
			}
		}
		else {
			// Clearing the flag ends both polling loops, and the pins are zeroed.
			initDoorsGPIOthreadRun = false;
			GPIOscanningDoor1 = 0; 
			GPIOscanningDoor2 = 0;
			GPIOscanningDoor3 = 0;
			GPIOscanningDoor4 = 0;
			GPIOscanningPanic = 0;
			GPIOscanningStopRequest =  0;
			GPIOscanningStopRequest2 =  0;
			GPIOscanningReverse =  0;
			
			((LinearLayout) findViewById(R.id.doorsStatusTV)).setVisibility(View.GONE);
		}
	}

	// press on pickmeup, get list from files and display it
	void getAllPickmeupRequests(boolean fromButton){
		
		// Reading and then overwriting with 1 means a stored value of 100 forces the panel open
		// only once; later calls see 1 unless an empty list resets it to 0.
		int assignedPickmeup = prefs.getInt("assignedPickmeup", 0);
		Log.d(TAG, "main: getAllPickmeupRequests. assignedPickmeup="+assignedPickmeup);
		
		prefs.edit().putInt("assignedPickmeup",  1).commit();

		if (assignedPickmeup>0){
			buttonPickmeups.setVisibility(View.VISIBLE);
			findViewById(R.id.faveLayout1).setVisibility(View.GONE);
			findViewById(R.id.faveLayout2).setVisibility(View.GONE);
		}
		if (assignedPickmeup==100 || fromButton){
			// When the value was 100 the panel is always opened, even if it is already visible;
			// otherwise the call toggles it.
			boolean visible = (pickmeupBigLayout.getVisibility()==View.VISIBLE) && assignedPickmeup!=100;
			pickmeupBigLayout.setVisibility(visible?View.GONE:View.VISIBLE);
			dimmer.setVisibility(visible?View.GONE:View.VISIBLE);

			if (visible){ // panel was open and is closed now
				return;
			}

			((TextView)findViewById(R.id.pickmeupHintTV)).setText("");
			// The tag marks that the one-time font and device name setup has been done, so it is
			// not repeated on each open.
			if (pickmeupButtonOk.getTag()==null){
				pickmeupButtonOk.setTypeface(font);
				pickmeupButtonOk.setTag(true);
				((TextView)findViewById(R.id.pickmeupDeviceIdTV)).setText(prefs.getString("deviceName", ""));
			}
			int currentPickmeupId = prefs.getInt("currentPickmeupId", -1);
			((LinearLayout)findViewById(R.id.pickmeupScrollView)).removeAllViews();

			// grab files
			File path;
			// The folder choice here must match the one in drawPickmeupPath, or listed requests
			// could not be drawn on the map.
			if ( Environment.getExternalStorageDirectory().isDirectory() && Environment.getExternalStorageDirectory().canWrite() ) {
				path = new File(Environment.getExternalStorageDirectory()+"/");
			} else {
				path = getFileStreamPath("/");
			}
			String fList[] = null;
			if (path.exists() && path.canRead()) {
				FilenameFilter filter = new FilenameFilter() {
					public boolean accept(File dir, String filename)	{
						File sel = new File(dir, filename);
						// Only files named passionavigation...txt count, the same name pattern
						// drawPickmeupPath builds from an id.
						return sel.isFile() && sel.canRead() && sel.getName().startsWith("passionavigation") && sel.getName().endsWith("txt") ;
					} 
				};
				fList = path.list(filter);				
			}
			
			int count=0;
			boolean currentPickmeupIdFound = false;
			if (fList!=null && fList.length>0){
				JSONObject j; 
				for (int i = 0; i < fList.length; i++){
					j = getJsonFromPickmeupFile(path.getAbsolutePath()+"/"+fList[i]);
					Log.d(TAG, "main: getAllPickmeupRequests: fList["+i+"]: "+fList[i]+", json="+j);
					if (j!=null){
						// If the route data is missing, the row keeps "offroad" and an empty ETA
						// but is still listed when the id is valid.
						String address = "offroad";
						String etaS = "";
						int durTotal = 0;
						int passionDbId = 0;
						try{
							address = j.getJSONObject("path").getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0).getString("end_address");
							
							// The duration value is in seconds, so this is whole minutes, e.g.
							// 2700 s gives 45.
							durTotal = j.getJSONObject("path").getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONObject("duration").getInt("value") / 60;
							// Under 90 minutes the text is "N minutes"; otherwise integer division
							// splits it into hours and minutes, e.g. 135 gives "2h 15m" and 120
							// gives "2h " with no minutes part.
							etaS = "ETA: "+ new SimpleDateFormat("h:mm a", Locale.getDefault()).format(System.currentTimeMillis()+durTotal*60000)+"\n"+ ((durTotal<90)?durTotal+" minutes":( Math.round(durTotal/60)+"h "+((durTotal%60!=0)?(durTotal%60)+"m":"")));
							
						}catch(Exception e3){}
						try{
							passionDbId=j.getInt("id");
						}catch(Exception e4){Log.e(TAG, "main : getAllPickmeupRequests err "+e4+", promptAssignedPickmeupJson="+j);}
						// Files without a positive "id" are skipped entirely and are not counted.
						if (passionDbId>0){
							Log.d(TAG, "main: getAllPickmeupRequests: "+address +", duration "+durTotal);
							
							View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.pickmeup_table_item, null);

							// The id is stored as an Integer tag on the row and on every button,
							// because the listeners read it back by casting the tag.
							v.setTag(passionDbId);
							((TextView)v.findViewById(R.id.titleTV)).setTag(passionDbId);
							((Button)v.findViewById(R.id.buttonPickmeupMap)).setTag(passionDbId);
							((Button)v.findViewById(R.id.buttonPickmeupTake)).setTag(passionDbId);
							((Button)v.findViewById(R.id.buttonPickmeupDone)).setTag(passionDbId);
							((Button)v.findViewById(R.id.buttonPickmeupCancel)).setTag(passionDbId);

							((Button)v.findViewById(R.id.buttonPickmeupMap)).setTypeface(font);
							((Button)v.findViewById(R.id.buttonPickmeupTake)).setTypeface(font);
							((Button)v.findViewById(R.id.buttonPickmeupDone)).setTypeface(font);
							((Button)v.findViewById(R.id.buttonPickmeupCancel)).setTypeface(font);

							((TextView)v.findViewById(R.id.titleTV)).setText(address);
							((TextView)v.findViewById(R.id.etaTV)).setText(etaS);

							if (passionDbId==currentPickmeupId){
								currentPickmeupIdFound = true;
								((TextView)v.findViewById(R.id.titleTV)).setTextColor(Color.RED);
								v.setBackgroundResource(R.drawable.roundbox_selected);
							}  else{
								((TextView)v.findViewById(R.id.titleTV)).setTextColor(Color.BLACK);
							}

							// Tapping the row asks to take the order, like the Take button;
							// refreshPickmeupItemsSelection removes this listener from the
							// selected row.
							v.setOnClickListener(new OnClickListener(){
								public void onClick(View v1) {
									animateMe(v1, null, 200, 0.8f, 1.0f);
									takeDoneCancelPickmeupId( (Integer)v1.getTag(), 0);
								}
							});
							((Button)v.findViewById(R.id.buttonPickmeupMap)).setOnClickListener(new OnClickListener(){
								public void onClick(View v) {
									if (!showMap){ // do not show map and do not proceed
										mytoast("Enable Map on device!");
										return;
									}
									// The panel is open while this row is visible, so this call
									// toggles it closed before the map is shown.
									getAllPickmeupRequests(true);
									if (buttonLocateme.isChecked()){ // deselect center
										buttonLocateme.setChecked(false);
									}
									if (buttonMapRoute.isChecked()){ // untoggle route
										buttonMapRoute.setChecked(false);
										drawGeneralRouteAndStops(false);
									}
									drawPickmeupPath((Integer) ((Button)v).getTag());
									if (leftDotsLayout.getVisibility()==View.VISIBLE){ // extra panel menu is shown
										buttonClick(mapToggleButton);
									}
								}
							});
							((Button)v.findViewById(R.id.buttonPickmeupTake)).setOnClickListener(new OnClickListener(){
								public void onClick(View v) {
									takeDoneCancelPickmeupId( (Integer) v.getTag(), 0);
								}
							});
							((Button)v.findViewById(R.id.buttonPickmeupCancel)).setOnClickListener(new OnClickListener(){
								public void onClick(View v) {
									takeDoneCancelPickmeupId( (Integer) v.getTag(), 2);
								}
							});
							((Button)v.findViewById(R.id.buttonPickmeupDone)).setOnClickListener(new OnClickListener(){
								public void onClick(View v) {
									takeDoneCancelPickmeupId( (Integer) v.getTag(), 1);
								}
							});

							((LinearLayout)findViewById(R.id.pickmeupScrollView)).addView(v);
							count++;
							
						}
					}
				}
			}
			Log.d(TAG, "getAllPickmeupRequests: final, count="+count+", currentPickmeupIdFound="+currentPickmeupIdFound);
			// A remembered current id that no longer has a file is cleared, so no row stays marked
			// as selected.
			if (count==0 || !currentPickmeupIdFound){
				prefs.edit().putInt("currentPickmeupId", -1).commit();
			}
			if (count==0){
				prefs.edit().putInt("assignedPickmeup",  0).commit();
				TextView t = new TextView(this);
				t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
				t.setTextColor(Color.BLACK);
				t.setText("No valid requests for you found.\n\nPlease stay on duty");
				((LinearLayout)findViewById(R.id.pickmeupScrollView)).addView(t);
			}else{
				buttonPickmeups.setVisibility(View.VISIBLE);
				findViewById(R.id.faveLayout1).setVisibility(View.GONE);
				findViewById(R.id.faveLayout2).setVisibility(View.GONE);
				// -1 matches no listed id, so only the stored current id gets highlighted.
				refreshPickmeupItemsSelection(-1);
			}
		}
	}

	/**
	 * Codes go to sendService unchanged: 0 take, 1 done, 2 cancel, and 3 suspend, which only the
	 * cancel dialog offers. Any other code gives a dialog with no title or message.
	 */
	void takeDoneCancelPickmeupId(final int pickmeupIdc, final int cassePicmeup/*0-take,1-done,2-cancel*/){
		String cancelText = "";
		String title="", msg="";
		switch(cassePicmeup){
		case 0:title="Take this order?";msg=cancelText;break;
		case 1:title="Finish this request?";msg=cancelText+"Notify dispatch and GO user that you have took the passenger.";break;
		case 2:
			title="Cancel this request?";
			msg=cancelText+"Dispatch and GO user will receive your refusal. Are you sure?\n\nOrder will be removed. Suspend it if you will proceed later";
			break;
		}
		AlertDialog.Builder picmeupActionDialog = new AlertDialog.Builder(this);
		picmeupActionDialog.setTitle(title).setMessage(msg)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// show progress while the service contacts dispatch
					((TextView)findViewById(R.id.pickmeupHintTV)).setText("Connecting with dispatch...");
					((ProgressBar)findViewById(R.id.pickmeupProgressbar)).setVisibility(View.VISIBLE);
					startService(new Intent(getApplicationContext(), sendService.class).putExtra("cancelPickmeupId", pickmeupIdc).putExtra("casse", cassePicmeup));
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {/*nop*/}
			}).setCancelable(true);
		if(cassePicmeup ==2){
			picmeupActionDialog.setNeutralButton("Suspend", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mytoast("Connection with dispatch...");
					startService(new Intent(getApplicationContext(), sendService.class).putExtra("cancelPickmeupId", pickmeupIdc).putExtra("casse", 3));
					
				}
			});
		}
		picmeupActionDialog.create().show();

	}

	void refreshPickmeupItemsSelection(int currentPickmeupIdForce){
		Log.d(TAG, "refreshPickmeupItemsSelection("+currentPickmeupIdForce+") called");
		int currentPickmeupId = prefs.getInt("currentPickmeupId", -1);
		for (int j=0;j<(((LinearLayout)findViewById(R.id.pickmeupScrollView)).getChildCount());j++){
			View v1 = ((LinearLayout)findViewById(R.id.pickmeupScrollView)).getChildAt(j);
			// The selected row can only be finished, so Take is hidden and Done is shown.
			if (v1.getTag()!=null && ( ((Integer)v1.getTag())==currentPickmeupId || ((Integer)v1.getTag())==currentPickmeupIdForce) ){
				v1.setBackgroundResource(R.drawable.roundbox_selected);
				v1.findViewById(R.id.buttonPickmeupTake).setVisibility(View.GONE);
				v1.findViewById(R.id.buttonPickmeupDone).setVisibility(View.VISIBLE);
				v1.setOnClickListener(null);
			} else{
				if (currentPickmeupId==-1){ // no selected item
					v1.findViewById(R.id.buttonPickmeupTake).setVisibility(View.VISIBLE);
					v1.findViewById(R.id.buttonPickmeupDone).setVisibility(View.GONE);
				} else{ // there is a selected item for action, dont allow free take
					v1.findViewById(R.id.buttonPickmeupTake).setVisibility(View.GONE);
				}
				v1.setBackgroundResource(0);
			}
		}
	}

	void drawPickmeupPath(int pickmeupId){
		Log.d(TAG, "drawPickmeupPath will draw path for pickmeupId="+pickmeupId);
		// Earlier overlays are removed first so only one pickup route is ever on the map.
		if (pickmeupPath!=null){
			mMapView.getOverlays().remove(pickmeupPath);
			pickmeupPath = null;
		}
		if (pickmeupMarkers!=null){
			mMapView.getOverlays().remove(pickmeupMarkers);
			pickmeupMarkers = null;
		}

		File path;
		if ( Environment.getExternalStorageDirectory().isDirectory() && Environment.getExternalStorageDirectory().canWrite() ) {
			path = new File(Environment.getExternalStorageDirectory()+"/");
		} else {
			path = getFileStreamPath("/");
		}
		// The file name must follow the passionavigation<id>.txt pattern that
		// getAllPickmeupRequests lists.
		JSONObject j = getJsonFromPickmeupFile(path.getAbsolutePath()+"/passionavigation"+pickmeupId+".txt");
		if (j==null){
			mytoast("Navigation data not found");
		} else{

			pickmeupPath = new PathOverlay(Color.argb(238, 255, 0, 0), 5, new DefaultResourceProxyImpl(this));//path color
			pickmeupMarkers = new FolderOverlay(this);

			String address="";
			JSONObject bounds=null; 
			try{
				// A missing address or bounds is allowed: the address stays empty and the map
				// centres on the passenger instead of zooming.
				try{
					address = "Address: "+j.getJSONObject("path").getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0).getString("end_address");
					bounds = j.getJSONObject("path").getJSONArray("routes").getJSONObject(0).getJSONObject("bounds");
				}catch(JSONException e3){}

				Marker nodeMarker1 = new Marker(mMapView);
				// Without destLat/destLng the outer catch is reached with no markers, which leads
				// to the "Error in navigation data" toast below.
				nodeMarker1.setPosition(new GeoPoint(j.getDouble("destLat"), j.getDouble("destLng")));
				nodeMarker1.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
				Drawable ico = getResources().getDrawable( R.drawable.pickup_user_red);
				nodeMarker1.setIcon(ico);
				nodeMarker1.setTitle("Your Passenger");
				nodeMarker1.setPanToView(true);
				nodeMarker1.setSubDescription(address);
				nodeMarker1.setInfoWindow(infoWindowPickmeup);//use our member, not dummy
				pickmeupMarkers.add(nodeMarker1);

				if (bounds!=null){
					GeoPoint southwest = new GeoPoint(bounds.getJSONObject("southwest").getDouble("lat"), bounds.getJSONObject("southwest").getDouble("lng"));
					GeoPoint northeast = new GeoPoint(bounds.getJSONObject("northeast").getDouble("lat"), bounds.getJSONObject("northeast").getDouble("lng"));
					mMapView.zoomToBoundingBox(new BoundingBoxE6(southwest.getLatitudeE6(), southwest.getLongitudeE6(), northeast.getLatitudeE6(), northeast.getLongitudeE6()));
				} else {
					mMapView.getController().setCenter(nodeMarker1.getPosition());
				}

				// Step polylines are added in order to one path; an error in a later step stops
				// the loop but keeps the markers and points already added.
				JSONArray routeArray = j.getJSONObject("path").getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONArray("steps");
				if (routeArray != null) {
					for (int i = 0; i < routeArray.length(); i++) {
						JSONObject step = routeArray.optJSONObject(i);
						if (step != null) {
							JSONObject poly = step.getJSONObject("polyline");
							String polyline = poly.getString("points");
							List<GeoPoint> polyLineList = decodePoly(polyline);
							for (int j1 = 0; j1 < polyLineList.size(); j1++) {
								pickmeupPath.addPoint(polyLineList.get(j1));
							}
							//add marker
							Marker nodeMarker = new Marker(mMapView);
							
							nodeMarker.setPosition(new GeoPoint(step.getJSONObject("start_location").getDouble("lat"), step.getJSONObject("start_location").getDouble("lng")));
							nodeMarker.setAnchor(Marker.ANCHOR_CENTER, 0.5f);
							nodeMarker.setIcon(drawManeuverMarker(step.optString("maneuver")));
							nodeMarker.setTitle(step.optString("maneuver"));
							nodeMarker.setSubDescription(step.getString("html_instructions"));
							nodeMarker.setInfoWindow(infoWindowPickmeup);//use our member, not dummy
							pickmeupMarkers.add(nodeMarker);
						}
					}
				}
			}catch(Exception e1){
				Log.e(TAG, "drawPickmeupPath "+e1+": "+j);
			}

			// The overlays are only added when at least the passenger marker was built.
			if (pickmeupMarkers.getItems().size()>0){
				mMapView.getOverlays().add(pickmeupPath);
				mMapView.getOverlays().add(pickmeupMarkers);
			} else{
				mytoast("Error in navigation data");
			}
		}
		mMapView.invalidate();
	}

	/**
	 * Decodes an encoded polyline. Each character minus 63 gives 5 data bits, and bit 0x20 means
	 * more characters follow. The lowest bit of the result is the sign, and values are deltas in
	 * units of 1e-5 degrees, summed into lat and lng. For example 'A' (65) gives b=2, delta +1,
	 * which is 0.00001 degrees, while '@' gives b=1, delta -1.
	 */
	List<GeoPoint> decodePoly(String encoded) {
		List<GeoPoint> poly = new ArrayList<GeoPoint>();
		int index = 0;
		int len = encoded.length();
		int lat = 0;
		int lng = 0;

		while (index < len) {
			int b;
			int shift = 0;
			int result = 0;
			do {
				// A truncated string throws StringIndexOutOfBoundsException here; drawPickmeupPath
				// catches it as a general exception.
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lat += dlat;

			shift = 0;
			result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lng += dlng;

			GeoPoint p = new GeoPoint((((double) lat / 1E5)), (((double) lng / 1E5)));
			poly.add(p);
		}
		return poly;
	}

	JSONObject getJsonFromPickmeupFile(String filename){
		try {
			BufferedReader br = new BufferedReader(new FileReader(new File(filename)));
			String line,lines="";
			// Lines are joined without separators, so the whole file must hold one JSON object.
			while ((line = br.readLine()) != null) {lines+=line;}
			br.close();
			// An empty file, an unreadable file or invalid JSON all return null.
			if (lines.length()>0){
				return new JSONObject(lines);
			}
		} catch (Exception e) {
			Log.e(TAG, "main: getJsonFromPickmeupFile err "+e);
		}
		return null;
	}

	void turnStopRequestTVoff(){
		// This only runs when the stop request panel is still shown, so repeated calls do nothing.
		if (stopRequestLL.getVisibility()!=View.GONE){
			Log.d(TAG, "main: turnStopRequestTVoff()");
			stopRequestLL.setVisibility(View.GONE);
			stopRequestLL.findViewById(R.id.stopRequestIco).setVisibility(View.GONE);
			findViewById(R.id.bottomTextLayout1).setVisibility(View.VISIBLE);
			findViewById(R.id.currentRouteLL).setVisibility(View.VISIBLE);
			sendLEDpermanentInfo(false, false);
			setupStopRequestBeeps();
		}
	}

	void nonInteractiveDebugLog(String msg){
        Log.d(TAG, "main: nonInteractiveDebugLog: " + msg);
        // Lines are appended only while the debug view carries a tag.
        if (findViewById(R.id.nonInteractiveDebug).getTag() != null)
            ((TextView) findViewById(R.id.nonInteractiveDebug)).append(_sdfWatchTimeFull.format(new Date()) + ": " + msg + "\n");
	}

	void prompTforNewRoute(){
        Log.d(TAG, "main: prompTforNewRoute calls routeConfirmationDialog");
        if (!nonInteractiveMode) {
            // When the dialog is already open it is told to update, rather than a second copy
            // being stacked.
            if (prefs.getBoolean("PassioPromptDialogOpened", false)) {
                Log.d(TAG, "main: prompTforNewRoute calls routeConfirmationDialog - will update prev activity");
                sendBroadcast(new Intent("PassioPromptDialog").putExtra("update", true));
            } else {
                Log.d(TAG, "main: prompTforNewRoute calls routeConfirmationDialog - will start new activity");
                startActivityForResult(new Intent(getApplicationContext(), routeConfirmationDialog.class), 3);
            }
        } else {
            // The stored route id is one above the block id, so stored 0 or the default -1 both
            // give a negative value and nothing is applied.
            int prompTcurrentRouteId = prefs.getInt("prompTcurrentRouteId", -1) - 1;
            Log.d(TAG, "main: prompTforNewRoute - prompTcurrentRouteId=" + prompTcurrentRouteId);
            if (prompTcurrentRouteId >= 0) {

                String routeName = prefs.getString("prompTcurrentRouteName", "");
                nonInteractiveDebugLog("got new route " + routeName);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putInt("currentRouteBlockId", prompTcurrentRouteId);
                ed.putInt("routeId", prefs.getInt("prompTrouteId", -1));
                ed.putString("currentRouteName", routeName);

                // Clearing the prompt id stops the same route from being applied again on the next
                // slow fix.
                ed.putInt("prompTcurrentRouteId", -1);
                ed.putInt("currentStopPosition", -1);
                // Commit writes synchronously, so the delayed broadcast below sees the new route
                // values.
                ed.commit();

                Log.d(TAG, "main: prompTforNewRoute will call PassioServicePrefChanged in 1 seconds....");

                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "main: prompTforNewRoute calls PassioServicePrefChanged");
                       sendBroadcast(new Intent("PassioServicePrefChanged"));
                    }
                }, 1000);
            }
        }

	}

	boolean getGPIOinput(int pin, boolean invertable) {
		if (GPIOinited==0) initGPIO();

		boolean res = false;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 ){
            //old tablets
        // cases fall through, so pins 1 to 4 all end up reading the last input
        switch (pin) {
            case 1:
                if (gpio.getVal(gpio.GpioPin.MX53_PAD_EIM_EB2__GPIO2_30) > 0)
                    res = false;
            case 2:
                if (gpio.getVal(gpio.GpioPin.MX53_PAD_EIM_CS1__GPIO2_24) > 0)
                    res = false;
            case 3:
                if (gpio.getVal(gpio.GpioPin.MX53_PAD_EIM_A23__GPIO6_6) > 0)
                    res = false;
            case 4:
                if (gpio.getVal(gpio.GpioPin.MX53_PAD_EIM_D20__GPIO3_20) > 0)
                    res = true;
        }
        }else{
            // Pins outside 1..inArr.length leave res false, which invertable then turns to true.
            if ( pin>0 && pin<= inArr.length) {
                res = !do_execGPIO(inArr[pin-1]).equals("1"); //INVERSED!
            }
        }
		
		
		if (invertable) res = !res;

		return res;
	} 

	/**
	 * Removing first keeps a single pending reset; each call pushes it another 5 minutes out.
	 */
	void APCtimeoutAndReset(){
		mHandler.removeMessages(2);
		mHandler.sendMessageDelayed(Message.obtain(mHandler, 2, ""), 5 * 60 * 1000); // resetAPC after 5 mins
	}

	void saveCountsForResume(){

		SharedPreferences.Editor ed = prefs.edit();
		
		ed.putInt("currentTrip", currentTrip);
		ed.putInt("paxLoad",  paxLoad);
		ed.putInt("currStopid",  currStopid);
		// Commit is synchronous, so the counts are stored before the activity is paused.
		ed.commit();
	}

	@Override
	protected void onPause() {
		justForActivityResult999Call = System.currentTimeMillis();
		
		Log.d(TAG, "main onPause, justForActivityResult999Call="+justForActivityResult999Call);

		isPaused = true;
		if (busBunching)
			startService(new Intent(getApplicationContext(), sendService.class).putExtra("setBusBunching", true).putExtra("busBunching", !busBunching));
		stopRec();
		initDoorsGPIOthreadRun = false;
		saveCountsForResume();
		mHandler.removeMessages(7);
		mHandler.removeMessages(1);

		// Receivers may not be registered at this point, so failures are caught and ignored.
		try{if (brFromLED != null) unregisterReceiver(brFromLED);}catch(Exception e){e.printStackTrace();} finally {brFromLED=null;}

		try{if (brFirm!=null) unregisterReceiver(brFirm);}catch(Exception e) {} finally {brFirm = null;}

		if (brAllBuses != null)
			try {
				unregisterReceiver(brAllBuses);
			}catch(Exception e){e.printStackTrace();} finally {brAllBuses = null;}

		stopIdle = true;
		isPaused = true;
		
		// The overlay belongs to the window manager, not the layout, so it must be removed
		// explicitly.
		if (disablePullNotificationTouchView!=null) {
		    ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).removeView(disablePullNotificationTouchView);
			disablePullNotificationTouchView = null;
		}
		
		super.onPause();
	}

	@Override
	public void onStop() {
		Intent i = new Intent("PassioServiceAllowAirplaneMode");
		i.putExtra("allowAirplaneMode", false);
		sendBroadcast(i);
		if (wl != null) {
			Log.d(TAG, "wakelock released");
			// The field is cleared so a later onStop does not release the lock twice.
			wl.release();
			wl = null;
		}

		if (_clockbroadcastReceiver != null)
			unregisterReceiver(_clockbroadcastReceiver);
		if (receiverAirplane != null)
			unregisterReceiver(receiverAirplane);
		if (receiverOnline != null)
			unregisterReceiver(receiverOnline);
		if (receiverWS != null)
			unregisterReceiver(receiverWS);

		super.onStop();

	}

	@Override
	protected void onDestroy() {

		Log.d(TAG, "main onDestroy");

		inited = false;
		if (ttsInited) {
			tts.stop();
			tts.shutdown();
			if (brTTS != null) {
				unregisterReceiver(brTTS);
				brTTS = null;
			}
			ttsInited = false;
		}
		
        if (mLocationManager!=null) {
            mLocationManager.removeUpdates();
            mLocationManager = null;
        }

		mHandler.removeMessages(8);
		mHandler.removeMessages(9);

		try {
			unregisterReceiver(BatteryInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
                try {
                    if (prefChangedBR!=null) {
                         unregisterReceiver(prefChangedBR);
                         prefChangedBR = null;
                     }
                     if (brFromKiosk != null){unregisterReceiver(brFromKiosk);brFromKiosk=null;}
                     if (brAPC != null){unregisterReceiver(brAPC);brAPC=null;}
                     if (brNotif != null){unregisterReceiver(brNotif);brNotif=null;}
					if (brChathead !=null) unregisterReceiver(brChathead);
			} catch (Exception e) {
				Log.e(TAG, "main onDestroy "+e);
			}
		try {
			mApi.unregisterCallback();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			mApi.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}

			// db is static and shared; closing it here affects every user until connect2db reopens
			// it.
			if (db!=null)
				if (db.isOpen())
					db.close();

		if (mHandler!=null) {
			mHandler.removeMessages(123);
			int i =1;
            // Clears handler messages 1 to 19 in addition to 123, so nothing fires after
            // destruction.
            for (i=1; i<20; i++) mHandler.removeMessages(i);
		}

		if (receiverMainStop!=null) unregisterReceiver(receiverMainStop);

        sendBroadcast((new Intent("PassioLEDnotifier")));
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("dimmed", dimmed);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		if (savedInstanceState!=null){
			dimmed = savedInstanceState.getBoolean("dimmed");
		}
			
	}

	public boolean isOnline() {
        boolean res = true;

        // With bypassIsOnline set this always reports online.
        if (!prefs_default.getBoolean("bypassIsOnline", false) ) {
            
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			res =  netInfo != null && netInfo.isConnected();
		}
		
		return res;
	}

	void mytoast(final String msg) {

		main.this.runOnUiThread(new Runnable() {
			public void run() {
				Toast mToast = Toast.makeText(getApplicationContext(), msg,
						Toast.LENGTH_SHORT);
				mToast.show();
			}
		});
	}

	boolean connect2db() {
		boolean res = true;

		if (db == null || !db.isOpen()) {
			/* Open the DB connection if needed */

			File f;
			f = getDatabasePath("passio.db");
			String dbPath = f.getAbsolutePath();
			// Without CREATE_IF_NECESSARY the database file must already exist.
			try {db = SQLiteDatabase.openDatabase(dbPath, null,  SQLiteDatabase.NO_LOCALIZED_COLLATORS);}
			catch(Exception e) {Log.e(TAG, "main: db err: " +e.toString());e.printStackTrace();}
			
			// On failure the service is stopped and the activity finishes; callers must stop when
			// this returns false.
			if (db == null || (db != null && !db.isOpen())) {
				String msg = "main, connect2db fails!";
				postDeviceStatLog(msg);
				Log.e(TAG, "main: connect2db fails! send stops");
				sendBroadcast(new Intent("PassioServiceStop"));
				mytoast("Database fails!");
				mytoast("Please try again");
				finish();
				res = false;
			}
		}
		
		return res;
	}

	/**
	 * Fixes less accurate than 25 m are ignored and leave the counter untouched. dim4speedWaiter
	 * counts consecutive fast fixes upward and consecutive slow ones downward; a change of
	 * direction resets it to 0. From 0, the fourth fix above 3.58 m/s gives 4 (>3) and dims.
	 * Coming from a negative count it takes five, because the first fast fix only resets.
	 */
	void checkDimSpeed(Location loc) {
	    if (loc.getAccuracy()>25) return;

	    if (prefs.getBoolean("showCaseState", false)) return;

		waiting4goodGPSCount = 1;
	    mHandler.removeMessages(15);
		// Every accepted fix removes and re-posts message 15, so it fires only 2 s after good
		// fixes stop arriving.
		mHandler.sendMessageDelayed(Message.obtain(mHandler, 15, ""), 2000);	// must be fast

		if (loc.getSpeed() > 3.58) {
			if (dim4speedWaiter >= 0)
				dim4speedWaiter++;
			else
				dim4speedWaiter = 0;// reset
		} else {
			if (dim4speedWaiter <= 0)
				dim4speedWaiter--;
			else
				dim4speedWaiter = 0;// reset
		}
		
	    if (prefs_default.getBoolean("lockOut", false)) {
            if (dim4speedWaiter > 3 && findViewById(R.id.lockOutRL).getVisibility()!=View.VISIBLE)
                lockOut(true); 
            else if(dim4speedWaiter <=0 && findViewById(R.id.lockOutRL).getVisibility()!=View.GONE)
                lockOut(false);
        } 	

		if (prefs_default.getBoolean("dimSpeed", false)) {

			if (!prefs_default.getBoolean("dimFull", false)) {
				if (dim4speedWaiter > 3) {
					dimForce();
				} else if (dim4speedWaiter < -3) {
					{
						if(mHandler.hasMessages(1))mHandler.removeMessages(1);
						if(dimmed)
						setBrightness(false, false);
					}
				}
			}

			if (prefs_default.getBoolean("dimFull", false)) { // fully dim to
																// black screen

				if (dim4speedWaiter > 3) {
					dimForce();
				} else if (dim4speedWaiter < -3
						&& dimmerFull.getVisibility() != View.GONE) {
					hideDimmerFull(true);
					dimmedFull = false;
				}else if (dimmedFull && dim4speedWaiter < 3 && dim4speedWaiter >= 0
						&& dimmerFull.getVisibility() != View.VISIBLE) {
					dimmedFull = false;
				}
			}
		}

		// A pending route prompt is shown only when moving under 2 m/s and the activity is in
		// front.
		if (prefs.getInt("prompTcurrentRouteId", -1)>0 && mLastLocation.getSpeed()<2 && !isPaused){
            Log.d(TAG, "main: calls prompTforNewRoute1");
            prompTforNewRoute();
        }
	}

	void dimForce() {
		if (!prefs_default.getBoolean("dimFull", false) && !dimmed
				&& (leftDotsLayout.getVisibility() == View.VISIBLE)) {
			if(mHandler.hasMessages(1)) mHandler.removeMessages(1);
			// Near a stop neither dimming mode applies, so the screen stays readable there.
			if (!insideStopGeofence)
			setBrightness(false, true);
		}
		if (prefs_default.getBoolean("dimFull", false)
				&& dimmerFull.getVisibility() != View.VISIBLE
				&& !dimmedFull) {
			if (insideStopGeofence)
				Log.d(TAG, "want to dimfull but stop is near..");
			else {
				hideDimmerFull(false);// shows if hidden
				dimmedFull = true;
			}
		}
	}

	void undimForce() {
		if (dimmed) {
			setBrightness(false, false);
			// The counter is reset only when the screen was actually dimmed.
			dim4speedWaiter = 0;
		}

		mHandler.removeMessages(1);
		startWait4dim();
		
        if (dimmerFull.getVisibility() != View.GONE) {
            hideDimmerFull(true);
            dimmedFull = false;
        }		
	}

	/**
	 * Schedules message 1 after dST seconds. It returns false and schedules nothing in
	 * non-interactive mode or when dST is zero or negative.
	 */
	boolean startWait4dim() {
		boolean res = true;
		if (nonInteractiveMode || dST<=0) res = false;
		else mHandler.sendMessageDelayed(Message.obtain(mHandler, 1, ""), dST * 1000);
		return res;
	}

	void setBrightness(boolean circle, boolean dim) {
        ContentResolver cr = getContentResolver();

        int  cb = 0;
        try {
            cb = android.provider.Settings.System.getInt(cr,
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        
        // Cycling while dimmed turns into a plain undim to the stored brightness and does not
        // advance the index.
        if (circle && dimmed) {
            circle = false;dim = false;
        }
        
        
        // With no stored index the start is the second-to-last entry. With 5 values, cycling goes
        // 3, 4, 0, 1…
        int bi = prefs.getInt("currentBrightnessIdx", briValues.length-2);
        
		SharedPreferences.Editor ed = prefs.edit();
        if (circle){
            bi = (bi+1)%briValues.length;
            cb = briValues[bi];
        	ed.putInt("currentBrightness1", cb);
            ed.putInt("currentBrightnessIdx", bi);
        	ed.putLong("lastSetBrightness", System.currentTimeMillis());
            dimmed = false;
        }
        else {
        	int staticCb = prefs.getInt("currentBrightness1", cb);
            if (dim) {
            	// Dimming uses the stored level, not the current one. Above 20 it drops to 10.
            	// Otherwise the current value is halved with a floor of 1, e.g. 15 gives 7 and 1
            	// stays 1.
            	if (staticCb > 20 )	cb = 10;
            	else cb = cb/2; 
            	if (cb<1) cb=1;
            	dimmed = true;
            }else{
            	cb = staticCb;
                dimmed = false;
            }
        }
        ed.commit();
        // Both the system setting (0–255) and this window's brightness are written. The window
        // takes a 0–1 fraction, so 255 gives 1.0.
        android.provider.Settings.System.putInt(cr,
                android.provider.Settings.System.SCREEN_BRIGHTNESS, cb);
        
        final int finalBrightness = cb;
        
	     main.this.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	
	                WindowManager.LayoutParams lp = getWindow().getAttributes();
	                lp.screenBrightness = finalBrightness / 255F;
	                getWindow().setAttributes(lp);
	                
	                drawBriButton(finalBrightness);
	            }
	        });


	    if (circle){

            // The lower half of the indices selects the dark scheme; with 5 values, indices 0 and
            // 1.
            boolean schemeDark = bi<briValues.length/2;
            prefs_default.edit().putBoolean("schemeDark", schemeDark).apply();

            main.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setColorScheme();
                }
            });
        }
	}

	/**
	 * Returns 0 for null or an unknown provider, 1 for GPS, 2 for network or passive, 4 for a mock
	 * fix.
	 */
	int getProvider(Location loc){
		int res = 0;
		if (loc!=null){
			String s = loc.getProvider();
			if (s.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) 
				res = 1;
			else if (s.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER) 
					|| s.equalsIgnoreCase(LocationManager.PASSIVE_PROVIDER))
				res = 2;

			// A mock fix overrides the provider code. locFromMoc is one-shot and is cleared here.
			// isFromMockProvider exists only from API 18.
			if  (locFromMoc || (SDK >= 18 && loc.isFromMockProvider())){
				locFromMoc = false;
				res = 4;
			}
		}
		return res;
	}

    public String getResizedBitmapPath(String imagePath) {

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // This first pass reads only the dimensions; no pixels are allocated.
        bmOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(imagePath, bmOptions);

        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // The factor is the smaller of the width/1024 and height/768 ratios. For 1600x1200 that is
        // min(1.56, 1.56) = 1.56, raised to 2 below; anything up to 1 decodes at full size.
        float scaleFactor = Math.min(photoW / 1024f, photoH / 768f);

        Log.d(TAG, "getResizedBitmap photoW=" + photoW + ", photoH=" + photoH + ", scaleFactor="+scaleFactor);

        if (scaleFactor > 1) {
            if (scaleFactor < 2) scaleFactor = 2;
        } else scaleFactor = 1;

        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = (int) scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, bmOptions);

        SimpleDateFormat _sdfWatchTimePhoto = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS", Locale.getDefault());

        try {//save image

            // The name uses the clock shifted by timeshift, to the millisecond. It is written to
            // external storage when that is a writable directory, otherwise to the app's files
            // directory.
            imagePath = "/passiophoto" + _sdfWatchTimePhoto.format(new Date(System.currentTimeMillis()+timeshift)) + ".jpg";

            if (Environment.getExternalStorageDirectory().isDirectory()
                    && Environment.getExternalStorageDirectory().canWrite())
                imagePath = Environment.getExternalStorageDirectory() + imagePath;
            else
                imagePath = getFileStreamPath("").getAbsolutePath() + imagePath;

            FileOutputStream out = new FileOutputStream(imagePath);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();

        } catch (Exception e) {
            Log.e(TAG, "getResizedBitmap err " + e.toString());
        }

        Log.i(TAG, "getResizedBitmap imagePath=" + imagePath);
        return imagePath;

    }

	private Handler windowCloseHandler1 = new Handler(); // used to restore back window on focus (to protect from home button and tap in status bar dropdown)

	private Handler windowCloseHandler2 = new Handler(); // used to restore screen under status bar (hidden/shown)

	// if barcode scan detected, proc it and call real log sender
	void checkBarcode(String s, int manualCardNumberOffset) {
		Log.d(TAG, "checkBarcode: s=" + s);
		
		String s0 = s.trim();
		int statusColor = 0xFFFF0000;
		String s5 = null;
		int ok = 1;
		String res = "Scanned " + s;

		// An empty scan or a repeat of the last one is dropped, so the same card is counted once
		// until a different card is read.
		if (s.equals("") || s.equals(lastBarcode)) {
			return;
		}
		lastBarcode = s;
		
		// Variants with one to four leading zeros let ids stored with zero padding still match.
		String s1 = "0" + s,
				s2 = "00" + s,
				s3 = "000" + s,
				s4 = "0000" + s;
		
		// A manual offset above 0 overrides the stored one; callers pass -1 to use the preference.
		// The offset counts from 1.
		int offset = manualCardNumberOffset > 0 ? manualCardNumberOffset : prefs.getInt("cardNumberOffset", 0),
				length = prefs.getInt("cardNumberLength", 0);
		if (length > 0 && offset >= 1) {
			if (offset > 0) {
				offset--;
			}
			// Example: s "1234567890", offset 3, length 5 gives substring(2, 7) = "34567"; s1
			// "01234567890" gives "23456", the window moved one digit left.
			int to = offset + length;
			try {
				s = s.substring(offset, to);
				s1 = s1.substring(offset, offset + length);
				s2 = s2.substring(offset, offset + length);
				s3 = s3.substring(offset, offset + length);
				res += "\ncut from " + offset + " for " + length + " => " + s;
			} catch (Exception e) {
				e.printStackTrace();
				
				res += "\nwrong cut from " + offset + " for " + length;
			}
		} else {
			res += "\nuse full length";
		}

		
		Log.d(TAG, "so barcode=" + s + ". hashCardId=" + prefs.getBoolean("hashCardId", false));
		if (prefs.getBoolean("hashCardId", false)) {
			try {
				s = computeHash(s);
				s1 = computeHash(s1);
				s2 = computeHash(s2);
				s3 = computeHash(s3);
				s4 = computeHash(s4);

				res += "\nhash " + s;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// Only the first 8 characters take part in matching. A value shorter than 8 throws here,
		// and it and the variants after it stay uncut.
		try {
			s = s.substring(0, 8);
			s1 = s1.substring(0, 8);
			s2 = s2.substring(0, 8);
			s3 = s3.substring(0, 8);
			s4 = s4.substring(0, 8);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// concat 0 to have valid check
		boolean bFound = false;
		int cardsAmount = prefs.getInt("cardsAmount", 0);
		String passengerType;
		if (cardsAmount > 0) {
			s = ";" + s + ";"; // ids are stored between ';' separators, so match whole ids
			String q1 = "select * from cards where id like ?";
			
			Log.d(TAG, q1 + " " + s);

			// The LIKE pattern with '%' on both sides finds the id anywhere inside a stored list.
			Cursor c1 = db.rawQuery(q1, new String[] { "%" + s + "%" });
			bFound = c1.getCount() > 0 ? true : false;
			c1.close();

			// Padded variants are tried only when the plain id has no match.
			if (!bFound) {
				s1 = ";" + s1 + ";";
				s2 = ";" + s2 + ";";
				s3 = ";" + s3 + ";";
				s4 = ";" + s4 + ";";

				q1 = "select * from cards where id like ? or id like ? or id like ? or id like ?";
				Log.d(TAG, q1 + " " + s1 + " " + s2 + " " + s3 + " " + s4);
				c1 = db.rawQuery(q1, new String[] { "%" + s1 + "%", "%" + s2 + "%", "%" + s3 + "%", "%" + s4 + "%" });
				bFound = c1.getCount() > 0 ? true : false;
				c1.close();
			}
		}

		// Order matters: with validation off every scan is saved as type 98, even when cards are
		// loaded.
		if (!prefs.getBoolean("validateCards", true)) {
			res += "\n card saved";
			statusColor = 0xFF0000FF;
			passengerType = "98";
			ok = 0;
			s5 = "Saved";
		} else if (cardsAmount == 0) {
			res += "\n no cards in db";
			statusColor = 0xFFFF0000;
			passengerType = "98";
			ok = -1;
			s5 = "No cards";
		} else if (bFound) {
			res += "\n right card!";
			statusColor = 0xFF00FF00;
			passengerType = "100";
			ok = 1;
			s0 = s; // a valid card is sent to the server in its matched form
			s5 = "Valid card";
		} else {
			res += "\n Invalid card id";
			passengerType = "99";
			ok = -1;
			s5 = "Invalid card!";
		}
		
		final String s6 = s5;
		final int f3 = statusColor;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setScaleXY(clockLablel, 1.0f, 1.0f);
				clockLablelAM.setText(clockLablel.getText() + " " + clockLablelAM.getText());
				clockLablel.setText(s6);
				// The label's tag holds its normal text size as a Float; the status text is shown
				// at 1/2.5 of it for 10 seconds.
				clockLablel.setTextSize(((Float) clockLablel.getTag()) / 2.5f);
				
				clockLablel.postDelayed(new Runnable() {
						@Override
						public void run() {
							setScaleXY(clockLablel, 1f, 1.4f);
							clockLablel.setTextSize(((Float) clockLablel.getTag()));
							
							updatetextViewClockA(true);
						}
				}, 10000);
				
				dimmer.setBackgroundColor(f3);
			}

		});

		// ok is 1 for a valid card, 0 when saved without validation and -1 otherwise.
		Intent intent = new Intent("PassioServiceFromKioskFlash");
		intent.putExtra("ok", ok);
		sendBroadcast(intent);
		

		new Thread(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable(){
					public void run() {
						dimmer.setVisibility(View.VISIBLE);
					}
				});
				// The status colour flashes for 700 ms, then the dimmer goes back to translucent
				// black and is hidden.
				try { Thread.sleep(700); } catch (InterruptedException e) { e.printStackTrace(); }
				runOnUiThread(new Runnable(){ public void run() {dimmer.setBackgroundColor(Color.parseColor("#a9000000"));dimmer.setVisibility(View.INVISIBLE);}});
			}
		}).start();
			
		Log.d(TAG, "BARCODE: passType=" + passengerType + "\n" + res);

		final String finalPassengerType = passengerType;
		final String finalSs = s0;

		Log.d(TAG, "finally, barcode finalSs=" + finalSs);
		
		final String finalRes = res;
		// Pax load, the log entry and the indicator are updated on the UI thread, because
		// checkBarcode runs on a worker thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				main.this.recalcPaxLoad(1, 0, finalPassengerType);
				
				postPassLog(currStopid, "", 1, -1, "", "1", finalPassengerType, finalSs);
				redrawIndicator();
				
				// update debug log
				if (prefs_default.getBoolean("showDebugButton", false) && logTextView != null) {
					// Keeps only the last 2000 characters, where logToDebugLog below clears the
					// whole text.
					if (logTextView.length() > 2000) {
						logTextView.setText(logTextView.getText().toString().substring(logTextView.length() - 2000));
					}
					logTextView.append("BARCODE: passType=" + finalPassengerType + "\n" + finalRes + "\nSent to server: " + finalSs + "\n------- end of barcode ----------\n");
				}
			}
		});
	}

	void logToDebugLog(final String s) {
		if (prefs_default.getBoolean("showDebugButton", false) && logTextView != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (logTextView.length() > 2000) {
						logTextView.setText("");
					}
					logTextView.append(s + "  ");
				}
			});
		}
	}

	public String computeHash(String input)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.reset();
		byte[] byteData = digest.digest(input.getBytes("UTF-8"));
		
		Log.d(TAG, "computeHash: byteData.len=" + byteData.length + ", input.len=" + input.length() + " == " + input.getBytes("UTF-8").length);

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < byteData.length; i++) {
			// Adding 0x100 and dropping the first digit keeps two hex digits per byte: 0x0a
			// becomes "10a" and then "0a". The 32 bytes give 64 characters.
			sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16)
					.substring(1));
		}

		return sb.toString();
	}

	/**
	 * A zero-length animation with fill-after holds the scale around the view's centre without
	 * changing layout. Each call scales from 1, so calls don't add up.
	 */
	public void setScaleXY(View view, float x, float y) {
		ScaleAnimation animation=new ScaleAnimation(1, x, 1, y,
				Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF,
				.5f);
		animation.setDuration(0);
		animation.setFillAfter(true);
		
		view.startAnimation(animation);
	}

	public void setAlpha(View view, float alpha) {
		AlphaAnimation animation=new AlphaAnimation(alpha, alpha);
		
		animation.setDuration(0);
		animation.setFillAfter(true);
		
		view.startAnimation(animation);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged  ");

		super.onConfigurationChanged(newConfig);
	}

	void onSystemUiVisibilityChangeProc(int visibility) {
		// Becomes 0 when any system UI flag is set. Otherwise it is set to 30 unless a count is
		// already running.
		currentFocus2 = visibility > 0 ? 0 : currentFocus2 > 0 ? currentFocus2 : 30;
		if (!isPaused && visibility == View.SYSTEM_UI_FLAG_VISIBLE && prefs_default.getBoolean("disableHome", true)) {
			windowCloseHandler2.postDelayed(windowCloserRunnable2, 300);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ev) {
		boolean consumed = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// Menu is consumed only in the first two branches; in the newOosFlow branch the event
			// also goes on to the system.
			if (prefs_default.getBoolean("dimFull", false)) {
				hideDimmerFull(false);
				consumed = true;
			} else if (prefs_default.getBoolean("lockOut", false)) {
				lockOut(true);
				consumed = true;
			} else if (newOosFlow) {
				Log.d(TAG, "onKeyDown menu calls toggleNewSystemScreenDimCoverLL");
				toggleNewSystemScreenDimCoverLL(true);
			}

			break;

		case KeyEvent.KEYCODE_BACK:
			// Back is always consumed. It closes the first open panel in this order, and only with
			// no panel open does it reach the quit or map handling.
			consumed = true;

			if (groupBigLayout.getVisibility() == View.VISIBLE) toggleGroupBigLayout();
			else if (typeBigLayout.getVisibility() == View.VISIBLE) toggleTypeBigLayout();
			else if (volumeBigLayout.getVisibility() == View.VISIBLE) toggleVolumeBigLayout();
			else if (indicatorBigLayout.getVisibility() == View.VISIBLE) toggleIndicatorBigLayout();
			else if (alertBigLayout.getVisibility() == View.VISIBLE) toggleAlertBigLayout();
			else if (etaBigLayout.getVisibility() == View.VISIBLE) toggleTimePointBigLayout();
			else if (pickmeupBigLayout.getVisibility() == View.VISIBLE) getAllPickmeupRequests(true);
			else if (dimmerFull.getVisibility() == View.VISIBLE) {
				hideDimmerFull(true);
				dimmedFull = false;
			} else if (leftDotsLayout.getVisibility() == View.VISIBLE) {
				if (newOosFlow && newSystemScreenDimCoverLL != null && newSystemScreenDimCoverLL.getVisibility() == View.VISIBLE) {
					toggleNewSystemScreenDimCoverLL(false);
				} else if (newOosFlow && newControllerDimCoverLL != null && newControllerDimCoverLL.getVisibility() == View.VISIBLE && !OOS ) {
					toggleNewControllerDimCoverLL(newOOSflowIsBadDriverAndRouteOnClose(false));
				} else {
					if (prefs_default.getBoolean("disableHome", true)) {
						mytoast("Button disabled");
					} else {
						new AlertDialog.Builder(this).setTitle("Quit Passio Transit?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								if (!prefs_default.getBoolean("hiddenMode", false)) {
									sendBroadcast(new Intent("PassioServiceStop"));
									sendBroadcast(new Intent("PassioCheckServiceFinish"));
									finish();
								} else {
									new AlertDialog.Builder(main.this).setTitle("Stop Track Me mode?").setMessage("otherwise continue to send GPS").setPositiveButton("Stop", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											sendBroadcast(new Intent("PassioServiceStop"));
											sendBroadcast(new Intent("PassioCheckServiceFinish"));
											finish();
										}
									}).setNegativeButton("Continue", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											finish();
										}
									}).setCancelable(true).create().show();
								}
							}
						}).setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).setCancelable(true).create().show();
					}
				}
			} else {
				toggleMap(true);
			}
			break;
		}

		return consumed;
	}

	public void onAttachedToWindow() {
		// Only on API level 10 does the window become a keyguard dialog with the keyguard
		// disabled, while home protection is on.
		if (prefs_default.getBoolean("disableHome", true) && Build.VERSION.SDK_INT == 10) {
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);

			KeyguardManager.KeyguardLock key;
			KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			key = km.newKeyguardLock("keyguard");
			key.disableKeyguard();
		}
		super.onAttachedToWindow();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean consumed = true;
		
		// Both flags reflect only the most recent key event.
		powerPressed = event.getKeyCode() == KeyEvent.KEYCODE_POWER ? true : false;
		recentPressed = event.getKeyCode() == KeyEvent.KEYCODE_MENU ? true : false;
		
		// Power is never passed on and always reports as consumed.
		if (event.getKeyCode() != KeyEvent.KEYCODE_POWER) {
			// key code 251 is left unconsumed without passing it on
			if (event.getKeyCode() == 251)
				return false;

			{
				int ch = event.getUnicodeChar();
				
				// Anything but digits and newline goes the normal way. Digits and newline are
				// consumed on both down and up, but only down acts.
				if ((ch < '0' || ch > '9') && ch != 0x0a) {
					consumed = super.dispatchKeyEvent(event);
				} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// digits are collected as a scanned barcode, a newline ends it
					if (ch >= '0' && ch <= '9') {
						barcode += (char)ch;
					} else if (!barcode.equals("")) {
						final String scanned = barcode;
						barcode = "";
						
						// Checking runs off the UI thread because it queries the database.
						new Thread(new Runnable() {
							public void run() {
								checkBarcode(scanned, -1);
							}
						}).start();
					}
				}
			}
		}
		
		return consumed;
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Skips exactly one focus change, then protection resumes.
		if (pauseHomeProtectionOnce) {
			pauseHomeProtectionOnce = false;
		} else {
			// Losing focus sets the count to 3 unless one is already running; gaining focus clears
			// it.
			currentFocus1 = hasFocus ? 0 : currentFocus1 > 0 ? currentFocus1 : 3;

			if (!hasFocus && prefs_default.getBoolean("disableHome", true)) {
				windowCloseHandler1.postDelayed(windowCloserRunnable1, 10);
			} else if (hasFocus) {
				if (SDK > 13 && Build.VERSION.SDK_INT >= 11)
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
		}
	}

	void postIncidentLog(final int incidentId, final String incident, final boolean animateUI) {
		if (animateUI) {
			runOnUiThread(new Runnable() {
				public void run() {
					alertButtonSend.setVisibility(View.INVISIBLE);
					findViewById(R.id.progressBarAlert).setVisibility(View.VISIBLE);
				}
			});
		}

		Log.d(TAG, "caller postIncidentLog, incidentId=" + incidentId + ", incident=" + incident);
		
		// Recording is stopped first so the voice file is complete before it is attached.
		if (mediaRecorder != null) {
			recordIncidentVoiceProc();
		}
		
		// Each photo and the voice file gets its own log entry. Only with no attachment is a
		// single bare entry written.
		boolean hasFiles = false;
		if (alertAttachPhotoList != null && alertAttachPhotoList.size() > 0) {
			for (int p = 0; p < alertAttachPhotoList.size(); p++) {
				String f = getResizedBitmapPath(alertAttachPhotoList.get(p)); 
				File selectedFile = new File(f);
				
				postIncidentLogProc(incidentId, incident, selectedFile.getName(), selectedFile.getAbsolutePath(), "fileName");
			}
			hasFiles = true;
		}
		
		if (alertAttachVoiceTextViewS != null && !alertAttachVoiceTextViewS.equals("")) {
			// The voice path is read from the text view, while the string field only decides
			// whether a voice file exists.
			String f = alertAttachVoiceTextView.getText().toString();
			File selectedFile = new File(f);
			
			postIncidentLogProc(incidentId, incident, selectedFile.getName(), selectedFile.getAbsolutePath(), "audioFileName");

			hasFiles = true;
		}
		
		if (!hasFiles) {
			postIncidentLogProc(incidentId, incident, "", "", "");
		}

		getApplicationContext().startService(new Intent(this, sendService.class)
				.putExtra("fastUpdateDeviceStatus", true));
		
		if (animateUI) {
			runOnUiThread(new Runnable() {
				public void run() {
					toggleAlertBigLayout();
				}
			});
		}
	}

	void postIncidentLogProc(final int incidentId, final String incident, String filename, String filepath, String type) {
		SimpleDateFormat _sdfWatchUID = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()),
				_sdfWatchDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

		JSONObject json = new JSONObject();
		// The uid uses device time; datetime below adds timeshift.
		String uid = _sdfWatchUID.format(new Date());
		try {
			json.put("uid", uid);
			json.put("datetime", _sdfWatchDateTime.format(new Date(System.currentTimeMillis() + timeshift)));
			json.put("deviceId", prefs.getInt("deviceId", -1));
			json.put("busId", prefs.getInt("currentVehicleId", -1));
			json.put("driverId", prefs.getInt("currentDriverId", -1));
			json.put("routeBlockId", currentRouteBlockId);

			if (!type.equals("")) {
				json.put(type, filename);
			}
			json.put("stopId", currStopid);

			int summ = paxLoad;
			json.put("paxLoad", summ);
			
			// The incident location is used once, by the first entry written, and later
			// attachments fall back to the last known location. With no fix, -1 is sent.
			if (IncidentLocation != null) {
				json.put("latitude", IncidentLocation.getLatitude());
				json.put("longitude", IncidentLocation.getLongitude());
				
				IncidentLocation = null;
			} else {
				json.put("latitude", mLastLocation == null ? -1 : mLastLocation.getLatitude());
				json.put("longitude", mLastLocation == null ? -1 : mLastLocation.getLongitude());
			}

			// A non-negative id is sent as incidentId; otherwise the free text goes in incident.
			if (incidentId >= 0) {
				json.put("incidentId", incidentId);
			} else {
				json.put("incident", incident);
			}
		} catch (JSONException e) {
			Log.e(TAG, "" + e);
		}
		
		if (!omitLog) {
			Log.d(TAG, "postIncidentLogProc: saving json: " + json.toString());

			String ss = "insert into logs (uid,type,json) values (?,3,?);";
			// Double quotes are stored as backticks.
			db.execSQL(ss, new Object[] { uid, json.toString().replaceAll("\"", "`") });
			Log.d(TAG, ss);
			
			if (!filepath.equals("")) {
				// The file path goes in a second type-3 row with an empty uid.
				db.execSQL("insert into logs (uid,type,json) values ('',3,?)", new Object[] { filepath });
			}
		}
	}

	/**
	 * Covers the status bar with an invisible strip of the same height that swallows every touch,
	 * so the notification shade cannot be pulled down. Returns the strip height, or 0 when that
	 * height is not found, in which case no view is added. TYPE_SYSTEM_ERROR needs the system
	 * alert window permission.
	 */
	private int disablePullNotificationTouch(Context context) 
	{
		WindowManager manager = ((WindowManager) getApplicationContext() .getSystemService(Context.WINDOW_SERVICE));
	
	  WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
		localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		localLayoutParams.gravity = Gravity.TOP;
		// NOT_TOUCH_MODAL lets touches outside the strip reach the windows behind it, and
		// NOT_FOCUSABLE keeps key input with the activity.
		localLayoutParams.flags =
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
			| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
			|
			// Draws over status bar
			WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
	  
		int result = 0;
	  int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) 
		{
			 result = context.getResources().getDimensionPixelSize(resourceId);
		}
	   
	  
		if(result<=0)
			return 0;
		localLayoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
		localLayoutParams.height = result;
					 
		localLayoutParams.format = PixelFormat.TRANSPARENT;
	
		//now turn off touch for pull notifications
		disablePullNotificationTouchView = new DisablePullNotificationTouchViewGroup(this);
		manager.addView(disablePullNotificationTouchView, localLayoutParams);
		
		return result;
	}

	/**
	 * Scales the view from p1 to p2 over len ms, then snaps it back to 1 in 50 ms. The intent is
	 * started only after the whole set ends, with request code 999. Below SDK 11 it starts at once
	 * and no result is requested.
	 */
	void animateMe(final View v, final Intent i, int len, float p1, float p2)
	{
		if(SDK<=10)
		{
			if(i!=null) startActivity(i);
		}
		else
		{
			final AnimatorSet animSetB = new AnimatorSet();
			if(i!=null) animSetB.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator anim)	{}
				@Override
				public void onAnimationEnd(Animator anim)	{if(i!=null) startActivityForResult(i,999);}
				@Override
				public void onAnimationCancel(Animator anim) {}
				@Override
				public void onAnimationRepeat(Animator anim) {}
			});
			ObjectAnimator anim1B = ObjectAnimator.ofFloat(v, "scaleY", p1,p2);
			anim1B.setDuration(len);
			ObjectAnimator anim2B = ObjectAnimator.ofFloat(v, "scaleX", p1,p2);
			anim2B.setDuration(len);
			ObjectAnimator anim1a = ObjectAnimator.ofFloat(v, "scaleY", 1f);
			anim1a.setDuration(50);
			ObjectAnimator anim2a = ObjectAnimator.ofFloat(v, "scaleX", 1f);
			anim2a.setDuration(50);
			animSetB.play(anim1B).with(anim2B).before(anim1a).before(anim2a);
			animSetB.setInterpolator(new LinearInterpolator());
			animSetB.start();
		}		
	}

	void animateBlink(View v, boolean cancel)
	{
		if(SDK<11) return;
		if(!cancel)
		{
			animSetBlink=new AnimatorSet();
			ObjectAnimator anim1B = ObjectAnimator.ofFloat(v, "alpha", .1f,1f);
			anim1B.setDuration(750);
			anim1B.setRepeatCount(ValueAnimator.INFINITE);
			anim1B.setRepeatMode(ValueAnimator.REVERSE);
			animSetBlink.play(anim1B);
			animSetBlink.start();	
		}
		else if(animSetBlink!=null)
			if(animSetBlink.isRunning())
			{
				animSetBlink.cancel();
				// After the cancel the set is no longer running, so this call takes the branch
				// below and ends the blink with one fade-in to full alpha.
				animateBlink(v,true);
			}
			else
			{
				//animation not running: play a single short fade-in
				animSetBlink=new AnimatorSet();
				ObjectAnimator anim1B = ObjectAnimator.ofFloat(v, "alpha", .1f,1f);
				anim1B.setDuration(200);
				animSetBlink.play(anim1B);
				animSetBlink.start();
			}
	}

	void animateMeBaloon(final View v)
	{
		if(SDK<=10)
		{
			if(infoWindow!=null && infoWindow.isOpen()) infoWindow.close();
		}
		else
		{
			final AnimatorSet animSetB = new AnimatorSet();
			animSetB.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator anim)	{}
				@Override
				public void onAnimationEnd(Animator anim)
				{
					if(infoWindow!=null && infoWindow.isOpen()) infoWindow.close();
				}
				@Override
				public void onAnimationCancel(Animator anim) {}
				@Override
				public void onAnimationRepeat(Animator anim) {}
			});
			ObjectAnimator anim1B = ObjectAnimator.ofFloat(v, "scaleY", .9f,1f);
			anim1B.setDuration(300);
			ObjectAnimator anim2B = ObjectAnimator.ofFloat(v, "scaleX", .9f,1f);
			anim2B.setDuration(300);
			animSetB.play(anim1B).with(anim2B);
		
			animSetB.setInterpolator(new BounceInterpolator());
			animSetB.start();
		}		
	}

	void animateMe2(final View v1, final View v2,final View v3,int dir)
	{
		// A zero height means the views are not laid out yet, so the texts are set at once without
		// sliding. The same path sets the final texts once the slide-out ends.
		if(dir==0||v1.getHeight()==0)
		{
			// With the dots layout hidden, v2 shows both tag texts on two lines and v1 is left
			// unchanged.
			if(leftDotsLayout.getVisibility()==View.VISIBLE)
			{
				((TextView)v1).setText((String)v1.getTag());
				((TextView)v2).setText((String)v2.getTag());
			}
			else ((TextView)v2).setText( ((String)v1.getTag())+"\n"+((String)v2.getTag()));
			if(v3!=null)
				((TextView)v3).setText((String)v3.getTag());
			return;
		}
		if(SDK<=11)
			animateMe2(v1,v2,v3,0);
		else
		{
			final AnimatorSet animSetB = new AnimatorSet();
			//OBJ1
			ObjectAnimator anim1A = ObjectAnimator.ofFloat(v1, "y",v1.getTop(),v1.getTop()-v1.getHeight()*dir*2);
			ObjectAnimator anim1B = ObjectAnimator.ofFloat(v1, "y",v1.getTop()+v1.getHeight()*dir*2,v1.getTop());
			ObjectAnimator anim2A = ObjectAnimator.ofFloat(v2, "y",v2.getTop(),v2.getTop()-v2.getHeight()*dir*2);
			ObjectAnimator anim2B = ObjectAnimator.ofFloat(v2, "y",v2.getTop()+v2.getHeight()*dir*2,v2.getTop());
	
			anim1B.setInterpolator(new DecelerateInterpolator());
			anim2B.setInterpolator(new DecelerateInterpolator());
			
			anim1A.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator anim){}
				@Override
				public void onAnimationEnd(Animator anim)
				{
					animateMe2(v1,v2,v3,0);
				}
				@Override
				public void onAnimationCancel(Animator anim) {}
				@Override
				public void onAnimationRepeat(Animator anim) {}
			});
			if(v3!=null)
			{
				ObjectAnimator anim3A = ObjectAnimator.ofFloat(v3, "y",v3.getTop(),v3.getTop()-v3.getHeight()*dir*2);
				ObjectAnimator anim3B = ObjectAnimator.ofFloat(v3, "y",v3.getTop()+v3.getHeight()*dir*2,v3.getTop());
				anim3B.setInterpolator(new DecelerateInterpolator());
				animSetB.play(anim1A).with(anim2A).with(anim3A).before(anim1B).before(anim2B).before(anim3B);
			}
			else animSetB.play(anim1A).with(anim2A).before(anim1B).before(anim2B);
			// This applies to every child animator, so each phase takes this long.
			animSetB.setDuration(SDK<21?450:750);
			animSetB.start();
		}		
	}

	void animateClock(int dir,int len)
	{
		if(SDK>11)
		{
			AnimatorSet animSetB = new AnimatorSet();
			ObjectAnimator anim1B =
				ObjectAnimator.ofFloat(
					clockOnTimeLayout,"x",clockOnTimeLayout.getWidth()*dir,0
					);
			anim1B.setDuration(len);
			// Nine repeats give ten passes in all, so the sweep lasts 10 * len ms.
			anim1B.setRepeatCount(9);
			anim1B.setRepeatMode(ValueAnimator.RESTART);
			animSetB.play(anim1B);
			animSetB.start();
		}
	}

	//WARNING: SUPPORTS ONLY -1..0..1
	void animateDonut(float curPos_m1_0_1, int length, String errorMsg)
	{
		// Maps the input range -1..1 onto 0..1, so -1 gives 0, 0 gives 0.5 and 1 gives 1. The
		// check below runs on the mapped value, so only inputs outside -2..2 are caught and
		// replaced by the centre with an error text.
		curPos_m1_0_1=.5f*(1f+curPos_m1_0_1);
		if(curPos_m1_0_1<-.5f || curPos_m1_0_1>1.5f)
		{
			curPos_m1_0_1=.5f;
			errorMsg="act on situation";
		}
		
		if(errorMsg.equals(""))
		{
			// The view's tag must already hold a Float before the first call, or this cast throws.
			// Returning on an unchanged position avoids restarting the slide.
			if(curPos_m1_0_1==(float)((Float)busBunchingView.getTag())) return;
			busBunchingView.findViewById(R.id.onTimeDonutImageView).setVisibility(View.VISIBLE);
			busBunchingView.findViewById(R.id.onTimeDonutTextView).setVisibility(View.GONE);
			busBunchingView.setTag(curPos_m1_0_1);
			// Keeps a 20px inset on each side. For a width of 400 and an image 60 wide, a position
			// of 0.5 gives 20 + 300 * 0.5 = 170.
			float xx=20+(busBunchingView.getWidth()-40
				-busBunchingView.findViewById(R.id.onTimeDonutImageView).getWidth())*curPos_m1_0_1;
			if(SDK>10)
			{
				
				AnimatorSet animSetB = new AnimatorSet();
				ObjectAnimator anim1B = ObjectAnimator.ofFloat(
					busBunchingView.findViewById(R.id.onTimeDonutImageView),"x",xx);
				anim1B.setDuration(length);
				animSetB.play(anim1B);
				animSetB.setInterpolator(new AccelerateDecelerateInterpolator());
				animSetB.start();
			}
			else
			{
				// Below SDK 11 there are no property animators, so the donut is repositioned at
				// once through its margins in a 40dp square.
				int ww=(int)(40*density);
				RelativeLayout.LayoutParams LP=(new RelativeLayout.LayoutParams(ww,ww));
				LP.setMargins((int)xx,0,0,(int)(-3*density));
				LP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				busBunchingView.findViewById(R.id.onTimeDonutImageView).setLayoutParams(LP);
				busBunchingView.findViewById(R.id.onTimeDonutImageView).requestLayout();
			}     
		}
		else //error with msg to display
		{
			busBunchingView.setTag(curPos_m1_0_1);
			busBunchingView.findViewById(R.id.onTimeDonutImageView).setVisibility(View.GONE);
			busBunchingView.findViewById(R.id.onTimeDonutTextView).setVisibility(View.VISIBLE);
			((TextView)busBunchingView.findViewById(R.id.onTimeDonutTextView)).setText(errorMsg);
		}
	}

	void animateButonsStop(final boolean acitveOff)
	{
		// Older SDKs swap between the two prepared layout params instead of animating.
		if(SDK<=11)
		{
			if(acitveOff)
				jumpSwitchStopButtonsPanel.setLayoutParams(jumpSwitchStopButtonsPanelRLP1);
			else jumpSwitchStopButtonsPanel.setLayoutParams(jumpSwitchStopButtonsPanelRLP0);
			animateButonsStopOnEnd(acitveOff);
			return;
		}
		// Slides the panel left by its own width to hide it. The hint and time texts are resized
		// only after the slide ends, so they do not shrink while the panel is still visible.
		jumpSwitchStopButtonsPanel.animate().
			translationX(acitveOff?-jumpSwitchStopButtonsPanel.getWidth():0).setDuration(500).
			setListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation) {}
			
			@Override
			public void onAnimationRepeat(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation)
			{
				animateButonsStopOnEnd(acitveOff);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {}
		});
	}

	void animateButonsStopOnEnd(boolean acitveOff)
	{
		buttonStopCurrentHint.setTextSize(
			acitveOff?(smallScreen?6:12):(smallScreen?15:25));
		buttonStopPrevHint.setTextSize(
			acitveOff?(smallScreen?6:12):(smallScreen?11:22));
		buttonStopNextHint.setTextSize(
			acitveOff?(smallScreen?6:12):(smallScreen?11:22));
		buttonStopNext2Hint.setTextSize(
			acitveOff?(smallScreen?6:12):(smallScreen?11:22));
		
		buttonStopCurrentHint.setGravity(acitveOff?Gravity.RIGHT:Gravity.CENTER);
		buttonStopPrevHint.setGravity(acitveOff?Gravity.RIGHT:Gravity.CENTER);
		buttonStopNextHint.setGravity(acitveOff?Gravity.RIGHT:Gravity.CENTER);
		buttonStopNext2Hint.setGravity(acitveOff?Gravity.RIGHT:Gravity.CENTER);
		buttonStopCurrentTime.setGravity(acitveOff?Gravity.RIGHT:Gravity.CENTER);
		buttonStopPrevTime.setGravity(acitveOff?Gravity.RIGHT:Gravity.CENTER);
		buttonStopNextTime.setGravity(acitveOff?Gravity.RIGHT:Gravity.CENTER);
		buttonStopNext2Time.setGravity(acitveOff?Gravity.RIGHT:Gravity.CENTER);
		
		buttonStopCurrentTime.setTextSize(
			acitveOff?(smallScreen?5:10):(smallScreen?10:18));
		buttonStopPrevTime.setTextSize(
			acitveOff?(smallScreen?5:10):(smallScreen?10:18));
		buttonStopNextTime.setTextSize(
			acitveOff?(smallScreen?5:10):(smallScreen?10:18));
		buttonStopNext2Time.setTextSize(
			acitveOff?(smallScreen?5:10):(smallScreen?10:18));
	}

	void locateMe()
	{
		// Tries the device location first, then the current stop's location. If mLastLocation is
		// already set, both branches are skipped and the map is only redrawn.
		if(mLastLocation==null && mLocationManager!=null)
		{
			mLastLocation=mLocationManager.currentLocation;
			setPointOnMap(null);
			if(mLastLocation!=null) return;
		}
		if(mLastLocation==null && currentStopLocation!=null)
		{
			mLastLocation=currentStopLocation;
			setPointOnMap(null);
			if(mLastLocation!=null) return;
		}
		
		setPointOnMap(null);
	}

	void cacheMap()
	{
		// Caching is off unless the user enables it, since it fills storage and needs a network.
		if (! prefs_default.getBoolean("allowCache",false)) {
			mytoast("Forbidden. Enable in Preferences");
		}
		else if (!isOnline()) {
			mytoast("You're offline. Need WiFi!");
		}
		else 
		{		
			AlertDialog mainDlg=new AlertDialog.Builder(this)
			.setTitle("Cache maps 1/2")
			.setMessage("Need to zoom out to boundaries of entire routes\nInclude hidden \"announce stops\"?")
			.setPositiveButton("Include", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton){cacheMapProc(1);}
			})
			.setNeutralButton("Exclude", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton){cacheMapProc(0);}
			})
			.setNegativeButton("Just this area",  new DialogInterface.OnClickListener() 
			{	public void onClick(DialogInterface dialog, int whichButton) {cacheMapProc(-1);}
			})
			.create();
			mainDlg.show();
		}
	}

	/**
	 * 1 zooms to all stops, 0 zooms to the filtered stops, and -1 keeps the area currently shown.
	 */
	void cacheMapProc(int fullRouteIncludeASAndSOAFE_1)
	{
		if(fullRouteIncludeASAndSOAFE_1>=0) 
		{
			double
			minLat=2147483647,maxLat=-2147483648,
			minLong=2147483647,maxLong=-2147483648,
			latitude,longtitude;
			int count=0;
			Cursor c2=null;
			String q1="select * from stops"+
			" "+(	fullRouteIncludeASAndSOAFE_1==1? "":
					"where (annStop=0 or annStop is null)"+
					" or (yard=0 or yard is null)"+
					" or (ledOnly=0 or ledOnly is null)"
					);
			c2=db.rawQuery(q1,null);
			if(c2.getCount()>0) if(c2!=null) if(c2.moveToFirst())
			do
			{
				try
				{
					latitude = c2.getFloat(c2.getColumnIndex("latitude"));
					longtitude = c2.getFloat(c2.getColumnIndex("longitude"));
				} catch (Exception e)
				{latitude=0;longtitude=0;
					e.printStackTrace();
				}
				// Rows with a missing or zero coordinate are skipped, so they cannot stretch the
				// box towards 0,0.
				if(latitude==0||longtitude==0) continue;//to prevent generating fake 0,0 or 0,+x coords
				count++;
				
				if(latitude<minLat)  	minLat=latitude;
				if(latitude>maxLat)		maxLat=latitude;
				if(longtitude<minLong)	minLong=longtitude;
				if(longtitude>maxLong)	maxLong=longtitude;
			} while (c2.moveToNext());	c2.close();
			
			//north, east, south, west
			BoundingBoxE6 boundingBox=new BoundingBoxE6(
				maxLat,maxLong,minLat,minLong);
			mMapView.zoomToBoundingBox(boundingBox);
		}
		
		final CacheManager cacheManager = new CacheManager(mMapView);
		// Five zoom levels are cached, from the maximum down to four below it.
		int zoomMax=mMapView.getMaxZoomLevel(),zoomMin=zoomMax-4,
		tiles=cacheManager.possibleTilesInArea(mMapView.getBoundingBox(), zoomMin , zoomMax);
		// Integer percentage of cache capacity in use. The 1048576 below converts bytes to MiB.
		int p=(int)(100*cacheManager.currentCacheUsage()/cacheManager.cacheCapacity());
		
		Log.d(TAG,
		"Cache: zooms:"+zoomMin+"-"+zoomMax+
		", cacheCapacity="+cacheManager.cacheCapacity()/1048576+"Mb, "+
		"currentCacheUsage="+cacheManager.currentCacheUsage()/1048576+"Mb"
		);
		
		AlertDialog mainDlg=new AlertDialog.Builder(this)
		.setTitle("Cache maps 2/2")
		.setMessage(
		"Will download "+tiles+" tiles"+
		" (about "+tiles/10+" sec/WiFi, "+tiles*3+" min/3G)"+
		"\nCurrent cache SD usage: "+p+"%"
		)
		.setPositiveButton("Start downloading", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// The bounding box is read again at click time, so it reflects any panning done
				// after the dialog opened.
				cacheManager.downloadAreaAsync(main.this, mMapView.getBoundingBox(),
					zoomMin , zoomMax);
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton){}
		})
		.create();
		mainDlg.show();
	}

	@Override
	public void onLowMemory()
	{
		Log.d(TAG,"LOW MEMORY");
		mytoast("LOW MEMORY");
		super.onLowMemory();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Result codes 100 and 101 from the child activity are passed on to this
                // activity's caller, and this screen then closes.
                if (resultCode == 100 || resultCode == 101) {
                    setResult(resultCode, null);
                    finish();
                }
                break;
            case 2:
                Log.d(TAG, "onActivityResult from chat, resultCode=" + resultCode);
                flashNewMessagesIndicator(true);
                break;
            case 999:
                Log.d(TAG, "onActivityResult from 999, resultCode=" + resultCode);
                break;
            // Both firmware preferences are cleared before the dialog, whatever button the user
            // picks later. The dialog appears 500 ms later, posted back to the UI thread from a
            // worker thread.
            case 155: // install
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("lastDownloadedFirmware", "");
                ed.putString("lastDownloadedFirmwareIgnore", "");
                ed.commit();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(main.this).setTitle("Not installed?").setMessage("If you see this message, you are unable to run system Install Dialog or apk is broken. Re-download it later or manually (need PIN)").setPositiveButton("Auto, later", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).setNegativeButton("Ignore this update", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        db.execSQL("insert into logs (type) values (15)");
                                    }
                                }).setNeutralButton("Manually", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent intentP = new Intent(getApplicationContext(), pref.class);
                                        intentP.putExtra("gotoFirmwareDownloads", true);
                                        startActivityForResult(intentP, 1);
                                        overridePendingTransition(R.anim.fade_right_top, R.anim.fade_stay);
                                    }
                                }).create().show();
                            }
                        });
                    }
                });
                thread.start();
                break;
            case 321:
                if (resultCode == Activity.RESULT_OK) {
                    // Sorted by date added ascending, so moveToLast picks the newest image.
                    String sortOrder = MediaStore.Images.Media.DATE_ADDED + " ASC";
                    String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.ImageColumns.ORIENTATION,};
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.DATE_ADDED, null, sortOrder);
                    if (cursor != null) {
                        if (cursor.moveToLast()) {
                            String imageLocation = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                            File file = new File(imageLocation);
                            cursor.close();
                            if (file.exists()) {
                                Log.d(TAG, "taked photo " + imageLocation);
                                // The gallery result replaces any attached photos, so only one
                                // remains. The camera result below appends instead.
                                alertAttachPhotoList.clear();
                                alertAttachPhotoList.add(imageLocation);
                                alertAttachPhotoTextView.setText("Attached " + alertAttachPhotoList.size() + " shot(s)");
                                if (alertButtonSend.getVisibility() != View.VISIBLE) {
                                    alertButtonSend.setVisibility(View.VISIBLE);
                                    // The tag and fade-in are applied only when the send button
                                    // first becomes visible.
                                    alertButtonSend.setTag(5999);
                                    animateMe(alertButtonSend, null, 500, (float) 0.1, 1);
                                }
                            }
                        }
                    }
                }
                break;
            case 322:
                if (data != null) {
                    // The full path is the "dir" extra joined directly to "fileName". No separator
                    // is added, so "dir" must end with one.
                    Log.d(TAG, "taked photo " + data.getStringExtra("dir") + data.getStringExtra("fileName"));
                    alertAttachPhotoList.add(data.getStringExtra("dir") + data.getStringExtra("fileName"));
                    alertAttachPhotoTextView.setText("Attached " + alertAttachPhotoList.size() + " shot(s)");
                    if (alertButtonSend.getVisibility() != View.VISIBLE) {
                        alertButtonSend.setVisibility(View.VISIBLE);
                        alertButtonSend.setTag(5999);
                        animateMe(alertButtonSend, null, 500, (float) 0.1, 1);
                    }
                } else {
                    mytoast("Camera returns no data");
                }
                break;
        }
    }

    String showGPSinfo(boolean alert) {
        String status = "";
        String info = "";
        if (mLocationManager == null) {
            status += "native GPS not enabled";
        } else {
            status += "native GPS enabled";
            info += "Satellites " + (mLocationManager.isGPSEnabled ? "enabled" : "disabled") + ", cells " + (mLocationManager.isNetworkEnabled ? "enabled" : "disabled") + "\n";
            // The update interval is in milliseconds, so 5000 is shown as 5 seconds.
            info += "Fix interval " + (mLocationManager.MIN_TIME_BW_UPDATES_OF_GPS / 1000) + " seconds, update to server every " + locationInterval + " s (force?" + prefs_default.getBoolean("forceLocationInterval1", false) + ")\n";
            info += prefs.getString("currentLocationString", "no GPS yet") + "\n";
            if (mLastLocation != null)
                info += "Accuracy: " + mLastLocation.getAccuracy() + "m, speed: " + (3.6f * mLastLocation.getSpeed()) + "km/h, provider: " + mLastLocation.getProvider();
            if (mLocationManager.isNetworkEnabled)
                info += "\n\nAttention! Coarse Wi-Fi positioning enabled in system";
        }
        status = "GPS report: " + status;
        if (alert)
            new AlertDialog.Builder(this)
                    .setTitle(status)
                    .setMessage(info)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create().show();
        // The report is returned whether or not the dialog is shown.
        return status + " " + info;
    }

    void setMockLocation() {
        if (IncidentLocation != null) {
            // A negative speed can never come from a real fix, so this location can be told apart
            // from GPS data.
            IncidentLocation.setSpeed(-0.999f);
            IncidentLocation.setAccuracy(1);
            IncidentLocation.setTime(System.currentTimeMillis());
            if (buttonMapVirtual.isChecked()
                    &&
                    (prefs_default.getBoolean("autoReturnToCount", false) || prefs_default.getBoolean("mileageReport", false))) {
                // Forwarded to checkService only when the virtual map toggle is on and either
                // auto-return or mileage reporting is enabled.
                startService(new Intent(getApplicationContext(), checkService.class).putExtra("mockLocation", IncidentLocation));
            }
            onLocationDetected(IncidentLocation);
            // Cleared so each incident location is applied only once.
            IncidentLocation = null;
        }//if incidentlocationnull
    }

    // plu is 0 when external power is lost
    void analyzeDCstatus(int plu, int level) {
        // The wake lock also records the power state. Null means external power was present at the
        // last call, so each branch runs once per plug or unplug and not on every repeated status
        // update.
        if (wl == null && plu == 0) {
            Log.d(TAG, "wakelock grabbed!");
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wl.acquire();
            batteryLowImage.setVisibility(View.VISIBLE);
            batteryLowImage.postDelayed(new Runnable() {
                public void run() {
                    batteryLowImage.setVisibility(View.GONE);
                }
            }, 750);
            // Ignition events are logged only when "logIgnition" is on and "omitLog" is off.
            if (!prefs_default.getBoolean("omitLog", false) && prefs_default.getBoolean("logIgnition", false)) {
                String ss = "insert into logs (type,json) values (13,'{`deviceId`:" + prefs.getInt("deviceId", 0) + "}');";
                db.execSQL(ss);
                Log.d(TAG, "analyzeDCstatus: send " + ss);
                postPassLog(
                        currStopid,
                        "1",
                        0,
                        -1,
                        "",
                        "ignOff",
                        defaultPassengerType,
                        ""
                );
                // Falls back to the current stop's location when there is no fix yet. Both can
                // still be null.
                postLocation(mLastLocation == null ? currentStopLocation : mLastLocation, 0, true, "{\"ignOff\":1}");
                postIncidentLogProc(-1, "pwrOff", "", "", "");
                getApplicationContext().startService(new Intent(this, sendService.class).putExtra("fastUpdateDeviceStatus", true));
            }
            // Clears pending message 8 (queued by prepareToDCshutdown) and message 9 before a new
            // shutdown timer is queued, so repeated unplugs cannot stack timers.
            mHandler.removeMessages(8);
            mHandler.removeMessages(9);
            if (DCpowerAlertDialog != null && DCpowerAlertDialog.isShowing())
                DCpowerAlertDialog.cancel();
            // Must run after the removeMessages calls above, or the timer it queues would be
            // removed at once.
            prepareToDCshutdown();
        } else if (wl != null && plu != 0) {
            Log.d(TAG, "wakelock released");
            wl.release();
            wl = null;
            batteryLowImage.setVisibility(View.VISIBLE);
            batteryLowImage.postDelayed(new Runnable() {
                public void run() {
                    batteryLowImage.setVisibility(View.GONE);
                }
            }, 750);
            if (!prefs_default.getBoolean("omitLog", false) && prefs_default.getBoolean("logIgnition", false)) {
                postPassLog(
                        currStopid,
                        "1",
                        0,
                        -1,
                        "",
                        "ignOn",
                        defaultPassengerType,
                        ""
                );
                postLocation(mLastLocation == null ? currentStopLocation : mLastLocation, 0, true, "{\"ignOn\":1}");
                postIncidentLogProc(-1, "pwrOn", "", "", "");
            }
            // Reconnecting drops any pending shutdown timer queued on the earlier unplug.
            mHandler.removeMessages(8);
            mHandler.removeMessages(9);
            if (DCpowerAlertDialog != null && DCpowerAlertDialog.isShowing())
                DCpowerAlertDialog.cancel();
        } else if (plu == 0 && prefs_default.getBoolean("showLowBattery", true)) {
            batteryLowImage.setVisibility(level > 15 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Schedules message 8 after the "dcTimeout" preference, read in minutes. For example, "1.5"
     * gives 90000 ms. A value of 0, a negative value or the default "0" schedules nothing. Text
     * that is not a number, including an empty string, throws NumberFormatException; that is only
     * logged, so the device keeps running.
     */
    void prepareToDCshutdown() {
        try {
            float timeout = Float.parseFloat(prefs_default.getString("dcTimeout", "0"));
            if (timeout > 0) {
                mHandler.sendMessageDelayed(Message.obtain(mHandler, 8, ""), (long) (60000.0f * timeout));
                Log.d(TAG, "prepare ToDCshutdown set timeout=" + timeout);
                mytoast("Will shutdown in " + timeout + " minutes");
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "error parsing timeout, " + e.toString());
        }
    }

	boolean isOutdatedByCalendar(int routeId, int calendarId, boolean showit) {
		// A return of true means the route is out of service now. ignoreCalendars skips every rule
		// and keeps all routes in service.
		if (prefs_default.getBoolean("ignoreCalendars", false)) {
			return false;
		}

		Calendar c = Calendar.getInstance();
		c.setFirstDayOfWeek(Calendar.SUNDAY);
		int dow = c.get(Calendar.DAY_OF_WEEK);// Calendar.SUNDAY
												// ... Calendar.SATURDAY

		boolean res = false;
		int outdated = -1;
		String dateFrom, dateTo, timeFrom, timeTo;

		SimpleDateFormat parseFromD2 = new SimpleDateFormat("yyyy-MM-dd",
				Locale.getDefault());
		SimpleDateFormat parseFromT = new SimpleDateFormat("h:mm aa",
				Locale.getDefault());// 1:00 PM
		SimpleDateFormat parseFromT24 = new SimpleDateFormat("hh:mm:ss",
				Locale.getDefault());// 13:20:10

		String hint = "";
		// route-specific
		if ((routeId > 0) || (calendarId > 0)) {
			String sql = "select * from calendars where ";
			if (routeId > 0)
				sql = sql + "routeId=" + routeId + " order by position";
			else if (calendarId > 0)
				sql = sql + "calendarId=" + calendarId + " order by position";

			Cursor c1 = db.rawQuery(sql, null);
			int driverscount = c1.getCount();

			if (c1 != null && driverscount > 0 && c1.moveToFirst()) {
				// Once any rule exists, the route is out of service unless an active rule matches.
				// With no rules, outdated stays -1 and the method returns false.
				if (outdated == -1) {
					hint += "\nRules exist, set inactive by default";
					outdated = 1;
				}
				int cc = 0;
				do {
					cc++;
					boolean active = (c1.getInt(c1.getColumnIndex("active")) == 1) ? true
							: false;
					int calendarType = c1.getInt(c1.getColumnIndex("calendarType"));

					hint += "\n" + (((active)) ? "ACTIVE" : "INACTIVE")
							+ " RULE #" + cc + ": ";

					// each rule is evaluated on its own
					res = false;

					// date
					if (calendarType <= 1) {
						dateFrom = c1.getString(c1.getColumnIndex("dateFrom"));
						dateTo = c1.getString(c1.getColumnIndex("dateTo"));

						// Type 0 is a single day taken from the date column, and type 1 is a
						// from/to range.
						if (calendarType < 1) {
							hint += "Date\n";
							dateFrom = c1.getString(c1.getColumnIndex("date"));
							dateTo = c1.getString(c1.getColumnIndex("date"));

						} else {
							hint += "Date interval\n";
							// An open end of a date interval is replaced by today's date, shifted
							// by the stored timeshift.
							if (dateFrom.equalsIgnoreCase("")
									|| dateFrom.equalsIgnoreCase("null")) {
								dateFrom = parseFromD2.format(new Date(System
										.currentTimeMillis()
										+ prefs.getLong("timeshift", 0)));
							}
							if (dateTo.equalsIgnoreCase("")
									|| dateTo.equalsIgnoreCase("null")) {
								dateTo = parseFromD2.format(new Date(System
										.currentTimeMillis()
										+ prefs.getLong("timeshift", 0)));
							}
						}

						try {
							Date d1 = parseFromD2.parse(dateFrom);
							Calendar cd1 = Calendar.getInstance();
							cd1.setTime(d1);
							Date d2 = parseFromD2.parse(dateTo);
							Calendar cd2 = Calendar.getInstance();
							cd2.setTime(d2);
							// Today is formatted and parsed back so it sits at midnight like d1
							// and d2. With the raw time of day, today would fall past a range that
							// ends today.
							Calendar currDate = Calendar.getInstance();
							String dateCurrStr = parseFromD2
									.format(Calendar.getInstance().getTime());
							currDate
									.setTime(parseFromD2.parse(dateCurrStr));

							if (showit)
								hint += "" + parseFromD2.format(d1) + " - "
										+ parseFromD2.format(d2);

							long timestampF = cd1.getTimeInMillis() / 1000;
							long timestampT = cd2.getTimeInMillis() / 1000;
							long timestampCurr = currDate.getTimeInMillis() / 1000;
							Log.d(TAG, "(before condition was " + res
									+ "), timestampF=" + timestampF
									+ ", timestampCurr=" + timestampCurr
									+ ", timestampT=" + timestampT);
							// Because & binds tighter than ?:, this reads as (!res & outside) ?
							// false : true. Since res is false here, res becomes true exactly when
							// today falls within from..to, with both ends inclusive.
							res = !res & ((timestampF > timestampCurr || timestampT < timestampCurr)) ? false
									: true;
						} catch (ParseException e) {
							Log.e(TAG, "date parsing error " + e.toString());
							hint += "error parsing '" + dateFrom + " - "
									+ dateTo + "'";
						}
					}

					// day of week
					if (calendarType == 4) {
						hint += "Day of week\n";
						{
							String s = c1.getString(c1.getColumnIndex("days"));
							if (s.length() == 7) {
								if (!res) {
									try {
										int i1 = -1;
										// days holds seven 0/1 flags starting with Sunday, because
										// DAY_OF_WEEK runs from 1 (Sunday) to 7. With "0111110",
										// Monday (2) reads index 1 and matches.
										i1 = dow - 1;
										int i2 = dow;
										res = res | (s.substring(i1, i2)
												.equals("1"));
									} catch (NumberFormatException e) {
										Log.e(TAG, "" + e.toString());
										hint += "error1, ignore";
									}
								} else
									res = true;
							} else {
								hint += "error2, ignore";
							}
						}
					}

					// time

					timeFrom = c1.getString(c1.getColumnIndex("timeFrom"));
					timeTo = c1.getString(c1.getColumnIndex("timeTo"));

					if (calendarType == 2
							|| (!timeFrom.equals("")
									&& !timeTo.equals("")
									&& !timeFrom.equals("null") && !timeTo
										.equals("null"))) {
						hint += "" + ((calendarType == 2) ? "" : ", Extra ")
								+ "Time interval"
								+ ((calendarType == 2) ? "\n" : ": ");
						// Only a type 2 rule can reach here with an open bound. The bound is
						// filled with the current time plus timeshift.
						if (timeFrom.equalsIgnoreCase("")
								|| timeFrom.equalsIgnoreCase("null")) {
							timeFrom = parseFromT.format(new Date(System
									.currentTimeMillis()
									+ prefs.getLong("timeshift", 0)));
						}
						if (timeTo.equalsIgnoreCase("")
								|| timeTo.equalsIgnoreCase("null")) {
							timeTo = parseFromT.format(new Date(System
									.currentTimeMillis()
									+ prefs.getLong("timeshift", 0)));
						}

						try {
							Date t1 = null;
							try {
								t1 = parseFromT.parse(timeFrom);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							// A time is read as 12-hour "1:00 PM" first. Only if that fails on an
							// 8-character value is it read as "13:20:10".
							if (t1 == null && timeFrom.length() == 8) {
								t1 = parseFromT24.parse(timeFrom);
							}
							Calendar ct1 = Calendar.getInstance();
							ct1.setTime(t1);
							if (active) {
								int earlyCalendarAccess = 60;
								try {
									earlyCalendarAccess = Integer
											.parseInt(prefs_default.getString(
													"earlyCalendarAccess",
													"60"));
									Log.d(TAG,
											"isOutdatedByCalendar --> earlyCalendarAccess="
													+ earlyCalendarAccess
													+ ", timeFrom=" + timeFrom);
								} catch (NumberFormatException e) {
								}
								// Active rules open earlier by earlyCalendarAccess minutes,
								// default 60; a setting that does not parse keeps 60. A start of
								// 8:00 AM becomes 420, and a start of 0:30 AM becomes 23:30
								// (1410), which the wrap rule then treats as an overnight span.
								ct1.add(Calendar.MINUTE,
										-earlyCalendarAccess);
							}

							Date t2 = null;
							try {
								t2 = parseFromT.parse(timeTo);
							} catch (ParseException e1) {
								e1.printStackTrace();
							}
							if (t2 == null && timeTo.length() == 8) {
								t2 = parseFromT24.parse(timeTo);
							}
							Calendar ct2 = Calendar.getInstance();
							ct2.setTime(t2);
							Calendar currTime = Calendar.getInstance();

							if (showit)
								hint += "" + parseFromT.format(t1) + " - "
										+ parseFromT.format(t2);

							// Times become minutes since midnight, so 8:30 PM gives 1230. When
							// from > to the interval wraps past midnight: 10:00 PM to 2:00 AM is
							// 1320..120 and matches 1:00 AM (60).
							int t1x = ct1.get(Calendar.MINUTE)
									+ ct1.get(Calendar.HOUR_OF_DAY) * 60;
							int t2x = ct2.get(Calendar.MINUTE)
									+ ct2.get(Calendar.HOUR_OF_DAY) * 60;
							int currx = currTime.get(Calendar.MINUTE)
									+ currTime.get(Calendar.HOUR_OF_DAY) * 60;

							// an interval with from > to wraps past midnight
							boolean tres = (((t1x <= t2x) && (t1x <= currx) && (t2x >= currx)) || ((t1x > t2x) && ((t1x <= currx) || (t2x >= currx))));
							// A time-interval rule (type 2) matches on time alone. For date and
							// day-of-week rules an extra time window can only narrow an existing
							// match. For other types res stays false.
							if (calendarType == 2) {
								res = res | tres;
							} else
								res = res & tres;
						} catch (ParseException e) {
							Log.d(TAG, "time parsing error " + e.toString());
							hint += "error parsing '" + timeFrom + " - "
									+ timeTo + "'";
						}
					}

					if (calendarType > 4) {
						hint += "unknown calendar, ignore";
					}

					// Rules run in position order. A match on an active rule marks the route in
					// service and later rules still run. A match on an inactive rule marks it out
					// of service and ends the loop, overriding any earlier active match. Rules
					// that do not match change nothing.
					if (res) {
						hint += " match => " + "";
						if (!active) {
							hint += " disactivated, stop the analysis";
							outdated = 1;
							break;
						}
						hint += " activated, in service";
						outdated = 0;
					} else {
						hint += " not match => " + "";
						if (active) {
							hint += " not activated, ignore the rule";
						} else {
							hint += " not disabled, ignore the rule";
						}
					}

				} while (c1.moveToNext());
			}
			c1.close();
		}
		// route-specific --end
		if (showit) {
			if (hint.equalsIgnoreCase("")) {
				hint = "No Calendar for this route";
			} else {
				hint += "\n\nResult: " + ((outdated == 1) ? "inactive" : "active") + "\n";
			}

			String hid1 = "\nRoute is not archived? ";
			Cursor c1 = db.rawQuery("select archive from routes where id="
					+ routeId, null);
			if (c1 != null && c1.getCount() > 0) {
				c1.moveToFirst();
				hid1 += " " + (c1.getInt(c1.getColumnIndex("archive")) == 0);
				c1.close();
			} else
				hid1 += " NA";

			hid1 += "\nRouteBlocks: ";
			c1 = db.rawQuery("select * from routeBlocks where routeId="
					+ routeId + " and hidden=0", null);
			hid1 += "amount " + c1.getCount();
			c1.close();
			c1 = db.rawQuery("select * from routeBlocks where routeId="
					+ routeId + " and hidden<>0", null);
			hid1 += ", hidden " + c1.getCount();
			c1.close();

			SimpleDateFormat parseFromTi1 = new SimpleDateFormat(
					"MM/dd HH:mm", Locale.getDefault());
			String title = "Calendar on "
					+ parseFromTi1.format(new Date(System.currentTimeMillis()
							+ prefs.getLong("timeshift", 0)));
			new AlertDialog.Builder(main.this).setTitle(title)
					.setMessage(hint + hid1)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create().show();
		}
		return (outdated == 1);
	}

	/**
	 * Camera.setParameters throws a RuntimeException when the camera rejects a value. The
	 * exception is swallowed, so the camera keeps its previous settings.
	 */
	void setCaperaParameter(Camera.Parameters cameraParameter, String theCase) {
		try {
			mCamera.setParameters(cameraParameter);
		} catch (Exception e) {
		}
	}

	void startTTS() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.ttsLoadingPB).setVisibility(View.VISIBLE);
			}
		});
		// onInit can arrive off the UI thread, so view changes are posted with runOnUiThread.
		tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				main.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.ttsLoadingPB).setVisibility(View.GONE);
					}
				});

				if (status == TextToSpeech.SUCCESS) {
					// Negative results from isLanguageAvailable mean the language is missing or
					// unsupported.
					if (tts.isLanguageAvailable(Locale.ENGLISH) >= 0) {
						// setLanguage runs on a worker thread while the spinner shows. ttsInited
						// is set only after the language is applied.
						Thread tta = new Thread(new Runnable() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										findViewById(R.id.ttsLoadingPB)
												.setVisibility(View.VISIBLE);
									}
								});
								tts.setLanguage(Locale.ENGLISH);
								lastTTSlang = 0;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										findViewById(R.id.ttsLoadingPB)
												.setVisibility(View.GONE);
									}
								});
								ttsInited = true;

								// Sets utteranceDone back to true each time the engine's queue
								// empties.
								brTTS = new BroadcastReceiver() {
									@Override
									public void onReceive(Context context,
											Intent intent) {
										if (intent
												.getAction()
												.equals("android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED")) {
											if (tts != null)
												utteranceDone = true;
										}
									}
								};
								registerReceiver(
										brTTS,
										new IntentFilter(
												"android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED"));
							}
						});
						tta.start();
					} else {
						mytoast("Speech error!\nNo TTS ENGLISH in system");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								buttonVolume
										.setBackgroundResource(R.drawable.upside_button_volume_notts_selector);
							}
						});
					}
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							buttonVolume
									.setBackgroundResource(R.drawable.upside_button_volume_notts_selector);
						}
					});
					Log.d(TAG, "tts starting error!");
					mytoast("Text-to-speech Engine error!");
				}
			}
		});
	}

	String trafficMeter(boolean reset, boolean postit) {
		String res = "";

		List<ApplicationInfo> packages = getPackageManager()
				.getInstalledApplications(0);
		// The app's own uid is found by scanning the installed packages. If none matches, UID
		// stays 0 and an empty string is returned.
		int UID = 0;
		for (android.content.pm.ApplicationInfo aInfo : packages) {
			if (aInfo.packageName.equalsIgnoreCase(getPackageName())) {
				UID = aInfo.uid;
			}
		}

		if (UID != 0) {
			long currx = TrafficStats.getUidRxBytes(UID) / 1024;
			long curtx = TrafficStats.getUidTxBytes(UID) / 1024;
			// Counters are in KB and measured against the baseline saved by the last posting call.
			// abs keeps the figure non-negative if a counter is below that baseline.
			long drx = Math.abs(currx - prefs.getLong("rx", 0));
			long dtx = Math.abs(curtx - prefs.getLong("tx", 0));
			// The extra millisecond keeps the divisor above zero. For example, 90 minutes gives
			// 1.5 h, so 300 KB shows as 200 KB per hour.
			float rxtxHour = (System.currentTimeMillis() + 1 - prefs
					.getLong("rxtxTime", 0)) / (3600 * 1000f);

			// The new baseline is saved after the deltas are taken, so the next report counts from
			// this point.
			if (postit) {
				SharedPreferences.Editor ed = prefs.edit();
				ed.putLong("rx", currx);
				ed.putLong("tx", curtx);
				ed.putLong("rxtxTime", System.currentTimeMillis());
				ed.commit();
			}

			if (!reset) {
				res = "Traffic since Passio is running:";
				res += "\ntotal Download/Upload: " + drx + "/" + dtx + " kb";
				res += "\n(measured in " + (int) (60 * rxtxHour) + " min)";
				res += "\n\naverage per hour: " + (int) (drx / rxtxHour) + "/"
						+ (int) (dtx / rxtxHour) + " kb";

				if (postit) {
					JSONObject json = new JSONObject();
					try {

						json.put("created", "" + _sdfWatchUID.format(new Date()));
						json.put("dl", drx);
						json.put("ul", dtx);
						json.put("period", (int) (60 * rxtxHour));

						// Double quotes in the JSON become backticks before the JSON goes into the
						// single-quoted SQL literal. The row is stored as log type 16.
						String s = "insert into logs (uid,type,json) values (\""
								+ _sdfWatchUID.format(new Date())
								+ "\",16,'"
								+ json.toString().replaceAll("\"", "`") + "')";
						main.db.execSQL(s);
					} catch (Exception e) {
						Log.e(TAG, "rxtx err: " + e.toString());
					}

				}
			}
		}

		return res;
	}

	void recordIncidentVoiceProc() {
		// Each call toggles the recorder: with none it starts one, otherwise it stops and drops
		// the current one.
		if (mediaRecorder == null) {
			if (!getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_MICROPHONE)) {
				alertAttachVoiceTextView.setText("No microphone");
				alertButtonCase1.setEnabled(false);

			} else {
				// MediaRecorder needs this order: source, format, encoder, output file, then
				// prepare and start.
				mediaRecorder = new MediaRecorder();
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				mediaRecorder.setAudioSamplingRate(8000);
				SimpleDateFormat _sdfWatchTimePhoto = new SimpleDateFormat(
						"yyyy-MM-dd_HH-mm-ss_SSS",Locale.getDefault());
				String s = "/passiovoice"
						+ _sdfWatchTimePhoto.format(new Date(System
								.currentTimeMillis() + timeshift)) + ".m4a";
				// The file goes to external storage when it is a writable directory, otherwise to
				// the app's private files directory.
				if (Environment.getExternalStorageDirectory().isDirectory()
						&& Environment.getExternalStorageDirectory()
								.canWrite()) {
					s = Environment.getExternalStorageDirectory() + s;
				} else {
					s = getFileStreamPath("").getAbsolutePath() + s;
				}
				mediaRecorder.setOutputFile(s);
				alertAttachVoiceTextView.setText(s);
				mediaRecorder.setMaxDuration(180000);// 3 min

				mediaRecorder
						.setOnErrorListener(new MediaRecorder.OnErrorListener() {
							@Override
							public void onError(MediaRecorder mr, int what,
									int extra) {
								Log.d(TAG,
										"MediaRecorder.setOnErrorListener, what="
												+ what);
							}
						});

				mediaRecorder
						.setOnInfoListener(new MediaRecorder.OnInfoListener() {
							@Override
							public void onInfo(MediaRecorder mr, int what,
									int extra) {
								// max duration reached: stop recording
								if (what == 800)
									recordIncidentVoiceProc();
							}
						});

				// If prepare or start fails, the recorder is still kept and the button reads Stop.
				// The next call then takes the stop branch and sets mediaRecorder back to null.
				try {
					mediaRecorder.prepare();
					mediaRecorder.start();
					mediaRecorderStartTime = System.currentTimeMillis();
				} catch (IOException e) {
					Log.e(TAG, "recordIncidentVoiceProc: " + e.toString());
				}
				alertButtonCase1.setText("Stop");
				findViewById(R.id.progressBar4).setVisibility(View.VISIBLE);

				mHandler.sendMessageDelayed(Message.obtain(mHandler, 4, ""),
						300);
			}
		} else {
			// A start time of 0 marks that no recording is running.
			mediaRecorderStartTime = 0;
			try {
				mediaRecorder.stop();
				mediaRecorder.reset(); // You can reuse the object by going back
										// to setAudioSource() step
				mediaRecorder.release(); // Now the object cannot be reused
			} catch (Exception e) {
				e.printStackTrace();
			}

			mediaRecorder = null;

			alertButtonCase1.setText("Voice");
			findViewById(R.id.progressBar4).setVisibility(View.GONE);
		}
	}

	/**
	 * The amplitude receiver is registered only once and reused until stopRec unregisters it.
	 */
	public void startRec () {
		Log.d(TAG,"startRec...");

		if (brMicRecAmp==null) {
			brMicRecAmp = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getBooleanExtra("error", false)) {
						mytoast("Recording error");
						stopRec ();
					} else {
						// обновить UI, в идеал не через ресивер, можно как-то по-другому сделать
						float db=(float) intent.getDoubleExtra("db",30);
						// A calibration point counts as set only when its dB is above zero; both
						// points are needed before volume is mapped.
						if (db>0 && volMicLowestDb>0 && volMicHighestDb>0) {
							float dDB=volMicHighestDb-volMicLowestDb;
							float dK=volMicHighestKoeff-volMicLowestKoeff;
							// Guards against division by zero when both points were caught at the
							// same level.
							if (dDB!=0) {
								// Linear mapping between the two calibrated points, not clamped.
								// For example, with 40dB→0.5 and 80dB→1.0, 60dB gives 0.75 (75%)
								// and 100dB gives 1.25.
								float x=(db - volMicLowestDb) / dDB;
								float y=volMicLowestKoeff + x*dK;

								if (findViewById(R.id.volumeMicHint)!=null) {
									try {
										((TextView) findViewById(R.id.volumeMicHint)).setText("Resulting volume: " + (Math.round(100 * y)) + "%");
									} catch (Exception e) {
										Log.e(TAG, "startRec br " + e);
									}
								}
								// исполняется в GUI thread из-за BR + broadcastReceiver
								updateVolumeBigLayoutUI (y, true, true);

							}
						}

						if (logAmplitude) {
							postAmplitudeLog ((int) db);
						}
					}
				}
			};

			registerReceiver(brMicRecAmp,
					new IntentFilter("PassioMicRecAmp"));
		}

		if (extAudioRecorder!=null && extAudioRecorder.getState() == ExtAudioRecorder.State.RECORDING) {
			stopRec();
		}

		if (extAudioRecorder==null) {

			// A freshly created recorder starts after a 1.5 s pause, on the UI thread; an existing
			// idle recorder starts at once.
			extAudioRecorder = ExtAudioRecorder.getInstanse();

			// start recording after a short delay
			new Thread (  new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1500);
					} catch (Exception e) {
						e.printStackTrace();
					}
					runOnUiThread( new Runnable() {
						@Override
						public void run() {
							extAudioRecorder.start(getApplicationContext());
						}
					} );
				}
			} ).start();
		} else {
			extAudioRecorder.start(getApplicationContext());
		}

	}

	/**
	 * Recorder teardown happens only while it is recording, but the receiver is released in either
	 * case.
	 */
	void stopRec() {
		if (extAudioRecorder!=null && extAudioRecorder.getState() == ExtAudioRecorder.State.RECORDING) {
			Log.d(TAG,"stopRec...");
			extAudioRecorder.stop();
			if (extAudioRecorder.pole!=null) {
				try {
					((ViewGroup) extAudioRecorder.pole.getParent()).removeView(extAudioRecorder.pole);
				} catch (Exception e) {
					Log.e (TAG,"stopRec "+e);
				}
			}
			extAudioRecorder=null;
		}
		if (brMicRecAmp!=null) {
			try {
				// unregisterReceiver throws if the receiver is not registered, hence the try.
				unregisterReceiver (brMicRecAmp);
			} catch (Exception e) {
				e.printStackTrace();
			}
			brMicRecAmp=null;
		}
	}

	void toggleVolumeMicPanel () {
		// A null tag means the panel is hidden; the tag is set while it is shown.
		if (volumeMicButton.getTag()==null) {
			// показать
			RelativeLayout.LayoutParams typegroupParams;
			typegroupParams = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			volumeBigLayout.setLayoutParams(typegroupParams);

			LinearLayout volumeMicLL=(LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.volume_mic_tuner, null);
			// The tuner takes the right half of the screen.
			RelativeLayout.LayoutParams typegroupParams1 = new RelativeLayout.LayoutParams(dispWidth / 2, ViewGroup.LayoutParams.MATCH_PARENT);
			typegroupParams1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			typegroupParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			typegroupParams1.setMargins(10, 10, 10, 10);
			volumeMicLL.setLayoutParams(typegroupParams1);
			volumeBigLayout.addView(volumeMicLL);

			// A negative value refreshes labels only, without saving or broadcasting.
			updateVolMicPanelUI (-1);

			volumeMicLL.findViewById(R.id.volimeMicBtnLowest).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// "Catch!" stores the current average amplitude with the current volume
					// factor; "Reset" clears only the dB, leaving the factor.
					if (!((Button)v).getText().toString().equals("Reset")) {
						volMicLowestDb = (float) extAudioRecorder.lastAverageAmp;
						volMicLowestKoeff = volumeKoeff;
					} else {
						volMicLowestDb = 0f;
					}
					updateVolMicPanelUI (extAudioRecorder.lastAverageAmp);
				}
			});
			volumeMicLL.findViewById(R.id.volimeMicBtnHighest).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!((Button)v).getText().toString().equals("Reset")) {
						volMicHighestDb = (float) extAudioRecorder.lastAverageAmp;
						volMicHighestKoeff = volumeKoeff;
					} else {
						volMicHighestDb = 0f;
					}
					updateVolMicPanelUI (extAudioRecorder.lastAverageAmp);
				}
			});

			volumeMicButton.setTag(new Integer(1));
			// The level bar is created only when a recorder exists and has none yet; it is sized
			// half width by a third of height.
			if (extAudioRecorder!=null && extAudioRecorder.pole==null) {
				ImageView pole = new ImageView(this);
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dispWidth / 2, dispHeight / 3 );
				pole.setLayoutParams(p);
				pole.setBackgroundColor(Color.RED);
				((LinearLayout) findViewById(R.id.volumeMicLL)).addView(pole);
				extAudioRecorder.pole = pole;
				extAudioRecorder.initPole(dispWidth / 2, dispHeight / 3);
			}
		} else {
			if (extAudioRecorder!=null && extAudioRecorder.pole!=null) {
				((ViewGroup) extAudioRecorder.pole.getParent()).removeView (extAudioRecorder.pole);
				extAudioRecorder.pole=null;
			}

			volumeBigLayout.setLayoutParams(typegroupParams0);
			((ViewGroup) findViewById(R.id.volumeMicLL).getParent()).removeView (findViewById(R.id.volumeMicLL) );
			volumeMicButton.setTag(null);
		}
	}

	void updateVolMicPanelUI (double db) {
		// Saves the calibration and rebroadcasts the reading, so the receiver immediately
		// recomputes the volume with the new points.
		if (db>0) {
			SharedPreferences.Editor ed=prefs_default.edit();
			ed.putFloat("volMicLowestDb",volMicLowestDb);
			ed.putFloat("volMicLowestKoeff",volMicLowestKoeff);
			ed.putFloat("volMicHighestDb",volMicHighestDb);
			ed.putFloat("volMicHighestKoeff",volMicHighestKoeff);
			ed.apply();
			sendBroadcast(new Intent("PassioMicRecAmp").putExtra("db", db));
		}
		((Button)findViewById(R.id.volimeMicBtnLowest)).setText(volMicLowestDb > 0 ? "Reset" : "Catch!");
		if (volMicLowestDb==0f) {
			((android.widget.TextView) findViewById(R.id.volimeMicTVLowest)).setText("volume not adjusted");
		} else {
			((android.widget.TextView) findViewById(R.id.volimeMicTVLowest)).setText (Math.round(volMicLowestDb)+"dB will decrease volume to "+(Math.round(volMicLowestKoeff*100))+"%");
		}

		((Button)findViewById(R.id.volimeMicBtnHighest)).setText(volMicHighestDb > 0 ? "Reset" : "Catch!");
		if (volMicHighestDb==0f) {
			((android.widget.TextView) findViewById(R.id.volimeMicTVHighest)).setText("volume not adjusted");
		} else {
			((android.widget.TextView) findViewById(R.id.volimeMicTVHighest)).setText (Math.round(volMicHighestDb)+"dB will increase volume to "+(Math.round(volMicHighestKoeff*100))+"%");
		}
	}

	void sendNixplayMessage (String msg, String color) {
		// Empty or null messages are dropped silently.
		if (msg==null || msg.length()==0) {
			return;
		}
		String nixplayIp=prefs_default.getString("nixplayIp","").trim();
		if (nixplayIp.equals("")) {
			mytoast("Nixplay error: wrong device IP");
			return;
		}
		try {


			JSONObject nixplayJson=new JSONObject();
			nixplayJson.put ("message",msg);
			// Settings are stored as strings and sent as JSON strings, not numbers.
			nixplayJson.put ("duration",prefs_default.getString("nixplayDuration","0"));
			nixplayJson.put ("speed",prefs_default.getString ("nixplaySpeed","150"));

			JSONObject nixplayJsonRegion=new JSONObject();
			nixplayJsonRegion.put("top",prefs_default.getString("nixplayTop","0"));
			nixplayJsonRegion.put("left",prefs_default.getString("nixplayLeft","0"));
			nixplayJsonRegion.put("width",prefs_default.getString("nixplayWidth","1000"));
			nixplayJsonRegion.put("height",prefs_default.getString ("nixplayHeight","150"));
			nixplayJsonRegion.put("resolution",prefs_default.getString("nixplayRes","1000"));

			nixplayJson.put("region",nixplayJsonRegion);

			JSONObject nixplayJsonStyle=new JSONObject();
			nixplayJsonStyle.put ("font-family","monospace");
			nixplayJsonStyle.put ("color",prefs_default.getString("nixplayColor","#000000"));
			nixplayJsonStyle.put ("bgcolor",prefs_default.getString ("nixplayBackground","#ffffff"));

			nixplayJson.put("style",nixplayJsonStyle);

			String url="http://"+nixplayIp+"/push-alert";

			AsyncHttpPost post =new AsyncHttpPost(Uri.parse(url));

			JSONObjectBody body = new JSONObjectBody(nixplayJson);
			post.setBody(body);

			// A 500 ms timeout; failures surface only as a toast from the callback.
			post.setTimeout(500);

			Log.d(TAG, "Nixplay@main: Sent to "+url+"&json="+  nixplayJson.toString());
			AsyncHttpClient.getDefaultInstance().executeString(post, new AsyncHttpClient.StringCallback() {

				@Override
				public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, String s) {
					Log.d(TAG,
							"nixplayTest:  answered: "
									+ ( s == null ? s : (s!=null && s.length()>51 ? s.substring(0, 50) : null))
					);
					if (e != null) {
						mytoast("Nixplay connection error "+e);
					}
				}
			});
		} catch (Exception e) {
			Log.e (TAG,"Nixplay: error "+e);
			mytoast("Nixplay JSON error "+e);
		}
	}

	/**
	 * Decodes the block only if no timePointDecoded row with decoded=1 exists for it; ids of zero
	 * or less are ignored.
	 */
	void checkIfTimepointsAreDecoded (final int routeBlockId, boolean prompt) {
		if (routeBlockId<=0) {
			return;
		}
		boolean decoded=false;
		String q1="select decoded from timePointDecoded where decoded=1 and routeBlockId="+routeBlockId+";";
		Cursor c0 = db.rawQuery(q1, null);
		if (c0 != null && c0.getCount() > 0) {
			decoded=true;
		}
		c0.close();

		if (!decoded) {
			if (prompt) {
				// The hint text is set through runOnUiThread, so this may be called from a
				// background thread while decoding runs on that thread.
				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						buttonStopCurrentHint.setText("updating, wait...");
						buttonStopPrevHint.setText("updating, wait...");
						buttonStopNextHint.setText("updating, wait...");
						buttonStopNext2Hint.setText("updating, wait...");
					}
				});
			}
			decodeTimepoint ( routeBlockId );
		}
	}

	/**
	 * Rebuilds the timePoint rows for one route block from the route's JSON file under external
	 * storage. It runs on the calling thread and always writes a timePointDecoded marker at the
	 * end.
	 */
	void decodeTimepoint ( int routeBlockId ) {
		int routeId=getRouteByBlock(routeBlockId);
		try {
			String jsonS = "";
			// If the file is missing or unreadable, jsonS stays empty, the JSONObject constructor
			// throws, and no rows are deleted or inserted.
			String filename = Environment.getExternalStorageDirectory() + "/passio_timepoints/" + routeId + ".json";
			File file = new File(filename);
			if (file.exists() && file.canRead()) {
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line;
				while ((line = br.readLine()) != null) {
					jsonS += line;
				}
			}
			JSONObject jsonRoute = new JSONObject(jsonS);
			db.beginTransaction();
			// Old rows for this block are deleted inside the same transaction as the new inserts.
			db.execSQL("delete from timePoint where routeBlockId="+routeBlockId+";");
			int amountTimePoints=0;

			long millisDecode=0; long millisWhile=0; long millisWhile2=0; long millisSql=0; long millisSql2=0;

			try {

			if (!jsonRoute.isNull("routeBlock")) {
				JSONArray blocks=jsonRoute.getJSONArray("routeBlock");
				for (int is=0;is<blocks.length();is++) {
					// Only the block whose id equals routeBlockId is decoded; other blocks in the
					// file are ignored.
					if (blocks.getJSONObject(is).has("id") && blocks.getJSONObject(is).getInt("id")==routeBlockId) {
						int archive=0;
						try {
							archive=blocks.getJSONObject(is).getInt("archive");
						} catch (JSONException e) {
							Log.e (TAG,"decodeTimepoint123 "+e);
						}
						// A missing or non-integer "archive" leaves archive at 0, so the block is
						// still decoded.
						if (archive!=1) {
								if (!blocks.getJSONObject(is).isNull("trip")) {
									JSONArray trip=blocks.getJSONObject(is).getJSONArray("trip");
									for (int ie=0;ie<trip.length();ie++) {
										trip.getJSONObject(ie).getInt("id");
										try {
											int routeBlockIdThis=trip.getJSONObject(ie).getInt("routeBlockId");
											if (routeBlockId!=routeBlockIdThis) {
												// A mismatch is only logged; the trip's rows are
												// still stored under the requested routeBlockId.
												Log.e (TAG,"decodeTimepoint attention, inside block for "+routeBlockId+" was found foreign routeBlockIdThis="+routeBlockIdThis);
											}
										} catch (JSONException e) {
											Log.e (TAG,"decodeTimepoint321"+e);
										}
										if (!trip.getJSONObject(ie).isNull("timePoint")) {
											// Quote characters are turned into spaces before the
											// Base64 decode.
											String timePointBase64 = trip.getJSONObject(ie).getString("timePoint").replaceAll("\"", " ");
											try {
												long millisDecodeStart=System.currentTimeMillis();
												byte[] timePointByte = Base64.decode(timePointBase64, 0);
												millisDecode+=System.currentTimeMillis()-millisDecodeStart;

												int timePointByteLength = timePointByte.length * 8;
												if (timePointByte.length > 0) {
													BitSet bitSet0 = BitSet.valueOf(timePointByte);
													BitSet bitSet = new BitSet(bitSet0.size());
													int L;
													// reverse the bit order inside each byte
													for (L = 0; L < bitSet0.size(); L++) {
														// Bit L of byte L/8 moves to position 7-tale of the
														// same byte; for example L=9 becomes 14.
														int tale = L % 8;
														if (bitSet0.get(L)) {
															bitSet.set(7 - tale + L / 8 * 8);
														}
														if (L >= timePointByteLength) {

															break;
														}
													}
													// The field width is read from the first byte in its
													// original bit order, as an unsigned value 0..255.
													// For example, 0x20 gives 32-bit ids.
													int bigintLen = bitSet0.get(0, 8).toByteArray()[0] & 0xff;

													// Records start right after the length byte.
													int bitSetI = 8;
													// length() is the highest set bit plus one, so
													// trailing zero bits after the last record never
													// start another loop pass.
													timePointByteLength = bitSet.length();
													// each field starts with a flag bit: 0 - the value follows, 1 - the field is absent
													while (bitSetI < timePointByteLength) {
														long millisWhileStart=System.currentTimeMillis();
														long[] timePointId;
														// Each record holds timePointId, tripId and
														// routeStopId (bigintLen bits each), a 24-bit time
														// and a skip bit. Every field has a leading flag
														// bit: 0 means the value follows, 1 means it is
														// absent and takes only that flag bit.
														if (!bitSet.get(bitSetI)) {
															bitSetI++;
															BitSet bitSet01 = new BitSet(bigintLen);
															// Bits arrive most significant first and are
															// mirrored, so toLongArray()[0] holds the low 64
															// bits. For example, with bigintLen 4, the bits
															// 1,0,1,1 give 11.
															for (L = 0; L < bigintLen; L++) {
																if (bitSet.get(bitSetI + L)) {
																	bitSet01.set(bigintLen - 1 - L);
																}
															}
															timePointId = bitSet01.toLongArray();
															bitSetI += bigintLen;
														} else {
															timePointId = null;
															bitSetI++;
														}
														millisWhile+=System.currentTimeMillis()-millisWhileStart;

														long millisWhile2Start=System.currentTimeMillis();
														long[] tripIds;
														if (!bitSet.get(bitSetI)) {
															bitSetI++;
															BitSet bitSet01 = new BitSet(bigintLen);
															for (L = 0; L < bigintLen; L++) {
																if (bitSet.get(bitSetI + L)) {
																	bitSet01.set(bigintLen - 1 - L);
																}
															}
															tripIds = bitSet01.toLongArray();
															bitSetI += bigintLen;
														} else {
															tripIds = null;
															bitSetI++;
														}
														long[] routeStopIds;
														if (!bitSet.get(bitSetI)) {
															bitSetI++;
															BitSet bitSet01 = new BitSet(bigintLen);
															for (L = 0; L < bigintLen; L++) {
																if (bitSet.get(bitSetI + L)) {
																	bitSet01.set(bigintLen - 1 - L);
																}
															}
															routeStopIds = bitSet01.toLongArray();
															bitSetI += bigintLen;
														} else {
															routeStopIds = null;
															bitSetI++;
														}
														byte[] values;
														if (!bitSet.get(bitSetI)) {
															bitSetI++;
															// The time is stored as three bytes. toByteArray is
															// little-endian, so values[0] is the lowest byte.
															// For example, 0x0C1E05 gives values {5,30,12},
															// written as "12:30:05".
															BitSet bitSet01 = new BitSet(24);
															for (L = 0; L < 24; L++) {
																if (bitSet.get(bitSetI + L)) {
																	bitSet01.set(23 - L);
																}
															}
															// toByteArray drops high zero bytes; they are padded
															// back, so hour 0 keeps three bytes.
															values = Arrays.copyOf(bitSet01.toByteArray(), 3);
															bitSetI += 24;
														} else {
															values = null;
															bitSetI++;
														}
														boolean skip;
														// When present, the skip value is the single bit
														// after its flag; when absent, skip is false.
														if (!bitSet.get(bitSetI)) {
															bitSetI++;
															skip = bitSet.get(bitSetI);
															bitSetI++;
														} else {
															skip = false;
															bitSetI++;
														}
														millisWhile2+=System.currentTimeMillis()-millisWhile2Start;

														// A row is stored only when trip and stop ids exist
														// and there is either a full 3-byte time or skip.
														// Skipped rows get an empty value string.
														if (tripIds != null && tripIds.length > 0 && routeStopIds != null && routeStopIds.length > 0 && ((values != null && values.length == 3) || skip)) {
															long millisSqlStart=System.currentTimeMillis();
															String q="insert into timePoint (tripId,routeBlockId,routeStopId,value,skip,timePointId) values ("
																	+ tripIds[0]+","
																	+ routeBlockId+","
																	+ routeStopIds[0]+","
																	+ "\""+(skip ? "" : (values != null && values.length == 3 ? (values[2] < 10 ? "0" : "")+values[2]+":"+(values[1] < 10 ? "0" : "")+values[1]+":"+(values[0] < 10 ? "0" : "")+values[0] : ""))+"\"" +","
																	+ (skip ? 1 : 0)+","
																	+ (timePointId != null && timePointId.length > 0 ? timePointId[0] : 0)+");";
															millisSql+=System.currentTimeMillis()-millisSqlStart;

															long millisSql2Start=System.currentTimeMillis();
															db.execSQL(q);
															millisSql2+=System.currentTimeMillis()-millisSql2Start;
															amountTimePoints++;
														}
													
													}
												}
											} catch (Exception e) {
												// An error here ends only this trip's payload; rows
												// already inserted for it remain.
												Log.e (TAG,"timePoint: error while decoding "+e);
											}
										}
									}
								}
						}
					}
				}
			}
			} catch (JSONException e) {
				Log.e (TAG,"sendService timepoint thread err "+ e);
				// the block's earlier rows stay
				db.endTransaction();
				throw e;
			}

			db.setTransactionSuccessful();
			db.endTransaction();

		} catch (Exception e) {
			Log.e (TAG,"main:decodeTimepoint "+e);
		}
		// The marker is written even when reading or parsing failed, so
		// checkIfTimepointsAreDecoded will not decode this block again.
		db.execSQL("insert into timePointDecoded (decoded,routeBlockId) values (1,"+routeBlockId+");");
	}

}
