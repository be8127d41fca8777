/*
 * Implements a Picasso Transformation through one shared instance: it wraps the source bitmap in a
 * RoundImage drawable, renders that to a new bitmap through AppUtils.drawableToBitmap, and
 * recycles the source. Its constant key() lets Picasso cache transformed results under a stable
 * name.
 */
package com.pelnono.chat.app.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.br.tallania.widget.RoundImage;
import com.squareup.picasso.Transformation;

public class RoundImageTransformation implements Transformation {
	
	private static RoundImageTransformation instance;
	
	private RoundImageTransformation(){
		
	}
	
	public static RoundImageTransformation getInstance() {
		if(instance == null){
			instance = new RoundImageTransformation();
		}
		return instance;
	}
	
	@Override
	public Bitmap transform(Bitmap source) {
		Drawable drawable = new RoundImage(source);
		Bitmap result = AppUtils.drawableToBitmap(drawable);
		// A new bitmap is returned, so the source is recycled here and must not be used
		// afterwards.
		source.recycle();
        return result;
	}

	@Override
	public String key() {
		return "RoundImageTransformation";
	}

}
