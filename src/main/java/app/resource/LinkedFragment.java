/*
 * Shows the connected transfer screen. It resolves the group from the arguments or the server
 * state, embeds a TransferFragment that lists transfers, and drives a send button whose action
 * depends on the connection state. A group info panel is inflated on first use into the window's
 * decor view and slid in and out over the content; showGroupInfo, hideGroupInfo and
 * toggleGroupInfo share the panelShown flag. A TaskListener registered with ServerManager
 * refreshes the button label, the icon and the member list as the group changes. Leaving to the
 * main screen goes through showMainFragment, which stops the group and sets the inherited name so
 * that the exit animation removes this fragment.
 */
package app.resource;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.context.ServerManager;
import app.context.TaskListener;
import app.device.Device;
import app.chat.ChatState;
import app.dialog.AppDialog;
import app.media.MultiSelection;
import app.media.TransferItem;
import app.mime.AnimationHelper;
import app.mime.DisplayUtil;
import app.mime.SimpleAnimationListener;
import app.transfer.SendFilesTask;
import cn.qshareapp.android.R;
import com.quavito.app.activity.ConnectActivity;
import com.quavito.app.activity.MainActivity;
import com.quavito.app.activity.StartHostActivity;
import com.quavito.app.widget.GroupInfoView;
import com.quavito.app.widget.RealtimeBlurView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import lifecycle.ExecutorHub;

/**
 * 已连接界面容器Fragment
 */
public class LinkedFragment extends ParentFragment implements View.OnClickListener{
    public static final String TAG =  LinkedFragment.class.getName();


    // view
    public RealtimeBlurView blurView;
    public TextView sendButton;

    /**
     * Inflated on the first showGroupInfo and null until then, so refreshAll and refreshGroupState
     * check it before use.
     */
    public GroupInfoView groupInfoPanel;
    /**
     * Root of the panel, attached to the window's decor view rather than to this fragment's
     * layout.
     */
    public View groupInfoContainer;
    public TextView groupInfoText;
    public ImageView groupIcon;// 图标

