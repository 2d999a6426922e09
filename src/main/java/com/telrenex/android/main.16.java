package com.telrenex.android;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.views.MapView;

public class main extends Activity implements View.OnClickListener,
        View.OnLongClickListener, OnLocationDetectectionListener,
        AudioManager.OnAudioFocusChangeListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener,
        CompoundButton.OnCheckedChangeListener

{

    /**
     * Static, so every instance of this activity shares one database handle.
     */
    public static SQLiteDatabase db;
    String TAG = "djd";
    SharedPreferences prefs_default;
    SharedPreferences prefs;
    TextView tvMapDistance;
    LinearLayout leftDotsLayout;
    LinearLayout buttonCenterCoverLL;
    Typeface font;
    float density;
    ToggleButton buttonVolume;
    Button buttonAlert;
    Button buttonTypes;
    Button buttonGroup;
    Button buttonLogin;
    SurfaceView cameraSurface = null;
    SurfaceHolder cameraSurfaceHolder;
    Button buttonIndicatorArrowIn;
    RelativeLayout indicatorNewRL;
    Button buttonPickmeups;
    Button buttonStops;
    Button buttonOn;
    Button buttonOff;
    Button buttonMinusOn;
    Button buttonMinusOff;
    RelativeLayout clockLayout;
    ToggleButton buttonMapVirtual;
    long timeshift = 0;// offset added to the current time for log timestamps
    /**
     * SimpleDateFormat is not thread-safe, so these shared instances must be used from one thread
     * at a time.
     */
    private final SimpleDateFormat _sdfWatchUID = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    private final SimpleDateFormat _sdfWatchTimeCreated = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    TextToSpeech tts = null;
    boolean ttsInited = false;
    LinearLayout upsideMenu;
    int currentRouteBlockId = -1;
    MapView mMapView = null;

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

}
