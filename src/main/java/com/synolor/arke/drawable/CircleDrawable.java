/*
 * Paints a bitmap as a circular image. The constructor puts the bitmap in a BitmapShader with edge
 * clamping on an anti-aliased paint. onBoundsChange fits that shader to each new bounds with a
 * centre-crop matrix, and draw fills the largest circle centred in the bounds with the same paint.
 * The intrinsic size is square, and alpha and colour filter go straight onto the shared paint
 * before a redraw.
 */
package com.synolor.arke.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Draws a bitmap (a user's avatar) scaled into a circle filling the bounds. */
public class CircleDrawable extends Drawable {
    private final Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mSize;

    public CircleDrawable(Resources resources, Bitmap bitmap) {
        mBitmap = bitmap;
        mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Intrinsic size is the bitmap's shorter side, in the density of the resources.
        mSize = Math.min(bitmap.getScaledWidth(resources.getDisplayMetrics()),
                bitmap.getScaledHeight(resources.getDisplayMetrics()));
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Scale the shorter side of the bitmap to the bounds and centre it (centre crop).
        float scale = (float) Math.min(bounds.width(), bounds.height())
                / Math.min(mBitmap.getWidth(), mBitmap.getHeight());
        // Example: a 200×100 bitmap in 50×50 bounds gives scale 50/100 = 0.5, so it scales to
        // 100×50. The x shift is 25 − 200·0.5/2 = −25 and the y shift is 25 − 100·0.5/2 = 0, so
        // the middle 50 px of the width fill the circle.
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(bounds.exactCenterX() - mBitmap.getWidth() * scale / 2,
                bounds.exactCenterY() - mBitmap.getHeight() * scale / 2);
        // This is the shader set in the constructor. Until the first bounds change it keeps an
        // identity matrix.
        mPaint.getShader().setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The radius is half the shorter side, so the circle never leaves the bounds.
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(),
                Math.min(bounds.width(), bounds.height()) / 2f, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The corners outside the circle stay transparent, so the drawable is never opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
