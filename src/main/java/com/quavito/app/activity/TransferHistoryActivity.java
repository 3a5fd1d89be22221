/*
 * Hosts a TransferFragment tagged "HISTORY" in res_frag under the history title, adding it only on
 * first creation. Back presses go to FragmentUtil.handleBack first.
 */
package com.quavito.app.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.qshareapp.android.R;

import app.util.FragmentUtil;

import app.media.loader.BaseActivity;

import app.resource.TransferFragment;

/**
 * 历史记录
 */
public class TransferHistoryActivity extends BaseActivity {
    @Override
    public void onBackPressed() {
        // When handleBack returns false, the back press falls through to the dispatcher's default
        // handling.
        if (!FragmentUtil.handleBack(getSupportFragmentManager())) {
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        setTitle(R.string.history);
        applyTitleBarStyle(2);
        // A recreated activity gets its fragment back from the system.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The fragment is tagged "HISTORY" and has no arguments.
            fragmentTransaction.add(R.id.res_frag, TransferFragment.class, null, "HISTORY");
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
