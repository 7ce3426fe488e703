package valvotix.apps.easyvsd;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the default shared preferences that the app reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
