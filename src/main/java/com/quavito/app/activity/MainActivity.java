/*
 * Sets up edge-to-edge system bars, storage directory setup, the policy prompt and the permission
 * and update sequence when the main screen is created. Each later page change uses one fragment
 * transaction that hides the visible fragments before showing or adding the target under its tag.
 * onSaveInstanceState records the visible fragment's tag and arguments, and onRestoreInstanceState
 * reads them back to rebuild that page. Results from other screens arrive in onActivityResult and
 * lead to showLinkedFragment, the connect screen or UpdateChecker.start, while applyBottomPadding
 * passes the current bottom inset to the send and linked pages.
 */
package com.quavito.app.activity;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.qshareapp.android.R;

import com.quavito.app.QSApplication;

import app.context.ServerManager;
import app.context.TaskListener;
import app.media.StorageDirs;
import app.media.loader.MainActivityCallback;
import app.media.loader.WindowInsetsApplier;
import app.mime.AppPreferences;
import app.mime.SelectFragment;
import app.mime.NightModeHelper;
import app.mime.PermissionRequest;
import util.StatusBarHelper;
import app.resource.FileSelectFragment;
import app.resource.LinkedFragment;
import app.resource.MainFragment;
import ads.PolicyGate;

import dialog.PolicyDialog;

import app.util.FragmentUtil;

import update.UpdateChecker;

