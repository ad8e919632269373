/*
 * Turns a click on any view into finishing the activity given at construction, so a button can
 * close its own screen.
 */
package com.bridaro;

import android.app.Activity;
import android.view.View;

/**
 * Closes the activity it was built with when its view is clicked.
 */
class FinishClickListener implements View.OnClickListener {
	final Activity activity;

	FinishClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.finish();
	}
}
