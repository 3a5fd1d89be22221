/*
 * Picks the formats decoded.
 */
package com.quavito.qrcode.core;

/**
 * Stand-in for the camera scanner library's choice of codes to read (the library, a camera view
 * with a native decoder, is served by no registry).
 */
public enum BarcodeType {
    ALL,
    ONLY_QR_CODE
}
