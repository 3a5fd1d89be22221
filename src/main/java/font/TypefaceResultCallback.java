/*
 * Adapts ResourcesCompat's font result to a TextAppearance: a loaded font is restyled with the
 * appearance's textStyle, stored as its resolvedTypeface and forwarded with fontResolved false,
 * while a failure is forwarded unchanged. Both paths set fontResolved, so later fetchFont calls
 * answer from the stored typeface without loading again.
 */
package font;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.resources.TextAppearanceFontCallback;

public class TypefaceResultCallback extends ResourcesCompat.FontCallback {

    public final TextAppearance appearance;
    public final TextAppearanceFontCallback callback;

    public TypefaceResultCallback(TextAppearance appearance, TextAppearanceFontCallback callback) { 
        this.appearance = appearance;
        this.callback = callback;
    }

    @Override
    public void onFontRetrievalFailed(int reason) { 
        appearance.fontResolved = true;
        callback.onFontRetrievalFailed(reason);
    }

    @Override
    public void onFontRetrieved(Typeface typeface) { 
        appearance.resolvedTypeface = Typeface.create(typeface, appearance.textStyle);
        appearance.fontResolved = true;
        callback.onFontRetrieved(appearance.resolvedTypeface, false);
    }
}
