package com.briveFen.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings screen; BriveFen reads the values back from the default shared preferences. */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys in this resource must match those BriveFen reads: host, port, timeoutMillis,
        // delay, keepAwake, btButtons and showScanning.
        addPreferencesFromResource(R.xml.preferences);
    }
}
