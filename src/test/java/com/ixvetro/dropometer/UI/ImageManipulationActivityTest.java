/*
 * Robolectric tests drive ImageManipulationActivity end to end on synthetic drop images. trial()
 * paints a TIFF with a known contact geometry and records it in the project's trial file, and
 * open() launches the screen on one trial. page() waits for the pager's DrawingView to load its
 * image, and calculate() presses the measure button and waits for its progress dialog to close.
 * Results are read back from the trial file through saved(), so assertions check what the activity
 * persisted as well as what it shows.
 */
package com.ixvetro.dropometer.UI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixvetro.dropometer.TestHost;
import com.ixvetro.dropometer.UI.adapters.DrawingViewAdapter;
import com.ixvetro.dropometer.UI.customViews.DropProgressDialog;
import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.model.IndividualProjectDetail;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.model.TrialJSON;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Date;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageManipulationActivityTest {

    private Project project;
    /**
     * The JSON trial file every helper writes to and saved() reads from; setUp rebuilds it, with
     * the project, before each test.
     */
    private File trialFile;

    @Before
    public void setUp() throws Exception {
        TestHost.phone();
        TestHost.activated();
        // Loads OpenCV's native library into the test JVM before any activity is built.
        nu.pattern.OpenCV.loadLocally();
        project = TestHost.project(TestHost.account("ana", "secret"), "Drops", new Date());
        trialFile = new File(project.getTrialFilePath());
    }

    private IndividualProjectDetail trial(int number, double left, double right) throws Exception {
        // The default half base of 120 puts the contact points at x 180 and 420, which the AI test
        // expects.
        return trial(number, left, right, 120);
    }

    /**
     * Saves a trial whose 600x400 TIFF shows a dark drop on a dark base line (top row 300), its
     * contact points at x 300 - halfBase and 300 + halfBase with the given left and right angles
     * (0: no drop), and a PNG thumbnail.
     */
    private IndividualProjectDetail trial(int number, double left, double right, int halfBase) throws Exception {
        BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 600; x++) {
                // Pixels left of x 300 take the left angle and the rest take the right one, so
                // each half of the cap has its own contact angle.
                double angle = Math.toRadians(x < 300 ? left : right);
                // A circle of radius halfBase / sin(angle), centred radius * cos(angle) below the
                // base's top row, cuts that row at 300 ± halfBase with its tangent at the given
                // angle. For example, a half base of 120 at 30 degrees gives radius 240 and a
                // centre about 207.8 rows below, so the circle meets the line at x 180 and 420.
                // The half-pixel offsets test each pixel's centre.
                double radius = halfBase / Math.sin(angle), dx = x + .5 - 300, dy = y + .5 - 300 - radius * Math.cos(angle);
                // Rows 300 to 303 form the base band. Above it, a pixel is dark only inside the
                // circle, and angle > 0 keeps the infinite radius of an angle of 0 out of the
                // test, so such a trial shows the band alone.
                boolean dark = y >= 300 && y < 304 || angle > 0 && y < 300 && dx * dx + dy * dy <= radius * radius;
                image.setRGB(x, y, dark ? 0x1e1e1e : 0xb4b4b4);
            }
        }
        File file = new File(project.getProjectPath(), "Drop_" + number + ".tiff");
        // ImageIO.write returns false when no writer handles the format, so the test stops here
        // instead of running on a missing image.
        assertTrue(ImageIO.write(image, "tiff", file));
        File thumbnail = new File(project.getProjectPath(), "Drop_" + number + ".png");
        // The top-left 60x40 corner lies well above the cap, so the thumbnail is plain background;
        // its bytes are what the share test compares against.
        ImageIO.write(image.getSubimage(0, 0, 60, 40), "png", thumbnail);
        IndividualProjectDetail trial = new IndividualProjectDetail(number, "2024/01/15 10:00:00", file.getAbsolutePath(), 0, 0, 0);
        trial.setmImageThumbnail(thumbnail.getAbsolutePath());
        // Written into the trial file so that saved() and the activity's pager can find it by
        // reading that file.
        TrialJSON.updateTrial(trialFile, trial);
        return trial;
    }

    private ImageManipulationActivity open(IndividualProjectDetail trial) {
        // The image path travels under the "/DropAngle/" key, alongside the serialized project and
        // trial.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageManipulationActivity.class)
                .putExtra("/DropAngle/", trial.getmImagePath()).putExtra("project", project).putExtra("trial", trial)
                .putExtra("account", "ana").putExtra("accountslist", "ana@example.com");
        // setup() runs the activity through create, start and resume, so the layout and pager
        // exist when this returns.
        return Robolectric.buildActivity(ImageManipulationActivity.class, intent).setup().get();
    }

    /** The shown page's DrawingView, once its image is loaded. */
    private DrawingView page(ImageManipulationActivity activity) throws Exception {
        ViewPager pager = activity.findViewById(R.id.viewPagerTrials);
        DrawingViewAdapter adapter = (DrawingViewAdapter) pager.getAdapter();
        // The image loads asynchronously and the crop rect stays null until it has loaded, so
        // callers go through page() before reading or setting the crop.
        TestHost.waitFor(() -> adapter.getDrawingView(pager.getCurrentItem()).getCropRect() != null);
        return adapter.getDrawingView(pager.getCurrentItem());
    }

    private static String text(ImageManipulationActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvTrialAngles)).getText().toString();
    }

    private static boolean touch(DrawingView view, int action, Point p) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are both now, with meta state 0. The return value reports
        // whether the DrawingView consumed the touch, which the drag test relies on.
        return view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, p.x, p.y, 0));
    }

    /** Calculate once the image is loaded, then wait for the DropProgressDialog it shows to go. */
    private void calculate(ImageManipulationActivity activity) throws Exception {
        page(activity);
        activity.findViewById(R.id.nibCalculate).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The dialog must be showing right after the click, and its dismissal is the only signal
        // the tests wait on before reading the trial file.
        assertTrue(progress instanceof DropProgressDialog && progress.isShowing());
        TestHost.waitFor(() -> !progress.isShowing());
    }

    private IndividualProjectDetail saved(int index) {
        // The index is the trial's position in the list getTrialArray returns, not its trial
        // number.
        return TrialJSON.getTrialArray(trialFile).get(index);
    }

    @Test
    public void pagerOpensAtTheTrialSeekBarPagesAndCornersDrag() throws Exception {
        trial(1, 30, 30);
        IndividualProjectDetail second = trial(2, 30, 30);
        trial(3, 30, 30);
        ImageManipulationActivity activity = open(second);
        ViewPager pager = activity.findViewById(R.id.viewPagerTrials);
        // With three trials saved, opening the second lands the pager on index 1.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(text(activity).startsWith("Trial 2"));
        // The TIFF is shown at its size: the crop starts as the middle half of 600x400.
        assertEquals(new Rect(150, 100, 450, 300), page(activity).getCropRect());

        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        // The seek bar and pager are linked both ways: moving the bar to 2 turns to the third
        // trial, and turning the pager back to 0 moves the bar.
        seekBar.setProgress(2);
        TestHost.idle();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(text(activity).startsWith("Trial 3"));
        pager.setCurrentItem(0, false);
        TestHost.idle();
        assertEquals(0, seekBar.getProgress());

        DrawingView view = page(activity);
        // The crop's bottom-left corner, (150, 300) in image pixels, is mapped to view coordinates
        // so touches can be placed relative to it.
        Point corner = view.imageToView(150, 300);
        // A press 20 px right of and above the corner is within grab range, so the view claims the
        // gesture.
        assertTrue(touch(view, MotionEvent.ACTION_DOWN, new Point(corner.x + 20, corner.y - 20)));
        Point to = new Point(corner.x + 30, corner.y - 10);
        assertTrue(touch(view, MotionEvent.ACTION_MOVE, to));
        touch(view, MotionEvent.ACTION_UP, to);
        // Mapping the release point back to image pixels gives the new left and bottom edges; top
        // and right stay at 100 and 450 because only the grabbed corner moves.
        Point moved = view.viewToImage(to.x, to.y);
        Rect dragged = new Rect(moved.x, 100, 450, moved.y);
        assertTrue(moved.x > 150 && moved.y < 300);
        assertEquals(dragged, view.getCropRect());
        // Far from every corner the touch is left to the pager and moves nothing.
        assertFalse(touch(view, MotionEvent.ACTION_DOWN, new Point(corner.x - 76, corner.y)));
        // Even after the press is declined, a later move must not carry any corner.
        touch(view, MotionEvent.ACTION_MOVE, new Point(corner.x, corner.y));
        assertEquals(dragged, view.getCropRect());
    }

    @Test
    public void calculateSavesTheLeftAngleAndTheMirroredRightOne() throws Exception {
        // A drop wide enough for the detector's line check at 60 degrees
        trial(1, 25, 60, 250);
        ImageManipulationActivity activity = open(saved(0));
        // With a half base of 250 the contact points sit at x 50 and 550, so the crop spans them
        // from row 100 down to the base line at 300.
        page(activity).setCropRect(new Rect(50, 100, 550, 300));
        calculate(activity);
        IndividualProjectDetail trial = saved(0);
        // The detector's figure is the line's angle less 5%.
        assertEquals(25 * 0.95, trial.getAngleL(), 3);
        // For 60 degrees that is 57, accepted within 3 degrees either way.
        assertEquals(60 * 0.95, trial.getAngleR(), 3);
        // Without the AI mode no contact point is stored, so the field keeps -1.
        assertEquals(-1, trial.getLeftContactPointX());
        // The angle label shows the saved right angle as
        // IndividualProjectDetailActivity.formatAngle renders it.
        assertTrue(text(activity).contains(IndividualProjectDetailActivity.formatAngle(activity, trial.getAngleR())));
    }

    @Test
    public void noDropProfileSaysSoAndSavesNothing() throws Exception {
        trial(1, 0, 0);
        ImageManipulationActivity activity = open(saved(0));
        calculate(activity);
        // With both angles 0 only the base band is drawn, and the screen reports the missing
        // profile in an alert whose message sits in tvMessage.
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvMessage);
        assertEquals(activity.getString(R.string.detail_err_no_profile), message.getText().toString());
        // Both angles keep the unmeasured value -1.
        assertEquals(-1, saved(0).getAngleL(), 0);
        assertEquals(-1, saved(0).getAngleR(), 0);
    }

    @Test
    public void aiPlacesTheCropOnTheContactPointsAndTheTrialKeepsThem() throws Exception {
        // With AI active the detector also finds contact points. The expected 180 and 420 follow
        // from the default half base of 120 around x 300, and 300 is the base band's top row.
        TestHost.aiActive();
        trial(1, 30, 30);
        ImageManipulationActivity activity = open(saved(0));
        DrawingView view = page(activity);
        calculate(activity);
        IndividualProjectDetail trial = saved(0);
        assertEquals(180, trial.getLeftContactPointX(), 3);
        assertEquals(420, trial.getRightContactPointX(), 3);
        assertEquals(300, trial.getLeftContactPointY(), 3);
        assertEquals(300, trial.getRightContactPointY(), 3);
        assertEquals(30 * 0.95, trial.getAngleL(), 3);
        assertEquals(30 * 0.95, trial.getAngleR(), 3);
        // The crop is moved onto the points: left and right at their x values, and bottom at the
        // lower (larger y) of the two.
        Rect crop = view.getCropRect();
        assertEquals(trial.getLeftContactPointX(), crop.left);
        assertEquals(trial.getRightContactPointX(), crop.right);
        assertEquals(Math.max(trial.getLeftContactPointY(), trial.getRightContactPointY()), crop.bottom);

        // Opened again, the screen shows the kept points.
        assertEquals(crop, page(open(trial)).getCropRect());
    }

    @Test
    public void shareSendsTheThumbnailThroughTheFileProvider() throws Exception {
        IndividualProjectDetail trial = trial(1, 30, 30);
        ImageManipulationActivity activity = open(trial);
        activity.findViewById(R.id.nibShare).performClick();
        // The share button starts a chooser that wraps a send intent for a PNG.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is exposed under the app's FileProvider authority, and reading it back must
        // return the thumbnail's exact bytes.
        assertEquals("com.ixvetro.dropometer.tilted.fileprovider", uri.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(new File(trial.getmImageThumbnail()).toPath()), in.readAllBytes());
        }

        // Once the thumbnail file is deleted, share starts nothing and shows the no-thumbnail
        // toast instead.
        new File(trial.getmImageThumbnail()).delete();
        activity.findViewById(R.id.nibShare).performClick();
        TestHost.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.detail_err_no_thumbnail), ShadowToast.getTextOfLatestToast());
    }
}
