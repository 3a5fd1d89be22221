package app.mime;

import android.graphics.Bitmap;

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
     * Returns null for null or empty text, or when encoding throws WriterException. size is the
     * width and scale the height, in pixels.
     */
    public static Bitmap createQrCode(String urlInfo, int size, int scale, Bitmap overlay) {
        Bitmap bitmap = null;
        if (urlInfo != null && !"".equals(urlInfo)) {
            int QRCodeColor;
            try {
                boolean isNightMode = NightModeHelper.isNightMode(QSApplication.instance);
                HashMap hashMap = new HashMap();
                hashMap.put(EncodeHintType.CHARACTER_SET, "utf-8");
                hashMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
                hashMap.put(EncodeHintType.MARGIN, 1);
                BitMatrix matrix = new QRCodeWriter().encode(urlInfo, BarcodeFormat.QR_CODE, size, scale, hashMap);
                // Row-major buffer of row width size: pixel (j, i) is at i*size+j, so with size
                // 200, point (5, 3) is at 605.
                int[] pixels = new int[(size * scale)];
                for (int i = 0; i < scale; i++) {
                    for (int j = 0; j < size; j++) {
                        if (matrix.get(j, i)) {
                            // -16777216 is opaque black (0xFF000000); light modules are white
                            // (-1), or 0xFFDDDDDD in night mode.
                            pixels[(i * size) + j] = -16777216;
                        } else {
                            if (isNightMode) {
                                QRCodeColor = -2236963;
                            } else {
                                QRCodeColor = -1;
                            }
                            pixels[(i * size) + j] = QRCodeColor;
                        }
                    }
                }
                bitmap = Bitmap.createBitmap(size, scale, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, size, 0, 0, size, scale);
                return bitmap;
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

}
