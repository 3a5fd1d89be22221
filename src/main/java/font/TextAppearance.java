/*
 * Reads a text appearance style into fields, then turns them into a Typeface and paints a
 * TextPaint with size, colour, shadow, letter spacing and faked bold or italic. ensureTypeface
 * builds a fallback typeface synchronously. fetchFont may load a font resource and reports through
 * a callback, with TypefaceResultCallback writing the loaded font back into resolvedTypeface and
 * fontResolved. updateDrawState ties these together: paint now with the fallback, repaint when the
 * font arrives.
 */
package font;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextPaint;

import androidx.core.content.res.ResourcesCompat;

import cn.qshareapp.android.R;

import com.google.android.material.resources.TextAppearanceFontCallback;

public class TextAppearance {

    public float textSize;
    public final ColorStateList textColor;
    public final int fontFamilyIndex;
    public final int textStyle;
    public boolean fontResolved = false;
    public final String fontFamily;
    public final int fontId;

    public final ColorStateList shadowColor;
    public final float shadowDx;
    public final float shadowDy;
    public final float shadowRadius;

    public Typeface resolvedTypeface;
    public final boolean hasLetterSpacing;
    public final float letterSpacing;

    public TextAppearance(Context context, int resourceId)
    {
        // Every read from this array happens before recycle below; after that it must not be
        // touched.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(resourceId, R.styleable.TextAppearance);
        textSize = obtainStyledAttributes.getDimension(R.styleable.TextAppearance_android_textSize, 0.0f);
        textColor = AppearanceUtils.readColorStateList(context, obtainStyledAttributes, R.styleable.TextAppearance_android_textColor);
        AppearanceUtils.readColorStateList(context, obtainStyledAttributes, R.styleable.TextAppearance_android_textColorHint);
        AppearanceUtils.readColorStateList(context, obtainStyledAttributes, R.styleable.TextAppearance_android_textColorLink);

        textStyle = obtainStyledAttributes.getInt(R.styleable.TextAppearance_android_textStyle, 0);
        // Defaults to 1 when absent, which ensureTypeface maps to sans serif.
        fontFamilyIndex = obtainStyledAttributes.getInt(R.styleable.TextAppearance_android_typeface, 1);
        // prefer the app's fontFamily, fall back to android:fontFamily (index 10)
        int fontFamilyid = (obtainStyledAttributes.hasValue(R.styleable.TextAppearance_fontFamily) ? R.styleable.TextAppearance_fontFamily : R.styleable.TextAppearance_android_fontFamily);
        // A fontId of 0 means there is no font resource, and fetchFont then reports the fallback
        // typeface as resolved without loading anything.
        fontId = obtainStyledAttributes.getResourceId(fontFamilyid, 0);
        fontFamily = obtainStyledAttributes.getString(fontFamilyid);
        obtainStyledAttributes.getBoolean(R.styleable.TextAppearance_textAllCaps, false);
        shadowColor = AppearanceUtils.readColorStateList(context, obtainStyledAttributes, R.styleable.TextAppearance_android_shadowColor);
        shadowDx = obtainStyledAttributes.getFloat(R.styleable.TextAppearance_android_shadowDx, 0.0F);
        shadowDy = obtainStyledAttributes.getFloat(R.styleable.TextAppearance_android_shadowDy, 0.0F);
        shadowRadius = obtainStyledAttributes.getFloat(R.styleable.TextAppearance_android_shadowRadius, 0.0F);
        obtainStyledAttributes.recycle();
        // Letter spacing lives in a second styleable, so a separate array is obtained and
        // recycled.
        TypedArray obtainStyledAttributes2 = context.obtainStyledAttributes(resourceId, R.styleable.MaterialTextAppearance);
        hasLetterSpacing = obtainStyledAttributes2.hasValue(R.styleable.MaterialTextAppearance_android_letterSpacing);
        letterSpacing = obtainStyledAttributes2.getFloat(R.styleable.MaterialTextAppearance_android_letterSpacing, 0.0F);
        obtainStyledAttributes2.recycle();
    }

