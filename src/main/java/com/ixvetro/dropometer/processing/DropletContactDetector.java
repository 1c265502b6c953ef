/*
 * Finds the two droplet contact points in a photo with two ONNX Runtime sessions created once and
 * shared by every find call until close(). find letterboxes the image into the 512 model square,
 * runs stage 1 for two coarse points and their heatmaps, and maps the points back to original
 * pixels. Two refinement passes follow: each cuts a 192 crop around the current points, with the
 * right crop mirrored, batches both crops through the refiner and adds the crop origin back.
 * Heatmap spreads come from stage 1 alone, and the final points are clamped into the image.
 */
package com.ixvetro.dropometer.processing;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;

import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.FloatBuffer;
import java.util.Collections;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Two-stage ONNX Runtime detector for the two droplet contact points.
 *
 * Stage 1 runs on a 512x512 letterboxed image and yields coarse points plus heatmaps;
 * stage 2 refines each point twice on 192x192 crops, the right crop mirrored.
 *
 * create() unpacks the two model files from assets/ to Context.getFilesDir()
 * and creates one session on each.
 */
public class DropletContactDetector implements Closeable {

    // Loads the OpenCV native library; a failure is ignored.
    static {
        // Catching Throwable also swallows UnsatisfiedLinkError, which is an Error and not an
        // Exception.
        try {
            System.loadLibrary("opencv_java3");
        } catch (Throwable ignored) {
        }
    }

    /** Adjusts session options before a session is created. */
    public interface SessionTuning {
        /**
         * Called once for each options object, so twice per detector, for stage 1 and for the
         * refiner.
         */
        void apply(OrtSession.SessionOptions options) throws Exception;
    }
    /**
     * Used by the two-argument fromFiles and therefore by create, giving each of the two sessions
     * two intra-op threads.
     */
    public static final SessionTuning DEFAULT_TUNING =
            options -> options.setIntraOpNumThreads(2);

    /** An identified contact point. Coordinates in the ORIGINAL photo's pixel space */
    public static class Detection {
        /**
         * Index 0 of the stage-1 output becomes left and index 1 becomes right; find clamps x to
         * 0..width-1 and y to 0..height-1.
         */
        public final double leftX, leftY, rightX, rightY;

        /** The heatmap spread of each point, see {@link ContactPointConfidence}. */
        public final double spreadLeft, spreadRight;

        Detection(double leftX, double leftY, double rightX, double rightY,
                  double spreadLeft, double spreadRight) {
            this.leftX = leftX;
            this.leftY = leftY;
            this.rightX = rightX;
            this.rightY = rightY;
            this.spreadLeft = spreadLeft;
            this.spreadRight = spreadRight;
        }

        /**
         * True as soon as either side's spread is above the threshold.
         */
        public boolean isUncertain() {
            return ContactPointConfidence.isUncertain(spreadLeft, spreadRight);
        }
    }

    /**
     * Obtained from OrtEnvironment.getEnvironment() and never closed here; close() releases only
     * the two sessions.
     */
    private final OrtEnvironment environment;
    private final OrtSession stage1;
    private final OrtSession refiner;

    private DropletContactDetector(OrtEnvironment environment, OrtSession stage1, OrtSession refiner) {
        this.environment = environment;
        this.stage1 = stage1;
        this.refiner = refiner;
    }

    /**
     * Extracts both models, then builds the sessions with DEFAULT_TUNING.
     */
    public static DropletContactDetector create(Context context) throws Exception {
        // Sessions are created from file paths, so the models are copied out of assets first
        File stage1 = extractAsset(context, "droplet_stage1.onnx");
        File refiner = extractAsset(context, "droplet_refiner.onnx");

        return fromFiles(stage1.getAbsolutePath(), refiner.getAbsolutePath());
    }

    public static DropletContactDetector fromFiles(String stage1Path, String refinerPath)
            throws Exception {
        return fromFiles(stage1Path, refinerPath, DEFAULT_TUNING);
    }

