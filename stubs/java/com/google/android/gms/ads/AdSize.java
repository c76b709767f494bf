// Stand-in for Google Mobile Ads (no ad network can be reached here): only the members the app calls.
package com.google.android.gms.ads;

public class AdSize {

    /**
     * Holds no dimensions, unlike the real SMART_BANNER.
     */
    public static final AdSize SMART_BANNER = new AdSize();
}
