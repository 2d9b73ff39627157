/*
 * Shows the preference screen built from the preferences resource, then disables the footer-text
 * entry and removes it from the diagram category so it is not displayed. Both entries are found by
 * keys read from string resources, so the keys in the XML must match those strings.
 */
package com.mivavik.studiobuddy;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public class PreferenceEdit extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.layout.preferences);
		
		// Dynamically adjust the footer preference
		Resources res = getResources();
		PreferenceScreen prefScreen = getPreferenceScreen();
		PreferenceCategory prefCat = (PreferenceCategory)prefScreen.findPreference(
				res.getText(R.string.pref_diagram_category));
		Preference prefFooter = prefScreen.findPreference(
				res.getText(R.string.pref_footer_text));
		
		prefFooter.setEnabled(false);
		// findPreference on the screen also searches inside categories, but removal has to go
		// through the category that holds the entry.
		prefCat.removePreference(prefFooter);
	
	}
}
