/*
 * Builds the text of a reply's status line and headers, with no body. Subclasses add headers
 * chosen by status, and serialize always ends with "Connection: close" and the blank line that
 * closes the header.
 */
package app.history;

import android.text.TextUtils;

import app.util.StringUtils;

public abstract class HttpResponse {
    public int status;
    public String reason;

    public String serialize() {
        StringBuilder s = new StringBuilder();
        s.append("HTTP/1.1 ").append(status).append(" ").append(reason).append("\r\n");
        appendHeaders(s);
        return StringUtils.concat(s, "Connection: close\r\n", "\r\n");
    }

    public abstract void appendHeaders(StringBuilder s);

    /**
     * The "QST: 1" header is sent only on a 200 reply.
     */
    public static class QstResponse extends HttpResponse {
        @Override
        public void appendHeaders(StringBuilder s) {
            if (status == 200) {
                s.append("QST: 1").append("\r\n");
            }
        }
    }

    public static class RangeResponse extends HttpResponse {
        public String contentType;
        public long rangeStart;
        public long rangeEnd;
        public long totalSize;

        @Override
        public void appendHeaders(StringBuilder s) {
            // Content-Range appears only for 206. Content-Length counts the range inclusively for
            // any status below 300: 0–99 gives 100. A full 200 reply therefore needs rangeStart 0
            // and rangeEnd totalSize - 1.
            if (status == 206) {
                s.append("Content-Range: bytes ").append(rangeStart).append("-")
                        .append(rangeEnd).append("/").append(totalSize).append("\r\n");
            }

            if (status < 300) {
                s.append("Content-Length: ").append(rangeEnd - rangeStart + 1).append("\r\n");
                if (!TextUtils.isEmpty(contentType)) {
                    s.append("Content-Type: ").append(contentType).append("\r\n");
                }
            }
        }
    }
}
