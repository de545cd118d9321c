package com.alvifen.messagingapp;

import android.support.annotation.Keep;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * With the annotation, even an empty subclass makes Glide generate its app-specific API.
 */
@Keep
@GlideModule
public class MyAppGlideModule extends AppGlideModule {
}
