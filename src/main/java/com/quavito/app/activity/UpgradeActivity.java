/*
 * Shows an available update from the UpdateInfo in the "info" extra and downloads its APK on
 * request. The update button opens a progress dialog and builds an RxJava chain: DownloadTask runs
 * on the io scheduler and emits percentages, and UpdateCallback receives them on the main thread.
 * The dialog is updated there, and the install screen opens on completion. DownloadTask reuses an
 * APK already downloaded when it matches versionCode and this app's package name. onDestroy sets
 * cancelled and disposes the subscription to stop a running download. Forced updates hide the
 * close button and swallow the back key.
 */
package com.quavito.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.qshareapp.android.R;

import com.quavito.app.QSApplication;
import com.quavito.app.http.bean.UpdateInfo;

import io.reactivex.Flowable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.operators.observable.ObservableCreate;
import io.reactivex.internal.operators.observable.ObservableObserveOn;
import io.reactivex.internal.operators.observable.ObservableSubscribeOn;
import io.reactivex.schedulers.Schedulers;

import app.mime.AppPreferences;

import app.media.loader.BaseActivity;
import app.media.loader.UpgradeAgreeListener;
import app.media.loader.UpgradeDismissListener;

import app.dialog.AppDialog;

import net.HttpClients;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 更新界面
 */
public class UpgradeActivity extends BaseActivity {
    public UpdateInfo updateInfo;
    public boolean fromUser;
    public String downloadDir;
    /**
     * Written on the main thread in onDestroy and read by the download loop after each chunk.
     */
    public boolean cancelled;
    /**
     * Created on each update click and keeps the Disposable from onSubscribe, so onDestroy can
     * dispose it.
     */
    public UpdateCallback updateCallback;
    /**
     * Static flag: true from onCreate until onDestroy of an instance.
     */
    public static boolean isShowing;
    public AppDialog progressDialog;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception from setFinishOnTouchOutside is ignored so the screen still opens.
        try {
            setFinishOnTouchOutside(false);
        } catch (Exception e) {
        }
        isShowing = true;

