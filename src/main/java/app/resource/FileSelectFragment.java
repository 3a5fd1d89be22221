/*
 * Hosts a five-page media picker: a ViewPager2 linked to a TabLayout, a bottom bar that summarizes
 * the app-wide MultiSelection, and an expandable "cart" sheet that is added to the activity's
 * decor view. The fragment registers with MultiSelection in onCreate and unregisters in onDestroy,
 * and each change runs onChanged to refresh the bar text and the cart list. The arrow's rotation
 * is the only record of whether the cart is expanded; toggleSheet, closeSheet and onBackPressed
 * all read it. The select button either starts ConnectActivity ("saj"), or switches to
 * LinkedFragment, sends the selection to the known devices and clears it ("sas").
 */
package app.resource;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.anim.CartHideListener;
import app.context.ServerManager;
import app.media.MultiSelection;
import app.media.TransferItem;
import app.mime.AnimationHelper;
import app.device.Device;
import app.transfer.SendFilesTask;
import lifecycle.ExecutorHub;

import cn.qshareapp.android.R;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.quavito.app.activity.ConnectActivity;
import com.quavito.app.activity.MainActivity;
import com.quavito.app.widget.RealtimeBlurView;
import com.quavito.app.widget.ResourceCartLayout;

import java.util.ArrayList;
import java.util.List;

