package font;

import android.graphics.Typeface;

import content.FontResources;
import text.FontRetrievalCallback;

/**
 * Both outcomes set fontResolved, so later fetchFont calls answer synchronously instead of loading
 * again.
 */
public class TypefaceResultCallback extends FontResources.TypefaceListener {

    public final TextAppearance appearance;
    public final FontRetrievalCallback callback;

    public TypefaceResultCallback(TextAppearance appearance, FontRetrievalCallback callback) { 
        this.appearance = appearance;
        this.callback = callback;
    }

    @Override
    public void onTypefaceFailed(int reason) { 
        appearance.fontResolved = true;
        callback.onFontFailed(reason);
    }

    @Override
    public void onTypefaceLoaded(Typeface typeface) { 
        TextAppearance textAppearance = appearance;
        int s = textAppearance.textStyle;
        // The loaded typeface is re-created with textStyle so the requested bold or italic style
        // carries over.
        textAppearance.resolvedTypeface = (Typeface.create(typeface, s));
        appearance.fontResolved = true;
        callback.onFontRetrieved(appearance.resolvedTypeface, false);
    }
}
