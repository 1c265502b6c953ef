/*
 * Reads and writes a few app settings in the preferences file named by PrefManager.PREF_NAME and
 * shows the dialog for choosing the cloud upload app. displayServiceSelection asks the package
 * manager for the apps that accept an ACTION_SEND of a zip, keeps one entry per package except
 * this app, and sorts them by label. It then stores the chosen package together with the cloud
 * status flag.
 */
package com.ixvetro.dropometer.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.ixvetro.dropometer.Util.PrefManager;
import com.ixvetro.dropometer.Util.Util;
import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * App settings kept in the "drop app preferences" file: help messages, trial activation and the
 * cloud service that backups are uploaded through.
 */
public class Config {
    private static final String TAG = "CONFIG_CLASS";
    /**
     * These strings are the stored key names; renaming one loses the value already saved on
     * devices.
     */
    public static final String TRIAL_KEY = "trial status key";
    public static final String CLOUD_SERVICE_KEY = "cloud service key";
    public static final String CLOUD_STATUS_KEY = "cloud status key";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PrefManager.PREF_NAME, Context.MODE_PRIVATE);
    }

    /** True when the help messages switch is on. */
    public static boolean isHelpActivated(Activity activity) {
        // Goes through PrefManager rather than preferences(), so the help switch is read under
        // whatever key PrefManager uses.
        return new PrefManager(activity).getHelpMessage();
    }

    /** Records whether the activation is a trial one. */
    public static void setTrial(Activity activity, boolean trial) {
        // apply saves in the background, but the new value is seen at once by isTrial in this
        // process.
        preferences(activity).edit().putBoolean(TRIAL_KEY, trial).apply();
    }

    public static boolean isTrial(Activity activity) {
        // False when the flag was never set.
        return preferences(activity).getBoolean(TRIAL_KEY, false);
    }

    /** The package of the chosen cloud service, or null when none was chosen. */
    public static String getCloudService(Context context) {
        return preferences(context).getString(CLOUD_SERVICE_KEY, null);
    }

    /**
     * Lets the user pick, among the installed apps that take a shared file, the one backups are
     * uploaded through. The choice is stored and "cloud status key" is set.
     */
    public static void displayServiceSelection(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        // Only the MIME type matters for matching; this query intent carries no file.
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/zip");
        // One entry per app, labelled with its name.
        Map<String, String> apps = new LinkedHashMap<>();
        // An app can expose several share activities, so the first one per package gives the label
        // and the rest are skipped; LinkedHashMap keeps the query order until sorting.
        for (ResolveInfo info : pm.queryIntentActivities(send, 0)) {
            String pkg = info.activityInfo.packageName;
            // This app is left out so it cannot be picked as its own upload target.
            if (!apps.containsKey(pkg) && !pkg.equals(activity.getPackageName())) {
                apps.put(pkg, String.valueOf(info.activityInfo.applicationInfo.loadLabel(pm)));
            }
        }
        // Nothing is stored when no app qualifies, so any earlier choice stays.
        if (apps.isEmpty()) {
            Util.displaySystemStatusMessage(activity, "No app to upload files with was found");
            return;
        }
        final List<String> packages = new ArrayList<>(apps.keySet());
        // Sorted by visible label, ignoring case; labels is built in the same order, so the
        // dialog's index which maps back to the right package.
        Collections.sort(packages, (a, b) -> apps.get(a).compareToIgnoreCase(apps.get(b)));
        String[] labels = new String[packages.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = apps.get(packages.get(i));

        new AlertDialog.Builder(activity)
                .setTitle("Choose the cloud service")
                .setItems(labels, (dialog, which) -> {
                    // Package and status flag go in one edit, so both are saved together.
                    preferences(activity).edit()
                            .putString(CLOUD_SERVICE_KEY, packages.get(which))
                            .putBoolean(CLOUD_STATUS_KEY, true)
                            .apply();
                    IxvetroLogger.writeLine(TAG, "Cloud service: " + packages.get(which));
                    Util.displaySystemStatusMessage(activity, labels[which] + " selected");
                })
                .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }
}
