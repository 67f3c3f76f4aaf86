// Stand-in for the Facebook Audience Network SDK (not runnable here): no ad ever fills.
package com.facebook.ads;

/** What every ad hands back to its listener. */
public interface Ad {
}
