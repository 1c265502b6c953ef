/*
 * Drives the settings screen under Robolectric. It covers switches kept in the app's shared
 * preferences, the cloud-service picker, licences, issue reporting, the update check, AI
 * activation, and the backup service with its upload and cancel paths. Helpers open the screen as
 * if reached from the accounts screen, read the same preferences file, and fetch the latest alert
 * dialog or the notification under a fixed id. Another helper registers an installed activity that
 * accepts shared zips. Each test passes a started intent or service intent taken from one
 * component's shadow to the next, and replays notification actions by sending their saved intents
 * back to the service.
 */
package com.ixvetro.dropometer.UI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Environment;
import android.widget.*;

import com.ixvetro.dropometer.TestHost;
import com.ixvetro.dropometer.Util.BackupService;
import com.ixvetro.dropometer.Util.Util;
import com.ixvetro.dropometer.config.Config;
import com.ixvetro.dropometer.tilted.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestHost.phone();
        TestHost.activated();
    }

    private SettingsActivity open() {
        Intent i = new Intent(app, SettingsActivity.class).putExtra("comingfrom", "accounts");
        return Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
    }

    /**
     * Opens the preferences file the screen writes, so tests can set state before opening the
     * screen and check what it stored afterwards.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("drop app preferences", Context.MODE_PRIVATE);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** An installed app that takes a shared zip. */
    private void cloudApp() throws Exception {
        // The default category is needed for the filter to match implicit intents such as a share,
        // and the MIME type restricts it to zips.
        ComponentName cloud = new ComponentName("org.example.cloud", "org.example.cloud.Upload");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cloud);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/zip");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cloud, filter);
    }

    /**
     * Returns null once that notification is cancelled, which the backup tests rely on.
     */
    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(6598);
    }

    @Test
    public void switchesKeepStateAndHelpGatesHelpMessages() {
        SettingsActivity s = open();
        // One click each flips both switches from their starting state: help messages off and SD
        // card on.
        s.findViewById(R.id.cbHelpMessage).performClick();
        s.findViewById(R.id.cbUserSdCard).performClick();
        // With help off, a message flagged as help is not shown as a toast.
        Util.displayShortSystemStatusMessage(s, "a help hint", true);
        TestHost.idle();
        assertFalse(ShadowToast.showedToast("a help hint"));

        // A second screen reads both switches back from preferences.
        s = open();
        assertFalse(((Switch) s.findViewById(R.id.cbHelpMessage)).isChecked());
        assertTrue(((Switch) s.findViewById(R.id.cbUserSdCard)).isChecked());
        s.findViewById(R.id.cbHelpMessage).performClick();
        Util.displayShortSystemStatusMessage(s, "another hint", true);
        TestHost.idle();
        assertEquals("another hint", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sdOnWithoutCardSaysSoAndClearsCloudStatus() {
        // Cloud upload starts on; the check below reads with a default of true, so it passes only
        // if false was actually stored.
        prefs().edit().putBoolean(Config.CLOUD_STATUS_KEY, true).commit();
        open().findViewById(R.id.cbUserSdCard).performClick();
        TestHost.idle();
        assertEquals("There is not SD card in the phone", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean(Config.CLOUD_STATUS_KEY, true));
    }

    @Test
    public void cloudServiceListsSendAppsAndKeepsChoice() throws Exception {
        cloudApp();
        SettingsActivity s = open();
        s.findViewById(R.id.btnCloudService).performClick();
        // The picker lists one entry, the only app whose filter takes a shared zip.
        assertEquals(1, shadowOf(dialog()).getItems().length);
        shadowOf(dialog()).clickOnItem(0);
        // The choice is stored as that app's package name, read back through a new screen, and
        // cloud upload is switched on.
        assertEquals("org.example.cloud", Config.getCloudService(open()));
        assertTrue(prefs().getBoolean(Config.CLOUD_STATUS_KEY, false));
    }

    @Test
    public void thirdPartyLicencesAndReportAnIssue() {
        SettingsActivity s = open();
        s.findViewById(R.id.btnThirdparty).performClick();
        assertEquals(s.getString(R.string.license_3rd_parties), shadowOf(dialog()).getMessage().toString());

        // The issue report goes through a chooser that wraps a mailto SENDTO intent, which only
        // mail apps handle.
        s.findViewById(R.id.btnReportAnIssue).performClick();
        Intent chooser = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void checkForUpdatesAgainstALocalServer() throws Exception {
        // Kept in an array so the server's handler reads whatever version the test sets between
        // checks.
        String[] latest = {"1.6.0"};
        // Port 0 lets the system pick a free port, which is read back to build the update URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update.xml", ex -> {
            byte[] body = ("<update><latestVersion>" + latest[0] + "</latestVersion>"
                    + "<url>http://127.0.0.1/app.apk</url></update>").getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The property points the app's update check at this server; finally clears it so later
        // tests don't see it.
        System.setProperty("dropometer.update.xml", "http://127.0.0.1:" + server.getAddress().getPort() + "/update.xml");
        try {
            SettingsActivity s = open();
            s.findViewById(R.id.btnAbout).performClick();
            AlertDialog about = dialog();
            // The About dialog's positive button starts the check, which answers later, so the
            // test waits until another dialog replaces About.
            about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestHost.waitFor(() -> dialog() != about);
            assertEquals("Update available", shadowOf(dialog()).getTitle().toString());
            assertEquals("Version 1.6.0 is available.", shadowOf(dialog()).getMessage().toString());

            latest[0] = "1.5.1.1";
            s.findViewById(R.id.btnAbout).performClick();
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestHost.waitFor(() -> ShadowToast.showedToast("The app is up to date (version 1.5.1.1)"));

            // With the server stopped, the request fails and a toast is expected to say so.
            server.stop(0);
            s.findViewById(R.id.btnAbout).performClick();
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestHost.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Could not check for updates"));
        } finally {
            server.stop(0);
            System.clearProperty("dropometer.update.xml");
        }
    }

    @Test
    public void aiKeyIsRefusedAndToggleNeedsAValidAiDate() throws Exception {
        SettingsActivity s = open();
        // The ML toggle starts disabled while no AI activation is valid.
        assertFalse(s.findViewById(R.id.cbToggleML).isEnabled());
        s.findViewById(R.id.btnEnableAI).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("SOME-KEY");
        // Submitting a key the app refuses brings up the error popup and leaves the toggle
        // disabled.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String refused = s.getString(R.string.error_activating_ai);
        TestHost.waitFor(() -> {
            TextView msg = ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage);
            return msg != null && refused.contentEquals(msg.getText());
        });
        assertFalse(s.findViewById(R.id.cbToggleML).isEnabled());

        // After TestHost activates AI, a new screen enables the toggle and shows it on, and each
        // click flips the state that Util.isAIActive reads.
        TestHost.aiActive();
        Switch toggle = open().findViewById(R.id.cbToggleML);
        assertTrue(toggle.isEnabled() && toggle.isChecked());
        toggle.performClick();
        assertFalse(Util.isAIActive(s));
        toggle.performClick();
        assertTrue(Util.isAIActive(s));
    }

    @Test
    public void backupZipsIntoDownloadsAndUploadHandsItToTheCloudApp() throws Exception {
        TestHost.account("ana", "pw");
        SettingsActivity s = open();
        // Starting a backup closes settings and hands the work to BackupService, whose start
        // intent is taken from the shadow.
        s.findViewById(R.id.btnBackup).performClick();
        assertTrue(s.isFinishing());
        ServiceController<BackupService> service = Robolectric.buildService(BackupService.class,
                shadowOf(s).getNextStartedService()).create().startCommand(0, 1);
        // The service works off the main thread, so the test polls the notification text until it
        // reports completion.
        TestHost.waitFor(() -> String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT))
                .startsWith("Back up complete at "));
        // Everything after the 20-character prefix "Back up complete at " is the zip's path.
        File zip = new File(notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().substring(20));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), zip.getParentFile());
        try (ZipFile z = new ZipFile(zip)) {
            // Entry names start with the name of the app's external files folder, so the account
            // file is found under it at DropAngle/ana.
            assertNotNull(z.getEntry(app.getExternalFilesDir(null).getName() + "/DropAngle/ana/account.json"));
        }

        // Replays the notification's first action by sending its saved intent to the service; this
        // clears the notification and opens the accounts screen to upload the zip.
        service.withIntent(shadowOf(notification().actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertNull(notification());
        Intent accounts = shadowOf(app).getNextStartedActivity();
        assertEquals(AccountsActivity.class.getName(), accounts.getComponent().getClassName());
        assertTrue(accounts.getBooleanExtra("show_upload", false));
        assertEquals(zip.getPath(), accounts.getStringExtra("file_name"));

        // As on a phone, Downloads sits in the shared storage that the FileProvider serves.
        ShadowEnvironment.setExternalStorageDirectory(zip.getParentFile().getParentFile().toPath());
        cloudApp();
        // No cloud app chosen yet: the accounts screen asks for one, then shares the zip with it.
        AccountsActivity screen = Robolectric.buildActivity(AccountsActivity.class, accounts).setup().get();
        // Choosing the only app in the picker shares the zip with it.
        shadowOf(dialog()).clickOnItem(0);
        TestHost.idle();
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("org.example.cloud", send.getPackage());
        // The zip goes out as a stream extra on an intent aimed at the chosen package.
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void backupCancelledWhileZippingLeavesNoZipAndNoFinalNotification() throws Exception {
        // A pipe among the files holds the zip thread in its copy until the test writes to it.
        File pipe = new File(app.getExternalFilesDir(null), "pipe");
        // mkfifo must exist on the host, and the assertion stops the test at once if the pipe
        // can't be made.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        CountDownLatch copying = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        new Thread(() -> {
            // Opening a pipe for writing blocks until a reader opens it, so copying counts down
            // only once the zip thread has started reading the pipe.
            try (FileOutputStream writer = new FileOutputStream(pipe)) {
                copying.countDown();
                // Holds the zip thread in its read until the cancel has been sent.
                cancelled.await();
                // These bytes and the close after them let the blocked read return, so the zip
                // thread runs on after the cancel.
                writer.write(new byte[4096]);
            } catch (Exception ignored) {
            }
        }).start();
        SettingsActivity s = open();
        s.findViewById(R.id.btnBackup).performClick();
        ServiceController<BackupService> service = Robolectric.buildService(BackupService.class,
                shadowOf(s).getNextStartedService()).create().startCommand(0, 1);
        // The ten-second bound fails the test if the backup never reaches the pipe.
        assertTrue(copying.await(10, TimeUnit.SECONDS));

        // The cancel action is replayed while the copy is still blocked on the pipe.
        service.withIntent(shadowOf(notification().actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        cancelled.countDown();
        assertNull(notification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Polls because the zip thread ends only after the writer releases it; Downloads must then
        // hold no partial zip.
        TestHost.waitFor(() -> downloads.list().length == 0);
        // Checked again after the thread has finished, so a late completion notice would fail the
        // test.
        assertNull(notification());
    }
}
