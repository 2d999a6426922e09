package com.telrenex.android;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.brilabex.sdk.remoteapi.Api;
import com.brilabex.sdk.remoteapi.ApiCallback;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.overlays.FolderOverlay;
import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;

/**
 * The activity registers itself as the listener for clicks, long clicks, touches, seek bars,
 * toggles, audio focus and location detection, so each callback receives events from many sources
 * and must tell them apart by the view or argument passed in.
 */
public class main extends Activity implements View.OnLongClickListener, View.OnClickListener, 
	OnLocationDetectectionListener, AudioManager.OnAudioFocusChangeListener, View.OnTouchListener,
	SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener


{
	/**
	 * Static fields are shared by every instance of this activity and are reachable from other
	 * classes as main.audioManager and main.db.
	 */
	public static AudioManager audioManager;
	
	public static SQLiteDatabase db;
	
    BroadcastReceiver brNotif, brChathead;
		
	int SDK;

    Runtime runtime = null;

	String TAG = "djd";
	
	BroadcastReceiver _clockbroadcastReceiver;

	BroadcastReceiver receiverMainStop;
	boolean smallScreen = false;
	boolean OOS = false;
	
	SharedPreferences prefs;
	SharedPreferences prefs_default;
	AlertDialog infoDialog;
	private static IMapController mMapController = null;

	Button
		buttonLogin,

    	buttonIndicatorArrowIn,
    	buttonMinusOff,
    	buttonMinusOn,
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
	TextView clockLablel;
	TextView clockLablelAM;
	TextView clockLableDim = null;
	TextView alertAttachVoiceTextView;
	/**
	 * Starts as an empty string rather than null, so string methods can be called on it before the
	 * first assignment.
	 */
	String alertAttachVoiceTextViewS = "";
	
	TextView logTextView = null;
	EditText dialogE;
	Button dialogS1, dialogS2, dialogS3;
	AlertDialog DCpowerAlertDialog = null;

	LinearLayout leftDotsLayout;

	ImageView batteryLowImage;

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
	ImageButton brightnessButton, camToggleButton, mapToggleButton;
	LinearLayout jumpSwitchStopButtonsPanel;
	
    RelativeLayout 
    	volumeBigLayout;
    LinearLayout 
    	volumeBigScrollview;

	int[] briValues;

	int dispHeight, dispWidth;

	boolean
		showMap = true,
		fromBoot = false,
		inited = false;
    
	boolean 
		LEDdisplay1Active = false,
		need2resetAPC = false;

    long 
		justForActivityResult999Call = 0, 
		LEDdisplay1Countdown = 0;
    /**
     * Nullable so that "no value yet" (null) stays distinct from a code of 0.
     */
    Integer LEDdisplayPRcode = null;

	long mediaRecorderStartTime = 0;
	long lastAPCdoorsRequested = 0;
	
	SurfaceView cameraSurface = null;
	SurfaceHolder cameraSurfaceHolder;

	Camera mCamera = null;

	Typeface font, fontCenturyGothic = null;

	float density; 
	
	float 
		volume = 0, volumeInt = 0, volumeExt = 0, volumeKoeff = 1, 
		volMicLowestDb = 0, volMicLowestKoeff = 0, volMicHighestDb = 0, volMicHighestKoeff = 0;
	
	
	int 
		volumePan = 0,
		lastStopAnnouncedId = 0;

	MediaPlayer mp3player;
	long soundLen;
	SoundPool soundPool = null;

	long 
		timeshift = 0,
		createdSince = 0,
		resumeSince = 0,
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

	boolean cameraCalled = false, pauseHomeProtectionOnce = false;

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
		currentRouteId = -1
		
		;
	
	boolean 
			 ttsInited =  false;
	int lastTTSlang = -1;

	/**
	 * Matching is exact and case-sensitive, so "EN" or "en-US" is not found; only these two-letter
	 * strings match.
	 */
	Set<String> supportedLanguages = new HashSet<>(Arrays.asList("en", "ge", "de", "it", "sp", "es", "ru"));

	PowerManager pm;
	
	/**
	 * All start at -1 rather than 0, so reads made before the first assignment see -1.
	 */
	int
	prevPosition = -1 ,
	prevStopid = -1,
	currStopid = -1,
	currRouteStopid = -1,
	nextPosition = -1,
	nextEtaLevel = -1,
	prevEtaLevel = -1,
	nextStopid = -1;

	int looping = 0,
			  nextRouteBlockId = 0,
			  currentRouteBlockId = -1,
			  currentTrip = -1,
			  onTimeInterval = 0;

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
	int paxLoad = 0;
	
	int
		onCountAPC1 = 0, offCountAPC1 = 0,
		onCountAPC2 = 0, offCountAPC2 = 0,
		onCountAPC3 = 0, offCountAPC3 = 0;
	
	Date lastCurrentEtaTime = null;

	boolean 
		routeEnableAnn = true, 
		wait4fisrtCount = true, 
		locFromMoc = false,
		consolidating = false, 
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
    Boolean mileageReportSent = null;
    String [] OOSitems = null;
    Integer [] OOSids = null;

	RelativeLayout 
			newControllerDimCoverLL;
    
    int doorTrigger = 0;
    int doorState = 0;
	Location mLastLocation = null;
	Location IncidentLocation = null;
	Location prevRideLocation = null;
	Location lastPostloggedLocation = null;

    airplane airplane;

	Api mApi = null;
	ApiCallback mApiCallback = null;

}
