/*
 * A tab label whose text colour animates over 250 ms between two colour resources when its
 * selected state changes. setSelected compares the old state first and animates only on a real
 * change. The ObjectAnimator drives setTextColor through the "TextColor" property, and
 * ColorEvaluator blends the colours after converting them with a 2.2 exponent.
 */
package com.quavito.app.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import cn.qshareapp.android.R;

import app.resource.MessageDispatchTask;

/**
 * 可以实现点击动画的TextView
 */
public class CustomTabTextView extends AppCompatTextView {

    /**
     * Field initialisers run inside the constructor after the superclass call, so getResources is
     * usable here.
     */
    public int selectedColor = getResources().getColor(R.color.tab_select);
    public int unselectedColor;

    public CustomTabTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        unselectedColor = getResources().getColor(R.color.tab_no_select);
        setTextColor(unselectedColor);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void setSelected(boolean selected) {
        // Read before super.setSelected, because afterwards it would equal the argument.
        boolean select = isSelected();
        super.setSelected(selected);
        if (select == selected) {
            return;
        }
        if (selected) {
            AnimatorSet animatorSet = new AnimatorSet();
            // ObjectAnimator resolves "TextColor" to setTextColor(int), stepping through the
            // values from the evaluator.
            final ObjectAnimator textColorAnim = ObjectAnimator.ofInt(this, "TextColor", unselectedColor, selectedColor);
            textColorAnim.setDuration(250);
            textColorAnim.setEvaluator(new ColorEvaluator());
            animatorSet.playTogether(textColorAnim);
            animatorSet.start();
        } else {
            AnimatorSet animatorSet = new AnimatorSet();
            final ObjectAnimator textColorAnim = ObjectAnimator.ofInt(this, "TextColor", selectedColor, unselectedColor);
            textColorAnim.setDuration(250);
            textColorAnim.setEvaluator(new ColorEvaluator());
            animatorSet.playTogether(textColorAnim);
            animatorSet.start();

        }
    }

    public static class ColorEvaluator implements TypeEvaluator {
        // 在线性颜色空间(gamma 2.2)中插值
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            int startColor = (Integer) startValue;
            // Alpha is interpolated linearly, while each colour channel is scaled to 0–1 and
            // raised to 2.2 before blending.
            float startAlpha = (startColor >> 24 & 0xff) / 255.0F;
            int endColor = (Integer) endValue;
            float startRed = (float) Math.pow((startColor >> 16 & 0xff) / 255.0F, 2.2);
            float startGreen = (float) Math.pow((startColor >> 8 & 0xff) / 255.0F, 2.2);
            float startBlue = (float) Math.pow((startColor & 0xff) / 255.0F, 2.2);
            float endRed = (float) Math.pow((endColor >> 16 & 0xff) / 255.0F, 2.2);
            float blue = MessageDispatchTask.interpolate((float) Math.pow((endColor & 0xff) / 255.0F, 2.2), startBlue, fraction, startBlue);
            // Blended channels are raised to 1/2.2 (0.4545…) to return to display values, rescaled
            // to 0–255 and packed as alpha, red, green and blue in bits 24, 16, 8 and 0.
            int red = Math.round((float) Math.pow(MessageDispatchTask.interpolate(endRed, startRed, fraction, startRed), 0.45454545454545453) * 255.0F) << 16;
            int alphaRed = Math.round((((endColor >> 24 & 0xff) / 255.0F - startAlpha) * fraction + startAlpha) * 255.0F) << 24 | red;
            return Math.round((float) Math.pow(MessageDispatchTask.interpolate((float) Math.pow((endColor >> 8 & 0xff) / 255.0F, 2.2), startGreen, fraction, startGreen),
                    0.45454545454545453) * 255.0F) << 8 | alphaRed
                    | Math.round((float) Math.pow(blue, 0.45454545454545453) * 255.0F);
        }
    }
}