        updateInfo = getIntent().getParcelableExtra("info");
        fromUser = getIntent().getBooleanExtra("fromUser", false);
        // Without an "info" extra the activity finishes before any layout is set.
        if (updateInfo == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_upgrade);
        ((TextView) findViewById(R.id.ver_text)).setText(
                updateInfo.getVersionName()
        );
        ((TextView) findViewById(R.id.desc_text)).setText(
                updateInfo.getDesc()
        );
        View close = findViewById(R.id.close);
        if (updateInfo.isForce()) {
            close.setVisibility(View.GONE);
        } else {
            close.setVisibility(View.VISIBLE);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only dismissals of screens not opened by the user are counted; for example,
                    // a stored PREF_UCOUNT of 2 becomes 3. A missing preferences object reads as
                    // 0.
                    if (!fromUser) {
                        AppPreferences appPreferences = AppPreferences.getInstance();
                        int upgradeCount = 0;
                        SharedPreferences preferences = appPreferences.preferences;
                        if (preferences != null) {
                            upgradeCount = preferences.getInt("PREF_UCOUNT", 0);
                        }
                        AppPreferences appPreferences1 = AppPreferences.getInstance();
                        upgradeCount++;
                        SharedPreferences.Editor editor = appPreferences1.editor;
                        if (editor != null) {
                            editor.putInt("PREF_UCOUNT", upgradeCount);
                            appPreferences1.editor.apply();
                        }
                    }
                    finish();
                }
            });
        }
        TextView okButton = findViewById(R.id.update_btn);
        okButton.setText(okButton.getText().toString().toUpperCase());
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.content_ll).setVisibility(View.INVISIBLE);
                AppDialog.Builder builder = new AppDialog.Builder(UpgradeActivity.this);
                builder.setTitle(R.string.update_dlg_download_title);
                // The dialog cannot be cancelled directly. The negative button gets an
                // UpgradeAgreeListener and dismissal an UpgradeDismissListener, both holding this
                // activity.
                builder.params.cancelable = false;
                builder.params.showProgress = true;
                builder.setNegativeButton(R.string.quit_dialog_cancel, new UpgradeAgreeListener(UpgradeActivity.this));
                UpgradeDismissListener dismissListener = new UpgradeDismissListener(UpgradeActivity.this);
                builder.params.onDismissListener = dismissListener;
                progressDialog = builder.create();
                progressDialog.show();

                progressDialog.messageView.setText(getString(R.string.update_dlg_downloading));
                progressDialog.progressBar.setProgress(0);
                // Example: a size of 10485760 bytes gives 10240, so the text starts as "
                // 0/10240KB" because %2d pads 0 to two characters.
                long totalKb = (updateInfo.getSize() / 1024L);
                progressDialog.subMessageView.setText(String.format("%2d/%2dKB", 0, totalKb));
                DownloadTask task = new DownloadTask(updateInfo.getUrl(), downloadDir, "QuaviToNew.apk", updateInfo.getVersionCode());
                updateCallback = new UpdateCallback(UpgradeActivity.this);
                // observeOn wraps create and subscribeOn wraps both, so DownloadTask.subscribe
                // runs on an io thread and UpdateCallback gets its calls on the main thread.
                ObservableCreate create = new ObservableCreate(task);
                Scheduler scheduler = AndroidSchedulers.mainThread();
                Objects.requireNonNull(scheduler, "scheduler == null");
                int bufferSize = Flowable.bufferSize();
                ObjectHelper.verifyPositive(bufferSize, "bufferSize");
                ObservableObserveOn observeOn = new ObservableObserveOn(create, scheduler, false, bufferSize);
                scheduler = Schedulers.io();
                Objects.requireNonNull(scheduler, "scheduler is null");
                ObservableSubscribeOn subscribeOn = new ObservableSubscribeOn(observeOn, scheduler);
                subscribeOn.subscribe(updateCallback);
            }
        });
        // Set at the end of onCreate; clicks are only handled after onCreate returns, so it is
        // filled before any DownloadTask is built.
        downloadDir = getExternalFilesDir("Update").getAbsolutePath();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isShowing = false;
        // A download under way stops and reports to this screen no more.
        cancelled = true;
        // Disposing stops further events reaching UpdateCallback.
        if (updateCallback != null && updateCallback.disposable != null) {
            updateCallback.disposable.dispose();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 强制更新时拦截返回键
        boolean canPerformDefault = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (updateInfo.isForce()) {
                canPerformDefault = false;
            }
        }
        // For a forced update a back press is consumed by returning true; other keys, and back
        // when not forced, go to the default handling.
        return !canPerformDefault || super.onKeyDown(keyCode, event);
    }

    /**
     * Marks a user cancel, so onError shows the cancel message instead of the error message.
     */
    public class CancelException extends Exception {
        public CancelException(String msg) {
            super(msg);
        }
    }

    public class DownloadTask implements ObservableOnSubscribe<Integer> {
        public String url;
        public String dir;
        public int versionCode;

        public DownloadTask(String url, String dir, String fileName, int versionCode) {
            this.url = url;
            this.dir = dir;
            this.versionCode = versionCode;
        }

        @Override
        public void subscribe(ObservableEmitter<Integer> subscriber) throws Exception {
            try {
                File dir = new File(this.dir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(dir, "QuaviToNew.apk");
                File tmpFile = new File(dir, "QuaviToNew.apk.tmp");
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                //判断这个版本是否已经下载, 则直接显示安装界面
                if (file.exists()) {
                    String filePath = file.getAbsolutePath();
                    PackageInfo packageInfo = null;
                    try {
                        packageInfo = QSApplication.instance.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
                    } catch (Exception e) {
                        //解析出错,不是有效的安装包
                    }
                    // The existing file counts only if it parses and has the same versionCode and
                    // the same package name as this app; otherwise it is downloaded again.
                    if (packageInfo != null && packageInfo.versionCode == versionCode
                            && TextUtils.equals(packageInfo.packageName, QSApplication.instance.getPackageName())) {
                        subscriber.onComplete();
                        return;
                    }
                }
                //下载
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    Request.Builder builder = new Request.Builder();
                    builder.url(url);
                    Request request = builder.build();
                    Call call = HttpClients.client.newCall(request);
                    Response response = call.execute();
                    // A non-success code closes the response and throws; the catch below sends it
                    // to onError.
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("Unexpected response code " + response.code());
                    }
                    is = response.body().byteStream();
                    long total = response.body().contentLength();
                    // A body sent without its length is measured against the advertised size.
                    if (total <= 0) {
                        total = updateInfo.getSize();
                    }
                    fos = new FileOutputStream(tmpFile);
                    long progress = 0;
                    long lastPercent = 0;
                    long totalTimeStart = System.currentTimeMillis();
                    long timeStart = totalTimeStart;
                    while ((len = is.read(buf)) != -1) {
                        // Checked once per read, so a cancel takes effect within one 2048-byte
                        // chunk; the partial .tmp file stays until the next run deletes it.
                        if (cancelled) {
                            //取消下载
                            CancelException exception = new CancelException("Cancel download");
                            subscriber.onError(exception);
                            return;
                        }
                        fos.write(buf, 0, len);
                        progress += len;
                        // Example: 524288 of 10485760 bytes gives 5.
                        int percent = (int) (progress * 1f / total * 100f);
                        //进度每增加5%或每隔1秒更新一次界面
                        long timeEnd = System.currentTimeMillis();
                        // Progress is sent when it has grown by 5 points or 1000 ms have passed
                        // since the last send, whichever comes first.
                        if (percent - lastPercent >= 5 || timeEnd - timeStart >= 1000) {
                            subscriber.onNext(percent); // 更新下载进度
                            timeStart = timeEnd;
                            lastPercent = percent;
                        }
                    }
                    fos.flush();
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                    try {
                        //删除旧文件，将临时文件重命名
                        file.delete();
                        tmpFile.renameTo(file);
                        if (!isExpectedPackage(file)) {
                            file.delete();
                            throw new IOException("Downloaded file is not the expected package");
                        }
                        // 完成下载
                        subscriber.onComplete();
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                    // Returning here skips the outer handlers; the finally below still closes both
                    // streams, with close errors ignored.
                    return;
                } catch (Exception e) {
                    subscriber.onError(e);
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                    }
                }
            } catch (Exception e) {
                subscriber.onError(e);
            }
        }

        /**
         * The same check as the cached-file test: the archive parses, has versionCode and has this
         * app's package name; a parse exception counts as no match.
         */
        private boolean isExpectedPackage(File file) {
            PackageInfo packageInfo = null;
            try {
                packageInfo = QSApplication.instance.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
            } catch (Exception e) {
                //解析出错,不是有效的安装包
            }
            return packageInfo != null && packageInfo.versionCode == versionCode
                    && TextUtils.equals(packageInfo.packageName, QSApplication.instance.getPackageName());
        }
    }

    public class UpdateCallback implements Observer {
        public Context context;
        public Disposable disposable;

        public UpdateCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onComplete() {
            // Dismisses the dialog and opens AppInstallActivity for downloadDir +
            // "/QuaviToNew.apk", the path DownloadTask writes; failures are only printed.
            try {
                progressDialog.dismiss();
                Intent intent = AppInstallActivity.newIntent(downloadDir + "/QuaviToNew.apk", false);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSubscribe(Disposable d) {
            disposable = d;
        }

        @Override
        public void onError(Throwable e) {
            // Shows the cancel or error toast after dismissing; only a Resources.NotFoundException
            // is caught here.
            try {
                progressDialog.dismiss();
                if (e instanceof CancelException) {
                    Toast.makeText(context, R.string.update_dlg_cancel_download, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.update_dlg_download_error, Toast.LENGTH_SHORT).show();
                }
            } catch (Resources.NotFoundException notFound) {
                notFound.printStackTrace();
            }
        }

        @Override
        public void onNext(Object t) {
            // Example: percent 5 with a size of 10485760 bytes gives 5 * 10485760 / 100 / 1024 =
            // 512, so the text reads "512/10240KB"; the KB figure comes from the advertised size,
            // not from the bytes received.
            Integer percent = (Integer) t;
            progressDialog.progressBar.setProgress(percent);
            long totalSize = updateInfo.getSize();
            long downloadSize = ((long) percent) * totalSize / 100L / 1024L;
            long totalKb = totalSize / 1024L;
            progressDialog.subMessageView.setText(String.format("%2d/%2dKB", downloadSize, totalKb));
        }
    }
}
