/*
 * Keeps the app's runtime permission list, built once per SDK level, and drives the request flow
 * around it. checkPermissions finds the first missing grant and requests the whole list with
 * request code 99. The host activity then passes grant results to checkPermissionResult, or a
 * result from the settings screen to havePermission. Both paths open noPermissionCreateDialog when
 * access is blocked, and that dialog either loops back into checkPermissions or ends the process.
 * The list is static and shared by all callers.
 */
package com.ixvetro.dropometer.Util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AndroidMPermissions {

    /**
     * Filled in the static block below. It is also the array sent with each request, so an entry
     * added here is both checked and requested.
     */
    public static List<String> permissions = null;
    static {
        permissions = new ArrayList<>();
        permissions.addAll(Arrays.asList(
            Manifest.permission.CAMERA,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION
        ));
        // Storage permissions are added only below API 29, and the two Bluetooth runtime
        // permissions only from API 31. The list therefore holds 8 entries on API 28 and below or
        // on 31 and up, and 6 on API 29 and 30.
        if (Build.VERSION.SDK_INT < 29) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if(Build.VERSION.SDK_INT >= 31){
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            permissions.add(Manifest.permission.BLUETOOTH_SCAN);
        }
    }

    /**
     * Returns true only for RESULT_OK with every permission granted. When some are still missing,
     * checkPermissions has already sent a new request, and the blocked-permission dialog opens as
     * well.
     */
    public static boolean havePermission(int resultCode, Activity activity)
    {
        if(resultCode == Activity.RESULT_OK) {
            if(!checkPermissions(activity)){
                noPermissionCreateDialog(true, activity);
                return false;
            }
            return true;
        }
        return false;
    }

    public static boolean checkPermissionResult(int requestCode, @NonNull String[] permissions, int[] grantResults, Activity activity) {

        // True only when there are results and none of them is a denial
        boolean res = grantResults.length > 0;
        for(int i=0; i<permissions.length; i++) {
            if (grantResults.length == 0 || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                res = false;
                // A denial for which the system would no longer show a rationale is treated as
                // blocked and opens the settings dialog. This can happen once for each such
                // permission in a single call.
                if (!activity.shouldShowRequestPermissionRationale(permissions[i])) {
                    noPermissionCreateDialog(true, activity);
                }
            }
        }
        return res;
    }

    public static boolean checkPermissions(Activity activity)
    {
        IxvetroLogger.writeLine("AndroidMPermissions", "Checking permissions");
        // Stops at the first missing permission but then requests the full list, not only the
        // missing entries.
        for(String permission : permissions){
            if(ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED){
                IxvetroLogger.writeLine("AndroidMPermissions", "Nop permission for: " + permission);
                askForPermission(activity);
                return false;
            }
        }

        return true;
    }

    private static void askForPermission(Activity activity) {

        String[] permissionsArray = new String[permissions.size()];
        permissionsArray = permissions.toArray(permissionsArray);
        // Request code 99 is also used when the dialog opens the settings screen.
        ActivityCompat.requestPermissions(activity, permissionsArray, 99);

    }

    public static void noPermissionCreateDialog(boolean finish, final Activity activity){

        String msg = "";
        String posButton = "";

        // true means the user must grant access in system settings; false only says that
        // permissions are required, and its button retries the request.
        if(finish){
            msg = activity.getResources().getString(R.string.err_permissions_blocked);
            posButton = activity.getResources().getString(R.string.dialog_settings);

        }else{
            posButton = activity.getResources().getString(R.string.accept);
            msg = activity.getResources().getString(R.string.err_message_permissions_required);
        }

        AlertDialog.Builder builder = Util.createAlertDialog(activity.getResources().getString(R.string.err_permission_required),
                msg,
                activity);

        builder.setPositiveButton(posButton, (dialog, which) -> {

            if(finish){

                Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                activity.startActivityForResult(appSettingsIntent, 99);
            }

            // Runs after the settings screen is opened as well, so a new request starts while
            // settings may still be in front.
            checkPermissions(activity);
        });

        // Close ends the whole process. With setCancelable(false), the user must pick one of the
        // two buttons.
        builder.setNegativeButton(activity.getResources().getString(R.string.dialog_close), (dialog, which) -> android.os.Process.killProcess(android.os.Process.myPid()));

        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();

    }
}
