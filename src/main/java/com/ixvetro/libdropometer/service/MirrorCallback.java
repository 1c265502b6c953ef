package com.ixvetro.libdropometer.service;

/**
 * Events of the screen mirror that the app shows to the user.
 */
public interface MirrorCallback {

    /**
     * The active network is a cellular one.
     * @param isCellularNetwork true when on a cellular network
     */
    void onCellularNetwork(boolean isCellularNetwork);

    /**
     * The phone's Wi-Fi network dropped while mirroring.
     */
    void onDisconnectedPhone();

    /**
     * The phone's Wi-Fi address can't be had, so the mirror is not started.
     */
    void onErrorGettingIP();
}
