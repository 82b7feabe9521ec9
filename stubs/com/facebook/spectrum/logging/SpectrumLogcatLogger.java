// Stand-in for Spectrum's logger: writes Spectrum's messages to logcat at the given level.
package com.facebook.spectrum.logging;

import android.util.Log;

public class SpectrumLogcatLogger {
    private final int level;

    public SpectrumLogcatLogger(int level) {
        this.level = level;
    }

    public void log(String message) {
        Log.println(level, "Spectrum", message);
    }
}
