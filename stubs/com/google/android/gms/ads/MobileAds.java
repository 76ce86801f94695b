package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for the ads SDK's start-up (MobileAds.initialize). Ads are not rebuilt: nothing is fetched or shown. */
public class MobileAds {
    public static void a(Context context, q0.c_2 listener) {
        listener.a(new q0.b_2());
    }
}
