/*
 * Forwards equalizer changes to the helper only when the changed parameter is the band level and
 * the helper reports it is listening; status and values are ignored.
 */
package unnamed;

import android.media.audiofx.Equalizer;

public class EqualizerParameterListener  implements Equalizer.OnParameterChangeListener {
   public EqualizerParameterListener(EqualizerHelper outer){
		this.equalizerHelper = outer;
	}
	public final EqualizerHelper equalizerHelper;
	@Override
	public void onParameterChange(Equalizer eq, int status, int param1, int param2, int value) {
		if (EqualizerHelper.isListening(equalizerHelper) && param1 == Equalizer.PARAM_BAND_LEVEL) {
			EqualizerHelper.onBandLevelChanged(equalizerHelper);
		}
	}

}
