/*
 * Shows a settings screen built from the preferences XML resource; PreferenceActivity stores the
 * values the user picks in the default SharedPreferences.
 */
package pl.bravilor.phonetracker.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import pl.bravilor.phonetracker.R;

public class PreferencesActivity extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
