package com.alvifen.messagingapp;

import android.content.Context;

import com.bumptech.glide.d_2;
import com.bumptech.glide.f.e;
import com.bumptech.glide.i;
import com.bumptech.glide.j;

/**
 * Casts each inherited result back to GlideRequestBuilder so chained calls keep this type. The
 * overrides forward to the typed wrappers.
 */
public class GlideRequestBuilder<TranscodeType> extends i<TranscodeType>
    implements Cloneable {

    /**
     * Package-private, so instances are created only from within this package.
     */
    GlideRequestBuilder(d_2 glide, j requestTracker, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestTracker, transcodeClass, context);
    }

    public GlideRequestBuilder<TranscodeType> applyOptions(e requestOptions) {
        return (GlideRequestBuilder)super.a(requestOptions);
    }

    public GlideRequestBuilder<TranscodeType> loadObject(Object model) {
        return (GlideRequestBuilder)super.a(model);
    }

    public GlideRequestBuilder<TranscodeType> loadString(String model) {
        return (GlideRequestBuilder)super.a(model);
    }

    public GlideRequestBuilder<TranscodeType> copyBuilder() {
        return (GlideRequestBuilder)super.b();
    }

    @Override
    public Object clone() {
        return copyBuilder();
    }

    @Override
    public i a(e requestoptions) {
        return applyOptions(requestoptions);
    }

    @Override
    public i a(Object obj) {
        return loadObject(obj);
    }

    @Override
    public i a(String s) {
        return loadString(s);
    }

    @Override
    public i b() {
        return copyBuilder();
    }
}
