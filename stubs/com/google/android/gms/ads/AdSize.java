// Stand-in for the Play services ad size (see AdView): the banner's height in dp.
package com.google.android.gms.ads;

public final class AdSize {

    /**
     * Only a height here, where Play services' BANNER is 320 by 50 dp.
     */
    public static final AdSize BANNER = new AdSize(50);

    final int height;

    private AdSize(int height) {
        this.height = height;
    }
}
