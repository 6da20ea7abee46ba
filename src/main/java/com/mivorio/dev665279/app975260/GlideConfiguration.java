package com.mivorio.dev665279.app975260;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Defines configuration settings for the application's use of the Glide library.
 */
public class GlideConfiguration implements GlideModule
{
@Override
public final void applyOptions(Context context, GlideBuilder builder) {
    // Sets the Glide decode preference to ARGB_8888, four bytes per pixel.
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
}

@Override
public void registerComponents(Context context, Glide glide) {
}
}
