/*
 * Exercises the surface-quality feature from end to end. The settings dialog validates the grid
 * size and angle range and writes them into the project's JSON. The matrix screen places trials
 * into numbered cells and marks each as pass, fail or no data, and a long press reassigns a cell
 * and is saved as manual assignments. setUp builds an activated host, an account and a project
 * with trials #1, #2 and #3 at 30, 50 and 25 degrees, which every test reads. saved() always
 * rereads the configuration from disk, so assertions see what was written rather than the shared
 * in-memory project.
 */
package com.ixvetro.dropometer.UI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Parcel;
import android.view.View;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvetro.dropometer.TestHost;
import com.ixvetro.dropometer.UI.adapters.SurfaceQualityMatrixAdapter;
import com.ixvetro.dropometer.Util.SDCardHelper;
import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.model.*;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SurfaceQualityMatrixActivityTest {
    private Context app;
    private Project project;

    /**
     * Builds trial number with both left and right angles set to angle; the other constructor
     * values are fixed and no check here reads them.
     */
    private static IndividualProjectDetail trial(int number, double angle) {
        IndividualProjectDetail t = new IndividualProjectDetail(number, "2024/01/01 10:00:00", "/x/t" + number + ".tiff", 0, 0, 0);
        t.setAngleL(angle);
        t.setAngleR(angle);
        return t;
    }

    @Before
    public void setUp() throws Exception {
        app = TestHost.phone();
        TestHost.activated();
        project = TestHost.project(TestHost.account("ana", "pw"), "Plate", new Date());
        // With a 20..40 range these angles give pass, fail and pass for trials #1, #2 and #3.
        double[] angles = {30, 50, 25};
        for (int i = 0; i < angles.length; i++) {
            TrialJSON.updateTrial(new File(project.getTrialFilePath()), trial(i + 1, angles[i]));
        }
    }

    /**
     * A new Project pointed at the same path and name reads the file, so the result never comes
     * from the test's own project object.
     */
    private SurfaceQualityConfig saved() {
        Project p = new Project();
        p.setProjectPath(project.getProjectPath());
        p.setProjectName("Plate");
        p.readFromJSON();
        return p.getSurfaceQualityConfig();
    }

    /**
     * Opens Settings the way the project detail screen does, then its surface-quality dialog.
     */
    private AlertDialog settingsDialog(int menuItem) {
        Intent i = new Intent(app, SettingsActivity.class).putExtra("comingfrom", "projectDetail").putExtra("project", project);
        return settingsDialog(Robolectric.buildActivity(SettingsActivity.class, i).setup().get(), menuItem);
    }

    private static AlertDialog settingsDialog(SettingsActivity screen, int menuItem) {
        screen.findViewById(R.id.btnSurfaceQuality).performClick();
        // A menuItem of -1 means the button leads straight to the dialog, as for an unconfigured
        // project. Otherwise a list is shown first: item 0 edits the configuration and item 1
        // opens the matrix, as the tests use them.
        if (menuItem >= 0) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menuItem);
        TestHost.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static EditText field(AlertDialog d, int i) {
        // The dialog's view is a LinearLayout. Children 0 and 1 are the grid dimensions, whose
        // product is the cell count; 2 and 3 are the range minimum and maximum; child 4 opens the
        // template picker.
        return (EditText) ((LinearLayout) shadowOf(d).getView()).getChildAt(i);
    }

    private RecyclerView matrix() {
        Intent i = new Intent(app, SurfaceQualityMatrixActivity.class).putExtra("sq_project", project)
                .putExtra("sq_account_key", "ana").putExtra("sq_user_email", "ana@example.com");
        return lay(Robolectric.buildActivity(SurfaceQualityMatrixActivity.class, i).setup().get()
                .findViewById(R.id.rvSurfaceQualityMatrix));
    }

    /**
     * Forces a measure and layout at a fixed 800 by 1600, so the adapter binds cells into child
     * views that getChildAt and cells() can read. It is called again after a change so the
     * children are rebound.
     */
    private static RecyclerView lay(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 800, 1600);
        return rv;
    }

    /** Each cell's angle text and status description. */
    private static List<String> cells(RecyclerView rv) {
        // Children are read in order, and the assertions take that order as cells 1..n.
        List<String> out = new ArrayList<>();
        for (int n = 0; n < rv.getChildCount(); n++) {
            View v = rv.getChildAt(n);
            out.add(((TextView) v.findViewById(R.id.tvCellAngle)).getText() + " " + v.findViewById(R.id.ivCellStatus).getContentDescription());
        }
        return out;
    }

    @Test
    public void configDialogValidatesTakesTemplateRangeAndSaves() throws Exception {
        new TemplateRepository(SDCardHelper.getSDDir(app, null).getParentFile())
                .save(new Template("Glass", 20, 40, 10, 50, "º"));
        AlertDialog d = settingsDialog(-1);
        // Each row must be rejected: 11 in the first field, zero in the second, a minimum equal to
        // the maximum (the comma is read as a decimal point), and an empty field. In every case
        // the dialog stays open with the invalid-input toast.
        String[][] bad = {{"11", "3", "1", "2"}, {"2", "0", "1", "2"}, {"2", "3", "60,5", "60.5"}, {"2", "", "1", "2"}};
        for (String[] in : bad) {
            for (int i = 0; i < 4; i++) field(d, i).setText(in[i]);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(d.isShowing());
            assertEquals(app.getString(R.string.surface_quality_invalid_input), ShadowToast.getTextOfLatestToast());
        }
        // The range fields still hold the last bad row. Picking template 0 overwrites them with
        // its first two values, 20 and 40.
        field(d, 1).setText("3");
        ((LinearLayout) shadowOf(d).getView()).getChildAt(4).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("20.0", field(d, 2).getText().toString());
        assertEquals("40.0", field(d, 3).getText().toString());
        // A comma decimal is accepted on save, so the maximum becomes 40.5, and 2 by 3 gives the 6
        // cells checked below.
        field(d, 3).setText("40,5");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(d.isShowing());
        SurfaceQualityConfig c = saved();
        assertEquals(6, c.totalCells());
        assertEquals(20.0, c.getRangeMin(), 0);
        assertEquals(40.5, c.getRangeMax(), 0);

        // Editing keeps the pins inside the new size (cells 1..rows*cols).
        c.setManualAssignment(3, 1);
        // Assignments are keyed by cell, with the trial number as the value.
        c.setManualAssignment(4, 2);
        project.setSurfaceQualityConfig(c);
        project.writeJSON();
        d = settingsDialog(0);
        // One row of three leaves cells 1..3. The pin of cell 4 to trial 2 is dropped, and the pin
        // of cell 3 to trial 1 stays.
        field(d, 0).setText("1");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(3, saved().totalCells());
        assertEquals("{3=1}", saved().getManualAssignments().toString());

        // With the project's folder gone, the change is not taken as saved
        File dir = new File(project.getProjectPath());
        // The folder is emptied first because File.delete removes only empty directories.
        for (File f : dir.listFiles()) f.delete();
        assertTrue(dir.delete());
        d = settingsDialog(0);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(d.isShowing());
        assertEquals(app.getString(R.string.err_write), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void configuredFromTheProjectDetailOffersTheMatrixAndEditingKeepsItsAssignments() throws Exception {
        Intent i = new Intent(app, IndividualProjectDetailActivity.class).putExtra("project", project)
                .putExtra("account", "ana").putExtra("accountslist", "ana@example.com");
        IndividualProjectDetailActivity detail = Robolectric.buildActivity(IndividualProjectDetailActivity.class, i).setup().get();
        // settingsFrom opens Settings from the detail screen's menu, with the intent passed
        // through a parcel as on a device.
        AlertDialog d = settingsDialog(settingsFrom(detail), -1);
        String[] in = {"2", "3", "25", "40"};
        for (int k = 0; k < 4; k++) field(d, k).setText(in[k]);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Entering 2, 3, 25 and 40 yields 6 cells.
        assertEquals(6, saved().totalCells());

        // Back on the same detail screen, a new Settings offers the matrix of the configured project
        SettingsActivity settings = settingsFrom(detail);
        // Now that the project is configured, item 1 of the list opens the matrix.
        settingsDialog(settings, 1);
        // The matrix intent is parcelled too, so the matrix works on its own copy of the project.
        Intent m = delivered(shadowOf(settings).getNextStartedActivity());
        RecyclerView rv = lay(Robolectric.buildActivity(SurfaceQualityMatrixActivity.class, m).setup().get()
                .findViewById(R.id.rvSurfaceQualityMatrix));
        rv.getChildAt(0).performLongClick();
        // With nothing pinned, cell 1 holds trial 1. Choosing #3 swaps the two, and the saved map
        // then pins all three cells, with cell 2 keeping trial 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // #3 into cell 1: swap
        // The saved assignments are polled for rather than read once, so the check does not depend
        // on them being on disk when the click returns.
        TestHost.waitFor(() -> "{1=3, 2=2, 3=1}".equals(saved().getManualAssignments().toString()));

        // This Settings screen was opened before the swap. Saving its dialog unchanged must not
        // let its older copy overwrite the pins the matrix wrote.
        settingsDialog(settings, 0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("{1=3, 2=2, 3=1}", saved().getManualAssignments().toString());
    }

    private static SettingsActivity settingsFrom(Activity detail) {
        assertTrue(shadowOf(detail).clickMenuItem(R.id.action_settings));
        return Robolectric.buildActivity(SettingsActivity.class, delivered(shadowOf(detail).getNextStartedActivity())).setup().get();
    }

    /** The intent as another activity receives it: its extras are copies, not the sender's objects. */
    private static Intent delivered(Intent sent) {
        // Writing to and reading back from a Parcel mirrors delivery between activities.
        // setDataPosition(0) rewinds before reading, and recycle returns the parcel to its pool.
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void matrixShowsPassOrFailTapOpensTrialLongPressSwapsAndSurvivesReload() throws Exception {
        // A 2 by 2 grid with range 20..40: trials 1..3 fill cells 1..3 as pass, fail and pass, and
        // cell 4 stays empty.
        project.setSurfaceQualityConfig(new SurfaceQualityConfig(2, 2, 20, 40));
        project.writeJSON();
        String ok = app.getString(R.string.template_result_ok), fail = app.getString(R.string.template_result_error),
                none = app.getString(R.string.surface_quality_no_data) + " " + app.getString(R.string.surface_quality_no_data);
        RecyclerView rv = matrix();
        assertEquals(Arrays.asList("30.0° " + ok, "50.0° " + fail, "25.0° " + ok, none), cells(rv));

        // Tapping cell 2 must open ImageManipulationActivity with trial 2 as the serializable
        // extra "trial".
        rv.getChildAt(1).performClick();
        Intent next = shadowOf((Activity) rv.getContext()).getNextStartedActivity();
        assertEquals(ImageManipulationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, ((IndividualProjectDetail) next.getSerializableExtra("trial")).getmTrialNumber());

        rv.getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // #2 into cell 1: swap
        // The layout is redone so the children reflect the first swap before cell 4 is
        // long-pressed. Moving trial 3 into it then leaves cell 3 empty.
        lay(rv).getChildAt(3).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // #3 into empty cell 4: move
        TestHost.waitFor(() -> "{1=2, 2=1, 4=3}".equals(saved().getManualAssignments().toString()));
        // A new matrix screen rereads the project, so the new order shows the pins were saved.
        rv = matrix();
        assertEquals(Arrays.asList("50.0° " + fail, "30.0° " + ok, none, "25.0° " + ok), cells(rv));
    }

    @Test
    public void cellMappingStatusAndConfigRules() throws Exception {
        List<IndividualProjectDetail> trials = new ArrayList<>();
        // Trials are listed from 9 down to 1. With six cells, the expected mapping puts trials
        // 4..9 in cells 1..6. The pin of trial 5 to cell 2 agrees with that, and the two ignored
        // pins must not disturb it.
        for (int n = 9; n >= 1; n--) trials.add(trial(n, 30));
        SurfaceQualityConfig c = new SurfaceQualityConfig(2, 3, 20, 40);
        c.setManualAssignment(2, 5);
        c.setManualAssignment(7, 1);  // outside the grid: ignored
        c.setManualAssignment(3, 42); // no such trial: ignored
        Map<Integer, IndividualProjectDetail> map = SurfaceQualityMatrixActivity.buildCellMapping(trials, c);
        int[] expected = {4, 5, 6, 7, 8, 9};
        for (int cell = 1; cell <= 6; cell++) assertEquals(expected[cell - 1], map.get(cell).getmTrialNumber());

        int[] status = {1, 1, 2, 0};
        double[] angles = {20, 40, 40.1, 0};
        // Against 20..40, both bounds give status 1, 40.1 gives 2, and an angle of 0 gives 0.
        for (int k = 0; k < 4; k++) assertEquals(status[k], SurfaceQualityMatrixAdapter.cellStatusFor(trial(1, angles[k]), c));

        String json = c.toJSON().toString();
        // The JSON must survive a round trip unchanged.
        assertEquals(json, SurfaceQualityConfig.fromJSON(new JSONObject(json)).toJSON().toString());
        // The input is trimmed and its comma taken as a decimal point.
        assertEquals(3.5, SettingsActivity.parseDecimalInput(" 3,5 "), 0);
        // The arguments 10, 1, 0 and 0.1 are accepted, with 0 as the valid result.
        assertEquals(0, SettingsActivity.validateSurfaceQualityInput(10, 1, 0, 0.1));
    }
}
