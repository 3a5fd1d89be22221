/*
 * A View whose only drawing is a fill of overlayColor over its whole canvas. The view set through
 * setDecorView is held in a public field.
 */
package com.quavito.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * The frosted strip behind the bars at the bottom of a screen. Blurring the pixels of the view
 * behind it is a renderer's work; this draws a translucent overlay of its overlay colour over them.
 */
public class RealtimeBlurView extends View {
    /**
     * Translucent ARGB colour. A new value shows on the next draw, since nothing here calls
     * invalidate.
     */
    public int overlayColor = 0xCCF5F5F5;
    public View decorView;

    public RealtimeBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The view whose content lies behind this one. */
    public void setDecorView(View decorView) {
        this.decorView = decorView;
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(overlayColor);
    }
}
