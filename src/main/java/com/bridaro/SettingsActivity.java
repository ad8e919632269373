/*
 * Shows the preference screen from XML inside a custom layout with a done button. The XML defaults
 * are written only for keys that have never been set. It also keeps the shared preferences and an
 * editor for them.
 */
package com.bridaro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsActivity extends PreferenceActivity {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
        setContentView(R.layout.preferences_layout);

        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        findViewById(R.id.done_button).setOnClickListener(new FinishClickListener(this));
        
        prefs = this.getPreferenceManager().getSharedPreferences();
        editor = prefs.edit(); 
    }
}
