/*
 * Shows the about screen, with the installed version name under a toolbar whose up arrow closes
 * it; as a BillingActivity, it also gets the stored theme and the billing setup.
 */
package eu.garmevo.equalizer.app;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.garmevo.equalizer.R;

public class AboutActivity extends BillingActivity {

	@BindView(R.id.toolbar)
	Toolbar toolbar;

	@BindView(R.id.textVersion)
	TextView textVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		// Binding must follow setContentView, because the annotated views are looked up in that
		// layout.
		ButterKnife.bind(this);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		try {

			textVersion.setText(getString(R.string.version, getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
		} catch (PackageManager.NameNotFoundException e) {

			textVersion.setText(null);
		}
	}

	@Override
	public boolean onSupportNavigateUp() {

		finish();
		return true;
	}
}
