/*
 * Subclass of Glide's RequestBuilder whose load, apply and clone calls all come back typed as
 * GlideRequestBuilder. The named wrappers call the base method through super and cast the result,
 * and the base-named overrides forward to those wrappers, so a chain built with either name keeps
 * the subclass type.
 */
package com.alvifen.messagingapp;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType>
    implements Cloneable {

    GlideRequestBuilder(Glide glide, RequestManager requestTracker, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestTracker, transcodeClass, context);
    }

    public GlideRequestBuilder<TranscodeType> applyOptions(RequestOptions requestOptions) {
        // The cast expects the base call to return an instance of this subclass; any other runtime
        // type throws ClassCastException, and the same holds for each wrapper here.
        return (GlideRequestBuilder)super.apply(requestOptions);
    }

    public GlideRequestBuilder<TranscodeType> loadObject(Object model) {
        return (GlideRequestBuilder)super.load(model);
    }

    public GlideRequestBuilder<TranscodeType> loadString(String model) {
        return (GlideRequestBuilder)super.load(model);
    }

    public GlideRequestBuilder<TranscodeType> copyBuilder() {
        return (GlideRequestBuilder)super.clone();
    }

    @Override
    public RequestBuilder clone() {
        return copyBuilder();
    }

    @Override
    public RequestBuilder apply(RequestOptions requestoptions) {
        return applyOptions(requestoptions);
    }

    @Override
    public RequestBuilder load(Object obj) {
        return loadObject(obj);
    }

    @Override
    public RequestBuilder load(String s) {
        return loadString(s);
    }
}
