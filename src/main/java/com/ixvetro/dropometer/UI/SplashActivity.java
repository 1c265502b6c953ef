/*
 * Entry screen that moves to AccountsActivity once every permission is held. It checks permissions
 * on creation and otherwise waits for the permission result, going on only if all were granted. An
 * empty result exits the process, and any denial leaves the user on this screen with one message
 * per denied permission. It also offers a non-cancelable dialog that closes the activity.
 */
package com.ixvetro.dropometer.UI;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ixvetro.dropometer.Util.AndroidMPermissions;
import com.ixvetro.dropometer.Util.Util;
import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.service.IxvetroLogger;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getCodeCacheDir().setReadOnly();

        // With every permission held, the app goes straight to AccountsActivity. Otherwise
        // checkPermissions has already asked for them, and the result arrives in
        // onRequestPermissionsResult (a second request would be answered as a cancellation).
        if (AndroidMPermissions.checkPermissions(this)) {
            Intent i = new Intent(SplashActivity.this, AccountsActivity.class);
            // Finishing before starting the next screen keeps the splash off the back stack.
            // verifyAI runs first, and its return value is ignored here.
            finish();
            Util.verifyAI(this);
            startActivity(i);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result means the permission request was interrupted, and that case ends the
        // process.
        if (grantResults.length == 0) {
            Util.displayShortSystemStatusMessage(this, "Permissions are required to continue", false);
            System.exit(1);
        }

        boolean allGranted = true;
        for (int i = 0; i < permissions.length; i++) {
            // Each denied permission gets its own message and log line.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                Util.displayShortSystemStatusMessage(this, "Permission for " + permissions[i] + " is required to continue", false);
                IxvetroLogger.writeLine("Splash", "Permission for " + permissions[i] + " is required to continue");
            }
        }
        // When any permission is denied nothing is requested again, so the user stays on this
        // screen.
        if (allGranted) {
            Intent i = new Intent(SplashActivity.this, AccountsActivity.class);
            finish();
            Util.verifyAI(this);
            startActivity(i);
        }
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(@NonNull String permission) {
        // Each call shows the no-permission dialog, then returns the framework's answer unchanged.
        AndroidMPermissions.noPermissionCreateDialog(false, this);
        return super.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Its only button dismisses the dialog and finishes the activity; setCancelable(false) blocks
     * every other way out.
     */
    public void rootedAppClose(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false).
                setMessage(getString(R.string.err_root_msg)).
                setTitle(getString(R.string.err_root_title)).
                setNegativeButton(getString(R.string.dialog_close), (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                });

        builder.create().show();
    }
}
