/*
 * Runs the older activation check: it passes a 15-byte form of the device id, a random double, the
 * app files directory and BuildConfig.DROP to JNIWrapper.validate. When the result is 0 it reports
 * success through onValidate, and any other result produces no callback at all.
 */
package com.ixvetro.dropometer.config;

import android.app.Activity;
import android.content.Intent;

import com.ixvetro.dropometer.BuildConfig;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.util.Random;

/**
 * This class runs the old NFC based activation.
 */

public class ActivatorNFC extends Activator {
    public ActivatorNFC(Activity activity, ActivatorCallback ac) {
        super(activity,ac);
    }

    private static final byte key[] = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

    @Override
    public void dispatchIntent(Intent i) {
    }

    /**
     * Set before the check runs, so the check runs at most once per instance, even when the call
     * throws.
     */
    private boolean initialized = false;

    /**
     * Validates the old NFC activation through the native library.
     */
    @Override
    public void initialize() {
        if (! initialized) {
            initialized = true;
            byte idByte[];
            byte idByte2[] = new byte[15];
            idByte = id.getBytes();
            // The id is cut or zero-padded to exactly 15 bytes. An id of 16 characters keeps its
            // first 15 bytes, and "ABC" gives 3 bytes followed by 12 zeros.
            if (id.length() >= 15) {
                System.arraycopy(idByte, 0, idByte2, 0, 15);
            } else {
                System.arraycopy(idByte, 0, idByte2, 0, id.length());
                for (int i = id.length(); i < 15; i++) {
                    idByte2[i] = 0;
                }
            }
            IxvetroLogger.writeLine("activator", "Validating old NFC");
            Random r = new Random(System.currentTimeMillis());
            int aret = JNIWrapper.validate(key, r.nextDouble(), idByte2
                    , activity.getFilesDir().getAbsolutePath(), BuildConfig.DROP);
            IxvetroLogger.writeLine("activator", "JNI returned: " + aret);
            if (aret == 0) {
                activatorCallback.onValidate();
            }
        }
    }

}
