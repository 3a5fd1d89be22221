/*
 * Throwable subclass, not an Exception, holding its own type code and message; getMessage returns
 * the stored message. throwWithMessage throws type 1 with the given text, and throwWithoutMessage
 * throws type 2 with a null message.
 */
package com.quavito.app.sdk.service;

public class QuaviToException extends Throwable {
    private String mMsg;
    private int mType;

    public QuaviToException(int type, String msg) {
        mType = type;
        mMsg = msg;
    }

    public static void throwWithMessage(String message) throws QuaviToException {
        throw new QuaviToException(1, message);
    }

    public static void throwWithoutMessage() throws QuaviToException {
        throw new QuaviToException(2, null);
    }

    @Override
    public String getMessage() {
        return mMsg;
    }

    public int getType() {
        return mType;
    }
}
