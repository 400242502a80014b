/*
 * Crops an image to the largest square centred in it, then paints that square through a shader as
 * a filled, anti-aliased circle onto a new transparent bitmap, which Picasso uses in place of the
 * input.
 */
package com.selnorix.application.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops the image to the largest centred circle. The corners are
 * left transparent.
 */
public class CircleTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        // For a 300×200 source, size is 200, x is 50 and y is 0, so the middle 200×200 square is
        // kept.
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap square = Bitmap.createBitmap(source, x, y, size, size);
        // createBitmap can return the source itself when the square covers all of it; recycling it
        // then would destroy the square too.
        if (square != source) {
            source.recycle();
        }

        Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circle);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(square, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);

        square.recycle();

        return circle;
    }

    @Override
    public String key() {
        // Picasso adds this to its cache key, so circled and plain copies of one image are cached
        // apart.
        return "circle";
    }
}
