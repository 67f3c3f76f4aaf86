// Stand-in for the Facebook Audience Network SDK (not runnable here): no ad ever fills.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    /** Nothing to set up: the stand-in serves no ads. */
    public static void initialize(Context context) {
    }
}
