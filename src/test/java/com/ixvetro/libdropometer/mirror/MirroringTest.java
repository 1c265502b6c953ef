/*
 * Checks that a mirroring session reports no error while a client is connected. setUp gives the
 * emulated Wi-Fi connection the loopback address, so the session and TestHost.mirrorClient meet on
 * this machine, and a bare Activity serves as host.
 */
package com.ixvetro.libdropometer.mirror;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixvetro.dropometer.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MirroringTest {

    private Activity activity;
    private final List<String> errors = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(TestHost.phone().getSystemService(WifiManager.class)).setConnectionInfo(info);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void aConnectedClientIsNoError() throws Exception {
        Mirroring mirroring = new Mirroring(activity);
        mirroring.setCallback(errors::add);
        Socket client = TestHost.mirrorClient();
        try (Socket c = client) {
            // The pause gives any error raised after the connection time to reach the callback
            // before errors are counted.
            Thread.sleep(1500);
            assertEquals(0, errors.size());
        } finally {
            // stop runs in finally, so the session ends even when the assertion fails.
            mirroring.stop();
        }
    }
}
