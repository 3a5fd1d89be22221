/*
 * Drives the data server through a real loopback socket with hand-written HTTP requests. The get
 * helper sends one GET and splits the reply into header and body. The test then checks four
 * answers: the start page, a byte range of a file named by its URI and timestamp, the APK of an
 * installed package, and a 404 for a file that is gone.
 */
package app.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.DeviceDefaults;
import host.LoopbackPeer;

@RunWith(RobolectricTestRunner.class)
public class ClientThreadTest {
    @Before
    public void setUp() throws Exception {
        // The helper connects to LoopbackPeer.ADDRESS on DeviceDefaults.localDevice.port, so that
        // endpoint must be serving after this setup.
        LoopbackPeer.setUp();
    }

    /** A browser's GET to the data server; returns the answer's header and body. */
    static String[] get(String path, String range) throws Exception {
        try (Socket socket = new Socket(LoopbackPeer.ADDRESS, DeviceDefaults.localDevice.port)) {
            // The path is URL-encoded so that the colons, slashes and bar of a file URI travel as
            // one segment after the leading slash.
            String request = "GET /" + URLEncoder.encode(path, "UTF-8") + " HTTP/1.1\r\n"
                    + (range != null ? "Range: bytes=" + range + "\r\n" : "") + "\r\n";
            socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reading stops only at end of stream, so the helper returns only once the server
            // closes the connection. A kept-alive connection would block here.
            while ((n = in.read(buffer)) > 0) {
                answer.write(buffer, 0, n);
            }
            // ISO-8859-1 maps every byte to one char, so a binary body survives intact and can be
            // compared with latin1 of the source bytes.
            String text = answer.toString("ISO-8859-1");
            int end = text.indexOf("\r\n\r\n");
            // The split is at the first blank line. With no blank line, indexOf gives -1 and
            // substring throws.
            return new String[]{text.substring(0, end), text.substring(end + 4)};
        }
    }

    static String latin1(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void browsersGetTheStartPageFilesByRangeAndInstalledApps() throws Exception {
        String[] page = get("", null);
        assertTrue(page[0].startsWith("HTTP/1.1 200 OK"));
        assertTrue(page[0].contains("Content-Type: text/html"));
        assertTrue(page[1].contains("href=\"/quavito.apk\""));

        File file = LoopbackPeer.file("movie.bin", 1000);
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The request names the file as its URI, a bar, then lastModified. The range 2-7 is
        // inclusive, so six bytes come back: offsets 2 to 7, which is copyOfRange(bytes, 2, 8),
        // with total length 1000.
        String[] part = get(Uri.fromFile(file) + "|" + file.lastModified(), "2-7");
        assertTrue(part[0].startsWith("HTTP/1.1 206 Partial Content"));
        assertTrue(part[0].contains("Content-Range: bytes 2-7/1000"));
        assertEquals(latin1(Arrays.copyOfRange(bytes, 2, 8)), part[1]);

        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.app";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = file.getPath();
        // sourceDir points at the same 1000-byte file, so the app request must stream exactly
        // those bytes back whole.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        String[] apk = get("app://com.example.app|1", null);
        assertTrue(apk[0].startsWith("HTTP/1.1 200 OK"));
        assertEquals(latin1(bytes), apk[1]);

        // A file URI for a file that was never created must get a 404 status line.
        assertTrue(get(Uri.fromFile(new File(file.getParent(), "gone.bin")).toString(), null)[0]
                .startsWith("HTTP/1.1 404"));
    }
}