    /**
     * A null tuning leaves the ONNX Runtime default options, not DEFAULT_TUNING.
     */
    public static DropletContactDetector fromFiles(final String stage1Path, final String refinerPath,
            SessionTuning tuning) throws Exception {
        OrtEnvironment environment = OrtEnvironment.getEnvironment();

        OrtSession.SessionOptions stage1Opts = new OrtSession.SessionOptions();
        OrtSession.SessionOptions refinerOpts = new OrtSession.SessionOptions();

        if (tuning != null) {
            tuning.apply(stage1Opts);
            tuning.apply(refinerOpts);
        }

        // The options are released once the sessions exist; a refiner that fails to load releases
        // the stage-1 session too.
        OrtSession stage1 = null;
        // If the stage-1 session fails, stage1 is still null and nothing is closed; if the refiner
        // fails, the stage-1 session is closed before the original exception is rethrown.
        try {
            stage1 = environment.createSession(stage1Path, stage1Opts);
            return new DropletContactDetector(environment, stage1,
                    environment.createSession(refinerPath, refinerOpts));
        } catch (Exception e) {
            if (stage1 != null) stage1.close();
            throw e;
        } finally {
            stage1Opts.close();
            refinerOpts.close();
        }
    }

    private static File extractAsset(Context context, final String assetName) throws Exception {
        File target = new File(context.getFilesDir(), assetName);

        // Re-extract only when the extracted file's size differs from the packaged asset
        long assetSize = 0;
        // AssetFileDescriptor.openFd works only on assets stored uncompressed in the package, and
        // the length is read from it without reading the file.
        AssetFileDescriptor descriptor = context.getAssets().openFd(assetName);
        try {
            assetSize = descriptor.getLength();
        } finally {
            descriptor.close();
        }
        if (target.exists() && target.length() == assetSize) return target;

        IxvetroLogger.writeLine("DropDetector",
                "Extracting model " + assetName + " (" + assetSize + " bytes)");

        // FileOutputStream truncates an existing file. A copy that fails midway leaves a shorter
        // file, so its size differs and the next call extracts again.
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        }
        return target;
    }

    /** Detects both contact points in a bitmap. */
    public Detection find(Bitmap photo) throws Exception {
        // bitmapToMat produces four-channel RGBA; the in-place conversion drops alpha because
        // toPlanar and cutOut expect three bytes per pixel.
        Mat rgb = new Mat();
        Utils.bitmapToMat(photo, rgb);
        Imgproc.cvtColor(rgb, rgb, Imgproc.COLOR_RGBA2RGB);
        try {
            return find(rgb);
        } finally {
            rgb.release();
        }
    }

    /**
     * Detects both contact points in an RGB image.
     */
    public Detection find(Mat rgb) throws Exception {
        // rgb must be 8-bit, three-channel RGB with at least one pixel, because the scale divides
        // by its longer side.
        int origW = rgb.cols();
        int origH = rgb.rows();

        // --- Stage 1 ---------------------------------------------------------------------

        double scale = ContactPointGeometry.letterboxScale(origW, origH);
        // Example: 4032x3024 gives scale 512/4032, sw 512 and sh 384, so padX is 0 and padY is 64;
        // a model y of 256 maps back to (256-64)/scale = 1512, the image's vertical centre.
        int sw = ContactPointGeometry.scaledLength(origW, scale);
        int sh = ContactPointGeometry.scaledLength(origH, scale);
        int padX = ContactPointGeometry.padding(sw);
        int padY = ContactPointGeometry.padding(sh);

        double[] pointX;
        double[] pointY;
        double[] spread;
        {
            // The canvas is released in the finally block even when the run throws.
            Mat canvas = letterbox(rgb, sw, sh, padX, padY, scale);
            OnnxTensor input = null;
            OrtSession.Result result = null;
            try {
                // NCHW
                input = OnnxTensor.createTensor(environment,
                        FloatBuffer.wrap(toPlanar(canvas)),
                        new long[]{1, 3, ContactPointGeometry.MODEL_SIZE, ContactPointGeometry.MODEL_SIZE});
                // The model input is named image; outputs are read by position, 0 as coordinates
                // [1][2][2] and 1 as heatmaps [1][2][H][W], and any other shape fails on the
                // casts.
                result = stage1.run(Collections.singletonMap("image", input));

                // getValue copies into Java arrays, so coords and heatmaps stay valid after
                // result.close().
                float[][][] coords = (float[][][]) result.get(0).getValue();
                float[][][][] heatmaps = (float[][][][]) result.get(1).getValue();

                pointX = new double[2];
                pointY = new double[2];

                for (int k = 0; k < 2; k++) {
                    pointX[k] = ContactPointGeometry.fromLetterbox(coords[0][k][0], padX, scale);
                    pointY[k] = ContactPointGeometry.fromLetterbox(coords[0][k][1], padY, scale);
                }

                // Spreads come only from stage 1; the refinement passes do not change them.
                spread = new double[]{
                        spreadOf(heatmaps[0][0]),
                        spreadOf(heatmaps[0][1])
                };
            } finally {
                if (result != null) result.close();
                if (input != null) input.close();
                canvas.release();
            }
        }

        // --- Stage 2: two refinement passes, both sides batched in one run each ----------

        final int cropSize = ContactPointGeometry.CROP_SIZE;

        // Pass 1 starts from the stage-1 points, pass 2 from the refined coordinates.
        for (int pass = 0; pass < 2; pass++) {
            // Example: a point at x 1512.4 rounds to 1512, so the crop starts at 1416 and covers
            // columns 1416..1607.
            int[] originX = new int[2];
            int[] originY = new int[2];
            // Batch layout is the left crop in CHW order followed by the right, each 3*192*192 =
            // 110592 floats.
            float[] batch = new float[2 * 3 * cropSize * cropSize];

            for (int k = 0; k < 2; k++) {
                originX[k] = ContactPointGeometry.cropOrigin(pointX[k]);
                originY[k] = ContactPointGeometry.cropOrigin(pointY[k]);

                Mat crop = cutOut(rgb, originX[k], originY[k]);
                try {
                    // Flip code 1 mirrors around the vertical axis, so only x changes, matching
                    // unmirrorX below.
                    if (k == 1) Core.flip(crop, crop, 1);
                    float[] tensor = toPlanar(crop);
                    System.arraycopy(tensor, 0, batch, k * tensor.length, tensor.length);
                } finally {
                    crop.release();
                }
            }

            float[][] coords;
            OnnxTensor input = null;
            OrtSession.Result result = null;
            try {
                input = OnnxTensor.createTensor(environment,
                        FloatBuffer.wrap(batch),
                        new long[]{2, 3, cropSize, cropSize});
                result = refiner.run(Collections.singletonMap("image", input));
                // Refiner output is [2][2], one (x, y) per crop in crop pixels, in the same order
                // as the batch.
                coords = (float[][]) result.get(0).getValue();
            } finally {
                if (result != null) result.close();
                if (input != null) input.close();
            }

            for (int i = 0; i < 2; i++) {
                double x = coords[i][0];
                // Example: x 50 in the mirrored crop becomes 191 - 50 = 141 in the unmirrored
                // crop.
                if (i == 1) x = ContactPointGeometry.unmirrorX(x);

                // Adding the integer origin returns original-image pixels; the point may lie
                // outside the image here, and only the final return clamps it.
                pointX[i] = originX[i] + x;
                pointY[i] = originY[i] + coords[i][1];
            }
        }

        // Clamping happens once, after both passes, so a pass may still use an out-of-range point
        // to frame its crop.
        return new Detection(
                ContactPointGeometry.clamp(pointX[0], origW - 1),
                ContactPointGeometry.clamp(pointY[0], origH - 1),
                ContactPointGeometry.clamp(pointX[1], origW - 1),
                ContactPointGeometry.clamp(pointY[1], origH - 1),
                spread[0], spread[1]);
    }

    // --- Helper methods --------------------------------------------------------------

    /**
     * Fit into a MODEL_SIZE-square grey canvas with aspect kept and centred. INTER_AREA
     * when shrinking, INTER_LINEAR otherwise.
     */
    private static Mat letterbox(Mat rgb, int sw, int sh, int padX, int padY, double scale) {
        // Grey 114 fills the unused border, the same fill cutOut uses outside the image.
        Scalar fill = new Scalar(114, 114, 114);
        Mat canvas = new Mat(ContactPointGeometry.MODEL_SIZE, ContactPointGeometry.MODEL_SIZE,
                CvType.CV_8UC3, fill);

        Mat scaled = new Mat();
        // scale below 1 means the image is being shrunk.
        Imgproc.resize(rgb, scaled, new Size(sw, sh), 0, 0,
                scale < 1.0 ? Imgproc.INTER_AREA : Imgproc.INTER_LINEAR);
        try {
            // roi shares memory with canvas, so copyTo writes into the canvas; releasing roi only
            // frees the header.
            Mat roi = canvas.submat(new Rect(padX, padY, sw, sh));
            scaled.copyTo(roi);
            roi.release();
        } finally {
            scaled.release();
        }
        return canvas;
    }

    /**
     * Cuts a CROP_SIZE square at the given origin; parts outside the image stay grey.
     */
    private static Mat cutOut(Mat rgb, int originX, int originY) {
        Mat out = new Mat(ContactPointGeometry.CROP_SIZE, ContactPointGeometry.CROP_SIZE,
                CvType.CV_8UC3, new Scalar(114, 114, 114));

        // Clips the crop window to the image. Example: originX -40 gives fromX 0, and the copy
        // lands at column 40 of the crop.
        int fromX = Math.max(0, originX);
        int fromY = Math.max(0, originY);
        int toX = Math.min(rgb.cols(), originX + ContactPointGeometry.CROP_SIZE);
        int toY = Math.min(rgb.rows(), originY + ContactPointGeometry.CROP_SIZE);
        // A crop lying wholly outside the image stays all grey.
        if (toX <= fromX || toY <= fromY) return out; // no overlap at all

        Mat source = rgb.submat(new Rect(fromX, fromY, toX - fromX, toY - fromY));
        Mat target = out.submat(new Rect(fromX - originX, fromY - originY, toX - fromX, toY - fromY));
        source.copyTo(target);
        source.release();
        target.release();

        return out;
    }

    /** Interleaved HWC bytes to planar CHW floats, values kept in 0..255 */
    private static float[] toPlanar(Mat rgb) {
        int h = rgb.rows();
        int w = rgb.cols();
        byte[] interleaved = new byte[h * w * 3];
        // Channel order is kept as stored, so RGB input gives R, G, B planes.
        rgb.get(0, 0, interleaved);

        int pixels = h * w;
        float[] planar = new float[3 * pixels];
        for (int i = 0, j = 0; i < pixels; i++) {
            // Masking with 0xFF turns the signed Java byte into 0..255.
            planar[i] = interleaved[j++] & 0xFF;
            planar[pixels + i] = interleaved[j++] & 0xFF;
            planar[2 * pixels + i] = interleaved[j++] & 0xFF;
        }
        return planar;
    }

    /**
     * Flattens row by row so that index y*width+x matches ContactPointConfidence; the heatmap
     * needs at least one row.
     */
    private static double spreadOf(float[][] heatmap) {
        int height = heatmap.length;
        int width = heatmap[0].length;
        float[] flat = new float[height * width];
        for (int y = 0; y < height; y++) {
            System.arraycopy(heatmap[y], 0, flat, y * width, width);
        }
        return ContactPointConfidence.spreadOf(flat, width, height);
    }

    @Override
    public void close() {
        // Each close has its own try, so the refiner is still closed if closing stage 1 throws.
        try {
            stage1.close();
        } catch (Exception ignored) {
        }
        try {
            refiner.close();
        } catch (Exception ignored) {
        }
    }
}
