/*
 * Builds the settings screen from pref.xml, then fills it in at runtime. The three beep lists get
 * their entries from the add-on sound folder. The firmware subscreen gets one entry per downloaded
 * package. The restart and exit entries close the screen with result 100 or 101. For a restart, an
 * alarm brings login back shortly afterwards. For an exit, broadcasts tell the services to stop.
 */
package com.telrenex.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The settings screen (res/xml/pref.xml, default SharedPreferences).
 * Result 100: restart the app (the callers close their screens, login comes back); 101: exit.
 * Extra gotoFirmwareDownloads opens the firmware downloads list directly.
 */
@SuppressWarnings("deprecation")
public class pref extends PreferenceActivity {

	String TAG = "djd";
	SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The private "Passio" file is only read here, for the last downloaded firmware paths; the
		// settings themselves are kept by pref.xml in the default prefs.
		prefs = getApplicationContext().getSharedPreferences("Passio", MODE_PRIVATE);
		addPreferencesFromResource(R.xml.pref);

		// pref.xml must declare these keys as list preferences, because fillSounds casts the found
		// preference and uses it without a null check.
		fillSounds("beepName");
		fillSounds("beepNameStopRequest");
		fillSounds("beepNameStopRequest2");
		fillFirmware();

		findPreference("restartApp").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// The fixed request code with FLAG_CANCEL_CURRENT replaces any restart already
				// pending, so repeated taps schedule a single launch of login, about 1.5 s after
				// this screen has finished.
				PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 10002,
						new Intent(getApplicationContext(), login.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_CANCEL_CURRENT);
				((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1500, pi);
				setResult(100);
				finish();
				return true;
			}
		});
		findPreference("exitApp").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// PassioCheckServiceFinish makes checkService stop itself; it is sent before
				// finish() so the background service is gone whether or not the app comes back.
				sendBroadcast(new Intent("PassioServiceStop"));
				sendBroadcast(new Intent("PassioCheckServiceFinish"));
				setResult(101);
				finish();
				return true;
			}
		});

		// Runs after fillFirmware, so the subscreen shown in place of the root screen already
		// holds its entries.
		if (getIntent().getBooleanExtra("gotoFirmwareDownloads", false))
			setPreferenceScreen((PreferenceScreen) findPreference("firmwareDownloads"));
	}

	/**
	 * Sound choices: "default" (the built-in beep) for beepName, "disabled" (no beep) for the stop-request beeps, and the files in /sdcard/passio_addons/.
	 */
	void fillSounds(String key) {
		ArrayList<String> names = new ArrayList<String>();
		// Entries and values are the same strings, so the stored value is either this first word
		// or a bare file name from the add-on folder.
		names.add(key.equals("beepName") ? "default" : "disabled");
		File[] files = new File(Environment.getExternalStorageDirectory(), "passio_addons").listFiles();
		// listFiles returns null when the folder is missing or unreadable; then only the first
		// choice is offered.
		if (files != null)
			for (File f : files)
				if (f.isFile())
					names.add(f.getName());
		ListPreference lp = (ListPreference) findPreference(key);
		String[] a = names.toArray(new String[names.size()]);
		lp.setEntries(a);
		lp.setEntryValues(a);
	}

	/**
	 * Lists the downloaded firmware packages: the last downloaded ones and the .apk files in the
	 * storage and download folders; a click opens the system installer.
	 */
	void fillFirmware() {
		PreferenceScreen screen = (PreferenceScreen) findPreference("firmwareDownloads");
		// A LinkedHashSet keeps the order in which files are found and lists a file once when two
		// sources give the same path.
		Set<File> apks = new LinkedHashSet<File>();
		for (String k : new String[] { "lastDownloadedFirmware", "lastDownloadedFirmwareIgnore" }) {
			String s = prefs.getString(k, "");
			// An empty pref or a path whose file no longer exists is skipped.
			if (!s.equals("") && new File(s).isFile())
				apks.add(new File(s));
		}
		File[] dirs = { Environment.getExternalStorageDirectory(),
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getFilesDir() };
		for (File d : dirs) {
			// Only the top level of each folder is scanned, and a null folder is passed over.
			File[] files = d != null ? d.listFiles() : null;
			if (files != null)
				for (File f : files)
					if (f.isFile() && f.getName().toLowerCase(Locale.US).endsWith(".apk"))
						apks.add(f);
		}
		for (final File f : apks) {
			Preference p = new Preference(this);
			// These entries are built at runtime and are not saved to the preferences.
			p.setPersistent(false);
			p.setTitle(f.getName());
			p.setSummary(f.getAbsolutePath() + ", " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(f.lastModified())));
			p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The installer gets a file Uri; when no activity accepts it, a toast shows
					// the path so the package can be installed by hand.
					intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						startActivity(intent);
					} catch (Exception e) {
						Log.e(TAG, "pref: installer " + e);
						Toast.makeText(getApplicationContext(), "System error. Run manually " + f.getAbsolutePath(), Toast.LENGTH_LONG).show();
					}
					return true;
				}
			});
			screen.addPreference(p);
		}
		// A disabled placeholder keeps the subscreen from opening empty.
		if (apks.isEmpty()) {
			Preference p = new Preference(this);
			p.setPersistent(false);
			p.setTitle("No downloaded firmware");
			p.setEnabled(false);
			screen.addPreference(p);
		}
	}
}
