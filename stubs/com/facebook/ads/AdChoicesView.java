// Stand-in for the Facebook Audience Network SDK (not runnable here): no ad ever fills.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/** The ad-choices badge of a native ad: an empty view here. */
public class AdChoicesView extends View {
    public AdChoicesView(Context context, NativeBannerAd nativeAd, boolean expandable) {
        super(context);
    }
}
