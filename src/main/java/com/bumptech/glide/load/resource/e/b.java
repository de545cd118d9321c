package com.bumptech.glide.load.resource.e;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

/**
 * Turns a Resource<Bitmap> into a Resource<BitmapDrawable> through
 * LazyBitmapDrawableResource.obtain, using the Resources and pool fixed at construction.
 */
public class b implements ResourceTranscoder<Bitmap, BitmapDrawable> {

    private final com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool b;
    private final Resources a;

    public b(Resources resources, com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool) {
        this.a = Preconditions.checkNotNull(resources);
        this.b = Preconditions.checkNotNull(bitmapPool);
    }

    @Override
    public Resource<BitmapDrawable> transcode(Resource<Bitmap> toTranscode, Options options) {
        return LazyBitmapDrawableResource.obtain(a, b, toTranscode.get());
    }
}
