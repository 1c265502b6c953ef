/*
 * Drives the projects list, the settings screen reached from it and the archive screen under
 * Robolectric, with accounts and projects that TestHost creates on disk. projects opens the list
 * for an account, name reads a row's Project, and thumb reads a row's thumbnail bitmap or null.
 * Each test follows the flow from one screen to the next by taking the started intent from the
 * shadow and building the target activity with it. This checks the extras each screen passes on
 * along the way.
 */
package com.ixvetro.dropometer.UI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvetro.dropometer.TestHost;
import com.ixvetro.dropometer.Util.SDCardHelper;
import com.ixvetro.dropometer.Util.Util;
import com.ixvetro.dropometer.model.Account;
import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.model.Project;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ProjectsActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestHost.phone();
        TestHost.activated();
    }

    /**
     * Passes the account both alone and inside the accountslist extra, the two extras the list
     * screen is opened with.
     */
    private ProjectsActivity projects(String account) {
        Intent i = new Intent(app, ProjectsActivity.class).putExtra("account", account)
                .putExtra("accountslist", account + "@example.com");
        ProjectsActivity a = Robolectric.buildActivity(ProjectsActivity.class, i).setup().get();
        TestHost.idle();
        return a;
    }

    private static String name(ListView lv, int position) {
        return ((Project) lv.getAdapter().getItem(position)).getProjectName();
    }

    /**
     * Returns null when the row's image view has no drawable; any drawable that isn't a
     * BitmapDrawable makes the cast fail.
     */
    private static Bitmap thumb(View row) {
        Drawable d = ((ImageView) row.findViewById(R.id.imgUser)).getDrawable();
        return d == null ? null : ((BitmapDrawable) d).getBitmap();
    }

    @Test
    public void listsTheAccountProjectsNewestFirstAndOpensOne() throws Exception {
        // The demo account: project Demo of 2024/01/15 with one trial and its thumbnail.
        Util.extractTrialData(Robolectric.buildActivity(Activity.class).get(), SDCardHelper.getSDDir(app, null).getAbsolutePath());
        // Older is given the smaller timestamp and Newer the larger, so together with Demo they
        // test the ordering on both sides.
        Account demo = Account.read(SDCardHelper.getSDDir(app, "demo"));
        TestHost.project(demo, "Older", new Date(1500000000000L));
        TestHost.project(demo, "Newer", new Date(1800000000000L));
        ProjectsActivity a = projects("demo");

        RecyclerView header = a.findViewById(R.id.rvAccountHeader);
        // A RecyclerView creates its rows only during layout, so the header is measured and laid
        // out by hand before its first child is read.
        header.measure(0, 0);
        header.layout(0, 0, 500, 500);
        assertEquals("demo", ((TextView) header.getChildAt(0).findViewById(R.id.text_view_account_name)).getText().toString());

        ListView lv = a.findViewById(R.id.lvProjects);
        // Three rows: the extracted Demo project plus the two added ones.
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("Newer", name(lv, 0));
        assertEquals("Demo", name(lv, 1));
        assertEquals("Older", name(lv, 2));
        // Only Demo has a trial, so only its row shows a thumbnail, also when rows are recycled.
        View row = lv.getAdapter().getView(1, null, lv);
        assertNotNull(thumb(row));
        assertNull(thumb(lv.getAdapter().getView(0, row, lv)));

        // Clicking Demo is expected to open the detail screen with the whole Project serialized in
        // the intent, and its trial file path must point at a real file.
        shadowOf(lv).performItemClick(1);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(IndividualProjectDetailActivity.class.getName(), detail.getComponent().getClassName());
        Project chosen = (Project) detail.getSerializableExtra("project");
        assertEquals("Demo", chosen.getProjectName());
        assertTrue(new File(chosen.getTrialFilePath()).isFile());
        assertEquals("demo", detail.getStringExtra("account"));
    }

    @Test
    public void settingsOffersArchiveAndSignOutLeaves() throws Exception {
        TestHost.account("amy", "pw");
        ProjectsActivity a = projects("amy");
        a.findViewById(R.id.btnSettings).performClick();
        Intent settingsIntent = shadowOf(a).getNextStartedActivity();
        // Settings is told it came from the projects list, and in that case it is expected to show
        // the template manager button.
        assertEquals("projects", settingsIntent.getStringExtra("comingfrom"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btnTemplateManager).getVisibility());
        settings.findViewById(R.id.archiveProjects).performClick();
        Intent archive = shadowOf(settings).getNextStartedActivity();
        assertEquals(ArchiveProjectsActivity.class.getName(), archive.getComponent().getClassName());
        assertEquals("amy", archive.getStringExtra("account"));

        // Signing out asks for confirmation first; accepting returns to the accounts screen with
        // sign_out set and closes the list.
        a.findViewById(R.id.btnSignOut).performClick();
        TestHost.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(AccountsActivity.class.getName(), out.getComponent().getClassName());
        assertTrue(out.getBooleanExtra("sign_out", false));
        assertTrue(a.isFinishing());
    }

    @Test
    public void archiveMovesOnlyTheChosenProjects() throws Exception {
        Account amy = TestHost.account("amy", "pw");
        TestHost.project(amy, "Keep", new Date(1500000000000L));
        // Done is given the later timestamp and is expected at row 0, as on the projects list.
        TestHost.project(amy, "Done", new Date(1800000000000L));
        Intent i = new Intent(app, ArchiveProjectsActivity.class).putExtra("account", "amy");
        ArchiveProjectsActivity a = Robolectric.buildActivity(ArchiveProjectsActivity.class, i).setup().get();
        ListView lv = a.findViewById(R.id.lvArchiveProjects);
        assertEquals(2, lv.getAdapter().getCount());

        // Choosing a row twice unchooses it: archiving then does nothing.
        shadowOf(lv).performItemClick(0);
        // The click ticks the row's check box, read here from a freshly built row view.
        assertTrue(((CheckBox) lv.getAdapter().getView(0, null, lv).findViewById(R.id.checkBoxSelected)).isChecked());
        shadowOf(lv).performItemClick(0);
        a.findViewById(R.id.btnArchive).performClick();
        assertEquals(a.getString(R.string.archive_none_selected), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(amy.getPath(), "archive").exists());

        assertEquals("Done", name(lv, 0));
        shadowOf(lv).performItemClick(0);
        a.findViewById(R.id.btnArchive).performClick();
        // Polls until the list drops to one row instead of checking right after the click.
        TestHost.waitFor(() -> lv.getAdapter().getCount() == 1);
        assertEquals("Keep", name(lv, 0));
        // The project folder moves whole, config file included, into the account's archive folder
        // and is gone from the account root.
        assertTrue(new File(amy.getPath(), "archive/Done/Done.config").isFile());
        assertFalse(new File(amy.getPath(), "Done").exists());
        // A new projects screen reads the folder again and lists only Keep.
        ListView listed = projects("amy").findViewById(R.id.lvProjects);
        assertEquals(1, listed.getAdapter().getCount());
        assertEquals("Keep", name(listed, 0));
    }
}
