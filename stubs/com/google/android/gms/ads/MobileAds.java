// Stand-in for Google Mobile Ads (not served by any registry): initialization does nothing here.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    /**
     * Does nothing and never calls the listener, whereas the real method starts the SDK and
     * reports completion.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
    }
}
