/*
 * Builds, for Robolectric tests, the state that a phone and earlier use of the app leave behind.
 * phone must run first in each test: it grants the app's permissions, sets a device id and clears
 * FileProvider's static root cache. The other helpers then write activation records to shared
 * preferences, and accounts and projects to files, through the app's own classes. idle,
 * mirrorClient and waitFor keep tests in step with the main looper and with background work.
 */
package com.ixvetro.dropometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.ixvetro.dropometer.Util.AndroidMPermissions;
import com.ixvetro.dropometer.Util.SDCardHelper;
import com.ixvetro.dropometer.config.ActivatorQR;
import com.ixvetro.dropometer.model.Account;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.model.TrialJSON;
import com.ixvetro.libdropometer.util.Util;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the tests: what a phone gives the app, the records a real activation leaves,
 * and accounts/projects made through the app's own classes.
 */
public final class TestHost {

    private TestHost() {
    }

    /** Granted permissions and a device id, as on a phone. */
    public static Application phone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission list is the app's own, so a permission added there is granted here too.
        shadowOf(app).grantPermissions(AndroidMPermissions.permissions.toArray(new String[0]));
        // A fixed ANDROID_ID, so the app reads the same device id in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // androidx FileProvider caches its roots in a static map; each test has new folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        return app;
    }

    /** The record that a successful activation leaves on the accounts screen. */
    public static void activated() {
        // The preference file is named after AccountsActivity, the same name the tests use for
        // expired records. commit writes synchronously, so an activity started next reads the
        // record.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.ixvetro.dropometer.UI.AccountsActivity", Context.MODE_PRIVATE)
                .edit().putString("activated", "2999-01-01").commit();
    }

    /** The record that a successful AI activation leaves, with the AI toggle on. */
    public static void aiActive() {
        // Writes both the AI key record and the AI toggle, under the keys the app itself defines,
        // in one synchronous commit.
        RuntimeEnvironment.getApplication().getSharedPreferences("AI_SP", Context.MODE_PRIVATE).edit()
                .putString(ActivatorQR.AI_KEY, "2999-01-01")
                .putBoolean(com.ixvetro.dropometer.Util.Util.AI_ACTIVE_SP, true).commit();
    }

    /** An account written as the accounts screen writes it. */
    public static Account account(String username, String password) throws Exception {
        File folder = SDCardHelper.getSDDir(RuntimeEnvironment.getApplication(), username);
        // The picture is empty and the e-mail is built from the username, which the sign-in tests
        // check in the extras.
        Account account = new Account(username, username + "@example.com", password, "", folder.getAbsolutePath());
        account.write();
        return account;
    }

    /** A project written as NewProjectActivity writes it, with an empty trial file. */
    public static Project project(Account account, String name, Date created) throws Exception {
        File dir = new File(account.getPath(), name);
        // The mkdirs result is ignored, so a folder that already exists is reused.
        dir.mkdirs();
        File trialFile = new File(dir, name + "TrialArray.txt");
        TrialJSON.newTrialArray(trialFile);
        // The created date goes through the app's PROJECT_DATE_FORMAT, so it is stored in the same
        // form as projects the app makes.
        Project project = new Project(name, dir.getAbsolutePath(), Util.PROJECT_DATE_FORMAT.format(created),
                "", "", false, "");
        // The trial file path is set before writeJSON, so the written project points at the empty
        // trial array.
        project.setTrialFilePath(trialFile.getAbsolutePath());
        project.writeJSON();
        return project;
    }

    /** Runs what is posted to the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A client of the mirror's port on this machine, once its server listens (at most 5 s). */
    public static Socket mirrorClient() throws Exception {
        // The loop sleeps 50 ms between attempts. A refused connection before the deadline is
        // retried, one after it is rethrown, and any other IOException leaves at once.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(50)) {
            try {
                // Connects to port 8080, the mirror's port, on the loopback address.
                return new Socket(InetAddress.getLoopbackAddress(), 8080);
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    /** Idles the main thread until the condition holds (background work ends), at most 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Idles once before the first check, so work already posted to the main thread has run
        // even when the condition holds at once.
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The sleep lets background threads progress, and the idle after it runs what they
            // posted back to the main looper, which Robolectric otherwise holds.
            Thread.sleep(20);
            idle();
        }
    }
}
