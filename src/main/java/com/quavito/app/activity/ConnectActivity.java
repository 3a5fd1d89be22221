/*
 * Joins a group by sending a QR scan result as a ConnectionCommand through ServerManager. With
 * scanFirst the scan runs before the permission check; otherwise permissions come first and then
 * the scan, and both orders end in joinGroup. connectListener follows only the last command sent.
 * It finishes with the joined group once both the join and a member-added event have arrived, in
 * either order. finishedJoin decides whether onDestroy still has to stop the group.
 */
package com.quavito.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import cn.qshareapp.android.R;

import java.util.Objects;

import app.media.loader.BaseActivity;

import app.context.ServerManager;
import app.context.TaskListener;
import app.context.TransferItem;

import app.group.ConnectionCommand;

import app.chat.ChatState;

import app.device.Device;

public class ConnectActivity extends BaseActivity {
	public ChatState apResult;
	public boolean scanFirst;
	public View progressView = null;
	public Animation rotateAnimation = null;
	public View retryLayout;
	public boolean finishedJoin;
	public View animView;

	/**
	 * Sent as the status of each join request; it is set to 0 after a failed attempt, so a retry
	 * uses that mode.
	 */
	public int connectMode = 1;
	/**
	 * Holds the id of the latest join command; it is -1 before any command is sent, and progress
	 * for any other id is ignored.
	 */
	public int requestId = -1;
	public ChatState joinedGroup;
	public boolean memberAdded;

	/**
	 * Leaving by back stops the group here and sets finishedJoin, so onDestroy does not stop it a
	 * second time.
	 */
	@Override
	public boolean canFinishOnBack() {
		ServerManager.getInstance().stopGroup();
		finishedJoin = true;
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_joinap);

		this.progressView = findViewById(R.id.progress);
		this.animView = findViewById(R.id.animView);
		// Turns the view once about its centre every 1500 ms and repeats until cancelled.
		this.rotateAnimation =
				new RotateAnimation(0, 359, RotateAnimation.RELATIVE_TO_SELF, 0.5F, RotateAnimation.RELATIVE_TO_SELF, 0.5F);

		rotateAnimation.setDuration(1500);
		rotateAnimation.setRepeatMode(Animation.RESTART);
		rotateAnimation.setRepeatCount(Animation.INFINITE);

		progressView.setVisibility(View.VISIBLE);
		progressView.startAnimation(rotateAnimation);

		retryLayout = findViewById(R.id.retry_layout);

		ServerManager.getInstance().addListener(connectListener);

		retryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retryLayout.setVisibility(View.GONE);
				animView.setVisibility(View.VISIBLE);
				progressView.setVisibility(View.VISIBLE);
				progressView.startAnimation(rotateAnimation);
				// A retry resends the stored scan result with the current connectMode.
				joinGroup(apResult);
			}
		});

		scanFirst = getIntent().getBooleanExtra("scanFirst", false);
		setTitle(R.string.title_join_group);

		if (scanFirst) {
			startScan();
		} else {
			startJoin();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		rotateAnimation.cancel();

		ServerManager.getInstance().removeListener(connectListener);
		// When the screen closes without a successful join or a back press, the pending group is
		// stopped.
		if (!finishedJoin) {
			ServerManager.getInstance().stopGroup();
		}
	}

	public final void startJoin() {
		// Returns false when permissions still have to be requested; the flow then resumes in
		// onActivityResult under code 22136.
		if (GroupPermissionActivity.checkOrRequestPermissions(ConnectActivity.this, 22136, 1)) {
			if (scanFirst) {
				joinGroup(apResult);
			} else {
				startScan();
			}
		}
	}

	public final TaskListener connectListener = new TaskListener() {
		@Override
		public void onProgress(int commandId, int state, int reason) {
			if (commandId != requestId) return;
			// State 0 ends the attempt and shows the retry layout, state 5 records the group, and
			// any other state is ignored.
			if (state == 0) {
				connectMode = 0;
				rotateAnimation.cancel();
				retryLayout.setVisibility(View.VISIBLE);
				animView.setVisibility(View.GONE);
				progressView.setVisibility(View.GONE);
			} else if (state == 5) {
				joinedGroup = ServerManager.getInstance().core.currentGroup;
				// The host may be listed before the join reports done; the result waits for both.
				if (memberAdded) {
					onAdded(null);
				}
			}
		}

		@Override
		public void onAdded(Device device) {
			// onAdded is not filtered by requestId, so a member added before the join completes is
			// only remembered until state 5 arrives.
			if (joinedGroup == null) {
				memberAdded = true;
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("grp", joinedGroup);
			setResult(Activity.RESULT_OK, intent);
			finishedJoin = true;
			finish();
		}
	};

	public final void joinGroup(ChatState apResult) {
		TransferItem ti = new TransferItem(apResult, true);
		ti.status = connectMode;
		Objects.requireNonNull(ServerManager.getInstance().core);
		ConnectionCommand command = new ConnectionCommand(1);
		command.extra = ti;
		this.requestId = command.id;
		ServerManager.getInstance().sendCommand(command);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 22136) {
			if (resultCode == Activity.RESULT_OK) {
				if (scanFirst) {
					joinGroup(apResult);
				} else {
					startScan();
				}
			} else {
				finish();
			}
		} else if (requestCode == 22137) {
			if (resultCode == Activity.RESULT_OK) {
				// A missing ap_res result closes the screen, the same as a cancelled scan.
				apResult = data.getParcelableExtra("ap_res");
				if (apResult != null) {
					if (scanFirst) {
						startJoin();
					} else {
						joinGroup(apResult);
					}
				} else {
					finish();
				}
			} else {
				finish();
			}
		}
	}

	public final void startScan() {
		Intent intent = new Intent(this, ScanQRActivity.class);
		startActivityForResult(intent, 22137);
	}
}
