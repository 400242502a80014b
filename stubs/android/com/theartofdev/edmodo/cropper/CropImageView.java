// A stand-in for Android-Image-Cropper's CropImageView (no served version has this API): a plain image
// view that really rotates the bitmap it is given and crops it with a centred crop window, with only the
// members that the app calls.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows the bitmap turned by getRotatedDegrees(). The crop window is the largest rectangle of the
 * aspect ratio (the whole image without a fixed ratio) centred on the turned image; getCropRect()
 * gives it in the coordinates of the bitmap as it was set, getCroppedImage() cuts it from the
 * turned image.
 */
public class CropImageView extends ImageView {
    private Bitmap bitmap;
    private int degrees = 0;
    private int aspectX = 1;
    private int aspectY = 1;
    private boolean fixedAspectRatio = false;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int aspectX, int aspectY) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        degrees = 0;
        super.setImageBitmap(bitmap);
    }

    /**
     * Turns the image clockwise by the given degrees (a multiple of 90; negative turns left).
     */
    public void rotateImage(int degrees) {
        this.degrees = ((this.degrees + degrees) % 360 + 360) % 360;
        if (bitmap != null) {
            super.setImageBitmap(rotated());
        }
    }

    public int getRotatedDegrees() {
        return degrees;
    }

    public Rect getCropRect() {
        if (bitmap == null) {
            return new Rect();
        }
        Rect r = window();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        switch (degrees) {
            case 90:
                return new Rect(r.top, h - r.right, r.bottom, h - r.left);
            case 180:
                return new Rect(w - r.right, h - r.bottom, w - r.left, h - r.top);
            case 270:
                return new Rect(w - r.bottom, r.left, w - r.top, r.right);
            default:
                return r;
        }
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        Rect r = window();
        return Bitmap.createBitmap(rotated(), r.left, r.top, r.width(), r.height());
    }

    private Bitmap rotated() {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return degrees == 0 ? bitmap : Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The crop window in the coordinates of the turned image.
     */
    private Rect window() {
        boolean turned = degrees % 180 != 0;
        int w = turned ? bitmap.getHeight() : bitmap.getWidth();
        int h = turned ? bitmap.getWidth() : bitmap.getHeight();
        int cw = w;
        int ch = h;
        if (fixedAspectRatio) {
            cw = Math.min(w, h * aspectX / aspectY);
            ch = cw * aspectY / aspectX;
        }
        int left = (w - cw) / 2;
        int top = (h - ch) / 2;
        return new Rect(left, top, left + cw, top + ch);
    }
}
