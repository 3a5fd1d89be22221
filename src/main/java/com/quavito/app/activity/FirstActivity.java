/*
 * Chooses the next screen from QSApplication's created-activity count and the startSplash extra,
 * then forwards the launch's extras and data and closes itself.
 */
package com.quavito.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quavito.app.QSApplication;

/**
 * Routes a launch to the splash screen or straight to the main screen.
 */
public class FirstActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Intent next;

		// A missing startSplash extra counts as true, so only an explicit false or more than one
		// created activity skips the splash.
		if (QSApplication.createdActivities <= 1 && intent != null
				&& intent.getBooleanExtra("startSplash", true)) {
			next = new Intent(FirstActivity.this, SplashActivity.class);
		} else {
			next = new Intent(FirstActivity.this, MainActivity.class);
		}
		// CLEAR_TOP brings an existing instance of the target forward by removing the activities
		// above it.
		next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		next.putExtras(intent);
		Uri uri = intent.getData();
		if (uri != null) {
			next.setData(uri);
		}
		startActivity(next);
		finish();
	}
}
