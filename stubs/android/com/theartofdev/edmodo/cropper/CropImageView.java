// Stand-in for the image cropper view (not served by a registry): a small working view that shows a bitmap
// turned by the asked angle, keeps a crop window of the asked aspect ratio that a drag moves, and cuts it out.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The crop window is kept in the coordinates of the bitmap as it was set (before any rotation); the cropped
 * image is that part of it, turned by the rotation.
 */
public class CropImageView extends ImageView {
    private Bitmap bitmap;
    private int degrees = 0;
    private int ratioX = 1;
    private int ratioY = 1;
    private boolean fixedRatio = false;
    private final Rect crop = new Rect();
    private final Paint paint = new Paint();
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.WHITE);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        resetCrop();
        show();
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        ratioX = aspectRatioX;
        ratioY = aspectRatioY;
        resetCrop();
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        fixedRatio = fixAspectRatio;
        resetCrop();
    }

    /** Turns the image clockwise by the given degrees (counter-clockwise when negative). */
    public void rotateImage(int rotate) {
        degrees = ((degrees + rotate) % 360 + 360) % 360;
        show();
    }

    public int getRotatedDegrees() {
        return degrees;
    }

    /** The crop window in the coordinates of the unrotated bitmap. */
    public Rect getCropRect() {
        return new Rect(crop);
    }

    /** The part of the bitmap inside the crop window, turned by the rotation; null without a bitmap. */
    public Bitmap getCroppedImage() {
        if (bitmap == null || crop.isEmpty()) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        return Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height(), matrix, true);
    }

    /** The largest window of the aspect ratio (or the whole bitmap when it is free), centred. */
    private void resetCrop() {
        if (bitmap == null) {
            crop.setEmpty();
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (fixedRatio && ratioX > 0 && ratioY > 0) {
            width = Math.min(width, bitmap.getHeight() * ratioX / ratioY);
            height = width * ratioY / ratioX;
        }
        int left = (bitmap.getWidth() - width) / 2;
        int top = (bitmap.getHeight() - height) / 2;
        crop.set(left, top, left + width, top + height);
        invalidate();
    }

    private void show() {
        if (bitmap != null) {
            super.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotation(), true));
        }
    }

    /** From the unrotated bitmap to the rotated one, as Bitmap.createBitmap places it. */
    private Matrix rotation() {
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(bounds);
        matrix.postTranslate(-bounds.left, -bounds.top);
        return matrix;
    }

    /** From the unrotated bitmap to this view. */
    private Matrix toView() {
        Matrix matrix = rotation();
        matrix.postConcat(getImageMatrix());
        return matrix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null && !crop.isEmpty()) {
            RectF window = new RectF(crop);
            toView().mapRect(window);
            canvas.drawRect(window, paint);
        }
    }

    /** A drag moves the crop window over the bitmap. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            Matrix back = new Matrix();
            toView().invert(back);
            float[] points = {lastX, lastY, event.getX(), event.getY()};
            back.mapPoints(points);
            int dx = Math.round(points[2] - points[0]);
            int dy = Math.round(points[3] - points[1]);
            dx = Math.max(-crop.left, Math.min(dx, bitmap.getWidth() - crop.right));
            dy = Math.max(-crop.top, Math.min(dy, bitmap.getHeight() - crop.bottom));
            crop.offset(dx, dy);
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
