/*
 * Renders a text to a 240×240 bitmap with QrCodeGenerator and decodes it again with ZXing's
 * reader. The round trip proves the content as well as the size. An empty text is expected to give
 * no bitmap at all.
 */
package app.mime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class QrCodeGeneratorTest {

    @Test
    public void drawsAQrCodeThatReadsBackAsTheText() throws Exception {
        String text = "QS://group?ssid=Quavito-1&key=12345678";
        Bitmap bitmap = QrCodeGenerator.createQrCode(text, 240, 240, null);
        assertEquals(240, bitmap.getWidth());
        // getPixels writes ARGB ints row by row with a stride of 240, which is the layout
        // RGBLuminanceSource reads.
        int[] pixels = new int[240 * 240];
        bitmap.getPixels(pixels, 0, 240, 0, 0, 240, 240);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(240, 240, pixels)));
        assertEquals(text, new QRCodeReader().decode(image).getText());
        // Callers must check for null here, since empty text yields no bitmap rather than a blank
        // one.
        assertNull(QrCodeGenerator.createQrCode("", 240, 240, null));
    }
}
