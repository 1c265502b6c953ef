/*
 * Turns the three outcomes that Updater posts on the main thread into user feedback. A newer
 * version opens a dialog offering its download link, up to date gives an optional notice, and a
 * failure gives a notice that is also logged.
 */
package com.ixvetro.dropometer.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.service.IxvetroLogger;

/**
 * Tells the user the result of an Updater check (called on the UI thread).
 */
public class UpdaterListener {
    private static final String TAG = "UpdaterListener";

    private final Activity activity;
    private final boolean showUpToDate;

    /**
     * @param activity where the messages are shown
     * @param showUpToDate also say so when the app is up to date
     */
    public UpdaterListener(Activity activity, boolean showUpToDate) {
        this.activity = activity;
        this.showUpToDate = showUpToDate;
    }

    /** Offers to open the download address of the newer version. */
    public void onUpdateAvailable(String latestVersion, String url) {
        // The check can finish after the user has left the screen; the result is then dropped
        // rather than shown over a closing activity.
        if (activity.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Update available")
                .setMessage("Version " + latestVersion + " is available.")
                .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> dialog.dismiss());
        // Without an address only Cancel is offered.
        if (url != null && !url.isEmpty()) {
            builder.setPositiveButton("Download", (dialog, which) -> {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    IxvetroLogger.writeLine(TAG, "No app opens " + url);
                    Util.displaySystemStatusMessage(activity, "No app can open " + url);
                }
            });
        }
        builder.show();
    }

    public void onUpToDate(String installedVersion) {
        // When false, an up-to-date result shows nothing at all.
        if (showUpToDate) {
            Util.displaySystemStatusMessage(activity, "The app is up to date (version " + installedVersion + ")");
        }
    }

    public void onFailed(String reason) {
        IxvetroLogger.writeLine(TAG, "Update check failed: " + reason);
        // Failures are always shown, whatever showUpToDate says.
        Util.displaySystemStatusMessage(activity, "Could not check for updates: " + reason);
    }
}
