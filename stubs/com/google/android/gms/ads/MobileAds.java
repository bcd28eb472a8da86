// Stand-in for Google's mobile ads SDK, which is not served here: only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * Empty here; the SDK sets itself up.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
