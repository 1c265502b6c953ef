/*
 * Draws one bitmap inside the view at the largest scale that keeps its aspect ratio, centred along
 * the axis with spare room, and outlines a crop rectangle stored in image pixels. getScale and the
 * two offsets work out the mapping each time from the current view and image sizes, so drawing,
 * viewToImage and imageToView always agree, even after a resize. setImage must come first: until
 * an image is set, setCropRect is ignored and getCropRect returns null. Callers edit the crop by
 * reading a copy, changing it and writing it back through setCropRect.
 */
package com.ixvetro.dropometer.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a trial image scaled to fit the view, centred, with the crop rectangle drawn over it.
 * The crop is kept in image pixels. In mode 0 the crop is editable and its corners carry handles;
 * the touch listener that moves them is set from outside (DrawingViewAdapter).
 */
public class DrawingView extends View {

    /**
     * Radius of the corner handles, in dp.
     */
    private static final float HANDLE_RADIUS = 8;

    private Bitmap image;
    private Rect cropRect;
    /**
     * Starts at 0, so handles are drawn until setMode picks another mode.
     */
    private int mode;

    private final Paint bitmapPaint;
    private final Paint cropPaint;
    private final Paint handlePaint;

    public DrawingView(Context context) {
        this(context, null);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;

        // Filtering smooths the bitmap when it is scaled to fit.
        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        cropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cropPaint.setStyle(Paint.Style.STROKE);
        // 2 dp converted to pixels with the screen density, e.g. 6 px at density 3.
        cropPaint.setStrokeWidth(2 * density);
        cropPaint.setColor(Color.rgb(255, 152, 0));

        handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setColor(Color.rgb(255, 152, 0));
    }

    /**
     * Mode 0 shows the crop as editable (corner handles); any other mode shows it without them.
     */
    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    /**
     * Shows the image. The crop starts as the middle region of the image (half its width and
     * height), unless it already lies inside an image of this size. A null image clears both.
     */
    public void setImage(Bitmap image) {
        this.image = image;
        if (image == null) {
            cropRect = null;
        } else if (cropRect == null || !new Rect(0, 0, image.getWidth(), image.getHeight()).contains(cropRect)) {
            // A crop kept from an earlier image survives only if it still fits the new one;
            // otherwise it is reset. Example: a 400x300 image gives the crop (100, 75, 300, 225).
            int w = image.getWidth();
            int h = image.getHeight();
            cropRect = new Rect(w / 4, h / 4, w - w / 4, h - h / 4);
        }
        invalidate();
    }

    public Bitmap getImage() {
        return image;
    }

    /**
     * @return a copy of the crop in image pixels, or null while no image is shown
     */
    public Rect getCropRect() {
        // Returns a copy, so changing the returned rect does not move the crop until the caller
        // passes it to setCropRect.
        return cropRect == null ? null : new Rect(cropRect);
    }

    /**
     * Sets the crop (image pixels), cut to the image bounds. Ignored while no image is shown.
     */
    public void setCropRect(Rect rect) {
        if (image == null) {
            return;
        }
        Rect r = new Rect(rect);
        // sort() swaps reversed edges, so a rect given with left greater than right still works.
        r.sort();
        // A crop wholly outside the image keeps the previous one.
        if (r.intersect(0, 0, image.getWidth(), image.getHeight())) {
            // intersect also trims a rect that hangs over the edges, e.g. (-20, 10, 50, 60) on a
            // 400x300 image becomes (0, 10, 50, 60).
            cropRect = r;
            invalidate();
        }
    }

    /**
     * Maps a point of this view (e.g. a touch) to image pixels. Points beyond the image map beyond
     * its bounds; before the first layout the mapping is the identity.
     */
    public Point viewToImage(float x, float y) {
        float scale = getScale();
        // Example: a 400x300 image in an 800x400 view gives scale 4/3 and offsets (133.3, 0), so
        // the view point (266.7, 100) maps to image pixel (100, 75).
        return new Point(Math.round((x - getOffsetX(scale)) / scale), Math.round((y - getOffsetY(scale)) / scale));
    }

    /**
     * Maps a point of the image to this view, the inverse of viewToImage.
     */
    public Point imageToView(int x, int y) {
        float scale = getScale();
        // Rounds to whole view pixels, so a round trip through viewToImage may not return exactly
        // the starting image point when the scale is below 1.
        return new Point(Math.round(getOffsetX(scale) + x * scale), Math.round(getOffsetY(scale) + y * scale));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image == null) {
            return;
        }
        float scale = getScale();
        float left = getOffsetX(scale);
        float top = getOffsetY(scale);
        // The null source rect draws the whole bitmap into the fitted destination.
        canvas.drawBitmap(image, null, new RectF(left, top, left + image.getWidth() * scale, top + image.getHeight() * scale), bitmapPaint);

        if (cropRect != null) {
            // The crop is mapped with the same scale and offsets as the bitmap, so it stays over
            // the same image pixels.
            RectF crop = new RectF(left + cropRect.left * scale, top + cropRect.top * scale,
                    left + cropRect.right * scale, top + cropRect.bottom * scale);
            canvas.drawRect(crop, cropPaint);
            if (mode == 0) {
                // HANDLE_RADIUS is in dp and is converted to pixels here.
                float radius = HANDLE_RADIUS * getResources().getDisplayMetrics().density;
                canvas.drawCircle(crop.left, crop.top, radius, handlePaint);
                canvas.drawCircle(crop.right, crop.top, radius, handlePaint);
                canvas.drawCircle(crop.left, crop.bottom, radius, handlePaint);
                canvas.drawCircle(crop.right, crop.bottom, radius, handlePaint);
            }
        }
    }

    /**
     * View pixels per image pixel when the image is fitted inside the view; 1 before that.
     */
    private float getScale() {
        if (!isFitted()) {
            return 1;
        }
        // The smaller ratio makes the whole image fit. Example: an 800x400 view and a 400x300
        // image give min(2, 1.333) = 1.333, so the image fills the height.
        return Math.min((float) getWidth() / image.getWidth(), (float) getHeight() / image.getHeight());
    }

    private float getOffsetX(float scale) {
        // Half of the unused width, which centres the image; in the example above, (800 - 533.3) /
        // 2 = 133.3.
        return isFitted() ? (getWidth() - image.getWidth() * scale) / 2 : 0;
    }

    private float getOffsetY(float scale) {
        // Half of the unused height; 0 in that example, because the height is filled.
        return isFitted() ? (getHeight() - image.getHeight() * scale) / 2 : 0;
    }

    /**
     * True once there is an image and the view has a size to fit it in.
     */
    private boolean isFitted() {
        // Before the first layout the width and height are 0, which would give a scale of 0 and a
        // division by zero in viewToImage; this test keeps the mapping at identity instead.
        return image != null && getWidth() > 0 && getHeight() > 0;
    }
}
