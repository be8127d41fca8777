/*
 * A single shared Picasso transformation that wraps a bitmap in a RoundImage drawable, converts it
 * back with AppUtils.drawableToBitmap and recycles the source.
 */
package com.br.tallania.util;

import android.graphics.Bitmap;

import com.br.tallania.widget.RoundImage;
import com.squareup.picasso.Transformation;

public class RoundImageTransformation implements Transformation {

    private static RoundImageTransformation instance;

    private RoundImageTransformation() {
    }

    public static RoundImageTransformation getInstance() {
        if (instance == null) {
            instance = new RoundImageTransformation();
        }
        return instance;
    }

    @Override
    public Bitmap transform(Bitmap source) {

        RoundImage roundImage = new RoundImage(source);
        Bitmap result = AppUtils.drawableToBitmap(roundImage);
        // Picasso requires the source to be recycled when transform returns a different bitmap.
        source.recycle();
        return result;

    }

    @Override
    public String key() {
        // The key is constant, so Picasso treats every use as the same transformation when caching
        // results.
        return "RoundImageTransformation";
    }
}
