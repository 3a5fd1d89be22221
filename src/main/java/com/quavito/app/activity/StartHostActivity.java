/*
 * Creates a group host (hotspot) through ServerManager and shows its progress and QR code.
 * onCreate registers statusListener, fills createParams and, once permissions are granted,
 * startCreation sends a ConnectionCommand and keeps its id in sessionId. The listener ignores
 * events for any other id. State 2 starts a timed progress animation and queues message 13000 for
 * ProgressHandler; state 3 records how long creation took and then either returns the group at
 * once or draws a QR code. States 0 and 6 show the retry layout. groupCreated decides whether
 * onDestroy stops the group, and both the back path and a successful result set it.
 */
package com.quavito.app.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qshareapp.android.R;

import com.quavito.app.widget.CircleProgressGadient;

import app.context.HotspotHelper;
import app.context.ServerManager;
import app.context.SessionInfo;
import app.context.TaskListener;

import app.mime.AppPreferences;
import app.mime.QrCodeGenerator;
import android.animation.AnimatorListenerAdapter;

import app.group.ConnectionCommand;

import app.media.loader.BaseActivity;
import app.media.loader.ViewClickListener;

import app.chat.ChatState;
import app.device.Device;

import dialog.DialogQueue;

import common.BitOps;

//启动热点
public class StartHostActivity extends BaseActivity {
    /**
     * Passed as the flags argument to core.stopGroup when leaving by back.
     */
    public static final int NO_FLAGS = 0;
    public ImageView qrImage = null;
    public CircleProgressGadient progressBar = null;
    public Bitmap qrBitmap;
    public int sessionId;
    public boolean groupCreated;
    public ChatState group;
    public TextView tipText;
    public TextView secondaryTipText;
    /**
     * Read from the "NotWaitUser" extra; when true, state 3 returns the group as the result at
     * once instead of showing a QR code and waiting for a member.
     */
    public boolean notWaitUser;

    public View retryLayout, startingLayout;

    /**
     * Message 13000 sent to it while in state 2 slows progress toward 99 once the expected
     * creation time has passed.
     */
    public final ProgressHandler progressHandler = new ProgressHandler();
    /**
     * Filled once in onCreate and sent as the extra of every command startCreation makes,
     * including retries.
     */
    public final SessionInfo createParams = new SessionInfo();
    public final TaskListener statusListener = new TaskListener() {
        public ObjectAnimator animator;

        @Override
        public void onProgress(int commandId, int state, int reason) {
            // sessionId is set in startCreation, so progress from other sessions or from an
            // earlier attempt is dropped.
            if (commandId != StartHostActivity.this.sessionId) {
                return;
            }
            switch (state) {
                // States 0 and 6 stop the running animation and swap the starting layout for the
                // retry layout.
                case 0:
                case 6:
                    if (animator != null) animator.end();
                    retryLayout.setVisibility(View.VISIBLE);
                    startingLayout.setVisibility(View.GONE);
                    break;
                case 3: {
                    // 完成

                    if (System.currentTimeMillis() - startTime < 20_000) { // 超过20秒不起效果
                        AppPreferences appPreferences = AppPreferences.getInstance();
                        long cost = System.currentTimeMillis() - startTime;
                        SharedPreferences.Editor editor = appPreferences.editor;
                        if (editor != null) {
                            editor.putLong("lastStartAPTime", cost);
                            appPreferences.editor.apply();
                        }
                    }

                    // The group comes from core.currentGroup; onAdded later returns the same
                    // field.
                    group = ServerManager.getInstance().core.currentGroup;
                    if (notWaitUser) {
                        final Intent data = new Intent();
                        data.putExtra("grp", group);
                        setResult(RESULT_OK, data);
                        groupCreated = true;
                        finish();
                    } else {
                        // The QR code is sized to qrImage's current width and height, and its
                        // content is the group encoded by BitOps.encodeGroup.
                        qrBitmap = QrCodeGenerator.createQrCode(
                                BitOps.encodeGroup(group),
                                qrImage.getWidth(),
                                qrImage.getHeight(),
                                null
                        );
                        if (animator != null) animator.end();
                        // Jumps to 100 in 50 ms. The QR code is shown only when this animation
                        // ends, which also hides progressBar, so a late message 13000 does
                        // nothing.
                        animator = ObjectAnimator.ofInt(progressBar, "progress", 100);
                        animator.setDuration(50); //这里加速它的动画
                        animator.setInterpolator(new DecelerateInterpolator()); //越来越慢
                        animator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                progressBar.setVisibility(View.GONE);
                                qrImage.setVisibility(View.VISIBLE);
                                qrImage.setImageBitmap(qrBitmap);
                                secondaryTipText.setVisibility(View.VISIBLE);
                                tipText.setVisibility(View.INVISIBLE);
                            }
                        });
                        animator.start();
                    }
                    break;
                }
                case 2:
                    // 开始创建热点
                    // 记录操作前时间
                    startTime = System.currentTimeMillis();
                    AppPreferences appPreferences = AppPreferences.getInstance();
                    // 1000 ms is the default when nothing is stored yet or preferences are
                    // unavailable; otherwise the last stored creation time is used.
                    long time = 1000L;
                    SharedPreferences preferences = appPreferences.preferences;
                    if (preferences != null) {
                        time = preferences.getLong("lastStartAPTime", 1000L);
                    }
                    // Example: with a stored 4000 ms, progress moves to 95 over 4000 ms, then
                    // message 13000 at 4000 ms moves it to 99 over another 3000 ms.
                    animator = ObjectAnimator.ofInt(progressBar, "progress", 95);
                    animator.setDuration(time);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.start();

