/*
 * Shows a read-only browser for the path given in the intent. onCreate passes every intent extra
 * plus isReadOnly=true to a SelectFragment tagged INBOX, and onActivityReenter forwards successful
 * returns to that fragment.
 */
package com.quavito.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentTransaction;

import cn.qshareapp.android.R;

import java.io.File;

import app.media.loader.BaseActivity;

import app.resource.SelectFragment;

public class FileViewActivity extends BaseActivity {
	public SelectFragment explorerFragment;

	@Override
	public void onActivityReenter(int resultCode, Intent data) {
		super.onActivityReenter(resultCode, data);
		// The fragment is looked up lazily, since after recreation it is only reachable through
		// the fragment manager.
		if (explorerFragment == null) {
			explorerFragment = (SelectFragment) getSupportFragmentManager().findFragmentById(R.id.res_frag);
		}
		if (resultCode == Activity.RESULT_OK && data != null && explorerFragment != null) {
			explorerFragment.handleIntent(data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_explorer);
		applyTitleBarStyle(2);
		String path = getIntent().getStringExtra("path");
		if (TextUtils.isEmpty(path)) {
			finish();
			return;
		}

		// The extras are non-null here, because the path check above needs that extra to exist.
		Bundle bundle = getIntent().getExtras();
		bundle.putBoolean("isReadOnly", true);
		// A recreated activity gets its fragment back from the system.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.res_frag, SelectFragment.class, bundle, "INBOX");
			transaction.commit();
		}

		if (path != null) {
			File file = new File(path);
			// The title is the last segment of the path.
			setTitleText(file.getName());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
