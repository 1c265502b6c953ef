// Stand-in for the native licence check used by ActivatorNFC. The native library is not part of
// this project: validation always fails.
package com.ixvetro.dropometer.config;

import com.ixvetro.libdropometer.service.IxvetroLogger;

public class JNIWrapper {
    /** Result meaning "not validated" (0 would mean validated). */
    public static final int REFUSED = 1;

    /** Always refuses: no native licence check is available. */
    public static int validate(byte[] key, double r, byte[] id, String path, int drop) {
        IxvetroLogger.writeLine("JNIWrapper", "No native licence check: refused");
        return REFUSED;
    }
}
