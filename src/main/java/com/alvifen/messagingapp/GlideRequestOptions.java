package com.alvifen.messagingapp;

import android.graphics.Bitmap;

import com.bumptech.glide.f.e;
import com.bumptech.glide.h_2;
import com.bumptech.glide.load.g;
import com.bumptech.glide.load.h;
import com.bumptech.glide.load.l;
import com.bumptech.glide.load.resource.bitmap.k;

/**
 * Every method here calls the superclass method with the same signature and casts the result back
 * to GlideRequestOptions, so chained calls keep this type. The named apply methods are the typed
 * entry points, and the overrides further down send the inherited names to them.
 */
public final class GlideRequestOptions extends e
    implements Cloneable {

    public final GlideRequestOptions applyFloat(float sizeMultiplier) {
        return (GlideRequestOptions)super.a(sizeMultiplier);
    }

    public final GlideRequestOptions applyBoolean(boolean b) {
        return (GlideRequestOptions)super.a(b);
    }

    public final GlideRequestOptions applyEngine(com.bumptech.glide.load.engine.h engineStrategy) {
        return (GlideRequestOptions)super.b(engineStrategy);
    }

    public final GlideRequestOptions applyTransition(h_2 transition) {
        return (GlideRequestOptions)super.a(transition);
    }

    public final GlideRequestOptions applyIntA(int overrideHeight) {
        return (GlideRequestOptions)super.a(overrideHeight);
    }

    public final GlideRequestOptions applyIntB(int overrideWidth) {
        return (GlideRequestOptions)super.b(overrideWidth);
    }

    public final GlideRequestOptions applyIntC(int diskCacheStrategy) {
        return (GlideRequestOptions)super.c(diskCacheStrategy);
    }

    public final GlideRequestOptions applyBooleanB(boolean isCacheable) {
        return (GlideRequestOptions)super.b(isCacheable);
    }

    public final GlideRequestOptions applySize(int width, int height) {
        return (GlideRequestOptions)super.a(width, height);
    }

    public final GlideRequestOptions applyKey(g signature) {
        return (GlideRequestOptions)super.b(signature);
    }

    public final <T> GlideRequestOptions applyOption(h<T> option, T p) {
        return (GlideRequestOptions)super.a(option, p);
    }

    public final GlideRequestOptions applyStrategy(k downsamplestrategy) {
        return (GlideRequestOptions)super.a(downsamplestrategy);
    }

    public final GlideRequestOptions applyClass(Class<?> clazz) {
        return (GlideRequestOptions)super.b(clazz);
    }

    public final GlideRequestOptions applyBitmapTransformation(l<Bitmap> transformations) {
        return (GlideRequestOptions)super.a(transformations);
    }

    public final GlideRequestOptions copyOptions() {
        return (GlideRequestOptions)super.a();
    }

    public final GlideRequestOptions applyK() {
        return (GlideRequestOptions)super.d();
    }

    public final GlideRequestOptions applyL() {
        return (GlideRequestOptions)super.e();
    }

    public final GlideRequestOptions applyM() {
        return (GlideRequestOptions)super.f();
    }

    public final GlideRequestOptions applyN() {
        return (GlideRequestOptions)super.g();
    }

    public final GlideRequestOptions applyO() {
        return (GlideRequestOptions)super.h();
    }

    public final GlideRequestOptions applyP() {
        return (GlideRequestOptions)super.i();
    }

    public final GlideRequestOptions applyQ() {
        return (GlideRequestOptions)super.j();
    }

    public final GlideRequestOptions applyR() {
        return (GlideRequestOptions)super.k();
    }

    public final GlideRequestOptions applyRequestOptions(e options) {
        return (GlideRequestOptions)super.a(options);
    }

    /**
     * Each override only forwards to its typed wrapper, whose super call runs the inherited code.
     * An override that called its own inherited name without super would recurse.
     */
    @Override
    public e a() {
        return copyOptions();
    }

    @Override
    public e a(float f) {
        return applyFloat(f);
    }

    @Override
    public e a(int i) {
        return applyIntA(i);
    }

    @Override
    public e a(int i, int j) {
        return applySize(i, j);
    }

    @Override
    public e a(e options) {
        return applyRequestOptions(options);
    }

    @Override
    public e a(h_2 transitionoptions) {
        return applyTransition(transitionoptions);
    }

    @Override
    public e a(h h, Object obj) {
        return applyOption(h, obj);
    }

    @Override
    public e a(l l) {
        return applyBitmapTransformation(l);
    }

    @Override
    public e a(k downsamplestrategy) {
        return applyStrategy(downsamplestrategy);
    }

    @Override
    public e a(boolean flag) {
        return applyBoolean(flag);
    }

    @Override
    public e b(int i) {
        return applyIntB(i);
    }

    @Override
    public e b(com.bumptech.glide.load.engine.h engine) {
        return applyEngine(engine);
    }

    @Override
    public e b(g signature) {
        return applyKey(signature);
    }

    @Override
    public e b(Class class1) {
        return applyClass(class1);
    }

    @Override
    public e b(boolean flag) {
        return applyBooleanB(flag);
    }

    @Override
    public e c(int i) {
        return applyIntC(i);
    }

    /**
     * Returns the typed copy from copyOptions rather than a plain field-by-field clone.
     */
    @Override
    public Object clone() {
        return copyOptions();
    }

    @Override
    public e d() {
        return applyK();
    }

    @Override
    public e e() {
        return applyL();
    }

    @Override
    public e f() {
        return applyM();
    }

    @Override
    public e g() {
        return applyN();
    }

    @Override
    public e h() {
        return applyO();
    }

    @Override
    public e i() {
        return applyP();
    }

    @Override
    public e j() {
        return applyQ();
    }

    @Override
    public e k() {
        return applyR();
    }
}
