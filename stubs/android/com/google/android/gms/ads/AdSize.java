// Stand-in for Google Play services' ads AdSize: the size of a banner.
package com.google.android.gms.ads;

public final class AdSize {

    /**
     * The full width of the screen, with a height that fits it.
     */
    public static final AdSize SMART_BANNER = new AdSize("SMART_BANNER");

    private final String name;

    private AdSize(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
