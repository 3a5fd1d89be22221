package font;

import android.graphics.Typeface;

import text.FontRetrievalCallback;
import widget.HelperTypefaceTarget;

/**
 * Applies a retrieved typeface to the helper behind target. On failure it uses the typeface given
 * at construction instead.
 */
public final class TypefaceCallback extends FontRetrievalCallback {

    public final Typeface typeface;
    public final TypefaceTarget target;
    public boolean cancelled;

    public TypefaceCallback(TypefaceTarget type, Typeface typeface1) {
        super(1);
        typeface = typeface1;
        target = type;
    }

    @Override
    public final void onFontFailed(int i) {
        applyIfNotCancelled(typeface);
    }

    @Override
    public final void onFontRetrieved(Typeface typeface1, boolean flag) {
        applyIfNotCancelled(typeface1);
    }

    /**
     * Does nothing once cancelled. target must be a HelperTypefaceTarget or the cast throws.
     * helper.k() runs only when the helper's typeface actually changes.
     */
    public final void applyIfNotCancelled(Typeface typeface1) {
        if (!cancelled) {
            com.google.android.material.internal.a_2 helper = ((HelperTypefaceTarget) target).helper;
            // Keep the helper's pending callback from overwriting this typeface later
            TypefaceCallback pending = helper.v;
            if (pending != null)
                pending.cancelled = true;
            boolean flag1;
            if (helper.s != typeface1)
            {
                helper.s = typeface1;
                flag1 = true;
            } else flag1 = false;
            if (flag1) {
                helper.k();
            }
        }
    }

    public interface TypefaceTarget {}
}
