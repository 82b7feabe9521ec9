// Stand-in for Spectrum's image sink: the file that the encoded image is written to.
package com.facebook.spectrum;

import java.io.File;

public final class EncodedImageSink {
    final File file;

    private EncodedImageSink(File file) {
        this.file = file;
    }

    public static EncodedImageSink from(File file) {
        return new EncodedImageSink(file);
    }
}
