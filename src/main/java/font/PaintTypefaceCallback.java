/*
 * Wraps a caller's font callback so that a font arriving later is first applied to the given
 * TextPaint through TextAppearance.applyToPaint and then forwarded; failures pass straight through
 * and leave the paint with the typeface it already had.
 */
package font;

import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearanceFontCallback;

public class PaintTypefaceCallback extends TextAppearanceFontCallback {

    public final TextPaint textPaint;
    public final TextAppearanceFontCallback callback;
    public final TextAppearance appearance;

    public PaintTypefaceCallback(TextAppearance appearance, TextPaint textPaint, TextAppearanceFontCallback callback) {
        this.appearance = appearance;
        this.textPaint = textPaint;
        this.callback = callback;
    }

    @Override
    public void onFontRetrievalFailed(int reason) { 
        callback.onFontRetrievalFailed(reason);
    }

    @Override
    public void onFontRetrieved(Typeface typeface, boolean fontResolved) { 
        appearance.applyToPaint(textPaint, typeface);
        callback.onFontRetrieved(typeface, fontResolved);
    }
}
