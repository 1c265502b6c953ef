/*
 * Runs the QR-code activation on top of the older NFC check and keeps its results in preferences.
 * The activity's own preferences hold the activation id and its expiry date, and the AI_SP file
 * holds the AI licence expiry. The constructor runs ActivatorNFC first. initialize creates the
 * AirtableConnector and checks the stored dates, validating an unexpired one and asking the
 * connector to renew an expired one. activate and activateAI send a scanned id to the connector,
 * whose callbacks save the returned dates and report onActivate or onRefuse, so initialize must
 * run before either of them.
 */
package com.ixvetro.dropometer.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixvetro.dropometer.Util.Util;
import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.service.IxvetroLogger;

public class ActivatorQR extends Activator {
    private static String BD  = "authInfo";
    /**
     * KEY holds the expiry date string checked by Util.checkDate, and KEY_ID holds the id it was
     * registered with, which is sent again on renewal.
     */
    private static String KEY = "activated";
    private static String KEY_ID = "activated_id";
    public static String AI_KEY ="AI_expiration_key";
    private static String TAG = "ACTIVATOR_QR";
    ActivatorNFC aNFC;
    /**
     * Adapter for the NFC check: both of its success callbacks become onValidate on the host
     * callback, and a refusal is dropped.
     */
    ActivatorCallback aOldCallback = new  ActivatorCallback(){

        @Override
        public void onValidate() {
            activatorCallback.onValidate();
        }

        @Override
        public void onActivate() {
            activatorCallback.onValidate();
        }

        @Override
        public void onRefuse(String text) {

        }
    };
    AirtableConnector connector;

    public ActivatorQR(Activity activity, ActivatorCallback ac) {
        super(activity, ac);
        // An exception from the NFC constructor or its native check is reported as onRefuse, but
        // construction of this activator still completes.
        try {
            aNFC = new ActivatorNFC(activity, aOldCallback);
            aNFC.initialize();
        }catch (Exception e){
            activatorCallback.onRefuse("Error initializing NFC");
            IxvetroLogger.writeLine(TAG,"Error initializing NFC");
        }
    }
    /**
     * The base constructor returns at once, leaving activity, activatorCallback and id null, and
     * no NFC check is run.
     */
    public ActivatorQR() {
        super(null,null);
    }




