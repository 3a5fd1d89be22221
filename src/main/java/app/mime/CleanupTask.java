package app.mime;

import android.os.AsyncTask;

import java.util.List;

import app.dialog.LoadingDialog;

public class CleanupTask extends AsyncTask<Void, Void, Boolean> {
    public final List<String> files;
    public final LoadingDialog fileManager;

    public CleanupTask(List<String> list, LoadingDialog dialog) {
        this.files = list;
        this.fileManager = dialog;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        for (String path : this.files) {
            FileOpener.open(path);
        }
        return Boolean.TRUE;
    }

    @Override
    public void onPostExecute(Boolean result) {
        // Any exception from dismiss is swallowed.
        try {
            this.fileManager.dismiss();
        } catch (Exception ignored) {
        }
    }
}
