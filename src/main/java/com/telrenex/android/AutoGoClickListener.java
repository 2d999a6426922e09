/*
 * Passes false to main's shouldWeAutoGoIS on a short tap; AutoGoLongClickListener passes true for
 * a long press.
 */
package com.telrenex.android;

import android.view.View;

class AutoGoClickListener implements View.OnClickListener {
	
		final main activity; // Points to the parent Activity

		// Constructor
		AutoGoClickListener(main activity2) {
			this.activity = activity2;
		}

		@Override
		public void onClick(View v) {
			activity.shouldWeAutoGoIS(false);
		}
}
