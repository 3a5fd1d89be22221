package font;

import android.graphics.Typeface;

import com.google.android.material.resources.TextAppearanceFontCallback;

import widget.HelperTypefaceTarget;

/**
 * Applies a retrieved typeface to the helper behind target. On failure it uses the typeface given
 * at construction instead.
 */
public final class TypefaceCallback extends TextAppearanceFontCallback {

    public final Typeface typeface;
    public final TypefaceTarget target;
    public boolean cancelled;

    public TypefaceCallback(TypefaceTarget target, Typeface fallback) {
        this.typeface = fallback;
        this.target = target;
    }

    @Override
    public final void onFontRetrievalFailed(int reason) {
        applyIfNotCancelled(typeface);
    }

    @Override
    public final void onFontRetrieved(Typeface retrieved, boolean fontResolved) {
        applyIfNotCancelled(retrieved);
    }

    /**
     * Does nothing once cancelled. target must be a HelperTypefaceTarget or the cast throws.
     * The helper cancels its own pending font callback, so it cannot overwrite this typeface
     * later, and recalculates only when its typeface actually changes.
     */
    public final void applyIfNotCancelled(Typeface typeface) {
        if (!cancelled) {
            ((HelperTypefaceTarget) target).helper.setCollapsedTypeface(typeface);
        }
    }

    public interface TypefaceTarget {}
}
