package com.mivorio.dev902825.app1033807;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // Prefers ARGB_8888 decoding: full colour with alpha, four bytes per pixel.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
