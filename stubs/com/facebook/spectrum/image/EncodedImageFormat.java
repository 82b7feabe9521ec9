// Stand-in for Spectrum's image formats; each names the android.graphics encoder that serves it,
// if there is one.
package com.facebook.spectrum.image;

import android.graphics.Bitmap;

public final class EncodedImageFormat {
    public static final EncodedImageFormat JPEG = new EncodedImageFormat("jpeg", Bitmap.CompressFormat.JPEG);
    public static final EncodedImageFormat PNG = new EncodedImageFormat("png", Bitmap.CompressFormat.PNG);
    public static final EncodedImageFormat WEBP = new EncodedImageFormat("webp", Bitmap.CompressFormat.WEBP);
    /**
     * AVIF, GIF and HEIF get a null compressFormat, so any code that reads that field must handle
     * null.
     */
    public static final EncodedImageFormat AVIF = new EncodedImageFormat("avif", null);
    public static final EncodedImageFormat GIF = new EncodedImageFormat("gif", null);
    public static final EncodedImageFormat HEIF = new EncodedImageFormat("heif", null);

    private final String name;
    public final Bitmap.CompressFormat compressFormat;

    private EncodedImageFormat(String name, Bitmap.CompressFormat compressFormat) {
        this.name = name;
        this.compressFormat = compressFormat;
    }

    @Override
    public String toString() {
        return name;
    }
}
