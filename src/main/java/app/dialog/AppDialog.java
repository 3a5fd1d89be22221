/*
 * Builds the app's standard dialog from a Params object. The constructor inflates the layout,
 * finds its views and applies default Params, so a bare dialog has no title, no progress and no
 * buttons. Builder fills Params and create builds the dialog, then applies them; apply can also be
 * called again later to rebuild the same dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.qshareapp.android.R;

/**
 * The app's dialog: a title, a message, an optional progress bar with a line under it, and up
 * to two buttons whose listeners decide whether the dialog closes.
 */
public class AppDialog extends Dialog {
    public TextView titleView;
    public TextView messageView;
    public TextView subMessageView;
    public ProgressBar progressBar;
    public Button positiveButton;
    public Button negativeButton;

    public AppDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_app);
        titleView = findViewById(R.id.dialog_title);
        messageView = findViewById(R.id.dialog_message);
        subMessageView = findViewById(R.id.dialog_sub_message);
        progressBar = findViewById(R.id.dialog_progress);
        positiveButton = findViewById(R.id.dialog_positive);
        negativeButton = findViewById(R.id.dialog_negative);
        // Defaults first, so every view starts in a known state even when no Builder is used.
        apply(new Params());
    }

    public static class Params {
        public CharSequence title;
        public CharSequence message;
        /**
         * Cancelable by default; a touch outside does not cancel unless canceledOnTouchOutside is
         * set.
         */
        public boolean cancelable = true;
        public boolean canceledOnTouchOutside;
        public boolean showProgress;
        /**
         * String resource id of the button label; 0 means the button is hidden.
         */
        public int positiveText;
        public int negativeText;
        public DialogInterface.OnClickListener positiveListener;
        public DialogInterface.OnClickListener negativeListener;
        public DialogInterface.OnDismissListener onDismissListener;
    }

    public final void apply(Params params) {
        titleView.setText(params.title);
        // A null title hides the view, so the message moves up instead of leaving an empty row.
        titleView.setVisibility(params.title == null ? View.GONE : View.VISIBLE);
        messageView.setText(params.message);
        progressBar.setVisibility(params.showProgress ? View.VISIBLE : View.GONE);
        // The line under the progress bar is shown and hidden together with it; its text is not
        // set by apply.
        subMessageView.setVisibility(params.showProgress ? View.VISIBLE : View.GONE);
        bindButton(positiveButton, params.positiveText, params.positiveListener, BUTTON_POSITIVE);
        bindButton(negativeButton, params.negativeText, params.negativeListener, BUTTON_NEGATIVE);
        setCancelable(params.cancelable);
        // As in the platform's builder, a touch outside can cancel only a cancelable dialog.
        if (params.cancelable) {
            setCanceledOnTouchOutside(params.canceledOnTouchOutside);
        }
        // Always set, so applying Params without a listener removes any dismiss listener set
        // before.
        setOnDismissListener(params.onDismissListener);
    }

    private void bindButton(Button button, int text, final DialogInterface.OnClickListener listener, final int which) {
        // A zero label hides the button and leaves its old click handler in place; it cannot be
        // clicked while hidden.
        if (text == 0) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A given listener replaces the default close: the dialog stays open unless the
                // listener dismisses it; with no listener a click just closes it.
                if (listener != null) {
                    listener.onClick(AppDialog.this, which);
                } else {
                    dismiss();
                }
            }
        });
    }

    public static class Builder {
        public final Context context;
        public final Params params = new Params();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int title) {
            // getText keeps any styling in the string resource, unlike getString.
            params.title = context.getText(title);
            return this;
        }

        public Builder setMessage(int message) {
            params.message = context.getText(message);
            return this;
        }

        public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            params.positiveText = text;
            params.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            params.negativeText = text;
            params.negativeListener = listener;
            return this;
        }

        public AppDialog create() {
            // The constructor applies defaults first, then these params replace them.
            AppDialog dialog = new AppDialog(context);
            dialog.apply(params);
            return dialog;
        }
    }
}
