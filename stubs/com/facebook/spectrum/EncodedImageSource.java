// Stand-in for Spectrum's image source: an encoded image in a file.
package com.facebook.spectrum;

import java.io.File;

public final class EncodedImageSource {
    final File file;

    private EncodedImageSource(File file) {
        this.file = file;
    }

    public static EncodedImageSource from(File file) {
        return new EncodedImageSource(file);
    }
}
