/*
 * Stands in for the Android system under test: intents the app starts or stops are queued by
 * Robolectric's shadow application, and pump drains them, building each activity or service of the
 * app's package from its class. Activities are kept in launch order; the last one not finishing is
 * the top, and lifecycle tears down finished ones and resumes the new top. Results asked for with
 * startActivityForResult wait in requests until the child finishes, then go to its parent. until
 * and run advance the main looper's clock by the real time passed, so delayed posts fall due as on
 * a device.
 */
package com.telrenex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part of running the app under Robolectric: it does what Android would do with the
 * activities and services the app starts (launches them, delivers results, runs and stops services)
 * while the main looper is pumped.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<Activity> activities = new ArrayList<>();
	/**
	 * Intents that resolve to nothing, to another package, or to a class that cannot be loaded;
	 * they are recorded, never run.
	 */
	public final List<Intent> external = new ArrayList<>();
	/**
	 * Child activity to {parent, request code, requesting intent}; an entry lives until the child
	 * finishes and its result is delivered.
	 */
	final Map<Activity, Object[]> requests = new HashMap<>();
	/**
	 * Keyed by class name, so a second start of the same service reuses its controller and only
	 * gets another start command.
	 */
	final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Start id for the next start command, counting up from 1 across all services.
	 */
	int startId = 1;
	final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
	/**
	 * The activity the host last resumed, or null; start and lifecycle compare against it so no
	 * screen is paused or resumed twice.
	 */
	Activity resumed;

	public <T extends Activity> T start(Class<T> cls, Intent intent) {
		Activity below = top();
		// Only the resumed activity is paused; one already paused is left alone.
		if (below != null && below == resumed) { controllers.get(below).pause(); resumed = null; }
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup().visible();
		activities.add(c.get());
		controllers.put(c.get(), c);
		resumed = c.get();
		return c.get();
	}

	/** As Android does: a finished screen is paused, stopped and destroyed, and the screen below it is resumed. */
	boolean lifecycle() {
		boolean changed = false;
		for (Activity a : new ArrayList<>(activities)) {
			ActivityController<? extends Activity> c = controllers.get(a);
			// Activities without a controller here, such as ones a test adds to activities by
			// hand, are never torn down by the host.
			if (c == null || !a.isFinishing() || a.isDestroyed()) continue;
			if (a == resumed) { c.pause(); resumed = null; }
			c.stop().destroy();
			changed = true;
		}
		Activity t = top();
		// When the top is not the resumed screen because the one covering it finished, the old
		// resumed one is paused first, so two screens are never resumed together.
		if (t != null && t != resumed && controllers.containsKey(t)) {
			if (resumed != null) controllers.get(resumed).pause();
			controllers.get(t).resume();
			resumed = t;
			changed = true;
		}
		// True on any teardown or resume, which makes pump run another pass, since a resumed
		// screen may start more.
		return changed;
	}

	/** The screen on top: the last launched activity that is not finishing. */
	public Activity top() {
		for (int i = activities.size() - 1; i >= 0; i--) if (!activities.get(i).isFinishing()) return activities.get(i);
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = services.get(cls.getName());
		return c == null ? null : (T) c.get();
	}

	/** Runs what is due on the main looper and what the app started, until nothing new comes. */
	public void pump() {
		boolean more = true;
		while (more) {
			// Each pass can start new work (a service may start an activity, a finished child
			// frees a result), so passes repeat until one does nothing.
			more = false;
			shadowOf(Looper.getMainLooper()).idle();
			Intent i;
			while ((i = shadowOf(app).getNextStartedService()) != null) { runService(i); more = true; }
			while ((i = shadowOf(app).getNextStoppedService()) != null) { stopService(i); more = true; }
			while ((i = shadowOf(app).getNextStartedActivity()) != null) { launch(i); more = true; }
			for (String name : new ArrayList<>(services.keySet())) {
				// Services that called stopSelf are destroyed and dropped, so a later start builds
				// a fresh one.
				if (shadowOf(services.get(name).get()).isStoppedBySelf()) { services.remove(name).destroy(); more = true; }
			}
			for (Activity a : new ArrayList<>(activities)) {
				Object[] req = requests.remove(a);
				// A child still running keeps its entry; removing and putting it back leaves the
				// map as it was.
				if (req != null && !a.isFinishing()) requests.put(a, req);
				else if (req != null) {
					ShadowActivity s = shadowOf(a);
					// Robolectric finds the request code from the requesting intent in req[2];
					// req[1] is not read here.
					shadowOf((Activity) req[0]).receiveResult((Intent) req[2], s.getResultCode(), s.getResultIntent());
					more = true;
				}
			}
			if (lifecycle()) more = true;
		}
	}

	/** Pumps until the condition holds or the time is up, the device's clock following the real one. */
	public boolean until(BooleanSupplier condition, long ms) {
		// last marks how far the looper clock has been moved; each round moves it by the real time
		// since, pump and sleep included, so a 5 ms pump and a 20 ms sleep advance it about 25 ms.
		long start = System.currentTimeMillis(), last = start;
		while (true) {
			pump();
			// The condition is tested before the time check, so it gets at least one try even when
			// ms is 0.
			if (condition.getAsBoolean()) return true;
			long now = System.currentTimeMillis();
			if (now - start > ms) return false;
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - last));
			last = System.currentTimeMillis();
		}
	}

	/** Pumps for the given time, as the clock runs on a device. */
	public void run(long ms) {
		// A condition that never holds makes until spend the whole time, overrunning by at most
		// one pump and one 20 ms sleep.
		until(() -> false, ms);
	}

	ComponentName resolve(Intent i, boolean service) {
		if (i.getComponent() != null) return i.getComponent();
		ResolveInfo r = service ? app.getPackageManager().resolveService(i, 0) : app.getPackageManager().resolveActivity(i, 0);
		if (r == null) return null;
		return service ? new ComponentName(r.serviceInfo.packageName, r.serviceInfo.name)
				: new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
	}

	@SuppressWarnings("unchecked")
	void runService(Intent i) {
		ComponentName cn = resolve(i, true);
		if (cn == null || !cn.getPackageName().equals(app.getPackageName())) { external.add(i); return; }
		ServiceController<? extends Service> c = services.get(cn.getClassName());
		try {
			if (c == null) {
				// Built and created once per class from the first intent; later starts only send
				// another start command.
				c = Robolectric.buildService((Class<? extends Service>) Class.forName(cn.getClassName()), i).create();
				services.put(cn.getClassName(), c);
			}
			c.withIntent(i).startCommand(0, startId++);
		} catch (ClassNotFoundException e) {
			external.add(i);
		}
	}

	void stopService(Intent i) {
		ComponentName cn = resolve(i, true);
		// Stopping a service the host never started is ignored.
		if (cn != null && services.containsKey(cn.getClassName())) services.remove(cn.getClassName()).destroy();
	}

	@SuppressWarnings("unchecked")
	void launch(Intent i) {
		ComponentName cn = resolve(i, false);
		if (cn == null || !cn.getPackageName().equals(app.getPackageName())) { external.add(i); return; }
		Activity parent = top();
		// If the top screen's next pending for-result launch matches this intent by filterEquals,
		// it is consumed so the result can go back; otherwise fr is cleared and this is a plain
		// launch.
		ShadowActivity.IntentForResult fr = parent == null ? null : shadowOf(parent).peekNextStartedActivityForResult();
		if (fr != null && fr.intent.filterEquals(i)) shadowOf(parent).getNextStartedActivityForResult(); else fr = null;
		try {
			Activity a = start((Class<? extends Activity>) Class.forName(cn.getClassName()), i);
			// A negative request code means no result is expected, as with startActivity.
			if (fr != null && fr.requestCode >= 0) requests.put(a, new Object[] {parent, fr.requestCode, fr.intent});
		} catch (ClassNotFoundException e) {
			external.add(i);
		}
	}
}
