/*
 * Wraps a CollapsingTextHelper as a TypefaceCallback.TypefaceTarget; it only stores the helper,
 * which is fixed at construction.
 */
package widget;

import com.google.android.material.internal.CollapsingTextHelper;

import font.TypefaceCallback;

/**
 * The collapsing-text helper whose collapsed typeface a TypefaceCallback sets.
 */
public class HelperTypefaceTarget implements TypefaceCallback.TypefaceTarget {
    public final CollapsingTextHelper helper;

    public HelperTypefaceTarget(CollapsingTextHelper helper) {
        this.helper = helper;
    }
}
