/*
 * Draws a circular gauge: a track arc spanning totalAngle degrees, a progress arc spanning
 * sweepAngle degrees drawn over it, and an optional filled inner circle. The constructor reads the
 * XML attributes and clamps the angles. onSizeChanged derives the square size, arc bounds,
 * gradient and inner radius, and onDraw relies on these, so a size pass must come before drawing.
 * setProgress maps 0–100 to an angle and then either redraws at once or runs an animator that goes
 * through ProgressAnimListener.
 */
package com.quavito.app.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import anim.ProgressAnimListener;

import cn.qshareapp.android.R;

public class CircleProgressGadient extends View {
    //Default
    public int animDuration = 1000;

    public int width;
    public int height;
    //paint
    public Paint progressPaint, trackPaint;
    public Paint innerPaint;

    public RectF arcBounds;
    public int trackColor;         //bg track color
    public int innerColor;         //inner circle color
    public int progressColor;
    public int gradientStartColor;
    public float totalAngle;       //circle total angle
    public float strokeWidth;      //stroke width
    public float sweepAngle;       //progress arc angle
    public int startAngle;         //draw arc start angle
    public boolean animated;       //set progress use animation
    public boolean useGradient;    //set progress use gradient color
    public boolean roundCap;       //set round cap
    public boolean useCenter;      //set whether use center (pieChart may be)
    public boolean hasInnerCircle;
    public float radius;

    public PointF center;          //circle center

    public CircleProgressGadient(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        TypedArray type = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressGadient);
        trackColor = type.getColor(R.styleable.CircleProgressGadient_backColor, Color.GRAY);
        innerColor = type.getColor(R.styleable.CircleProgressGadient_centerColor, Color.GRAY);
        progressColor = type.getColor(R.styleable.CircleProgressGadient_progressColor, Color.BLUE);
        gradientStartColor = type.getColor(R.styleable.CircleProgressGadient_fromColor, Color.BLUE);
        totalAngle = type.getInteger(R.styleable.CircleProgressGadient_spanAngle, 270);
        strokeWidth = type.getDimension(R.styleable.CircleProgressGadient_strokeSize, 12f);
        sweepAngle = type.getInteger(R.styleable.CircleProgressGadient_currentAngle, 160);
        startAngle = type.getInteger(R.styleable.CircleProgressGadient_startAngle, 135);
        animated = type.getBoolean(R.styleable.CircleProgressGadient_useAnimation, true);
        useGradient = type.getBoolean(R.styleable.CircleProgressGadient_useGradient, true);
        roundCap = type.getBoolean(R.styleable.CircleProgressGadient_roundCap, true);
        useCenter = type.getBoolean(R.styleable.CircleProgressGadient_showCenter, false);
        hasInnerCircle = type.getBoolean(R.styleable.CircleProgressGadient_drawInner, false);
        type.recycle();

        //set draw up
        if (totalAngle >= 0f && totalAngle < 360f) {

        } else {
            totalAngle = 360f;
        }
        // A sweep outside [0, totalAngle] is set to the full span; the defaults, 160 of 270, pass
        // unchanged.
        if (sweepAngle <= totalAngle && sweepAngle >= 0f) {

        } else {
            sweepAngle = totalAngle;
        }
        //init paint
        progressPaint = new Paint();
        configurePaint(progressPaint, useCenter, roundCap);

        trackPaint = new Paint();
        trackPaint.setColor(trackColor);
        configurePaint(trackPaint, useCenter, roundCap);
        innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    }

    public void configurePaint(Paint paint, boolean useCenter, boolean roundCap) {
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);

        // With useCenter the paint keeps its default FILL style, so drawArc fills a wedge instead
        // of stroking an arc.
        if (!useCenter) {
            paint.setStyle(Paint.Style.STROKE);
        }

        if (roundCap) {
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

    }

    public int getProgress() {
        // Truncates toward zero; e.g. a sweep of 135 out of 270 gives 50.
        return (int) (sweepAngle * 100 / totalAngle);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (hasInnerCircle) {
            // Moves the origin to the centre so the inner circle can be drawn at (0, 0).
            canvas.translate(width / 2, height / 2);
            innerPaint.setColor(innerColor);
            innerPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(0, 0, radius, innerPaint);
            // Both axes move back by width / 2, which undoes the shift because onSizeChanged makes
            // width equal height.
            canvas.translate(-width / 2, -width / 2);
        }
        // Rotating about the centre makes angle 0 of both arcs fall at startAngle; with 135 and a
        // span of 270, the arc runs clockwise from lower left to lower right and leaves the gap at
        // the bottom.
        canvas.rotate(startAngle, center.x, center.y);
        canvas.drawArc(arcBounds, 0, totalAngle, useCenter, trackPaint);
        //progress arc
        canvas.drawArc(arcBounds, 0, sweepAngle, useCenter, progressPaint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = this.getMeasuredWidth();
        height = this.getMeasuredHeight();
        // Keeps the smaller side, so the gauge is square and anchored at the top-left of the view.
        if (width > height) {
            width = height;
        } else {
            height = width;
        }
        //get center
        center = new PointF(width / 2, height / 2);

        // The box is inset by the full stroke width on each side; since the stroke is centred on
        // the path, half of it stays as margin.
        float left = strokeWidth;
        float top = left;
        float right = width - strokeWidth;
        float bottom = height - strokeWidth;
        //get circle RectF
        arcBounds = new RectF(left, top, right, bottom);
        //useGradient change this
        if (useGradient) {
            //set gradient effect
            LinearGradient gradient = new LinearGradient(0, 0, width, height, gradientStartColor, progressColor, Shader.TileMode.CLAMP);
            progressPaint.setShader(gradient);
        } else {
            progressPaint.setColor(progressColor);
        }

        // E.g. a width of 200 with a stroke of 12 gives a radius of 88.
        radius = width / 2 - strokeWidth;
    }

    public void setProgress(int progress) {
        float newAngle;
        if (progress >= 0 && progress <= 100) {
        } else {
            throw new IllegalArgumentException("progress must >=0 && <=100\uff0cnow progress is " + progress);
        }
        float oldAngle = sweepAngle;
        // E.g. progress 40 on a 270° span gives 108°.
        newAngle = progress / (float) 100 * totalAngle;
        sweepAngle = newAngle;
        if (animated) {
            //need animate situation
            ValueAnimator animator = ValueAnimator.ofInt(1);
            animator.addUpdateListener(new ProgressAnimListener(this, oldAngle, newAngle));
            animator.setInterpolator(new OvershootInterpolator());
            // The duration scales with the change; going from 0° to 108° on a 270° span with 1000
            // ms gives 400 ms, and no change gives 0.
            animator.setDuration((int) (Math.abs(newAngle - oldAngle) / totalAngle * animDuration));
            animator.start();
        } else {
            //don't need animation
            invalidate();
        }
    }
}
