/*
 * Starts and stops a Mirroring server for an activity and watches Wi-Fi while it runs.
 * ActivateMirror checks the active network and the Wi-Fi address, creates the server, logs where
 * it listens and registers a network callback. stopMirror undoes both, and onActivityResult passes
 * the screen capture grant to the running server. The mirroring field is both the started flag and
 * the handle that stopMirror closes. The expected order is ActivateMirror, then onActivityResult,
 * then stopMirror; a second ActivateMirror while started does nothing.
 */
package com.ixvetro.libdropometer.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixvetro.libdropometer.mirror.Mirroring;
import com.ixvetro.libdropometer.model.IndividualProjectDetail;
import com.ixvetro.libdropometer.model.Project;

import java.util.Locale;

/**
 * Starts and stops the screen mirror (Mirroring, a TCP server on port 8080 of the phone's Wi-Fi
 * address) and watches the Wi-Fi network while it runs.
 */
public class TaskManager {

    private static final String TAG = "TaskManager";

    /**
     * Volatile because the network callback reads it on the thread that delivers network events,
     * not the one that sets it.
     */
    private volatile Mirroring mirroring;
    /**
     * Kept from ActivateMirror so that stopMirror unregisters the same callback object; both are
     * null before the first start, and stopMirror sets networkCallback back to null.
     */
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    public TaskManager() {
    }

    /**
     * @return true while the mirror is started
     */
    public boolean isMirroring() {
        return mirroring != null;
    }

    /**
     * Starts the mirror.
     * @param activity Activity that asks for the screen capture and gets its result
     * @param account Signed-in account, may be null
     * @param project Project shown, may be null
     * @param trial Trial shown, may be null
     * @param callback Told about the network, may be null
     */
    public void ActivateMirror(Activity activity, String account, Project project, IndividualProjectDetail trial,
                               MirrorCallback callback) {
        // Already started: returning here keeps a single server and a single registered callback.
        if (mirroring != null) {
            return;
        }
        connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // 1. The active network is cellular: warn, the mirror client reaches the phone over Wi-Fi only
        NetworkCapabilities capabilities = connectivityManager == null ? null
                : connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        // A cellular active network only triggers a warning and the start goes on; the next step
        // decides by the Wi-Fi address alone.
        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && callback != null) {
            callback.onCellularNetwork(true);
        }

        // 2. No Wi-Fi address (no Wi-Fi connection): tell and do not start
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        // A missing WifiManager or WifiInfo is folded into the same 0 that getIpAddress gives
        // without an address, so one check covers all three cases.
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip == 0) {
            IxvetroLogger.writeLine(TAG, "No Wi-Fi address, mirror not started");
            if (callback != null) {
                callback.onErrorGettingIP();
            }
            return;
        }

        // 3. Start the server, and tell when the Wi-Fi network drops while mirroring
        mirroring = new Mirroring(activity);
        IxvetroLogger.writeLine(TAG, String.format(Locale.US, "Mirror at %d.%d.%d.%d:8080 (account %s, project %s, trial %s)",
                ip & 0xFF, (ip >> 8) & 0xFF, (ip >> 16) & 0xFF, (ip >>> 24),
                account, project == null ? null : project.getProjectName(),
                trial == null ? null : trial.getmTrialNumber()));
        if (connectivityManager != null) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onLost(Network network) {
                    IxvetroLogger.writeLine(TAG, "Wi-Fi network lost");
                    // The mirroring check drops losses reported after stopMirror has cleared the
                    // field.
                    if (mirroring != null && callback != null) {
                        callback.onDisconnectedPhone();
                    }
                }
            };
            // Registered after mirroring is set, so an early onLost already sees a running server.
            connectivityManager.registerNetworkCallback(new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), networkCallback);
        }
    }

    /**
     * Stops the mirror and the network watch. The server is closed on a background thread, as
     * its last message to the client is network I/O.
     */
    public void stopMirror() {
        // networkCallback is set only when connectivityManager was non-null, so this call always
        // has a manager.
        if (networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException e) {
                IxvetroLogger.writeLine(TAG, "Network callback not registered: " + e.getMessage());
            }
            networkCallback = null;
        }
        if (mirroring != null) {
            Mirroring stopping = mirroring;
            // The field is cleared before stop runs, so isMirroring turns false at once, and
            // onLost and onActivityResult ignore the server that is closing.
            mirroring = null;
            new Thread(stopping::stop).start();
        }
    }

    /**
     * To be called from the activity's onActivityResult: hands the screen capture permission to
     * the mirror.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request code, or one that arrives after stopMirror, is dropped.
        if (requestCode == Mirroring.REQUEST_CODE && mirroring != null) {
            mirroring.onResult(resultCode, data);
        }
    }
}
