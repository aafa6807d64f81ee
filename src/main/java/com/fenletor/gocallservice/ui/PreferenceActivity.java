package com.fenletor.gocallservice.ui;

import android.os.Bundle;

import com.fenletor.gocallservice.R;

/**
 * Settings screen, opened from the keypad. It edits the default preferences that the app reads.
 */
public class PreferenceActivity extends android.preference.PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