                    progressHandler.sendEmptyMessageDelayed(13000, time);
                    break;
            }
        }


        @Override
        public void onStatus(int code) {
            // For this session, posts a DialogQueue.Item holding the activity and session id as
            // message 0 to the DialogQueue host's handler.
            if (code == StartHostActivity.this.sessionId) {
                DialogQueue.Host host = DialogQueue.get();
                StartHostActivity activity = StartHostActivity.this;
                int id = activity.sessionId;
                if (activity == null) {
                    ServerManager.getInstance().cancelSession(id);
                } else {
                    Handler handler = host.handler;
                    handler.sendMessage(handler.obtainMessage(0, new DialogQueue.Item(activity, id)));
                }
            }
        }

        // Shared by states 2 and 3 of this listener; it is 0 until state 2 is seen.
        public long startTime = 0L;

        @Override
        public void onAdded(Device member) {
            final Intent data = new Intent();
            data.putExtra("grp", group);
            setResult(RESULT_OK, data);
            groupCreated = true;
            finish();
        }

        @Override
        public void onStateChanged(int sessionKey, boolean success) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        notWaitUser = getIntent().getBooleanExtra("NotWaitUser", false);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_startap);
        qrImage = findViewById(R.id.qrcode_img);
        progressBar = findViewById(R.id.progress_bar);
        tipText = findViewById(R.id.qrcode_tip);
        secondaryTipText = findViewById(R.id.qrcode_tip1);
        // Registered before any command is sent so no progress event is missed; onDestroy and
        // canFinishOnBack unregister it.
        ServerManager.getInstance().addListener(statusListener);
        // The same fixed band, mode and group type values are used for every creation.
        createParams.band = 0;
        createParams.mode = 2;
        createParams.groupType = 0;
        // 创建群组的标题
        setTitle(R.string.title_create_group);

        // Devices that need hotspot provisioning mark the session params for a manual start before
        // creation.
        if (HotspotHelper.needsHotspotProvisioning(this)) {
            createParams.manualStart = true;
        }
        startingLayout = findViewById(R.id.l_starting);
        retryLayout = findViewById(R.id.retry_layout);
        retryLayout.setOnClickListener(new ViewClickListener(this));

        // When this returns true, creation starts at once; otherwise the result arrives in
        // onActivityResult under request code 22136.
        if (GroupPermissionActivity.checkOrRequestPermissions(
                this,
                22136,
                2
        )) {
            // 有权限
            startCreation();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With request code 22136, RESULT_OK starts creation and any other result closes the
        // screen.
        if (requestCode == 22136) {
            if (resultCode == RESULT_OK) {
                startCreation();
            } else {
                finish();
            }
        }
    }

    public final void startCreation() {
        // Resets every view to the starting state, so a retry after failure begins from the same
        // layout as the first attempt.
        retryLayout.setVisibility(View.GONE);
        startingLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        qrImage.setVisibility(View.INVISIBLE);
        secondaryTipText.setVisibility(View.INVISIBLE);
        tipText.setVisibility(View.VISIBLE);

        SessionInfo params = this.createParams;
        // The new command's id becomes sessionId, which the listener uses to filter events; a null
        // createParams falls back to a fresh SessionInfo.
        ConnectionCommand command = new ConnectionCommand(0);
        command.extra = params == null ? new SessionInfo() : params;
        sessionId = command.id;
        ServerManager.getInstance().sendCommand(command);

        // Progress is reset to 0 and moves to 10 in 100 ms; state 2 takes over from there.
        progressBar.setProgress(0);
        ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", 10);
        animator.setDuration(100); //前10%所用的时间
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ServerManager.getInstance().removeListener(statusListener);
        // The group is stopped unless it was handed to the caller or already stopped by
        // canFinishOnBack.
        if (!groupCreated) {
            // 关闭群组
            ServerManager.getInstance().stopGroup();
        }
    }

    @Override
    public void onBackPressed() {
        // Its return value is ignored; finish always follows the cleanup.
        canFinishOnBack();
        finish();
    }

    @Override
    public boolean canFinishOnBack() {
        setResult(RESULT_CANCELED);
        ServerManager.getInstance().removeListener(statusListener);
        // Stops this session directly on core and sets groupCreated, so onDestroy does not call
        // stopGroup a second time.
        ServerManager.getInstance().core.stopGroup(sessionId, NO_FLAGS);
        groupCreated = true;
        return true;
    }

    /**
     * Created during field setup with the constructing thread's looper, so its messages run on
     * that thread alongside the animators.
     */
    public class ProgressHandler extends Handler {
        public ObjectAnimator progressAnimator;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Acts only while progressBar is visible; once state 3's animation hides it, a delayed
            // 13000 is ignored.
            if (msg.what == 13000
                    && progressBar.getVisibility() == View.VISIBLE) {
                if (progressAnimator != null) progressAnimator.end();
                progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 99);
                progressAnimator.setDuration(3000);
                progressAnimator.setInterpolator(new DecelerateInterpolator());
                progressAnimator.start();
            }
        }
    }


}
