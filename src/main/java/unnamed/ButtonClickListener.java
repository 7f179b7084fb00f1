/*
 * On a click, clears the host controller's purchase state, refreshes its status through the status
 * updater, then disables both the purchase and restore buttons.
 */
package unnamed;

import android.view.View;

public class ButtonClickListener implements View.OnClickListener {
	public ButtonClickListener(PlayPurchaseController outer){
		this.host = outer;
	}
	public final PlayPurchaseController host;
	@Override
	public void onClick(View view) {
		PlayPurchaseController.getPurchaseState(host).clear();
		PlayPurchaseController.getStatusUpdater(host).update();
		PlayPurchaseController.getPurchaseButton(host).setEnabled(false);
		PlayPurchaseController.getRestoreButton(host).setEnabled(false);
	}
   
}