    /**
     * Fills resolvedTypeface only while it is null, so a font stored by TypefaceResultCallback is
     * never replaced. A family name is tried first; otherwise the typeface index picks a system
     * family, for example 3 gives monospace and any unlisted value the default, and textStyle is
     * applied to it.
     */
    public final void ensureTypeface() {
        if (resolvedTypeface == null) {
            if (fontFamily != null) 
                resolvedTypeface = Typeface.create(fontFamily, textStyle);
        }
        if (resolvedTypeface == null) {
            switch (fontFamilyIndex) {
                case 1:
                    resolvedTypeface = Typeface.SANS_SERIF;
                    break;
                case 2:
                    resolvedTypeface = Typeface.SERIF;
                    break;
                case 3:
                    resolvedTypeface = Typeface.MONOSPACE;
                    break;
                default:
                    resolvedTypeface = Typeface.DEFAULT;
                    break;
            }
            resolvedTypeface = Typeface.create(resolvedTypeface, textStyle);
        }
    }

    public void fetchFont(Context context, TextAppearanceFontCallback callback) {
        ensureTypeface();
        int fontId_ = fontId;
        if (fontId_ == 0) 
            fontResolved = true;
        
        // Once resolved, whether by a load, a failure or the lack of a font resource, the callback
        // runs synchronously with the current typeface and true.
        if (fontResolved) {
            callback.onFontRetrieved(resolvedTypeface, true);
            return;
        }
        try {
            TypefaceResultCallback typeface = new TypefaceResultCallback(this, callback);
            // A restricted context does not load fonts; the failure with reason -4 goes through
            // TypefaceResultCallback, which also marks the font resolved.
            if (context.isRestricted()) 
                typeface.callbackFailAsync(-4, null);
            else
                ResourcesCompat.getFont(context, fontId_, typeface, null);
        } catch (Resources.NotFoundException unused) {
            // Any exception marks the font resolved so later calls stop retrying; a missing
            // resource reports reason 1, anything else -3.
            fontResolved = true;
            callback.onFontRetrievalFailed(1);
            return;
        } catch (Exception unused) {
            fontResolved = true;
            callback.onFontRetrievalFailed(-3);
            return;
        }
    }

    public void updateDrawState(Context context, TextPaint textPaint, TextAppearanceFontCallback callback) {
        ensureTypeface();
        // The fallback typeface is painted first; if the font is already resolved the wrapped
        // callback repaints at once, otherwise when loading finishes.
        applyToPaint(textPaint, resolvedTypeface);
        fetchFont(context, new PaintTypefaceCallback(this, textPaint, callback) );
        ColorStateList colorStateList = textColor;
        int colorForStateR = -16777216;
        if (null != colorStateList) 
            colorForStateR = colorStateList.getColorForState(textPaint.drawableState, colorStateList.getDefaultColor());
       
        // With no textColor the paint gets the fixed fallback colour; otherwise the colour follows
        // the paint's drawableState.
        textPaint.setColor(colorForStateR);

        float shadowRadius_ = shadowRadius;
        float shadowDx_ = shadowDx;
        float shadowDy_ = shadowDy;
        ColorStateList shadowColorList = shadowColor;
        colorForStateR = 0;
        if (null != shadowColorList) 
             colorForStateR = shadowColorList.getColorForState(textPaint.drawableState, shadowColorList.getDefaultColor());
         
        // A null shadowColor leaves colour 0 while the radius and offsets are still passed.
        textPaint.setShadowLayer(shadowRadius_, shadowDx_, shadowDy_, colorForStateR);
    }

    public void applyToPaint(TextPaint textPaint, Typeface typeface) {
        textPaint.setTypeface(typeface);

        // style bits requested but missing from the typeface are faked
        int typefaceStyle = textStyle & (~typeface.getStyle());
        // For example textStyle 3 (bold and italic) on a typeface whose style is 1 leaves 2: no
        // fake bold, but a skew of -0.25.
        textPaint.setFakeBoldText((typefaceStyle & 1) != 0);
        float skewX = 0.0F;
        if ((typefaceStyle&2) != 0) 
            skewX = -0.25F;
        
        textPaint.setTextSkewX(skewX);
        textPaint.setTextSize(textSize);
        // Without the attribute the paint's current letter spacing is left as it is.
        if (hasLetterSpacing) 
            textPaint.setLetterSpacing(letterSpacing);
    }
}
