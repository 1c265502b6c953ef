/*
 * Turns mirror-service events into status messages on the given activity: a warning on a cellular
 * network, a short error when the phone disconnects and a large message when its IP is
 * unavailable.
 */
package com.ixvetro.dropometer.Util;

import android.app.Activity;

import com.ixvetro.dropometer.tilted.R;

public class MirrorCallback implements com.ixvetro.libdropometer.service.MirrorCallback {

    Activity activity;

    public MirrorCallback(Activity activity){
        this.activity = activity;
    }


    @Override
    public void onCellularNetwork(boolean isCellularNetwork) {
        // A false flag shows nothing and leaves any earlier message as it is.
        if (isCellularNetwork) {
            Util.displaySystemStatusMessage(activity, activity.getString(R.string.warn_cellular_network));
        }
    }

    @Override
    public void onDisconnectedPhone() {
        Util.displaySystemStatusMessage(activity, activity.getString(R.string.err_phone_disconnected));
    }

    @Override
    public void onErrorGettingIP() {
        Util.displayLargeSystemStatusMessage(activity, activity.getString(R.string.err_phone_ip_unavailable), false);
    }
}
