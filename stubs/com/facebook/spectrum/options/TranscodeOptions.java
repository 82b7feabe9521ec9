// Stand-in for Spectrum's transcode options: the encode requirement and an optional crop.
package com.facebook.spectrum.options;

import android.graphics.Rect;

import com.facebook.spectrum.requirements.EncodeRequirement;

public class TranscodeOptions {
    public final EncodeRequirement encode;
    public final Rect crop;

    private TranscodeOptions(EncodeRequirement encode, Rect crop) {
        this.encode = encode;
        this.crop = crop;
    }

    public static Builder Builder(EncodeRequirement encode) {
        return new Builder(encode);
    }

    public static class Builder {
        private final EncodeRequirement encode;
        private Rect crop;

        private Builder(EncodeRequirement encode) {
            this.encode = encode;
        }

        /**
         * mustBeExact is ignored here, unlike Spectrum, which uses it to decide whether an
         * approximate crop is acceptable.
         */
        public Builder cropAbsoluteToOrigin(int left, int top, int right, int bottom, boolean mustBeExact) {
            this.crop = new Rect(left, top, right, bottom);
            return this;
        }

        public TranscodeOptions build() {
            return new TranscodeOptions(encode, crop);
        }
    }
}
