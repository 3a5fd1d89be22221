/*
 * Carries the status code parsed from a data server's answer header; subclasses add the open
 * socket.
 */
package app.net;

/**
 * The answer to a request.
 */
public class HttpConnection {
    public int statusCode;
}
