package com.ixvetro.dropometer.processing;

/**
 * Pure geometry for the two-stage detector: rounding, letterbox maths, crop framing, mirror
 * handling, clamping.
 */
public final class ContactPointGeometry {

    public static final int MODEL_SIZE = 512;
    public static final int CROP_SIZE = 192;

    // 512 / max(w, h)
    public static double letterboxScale(int w, int h) {
        // The long side maps to exactly 512. For 1920x1080 the scale is 0.26667, giving a scaled
        // size of 512x288.
        return (double) MODEL_SIZE / Math.max(w, h);
    }

    // Math.rint() rounds half to even; Math.round() would round half up.
    public static int scaledLength(final int length, final double scale) {
        return (int) Math.rint(length * scale);
    }

    // Zero offset on the long side; half the leftover space on the short side.
    public static int padding(int scaledLength) {
        // Integer division: 288 gives 112, and an odd leftover puts the extra pixel after the
        // image.
        return (MODEL_SIZE - scaledLength) / 2;
    }

    // Maps a model-space coordinate back to original pixels.
    public static double fromLetterbox(final double modelValue, int padding, double scale) {
        return (modelValue - padding) / scale;
    }

    // The crop is a square centred on the predicted point; the top-left corner is rounded.
    public static int cropOrigin(double pointInOriginalPixels) {
        // For example, 300.4 rounds to 300, giving an origin of 300 - 96 = 204. The origin may be
        // negative near an edge.
        return (int) Math.rint(pointInOriginalPixels) - CROP_SIZE / 2;
    }

    // The right tip sits mirrored in its crop; flip only X.
    public static double unmirrorX(final double xCrop) {
        // Pixel x maps to 191 - x, so columns 0 and 191 swap.
        return CROP_SIZE - 1 - xCrop;
    }

    /**
     * Limits the value to [0, upperBound].
     */
    public static double clamp(final double value, final double upperBound) {
        if (value < 0) return 0;
        return Math.min(value, upperBound);
    }
}
