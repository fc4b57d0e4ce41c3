package com.draderen.karddailyoffical;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Only one builder field is set; all others keep their defaults.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // Decode images with the full ARGB_8888 bitmap format
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
