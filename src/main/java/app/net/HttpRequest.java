/*
 * Gathers what HttpRequestBuilder writes: the request path and header lines, each stored by
 * Headers.add as "name: value" and written in the order added.
 */
package app.net;

import java.util.ArrayList;
import java.util.List;

/**
 * A request line's path (already URL-encoded) and its header lines.
 */
public class HttpRequest {
    public String path;
    public final Headers headers = new Headers();

    public static class Headers {
        public final List<String> lines = new ArrayList<>();

        public void add(String name, String value) {
            lines.add(name + ": " + value);
        }
    }
}
