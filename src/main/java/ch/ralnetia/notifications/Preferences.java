/*
 * Settings screen built from the preferences XML resource; the tests read its keys from the
 * default shared preferences.
 */
package ch.ralnetia.notifications;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. MainActivity, the alarm and the pop-up read these keys.
 */
public class Preferences extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
