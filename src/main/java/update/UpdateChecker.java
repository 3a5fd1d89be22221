/*
 * Fetches update info on a pool thread and parses it with a Gson instance that takes field names
 * from FieldKey annotations. The result is posted to the main thread, where offer() compares
 * versions and decides whether to start UpgradeActivity. A failed request, or one answered with a
 * non-2xx status, gives null, which offer handles like having no newer version. The count of
 * closed prompts is only read here.
 */
package update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quavito.app.activity.UpgradeActivity;
import com.quavito.app.http.bean.UpdateInfo;

import java.lang.reflect.Field;

import annotation.FieldKey;
import app.mime.AppPreferences;
import cn.qshareapp.android.R;
import lifecycle.ExecutorHub;
import net.HttpClients;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the update server for the newest release and opens UpgradeActivity when it is newer than
 * this app. An automatic check stays quiet once the user has closed the prompt MAX_PROMPTS times
 * (PREF_UCOUNT), unless the update is forced; a check the user asked for also tells when there is
 * nothing new.
 */
public class UpdateChecker implements Runnable {
    public static final int MAX_PROMPTS = 3;
    /** The update server's address: the update_url setting unless set here. */
    public static String serverUrl;
    /**
     * Each field's FieldKey value is used when present and the Java name otherwise, so UpdateInfo
     * fields can match JSON keys that differ from their names.
     */
    public static final Gson GSON = new GsonBuilder().setFieldNamingStrategy(new FieldNamingStrategy() {
        @Override
        public String translateName(Field field) {
            FieldKey key = field.getAnnotation(FieldKey.class);
            return key != null ? key.value() : field.getName();
        }
    }).create();

    /**
     * Used on the main thread by offer to start the activity and show toasts; start() passes an
     * Activity.
     */
    public final Context context;
    /**
     * True for a check the user started. Such a check shows the "latest" toast and ignores the
     * prompt limit.
     */
    public final boolean fromUser;

    public static void start(Activity activity) {
        // Automatic checks pass false for fromUser.
        new UpdateChecker(activity, false).execute();
    }

    public UpdateChecker(Context context, boolean fromUser) {
        this.context = context;
        this.fromUser = fromUser;
        // Read from resources by the first checker constructed, then kept for every later one.
        if (serverUrl == null) {
            serverUrl = context.getString(R.string.update_url);
        }
    }

    public void execute() {
        ExecutorHub.getInstance().executor.execute(this);
    }

    @Override
    public void run() {
        UpdateInfo info = null;
        // try-with-resources closes the response, and with it the body, on every path.
        try (Response response = HttpClients.client.newCall(new Request.Builder().url(serverUrl).build()).execute()) {
            if (response.isSuccessful()) {
                // Only a 2xx reply is parsed; any exception, including malformed JSON, leaves info
                // null.
                info = GSON.fromJson(response.body().string(), UpdateInfo.class);
            }
        } catch (Exception e) {
            // no answer: nothing to offer
        }
        final UpdateInfo newest = info;
        // offer starts activities and shows toasts, so it runs on the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                offer(newest);
            }
        });
    }

    public final void offer(UpdateInfo info) {
        // If the package lookup fails, current stays 0, and any server version above 0 counts as
        // newer.
        int current = 0;
        try {
            current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // For example, installed 12 and server 12 is not newer: a user check shows the toast,
        // while an automatic check stays silent.
        if (info == null || info.getVersionCode() <= current) {
            if (fromUser) {
                Toast.makeText(context, R.string.update_latest, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        SharedPreferences preferences = AppPreferences.getInstance().preferences;
        // Missing preferences count as zero closes.
        int closed = preferences == null ? 0 : preferences.getInt("PREF_UCOUNT", 0);
        // For example, an automatic, unforced check with closed at 3 stops, because 3 >=
        // MAX_PROMPTS; with closed at 2, or with force true, it goes on. An UpgradeActivity that
        // is already showing blocks every check.
        if (UpgradeActivity.isShowing || (!fromUser && !info.isForce() && closed >= MAX_PROMPTS)) {
            return;
        }
        Intent intent = new Intent(context, UpgradeActivity.class);
        intent.putExtra("info", info);
        intent.putExtra("fromUser", fromUser);
        context.startActivity(intent);
    }
}
