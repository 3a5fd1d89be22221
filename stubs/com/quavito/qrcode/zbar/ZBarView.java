/*
 * Adds nothing to QRCodeView but its constructor.
 */
package com.quavito.qrcode.zbar;

import android.content.Context;
import android.util.AttributeSet;

import scanner.QRCodeView;

/**
 * Stand-in for the camera scanner library's native-decoder view (served by no registry): the
 * scanner view of scanner.QRCodeView, which decodes the frames it is handed with ZXing.
 */
public class ZBarView extends QRCodeView {
    public ZBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
