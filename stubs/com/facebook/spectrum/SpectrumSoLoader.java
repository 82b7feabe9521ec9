// Stand-in for Spectrum (com.facebook.spectrum): its native codecs can't load on this JVM, so this
// stand-in transcodes with android.graphics and has no native library to load.
package com.facebook.spectrum;

import android.content.Context;

public final class SpectrumSoLoader {
    private SpectrumSoLoader() {
    }

    /**
     * Loads no native library here, unlike Spectrum.
     */
    public static void init(Context context) {
    }
}
