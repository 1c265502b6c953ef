/*
 * Loads the project's trials from its trial file, sorts them, and shows one DrawingView page per
 * trial in a ViewPager, with a seek bar and an angle line kept in step with the current page.
 * Whenever the pager lays out, images for the current page and its neighbours are decoded on
 * worker threads, and a page's crop exists only once its image is set. Calculate reads the current
 * page's crop and measures on a worker thread behind a progress dialog. It writes the angles back
 * through TrialJSON.updateTrial and then refreshes the angle line. In mode 0 the touch listener
 * drags the crop corners, and other touches stay swipes.
 */
package com.ixvetro.dropometer.UI;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.ixvetro.dropometer.UI.adapters.DrawingViewAdapter;
import com.ixvetro.dropometer.UI.customViews.DropProgressDialog;
import com.ixvetro.dropometer.UI.customViews.NamedImageButton;
import com.ixvetro.dropometer.UI.customViews.SeekBarView;
import com.ixvetro.dropometer.Util.Util;
import com.ixvetro.dropometer.processing.DropletContactDetector;
import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.model.IndividualProjectDetail;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.model.TrialJSON;
import com.ixvetro.libdropometer.processing.AngleDetector2;
import com.ixvetro.libdropometer.processing.ImageAnalyzer;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Pages through the project's trials, one image each. The crop frames the drop: its lower corners
 * are dragged onto the contact points (or placed there by the contact point detector when AI is
 * active), and Calculate measures the left and right contact angles there with AngleDetector2.
 */
public class ImageManipulationActivity extends AppCompatActivity {

    private static final String TAG = "ImageManipulation";

    /**
     * AngleDetector2 starts reading at column 15 and row 15, so each measuring window begins that
     * far before the contact point and above the crop.
     */
    private static final int DETECTOR_MARGIN = 15;

    /**
     * AngleDetector2 reads columns width/100 apart; a window narrower than 100 would read one
     * column ten times.
     */
    private static final int MIN_WINDOW_WIDTH = 100;

    private Project project;
    /**
     * Sorted in onCreate before the adapter is built on it, so page positions index this list
     * directly.
     */
    private ArrayList<IndividualProjectDetail> trials;
    private DrawingViewAdapter adapter;
    private ViewPager viewPager;
    private SeekBarView seekBarView;
    private TextView tvTrialAngles;

    /**
     * Pages whose image is being decoded, or could not be read, so a layout pass does not decode
     * it again.
     */
    private final Set<Integer> loadingPages = new HashSet<>();

