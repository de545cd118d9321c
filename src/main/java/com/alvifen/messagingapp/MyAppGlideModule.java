package com.alvifen.messagingapp;

import android.support.annotation.Keep;

import com.bumptech.glide.module.AppGlideModule;

/**
 * A subclass, even an empty one, makes Glide generate its app-specific API.
 */
@Keep
public class MyAppGlideModule extends AppGlideModule {
}
