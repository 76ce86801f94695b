package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** Stand-in for the ads SDK's start-up (MobileAds.initialize). Ads are not rebuilt: nothing is fetched or shown. */
public class MobileAds {
    /**
     * Does no SDK start-up; it only calls the listener at once, inside this call, with an empty
     * status.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus());
    }
}