public class FileSelectFragment extends ParentFragment
        implements MultiSelection.Listener, View.OnClickListener {
    public static final String TAG = FileSelectFragment.class.getName();

    /**
     * Only the length of this array is used: it sets the page count and the size of pageFragments.
     */
    public static final int[] tabIndexes = new int[] {0, 1, 2, 3, 4};


    /**
     * Slots match pager positions. They are filled as the pager creates its pages and re-linked
     * when restoring from saved state; a slot whose page was not made yet is null.
     */
    public final BaseFragment[] pageFragments = new BaseFragment[tabIndexes.length];
    public ViewPager2 viewPager;
    public View selectView;
    public TextView selectText;
    public View bottomView;
    public RealtimeBlurView blurView;
    public ImageView arrowView;
    public ResourceCartLayout cartLayout;
    /**
     * Set once by switchFragment, so this fragment instance adds its back-stack entry at most
     * once.
     */
    public boolean addedToBackStack = false;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MultiSelection selectManager = MultiSelection.INSTANCE;
        // The listener list lives on a singleton and outlives this fragment, so this check keeps a
        // re-created fragment from being added twice.
        if (!selectManager.listeners.contains(this)) {
            selectManager.listeners.add(this);
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A transit of 0 means the transaction asked for no transition, so the fragment appears or
        // disappears without animating.
        if (transit == 0) {
            // 没有过渡时不加载动画
            return null;
        }
        if (enter) {
            return AnimationUtils.loadAnimation(getContext(), R.anim.fragment_open_enter);
        } else {
            return AnimationUtils.loadAnimation(getContext(), R.anim.fragment_close_exit);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_files, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this, the singleton would keep calling onChanged on a destroyed fragment whose
        // views are gone.
        MultiSelection.INSTANCE.listeners.remove(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The cart is created only on the first expand, so there may be nothing to save. The "ct"
        // value is read back in onViewCreated to reopen it.
        if (cartLayout != null) {
            outState.putInt("ct", cartLayout.getVisibility());
        }
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        viewPager = view.findViewById(R.id.view_pager);
        // With five pages and a limit of 3, every page stays attached while the current item is 1,
        // 2 or 3; from page 0, page 4 may be dropped, and from page 4, page 0 may be dropped.
        viewPager.setOffscreenPageLimit(3);

        TabLayout tabLayout = view.findViewById(R.id.table_bar);

        selectView = view.findViewById(R.id.select);
        selectView.setOnClickListener(this);
        selectText = view.findViewById(R.id.select_tv);
        blurView = view.findViewById(R.id.blurView);
        blurView.setDecorView(view);
        bottomView = view.findViewById(R.id.bottom);
        // 适配底部导航栏
        if (getActivity() != null) {
            // The bar's bottom padding is the host MainActivity's bottomInset, so its content sits
            // above that inset.
            bottomView.setPadding(0, 0, 0, ((MainActivity)getActivity()).bottomInset);
        }
        arrowView = view.findViewById(R.id.arrow);
        // 180 degrees marks the collapsed state. toggleSheet, closeSheet and onBackPressed all treat
        // rotation < 1 as expanded.
        arrowView.setRotation(180);

        view.findViewById(R.id.selectClick).setOnClickListener(this);

        view.findViewById(R.id.bar_back_btn).setOnClickListener(this);
        ((TextView)view.findViewById(R.id.bar_title)).setText(R.string.select_file);

        SheetPagerAdapter pagerAdapter = new SheetPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        // 关联 TabLayout 与 ViewPager2
        TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager, new TabCartListener(this, 0));
        // Page changes move the tab, and tab taps move the pager; the tabs follow the adapter.
        mediator.attach();

        // 恢复已选列表的展开状态, after layout as below
        boolean cartWasOpen = savedInstanceState != null
                && savedInstanceState.getInt("ct", View.INVISIBLE) == View.VISIBLE;
        // When restoring, the fragment manager brings back the pages itself rather than through
        // createFragment, so without this loop their slots would stay null and onBackPressed would
        // not reach their own back handling.
        if (savedInstanceState != null) {
            // Re-links restored pages by type. Slots: 0 GalleryPageFragment, 1
            // ResourcePageFragment, 2 HistoryFragment, 3 AppFragment, 4 FileBrowserFragment. Any
            // other type is skipped.
            for (Fragment fragment: getChildFragmentManager().getFragments()) {
                if (fragment instanceof HistoryFragment) {
                    pageFragments[2] = (BaseFragment) fragment;
                } else if (fragment instanceof ResourcePageFragment) {
                    pageFragments[1] = (BaseFragment) fragment;
                } else if (fragment instanceof AppFragment) {
                    pageFragments[3] = (BaseFragment) fragment;
                } else if (fragment instanceof GalleryPageFragment) {
                    pageFragments[0] = (BaseFragment) fragment;
                } else if (fragment instanceof FileBrowserFragment) {
                    pageFragments[4] = (BaseFragment) fragment;
                }
            }
        }

        // Runs once by hand so the bar shows selections that were made before this view existed.
        onChanged();

        // The "ss" argument opens the cart on entry even with no saved state. The 100 ms delay
        // lets layout finish, because toggleSheet sizes the cart from the decor height and
        // bottomView's top.
        if (cartWasOpen || (getArguments() != null && getArguments().getBoolean("ss", false))) {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // restoreSheet only expands, so it cannot collapse a cart that is already
                    // open.
                    restoreSheet();
                }
            }, 100);
        }
    }

    @Override
    public void onChanged() {
        MultiSelection allSelection = MultiSelection.INSTANCE;
        if (allSelection.totalCount() == 0) {
            selectText.setText(getString(R.string.noselection));
        } else {
            // The size is the sum of the five sets' totals; for example, 1,000,000 bytes of images
            // and 500,000 of video are formatted together as a single short size of about 1.5 MB.
            String bytesStr = Formatter.formatShortFileSize(getContext(), allSelection.appSet.totalSize
                    + allSelection.videoSet.totalSize + allSelection.musicSet.totalSize
                    + allSelection.imageSet.totalSize + allSelection.otherSet.totalSize);
            // HACK formatShortFileSize 本地化
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && bytesStr != null) {
                // Applies only on API 27 and above. The order matters: the three prefixed units
                // are replaced before the bare "字节", or "兆字节" would turn into "兆byte".
                bytesStr = bytesStr.replace("兆字节", "MB").replace("吉字节", "GB").replace("千字节", "KB").replace("字节", "byte");
            }
            selectText.setText(requireContext().getString(R.string.selected_count, allSelection.totalCount(), bytesStr));
        }
        if (cartLayout != null) {
            // The cart exists only after its first expand; when it does, its list is replaced with
            // the current selection and fully redrawn.
            cartLayout.adapter.items = allSelection.getAllSelected();
            cartLayout.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back collapses an expanded cart first. Otherwise the current page gets the event, and if
        // that page has not been created or does not consume it, the picker is left. Every branch
        // returns true.
        if (arrowView.getRotation() < 1) {
            // 展开时
            toggleSheet();
        } else {
            BaseFragment pageFragment = pageFragments[viewPager.getCurrentItem()];
            if (pageFragment == null || !pageFragment.onBackPressed()) {
                closeSheet();
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bar_back_btn) {
            closeSheet();
        } else if (v == selectView) {
            // An open cart is collapsed before leaving, so its state is not carried into the next
            // screen.
            if (cartLayout != null && cartLayout.getVisibility() == View.VISIBLE) {
                toggleSheet();
            }
            // The fragment must have arguments at this point; if the "sa" key is missing, the
            // choice falls back to "saj".
            String choice = getArguments().getString("sa", "saj");
            if (choice == null || getActivity() == null) {
                return;
            }
            if (choice.equals("saj")) {
                Intent intent = new Intent(getActivity(), ConnectActivity.class);
                // The request is started from the activity, so the activity, not this fragment,
                // receives the result.
                getActivity().startActivityForResult(intent, 30464);
            } else if (choice.equals("sas")) {
                switchFragment(LinkedFragment.TAG, choice);

                ServerManager serverManager = ServerManager.getInstance();
                List<Device> tasks = serverManager.getDevices();
                MultiSelection multiSelection = MultiSelection.INSTANCE;
                ArrayList<TransferItem> selectedItems = multiSelection.getAllSelected();
                // Every selected item is sent to every device that ServerManager lists, on the
                // shared executor. The items are gathered before clearAll runs on the next line.
                ExecutorHub.getInstance().executor.submit(new SendFilesTask(selectedItems, tasks));
                multiSelection.clearAll();
            }
        } else if (v.getId() == R.id.selectClick
                || v.getId() == R.id.hide
                || v.getId() == R.id.hideicon) {
            // header
            toggleSheet();
        }
    }


    /**
     * Leaves the picker. It collapses the cart, drops every selection, then returns to
     * MainFragment ("saj") or LinkedFragment ("sas").
     */
    public final void closeSheet() {
        if (arrowView.getRotation() < 1) {
            toggleSheet();
        }
        // This runs before the "sa" check, so the selection is dropped even when the method
        // returns early.
        MultiSelection.INSTANCE.clearAll();

        String choice = getArguments().getString("sa", "saj");
        if (choice == null || getActivity() == null) {
            return;
        }
        if (choice.equals("saj")) {
            switchFragment(MainFragment.TAG, choice);
        } else if (choice.equals("sas")) {
            switchFragment(LinkedFragment.TAG, choice);
        }
    }

    /**
     * Hides every visible fragment in the parent manager, this one included, then shows the
     * fragment with the given tag. If no fragment has that tag, all of them end up hidden.
     */
    public final void switchFragment(String tag, String choice) {
        FragmentManager fm = getParentFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (Fragment fragment : fm.getFragments()) {
            if (!fragment.isHidden()) {
                ft.hide(fragment);
            }
        }
        ParentFragment f = (ParentFragment) fm.findFragmentByTag(tag);
        if (f != null) {
            ft.show(f);
        }
        ft.setReorderingAllowed(true);
        // A non-zero transit makes onCreateAnimation here load the open and close animations
        // instead of returning null.
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        // Only a "saj" move to LinkedFragment is recorded on the back stack, and only once, so
        // back can return to this picker; "sas" moves and moves to MainFragment are not recorded.
        if (choice.equals("saj")
                && LinkedFragment.TAG.equals(tag) && !addedToBackStack) {
            addedToBackStack = true;
            ft.addToBackStack(TAG);
        }
        ft.commit();
    }

    /**
     * Reads the state from the arrow: below 1 degree means expanded, so the method collapses and
     * turns the arrow to 180; anything else expands and turns it to 0. The arrow turns over 200
     * ms, so a toggle during the turn reads an in-between angle such as 90, which counts as
     * collapsed.
     */
    public final void toggleSheet() {
        ObjectAnimator animator;
        float rotation = 0;
        if (arrowView.getRotation() < 1) {
            rotation = 180;
            // The close animation runs only if the cart is showing; the 150 ms fade and slide end
            // in CartHideListener.
            if (cartLayout.getVisibility() == View.VISIBLE) {
                AnimatorSet closeSet = new AnimatorSet();
                closeSet.playTogether(
                        AnimationHelper.fadeOut(cartLayout.shadow, 150L, new LinearInterpolator(), null, null),
                        AnimationHelper.slideInOut(cartLayout.body, 150L, new LinearInterpolator(), null, null, false));
                closeSet.addListener(new CartHideListener(cartLayout));
                closeSet.start();
            }
            // The blur and a transparent bar are used while the cart is collapsed; expanding swaps
            // in a solid bar colour and hides the blur.
            blurView.setVisibility(View.VISIBLE);
            bottomView.setBackgroundColor(requireContext().getColor(android.R.color.transparent));
        } else {
            // The cart is inflated once, on the first expand, and attached to the decor view so it
            // can cover the whole window rather than only this fragment.
            if (cartLayout == null && (getActivity()) != null) {
                Window window = getActivity().getWindow();
                LayoutInflater inflater = getLayoutInflater();
                cartLayout = (ResourceCartLayout) inflater
                        .inflate(R.layout.maintransfer_selected, null);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                );

                app.mime.SelectFragment sysBarConfig = new app.mime.SelectFragment(getActivity());
                // Worked example: with a decor height of 2400, a bottomView top of 2200 and a
                // navigation bar of 100, the bottom margin is 2400 - 2200 - 100 = 100.
                layoutParams.bottomMargin = window.getDecorView().getHeight() - bottomView.getTop() - sysBarConfig.getNavigationBarHeight();
                ((ViewGroup)window.getDecorView()).addView(cartLayout, layoutParams);
                cartLayout.setCloseListener(new TabCartListener(this, 1));
            }
            // The list is refreshed before showing, because onChanged does not update a cart that
            // did not exist yet.
            cartLayout.adapter.items = MultiSelection.INSTANCE.getAllSelected();
            cartLayout.adapter.notifyDataSetChanged();
            cartLayout.setVisibility(View.VISIBLE);

            AnimatorSet showSet = new AnimatorSet();
            Animator[] animators = new Animator[2];
            animators[0] = AnimationHelper.fadeIn(cartLayout.shadow, 150L, new LinearInterpolator(), null, null);
            Activity activity = (Activity) cartLayout.getContext();
            View panel = cartLayout.body;
            PathInterpolator interpolator = new PathInterpolator(0.3F, 0.977F, 0.32F, 1.0F);
            // A freshly inflated panel has not been measured, so its height is 0 and the slide
            // starts from the visible screen height instead.
            float panelHeight = panel.getMeasuredHeight();
            float screenHeight = AnimationHelper.getVisibleHeight(activity);
            // 面板尚未测量时从屏幕底部滑入
            ObjectAnimator slideIn = ObjectAnimator.ofFloat(panel, "TranslationY",
                    panelHeight <= 0.0F ? screenHeight : panelHeight, 0.0F);
            // The slide runs 700 ms on the custom curve, while the shadow fade takes 150 ms, so
            // the shadow is fully shown well before the panel settles.
            slideIn.setDuration(700L);
            slideIn.setInterpolator(interpolator);
            panel.setVisibility(View.VISIBLE);
            animators[1] = slideIn;
            showSet.playTogether(animators);
            showSet.start();

            bottomView.setBackgroundColor(requireContext().getColor(R.color.selected_bg_bottom));
            blurView.setVisibility(View.INVISIBLE);
        }
        animator = ObjectAnimator.ofFloat(arrowView, "rotation", rotation);
        animator.setDuration(200);
        animator.start();
    }

    /**
     * Expands only when the cart is missing or hidden; calling toggleSheet unconditionally would
     * collapse a cart that is already open.
     */
    public void restoreSheet() {
        if (cartLayout == null || cartLayout.getVisibility() != View.VISIBLE) {
            toggleSheet();
        }
    }

    /**
     * An inner class, so createFragment can write each new page into the outer pageFragments
     * array.
     */
    public class SheetPagerAdapter extends FragmentStateAdapter {
        public SheetPagerAdapter(@NonNull Fragment fragment) {
            super(fragment);
        }

        @Override
        public int getItemCount() {
            return tabIndexes.length;
        }

        /** Pages: photos, videos, received files, apps, files. */
        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Positions 0 to 3 map to their own page types; any other position, which here can
            // only be 4, gives FileBrowserFragment.
            BaseFragment page = position == 0 ? new GalleryPageFragment()
                    : position == 1 ? new ResourcePageFragment()
                    : position == 2 ? new HistoryFragment()
                    : position == 3 ? new AppFragment() : new FileBrowserFragment();
            // Records the page so that onBackPressed can pass the back event to it.
            pageFragments[position] = page;
            return page;
        }
    }
}
