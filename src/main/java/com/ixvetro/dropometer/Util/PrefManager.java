package com.ixvetro.dropometer.Util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings screen's switches, kept in the "drop app preferences" file.
 */
public class PrefManager {
    public static final String PREF_NAME = "drop app preferences";
    // SettingsActivity.isSDActivated reads this key directly.
    public static final String SD_KEY = "sd status key";
    public static final String HELP_KEY = "help status key";

    private final SharedPreferences preferences;

    public PrefManager(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** Help messages are shown until the user turns them off. */
    public boolean getHelpMessage() {
        return preferences.getBoolean(HELP_KEY, true);
    }

    public void setHelpMessage(boolean show) {
        preferences.edit().putBoolean(HELP_KEY, show).apply();
    }

    /** True when the data should go to the SD card; false when never set. */
    public boolean getSdcard() {
        return preferences.getBoolean(SD_KEY, false);
    }

    public void setSdcard(boolean useSd) {
        preferences.edit().putBoolean(SD_KEY, useSd).apply();
    }
}
