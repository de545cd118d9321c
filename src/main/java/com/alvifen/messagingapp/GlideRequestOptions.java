package com.alvifen.messagingapp;

import android.graphics.Bitmap;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/**
 * Every method here calls the superclass method with the same signature and casts the result back
 * to GlideRequestOptions, so chained calls keep this type. The named apply methods are the typed
 * entry points, and the overrides further down send the inherited names to them.
 */
public final class GlideRequestOptions extends RequestOptions
    implements Cloneable {

    public final GlideRequestOptions applyFloat(float sizeMultiplier) {
        return (GlideRequestOptions)super.sizeMultiplier(sizeMultiplier);
    }

    public final GlideRequestOptions applyBoolean(boolean b) {
        return (GlideRequestOptions)super.useUnlimitedSourceGeneratorsPool(b);
    }

    public final GlideRequestOptions applyEngine(com.bumptech.glide.load.engine.DiskCacheStrategy engineStrategy) {
        return (GlideRequestOptions)super.diskCacheStrategy(engineStrategy);
    }

    public final GlideRequestOptions applyTransition(Priority transition) {
        return (GlideRequestOptions)super.priority(transition);
    }

    public final GlideRequestOptions applyIntA(int overrideHeight) {
        return (GlideRequestOptions)super.error(overrideHeight);
    }

    public final GlideRequestOptions applyIntB(int overrideWidth) {
        return (GlideRequestOptions)super.placeholder(overrideWidth);
    }

    public final GlideRequestOptions applyIntC(int diskCacheStrategy) {
        return (GlideRequestOptions)super.fallback(diskCacheStrategy);
    }

    public final GlideRequestOptions applyBooleanB(boolean isCacheable) {
        return (GlideRequestOptions)super.skipMemoryCache(isCacheable);
    }

    public final GlideRequestOptions applySize(int width, int height) {
        return (GlideRequestOptions)super.override(width, height);
    }

    public final GlideRequestOptions applyKey(Key signature) {
        return (GlideRequestOptions)super.signature(signature);
    }

    public final <T> GlideRequestOptions applyOption(Option<T> option, T p) {
        return (GlideRequestOptions)super.set(option, p);
    }

    public final GlideRequestOptions applyStrategy(DownsampleStrategy downsamplestrategy) {
        return (GlideRequestOptions)super.downsample(downsamplestrategy);
    }

    public final GlideRequestOptions applyClass(Class<?> clazz) {
        return (GlideRequestOptions)super.decode(clazz);
    }

    public final GlideRequestOptions applyBitmapTransformation(Transformation<Bitmap> transformations) {
        return (GlideRequestOptions)super.transform(transformations);
    }

    public final GlideRequestOptions copyOptions() {
        return (GlideRequestOptions)super.clone();
    }

    public final GlideRequestOptions applyK() {
        return (GlideRequestOptions)super.disallowHardwareConfig();
    }

    public final GlideRequestOptions applyL() {
        return (GlideRequestOptions)super.centerCrop();
    }

    public final GlideRequestOptions applyM() {
        return (GlideRequestOptions)super.fitCenter();
    }

    public final GlideRequestOptions applyN() {
        return (GlideRequestOptions)super.centerInside();
    }

    public final GlideRequestOptions applyO() {
        return (GlideRequestOptions)super.circleCrop();
    }

    public final GlideRequestOptions applyP() {
        return (GlideRequestOptions)super.dontAnimate();
    }

    public final GlideRequestOptions applyQ() {
        return (GlideRequestOptions)super.lock();
    }

    public final GlideRequestOptions applyR() {
        return (GlideRequestOptions)super.autoClone();
    }

    public final GlideRequestOptions applyRequestOptions(RequestOptions options) {
        return (GlideRequestOptions)super.apply(options);
    }

    /**
     * Each override only forwards to its typed wrapper, whose super call runs the inherited code.
     * An override that called its own inherited name without super would recurse.
     */
    @Override
    public RequestOptions sizeMultiplier(float f) {
        return applyFloat(f);
    }

    @Override
    public RequestOptions error(int i) {
        return applyIntA(i);
    }

    @Override
    public RequestOptions override(int i, int j) {
        return applySize(i, j);
    }

    @Override
    public RequestOptions apply(RequestOptions options) {
        return applyRequestOptions(options);
    }

    @Override
    public RequestOptions priority(Priority transitionoptions) {
        return applyTransition(transitionoptions);
    }

    @Override
    public RequestOptions set(Option h, Object obj) {
        return applyOption(h, obj);
    }

    @Override
    public RequestOptions transform(Transformation l) {
        return applyBitmapTransformation(l);
    }

    @Override
    public RequestOptions downsample(DownsampleStrategy downsamplestrategy) {
        return applyStrategy(downsamplestrategy);
    }

    @Override
    public RequestOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
        return applyBoolean(flag);
    }

    @Override
    public RequestOptions placeholder(int i) {
        return applyIntB(i);
    }

    @Override
    public RequestOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy engine) {
        return applyEngine(engine);
    }

    @Override
    public RequestOptions signature(Key signature) {
        return applyKey(signature);
    }

    @Override
    public RequestOptions decode(Class class1) {
        return applyClass(class1);
    }

    @Override
    public RequestOptions skipMemoryCache(boolean flag) {
        return applyBooleanB(flag);
    }

    @Override
    public RequestOptions fallback(int i) {
        return applyIntC(i);
    }

    /**
     * Returns the typed copy from copyOptions rather than a plain field-by-field clone.
     */
    @Override
    public RequestOptions clone() {
        return copyOptions();
    }

    @Override
    public RequestOptions disallowHardwareConfig() {
        return applyK();
    }

    @Override
    public RequestOptions centerCrop() {
        return applyL();
    }

    @Override
    public RequestOptions fitCenter() {
        return applyM();
    }

    @Override
    public RequestOptions centerInside() {
        return applyN();
    }

    @Override
    public RequestOptions circleCrop() {
        return applyO();
    }

    @Override
    public RequestOptions dontAnimate() {
        return applyP();
    }

    @Override
    public RequestOptions lock() {
        return applyQ();
    }

    @Override
    public RequestOptions autoClone() {
        return applyR();
    }
}
