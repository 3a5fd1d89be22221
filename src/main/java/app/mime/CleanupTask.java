/*
 * Deletes every listed path through FileOpener.delete on a background thread, then dismisses the
 * loading dialog on the main thread. The result is always true.
 */
package app.mime;

import android.os.AsyncTask;

import java.util.List;

import app.dialog.LoadingDialog;

public class CleanupTask extends AsyncTask<Void, Void, Boolean> {
    public final List<String> files;
    public final LoadingDialog dialog;

    public CleanupTask(List<String> files, LoadingDialog dialog) {
        this.files = files;
        this.dialog = dialog;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        for (String path : this.files) {
            FileOpener.delete(path);
        }
        return Boolean.TRUE;
    }

    @Override
    public void onPostExecute(Boolean result) {
        // Exceptions from dismiss are swallowed, so a dialog whose window is already gone cannot
        // crash the task.
        try {
            this.dialog.dismiss();
        } catch (Exception ignored) {
        }
    }
}