    /**
     * Corner of the crop being dragged: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right,
     * -1 none.
     */
    private int draggedCorner = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_manipulation);

        project = (Project) getIntent().getSerializableExtra("project");
        IndividualProjectDetail openedTrial = (IndividualProjectDetail) getIntent().getSerializableExtra("trial");
        String imagePath = getIntent().getStringExtra("/DropAngle/");

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        TextView tvToolbar = toolbar.findViewById(R.id.tvTitle);
        ImageView btnBack = toolbar.findViewById(R.id.btnBack);
        setSupportActionBar(toolbar);
        btnBack.setOnClickListener(v -> onBackPressed());

        tvTrialAngles = findViewById(R.id.tvTrialAngles);
        viewPager = findViewById(R.id.viewPagerTrials);
        seekBarView = findViewById(R.id.seekBarTrials);
        NamedImageButton nibCalculate = findViewById(R.id.nibCalculate);
        NamedImageButton nibShare = findViewById(R.id.nibShare);

        // Checked after the views are found but before anything reads the project; without a
        // project the screen closes.
        if (project == null) {
            finish();
            return;
        }
        tvToolbar.setText(project.getProjectName());

        trials = TrialJSON.getTrialArray(new File(project.getTrialFilePath()));
        // An empty trial file leaves nothing to page through, so the screen closes after a
        // message.
        if (trials.isEmpty()) {
            Util.displaySystemStatusMessage(this, getString(R.string.detail_no_trials));
            finish();
            return;
        }
        Collections.sort(trials, new IndividualProjectDetail.IPDComparator());

        // Opens at the given trial: same trial number, else same image; the first one otherwise.
        int start = 0;
        for (int i = 0; i < trials.size(); i++) {
            IndividualProjectDetail t = trials.get(i);
            // When a trial was passed, only its number is compared; the image path is compared
            // only when no trial was passed. With no match, start stays 0.
            if (openedTrial != null ? t.getmTrialNumber() == openedTrial.getmTrialNumber()
                    : imagePath != null && imagePath.equals(t.getmImagePath())) {
                start = i;
                break;
            }
        }

        // The last argument is the DrawingView mode. Mode 0 is the editable crop with handles,
        // which is why the corner-dragging listener is passed along with it.
        adapter = new DrawingViewAdapter(this, trials, cropTouchListener, 0);
        viewPager.setAdapter(adapter);
        // false skips the scroll animation for the first page.
        viewPager.setCurrentItem(start, false);

        // Max is size - 1, so the seek bar's progress equals the page index; e.g. 5 trials give 0
        // to 4.
        seekBarView.setMax(trials.size() - 1);
        seekBarView.setProgress(start);
        showAngles(start);

        // Pages are created by the pager when it lays out; each layout loads the images of the
        // pages around the current one that have none yet.
        viewPager.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> loadImages(viewPager.getCurrentItem()));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the seek bar and the angle line on the page reached, whether by a swipe or
                // by setCurrentItem.
                seekBarView.setProgress(position);
                showAngles(position);
            }
        });
        seekBarView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The pager's own updates arrive with its current page and change nothing.
                if (progress != viewPager.getCurrentItem()) {
                    viewPager.setCurrentItem(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        nibCalculate.setOnClickListener(v -> calculate());
        nibShare.setOnClickListener(v -> {
            // Only the current page's thumbnail is shared; a missing path or file shows a message
            // instead.
            String thumbnail = adapter.getTrial(viewPager.getCurrentItem()).getmImageThumbnail();
            if (thumbnail == null || !new File(thumbnail).isFile()) {
                Util.displaySystemStatusMessage(this, getString(R.string.detail_err_no_thumbnail));
                return;
            }
            Util.share(thumbnail, this);
        });
    }

    /**
     * Mode 0 touch listener: a touch near a corner of the crop as shown (Util.isNearPoint on x and
     * on y, view pixels) grabs that corner and drags it; other touches are left to the pager's
     * swipe.
     */
    @SuppressLint("ClickableViewAccessibility")
    private final View.OnTouchListener cropTouchListener = (v, event) -> {
        // v is the DrawingView that received the touch.
        DrawingView drawingView = (DrawingView) v;
        Rect crop = drawingView.getCropRect();
        // A null crop means the image has not loaded yet; returning false leaves the touch to the
        // pager.
        if (crop == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The corners are compared in view pixels, in the same order as draggedCorner
                // numbers them.
                Point[] corners = {drawingView.imageToView(crop.left, crop.top), drawingView.imageToView(crop.right, crop.top),
                        drawingView.imageToView(crop.left, crop.bottom), drawingView.imageToView(crop.right, crop.bottom)};
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Of the corners near the touch, the closest one is grabbed.
                int closest = Integer.MAX_VALUE;
                draggedCorner = -1;
                for (int i = 0; i < corners.length; i++) {
                    // Manhattan distance picks among corners that are all near the touch, e.g. on
                    // a small crop where two corners lie within range of one touch.
                    int distance = Math.abs(x - corners[i].x) + Math.abs(y - corners[i].y);
                    if (Util.isNearPoint(x, corners[i].x) && Util.isNearPoint(y, corners[i].y) && distance < closest) {
                        closest = distance;
                        draggedCorner = i;
                    }
                }
                if (draggedCorner == -1) {
                    // Not consumed, so the event goes on to the pager as a possible swipe.
                    return false;
                }
                // Keeps the pager from taking the drag as a page swipe.
                ViewParent parent = v.getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggedCorner == -1) {
                    return false;
                }
                // Mapped back to image pixels; points beyond the image are cut to its bounds by
                // setCropRect.
                Point p = drawingView.viewToImage(event.getX(), event.getY());
                // A corner stops one pixel short of the opposite side, so the crop never flips.
                if (draggedCorner % 2 == 0) {
                    crop.left = Math.min(p.x, crop.right - 1);
                } else {
                    crop.right = Math.max(p.x, crop.left + 1);
                }
                // Corners 0 and 1 are on the top edge and 2 and 3 on the bottom. Together with the
                // left/right test above, dragging corner 3 moves the right and bottom edges, and
                // dragging corner 0 moves the left and top edges.
                if (draggedCorner < 2) {
                    crop.top = Math.min(p.y, crop.bottom - 1);
                } else {
                    crop.bottom = Math.max(p.y, crop.top + 1);
                }
                // The local copy is written back; setCropRect also trims it to the image and
                // redraws.
                drawingView.setCropRect(crop);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An up or cancel is consumed only if it ends a drag; draggedCorner is reset
                // either way.
                boolean dragged = draggedCorner != -1;
                draggedCorner = -1;
                return dragged;
            default:
                // While a corner is held, other actions, such as a second finger, are consumed as
                // part of the drag.
                return draggedCorner != -1;
        }
    };

    /**
     * Decodes, off the UI thread, the images of the shown pages around the given one that have
     * none yet (placeholders, which have no parent, are skipped).
     */
    private void loadImages(int center) {
        // Clamped at both ends, e.g. center 0 loads pages 0 and 1 only.
        for (int i = Math.max(0, center - 1); i <= Math.min(trials.size() - 1, center + 1); i++) {
            DrawingView drawingView = adapter.getDrawingView(i);
            // A crop that is already set means the image is in place, because setImage always
            // creates one.
            if (drawingView.getParent() == null || drawingView.getCropRect() != null || loadingPages.contains(i)) {
                continue;
            }
            final int position = i;
            final IndividualProjectDetail trial = trials.get(i);
            // Marked before the thread starts, so a layout pass during decoding skips this page.
            loadingPages.add(position);
            new Thread(() -> {
                Bitmap image = ImageAnalyzer.readImage(trial.getmImagePath(), null);
                // The bitmap reaches the adapter on the UI thread, because views may only be
                // changed there.
                runOnUiThread(() -> {
                    if (image == null) {
                        // A failed page stays in loadingPages, so later layouts do not retry it.
                        IxvetroLogger.writeLine(TAG, "Unreadable image " + trial.getmImagePath());
                        Util.displaySystemStatusMessage(this, getString(R.string.detail_err_image));
                        return;
                    }
                    loadingPages.remove(position);
                    adapter.setImage(image, position);
                    // A trial measured with the detector shows its contact points again.
                    if (trial.getLeftContactPointX() >= 0 && trial.getRightContactPointX() > trial.getLeftContactPointX()) {
                        // Only a pair with a non-negative left X and a right X beyond it counts as
                        // stored points. The crop is then framed on them instead of the default
                        // middle region.
                        adapter.getDrawingView(position).setCropRect(frameContactPoints(
                                trial.getLeftContactPointX(), trial.getLeftContactPointY(),
                                trial.getRightContactPointX(), trial.getRightContactPointY()));
                    }
                });
            }).start();
        }
    }

    private void showAngles(int position) {
        IndividualProjectDetail trial = trials.get(position);
        tvTrialAngles.setText(getString(R.string.detail_trial_angles, trial.getmTrialNumber(),
                IndividualProjectDetailActivity.formatAngle(this, trial.getAngleL()),
                IndividualProjectDetailActivity.formatAngle(this, trial.getAngleR())));
    }

    /**
     * Measures the shown trial on a worker thread while a DropProgressDialog is up.
     */
    private void calculate() {
        int position = viewPager.getCurrentItem();
        // The crop is read on the UI thread and handed to the worker, so edits made during the run
        // do not affect this measurement.
        Rect crop = adapter.getDrawingView(position).getCropRect();
        // Null while the page's image is still loading.
        if (crop == null) {
            Util.displaySystemStatusMessage(this, getString(R.string.detail_image_loading));
            return;
        }
        // Read on the UI thread before the worker starts.
        boolean useAI = Util.isAIActive(this);

        DropProgressDialog progressDialog = new DropProgressDialog(this);
        // Stays up until the measurement ends, so it cannot be started twice at once.
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(() -> {
            int error = measure(position, crop, useAI);
            runOnUiThread(() -> {
                // If the activity was destroyed in the meantime, no dialog is touched.
                if (isDestroyed()) {
                    return;
                }
                progressDialog.dismiss();
                if (error != 0) {
                    Util.showPopupMessageDialog(this, getString(error));
                }
                // Refreshes the page now shown, which may differ from the measured one if the user
                // swiped during the run.
                showAngles(viewPager.getCurrentItem());
            });
        }).start();
    }

    /**
     * Finds the contact points (the crop's lower corners, or the detector's when AI is active),
     * measures both angles and saves them to the trial file.
     *
     * @return 0 when the trial was saved, else the string id of the reason it was not
     */
    private int measure(int position, Rect crop, boolean useAI) {
        IndividualProjectDetail trial = adapter.getTrial(position);
        // The image is decoded again from its path rather than taken from the page.
        Bitmap image = ImageAnalyzer.readImage(trial.getmImagePath(), null);
        if (image == null) {
            return R.string.detail_err_image;
        }

        // Without AI, the crop's lower corners are the contact points and its top is the window
        // top; e.g. the crop (100, 300, 500, 510) gives the points (100, 510) and (500, 510).
        int leftX = crop.left, leftY = crop.bottom, rightX = crop.right, rightY = crop.bottom;
        int top = crop.top;
        if (useAI) {
            // try-with-resources closes the detector even when find throws.
            try (DropletContactDetector detector = DropletContactDetector.create(this)) {
                DropletContactDetector.Detection detection = detector.find(image);
                leftX = (int) Math.round(detection.leftX);
                leftY = (int) Math.round(detection.leftY);
                rightX = (int) Math.round(detection.rightX);
                rightY = (int) Math.round(detection.rightY);
                if (detection.isUncertain()) {
                    Util.displaySystemStatusMessage(this, getString(R.string.detail_warn_uncertain));
                }
            } catch (Exception | LinkageError e) {
                // LinkageError is caught as well, so a class or library loading failure in the
                // detector is reported like any other detection failure.
                IxvetroLogger.writeLine(TAG, "Contact point detection failed: " + e.getMessage());
                return R.string.detail_err_contact_points;
            }
            // A right point that is not beyond the left one leaves no base to frame or measure.
            if (rightX <= leftX) {
                return R.string.detail_err_contact_points;
            }
            Rect framed = frameContactPoints(leftX, leftY, rightX, rightY);
            // The window top follows the framed crop rather than the user's crop, so it matches
            // the detected points.
            top = framed.top;
            // Views may only be changed on the UI thread, so the new crop is posted there.
            runOnUiThread(() -> adapter.getDrawingView(position).setCropRect(framed));
        }

        // One eighth of the base, but at least 100; e.g. a 1200 px base gives 150, and a 400 px
        // base gives 100.
        int width = Math.max(MIN_WINDOW_WIDTH, (rightX - leftX) / 8);
        double angleL = measureSide(image, leftX, leftY, top, width, false);
        double angleR = measureSide(image, rightX, rightY, top, width, true);
        if (angleL < 0 && angleR < 0) {
            return R.string.detail_err_no_profile;
        }

        // A side without a profile stays -1 (not measured).
        trial.setAngleL(angleL);
        trial.setAngleR(angleR);
        // Contact points are stored only for detector runs; loadImages reads them back to restore
        // the crop.
        if (useAI) {
            trial.setLeftContactPointX(leftX);
            trial.setLeftContactPointY(leftY);
            trial.setRightContactPointX(rightX);
            trial.setRightContactPointY(rightY);
        }
        TrialJSON.updateTrial(new File(project.getTrialFilePath()), trial);
        IxvetroLogger.writeLine(TAG, "Trial " + trial.getmTrialNumber() + " angles " + angleL + " / " + angleR);
        return 0;
    }

    /**
     * The crop for two contact points: its lower corners on them, as tall as half the base.
     */
    private static Rect frameContactPoints(int leftX, int leftY, int rightX, int rightY) {
        // Example: the points (100, 500) and (500, 510) give a top of 500 - 200 = 300 and a bottom
        // of 510, so the crop is Rect(100, 300, 500, 510).
        return new Rect(leftX, Math.min(leftY, rightY) - (rightX - leftX) / 2, rightX, Math.max(leftY, rightY));
    }

    /**
     * Runs AngleDetector2 on a window whose first read column falls on the contact point. The
     * right side's window is mirrored, so its profile rises to the right like the left one.
     *
     * @return the angle, or -1 when the detector finds no profile there
     */
    private static double measureSide(Bitmap image, int contactX, int contactY, int top, int width, boolean mirror) {
        // Places the contact point at column 15 of the window, after mirroring on the right side.
        // Example with contactX 200 and width 100: the left window spans 185 to 285, with the
        // contact at column 15; the right window spans 116 to 216, with the contact at column 84,
        // which mirroring moves to 99 - 84 = 15.
        int left = mirror ? contactX + DETECTOR_MARGIN + 1 - width : contactX - DETECTOR_MARGIN;
        // The window runs from 15 px above the crop top to 15 px below the contact point.
        Rect window = new Rect(left, top - DETECTOR_MARGIN, left + width, contactY + DETECTOR_MARGIN);
        // Trimmed to the image; a window lying wholly outside the image counts as no profile.
        if (!window.intersect(0, 0, image.getWidth(), image.getHeight())) {
            return -1;
        }
        Bitmap crop = Bitmap.createBitmap(image, window.left, window.top, window.width(), window.height());
        if (mirror) {
            int w = crop.getWidth();
            int h = crop.getHeight();
            // Each row is reversed: pixel x takes the value of pixel w - 1 - x.
            int[] pixels = new int[w * h];
            int[] mirrored = new int[w * h];
            crop.getPixels(pixels, 0, w, 0, 0, w, h);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    mirrored[y * w + x] = pixels[y * w + w - 1 - x];
                }
            }
            // A new ARGB_8888 bitmap is built from the mirrored pixels.
            crop = Bitmap.createBitmap(mirrored, w, h, Bitmap.Config.ARGB_8888);
        }
        try {
            double angle = new AngleDetector2(crop).getAngle();
            // -1 is the detector's failure value; NaN (a degenerate fit) fails this test too.
            return angle > 0 ? angle : -1;
        } catch (Exception e) {
            // Any failure of the detector counts as no profile.
            IxvetroLogger.writeLine(TAG, "Angle detection failed: " + e.getMessage());
            return -1;
        }
    }
}
