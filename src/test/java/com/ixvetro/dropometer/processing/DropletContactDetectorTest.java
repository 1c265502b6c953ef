/*
 * Tests the contact-point detector on synthetic drop images, along with its helpers.
 * ContactPointGeometry maps between photo pixels, a square letterboxed model input and mirrored
 * crops. ContactPointConfidence turns heatmap logits into a spread, and the spread decides whether
 * a point is uncertain. OpenCV is loaded locally before each test so the detector's native calls
 * can run.
 */
package com.ixvetro.dropometer.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DropletContactDetectorTest {

    @Before
    public void loadOpenCV() {
        nu.pattern.OpenCV.loadLocally();
    }

    /** A dark drop (40 degree cap) from x left to right on a dark base line at row base, light around it. */
    private static Bitmap drop(int width, int height, int base, int left, int right) {
        // a is half the base width. A circle meeting a chord of length 2a at 40 degrees has radius
        // a / sin 40, and its centre lies radius * cos 40 below the base row, so above the base
        // only the cap is drawn.
        double a = (right - left) / 2.0, radius = a / Math.sin(Math.toRadians(40));
        double cx = (left + right) / 2.0, cy = base + radius * Math.cos(Math.toRadians(40));
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixel centres sit at +.5, so the drop is symmetric about cx.
                double dx = x + .5 - cx, dy = y + .5 - cy;
                // The base line runs six rows down from row base.
                boolean dark = y >= base && y < base + 6 || y < base && dx * dx + dy * dy <= radius * radius;
                pixels[y * width + x] = dark ? 0xff282828 : 0xffc8c8c8;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Each coordinate may be off by up to 3 pixels.
     */
    private static void assertPoints(DropletContactDetector.Detection d, int left, int right, int base) {
        assertEquals(left, d.leftX, 3);
        assertEquals(right, d.rightX, 3);
        assertEquals(base, d.leftY, 3);
        assertEquals(base, d.rightY, 3);
        assertFalse(d.isUncertain());
    }

    @Test
    public void findsBothContactPointsInPhotoPixels() throws Exception {
        try (DropletContactDetector detector = DropletContactDetector.create(RuntimeEnvironment.getApplication())) {
            // Landscape (padding above and below) with the drop off centre, portrait (padding at
            // the sides) with the right point near the edge, so its refining crop leaves the image.
            assertPoints(detector.find(drop(900, 500, 380, 150, 450)), 150, 450, 380);
            assertPoints(detector.find(drop(360, 640, 500, 170, 330)), 170, 330, 500);

            // No drop: the heatmaps are flat, so the detection is uncertain.
            Bitmap blank = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
            blank.eraseColor(0xffc8c8c8);
            assertTrue(detector.find(blank).isUncertain());
        }
    }

    @Test
    public void letterboxAndCropGeometry() {
        // For 1920 by 1080, the long side maps to 512, so the scale is 512/1920 and the short side
        // becomes 288, with (512 - 288) / 2 = 112 of padding on each side.
        double scale = ContactPointGeometry.letterboxScale(1920, 1080);
        assertEquals(512, ContactPointGeometry.scaledLength(1920, scale));
        assertEquals(288, ContactPointGeometry.scaledLength(1080, scale));
        assertEquals(0, ContactPointGeometry.padding(512));
        assertEquals(112, ContactPointGeometry.padding(288));
        // Mapping back: (200 - 112) / scale = 88 * 3.75 = 330.
        assertEquals(330, ContactPointGeometry.fromLetterbox(200, 112, scale), 1e-9);
        assertEquals(1920, ContactPointGeometry.fromLetterbox(512, 0, scale), 1e-9);
        // Portrait: the long side is the height.
        assertEquals(0.8, ContactPointGeometry.letterboxScale(360, 640), 1e-12);

        // Both origins are 96 below the rounded point: 300 - 96 = 204 and 10 - 96 = -86, so near
        // the edge the crop starts outside the image.
        assertEquals(204, ContactPointGeometry.cropOrigin(300.4));
        assertEquals(-86, ContactPointGeometry.cropOrigin(10));
        // unmirrorX maps x to 191 - x, flipping within 192 columns.
        assertEquals(191, ContactPointGeometry.unmirrorX(0), 0);
        assertEquals(0, ContactPointGeometry.unmirrorX(191), 0);
        // clamp bounds a value to 0..max and leaves values inside it as they are.
        assertEquals(0, ContactPointGeometry.clamp(-3.5, 99), 0);
        assertEquals(99, ContactPointGeometry.clamp(120, 99), 0);
        assertEquals(42.5, ContactPointGeometry.clamp(42.5, 99), 0);
    }

    /** Logits of a round Gaussian of the given sigma at (x0, y0). */
    private static float[] gaussian(int size, double sigma, int x0, int y0) {
        float[] h = new float[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Each value is -d²/(2σ²), the log of an unnormalised Gaussian, so normalising its
                // exponent gives a Gaussian of that sigma.
                h[y * size + x] = (float) (-((x - x0) * (x - x0) + (y - y0) * (y - y0)) / (2 * sigma * sigma));
            }
        }
        return h;
    }

    @Test
    public void spreadOfTheHeatmapJudgesEachPoint() {
        // Sigma 2 on each axis of a 128 heatmap: sqrt(8) cells, 4 model pixels each.
        double sharp = ContactPointConfidence.spreadOf(gaussian(128, 2, 60, 70), 128, 128);
        assertEquals(Math.sqrt(8) * 4, sharp, 0.05);
        // The same spread on a 64 heatmap is stated in the same 512 space.
        assertEquals(sharp, ContactPointConfidence.spreadOf(gaussian(64, 1, 30, 35), 64, 64), 0.05);
        // Sigma 2 spreads to about 11.3, which counts as certain, as does 13.5. Sigma 3 gives
        // sqrt(18) * 4 ≈ 17.0, which is uncertain. For a pair of points, either uncertain one
        // makes the pair uncertain.
        assertFalse(ContactPointConfidence.isUncertain(sharp));
        double vague = ContactPointConfidence.spreadOf(gaussian(128, 3, 60, 70), 128, 128);
        assertTrue(ContactPointConfidence.isUncertain(vague));
        assertTrue(ContactPointConfidence.isUncertain(sharp, vague));
        assertTrue(ContactPointConfidence.isUncertain(vague, sharp));
        assertFalse(ContactPointConfidence.isUncertain(13.5));

        // Large logits do not overflow: one peak of 1e30 is a single point.
        float[] peak = new float[128 * 128];
        peak[5000] = 1e30f;
        assertEquals(0, ContactPointConfidence.spreadOf(peak, 128, 128), 1e-9);
        // 64 by 128 is 8192 cells, but the array holds 16384, so the call is rejected.
        assertThrows(IllegalArgumentException.class, () -> ContactPointConfidence.spreadOf(peak, 64, 128));
    }
}
