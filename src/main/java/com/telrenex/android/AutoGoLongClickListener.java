/*
 * Passes true to main's shouldWeAutoGoIS on a long press and returns true, so Android treats the
 * press as handled and fires no click after it.
 */
package com.telrenex.android;

import android.view.View;

class AutoGoLongClickListener implements View.OnLongClickListener {

	final main activity; // Points to the parent Activity

	// Constructor
	AutoGoLongClickListener(main activity2) {
		this.activity = activity2;
	}

	@Override
	public boolean onLongClick(View v) {
		activity.shouldWeAutoGoIS(true);
		return true;
	}
}