    @Override
    public void initialize() {
        connector = new AirtableConnector(new AirtableConnector.AirtableCallBack() {
            @Override
            public void onRegister(String id, String date, String ai, boolean trial, boolean aiEnabled) {
                try {
                    SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(KEY_ID, id);
                    editor.putString(KEY, date);
                    // apply writes asynchronously, but later reads in this process see the new
                    // values at once.
                    editor.apply();
                    if (aiEnabled){
                        if (Util.checkDate(ai)) {
                            sharedPref = activity.getSharedPreferences("AI_SP",Context.MODE_PRIVATE);
                            editor = sharedPref.edit();
                            editor.putString(AI_KEY,ai);
                            editor.apply();
                            Util.AI_ENABLED=true;
                        }
                    }
                    if (trial) {
                        IxvetroLogger.writeLine(TAG,"Trial activated");
                        Config.setTrial(activity, true);
                    }
                    activatorCallback.onActivate();
                }catch (Exception e){
                    activatorCallback.onRefuse("Error saving activation data");
                    IxvetroLogger.writeLine(TAG,"Error saving activation data");
                }
            }

            @Override
            public void onRegisterAI(String ai) {
                try {
                    SharedPreferences sharedPref = activity.getSharedPreferences("AI_SP",Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(AI_KEY,ai);
                    editor.commit();
                    // Check if the AI activation is still valid. If it is, enable it, else check the renewal
                    try{
                        if (ai !=null){
                            if (Util.checkDate(ai)) {
                                Util.AI_ENABLED = true;
                                Util.displaySystemStatusMessage(activity, activity.getString(R.string.ai_activated));
                                activatorCallback.onActivate();
                            } else {
                                Util.displaySystemStatusMessage(activity, "Old AI activation is expired. Checking for renovation");
                                // The renewal uses the activation id from the main preferences,
                                // and sends an empty string when none was stored.
                                connector.registerAI(activity.getPreferences(Context.MODE_PRIVATE).getString(KEY_ID, ""));
                                Util.displaySystemStatusMessage(activity, "Connecting...");
                            }
                        } else {
                            activatorCallback.onRefuse(activity.getString(R.string.error_obtaining_ai_license_expiration));
                            Util.AI_ENABLED = false;
                        }
                    } catch (Exception e) {
                        activatorCallback.onRefuse("Error checking ai activation data");
                        IxvetroLogger.writeLine(TAG,"Error checking ai activation data");
                        IxvetroLogger.writeLine(TAG,e.getMessage());
                    }
                }catch (Exception e){
                    activatorCallback.onRefuse("Error saving activation data");
                    IxvetroLogger.writeLine(TAG,"Error saving activation data");
                }
            }

            @Override
            public void onFail(String text) {
                activatorCallback.onRefuse(text);
            }
        });
        try {
            SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
            // An absent date means no QR activation was ever saved; in that case this block sends
            // no callback.
            String date = sharedPref.getString(KEY, null);
            if (date != null) {
                // If the key is still valid, validate. If it is expired, try to renew it
                if (Util.checkDate(date)) {
                    activatorCallback.onValidate();
                } else {
                    Util.displaySystemStatusMessage(activity, "Old QR activation is expired. Checking for renovation");
                    connector.register(sharedPref.getString(KEY_ID, ""));
                    Util.displaySystemStatusMessage(activity, "Connecting...");
                }

            }
        }catch(Exception e){
            IxvetroLogger.writeLine(TAG,"Error checking activation data");
            IxvetroLogger.writeLine(TAG,e.getMessage());
            Util.displaySystemStatusMessage(activity,"Error checking activation data");
            Util.displaySystemStatusMessage(activity,e.getMessage());
            activatorCallback.onRefuse("Error checking activation data");

        }

        // The AI check runs independently of the result above, including after a refusal or a
        // pending renewal.
        try {
            SharedPreferences aiPref = activity.getSharedPreferences("AI_SP",Context.MODE_PRIVATE);
            String date = aiPref.getString(AI_KEY, null);

            if (date != null) {
                // Check if the AI activation is still valid. If it is, enable it, else check the renewal
                if (Util.checkDate(date)) {
                    Util.AI_ENABLED = true;
                } else {
                    Util.displaySystemStatusMessage(activity, "Old AI activation is expired. Checking for renovation");
                    connector.registerAI(activity.getPreferences(Context.MODE_PRIVATE).getString(KEY_ID, ""));
                    Util.displaySystemStatusMessage(activity, "Connecting...");
                }
            } else {
                // Util.AI_ENABLED is a static flag, so a missing AI date turns AI off for the
                // whole process.
                Util.AI_ENABLED = false;
            }
        }catch (Exception e){
            IxvetroLogger.writeLine(TAG,"Error checking ai activation data");
            IxvetroLogger.writeLine(TAG,e.getMessage());
        }
    }

    @Override
    public void dispatchIntent(Intent i) {
    }

    public void activate(String qrId) {
        IxvetroLogger.writeLine(TAG,"Activating with key");
        // A false return from register is treated as a rejected code. A true return only means the
        // request was accepted, and the outcome comes later through onRegister or onFail.
        if (!connector.register(qrId)) {
            //That means the QR code is not valid
            activatorCallback.onRefuse(activity.getString(R.string.the_qr_code_is_not_valid));
        }
    }
    public void activateAI(String qrId) {
        // connector is created in initialize, so this relies on initialize having run, just as
        // activate does.
        if (!connector.registerAI(qrId)) {
            activatorCallback.onRefuse(activity.getString(R.string.error_activating_ai));
        }
    }

}
