package com.ixvetro.dropometer.processing;

/**
 * How uncertain one contact point is, judged from the stage-1 heatmap the detector already
 * computes - a sharp peak means the network believes in a single spot, a smear means it does
 * not.
 */
public final class ContactPointConfidence {

    /** Above this the point is marked uncertain. A value, not a probability. */
    private static final double SPREAD_THRESHOLD = 13.5;

    /**
     * Spatial spread of the heatmap's softmax, in model pixels (512 space): the standard
     * deviation of the distribution treating the network's probability mass as a density.
     * Stated this way the threshold is resolution-independent.
     */
    public static double spreadOf(float[] heatmap, int width, int height) {
        // Rejects null, non-positive sizes and any length other than width*height, so every index
        // below stays in range.
        if (heatmap == null || heatmap.length != width * height || width <= 0 || height <= 0) {
            throw new IllegalArgumentException(
                    "Heatmap does not match " + width + "x" + height);
        }

        // Subtracting the maximum before exp keeps every term in (0, 1], so large logits cannot
        // overflow. The peak term is exactly 1, so total is at least 1 and the division below is
        // safe.
        double max = Double.NEGATIVE_INFINITY;
        for (float v : heatmap) {
            if (v > max) max = v;
        }

        double total = 0.0;
        double[] p = new double[heatmap.length];
        for (int i = 0; i < heatmap.length; i++) {
            p[i] = Math.exp(heatmap[i] - max);
            total += p[i];
        }

        // Marginals: mean and variance factorise, so the spread needs two 1-D passes
        // instead of a double sum over every pixel pair.
        double[] px = new double[width];
        double[] py = new double[height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double v = p[y * width + x] / total;
                px[x] += v;
                py[y] += v;
            }
        }

        double meanX = 0.0;
        for (int x = 0; x < width; x++) meanX += x * px[x];
        double meanY = 0.0;
        for (int y = 0; y < height; y++) meanY += y * py[y];

        // Sum of both axis variances. A round smear with sigma 2 per axis on a 128-wide heatmap
        // gives sqrt(8) = 2.83, times 4 = 11.3, which is below the threshold.
        double variance = 0.0;
        for (int x = 0; x < width; x++) variance += px[x] * (x - meanX) * (x - meanX);
        for (int y = 0; y < height; y++) variance += py[y] * (y - meanY) * (y - meanY);

        // Scaled to model-512 pixels.
        return Math.sqrt(variance) * ((double) ContactPointGeometry.MODEL_SIZE / width);
    }

    /**
     * Strictly greater, so a spread equal to the threshold still counts as certain.
     */
    public static boolean isUncertain(double spread) {
        return spread > SPREAD_THRESHOLD;
    }

    /**
     * One vague side is enough to flag the whole detection.
     */
    public static boolean isUncertain(double spreadLeft, double spreadRight) {
        return isUncertain(spreadLeft) || isUncertain(spreadRight);
    }
}
