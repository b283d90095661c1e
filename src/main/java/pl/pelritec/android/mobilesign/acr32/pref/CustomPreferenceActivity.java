/*
 * Shows the application settings screen, built from the preferences XML resource; super.onCreate
 * has to run before the preferences are added.
 */
package pl.pelritec.android.mobilesign.acr32.pref;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import pl.pelritec.android.mobilesign.acr32.R;

/**
 * Okno konfiguracji aplikacji (preferencje z R.xml.preferences).
 */
public class CustomPreferenceActivity extends PreferenceActivity {

	/** {@inheritDoc} */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
