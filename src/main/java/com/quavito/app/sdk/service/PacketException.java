/*
 * Checked exception that carries only a message string.
 */
package com.quavito.app.sdk.service;

public class PacketException extends Exception {
    public PacketException(String msg) {
        super(msg);
    }
}
