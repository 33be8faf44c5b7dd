package com.pridania.ramadhan_playstore1;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

//Makes Glide prefer ARGB_8888 when decoding images
public class GlideConfiguration implements a
{
    @Override
    public final void a(f_2 builder)
    {
        // Only this one builder setting is changed; all others keep their defaults.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
