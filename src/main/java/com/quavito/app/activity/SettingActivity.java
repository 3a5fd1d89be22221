/*
 * Shows the settings menu and maps each of four rows to an action: the storage path list, two web
 * pages opened in WebViewActivity through the "url" extra, and a manual update check.
 */
package com.quavito.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.qshareapp.android.R;

import app.media.loader.BaseActivity;

import update.UpdateChecker;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        setTitle(R.string.activity_more);

        // The activity itself handles clicks for all four rows, so onClick must have a case for
        // each id registered here.
        findViewById(R.id.store_path_item).setOnClickListener(this);
        findViewById(R.id.service_item).setOnClickListener(this);
        findViewById(R.id.privacy_item).setOnClickListener(this);
        findViewById(R.id.check_new_version).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        Intent intent;

        switch (v.getId()) {
            case R.id.store_path_item:
                intent = new Intent(this, ShowLocationActivity.class);
                this.startActivity(intent);
                break;
            case R.id.service_item:
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", "http://www.vendor.example/policy/service.html");
                this.startActivity(intent);
                break;
            case R.id.privacy_item:
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", "http://www.vendor.example/policy/policy.html");
                this.startActivity(intent);
                break;
            case R.id.check_new_version:
                // Builds a new checker on every tap and passes true for this user-started check.
                new UpdateChecker(this, true).execute();
                break;
        }

    }

}
