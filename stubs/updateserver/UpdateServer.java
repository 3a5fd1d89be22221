/*
 * Serves a folder of APKs over loopback HTTP on a port the system picks. start must come before
 * url, answerUpdate and stop, since they all read the server field. Each /update request rescans
 * the folder and keeps the highest versionCode among files the package parser accepts, skipping
 * the files it rejects.
 */
package updateserver;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the app's update server (not ours, and served by no registry). It serves the
 * newest release found in the folder it is given: GET /update answers the JSON the app reads
 * (VC, VN, SIZE, AUTO, FORCE, URL, DESC) for the APK with the highest version code, its version
 * read from the APK file itself with the host's package parser, and GET /files/NAME serves the
 * APK. It listens on this machine at a free port (url()).
 */
public class UpdateServer {
    public final File folder;
    public final Context context;
    public HttpServer server;

    public UpdateServer(File folder, Context context) {
        this.folder = folder;
        this.context = context;
    }

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/update", this::answerUpdate);
        server.createContext("/files/", this::answerFile);
        server.start();
        return url();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/update";
    }

    public void stop() {
        server.stop(0);
    }

    public void answerUpdate(HttpExchange exchange) throws IOException {
        File newest = null;
        PackageInfo newestInfo = null;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
                if (info != null && (newestInfo == null || info.versionCode > newestInfo.versionCode)) {
                    newest = file;
                    newestInfo = info;
                }
            }
        }
        if (newest == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("VC", newestInfo.versionCode);
            json.put("VN", newestInfo.versionName);
            json.put("SIZE", newest.length());
            json.put("AUTO", false);
            json.put("FORCE", false);
            json.put("URL", "http://localhost:" + server.getAddress().getPort() + "/files/" + newest.getName());
            json.put("DESC", "Version " + newestInfo.versionName);
            send(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            send(exchange, 500, new byte[0]);
        }
    }

    public void answerFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