/**
 * Hosts the main pages in R.id.res_frag and switches between MainFragment, FileSelectFragment
 * and LinkedFragment. While the ServerManager listener reports certain states, it also keeps the
 * screen on.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Last value passed to applyBottomPadding; stays 0 until that method runs.
     */
    public int bottomInset = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created on every API level but used only by the insets listener, which is installed on
        // API 26 and above.
        SelectFragment navbarHelper = new SelectFragment(this);
        // 8.0 以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 设置次顶部颜色
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View rootView = getWindow().getDecorView();
            // Insets arriving on the decor view are handed to WindowInsetsApplier together with
            // this activity and navbarHelper; nothing in this class reads them directly.
            ViewCompat.setOnApplyWindowInsetsListener(rootView, new WindowInsetsApplier(this, navbarHelper));

            // 设置底部颜色
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and above the window is laid out behind the system bars instead of
                // using the legacy visibility flags of the else branch.
                getWindow().setDecorFitsSystemWindows(false);
            } else {
                getWindow().setNavigationBarColor(Color.TRANSPARENT);
                // These three layout flags let content extend under the status and navigation bars
                // while the layout size stays stable when the bars show or hide.
                int vis = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                // The light bar flags, which give dark bar icons, are added only outside night
                // mode.
                if (!NightModeHelper.isNightMode(this)) {
                    vis |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; // 亮色 系统栏，elevation 对其不生效
                }
                getWindow().getDecorView().setSystemUiVisibility(vis);
            }
        } else {
            // Below API 26 no insets listener is installed, and only the status bar colour is set
            // to white.
            StatusBarHelper.setColor(this, Color.WHITE);
        }

        setContentView(R.layout.activity_main);

        // Setup runs only while the initialized flag is false. Without storage permission,
        // mountReceiver is registered for the action that PermissionsActivity.finish broadcasts
        // once a type 7 item is granted. With permission, the directories are created right away.
        if (!StorageDirs.initialized) {
            if (ContextCompat.checkSelfPermission(QSApplication.instance, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                LocalBroadcastManager.getInstance(QSApplication.instance).registerReceiver(StorageDirs.mountReceiver, new IntentFilter("storage-read.permission.action"));
            } else {
                StorageDirs.createDirsAsync();
            }
        }

        // A recreated activity adds a MainFragment only when none comes back for its tag, so
        // it is not added twice. A fresh start always adds one.
        if (savedInstanceState != null) {

            FragmentManager fm = this.getSupportFragmentManager();
            Fragment mainFragment = fm.findFragmentByTag(MainFragment.TAG);
            if (mainFragment == null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.res_frag, MainFragment.class, null, MainFragment.TAG);
                ft.commit();
            }

        } else {

            FragmentManager fm = this.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.res_frag, MainFragment.class, null, MainFragment.TAG);
            ft.commit();

        }

        // check 1st
        SharedPreferences sharedPreferences = AppPreferences.getInstance().preferences;
        // A null preferences object counts as not accepted, so the policy dialog shows in that
        // case too.
        boolean policyAccepted = sharedPreferences != null && sharedPreferences.getBoolean("PREF_POL", false);
        if (!policyAccepted) {
            PolicyDialog policyDialog = new PolicyDialog(this);
            // Not cancelable, so the dialog cannot be dismissed with back; its outcome is reported
            // through MainActivityCallback.
            policyDialog.setCancelable(false);
            policyDialog.callback = new MainActivityCallback(this);
            policyDialog.show();
        }

        // 权限请求
        if (policyAccepted) {
            // Runs here only when the policy was already accepted at launch.
            requestStoragePermissions();
        }

        // for connected when in bk
        ServerManager.getInstance().addListener(keepScreenOnListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener added in onCreate so the ServerManager singleton stops calling into
        // this activity's window.
        ServerManager.getInstance().removeListener(this.keepScreenOnListener);
        // Resetting the flag makes the next onCreate run directory setup again.
        StorageDirs.initialized = false;
        try {
            // Called whether or not onCreate registered mountReceiver; any exception from
            // unregistering is swallowed, so teardown still completes.
            LocalBroadcastManager.getInstance(QSApplication.instance).unregisterReceiver(StorageDirs.mountReceiver);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // When FragmentUtil.handleBack returns false, ExitHelper.exit runs in place of the default
        // back behaviour.
        if (!FragmentUtil.handleBack(this.getSupportFragmentManager())) {
            ExitHelper.exit();
        }
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            FileSelectFragment fileSelectFragment = (FileSelectFragment)getSupportFragmentManager().findFragmentByTag(FileSelectFragment.TAG);
            // The null check on the current pageFragments entry skips delivery when no page object
            // sits at the ViewPager's current index; hidden or absent send pages never get the
            // intent.
            if (fileSelectFragment != null && fileSelectFragment.isVisible()
                    && fileSelectFragment.pageFragments[fileSelectFragment.viewPager.getCurrentItem()] != null) {
                fileSelectFragment.pageFragments[fileSelectFragment.viewPager.getCurrentItem()].onNewIntent(data);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // When several fragments are visible, each one overwrites the same keys, so the last
        // visible one in getFragments order wins. With none visible, the bundle gets no cf key.
        for (Fragment fragment : this.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                // 用于恢复fragment栈
                outState.putString("cf", fragment.getTag());
                outState.putBundle("arg", fragment.getArguments());
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // cf is null when nothing was saved. Every fragment goes through ft.hide first. The saved one
        // is reused if found; otherwise it is recreated from its tag, and an unknown or null tag
        // falls back to MainFragment.
        String cf = savedInstanceState.getString("cf");
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (Fragment fragment : this.getSupportFragmentManager().getFragments()) {
            // 如果是add显示的话要先隐藏，不然叠在一起
            ft.hide(fragment);
        }
        Fragment fragment = this.getSupportFragmentManager().findFragmentByTag(cf);
        if (fragment != null) {
            ft.show(fragment);
        } else {
            Bundle bundle = savedInstanceState.getBundle("arg");
            Class<? extends Fragment> cls = MainFragment.class;
            if (FileSelectFragment.TAG.equals(cf)) {
                cls = FileSelectFragment.class;
            } else if (LinkedFragment.TAG.equals(cf)) {
                cls = LinkedFragment.class;
            }
            // The fallback fragment is still added under the saved tag cf, which may be null, and
            // it receives the saved arguments bundle.
            ft.add(R.id.res_frag, cls, bundle, cf);
        }
        ft.commit();
    }

    /**
     * Works as a toggle: when the send page is already visible, its sheet is closed. Otherwise the
     * page is shown, and created first if needed.
     */
    public void openSend(View view) {
        FileSelectFragment sendFragment = (FileSelectFragment)getSupportFragmentManager().findFragmentByTag(FileSelectFragment.TAG);
        if (sendFragment != null && sendFragment.isVisible()) {
            sendFragment.closeSheet();
        } else {
            FragmentManager fm = this.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Only fragments that are currently shown are hidden; fragments that are already
            // hidden are skipped.
            for (Fragment fragment : this.getSupportFragmentManager().getFragments()) {
                if (fragment.isHidden()) continue;
                // 如果是add显示的话要先隐藏，不然叠在一起
                ft.hide(fragment);
            }

            // The arguments are rebuilt on every open, so the page always gets these two values,
            // whatever it held before.
            Bundle bundle = new Bundle();
            bundle.putString("sa", "saj");
            bundle.putBoolean("ss", false);

            if (sendFragment != null) {
                ft.show(sendFragment);
            } else {
                sendFragment = new FileSelectFragment();
                ft.add(R.id.res_frag, sendFragment, FileSelectFragment.TAG);
            }

            // Set on both paths, so this replaces any arguments an existing instance already had.
            sendFragment.setArguments(bundle);

            // Lets the fragment manager optimise the hide operations and the show or add operation
            // in this transaction together.
            ft.setReorderingAllowed(true);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Shows LinkedFragment. With a null bundle, setArguments is not called.
     */
    public final void showLinkedFragment(Bundle bundle) {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (Fragment fragment : this.getSupportFragmentManager().getFragments()) {
            if (fragment.isHidden()) continue;
            // 如果是add显示的话要先隐藏，不然叠在一起
            ft.hide(fragment);
        }

        LinkedFragment linkedFragment = (LinkedFragment)getSupportFragmentManager().findFragmentByTag(LinkedFragment.TAG);
        if (linkedFragment != null) {
            ft.show(linkedFragment);
        } else {
            linkedFragment = new LinkedFragment();
            ft.add(R.id.res_frag, linkedFragment, LinkedFragment.TAG);
        }
        // A non-null bundle replaces the fragment's arguments even when the fragment is already
        // added; null keeps whatever arguments it had.
        if (bundle != null) {
            linkedFragment.setArguments(bundle);
        }

        // Unlike openSend, this method does not enable reordering.
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    /**
     * Requests permissions at most once while PREF_PFLAG stays set. The first call stores the
     * flag, builds a PermissionRequest and starts the update check only if requestPermissions
     * returns true. Every later call goes straight to UpdateChecker.start.
     */
    public final void requestStoragePermissions() {
        // Request only once
        SharedPreferences sharedPreferences = AppPreferences.getInstance().preferences;
        // If preferences are null, this reads as not asked yet, so the request goes ahead.
        boolean asked = sharedPreferences != null && sharedPreferences.getBoolean("PREF_PFLAG", false);
        if (!asked) {
            AppPreferences preferences = AppPreferences.getInstance();
            // The flag is written before the request starts, so a request that is cancelled
            // partway through still counts as asked.
            if (preferences.editor != null) {
                preferences.editor.putBoolean("PREF_PFLAG", true);
                preferences.editor.apply();
            }

            PermissionRequest request = new PermissionRequest();
            request.addPermission(7, true, getString(R.string.storage_prompt));

            if (PolicyGate.checkPolicyAccepted()) {
                if (!request.hasPermission(7)) {
                    request.addPermission(7, true, QSApplication.instance.getString(R.string.storage_prompt));
                }
                // Type 8 is added only below API 29, and only after PolicyGate reports acceptance.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !request.hasPermission(8)) {
                    request.addPermission(8, true, QSApplication.instance.getString(R.string.permission_phone_state_tips));
                }
            }
            final int REQUEST_CODE = 1893;
            // When requestPermissions returns false, the update check does not start here; the
            // 1893 case in onActivityResult starts UpdateChecker for that request code.
            if (request.requestPermissions(this, REQUEST_CODE)) {
                UpdateChecker.start(this);
            }
        } else {
            UpdateChecker.start(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes 30464 and 30465 share one branch. An OK result shows LinkedFragment with the
        // result's extras, or with no change to its arguments when data is null.
        switch (requestCode) {

            case 30465:
            case 30464: {
                if (resultCode == RESULT_OK) {
                    if (data == null) {
                        this.showLinkedFragment(null);
                    } else {
                        this.showLinkedFragment(data.getExtras());
                    }
                }
                break;
            }

            case 1893:
                // Runs whatever the resultCode is.
                UpdateChecker.start(this);
                break;

            case 30468:
                if (resultCode == RESULT_OK) {
                    // open scanactivity
                    Intent intent = new Intent(this, ConnectActivity.class);
                    intent.putExtra("scanFirst", true);
                    // The connect screen is started with request code 30464, so its OK result
                    // comes back to the first case and opens LinkedFragment.
                    this.startActivityForResult(intent, 30464);
                }
                break;
        }

    }

    /**
     * Reacts to ServerManager progress. State 5 or 3 sets FLAG_KEEP_SCREEN_ON, state 0 clears it,
     * and any other state leaves the flag as it is.
     */
    public TaskListener keepScreenOnListener = new TaskListener() {
        @Override
        public void onProgress(int commandId, int state, int reason) {
            if (state == 5 || state == 3) {
                MainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else if (state == 0) {
                MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    };

    /**
     * Stores value in bottomInset and applies it at once to whichever of the send and linked pages
     * already exist; pages that are not yet added are not touched here.
     */
    public static void applyBottomPadding(MainActivity mainActivity, int value) {
        mainActivity.bottomInset = value;
        FileSelectFragment sendFragment = (FileSelectFragment)mainActivity.getSupportFragmentManager().findFragmentByTag(FileSelectFragment.TAG);
        if (sendFragment != null) {
            sendFragment.bottomView.setPadding(0, 0, 0, value);
        }

        LinkedFragment linkedFragment = (LinkedFragment)mainActivity.getSupportFragmentManager().findFragmentByTag(LinkedFragment.TAG);
        if (linkedFragment != null) {
            linkedFragment.applyBottomInset(value);
        }
    }

}
