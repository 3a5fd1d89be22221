package font;

import android.graphics.Typeface;
import android.text.TextPaint;

import text.FontRetrievalCallback;

/**
 * A retrieved typeface is applied to the paint before forwarding. Failures are forwarded without
 * touching the paint, which keeps the typeface set earlier.
 */
public class PaintTypefaceCallback extends FontRetrievalCallback {

    public final TextPaint textPaint;
    public final FontRetrievalCallback callback;
    public final TextAppearance appearance;

    public PaintTypefaceCallback(TextAppearance appearance, TextPaint textPaint, FontRetrievalCallback callback) {
        super(1);
        this.appearance = appearance;
        this.textPaint = textPaint;
        this.callback = callback;
    }

    @Override
    public void onFontFailed(int reason) { 
        callback.onFontFailed(reason);
    }

    @Override
    public void onFontRetrieved(Typeface typeface, boolean fontResolved) { 
        appearance.applyToPaint(textPaint, typeface);
        callback.onFontRetrieved(typeface, fontResolved);
    }
}
