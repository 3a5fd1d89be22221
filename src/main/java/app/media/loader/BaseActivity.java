/*
 * Below Android O, onCreate colors the status bar white. applyTitleBarStyle reads flag bits to
 * choose the title bar's background and its back or close icon. Subclasses can override
 * canFinishOnBack so that the back button does not close the screen.
 */
package app.media.loader;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qshareapp.android.R;

import androidx.appcompat.app.AppCompatActivity;

import util.StatusBarHelper;

/**
 * Base for screens with a title bar. It binds bar_back_btn on start and copies titles into
 * barTitle when that view exists.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Set once the back button has its listener, so later onStart calls do not rebind it. It stays
     * false while the layout has no bar_back_btn, so binding is retried on each start.
     */
    public boolean backButtonBound;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            StatusBarHelper.setColor(this, Color.WHITE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Checked by the back-button listener. Returning false keeps the activity open.
     */
    public boolean canFinishOnBack() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!backButtonBound) {
            View backBtn = findViewById(R.id.bar_back_btn);
            if (backBtn != null) {
                backButtonBound = true;
                backBtn.setOnClickListener(new ViewClickListener(this));
            }
        }
    }

    @Override
    public void setTitle(int resId) {
        super.setTitle(resId);
        TextView barTitle = findViewById(R.id.bar_title);
        if (barTitle != null) {
            barTitle.setText(resId);
        }
    }

    /**
     * Same as setTitle(int), but takes plain text instead of a resource id.
     */
    public void setTitleText(String txt) {
        super.setTitle(txt);
        TextView barTitle = findViewById(R.id.bar_title);
        if (barTitle != null) {
            barTitle.setText(txt);
        }
    }

    public void applyTitleBarStyle(int style) {
        View titleBar = findViewById(R.id.title_bar);
        if (titleBar == null) {
            return;
        }
        // Only title_bar is checked for null, so bar_back_btn must exist whenever title_bar does.
        ImageView backButton = findViewById(R.id.bar_back_btn);
        // Bit 4 selects the close icon and bit 2 the drawable background. Style 6 (4|2) gives the
        // close icon on the drawable; style 0 gives the back arrow on colorPrimary.
        boolean useCloseIcon = (style & 4) == 4;
        int backIconId = useCloseIcon ? R.drawable.light_close_btn : R.drawable.light_back_btn;

        boolean useDrawableBackground = (style & 2) == 2;
        if (useDrawableBackground) {
            titleBar.setBackgroundResource(R.drawable.titlebar_bg);
        } else {
            titleBar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }
        backButton.setImageResource(backIconId);
    }
}
