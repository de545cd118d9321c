package com.alvifen.messagingapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * Narrows the request builders Glide returns to AppRequestBuilder, so callers can chain the app's
 * own builder methods without casting.
 */
public class AppRequestManager extends RequestManager {
    public AppRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }
    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // The other builder methods in this class cast whatever the base class builds through
        // as(), so this override decides the type they all get.
        return new AppRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public AppRequestBuilder<Bitmap> asBitmap() {
        // The cast holds only because the base method builds its request through as(), which is
        // overridden above.
        return (AppRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public AppRequestBuilder<Drawable> load(Object model) {
        return (AppRequestBuilder<Drawable>) super.load(model);
    }

    // Plain options are wrapped so the app's own options type is always stored.
    @Override
    protected void setRequestOptions(RequestOptions options) {
        if (options instanceof AppRequestOptions)
            super.setRequestOptions(options);
        else
            super.setRequestOptions(new AppRequestOptions().apply(options));
    }
}
