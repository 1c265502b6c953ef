/*
 * Tests the accounts screen end to end in Robolectric. It covers sign-in with and without a stored
 * activation, the trial activation that adds a demo account, creating, refusing and deleting
 * accounts, sign-out from the projects screen, and the settings the screen opens. Each test seeds
 * files and preferences through TestHost, starts AccountsActivity and drives it through its list,
 * buttons and latest dialog. After each step the main looper is idled, so posted work has run
 * before anything is asserted. Small helpers wrap the repeated steps of starting the screen,
 * tapping a row and answering or reading dialogs.
 */
package com.ixvetro.dropometer.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvetro.dropometer.TestHost;
import com.ixvetro.dropometer.Util.SDCardHelper;
import com.ixvetro.dropometer.Util.Util;
import com.ixvetro.dropometer.config.Activator;
import com.ixvetro.dropometer.config.Config;
import com.ixvetro.dropometer.model.Account;
import com.ixvetro.dropometer.tilted.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AccountsActivityTest {
    private Application app;

    /**
     * Runs before each test, so every test starts with granted permissions, the device id and an
     * empty FileProvider cache.
     */
    @Before
    public void setUp() throws Exception {
        app = TestHost.phone();
    }

    private AccountsActivity start(Intent intent) {
        // setup runs create, start and resume, and the idle after it runs what the screen posts
        // while starting.
        AccountsActivity a = Robolectric.buildActivity(AccountsActivity.class, intent).setup().get();
        TestHost.idle();
        return a;
    }

    private static void tap(AccountsActivity a, int position) {
        // performItemClick goes through the list's item click listener, as a tap would.
        shadowOf((ListView) a.findViewById(R.id.lvAccounts)).performItemClick(position);
        TestHost.idle();
    }

    private static String shownName(AccountsActivity a, int position) {
        ListView lv = a.findViewById(R.id.lvAccounts);
        // Builds a fresh row from the adapter instead of reading a laid-out child, so it works
        // even though the list was never laid out.
        View row = lv.getAdapter().getView(position, null, lv);
        return ((TextView) row.findViewById(R.id.text_view_account_name)).getText().toString();
    }

    /** Types the text into the latest Util.showTextInputDialog and presses its positive button. */
    private static String answer(String text) {
        // Takes the last AlertDialog shown; its custom view is expected to be the EditText itself.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The message is read before the click, since the click may close this dialog and open
        // another one.
        String message = shadowOf(d).getMessage().toString();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        return message;
    }

    private static String popup() {
        // Reads whichever dialog was shown last, through the tvMessage view where the app's
        // message popups put their text.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString();
    }

    private static AlertDialog newAccount(AccountsActivity a, String user, String email, String password) {
        a.findViewById(R.id.btnAddAccount).performClick();
        TestHost.idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.etUsername)).setText(user);
        ((EditText) d.findViewById(R.id.etEmail)).setText(email);
        ((EditText) d.findViewById(R.id.etPassword)).setText(password);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        // The dialog is returned so that callers can see whether it stayed open, which is how
        // refused input shows.
        return d;
    }

    @Test
    public void storedActivationSignsInWithTheRightPasswordOnly() throws Exception {
        // With a stored activation, a tap asks for the password rather than the key.
        TestHost.activated();
        TestHost.account("amy", "secret");
        AccountsActivity a = start(null);

        tap(a, 0);
        assertEquals(a.getString(R.string.accounts_enter_password), answer("wrong"));
        // A wrong password shows the error popup and starts nothing.
        assertEquals(a.getString(R.string.accounts_wrong_password), popup());
        assertNull(shadowOf(a).getNextStartedActivity());

        // A second try on the same screen with the right password opens ProjectsActivity with the
        // username and e-mail as extras.
        tap(a, 0);
        answer("secret");
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ProjectsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("amy", next.getStringExtra("account"));
        assertEquals("amy@example.com", next.getStringExtra("accountslist"));
    }

    @Test
    public void withoutValidActivationTheKeyIsAskedAndRefused() throws Exception {
        TestHost.account("amy", "secret");
        // No record, an expired one, an unreadable one: QR (licence server stand-in) and the old
        // NFC check (native stand-in) both refuse, and the pre-activation is off in this build.
        for (String stored : new String[]{null, "2000-01-01", "someday"}) {
            // The null round writes nothing, so it runs with no record at all; later rounds
            // overwrite the same key.
            if (stored != null) {
                app.getSharedPreferences(AccountsActivity.class.getName(), Context.MODE_PRIVATE)
                        .edit().putString("activated", stored).commit();
            }
            // A new activity each round reads the preference again.
            AccountsActivity a = start(null);
            tap(a, 0);
            assertEquals(a.getString(R.string.please_enter_the_activation_key), answer("ABCD-1234"));
            assertEquals(a.getString(R.string.the_qr_code_is_not_valid), popup());
            // After a refusal, the next tap asks for the key again, and even the account's
            // password as an answer starts nothing.
            tap(a, 0);
            assertEquals(a.getString(R.string.please_enter_the_activation_key), answer("secret"));
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }

    @Test
    public void trialActivationBringsTheDemoAccount() throws Exception {
        AccountsActivity a = start(null);
        // The screen's own activation callback, as ActivatorQR calls it after a registration.
        Field f = AccountsActivity.class.getDeclaredField("activator");
        f.setAccessible(true);
        Field c = Activator.class.getDeclaredField("activatorCallback");
        c.setAccessible(true);
        Activator.ActivatorCallback callback = (Activator.ActivatorCallback) c.get(f.get(a));

        callback.onActivate(); // a full licence: no demo data
        TestHost.idle();
        // Without the trial flag the list stays empty.
        assertEquals(0, ((ListView) a.findViewById(R.id.lvAccounts)).getCount());

        // With the trial flag set, the same callback adds a demo account and its Demo project
        // config.
        Config.setTrial(a, true);
        callback.onActivate();
        TestHost.idle();
        assertEquals("demo", shownName(a, 0));
        assertTrue(new File(SDCardHelper.getSDDir(a, "demo"), "Demo/Demo.config").isFile());
        tap(a, 0);
        // The demo account signs in with the password demo.
        answer("demo");
        assertEquals("demo", shadowOf(a).getNextStartedActivity().getStringExtra("account"));
    }

    @Test
    public void newAccountIsWrittenAndListedWithItsDate() throws Exception {
        AccountsActivity a = start(null);
        // A closed dialog means the input was accepted.
        assertFalse(newAccount(a, "bob", "bob@example.org", "pw1234").isShowing());

        File folder = SDCardHelper.getSDDir(a, "bob");
        Account saved = Account.read(folder);
        assertEquals("bob@example.org", saved.getEmail());
        assertTrue(saved.checkPassword("pw1234"));
        // The account file must not hold the password as plain text, while checkPassword still
        // accepts it.
        assertFalse(Util.readFile(new File(folder, Account.FILE_NAME)).contains("pw1234"));

        ListView lv = a.findViewById(R.id.lvAccounts);
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("bob", shownName(a, 0));
        String date = ((TextView) row.findViewById(R.id.text_view_date)).getText().toString();
        assertEquals(saved.getCreatedDate(), date);
        // The date on the row is the stored created date, in the yyyy/MM/dd HH:mm:ss shape.
        assertTrue(date, date.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // A row recycled from an account with a picture shows no picture for one without
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 PNG in Base64 becomes amy's picture; its width of 8 identifies it later.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        new Account("amy", "amy@example.org", "pw", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT),
                SDCardHelper.getSDDir(a, "amy").getAbsolutePath()).write();
        a = start(null);
        lv = a.findViewById(R.id.lvAccounts);
        // The order of the two accounts isn't assumed, so amy's row is looked up by name.
        int amy = shownName(a, 0).equals("amy") ? 0 : 1;
        View recycled = lv.getAdapter().getView(amy, null, lv);
        ImageView picture = recycled.findViewById(R.id.imgUser);
        assertEquals(8, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        // Passing amy's row as convertView makes the adapter reuse it for the other account; the
        // picture must then be gone, as either no drawable or one without a bitmap.
        lv.getAdapter().getView(1 - amy, recycled, lv);
        assertTrue(picture.getDrawable() == null || ((BitmapDrawable) picture.getDrawable()).getBitmap() == null);
    }

    @Test
    public void newAccountRefusesEmptyFieldsAndTakenNamesOnTheField() throws Exception {
        TestHost.account("amy", "secret");
        AccountsActivity a = start(null);
        String empty = a.getString(R.string.err_empty_field);
        // Each case holds a username, e-mail and password with exactly one of them wrong, then the
        // field that should carry the error and the error text; "../cy" is refused as a username.
        Object[][] cases = {
                {"", "c@x.org", "pw", R.id.etUsername, empty},
                {"amy", "c@x.org", "pw", R.id.etUsername, a.getString(R.string.accounts_err_username_exists)},
                {"../cy", "c@x.org", "pw", R.id.etUsername, a.getString(R.string.accounts_err_username)},
                {"cy", "", "pw", R.id.etEmail, empty},
                {"cy", "c@x.org", "", R.id.etPassword, empty}};
        for (Object[] c : cases) {
            AlertDialog d = newAccount(a, (String) c[0], (String) c[1], (String) c[2]);
            // A refused entry keeps the dialog open and puts the error on the field.
            assertTrue(d.isShowing());
            assertEquals(c[4], ((EditText) d.findViewById((Integer) c[3])).getError().toString());
            // Closed by hand, so the next case's newAccount opens a fresh dialog.
            d.dismiss();
        }
        // No folder for cy, amy's password unchanged and a single listed account together show
        // that no case wrote anything.
        assertFalse(SDCardHelper.getSDDir(a, "cy").exists());
        assertTrue(Account.read(SDCardHelper.getSDDir(a, "amy")).checkPassword("secret"));
        assertEquals(1, ((ListView) a.findViewById(R.id.lvAccounts)).getCount());
    }

    @Test
    public void deleteDialogDeletesOnTheRightPasswordAndCancelsRows() throws Exception {
        TestHost.account("amy", "secret");
        Account bob = TestHost.account("bob", "pw2");
        Account cy = TestHost.account("cy", "pw3");
        AccountsActivity a = start(null);
        // In edit mode taps select rows instead of signing in; the test expects bob and cy at rows
        // 1 and 2.
        a.findViewById(R.id.btnEditAccounts).performClick();
        tap(a, 1);
        tap(a, 2);
        a.findViewById(R.id.btnDeleteAccounts).performClick();
        TestHost.idle();

        AlertDialog del = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The online delete button is expected to be hidden, so only the password rows delete.
        assertEquals(View.GONE, del.findViewById(R.id.btnOnlineDelete).getVisibility());
        RecyclerView rv = del.findViewById(R.id.rvDeleteAccounts);
        assertEquals(2, rv.getAdapter().getItemCount());

        // row lays the RecyclerView out first, since view holders exist only for laid-out
        // positions.
        EditText password = row(rv, 0).findViewById(R.id.userPassword);
        password.setText("secret"); // amy's, not bob's
        assertTrue(new File(bob.getPath()).isDirectory());
        // Typing bob's password deletes him at once, without a button. His folder goes, his row
        // leaves the dialog, the screen list drops from 3 to 2, and the dialog stays open for cy.
        password.setText("pw2");
        TestHost.idle();
        assertFalse(new File(bob.getPath()).exists());
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals(2, ((ListView) a.findViewById(R.id.lvAccounts)).getCount());
        assertTrue(del.isShowing());

        // Deleted, bob leaves both selections: a new bob is not ticked, and Delete offers cy alone.
        del.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        newAccount(a, "bob", "bob@example.com", "pw4");
        ListView lv = a.findViewById(R.id.lvAccounts);
        // The new bob at row 1 is not ticked.
        assertFalse(((CheckBox) lv.getAdapter().getView(1, null, lv).findViewById(R.id.checkbox_selected)).isChecked());
        a.findViewById(R.id.btnDeleteAccounts).performClick();
        TestHost.idle();
        del = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        rv = del.findViewById(R.id.rvDeleteAccounts);
        assertEquals(1, rv.getAdapter().getItemCount());

        // Cancelling the last remaining row closes the dialog, and cy's account file stays.
        row(rv, 0).findViewById(R.id.cancelItemButton1).performClick();
        TestHost.idle();
        assertFalse(del.isShowing());
        assertTrue(new File(cy.getPath(), Account.FILE_NAME).isFile());
        assertEquals("cy", shownName(a, 2));
    }

    private static View row(RecyclerView rv, int position) {
        // A height spec of 0 is UNSPECIFIED, so the list measures to its content before the
        // 600x1000 layout.
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), 0);
        rv.layout(0, 0, 600, 1000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void signOutReturnsToAccountsAndClearsTheTask() throws Exception {
        TestHost.activated();
        TestHost.account("amy", "secret");
        // ProjectsActivity is started directly with the extras that a sign-in passes.
        Intent in = new Intent(app, ProjectsActivity.class)
                .putExtra("account", "amy").putExtra("accountslist", "amy@example.com");
        ProjectsActivity p = Robolectric.buildActivity(ProjectsActivity.class, in).setup().get();
        p.findViewById(R.id.btnSignOut).performClick();
        TestHost.idle();
        // Accepting the confirmation dialog signs the user out.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();

        Intent back = shadowOf(p).getNextStartedActivity();
        assertEquals(AccountsActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("sign_out", false));
        // Sign-out starts the accounts screen with sign_out set and finishes the projects screen.
        assertTrue(p.isFinishing());
        AccountsActivity a = start(back);
        assertEquals("amy", shownName(a, 0));
        // After sign-out the password is asked again, not skipped.
        tap(a, 0);
        assertEquals(a.getString(R.string.accounts_enter_password), answer("secret"));
    }

    @Test
    public void settingsFromAccountsShowLicencesAndAbout() throws Exception {
        AccountsActivity a = start(null);
        a.findViewById(R.id.btnSettings).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        // comingfrom decides which buttons SettingsActivity shows: coming from accounts, licences
        // and about are shown but archiving is hidden.
        assertEquals("accounts", next.getStringExtra("comingfrom"));
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, s.findViewById(R.id.btnThirdparty).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.btnAbout).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.archiveProjects).getVisibility());
    }
}
