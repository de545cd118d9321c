package com.bumptech.glide.load.resource.e;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.h.h;
import com.bumptech.glide.load.engine.r;
import com.bumptech.glide.load.i;
import com.bumptech.glide.load.resource.bitmap.q;

/**
 * Turns an r<Bitmap> into an r<BitmapDrawable> through q.a, using the Resources and pool fixed at
 * construction.
 */
public class b implements d<Bitmap, BitmapDrawable> {

    private final com.bumptech.glide.load.engine.a.e b;
    private final Resources a;

    public b(Resources resources, com.bumptech.glide.load.engine.a.e bitmapPool) {
        this.a = h.a(resources);
        this.b = h.a(bitmapPool);
    }

    @Override
    public r<BitmapDrawable> a(r<Bitmap> toTranscode, i options) {
        return q.a(a, b, toTranscode.c());
    }
}
