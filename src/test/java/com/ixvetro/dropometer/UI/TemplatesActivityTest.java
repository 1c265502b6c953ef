/*
 * Drives the templates screen through its dialog: create, edit, rename and delete, each checked
 * against the TemplateRepository on disk and against the change log shown from the menu. The
 * repository is opened on the parent of the SD directory, and the saves made through the screen
 * are read back from it. fill() types into the latest dialog and presses save, so a dialog still
 * showing afterwards means the input was rejected.
 */
package com.ixvetro.dropometer.UI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.ixvetro.dropometer.TestHost;
import com.ixvetro.dropometer.Util.SDCardHelper;
import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.model.Template;
import com.ixvetro.libdropometer.model.TemplateRepository;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TemplatesActivityTest {
    private TemplatesActivity screen;
    private TemplateRepository repo;

    @Before
    public void setUp() throws Exception {
        Context app = TestHost.phone();
        TestHost.activated();
        repo = new TemplateRepository(SDCardHelper.getSDDir(app, null).getParentFile());
        Intent i = new Intent(app, TemplatesActivity.class).putExtra("accountslist", "ana@example.com");
        screen = Robolectric.buildActivity(TemplatesActivity.class, i).setup().get();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Values go in this order: expected min, expected max, acceptable min, acceptable max. Passing
     * fewer leaves the other fields as they were, which lets an edit change only the first two.
     */
    private static AlertDialog fill(String name, String... values) {
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.etTemplateName)).setText(name);
        int[] ids = {R.id.etExpectedMin, R.id.etExpectedMax, R.id.etAcceptableMin, R.id.etAcceptableMax};
        for (int k = 0; k < values.length; k++) ((EditText) d.findViewById(ids[k])).setText(values[k]);
        d.findViewById(R.id.btnTemplateSave).performClick();
        return d;
    }

    /**
     * The empty state needs both the no-templates text shown and the list fully gone, not merely
     * empty.
     */
    private boolean empty() {
        return screen.findViewById(R.id.tvNoTemplates).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.templateListView).getVisibility() == View.GONE;
    }

    @Test
    public void createEditRenameDeleteAreValidatedSavedAndLogged() {
        assertTrue(empty());
        screen.findViewById(R.id.fabAddTemplate).performClick();
        // An empty name is rejected with an error on the name field.
        assertTrue(fill("", "60", "80", "50", "90").isShowing());
        assertNotNull(((EditText) dialog().findViewById(R.id.etTemplateName)).getError());
        // Unlike the surface-quality dialog, this one rejects a comma decimal, showing the
        // invalid-ranges toast.
        assertTrue(fill("Glass", "60,5", "80", "50", "90").isShowing());
        assertEquals(screen.getString(R.string.template_invalid_ranges), ShadowToast.getTextOfLatestToast());
        // An acceptable minimum of 65 above the expected minimum of 60 means the acceptable range
        // does not contain the expected one.
        assertTrue(fill("Glass", "60", "80", "65", "90").isShowing());
        assertEquals(screen.getString(R.string.template_acceptable_must_contain_expected), ShadowToast.getTextOfLatestToast());
        assertTrue(repo.getAll().isEmpty());
        ((RadioGroup) dialog().findViewById(R.id.rgAlgorithm)).check(R.id.rbPolynomial);
        // The polynomial choice is saved as algorithm 1.
        assertFalse(fill("Glass", "60", "80", "50", "90").isShowing());
        assertEquals(1, repo.findByName("Glass").getAlgorithm());
        assertFalse(empty());

        ListView list = screen.findViewById(R.id.templateListView);
        list.performItemClick(null, 0, 0);
        // The stored double comes back as the text 60.0.
        assertEquals("60.0", ((EditText) dialog().findViewById(R.id.etExpectedMin)).getText().toString());
        // The rename replaces the entry instead of adding a second one, and the acceptable fields
        // that were left alone keep their values.
        assertFalse(fill("Glass B", "60", "85").isShowing());
        List<Template> all = repo.getAll();
        assertEquals(1, all.size());
        assertEquals("Glass B", all.get(0).getName());
        assertEquals(85, all.get(0).getExpectedMax(), 0);

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // The long press only asks for confirmation; the positive button does the delete.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertTrue(repo.getAll().isEmpty());
        assertTrue(empty());

        shadowOf(screen).clickMenuItem(R.id.action_template_log);
        // The log lists the newest entry first. The regex strips a fixed 16-character prefix and
        // two spaces from each line, so only the action, name and user are compared.
        assertEquals("[DELETE]  Glass B  — ana@example.com\n[UPDATE]  Glass B  — ana@example.com\n"
                + "[CREATE]  Glass  — ana@example.com\n", shadowOf(dialog()).getMessage().toString().replaceAll("(?m)^.{16}  ", ""));
    }

    @Test
    public void aMalformedEntryCostsNoOtherTemplate() throws Exception {
        repo.save(new Template("A", 20, 40, 10, 50, "º"));
        repo.save(new Template("B", 60, 80, 50, 90, "º"));
        File file = new File(repo.getBaseDir(), "templates.json");
        JSONArray saved = new JSONArray(new String(Files.readAllBytes(file.toPath())));
        // The file is rewritten with an entry holding only a name, placed between A and B.
        Files.write(file.toPath(), new JSONArray().put(saved.get(0)).put(new JSONObject().put(Template.KEY_NAME, "Bad"))
                .put(saved.get(1)).toString().getBytes());

        // A fresh screen on the same intent loads the file again and lists only the two complete
        // entries.
        screen = Robolectric.buildActivity(TemplatesActivity.class, screen.getIntent()).setup().get();
        assertEquals(2, ((ListView) screen.findViewById(R.id.templateListView)).getAdapter().getCount());
        screen.findViewById(R.id.fabAddTemplate).performClick();
        assertFalse(fill("C", "60", "80", "50", "90").isShowing());
        // After C is saved, getAll lists A, B and C in that order, so the bad entry cost neither A
        // nor B.
        assertEquals("[A, B, C]", repo.getAll().stream().map(Template::getName).collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    public void templateValueRules() {
        // Each row holds expected min, expected max, acceptable min and acceptable max. Equal
        // ranges are valid; an empty expected range or a reversed acceptable one is an order
        // error; -1 or 181 is out of range.
        double[][] in = {{60, 80, 60, 80}, {80, 80, 50, 90}, {60, 80, 90, 50}, {10, 80, -1, 90}, {60, 80, 50, 181}};
        int[] out = {0, R.string.template_range_order_error, R.string.template_range_order_error,
                R.string.template_values_out_of_range, R.string.template_values_out_of_range};
        for (int k = 0; k < in.length; k++) {
            assertEquals(out[k], TemplatesActivity.validateTemplateValues(in[k][0], in[k][1], in[k][2], in[k][3], true));
        }
        // With the last flag false, the same -1 and 181 are not bounds-checked.
        assertEquals(0, TemplatesActivity.validateTemplateValues(60, 80, -1, 181, false));
    }
}
