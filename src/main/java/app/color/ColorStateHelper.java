/*
 * Static helpers for reading colors from a ColorStateList. The state arrays are inputs for those
 * lookups. One lookup doubles the alpha of the color it finds, a null list is replaced by a
 * transparent one, and a test decides whether a state set counts as interactive.
 */
package app.color;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;

import androidx.core.graphics.ColorUtils;

/**
 * {@link ColorStateList}取值助手
 */
public class ColorStateHelper {
    /**
     * 按下状态
     */
    public static final int[] statePressed = {android.R.attr.state_pressed};
    /**
     * 选中且按下状态
     */
    public static final int[] stateSelectedPressed = {android.R.attr.state_selected, android.R.attr.state_pressed};
    /**
     * 选中状态
     */
    public static final int[] stateSelected = {android.R.attr.state_selected};
    /**
     * 可用且按下状态
     */
    public static final int[] stateEnabledPressed = {android.R.attr.state_enabled, android.R.attr.state_pressed};

    /**
     * 获取指定状态下的颜色，并将其 alpha 加倍（最大 255）
     *
     * @param cs    原ColorStateList
     * @param state 状态
     * @return 计算后的颜色
     */
    public static int getAlphaColor(ColorStateList cs, int[] state) {
        // Starting at 0 means a null list gives fully transparent, and doubling an alpha of 0
        // keeps it 0.
        int color = 0;

        if (cs != null) {
            int defaultColor = cs.getDefaultColor();
            // When the list has no entry matching the given states, the list's default color is
            // used.
            color = cs.getColorForState(state, defaultColor);
        }

        // Only alpha changes, and it is capped at 255: alpha 100 becomes 200, while alpha 200
        // would be 400 and is clamped to 255. RGB channels are kept.
        return ColorUtils.setAlphaComponent(color, Math.min(Color.alpha(color) * 2, 255));
    }

    /**
     * 确保返回非空ColorStateList
     *
     * @return 如果传入colorStateList非空，则直接返回，否则创建透明的ColorStateList给调用者使用
     */
    public static ColorStateList ensureNonNull(ColorStateList colorStateList) {
        // A null input becomes a list holding color 0 (transparent) for every state. A non-null
        // input is returned as the same object.
        if (colorStateList == null) return ColorStateList.valueOf(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1
                && Color.alpha(colorStateList.getDefaultColor()) == 0) {
            // 取值结果未被使用
            Color.alpha(colorStateList.getColorForState(stateEnabledPressed, 0));
        }
        return colorStateList;
    }

    /**
     * 测试颜色状态是否满足交互态
     */
    public static boolean isInteractiveState(int[] state) {
        // Both flags must be set for true. For example, {enabled, pressed} gives true, {pressed}
        // alone gives false, and an empty array gives false. The order of states does not matter.
        boolean enabled = false, interactive = false;
        for (int s : state) {
            if (s == android.R.attr.state_enabled) {
                enabled = true;
            } else if (s == android.R.attr.state_focused
                    || s == android.R.attr.state_pressed
                    || s == android.R.attr.state_hovered) {
                interactive = true;
            }
        }
        return enabled && interactive;
    }
}
