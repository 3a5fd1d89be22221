/*
 * Wraps the incoming context in a Material theme overlay for the radio button style, then reads
 * two attributes. An explicit buttonTint is applied at once; the useMaterialThemeColors flag is
 * only stored. setUseMaterialThemeColors installs or clears a four-state tint. That tint is built
 * on first use from colorControlActivated, colorOnSurface and colorSurface, then cached in
 * tintList. onAttachedToWindow installs it when the flag is set and no button tint is present yet,
 * so an XML tint takes precedence over theme colors.
 */
package app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import cn.qshareapp.android.R;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

import font.AppearanceUtils;

/**
 * Radio button that can tint its button with colors taken from the Material theme.
 */

public class MaterialRadioButton extends AppCompatRadioButton {
    /**
     * Each row pairs with the color at the same index in the built tint list. A negative id means
     * the state must be absent, so the four rows cover enabled or disabled crossed with checked or
     * unchecked.
     */
    public static final int[][] stateTints = new int[][]{
            new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}
    };

    public boolean useMaterialThemeColors;

    public ColorStateList tintList;

    public MaterialRadioButton(Context context, AttributeSet attrs) {
        // The overlay wrap has to happen inside the super call, since that must be the
        // constructor's first statement.
        super(MaterialThemeOverlay.wrap(context, attrs, R.attr.radioButtonStyle, R.style.Widget_MaterialComponents_CompoundButton_RadioButton),
                attrs, R.attr.radioButtonStyle);

        // Ensure we are using the correctly themed context rather than the context that was passed in.
        context = getContext();

        TypedArray a =
                ThemeEnforcement.obtainStyledAttributes(
                        context,
                        attrs,
                        R.styleable.MaterialRadioButton,
                        R.attr.radioButtonStyle,
                        R.style.Widget_MaterialComponents_CompoundButton_RadioButton);

        // A tint from XML is applied only if that attribute is present. The flag read below does not tint
        // here; the tint is applied on attach.
        if (a.hasValue(R.styleable.MaterialRadioButton_buttonTint)) {
            ColorStateList colorStateList = AppearanceUtils.readColorStateList(context, a, R.styleable.MaterialRadioButton_buttonTint);
            setButtonTintList(colorStateList);
        }

        useMaterialThemeColors = a.getBoolean(R.styleable.MaterialRadioButton_useMaterialThemeColors, false);

        // The TypedArray is recycled after both attributes are read and must not be touched
        // afterwards.
        a.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Built once per button and cached, so later theme changes do not rebuild it.
        if (tintList == null) {
            int[][] states = stateTints;
            int[] colors = new int[states.length];

            int colorControlActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
            int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);

            // layer draws the second color over surface at the given alpha. Checked and enabled
            // uses the activated color fully opaque. Unchecked and enabled uses on-surface at
            // 0.54. Both disabled states use 0.38, so a disabled button looks the same checked or
            // not.
            colors[0] = MaterialColors.layer(colorSurface, colorControlActivated, 1f);
            colors[1] = MaterialColors.layer(colorSurface, colorOnSurface, 0.54f);
            colors[2] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
            colors[3] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);

            tintList = new ColorStateList(states, colors);
        }
        return tintList;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reapply the material theme tint if no button tint is set.
        if (useMaterialThemeColors && getButtonTintList() == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            setButtonTintList(getMaterialThemeColorsTintList());
        } else {
            // Passing null removes any button tint, including one set from XML.
            setButtonTintList(null);
        }
    }
}
