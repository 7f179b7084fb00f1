/*
 * Every screen extends this base, which sets the stored theme before the layout is built, creates
 * a PremiumPurchaseHelper in onCreate and destroys it in onDestroy. Screens ask it whether billing
 * works and whether premium is owned, and they register OnBillingResultListener objects. The
 * purchase dialog, the helper's premium status changes and purchase errors all end in one call to
 * every registered listener with the outcome. Activity results go to the helper first and reach
 * the superclass only when the helper does not handle them.
 */
package eu.garmevo.equalizer.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import eu.garmevo.equalizer.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import unnamed.PremiumPurchaseHelper;

/**
 * The app's screens' base: applies the chosen theme, and answers billing questions from
 * PremiumPurchaseHelper, reporting each purchase outcome to the result listeners.
 */
public abstract class BillingActivity extends AppCompatActivity implements PremiumPurchaseHelper.OnPremiumPurchaseListener,
		PremiumPurchaseHelper.OnPurchaseErrorListener {

	public interface OnBillingResultListener {

		void onBillingResult(boolean purchased);
	}

	/**
	 * A set, so a listener registered twice is still told only once per result; it stays here
	 * until removeResultListener is called.
	 */
	private final Set<OnBillingResultListener> resultListeners = new HashSet<>();

	private PremiumPurchaseHelper purchaseHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// setTheme must run before super.onCreate so the theme is in force when the window and
		// views are made. The stored value is an index into THEMES, and 0 is used when nothing is
		// stored.
		setTheme(ThemeChooserActivity.THEMES[PreferenceManager.getDefaultSharedPreferences(this)
				.getInt(ThemeChooserActivity.THEME_KEY, 0)]);

		super.onCreate(savedInstanceState);

		purchaseHelper = PremiumPurchaseHelper.create(this, this);
		purchaseHelper.addListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (!purchaseHelper.handleActivityResult(requestCode, resultCode, data)) {

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {

		purchaseHelper.destroy();

		super.onDestroy();
	}

	public boolean isBillingSupported() {

		return purchaseHelper.billing != null;
	}

	public boolean isProUnlocked() {

		return purchaseHelper.hasPurchasedPremium();
	}

	public void addResultListener(OnBillingResultListener listener) {

		resultListeners.add(listener);
	}

	public void removeResultListener(OnBillingResultListener listener) {

		resultListeners.remove(listener);
	}

	/**
	 * Buying launches the purchase flow, whose outcome arrives through PremiumPurchaseHelper; a
	 * purchase that cannot start, or cancelling (the negative button cancels), reports not purchased.
	 */
	public void showPurchaseDialog() {

		new MaterialDialog.Builder(this)
				.title(R.string.purchase_title)
				.content(R.string.purchase_content)
				.positiveText(R.string.purchase_buy)
				.negativeText(R.string.cancel)
				.onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {

						// With premium already owned, or with no billing, the button answers at
						// once: true if premium is owned, otherwise false.
						if (isBillingSupported() && !isProUnlocked()) {

							purchaseHelper.launchPurchaseFlow();
						} else {

							notifyResultListeners(isProUnlocked());
						}
					}
				})
				.cancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						notifyResultListeners(false);
					}
				})
				.show();
	}

	@Override
	public void onPremiumStatusChanged(boolean premium) {

		notifyResultListeners(premium);
	}

	@Override
	public void onPurchaseError(String message) {

		// An empty or null message shows no snackbar, but the listeners still hear false.
		if (!TextUtils.isEmpty(message)) {

			Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
		}

		notifyResultListeners(false);
	}

	/**
	 * Listeners may remove themselves while being told, so a copy is walked.
	 */
	private void notifyResultListeners(boolean purchased) {

		for (OnBillingResultListener listener : new ArrayList<>(resultListeners)) {

			listener.onBillingResult(purchased);
		}
	}
}
