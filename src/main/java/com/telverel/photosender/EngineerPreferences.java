/*
 * Shows a settings screen whose entries come from the eng_preferences XML resource; Function opens
 * it from its menu item with id 0.
 */
package com.telverel.photosender;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class EngineerPreferences extends PreferenceActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Load preference Settings from XML resource
        addPreferencesFromResource(R.xml.eng_preferences);
    }
}
