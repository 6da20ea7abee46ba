package com.mivorio.dev665279.app975260;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Defines configuration settings for the application's use of the Glide library.
 */
public class GlideConfiguration implements a
{
@Override
public final void a(f_2 builder) {
    // Sets the Glide decode preference to ARGB_8888, four bytes per pixel.
    builder.g = DecodeFormat.PREFER_ARGB_8888;
}
}
