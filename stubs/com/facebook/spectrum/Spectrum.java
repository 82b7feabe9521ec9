// Stand-in for Spectrum: transcode decodes the source with BitmapFactory, crops it to the
// absolute rectangle of the options and encodes it in the required format and quality.
package com.facebook.spectrum;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.spectrum.image.EncodedImageFormat;
import com.facebook.spectrum.logging.SpectrumLogcatLogger;
import com.facebook.spectrum.options.TranscodeOptions;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class Spectrum {
    private final SpectrumLogcatLogger logger;

    private Spectrum(SpectrumLogcatLogger logger) {
        this.logger = logger;
    }

    /**
     * Ignores plugins, unlike Spectrum, where the plugins supply the codecs that transcode uses.
     */
    public static Spectrum make(SpectrumLogcatLogger logger, Object[] plugins) {
        return new Spectrum(logger);
    }

    /**
     * Returns nothing here, unlike Spectrum, which returns a SpectrumResult.
     */
    public void transcode(EncodedImageSource source, EncodedImageSink sink, TranscodeOptions options, Object callerContext)
            throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(source.file.getPath());
        if (bitmap == null) {
            throw new IOException("Can't decode " + source.file);
        }
        if (options.crop != null) {
            bitmap = Bitmap.createBitmap(bitmap, options.crop.left, options.crop.top, options.crop.width(), options.crop.height());
        }
        EncodedImageFormat format = options.encode.format;
        if (format.compressFormat == null) {
            throw new IOException("Can't encode " + format);
        }
        try (OutputStream out = new FileOutputStream(sink.file)) {
            bitmap.compress(format.compressFormat, options.encode.quality, out);
        }
        logger.log("Transcoded " + source.file + " to " + sink.file + " as " + format);
    }
}
