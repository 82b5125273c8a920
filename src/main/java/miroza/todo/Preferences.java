package miroza.todo;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen; TodoToday reads the preferences when it resumes.
 */
public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
