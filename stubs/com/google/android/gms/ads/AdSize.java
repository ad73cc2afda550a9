/*
 * Stand-in for the ad SDK's AdSize (the SDK is not served here): only the banner size that
 * ClockSetting names.
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
