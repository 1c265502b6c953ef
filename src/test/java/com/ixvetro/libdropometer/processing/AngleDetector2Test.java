/*
 * Checks that AngleDetector2 still measures a dark profile whose edge runs off the top of the
 * image, using a 200 by 100 bitmap with a straight edge of slope one half.
 */
package com.ixvetro.libdropometer.processing;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AngleDetector2Test {

    @Test
    public void aProfileLeavingTheTopOfTheImageIsStillMeasured() {
        // Dark below the line y = 90 - x / 2, which leaves the top of the image at x = 180
        int w = 200, h = 100;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The edge reaches row 0 at x = 180, so the last 20 columns are dark up to the
                // top.
                pixels[y * w + x] = y > 90 - x / 2.0 ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap image = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        // atan(1/2) = 26.57 degrees, less 5%
        assertEquals(25.24, new AngleDetector2(image).getAngle(), 0.5);
    }
}
