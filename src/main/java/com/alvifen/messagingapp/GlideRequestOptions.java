/*
 * Glide RequestOptions subclass that keeps option chains typed as GlideRequestOptions. Each
 * apply-prefixed or copy method calls the matching RequestOptions method through super and casts
 * the result back. Each overridden base-named method forwards to its wrapper, so a chain started
 * with either naming returns this subclass. No state of its own is added; every option is still
 * held by the base class.
 */
package com.alvifen.messagingapp;

import android.graphics.Bitmap;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

public final class GlideRequestOptions extends RequestOptions
    implements Cloneable {

    public final GlideRequestOptions applySizeMultiplier(float sizeMultiplier) {
        // The cast expects the base call to return an object whose runtime class is
        // GlideRequestOptions; any other type throws ClassCastException here, and the same applies
        // to every wrapper below.
        return (GlideRequestOptions)super.sizeMultiplier(sizeMultiplier);
    }

    public final GlideRequestOptions applyUseUnlimitedSourceGeneratorsPool(boolean flag) {
        return (GlideRequestOptions)super.useUnlimitedSourceGeneratorsPool(flag);
    }

    public final GlideRequestOptions applyDiskCacheStrategy(DiskCacheStrategy strategy) {
        return (GlideRequestOptions)super.diskCacheStrategy(strategy);
    }

    public final GlideRequestOptions applyPriority(Priority priority) {
        return (GlideRequestOptions)super.priority(priority);
    }

    public final GlideRequestOptions applyError(int resourceId) {
        return (GlideRequestOptions)super.error(resourceId);
    }

    public final GlideRequestOptions applyPlaceholder(int resourceId) {
        return (GlideRequestOptions)super.placeholder(resourceId);
    }

    public final GlideRequestOptions applyFallback(int resourceId) {
        return (GlideRequestOptions)super.fallback(resourceId);
    }

    public final GlideRequestOptions applySkipMemoryCache(boolean skip) {
        return (GlideRequestOptions)super.skipMemoryCache(skip);
    }

    public final GlideRequestOptions applyOverride(int width, int height) {
        return (GlideRequestOptions)super.override(width, height);
    }

    public final GlideRequestOptions applySignature(Key signature) {
        return (GlideRequestOptions)super.signature(signature);
    }

    /**
     * The value must match the option's type parameter T, which the compiler checks for direct
     * callers of this wrapper.
     */
    public final <T> GlideRequestOptions applyOption(Option<T> option, T value) {
        return (GlideRequestOptions)super.set(option, value);
    }

    public final GlideRequestOptions applyDownsample(DownsampleStrategy strategy) {
        return (GlideRequestOptions)super.downsample(strategy);
    }

    public final GlideRequestOptions applyDecode(Class<?> resourceClass) {
        return (GlideRequestOptions)super.decode(resourceClass);
    }

    public final GlideRequestOptions applyBitmapTransformation(Transformation<Bitmap> transformation) {
        return (GlideRequestOptions)super.transform(transformation);
    }

    /**
     * Copies through the base clone and casts the copy back; the clone() override below returns
     * the same result.
     */
    public final GlideRequestOptions copyOptions() {
        return (GlideRequestOptions)super.clone();
    }

    public final GlideRequestOptions applyDisallowHardwareConfig() {
        return (GlideRequestOptions)super.disallowHardwareConfig();
    }

    public final GlideRequestOptions applyCenterCrop() {
        return (GlideRequestOptions)super.centerCrop();
    }

    public final GlideRequestOptions applyFitCenter() {
        return (GlideRequestOptions)super.fitCenter();
    }

    public final GlideRequestOptions applyCenterInside() {
        return (GlideRequestOptions)super.centerInside();
    }

    public final GlideRequestOptions applyCircleCrop() {
        return (GlideRequestOptions)super.circleCrop();
    }

    public final GlideRequestOptions applyDontAnimate() {
        return (GlideRequestOptions)super.dontAnimate();
    }

    public final GlideRequestOptions applyLock() {
        return (GlideRequestOptions)super.lock();
    }

    public final GlideRequestOptions applyAutoClone() {
        return (GlideRequestOptions)super.autoClone();
    }

    /**
     * The argument may be a plain RequestOptions; only the merged result has to be this subclass
     * for the cast to hold.
     */
    public final GlideRequestOptions applyRequestOptions(RequestOptions options) {
        return (GlideRequestOptions)super.apply(options);
    }

    /**
     * Base-named overrides start here. Each keeps the RequestOptions return type of the base
     * signature but returns what its wrapper produced, so calls made through a RequestOptions
     * reference also go through the wrappers.
     */
    @Override
    public RequestOptions sizeMultiplier(float sizeMultiplier) {
        return applySizeMultiplier(sizeMultiplier);
    }

    @Override
    public RequestOptions error(int resourceId) {
        return applyError(resourceId);
    }

    @Override
    public RequestOptions override(int width, int height) {
        return applyOverride(width, height);
    }

    @Override
    public RequestOptions apply(RequestOptions options) {
        return applyRequestOptions(options);
    }

    @Override
    public RequestOptions priority(Priority priority) {
        return applyPriority(priority);
    }

    @Override
    public RequestOptions set(Option option, Object value) {
        // Raw Option and Object arrive here and pass to the generic wrapper unchecked, so on this
        // path the compiler does not match the value to the option's type.
        return applyOption(option, value);
    }

    @Override
    public RequestOptions transform(Transformation transformation) {
        // The raw Transformation is handed on as a Transformation<Bitmap> without a check.
        return applyBitmapTransformation(transformation);
    }

    @Override
    public RequestOptions downsample(DownsampleStrategy strategy) {
        return applyDownsample(strategy);
    }

    @Override
    public RequestOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
        return applyUseUnlimitedSourceGeneratorsPool(flag);
    }

    @Override
    public RequestOptions placeholder(int resourceId) {
        return applyPlaceholder(resourceId);
    }

    @Override
    public RequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return applyDiskCacheStrategy(strategy);
    }

    @Override
    public RequestOptions signature(Key signature) {
        return applySignature(signature);
    }

    @Override
    public RequestOptions decode(Class resourceClass) {
        // The raw Class argument is forwarded to applyDecode, which takes any Class<?>.
        return applyDecode(resourceClass);
    }

    @Override
    public RequestOptions skipMemoryCache(boolean skip) {
        return applySkipMemoryCache(skip);
    }

    @Override
    public RequestOptions fallback(int resourceId) {
        return applyFallback(resourceId);
    }

    @Override
    public RequestOptions clone() {
        // Returns a copy made by copyOptions, not this object.
        return copyOptions();
    }

    @Override
    public RequestOptions disallowHardwareConfig() {
        return applyDisallowHardwareConfig();
    }

    @Override
    public RequestOptions centerCrop() {
        return applyCenterCrop();
    }

    @Override
    public RequestOptions fitCenter() {
        return applyFitCenter();
    }

    @Override
    public RequestOptions centerInside() {
        return applyCenterInside();
    }

    @Override
    public RequestOptions circleCrop() {
        return applyCircleCrop();
    }

    @Override
    public RequestOptions dontAnimate() {
        return applyDontAnimate();
    }

    @Override
    public RequestOptions lock() {
        // lock() and autoClone() only forward; whatever they change about later calls is decided
        // by RequestOptions.
        return applyLock();
    }

    @Override
    public RequestOptions autoClone() {
        return applyAutoClone();
    }
}
