package font;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.TintTypedArray;

import androidx.appcompat.content.res.AppCompatResources;

public class AppearanceUtils {

    /**
     * A non-zero resource id is resolved through AppCompatResources first. The TypedArray's own value
     * is the fallback when the id is 0 or the loader returns null.
     */
    public static ColorStateList readColorStateList(Context context, TypedArray styleArray, int index) {
        if (styleArray.hasValue(index)) { 
            int id = styleArray.getResourceId(index, 0);
            if (id != 0) {
                ColorStateList colorStateList = AppCompatResources.getColorStateList(context, id);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }
        return styleArray.getColorStateList(index);
    }

    /**
     * Same lookup order as readColorStateList, for a TintTypedArray; the hasValue and id checks read
     * the wrapped array.
     */
    public static ColorStateList readColorStateListFromAppCompat(Context context, TintTypedArray attributes, int index) {
        if (attributes.hasValue(index)) { 
            int id = attributes.getResourceId(index, 0);
            if (id != 0) {
                ColorStateList colorStateList = AppCompatResources.getColorStateList(context, id);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }
        return attributes.getColorStateList(index);
    }

    /**
     * Same order for drawables: AppCompatResources first, then the TypedArray.
     */
    public static Drawable readDrawable(Context context, TypedArray styleArray, int index) {
        if (styleArray.hasValue(index)) {
            int id = styleArray.getResourceId(index, 0);
            if (id != 0) {
                Drawable drawable = AppCompatResources.getDrawable(context, id);
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        return styleArray.getDrawable(index);
    }

    /**
     * fontScale 1.3 and above counts as large and 2.0 and above as extra large, so a scale of 2.0
     * passes both checks.
     */
    public static boolean isLargeFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale >= 1.3f;
    }

    public static boolean isExtraLargeFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale >= 2.0f;
    }
}
