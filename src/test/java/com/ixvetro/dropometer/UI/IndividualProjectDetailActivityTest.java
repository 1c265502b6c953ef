/*
 * Robolectric tests cover IndividualProjectDetailActivity's trial list and the SettingsActivity it
 * opens. Helpers write TIFF images and trial entries into the project's folder and trial file, and
 * open() returns the activity's controller so tests can pause and resume it. mail() unpacks the
 * chooser intent the mail actions start and reads the attached CSV through the FileProvider.
 * network() fakes the active connection and the Wi-Fi address that the mirroring action checks
 * before it serves a client on a socket. The last test runs the database check, which turns TIFFs
 * without a trial entry into new trials with thumbnails.
 */
package com.ixvetro.dropometer.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvetro.dropometer.TestHost;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class IndividualProjectDetailActivityTest {

    /**
     * The application context that TestHost.phone() returns, used for intents and system services.
     */
    private Context app;
    private Project project;
    /**
     * The project folder; images written here are what the list and the database check find.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        app = TestHost.phone();
        TestHost.activated();
        project = TestHost.project(TestHost.account("ana", "secret"), "P", new Date());
        dir = new File(project.getProjectPath());
        // isDialogShowing is static, so it is reset before each test to keep a dialog state left
        // by an earlier test from carrying over.
        IndividualProjectDetailActivity.isDialogShowing = false;
    }

    // A TIFF image in the project folder, as the camera leaves it
    private File tiff(String name) throws Exception {
        // A 300 pixel wide image with one filled rectangle; recovery scales it down to the 200
        // pixel thumbnail the last test checks.
        BufferedImage image = new BufferedImage(300, 120, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(100, 40, 100, 60);
        File file = new File(dir, name);
        // ImageIO.write returns false when no TIFF writer is available, so the test fails here
        // rather than later on a missing file.
        assertTrue(ImageIO.write(image, "tiff", file));
        return file;
    }

    // A measured (or, with negative angles, unmeasured) trial saved in the project's trial file
    private void trial(int number, double left, double right) throws Exception {
        // The seconds digit is the trial number, so dates stay distinct and sort with the numbers
        // as long as the number is below 10. The 72.8 argument reappears as 72.80 in the CSV rows.
        IndividualProjectDetail t = new IndividualProjectDetail(number, "2024/01/15 10:00:0" + number,
                tiff("P_" + number + "_a.tiff").getAbsolutePath(), 72.8, 0, 0);
        // Angles of -1 mark a trial as unmeasured: the list shows dashes and the CSV leaves those
        // fields empty.
        t.setAngleL(left);
        t.setAngleR(right);
        TrialJSON.updateTrial(new File(project.getTrialFilePath()), t);
    }

    private ActivityController<IndividualProjectDetailActivity> open() {
        Intent intent = new Intent(app, IndividualProjectDetailActivity.class).putExtra("project", project)
                .putExtra("account", "ana").putExtra("accountslist", "ana@example.com");
        // Returns the controller rather than the activity, so a test can drive pause and resume.
        return Robolectric.buildActivity(IndividualProjectDetailActivity.class, intent).setup();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // The mail the chooser offers: subject, body and the attached CSV read through the FileProvider
    private String[] mail(Activity activity) throws Exception {
        // getNextStartedActivity consumes the intent, so each call sees the next activity started.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri csv = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.ixvetro.dropometer.tilted.fileprovider", csv.getAuthority());
        // The CSV is read through the content resolver at the FileProvider URI and its lines are
        // joined with "\n", so tests can split rows whatever the file's own line endings. The
        // result holds subject, body and CSV in that order.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                app.getContentResolver().openInputStream(csv), StandardCharsets.UTF_8))) {
            return new String[]{send.getStringExtra(Intent.EXTRA_SUBJECT), send.getStringExtra(Intent.EXTRA_TEXT),
                    r.lines().collect(Collectors.joining("\n"))};
        }
    }

    @Test
    public void listsTrialsOpensTheImageAndTheSettings() throws Exception {
        ActivityController<IndividualProjectDetailActivity> controller = open();
        IndividualProjectDetailActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.lvTrials);
        // Opened before any trial exists, the list is empty and the no-trials text shows.
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoTrials).getVisibility());

        // Trials measured while the image screen was in front show on return, by trial number
        trial(2, 80, 82.5);
        trial(1, -1, -1);
        // Pausing and resuming reloads the list from the trial file, which picks up the trials
        // written after the screen opened.
        controller.pause().resume();
        // populateItems makes Robolectric lay out the ListView's rows, so getChildAt returns
        // views.
        shadowOf(list).populateItems();
        assertEquals(2, list.getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.tvNoTrials).getVisibility());
        // Trial 1 was written second yet comes first, and its -1 angles show as dashes.
        assertEquals("Trial 1", text(list.getChildAt(0), R.id.tvTrialNumber));
        assertEquals("Left — · Right —", text(list.getChildAt(0), R.id.tvTrialAngles));
        assertEquals("Left 80.0° · Right 82.5°", text(list.getChildAt(1), R.id.tvTrialAngles));
        // The measured trial's row gets a thumbnail drawable from its image.
        assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.ivTrialThumbnail)).getDrawable());

        // Position 1 is trial 2. Clicking it opens the image screen with its path under
        // "/DropAngle/", plus the serialized trial and project and the account extras passed on
        // from this screen's intent.
        shadowOf(list).performItemClick(1);
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageManipulationActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(new File(dir, "P_2_a.tiff").getAbsolutePath(), image.getStringExtra("/DropAngle/"));
        assertEquals(2, ((IndividualProjectDetail) image.getSerializableExtra("trial")).getmTrialNumber());
        assertEquals("P", ((Project) image.getSerializableExtra("project")).getProjectName());
        assertEquals("ana", image.getStringExtra("account"));
        assertEquals("ana@example.com", image.getStringExtra("accountslist"));

        // The settings item opens SettingsActivity marked as coming from the project detail, where
        // the database, template and surface-quality buttons are visible.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("projectDetail", settings.getStringExtra("comingfrom"));
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        for (int id : new int[]{R.id.btnCheckDatabase, R.id.btnTemplateManager, R.id.btnSurfaceQuality}) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
    }

    @Test
    public void mailsAllTrialsWithTheirCsv() throws Exception {
        trial(2, -1, -1);
        trial(1, 80, 82);
        IndividualProjectDetailActivity activity = open().get();
        // Mail all takes every trial, checked or not, in trial-number order.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_mail_all));
        String[] mail = mail(activity);
        assertTrue(mail[0].startsWith("Drop measurements "));
        // Each trial gets one body line, with angles to two decimals and the mean of left and
        // right, here (80 + 82) / 2 = 81.00; unmeasured trials show dashes.
        assertTrue(mail[1].startsWith("Project: P\nTrial 1 (2024/01/15 10:00:01): left 80.00, right 82.00, mean 81.00\n"
                + "Trial 2 (2024/01/15 10:00:02): left -, right -, mean -\n"));
        assertTrue(mail[1].contains("The measurements are also attached as a CSV file."));
        String[] rows = mail[2].split("\n");
        // The CSV holds a header plus one row per trial.
        assertEquals(3, rows.length);
        assertTrue(rows[0].startsWith("Trial,Date,Left angle,Right angle,Mean angle"));
        // Values not measured stay empty
        assertEquals("1,\"2024/01/15 10:00:01\",80.00,82.00,81.00,,,72.80,,\""
                + new File(dir, "P_1_a.tiff").getAbsolutePath() + "\"", rows[1]);
        // Trial 2's angle and mean fields are empty, while the 72.80 value is still written.
        assertTrue(rows[2].startsWith("2,\"2024/01/15 10:00:02\",,,,,,72.80,,"));
    }

    @Test
    public void mailsTheCheckedTrialsAndRefusesNone() throws Exception {
        trial(1, 80, 82);
        trial(2, 60, 61);
        IndividualProjectDetailActivity activity = open().get();
        ListView list = activity.findViewById(R.id.lvTrials);
        shadowOf(list).populateItems();

        // With nothing checked, the action starts no activity. It shows an alert with the
        // none-selected message instead and raises isDialogShowing until Cancel closes it.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_mail_selected));
        TestHost.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(IndividualProjectDetailActivity.isDialogShowing);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.detail_none_selected), text(popup.getWindow().getDecorView(), R.id.tvMessage));
        // Cancel both dismisses the popup and clears the static flag.
        popup.findViewById(R.id.btnCancel).performClick();
        assertFalse(popup.isShowing());
        assertFalse(IndividualProjectDetailActivity.isDialogShowing);

        ((CheckBox) list.getChildAt(1).findViewById(R.id.cbTrialSelected)).performClick();
        // Only trial 2's box is checked, so the body names that trial alone with mean (60 + 61) /
        // 2 = 60.50, and the CSV has the header and one row.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_mail_selected));
        String[] mail = mail(activity);
        assertTrue(mail[1].contains("Trial 2 (2024/01/15 10:00:02): left 60.00, right 61.00, mean 60.50"));
        assertFalse(mail[1].contains("Trial 1"));
        String[] rows = mail[2].split("\n");
        assertEquals(2, rows.length);
        assertTrue(rows[1].startsWith("2,\"2024/01/15 10:00:02\",60.00,61.00,60.50,"));
    }

    private void network(int transport, InetAddress wifiAddress) {
        // Marks the active network with the given transport type through the shadows.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        // A WifiInfo is installed even when wifiAddress is null, so the cellular case has Wi-Fi
        // info but no address set.
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (wifiAddress != null) {
            shadowOf(info).setInetAddress(wifiAddress);
        }
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    @Test
    public void mirrorServesAClientAndSaysDisconnectOnStop() throws Exception {
        // Wi-Fi transport with the loopback address as the phone's Wi-Fi address, so the mirror
        // server binds locally and the test can connect to it.
        network(NetworkCapabilities.TRANSPORT_WIFI, InetAddress.getLoopbackAddress());
        IndividualProjectDetailActivity activity = open().get();
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.action_mirror);
        assertEquals("Start mirroring", item.getTitle().toString());
        // Selecting the item starts the mirror and flips its title to the stop label.
        activity.onOptionsItemSelected(item);
        assertEquals("Stop mirroring", item.getTitle().toString());

        // TestHost.mirrorClient connects to the running server; the five-second read timeout keeps
        // a missing reply from hanging the test.
        Socket client = TestHost.mirrorClient();
        try (Socket c = client) {
            c.setSoTimeout(5000);
            // Only the Wi-Fi address listens: the same port on another of the machine's addresses refuses
            try (Socket other = new Socket(InetAddress.getByName("127.0.0.2"), 8080)) {
                // A successful connection means the server listens beyond the Wi-Fi address; only
                // ConnectException counts as a pass.
                throw new AssertionError("The mirror listens beyond the Wi-Fi address");
            } catch (java.net.ConnectException expected) {
            }
            // A connected client makes the server ask for the screen capture; a refusal reaches Mirroring.onResult
            TestHost.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
            // The capture request is answered with RESULT_CANCELED, and the refusal must then be
            // logged under the "Mirror" tag.
            Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
            assertTrue(ShadowLog.getLogsForTag("Mirror").stream().anyMatch(l -> l.msg.equals("Error creating mirror")));

            // Selecting the item again stops the mirror and restores the start label, and the
            // still-open client then reads a "#Disconnect#" line.
            activity.onOptionsItemSelected(item);
            assertEquals("Start mirroring", item.getTitle().toString());
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            assertEquals("#Disconnect#", in.readLine());
        }
        // On Wi-Fi no cellular warning toast is shown.
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.warn_cellular_network)));
    }

    @Test
    public void mirrorWarnsOnCellularAndNeedsAWifiAddress() throws Exception {
        // Cellular transport with no Wi-Fi address.
        network(NetworkCapabilities.TRANSPORT_CELLULAR, null);
        IndividualProjectDetailActivity activity = open().get();
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.action_mirror);
        activity.onOptionsItemSelected(item);
        TestHost.idle();
        // Both toasts appear, the cellular warning and the error for a missing phone IP, and the
        // mirror does not start.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.warn_cellular_network)));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.err_phone_ip_unavailable)));
        // Not started: the item still offers to start
        assertEquals("Start mirroring", item.getTitle().toString());
    }

    private Dialog checkDatabase(SettingsActivity settings) throws Exception {
        settings.findViewById(R.id.btnCheckDatabase).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The scan runs asynchronously, and the cancel button becoming visible marks it as
        // finished, so the returned dialog shows the final counts.
        TestHost.waitFor(() -> dialog.findViewById(R.id.btnCancelRecover).getVisibility() == View.VISIBLE);
        return dialog;
    }

    @Test
    public void checkDatabaseRecoversImagesWithoutATrial() throws Exception {
        trial(1, 80, 82);
        Intent intent = new Intent(app, SettingsActivity.class).putExtra("comingfrom", "projectDetail")
                .putExtra("project", project);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        Dialog dialog = checkDatabase(settings);
        // With trial 1's image already in the trial file nothing is missing, and the Recover
        // button stays hidden.
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.txtDescription).startsWith("The database is already complete"));
        assertEquals(View.GONE, dialog.findViewById(R.id.btnRecover).getVisibility());
        // Cancel closes this dialog, so the next check opens a fresh one.
        dialog.findViewById(R.id.btnCancelRecover).performClick();

        // Two lost trials, and an image whose name carries no trial number
        tiff("P_2_a.tiff");
        tiff("P_3_b.tiff");
        tiff("notes.tiff");
        // All three TIFFs count as images without a trial, but only the two whose names carry a
        // number can be recovered.
        Dialog recovery = checkDatabase(settings);
        View root = recovery.getWindow().getDecorView();
        assertEquals("Images without a trial: 3", text(root, R.id.txtTrialsFound));
        recovery.findViewById(R.id.btnRecover).performClick();
        // Recovery runs in the background, so the test waits for the label to change before
        // reading the final count; the cancel button then reads Accept.
        TestHost.waitFor(() -> text(root, R.id.txtTrialsFound).startsWith("Images recovered"));
        assertEquals("Images recovered: 2", text(root, R.id.txtTrialsFound));
        assertEquals("Accept", text(root, R.id.btnCancelRecover));

        List<IndividualProjectDetail> trials = new ArrayList<>(TrialJSON.getTrialArray(new File(project.getTrialFilePath())));
        // The recovered trials join the existing one, giving three, and trial 1's angles are
        // untouched.
        assertEquals(3, trials.size());
        assertEquals(80, trials.get(0).getAngleL(), 0);
        for (int n = 2; n <= 3; n++) {
            IndividualProjectDetail t = trials.get(n - 1);
            assertEquals(n, t.getmTrialNumber());
            // Trial numbers come from the file names P_2_a and P_3_b, and each trial keeps its own
            // image path.
            assertEquals(new File(dir, "P_" + n + (n == 2 ? "_a" : "_b") + ".tiff").getAbsolutePath(), t.getmImagePath());
            // A thumbnail was made next to the image, scaled down to 200 pixels wide
            File thumb = new File(t.getmImageThumbnail());
            assertEquals(dir, thumb.getParentFile());
            // The 300 pixel wide source is scaled down to a 200 pixel wide thumbnail.
            assertEquals(200, BitmapFactory.decodeFile(thumb.getPath()).getWidth());
        }
    }
}
