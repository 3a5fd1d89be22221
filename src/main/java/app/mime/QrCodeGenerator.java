package app.mime;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.qrcode.QRCodeWriter;

import com.quavito.app.QSApplication;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;

public class QrCodeGenerator {
    /**
     * Returns null for null or empty text, or when encoding throws WriterException. width and
     * height are in pixels.
     */
    public static Bitmap createQrCode(String text, int width, int height, Bitmap overlay) {
        Bitmap bitmap = null;
        if (text != null && !"".equals(text)) {
            int lightColor;
            try {
                boolean isNightMode = NightModeHelper.isNightMode(QSApplication.instance);
                HashMap<EncodeHintType, Object> hints = new HashMap<>();
                hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
                hints.put(EncodeHintType.MARGIN, 1);
                BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
                // Row-major buffer, width pixels a row: pixel (j, i) is at i*width+j, so with width 200,
                // point (5, 3) is at 605.
                int[] pixels = new int[(width * height)];
                for (int i = 0; i < height; i++) {
                    for (int j = 0; j < width; j++) {
                        if (matrix.get(j, i)) {
                            // Dark modules are opaque black; light modules are white, or
                            // 0xFFDDDDDD in night mode.
                            pixels[(i * width) + j] = Color.BLACK;
                        } else {
                            if (isNightMode) {
                                lightColor = 0xFFDDDDDD;
                            } else {
                                lightColor = Color.WHITE;
                            }
                            pixels[(i * width) + j] = lightColor;
                        }
                    }
                }
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                return bitmap;
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

}
