/*
 * Reads one request head from a stream and reduces it to a first path segment plus a typed request
 * object. The first four bytes alone decide the mode: "QST " or "GET ". The code then reads until
 * the blank line that ends the header and cuts the path from the first line. A QST request only
 * has its QST header checked for a valid integer. A GET request has its Range header parsed into
 * start and end offsets. Every rejection returns null, and callers pick the request type from
 * isQst.
 */
package app.history;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import app.context.ServerManager;
import app.group.LinkLog;
import app.io.ByteArrayBuffer;

public class HttpRequestParser {
    public String path;
    public boolean isQst;
    public Object request;

    public static class QstRequest {
    }

    public static class RangeRequest {
        public boolean hasRange;
        public long rangeStart;
        public long rangeEnd = -1;
    }

    public static HttpRequestParser parse(InputStream stream) {
        // Stays -1 unless one of the two four-byte prefixes is seen, and -1 leads to rejection
        // below.
        int requestMethod = -1;
        String requestLine = null;

        try {
            // If the stream ends early, read returns -1 and no prefix matches. An IOException here
            // is swallowed and has the same effect.
            int c0 = stream.read();
            int c1 = stream.read();
            int c2 = stream.read();
            int c3 = stream.read();

            if ((c0 == 'Q') && (c1 == 'S') && (c2 == 'T') && (c3 == ' ')) {
                requestMethod = 0;
            } else if ((c0 == 'G') && (c1 == 'E') && (c2 == 'T') && (c3 == ' ')) {
                requestMethod = 1;
            }
        } catch (IOException e) {
            /* ignore */
        }

        try {
            if (requestMethod < 0) {
                LinkLog.logWarn("Http", "Only GET is supported");
                return null;
            }
            // The four prefix bytes are already consumed, so the buffered text starts with the
            // request target, for example "/abc/def HTTP/1.1".
            byte[] buf = new byte[1024];
            ByteArrayBuffer baos = new ByteArrayBuffer(1024);
            int read;

            while ((read = stream.read(buf)) != -1) {
                baos.write(buf, 0, read);

                // stop once the blank line ending the header has arrived
                boolean complete = false;
                byte[] bar = baos.buffer();
                int len = baos.length();

                // The whole buffer is rescanned after every chunk so that a CRLFCRLF split across
                // two reads is still found. The bound len - 3 keeps i + 3 inside the data.
                if (len >= 4) {
                    for (int i = 0; i < len - 3; i++) {
                        if ((bar[i] == '\r') && (bar[i + 1] == '\n')
                          && (bar[i + 2] == '\r')
                          && (bar[i + 3] == '\n')) {
                            complete = true;
                            break;
                        }
                    }
                }

                if (complete) {
                    break;
                }
            }
            requestLine = baos.toString();
        } catch (IOException e) {
            Log.e("Q-GROUP", LinkLog.formatMessage("Http") + "Error reading HTTP request header from stream:", e);
            if (ServerManager.inited) {
                LinkLog.writer.write("e", "Http", "Error reading HTTP request header from stream:", e);
            }
            return null;
        }

        HttpRequestParser parser = new HttpRequestParser();
        parser.isQst = requestMethod == 0;

        // Splitting on "\n" leaves a trailing "\r" on each line. The header checks below still
        // work because they use startsWith and strip whitespace from values.
        String[] requestLines = requestLine.split("\n");
        requestLine = requestLines[0];

        String uri;
        // For "/abc/def HTTP/1.1", start is 8, uri becomes "abc/def" (the leading slash is
        // dropped), end is 3, and path is "abc".
        int start = requestLine.indexOf(' ');
        if (start == -1) {
            LinkLog.logWarn("Http", "Illegal GET " + requestLine);
            return null;

        }

        uri = requestLine.substring(1, start);
        // The search starts at index 1, so a leading character is never taken as the cut point.
        int end = uri.indexOf('/', 1);
        if (end < 0) {
            parser.path = uri;
        } else {
            parser.path = uri.substring(0, end);
        }
        try {
            // The UTF-8 charset is always present in Java, so only a malformed percent escape can
            // fail here.
            parser.path = URLDecoder.decode(parser.path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // ignore
        } catch (IllegalArgumentException e) {
            // a malformed escape: not a request this server can answer
            return null;
        }

        if (parser.isQst) {
            QstRequest r = new QstRequest();
            for (String s : requestLines) {
                if (s.startsWith("QST: ")) {
                    try {
                        // The parsed number is discarded. Only its validity matters, and a
                        // non-integer rejects the whole request.
                        Integer.parseInt(s.substring(5).replaceAll("\\s", ""));
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
            }
            parser.request = r;
        } else {
            RangeRequest r = new RangeRequest();
            for (String s : requestLines) {
                // For "bytes=100-199", rangeStart is 100 and rangeEnd is 199. For "bytes=100-",
                // rangeEnd stays -1. For "bytes=-500", index is 0, so rangeStart parses as -500.
                // When several Range lines appear, the last one wins.
                if (s.startsWith("Range: bytes=")) {
                    String range = s.substring(13).replaceAll("\\s", "");
                    int index = range.indexOf('-');
                    if (index > 0) {
                        String end_s = range.substring(index + 1);
                        range = range.substring(0, index);
                        try {
                            // An unparsable end is ignored and leaves rangeEnd at -1, while an
                            // unparsable start rejects the request below.
                            if (!TextUtils.isEmpty(end_s)) {
                                r.rangeEnd = Long.parseLong(end_s);
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    try {
                        r.rangeStart = Long.parseLong(range);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                    r.hasRange = true;
                }
            }

            parser.request = r;
        }
        return parser;
    }
}
