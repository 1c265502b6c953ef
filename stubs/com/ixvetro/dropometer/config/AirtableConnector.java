// Stand-in for the licence server client used by ActivatorQR. The real server and its keys are
// not part of this project: every registration is refused and no activation is ever reported.
package com.ixvetro.dropometer.config;

import com.ixvetro.libdropometer.service.IxvetroLogger;

public class AirtableConnector {
    private static final String TAG = "AirtableConnector";

    /** Results of a registration request. */
    public interface AirtableCallBack {
        void onRegister(String id, String date, String ai, boolean trial, boolean aiEnabled);
        void onRegisterAI(String ai);
        void onFail(String text);
    }

    // Kept for the real client's interface; this stand-in never reports a registration.
    private final AirtableCallBack callBack;

    public AirtableConnector(AirtableCallBack callBack) {
        this.callBack = callBack;
    }

    /** Always refuses: no licence server is available. */
    public boolean register(String id) {
        IxvetroLogger.writeLine(TAG, "No licence server: registration refused");
        return false;
    }

    /** Always refuses: no licence server is available. */
    public boolean registerAI(String id) {
        IxvetroLogger.writeLine(TAG, "No licence server: AI registration refused");
        return false;
    }
}
