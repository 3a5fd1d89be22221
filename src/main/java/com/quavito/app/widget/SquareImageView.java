/*
 * Image view that can round an image's corners or crop it to a circle, draw a border ring in
 * circle mode, and force a square size. The constructor reads these options from XML and only then
 * sets the android:src image, so that the initial image goes through the same transform as later
 * ones. Every setImageResource call is routed through setImageDrawable, which wraps bitmaps in a
 * RoundedBitmapDrawable and then notifies drawableListener. A non-zero corner radius takes
 * precedence over circle mode. onMeasure enforces the square shape and onDraw adds the ring.
 */
package com.quavito.app.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import cn.qshareapp.android.R;

public class SquareImageView extends AppCompatImageView {

  public SquareImageView.DrawableListener drawableListener;
  /**
   * Resource id from android:src, applied once at the end of the constructor.
   */
  public int imageResId;
  public int cornerRadius = 0;
  public boolean circle = false;
  public boolean square = false;
  public Paint borderPaint;
  public int borderWidth = 0;
  /**
   * Used only to build borderPaint in the constructor, so changing it later has no effect.
   */
  public int borderColor = Color.WHITE;

  public SquareImageView(Context context, AttributeSet attrs) {
    super(context, attrs, 0);
    TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SquareImageView);
    int count = array.getIndexCount();

    for (int i = 0; i < count; i++) {
      int index = array.getIndex(i);
      if (index == R.styleable.SquareImageView_android_src) {
        this.imageResId = array.getResourceId(index, 0);
      } else if (index == R.styleable.SquareImageView_circle) {
        this.circle = array.getBoolean(index, this.circle);
      } else if (index == R.styleable.SquareImageView_roundRadius) {
        this.cornerRadius = array.getDimensionPixelSize(index, this.cornerRadius);
      } else if (index == R.styleable.SquareImageView_square) {
        this.square = array.getBoolean(index, this.square);
      } else if (index == R.styleable.SquareImageView_borderSize) {
        this.borderWidth = array.getDimensionPixelSize(index, this.borderWidth);
      } else if (index == R.styleable.SquareImageView_borderColor) {
        this.borderColor = array.getColor(index, this.borderColor);
      }
    }

    // Recycling releases the TypedArray; it must not be read after this.
    array.recycle();
    Paint paint = new Paint();
    this.borderPaint = paint;
    paint.setAntiAlias(true);
    this.borderPaint.setStyle(Paint.Style.STROKE);
    this.borderPaint.setColor(this.borderColor);
    this.borderPaint.setStrokeWidth((float) this.borderWidth);
    int resId = this.imageResId;
    if (resId != 0) {
      this.setImageResource(resId);
    }

  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (this.circle && this.borderWidth > 0) {
      float centerX = (float) (this.getWidth() / 2);
      float centerY = (float) (this.getHeight() / 2);
      // The stroke is centred on the circle's path, so subtracting half the width keeps it inside
      // the view: a width of 100 and a border of 4 give radius 48, and the stroke covers 46 to 50.
      float radius = (float) (this.getWidth() / 2) - (float) this.borderWidth * 1.0F / 2.0F;
      Paint paint = this.borderPaint;
      canvas.drawCircle(centerX, centerY, radius, paint);
    }

  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Circle and square modes force the height to match the width.
    if (this.circle || this.square) {
      // Measures once with the default sizes only to learn the width, then passes an EXACTLY spec
      // of that width for both dimensions; a width of 200 under any height spec yields a 200×200
      // view.
      this
         .setMeasuredDimension(
            getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
      widthMeasureSpec = MeasureSpec.makeMeasureSpec(this.getMeasuredWidth(), MeasureSpec.EXACTLY);
      heightMeasureSpec = widthMeasureSpec;
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  public void setCornerRadius(int cornerRadius) {
    // Affects only drawables set after this call; the image already shown keeps its earlier
    // rounding.
    this.cornerRadius = cornerRadius;
  }

  public void setDelegate(SquareImageView.DrawableListener listener) {
    this.drawableListener = listener;
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    boolean isBitmap = drawable instanceof BitmapDrawable;
    if (isBitmap && this.cornerRadius > 0) {
      Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
      if (bitmap != null) {
        Resources resources = this.getContext().getResources();
        RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(resources, bitmap);
        rounded.setAntiAlias(true);
        rounded.setCornerRadius((float) this.cornerRadius);
        super.setImageDrawable(rounded);
      } else {
        super.setImageDrawable(drawable);
      }
    } else if (isBitmap && this.circle) {
      Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
      if (bitmap != null) {
        Context context = this.getContext();
        // Crop to a centred square before making it circular.
        Bitmap cropped;
        if (bitmap.getWidth() < bitmap.getHeight()) {
          // A portrait 300×500 bitmap becomes a 300×300 crop starting at y = 250 - 150 = 100.
          cropped = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 2 - bitmap.getWidth() / 2, bitmap.getWidth(), bitmap.getWidth());
        } else {
          cropped =
             Bitmap
                .createBitmap(bitmap, bitmap.getWidth() / 2 - bitmap.getHeight() / 2, 0, bitmap.getHeight(), bitmap.getHeight());
        }

        Resources resources = context.getResources();
        RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(resources, cropped);
        rounded.setAntiAlias(true);
        rounded.setCircular(true);
        super.setImageDrawable(rounded);
      } else {
        // Drawables that are not bitmaps, or have no bitmap, are shown unchanged.
        super.setImageDrawable(drawable);
      }
    } else {
      super.setImageDrawable(drawable);
    }

    SquareImageView.DrawableListener listener =
       this.drawableListener;
    if (listener != null) {
      // The listener receives the drawable that was passed in, not the rounded wrapper that is
      // actually displayed.
      listener.onDrawableChanged(drawable);
    }

  }

  @Override
  public void setImageResource(int resId) {
    Resources resources = this.getResources();
    this.setImageDrawable(resources.getDrawable(resId));
  }

  public interface DrawableListener {

    void onDrawableChanged(Drawable drawable);
  }
}
