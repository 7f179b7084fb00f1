/*
 * Lists the two theme names. Tapping one saves its position under THEME_KEY and returns to
 * MainActivity; screens based on BillingActivity read that position back as an index into THEMES
 * when they are created.
 */
package eu.garmevo.equalizer.app;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.garmevo.equalizer.R;

/**
 * Lists the app's themes; the one picked is stored and MainActivity comes back in it.
 */
public class ThemeChooserActivity extends BillingActivity {

	/**
	 * Preference key shared with BillingActivity, which reads the saved position and falls back to
	 * 0, the light theme.
	 */
	static final String THEME_KEY = "eu.garmevo.equalizer.THEME";

	// Stored by position: the names below are in the same order
	static final int[] THEMES = {R.style.AppTheme, R.style.AppTheme_Dark};

	@BindView(R.id.toolbar)
	Toolbar toolbar;

	@BindView(R.id.listThemes)
	ListView listThemes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme_chooser);

		ButterKnife.bind(this);

		setSupportActionBar(toolbar);

		listThemes.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				new String[]{getString(R.string.theme_light), getString(R.string.theme_dark)}));
		listThemes.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// apply saves in the background but updates the in-memory preferences at once, so
				// the activity started next already reads the new position.
				PreferenceManager.getDefaultSharedPreferences(ThemeChooserActivity.this).edit()
						.putInt(THEME_KEY, position)
						.apply();

				// Clearing the top recreates MainActivity, in the new theme
				startActivity(new Intent(ThemeChooserActivity.this, MainActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				// Finishing also covers the case where MainActivity was not below this screen, in
				// which clearing the top removed nothing.
				finish();
			}
		});
	}
}
