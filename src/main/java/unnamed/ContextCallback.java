/*
 * When a string result arrives, logs a trace and saves the value with PurchaseStore under the
 * stored context and key.
 */
package unnamed;

import android.content.Context;

public final class ContextCallback implements ResultCallback {

	public final Context c;
	public final String k;

	public ContextCallback(PurchaseStore outer, Context c, String k) {
		this.c = c;
		this.k = k;
	}

	@Override
	public final void onResult(String v) {
		Logger.trace();
		PurchaseStore.save(c, k, v);
	}

}
