/*
 * Base for the activation flow. The constructor reads a device identifier into id, and subclasses
 * implement initialize and dispatchIntent to report through ActivatorCallback whether the app is
 * validated, newly activated or refused. The identifier is read only when READ_PHONE_STATE is
 * granted. It tries MEID, IMEI, the build serial, the telephony device id and finally ANDROID_ID
 * until one is usable. A null callback skips all of this and leaves id null.
 */
package com.ixvetro.dropometer.config;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.ixvetro.dropometer.Util.Util;
import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.service.IxvetroLogger;

/**
 * Abstract class that sets the standard activation flow.
 * The constructor obtains the device id that is used to map the activation.
 */

public abstract class Activator {
    /**
     * Host activity, which subclasses use for preferences, resources, messages and the files
     * directory.
     */
    Activity activity;
    ActivatorCallback activatorCallback;
    /**
     * onValidate reports an already valid activation, onActivate a newly registered one, and
     * onRefuse a failure with text for the user.
     */
    public interface ActivatorCallback {
        void onValidate();
        void onActivate();
        void onRefuse(String text);
    }
    public String id;

    /**
     * Constructor to be used by the host activity.
     */
    @SuppressLint("HardwareIds")
    Activator(Activity activity, Activator.ActivatorCallback ac) {
        this.activity = activity;
        if (ac==null)
            return;
        activatorCallback = ac;
        int hasPermission;
        hasPermission=ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_PHONE_STATE);
        // Without the permission, id stays null. The activity is finished only when the second
        // check also fails, and the constructor still returns normally in both cases.
        if (hasPermission != PackageManager.PERMISSION_GRANTED){
            hasPermission = PermissionChecker.checkSelfPermission(this.activity,Manifest.permission.READ_PHONE_STATE);
            if (hasPermission != PackageManager.PERMISSION_GRANTED){
                Util.displayLargeSystemStatusMessage(this.activity,this.activity.getString(R.string.err_getting_id),false);
                this.activity.finish();
            }
            IxvetroLogger.writeLine("activator", "No permission");
        }
        else {

            TelephonyManager tm = (TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                Util.displayLargeSystemStatusMessage(this.activity,this.activity.getString(R.string.err_getting_id),false);
                this.activity.finish();
                return;
            }
            try {
                id = tm.getMeid();
                // A candidate is unusable when it is null, empty, fourteen zeros or "unknown". For
                // example, a null MEID falls through to getImei.
                if (id == null || id.equals("00000000000000") || id.isEmpty() || id.equals("unknown")) {
                    id = tm.getImei();
                }
                if (id == null || id.equals("00000000000000") || id.isEmpty() || id.equals("unknown")) {
                    id = Build.getSerial();
                }
                if (id == null || id.equals("00000000000000") || id.isEmpty() || id.equals("unknown")) {
                    id = tm.getDeviceId();
                }
                if (id == null || id.equals("00000000000000") || id.isEmpty() || id.equals("unknown")) {
                    id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
                if (id == null || id.equals("00000000000000") || id.isEmpty() || id.equals("unknown")) {
                    Toast.makeText(this.activity,"ID = null or 00000000000000 or empty",Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                id = Settings.Secure.getString(this.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            // Only null ends the activity here; an unusable value such as fourteen zeros only
            // produces the toast above and is kept as id.
            if (id==null){
                Util.displayLargeSystemStatusMessage(this.activity,this.activity.getString(R.string.err_getting_id),false);
                this.activity.finish();
            }
        }
    }

    public abstract void initialize();

    public abstract void dispatchIntent (Intent i);


}
