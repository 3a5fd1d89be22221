/*
 * A panel for the current group: a QR code for joining, the local nickname, a horizontal row of
 * member entries, and an empty-state tip with a relink button. onFinishInflate looks up the child
 * views, so it must run before any setter. setGroupInfo switches between the disconnected and
 * connected layouts, and setUsers fills or clears the member row. Both read owner to choose
 * between owner and member wording, so setOwner should be called first.
 */
package com.quavito.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qshareapp.android.R;

import common.BitOps;

import app.context.ServerManager;

import app.mime.DisplayUtil;
import app.mime.QrCodeGenerator;

import app.chat.ChatState;

import app.device.Device;
import app.device.DeviceDefaults;

import java.util.List;

public class GroupInfoView extends LinearLayout {

    public ImageView qrImage;
    public TextView nickText;
    public boolean owner;
    public ChatState groupInfo;
    public String lastQrContent;

    public HorizontalScrollView usersLayout;

    public LinearLayout emptyTipLayout;

    public TextView emptyTipText;

    public Button relinkButton;

    public View connInfoView;

    public LayoutInflater inflater;

    public GroupInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        qrImage = findViewById(R.id.group_qr_img);
        nickText = findViewById(R.id.my_nick_tv);
        usersLayout = findViewById(R.id.group_users_layout);
        emptyTipLayout = findViewById(R.id.emtpy_tip_layout);
        emptyTipText = findViewById(R.id.empty_tip_tv);
        relinkButton = findViewById(R.id.relink_btn);
        connInfoView = findViewById(R.id.conn_info);
        inflater = LayoutInflater.from(getContext());
        // The nickname is read once, at inflation.
        nickText.setText(getResources().getString(R.string.group_info_nick, DeviceDefaults.localDevice.profile.nickname));
    }

    public void setGroupInfo(ChatState groupInfo) {
        // Passing the same instance again does nothing; a null argument while nothing is stored
        // still runs the null branch and redraws the disconnected state.
        if (this.groupInfo != null && this.groupInfo == groupInfo) {
            return;
        }
        if (groupInfo == null) {
            // Clearing lastQrContent makes the next connection re-encode the QR even if the
            // content is unchanged.
            lastQrContent = null;
            qrImage.setImageBitmap(null);
            emptyTipLayout.setVisibility(View.VISIBLE);
            emptyTipText.setText(owner ? R.string.group_stopped : R.string.group_disconnect);
            relinkButton.setText(owner ? R.string.to_create_group : R.string.to_join_group);
            relinkButton.setVisibility(View.VISIBLE);
            connInfoView.setVisibility(View.GONE);
        } else {
            connInfoView.setVisibility(View.VISIBLE);
            // While no member row is visible, a waiting tip replaces it and the relink button is
            // hidden.
            if (usersLayout.getVisibility() != View.VISIBLE) {
                emptyTipLayout.setVisibility(View.VISIBLE);
                emptyTipText.setText(owner ? R.string.wait_for_receiver : R.string.wait_for_sender);
                relinkButton.setVisibility(View.GONE);
            }
            // The QR content comes from the server's current group, not from the groupInfo
            // argument. It is re-encoded only when that string changes.
            String content = BitOps.encodeGroup(ServerManager.getInstance().core.currentGroup);
            if (!TextUtils.equals(content, lastQrContent)) {
                lastQrContent = content;

                // The same dimension is used for width and height, so the QR bitmap is square.
                int size = DisplayUtil.getDimenOffset(R.dimen.group_info_qr_width);
                Bitmap qrcodeBitmap = QrCodeGenerator.createQrCode(content, size, size, null);
                qrImage.setVisibility(View.VISIBLE);
                qrImage.setImageBitmap(qrcodeBitmap);
            }
        }
        this.groupInfo = groupInfo;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    public void setUsers(List<Device> users) {
        if (users == null || users.size() == 0) {
            // An empty list changes views only while a group is set; with no group, the
            // disconnected tip from setGroupInfo stays.
            if (groupInfo != null) {
                usersRow().removeAllViews();
                usersLayout.setVisibility(View.GONE);
                emptyTipLayout.setVisibility(View.VISIBLE);
                emptyTipText.setText(owner ? R.string.wait_for_receiver : R.string.wait_for_sender);
                relinkButton.setVisibility(View.GONE);
            }
        } else {
            emptyTipLayout.setVisibility(View.GONE);
            usersLayout.setVisibility(View.VISIBLE);
            usersRow().removeAllViews();
            for (Device device : users) {
                // With a null root, the layout_ attributes on the item's root are not applied, and
                // addView gives the entry default parameters.
                View deviceView = inflater.inflate(R.layout.group_member, null);
                TextView userName = deviceView.findViewById(R.id.user_name);
                userName.setText(device.profile.nickname);
                ImageView userAvatar = deviceView.findViewById(R.id.user_avatar);
                // The OS is matched by prefix ignoring case; e.g. "Android 13" gets the Android
                // icon, while an empty or unknown name gets no image.
                if (!TextUtils.isEmpty(device.osName) && device.osName.toUpperCase().startsWith("ANDROID")) {
                    userAvatar.setImageResource(R.drawable.ic_android);
                } else if (!TextUtils.isEmpty(device.osName) && device.osName.toUpperCase().startsWith("IOS")) {
                    userAvatar.setImageResource(R.drawable.ic_iphone);
                } else {
                    userAvatar.setImageDrawable(null);
                }
                usersRow().addView(deviceView);
            }
            usersLayout.invalidate();
        }
    }

    /** The row inside the scroll view that holds one view per member. */
    public LinearLayout usersRow() {
        // The cast requires the scroll view's first child to be a LinearLayout.
        return (LinearLayout) usersLayout.getChildAt(0);
    }
}
