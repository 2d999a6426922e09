/*
 * Estimates the height of the system navigation bar in density-independent pixels.
 * GetNavigationBarHeight decides whether a bar is present and fills the shared resources and
 * displayMetrics fields. GetNavigationBarSize then reads those fields, so it relies on being
 * called from there.
 */
package com.telrenex.android;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DeviceSpec {
	private Display display;
	private DisplayMetrics realDisplayMetrics;
	private DisplayMetrics displayMetrics;
	private Resources resources;
	private WindowManager windowManager;
	private int resourceID;

	public DeviceSpec() {
		resourceID = -1;
		display = null;
		displayMetrics = null;
		realDisplayMetrics = null;
		resources = null;
		windowManager = null;
	}

	/**
	 * Returns 0 when no bar is detected or any exception is raised. On API 17 and later, a bar is
	 * assumed when the app-visible height differs from the real display height.
	 */
	public double GetNavigationBarHeight(Context passedContext) {
		try {
			windowManager = (WindowManager) passedContext
					.getSystemService(Context.WINDOW_SERVICE);
			display = windowManager.getDefaultDisplay();
			displayMetrics = new DisplayMetrics();

			if (Build.VERSION.SDK_INT >= 17) {
				realDisplayMetrics = new DisplayMetrics();
				display.getMetrics(displayMetrics);
				display.getRealMetrics(realDisplayMetrics);

				// A differing height is taken as a sign that a bar is present. The result then
				// comes from the dimen resource, not from the size of the difference.
				if (displayMetrics.heightPixels != realDisplayMetrics.heightPixels) {
					resources = passedContext.getResources();
					return GetNavigationBarSize(passedContext);
				}
			} else {
				// Before API 17 the real display height is not read. The framework boolean
				// config_showNavigationBar decides instead, and a resource id of 0 means it was
				// not found.
				display.getMetrics(displayMetrics);
				resources = passedContext.getResources();
				resourceID = resources.getIdentifier("config_showNavigationBar",
						"bool", "android");

				if (resourceID > 0) {
					if (resources.getBoolean(resourceID)) {
						return GetNavigationBarSize(passedContext);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return 0;
	}

	private double GetNavigationBarSize(Context passedContext) {
		resourceID = resources.getIdentifier("navigation_bar_height", "dimen",
				"android");

		if (resourceID > 0) {
			// Pixels are divided by density: for example, 96 px at density 2.0 gives 48.
			return resources.getDimensionPixelSize(resourceID)
					/ displayMetrics.density;
		}
		return 0;
	}
}
