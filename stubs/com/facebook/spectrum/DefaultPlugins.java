// Stand-in for Spectrum's default codec plugins: the stand-in's codecs are android.graphics' own,
// so there are none to add.
package com.facebook.spectrum;

public final class DefaultPlugins {
    private DefaultPlugins() {
    }

    /**
     * Returns an empty array, unlike Spectrum's, which returns its codec plugins.
     */
    public static Object[] get() {
        return new Object[0];
    }
}
