/*
 * A scanner view driven by hand: the camera and spot switches only set flags, and onPreviewFrame,
 * fed a Bitmap, decodes it with the shared MultiFormatReader and hands the text to the delegate.
 * Without an earlier setupReader call, ZXing's reader tries all its formats.
 */
package scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.quavito.qrcode.core.BarcodeType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the camera scanner library's view (a camera device with a native decoder, served
 * by no registry). There is no camera here: the host hands it frames as a camera would
 * (onPreviewFrame), and while the camera is on and spotting is enabled, each frame is decoded
 * with ZXing; a decoded text goes to the delegate.
 */
public class QRCodeView extends FrameLayout {
    public interface Delegate {
        void onScanQRCodeSuccess(String result);
    }

    /** The frame drawn over the preview where the code is to be held. */
    public static class ScanBoxView extends View {
        public boolean showLocationPoint = true;

        public ScanBoxView(Context context) {
            super(context);
        }

        public void setShowLocationPoint(boolean show) {
            showLocationPoint = show;
        }
    }

    public Delegate delegate;
    public BarcodeType barcodeType = BarcodeType.ALL;
    public Map<DecodeHintType, Object> formatHints;
    public ScanBoxView scanBoxView;
    public boolean spotEnabled;
    public boolean cameraOn;
    public MultiFormatReader reader = new MultiFormatReader();

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        scanBoxView = new ScanBoxView(context);
        scanBoxView.setVisibility(View.INVISIBLE);
        addView(scanBoxView);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public ScanBoxView getScanBoxView() {
        return scanBoxView;
    }

    /** Sets the reader up for barcodeType, or for formatHints when they are given. */
    public void setupReader() {
        Map<DecodeHintType, Object> hints = formatHints;
        if (hints == null) {
            hints = new EnumMap<>(DecodeHintType.class);
            if (barcodeType == BarcodeType.ONLY_QR_CODE) {
                hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
            }
        }
        reader.setHints(hints);
    }

    /**
     * Only sets a flag: no camera is opened, unlike the library, where this starts the device
     * camera and its preview.
     */
    public void startCamera() {
        cameraOn = true;
    }

    public void stopCamera() {
        cameraOn = false;
    }

    public void startSpot() {
        spotEnabled = true;
    }

    public void stopSpot() {
        spotEnabled = false;
    }

    /** A camera frame: decoded when the camera is on and spotting; a code found goes to the delegate. */
    public void onPreviewFrame(Bitmap frame) {
        if (!cameraOn || !spotEnabled || delegate == null) {
            return;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            String text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels)))).getText();
            delegate.onScanQRCodeSuccess(text);
        } catch (NotFoundException e) {
            // no code in this frame; the next one is tried
        }
    }
}