    // arguments
    public ChatState group;
    /**
     * Copied from group.owner in onViewCreated; it picks the create or join label and which
     * activity startLinking opens.
     */
    public boolean isHost;// 是否是主机


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A zero transit means no transition was requested, so no animation is supplied.
        if (transit != 0) {
            if (enter) {
                return AnimationUtils.loadAnimation(getContext(), R.anim.fragment_open_enter);
            } else {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fragment_close_exit);
                // name equals MainFragment.TAG only after showMainFragment, so only that exit
                // removes the fragment when the close animation ends, instead of leaving it hidden
                // in the manager.
                if (TextUtils.equals(name, MainFragment.TAG)) {
                    animation.setAnimationListener(new SimpleAnimationListener(){
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The removal runs from an animation callback, possibly when the
                            // manager can no longer commit, so any exception is swallowed instead
                            // of crashing.
                            try{
                                FragmentManager manager = getParentFragmentManager();
                                manager.beginTransaction().remove(LinkedFragment.this).commit();
                            }catch (Exception ignored){ }
                        }
                    });
                }
                return animation;
            }
        } else {
            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_linked, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here keeps a late callback from refreshing the views of a destroyed
        // fragment.
        ServerManager.getInstance().removeListener(groupListener);
        // 停止服务器
        if (getActivity()!=null && !getActivity().isChangingConfigurations()){
            // The group keeps running across a configuration change such as rotation, where the
            // fragment is rebuilt; it stops only when the fragment is really destroyed.
            ServerManager.getInstance().stopGroup();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The group panel sits in the window's decor view, not in this layout, so it has to be
        // hidden and taken out of the window here explicitly.
        hideGroupInfo();
        if (groupInfoContainer != null) {
            ((ViewGroup) groupInfoContainer.getParent()).removeView(groupInfoContainer);
            // Clearing the field makes the next showGroupInfo inflate and attach a new panel.
            groupInfoContainer = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        TextView titleTv = view.findViewById(R.id.bar_title);
        titleTv.setText(R.string.transferring_title);
        blurView = view.findViewById(R.id.blurView);
        // The blur view samples this fragment's root view as its background.
        blurView.setDecorView(view);// 背景设置

        // 参数, 可以从外部传入
        Bundle bundle = getArguments();
        if (bundle!=null) {
            // A ChatState Parcelable supplied by the caller; a missing key leaves group null and
            // triggers the fallback below.
            group = bundle.getParcelable("grp");
        }
        if (group ==null){
            // 理论上会存在这种情况
            group = ServerManager.getInstance().core.currentGroup;
        }
        if (group == null){
            // 出事了，返回主页
            showMainFragment();
            // Without a group nothing is set up: no listener is registered and no child fragment
            // is added.
            return;
        }
        isHost = group.owner;

        // Registered only once a group is known; onDestroy and showMainFragment remove it again.
        ServerManager.getInstance().addListener(groupListener);

        // 容器View, 绑定数据, 底部有Group Info
        TransferFragment transferFragment = new TransferFragment();
        Bundle args = new Bundle();
        // The child gets the numeric group id rather than the whole ChatState, together with page
        // 1.
        args.putLong("grp", group.id);
        args.putInt("page", 1);
        transferFragment.setArguments(args);
        if (getActivity() instanceof MainActivity) {
            // The child is given the activity's bottom inset so its list reserves that space;
            // applyBottomInset later updates the child it finds by tag.
            int inset = ((MainActivity) getActivity()).bottomInset;
            transferFragment.paddingHeight = inset;
            if (transferFragment.adapter != null) {
                transferFragment.adapter.notifyDataSetChanged();
            }
        }
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.content_frag, transferFragment, TransferFragment.TAG);
        // The commit is asynchronous, so the child attaches after this method returns.
        transaction.commit();

        ImageView back= view.findViewById(R.id.bar_back_btn);
        back.setImageResource(R.drawable.light_close_btn);
        sendButton = view.findViewById(R.id.send_btn_id);
        sendButton.setOnClickListener(this);
        View groupFL = view.findViewById(R.id.group_info_frame);
        groupFL.setOnClickListener(this);
        back.setOnClickListener(this);

        groupInfoText = view.findViewById(R.id.btn_group_info_tv);
        groupIcon = view.findViewById(R.id.group_info_img);

        MultiSelection transfer = MultiSelection.INSTANCE;
        // Files picked before the group was connected are sent to the devices that ServerManager
        // returns, on the shared executor. The selection is cleared right after submitting, so the
        // same files are not sent again when the view is rebuilt.
        if (transfer.totalCount() > 0) {
            List<Device> users = ServerManager.getInstance().getDevices();
            ArrayList<TransferItem> selected = transfer.getAllSelected();
            ExecutorService executor = ExecutorHub.getInstance().executor;
            executor.submit(new SendFilesTask(selected, users));
            transfer.clearAll();
        }

        // Sets the button label and the icons for the current state before any listener callback
        // arrives.
        refreshAll();

        if (getActivity() instanceof MainActivity){
            applyBottomInset(((MainActivity)getActivity()).bottomInset);
        }
    }


    @Override
    public boolean onBackPressed() {
        return handleBack();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.hide) {
            toggleGroupInfo();
        }else if (v.getId() == R.id.send_btn_id) {
            // With no device connected the button does not open file selection. With no pending
            // command it starts linking; otherwise a connection is already under way and the group
            // panel is shown instead.
            if (ServerManager.getInstance().getDeviceCount() == 0) {
                if (ServerManager.getPendingCommand() == 0) {
                    // 没有连接，没有主机在连接中
                    startLinking();
                } else if (!panelShown) {
                    showGroupInfo();
                }
            } else {
                FragmentManager manager = getParentFragmentManager();
                FragmentTransaction balance = manager.beginTransaction();

                List<Fragment> fragments = manager.getFragments();
                // Every fragment in the parent manager, this one included, is hidden so that only
                // the file picker stays visible.
                for (Fragment fragment : fragments) {
                    balance.hide(fragment);
                }

                FragmentManager manager1 = getParentFragmentManager();
                String filePoiTag = FileSelectFragment.TAG;
                FileSelectFragment fileSelectFragment = (FileSelectFragment) manager1.findFragmentByTag(filePoiTag);
                Bundle bundle = new Bundle();
                bundle.putString("sa", "sas");
                if (fileSelectFragment != null) {
                    balance.show(fileSelectFragment);
                } else {
                    fileSelectFragment = new FileSelectFragment();
                    balance.add(R.id.res_frag, fileSelectFragment, filePoiTag);
                }
                // setArguments replaces the bundle of an existing fragment as well as a new one;
                // showMainFragment writes the same "sa" key with another value.
                fileSelectFragment.setArguments(bundle);
                // Reordering lets the hide operations and the show or add be optimized together as
                // one transition.
                balance.setReorderingAllowed(true);
                balance.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                balance.commit();
            }
        }else if (v.getId() == R.id.group_info_frame) {
            toggleGroupInfo();
        }else if (v.getId() == R.id.bar_back_btn) {
            handleBack();
        }else if (v.getId() == R.id.relink_btn) {// 重新链接
            startLinking();
        }
    }


    public final void showMainFragment() {
        // Unregistering before stopGroup keeps any callback raised while stopping from reaching
        // this fragment.
        ServerManager.getInstance().removeListener(groupListener);
        ServerManager.getInstance().stopGroup();


        FileSelectFragment fileSelectFragment = (FileSelectFragment) getParentFragmentManager().findFragmentByTag(FileSelectFragment.TAG);
        if (fileSelectFragment != null) {
            Bundle bundle = new Bundle();
            bundle.putString("sa", "saj");
            fileSelectFragment.setArguments(bundle);
        }


        FragmentManager manager1 = getParentFragmentManager();
        FragmentTransaction balance = manager1.beginTransaction();
        List<Fragment> fragments = manager1.getFragments();
        // All fragments are hidden, this one included; the main fragment is shown only if the
        // manager holds it, otherwise nothing is shown.
        for (Fragment fragment : fragments) {
            balance.hide(fragment);
        }

        FragmentManager manager2 = getParentFragmentManager();
        MainFragment mainFragment = (MainFragment) manager2.findFragmentByTag(MainFragment.TAG);
        if (mainFragment != null) {
            balance.show(mainFragment);
        }
        // Marks the exit so that onCreateAnimation removes this fragment once its close animation
        // finishes.
        this.name = MainFragment.TAG;
        balance.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        balance.commit();
    }
    /**
     * 设置底部间距
     */
    public void applyBottomInset(int inset) {
        // sendButton is assigned in onViewCreated, so before that the views are skipped and only
        // the child fragment is updated.
        if (sendButton != null) {
            // 参数设置
            RelativeLayout.LayoutParams blurViewParams = (RelativeLayout.LayoutParams) this.blurView.getLayoutParams();
            blurViewParams.height = inset;

            RelativeLayout.LayoutParams sendButtonParams = (RelativeLayout.LayoutParams) this.sendButton.getLayoutParams();
            // Example: with an inset of 48 px at 2 px per dp the margin is 20 + 48 = 68 px, which
            // keeps the button 10 dp above the inset area.
            sendButtonParams.bottomMargin = DisplayUtil.dpToPx(10.0f) + inset;
        }
        // TransferFragment
        FragmentManager manager = getChildFragmentManager();
        TransferFragment transferFragment = (TransferFragment) manager.findFragmentByTag(TransferFragment.TAG);
        if (transferFragment != null) {
            transferFragment.paddingHeight = inset;
            if (transferFragment.adapter != null) {
                transferFragment.adapter.notifyDataSetChanged();
            }
        }
    }


    public boolean panelShown = false;
    public final void showGroupInfo() {
        panelShown = true;
        // Created once and then reused; later calls only reload the data and replay the animation.
        if (groupInfoContainer == null) {
            Window window = requireActivity().getWindow();
            LayoutInflater inflater = getLayoutInflater();
            groupInfoContainer = inflater.inflate(R.layout.group_info_view, null);
            groupInfoPanel = groupInfoContainer.findViewById(R.id.content_frame);
            groupInfoPanel.setOwner(this.isHost);
            ViewGroup decorView = (ViewGroup) window.getDecorView();
            // -1 is MATCH_PARENT for both dimensions, and the top margin pushes the panel below
            // the title bar.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
            app.mime.SelectFragment statusBarUtil = new app.mime.SelectFragment(requireActivity());
            // The title bar's bottom is measured inside its parent, so the status bar height is
            // added to get an offset within the decor view.
            int topMargin = requireActivity().findViewById(R.id.title_bar).getBottom() + statusBarUtil.statusBarHeight();
            params.topMargin = topMargin;
            decorView.addView(groupInfoContainer, params);
            // Both buttons route back to onClick: hide toggles the panel and relink starts
            // linking.
            groupInfoContainer.findViewById(R.id.hide).setOnClickListener(this);
            groupInfoContainer.findViewById(R.id.relink_btn).setOnClickListener(this);

        }
        // 加载数据
        groupInfoPanel.setGroupInfo(ServerManager.getInstance().core.currentGroup);
        groupInfoPanel.setUsers(ServerManager.getInstance().getDevices());

        // 显示效果动画
        groupInfoContainer.setVisibility(View.VISIBLE);

        AnimatorSet animatorSet = new AnimatorSet();
        int fadeDuration = 150;
        LinearInterpolator fadeInterpolator = new LinearInterpolator();

        View view = groupInfoContainer.findViewById(R.id.shoppingcart_shadow);
        Animator fadeIn = AnimationHelper.fadeIn(view, fadeDuration, fadeInterpolator, null, null);

        FragmentActivity hostActivity = requireActivity();
        View shoppingCartBody = groupInfoContainer.findViewById(R.id.shoppingcart_body);
        // Before the first layout pass the measured height is 0, so the activity's visible height
        // is used as the start distance instead.
        float translationYFrom = shoppingCartBody.getMeasuredHeight();
        float visibleHeight = AnimationHelper.getVisibleHeight(hostActivity);
        if (translationYFrom <= 0) {
            translationYFrom = visibleHeight;
        }
        // Slides down from one body height above its place: a 600 px body moves from -600 to 0.
        ObjectAnimator slideInOut = ObjectAnimator.ofFloat(shoppingCartBody, "TranslationY", -translationYFrom, 0.0f);

        // The slide lasts 700 ms while the shadow fades in over 150 ms; the set starts both
        // together.
        long duration = 700L;
        slideInOut.setDuration(duration);
        PathInterpolator interpolator = new PathInterpolator(0.3f, 0.977f, 0.32f, 1.0f);
        slideInOut.setInterpolator(interpolator);

        shoppingCartBody.setVisibility(View.VISIBLE);
        animatorSet.playTogether(fadeIn, slideInOut);
        animatorSet.start();
    }

    public final void hideGroupInfo() {
        // The flag is cleared even when the early return below skips the animation, so callers see
        // the panel as closed.
        panelShown = false;
        if (groupInfoContainer == null || groupInfoContainer.getVisibility() != View.VISIBLE) {
            return;
        }

        groupInfoContainer.setVisibility(View.VISIBLE);
        View view = groupInfoContainer.findViewById(R.id.shoppingcart_body);
        View shadow = groupInfoContainer.findViewById(R.id.shoppingcart_shadow);

        AnimatorSet animatorSet = new AnimatorSet();

        int duration = 150;
        LinearInterpolator interpolator = new LinearInterpolator();

        Animator fadeOut = AnimationHelper.fadeOut(shadow, duration, interpolator, null, null);
        Animator slideOut = AnimationHelper.slideInOut(view, duration, interpolator, null, null, true);

        animatorSet.playTogether(fadeOut, slideOut);
        // A local copy is captured because onDestroyView nulls the field right after calling this
        // method, while the listener runs later.
        final View container = groupInfoContainer;
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // INVISIBLE keeps the panel in layout, so its body keeps a measured height for the
                // next slide in.
                container.setVisibility(View.INVISIBLE);
            }
        });
        animatorSet.start();
    }

    public final void toggleGroupInfo() {
        if (this.panelShown) {
            hideGroupInfo();
        } else {
            showGroupInfo();
        }
        // panelShown has already flipped by this point: an opened panel turns the icon to -180
        // degrees and a closed one turns it back to 0, over 300 ms from its current angle.
        float toDegrees = this.panelShown ? -180.0f : 0.0f;
        ObjectAnimator rotate = ObjectAnimator.ofFloat(this.groupIcon, "rotation", toDegrees);
        rotate.setDuration(300L);
        rotate.start();
    }

    /**
     * Always returns true, so every back press is consumed. An open panel closes first, a group
     * with no pending command returns to the main screen, and a pending connection asks for
     * confirmation before leaving.
     */
    public boolean handleBack(){
        if (panelShown) {
            hideGroupInfo();
        } else if (ServerManager.getPendingCommand() == 0) {
            showMainFragment();// 没有在连接, 直接退出
        } else {
            // 提示是否取消连接
            AppDialog.Builder builder = new AppDialog.Builder(requireActivity());
            AppDialog.Params dialogParams = builder.params;
            // Back and an outside touch dismiss the dialog just like the cancel button.
            dialogParams.cancelable = true;
            dialogParams.canceledOnTouchOutside = true;
            builder.setTitle(R.string.quit_dialog_title);
            builder.setMessage(R.string.quit_dialog_msg);

            builder.setPositiveButton(R.string.quit_dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showMainFragment();
                }
            });

            builder.setNegativeButton(R.string.quit_dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
        return true;
    }


    public final void startLinking() {
        // Clients open ConnectActivity and hosts open StartHostActivity, each under its own
        // request code.
        if (!isHost) {
            // as client
            Intent intent = new Intent(requireActivity(), ConnectActivity.class);
            requireActivity().startActivityForResult(intent, 30464);
        } else {
            //as hoster
            Intent intent = new Intent(requireActivity(), StartHostActivity.class);
            intent.putExtra("NotWaitUser", true);
            requireActivity().startActivityForResult(intent, 30465);
        }
    }

    public final void refreshAll() {
        refreshGroupState();
        // reload group users;
        if (groupInfoPanel != null && groupInfoContainer != null) {
            List<Device> connectedUsers = ServerManager.getInstance().getDevices();
            groupInfoPanel.setUsers(connectedUsers);
        }
    }

    public final void refreshGroupState() {
        // Listener callbacks can arrive after the fragment has left its activity; the views are
        // then left untouched.
        if (getActivity() == null) {
            return;
        }
        // A pending command of 0 counts as not connected: the button invites the user to create or
        // join depending on isHost, and the panel shows no group.
        if (ServerManager.getPendingCommand() == 0) {
            sendButton.setText(isHost ? R.string.to_create_group
                    : R.string.to_join_group);
            groupInfoText.setText("");
            groupIcon.setImageResource(R.drawable.grp_disconnected);
            if (groupInfoPanel != null && groupInfoContainer != null) {
                groupInfoPanel.setGroupInfo(null);
            }
        } else {
            sendButton.setText(R.string.main_send_btn);
            if (groupInfoPanel != null && groupInfoContainer != null) {
                groupInfoPanel.setGroupInfo(group);
            }
            // Example: with 3 connected devices the text shows "3" next to the connected icon;
            // with none, a host sees the started icon.
            if (ServerManager.getInstance().getDeviceCount() > 0) {
                // 显示下载数量
                groupInfoText.setText(String.valueOf(ServerManager.getInstance().getDeviceCount()));
                groupIcon.setImageResource(R.drawable.grp_connected);
            } else {
                // A member whose group has no one left is shown as disconnected.
                if (group == null || !group.owner) {
                    groupInfoText.setText("");
                    groupIcon.setImageResource(R.drawable.grp_disconnected);
                } else {
                    groupInfoText.setText("");
                    groupIcon.setImageResource(R.drawable.grp_started);
                }
            }
        }
    }

    /**
     * Kept in a field so that the same instance can be removed in onDestroy and in
     * showMainFragment.
     */
    public final TaskListener groupListener = new TaskListener() {
        @Override
        public void onProgress(int commandId, int state, int reason) {
            // Re-reads the group so that a new or ended group replaces the one resolved in
            // onViewCreated.
            group = ServerManager.getInstance().core.currentGroup;
            refreshGroupState();
        }

        @Override
        public void onAdded(Device user) {
            // Skips the refresh while the fragment is being removed, as happens after
            // showMainFragment.
            if (isRemoving()){
                return;
            }

            // An open panel is closed when a device joins rather than updated while visible.
            if (panelShown) {
                hideGroupInfo();
            }
            refreshAll();
        }

        @Override
        public void onRemoved(Device user) {
            refreshAll();
        }
    };


}
