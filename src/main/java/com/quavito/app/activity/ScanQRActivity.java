/*
 * Runs a camera scanner limited to QR codes and returns what it reads to the caller. Each onStart
 * checks camera permission after a short delay, then either starts scanning or launches
 * PermissionsActivity with request code 26112. That screen's result either restarts the camera or
 * closes this one. onStop stops the camera and sets isStopped so a pending start is dropped. A
 * successful scan returns RESULT_OK with either a decoded ChatState under "ap_res" or the raw text
 * under "result".
 */
package com.quavito.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;

import cn.qshareapp.android.R;

import com.quavito.qrcode.core.BarcodeType;
import com.quavito.qrcode.zbar.ZBarView;

import common.BitOps;

import app.mime.PermissionRequest;

import java.util.ArrayList;

import app.media.loader.BaseActivity;

import app.group.HotspotCodec;

import app.chat.ChatState;

import scanner.QRCodeView;

public class ScanQRActivity extends BaseActivity implements QRCodeView.Delegate {

    public ZBarView mQRCodeView;
    /**
     * Set in onStop and cleared in onStart; the delayed start task reads it so the camera does not
     * start after a stop.
     */
    public boolean isStopped = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanqrcode);
        findViewById(R.id.bar_back_btn).setOnClickListener(backClickListener);
        mQRCodeView = findViewById(R.id.zbarview);
        mQRCodeView.setDelegate(this);
        mQRCodeView.barcodeType = BarcodeType.ONLY_QR_CODE;
        mQRCodeView.formatHints = null;
        mQRCodeView.setupReader();
        mQRCodeView.getScanBoxView().setShowLocationPoint(false);

        setTitle(R.string.title_join_group);
    }

    public View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int vid = v.getId();

            // The id check means this listener acts only for the back button, the one view it is
            // set on here.
            if (vid == R.id.bar_back_btn) {
                ScanQRActivity.this.finish();
            }

        }
    };

    @Override
    public void onDestroy() {

        // The camera is stopped before super.onDestroy, and clearing delegate means the view no
        // longer holds a reference to this activity.
        mQRCodeView.stopCamera();
        mQRCodeView.delegate = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the permission screen returns OK, scanning starts the same way as on the granted
        // path in onStart.
        if (requestCode == 26112 && resultCode == RESULT_OK) {
            mQRCodeView.startCamera();
            mQRCodeView.spotEnabled = true;
            mQRCodeView.startCamera();
            mQRCodeView.startSpot();
            if (mQRCodeView.scanBoxView != null) {
                mQRCodeView.scanBoxView.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == 26112) {
            // Without the camera there is nothing to scan: the scanner closes instead of asking
            // again on its next start.
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        isStopped = false;
        // If the activity stops or finishes within these 30 ms, neither the camera nor the
        // permission screen is started.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isStopped || isFinishing()) {
                    return; // already stop
                }

                ArrayList<PermissionRequest.PermissionItem> items = new ArrayList<PermissionRequest.PermissionItem>();
                String msg = ScanQRActivity.this.getString(R.string.camera_qr_prompt);
                // Builds a single item; the loop below is written for a list but checks only this
                // one.
                items.add(new PermissionRequest.PermissionItem(6, msg, false));
                boolean granted = true;
                for (PermissionRequest.PermissionItem item : items) {
                    if (!item.isGranted(ScanQRActivity.this)) {
                        granted = false;
                        break;
                    }
                }
                // flag is true only on the granted path. When the permission screen is launched
                // instead, the camera stays off until onActivityResult.
                boolean flag = false;
                if (granted) {
                    flag = true;
                } else {
                    // request for permission
                    Intent intent = new Intent(ScanQRActivity.this, PermissionsActivity.class);
                    intent.putParcelableArrayListExtra("items", items);
                    ScanQRActivity.this.startActivityForResult(intent, 26112);
                }

                if (flag) {
                    mQRCodeView.spotEnabled = true;
                    mQRCodeView.startCamera();
                    mQRCodeView.startSpot();
                    if (mQRCodeView.scanBoxView != null) {
                        mQRCodeView.scanBoxView.setVisibility(View.VISIBLE);
                    }
                }

            }
        },  30);

    }

    @Override
    public void onStop() {
        isStopped = true;
        mQRCodeView.stopCamera();
        super.onStop();
    }

    @Override
    public boolean canFinishOnBack() {
        // Back sets RESULT_CANCELED before returning true, so the caller sees a cancel whenever
        // the user leaves this way.
        ScanQRActivity.this.setResult(RESULT_CANCELED);
        return true;
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        // 手机震动一下
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Vibrates for 200 ms on every callback, even when result is empty and nothing else
        // happens.
        vibrator.vibrate(200);
        if (!TextUtils.isEmpty(result)) {
            // Spotting and the camera stop before the result is returned, so no further code is
            // read.
            mQRCodeView.stopSpot();
            mQRCodeView.stopCamera();
            Intent intent = new Intent();

            // group stays null unless every step in the try finishes; when it is null, the raw
            // text is returned instead.
            ChatState group = null;
            String code = BitOps.getParam(result, "a");
            if (!TextUtils.isEmpty(code)) {
                // Any failure while decoding a to e, including a non-numeric c or e, drops the
                // partial ChatState and returns the raw text instead. "a" must be present for
                // this path, and "b" is decoded even when empty.
                try {
                    code = BitOps.decodeValue(code);
                    ChatState info = HotspotCodec.decode(code);
                    // The password is set only when "d" is non-empty; otherwise the value from
                    // HotspotCodec.decode stays.
                    String password = BitOps.getParam(result, "d");
                    if (!TextUtils.isEmpty(password)) {
                        info.password = BitOps.decodeValue(password);
                    }
                    String value = BitOps.getParam(result, "c");
                    if (!TextUtils.isEmpty(value)) {
                        // For example, c equal to "6" sets channel to 6.
                        info.channel = Integer.parseInt(value);
                    }
                    String ssid = BitOps.getParam(result, "b");
                    ssid = BitOps.decodeValue(ssid);
                    info.ssid = ssid;

                    value = BitOps.getParam(result, "e");
                    if (!TextUtils.isEmpty(value)) {
                        info.auth = Integer.parseInt(value);
                    }
                    group = info;

                } catch (Exception ignore) {
                }
            }

            if (group != null) {
                // putExtra accepts ChatState here, so ChatState must be Parcelable or
                // Serializable.
                intent.putExtra("ap_res", group);
            } else {
                intent.putExtra("result", result);
            }
            
            ScanQRActivity.this.setResult(RESULT_OK, intent);
            ScanQRActivity.this.finish();
        }
    }

}
