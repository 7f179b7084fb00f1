/*
 * Drives the main equalizer screen: it binds to EqualizerService through an
 * EqualizerServiceConnection and mirrors the service's effect state (five EQ bands, bass boost,
 * virtualizer, loudness enhancer, reverb, visualizer) in switches, seek bars and a combined
 * line/column chart. User input flows from the listener inner classes into the set*Enabled methods
 * or straight into the connection, and the UI is pulled back from the service with updateSeekBars,
 * updateSeekBarsEnabled and updateGraph. Presets come from three sources in one spinner: a manual
 * entry, the service's built-in presets, and user presets stored through Inquiry in an "EQUALIZER"
 * database. onResume opens that database, registers the headset receiver and calls setupControls,
 * which reconnects if the service is already running. onPause undoes all three without stopping
 * the service. Billing hooks inherited from BillingActivity gate the ad banner, extra user presets
 * and the loudness enhancer.
 */
package eu.garmevo.equalizer.app;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;

import com.afollestad.inquiry.Inquiry;
import com.afollestad.inquiry.callbacks.RunCallback;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import eu.garmevo.equalizer.R;
import eu.garmevo.equalizer.adapter.PresetsAdapter;
import eu.garmevo.equalizer.animation.FloatArrayEvaluatorCompat;
import eu.garmevo.equalizer.model.Preset;
import eu.garmevo.equalizer.service.EqualizerService;
import eu.garmevo.equalizer.service.EqualizerServiceConnection;
import eu.garmevo.equalizer.util.ActivityUtils;
import eu.garmevo.equalizer.util.ArrayUtils;
import eu.garmevo.equalizer.util.ControlPanelUtils;
import eu.garmevo.equalizer.util.LogUtils;
import eu.garmevo.equalizer.util.ThemeUtils;
import eu.garmevo.equalizer.widget.CircularSeekBar;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.ComboLineColumnChartData;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.ComboLineColumnChartView;

public class MainActivity extends BillingActivity {

	@BindView(R.id.coordinator)
	CoordinatorLayout coordinator;

	@BindView(R.id.toolbar)
	Toolbar toolbar;

	@BindView(R.id.fab)
	FloatingActionButton fab;

	@BindView(R.id.fabSpace)
	View fabSpace;

	@BindView(R.id.seekBarVolumeLevel)
	CircularSeekBar seekBarVolumeLevel;

	@BindView(R.id.seekBarBassBoostLevel)
	CircularSeekBar seekBarBassBoostLevel;
	@BindView(R.id.switchBassBoost)
	SwitchCompat switchBassBoost;

	@BindView(R.id.seekBarVirtualizerLevel)
	CircularSeekBar seekBarVirtualizerLevel;
	@BindView(R.id.switchVirtualizer)
	SwitchCompat switchVirtualizer;

	@BindView(R.id.seekBarLoudnessEnhancerLevel)
	CircularSeekBar seekBarLoudnessEnhancerLevel;
	@BindView(R.id.switchLoudnessEnhancer)
	SwitchCompat switchLoudnessEnhancer;

	/**
	 * The visualizer transition currently running. It is cancelled before a new one starts and
	 * when power is switched off, so at most one of these animators updates visualizerLevels at a
	 * time.
	 */
	private Animator levelAnimator;
	/**
	 * Thirteen downsampled waveform levels in the signed byte range. It is null until the first
	 * capture and again after power-off; while it is null, updateGraph draws no columns.
	 */
	private float[] visualizerLevels;

	/**
	 * Set just before a programmatic setSelection on spinnerPresets. The spinner listener clears
	 * it and treats that one selection as not made by the user, so it neither shows a dialog nor
	 * reapplies a built-in preset.
	 */
	private boolean ignoreSpinnerSelection = false;
	@BindView(R.id.spinnerPresets)
	Spinner spinnerPresets;
	@BindView(R.id.spinnerPresetReverb)
	Spinner spinnerPresetReverb;

	@BindViews({R.id.seekBarBand0, R.id.seekBarBand1, R.id.seekBarBand2, R.id.seekBarBand3, R.id.seekBarBand4})
	List<SeekBar> seekBarsBandLevels;

	@BindView(R.id.graph)
	ComboLineColumnChartView graph;

	@BindView(R.id.switchPower)
	SwitchCompat switchPower;

	@BindView(R.id.textVolume)
	TextView textVolume;

	@BindView(R.id.bannerAd)
	AdView bannerAd;

	private AudioManager audioManager;

	private EqualizerServiceConnection equalizerConnection;
	/**
	 * True only after bindService succeeded. unbindEqualizerService checks it so it never calls
	 * unbindService for a binding that was never made.
	 */
	private boolean serviceBound = false;
	/**
	 * Drives whether the virtualizer strength bar can be used when the service reports that a
	 * headset is required. It is seeded in setupControls and updated by HeadsetStateReceiver.
	 */
	private boolean headsetConnected = false;

	/**
	 * Null until onCreateOptionsMenu runs. The billing listener checks it before hiding the
	 * remove-ads item.
	 */
	private Menu optionsMenu;

	/**
	 * Added in onResume only when billing is supported, and removed in onDestroy or by itself
	 * after a purchase.
	 */
	private final OnBillingResultListener hideAdListener = new HideAdBillingResultListener();

	/**
	 * On a purchase it switches the title to the pro name, hides the remove-ads menu item and the
	 * banner, then unregisters itself. A non-purchase result changes nothing and leaves it
	 * registered.
	 */
	class HideAdBillingResultListener implements OnBillingResultListener {

		@Override
		public void onBillingResult(boolean purchased) {

			if (purchased) {

				setTitle(R.string.app_pro_name);

				if (optionsMenu != null) {

					optionsMenu.findItem(R.id.action_remove_ads).setVisible(false);
				}

				if (bannerAd != null) {

					hideAdBanner();
				}

				removeResultListener(hideAdListener);
			}
		}
	}

	/**
	 * Kept in a field so setControlsEnabled can detach and reattach this same instance around its
	 * own setChecked call.
	 */
	private final OnPowerSwitchChangedListener powerSwitchListener = new OnPowerSwitchChangedListener();

	class OnPowerSwitchChangedListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			setEqualizerEnabled(isChecked);
		}
	}

	class OnFabClickedListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {

			showSavePresetDialog();
		}
	}

	class OnBassBoostSwitchChangedListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			setBassBoostEnabled(isChecked);
		}
	}

	class OnVirtualizerSwitchChangedListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			setVirtualizerEnabled(isChecked);
		}
	}

	class OnLoudnessEnhancerSwitchChangedListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			setLoudnessEnhancerEnabled(isChecked);
		}
	}

	class OnEqualizerSeekBarChangedListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			// Only drags by the user count, and only while the service is bound and the equalizer
			// is on. The programmatic and animated progress changes made in updateSeekBars and
			// setupControls are ignored here.
			if (fromUser && equalizerConnection != null && equalizerConnection.isConnected() && equalizerConnection.isEqualizerEnabled()) {

				int step = 100;
				// Snaps to multiples of 100 and shifts by the minimum band level, because progress
				// runs from 0 to maxLevel - minLevel. For example, progress 1549 gives 1500, and
				// with a minimum of -1500 the band is set to 0.
				int roundedProgress = Math.round((float) progress / step) * step;
				int minBandLevel = equalizerConnection.getMinBandLevel();

				switch (seekBar.getId()) {
					case R.id.seekBarBand0:
						equalizerConnection.setBandLevel(0, roundedProgress + minBandLevel);
						break;
					case R.id.seekBarBand1:
						equalizerConnection.setBandLevel(1, roundedProgress + minBandLevel);
						break;
					case R.id.seekBarBand2:
						equalizerConnection.setBandLevel(2, roundedProgress + minBandLevel);
						break;
					case R.id.seekBarBand3:
						equalizerConnection.setBandLevel(3, roundedProgress + minBandLevel);
						break;
					case R.id.seekBarBand4:
						equalizerConnection.setBandLevel(4, roundedProgress + minBandLevel);
						break;
				}

				updateGraph(false);

				// Any manual band change leaves the selected preset, whether built-in or user, and
				// switches the spinner and the stored index to the manual entry at position 0.
				if (spinnerPresets.getSelectedItemId() != 0) {

					PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
							.putInt("eu.garmevo.equalizer.SPINNER_PRESET", 0)
							.apply();

					// Marks the next spinner callback as programmatic so the manual entry is not
					// treated as a user pick.
					ignoreSpinnerSelection = true;
					spinnerPresets.setSelection(0);
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {} // Ignore

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {} // Ignore
	}

	class OnBassBoostSeekBarChangedListener extends CircularSeekBar.SimpleOnCircularSeekBarChangeListener {

		@Override
		public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {

			if (fromUser) {

				int step = 100;
				int roundedProgress = Math.round((float) progress / step) * step;

				// Built-in presets fill spinner positions 1..n, so a position above n is a user
				// preset. Only a user preset is dropped back to manual here; a selected built-in
				// entry stays because it holds band levels only.
				if (equalizerConnection != null && equalizerConnection.isConnected() && equalizerConnection.isBassBoostEnabled()) {

					equalizerConnection.setBassBoostStrength(roundedProgress);

					// A changed user preset falls back to the manual entry
					if (spinnerPresets.getSelectedItemId() > getBuiltInPresetNames().size() && spinnerPresets.getSelectedItemId() != 0) {

						PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
								.putInt("eu.garmevo.equalizer.SPINNER_PRESET", 0)
								.apply();

						ignoreSpinnerSelection = true;
						spinnerPresets.setSelection(0);
					}
				}
			}
		}
	}

	class OnVirtualizerSeekBarChangedListener extends CircularSeekBar.SimpleOnCircularSeekBarChangeListener {

		@Override
		public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {

			if (fromUser) {

				int step = 100;
				int roundedProgress = Math.round((float) progress / step) * step;

				if (equalizerConnection != null && equalizerConnection.isConnected() && equalizerConnection.isVirtualizerEnabled()) {

					equalizerConnection.setVirtualizerStrength(roundedProgress);

					// Uses the same position test as the bass boost listener: only a selected user
					// preset is reset to the manual entry.
					if (spinnerPresets.getSelectedItemId() > getBuiltInPresetNames().size() && spinnerPresets.getSelectedItemId() != 0) {

						PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
								.putInt("eu.garmevo.equalizer.SPINNER_PRESET", 0)
								.apply();

						ignoreSpinnerSelection = true;
						spinnerPresets.setSelection(0);
					}
				}
			}
		}
	}

	class OnLoudnessEnhancerSeekBarChangedListener extends CircularSeekBar.SimpleOnCircularSeekBarChangeListener {

		@Override
		public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {

			if (fromUser) {

				int step = 100;
				int roundedProgress = Math.round((float) progress / step) * step;

				// Gain is also snapped to 100 (the bar's maximum is 4000). The preset spinner is
				// left as it is.
				if (equalizerConnection != null && equalizerConnection.isConnected() && equalizerConnection.isLoudnessEnhancerEnabled()) {

					equalizerConnection.setLoudnessEnhancerGain(roundedProgress);
				}
			}
		}
	}

	class OnVolumeSeekBarChangedListener extends CircularSeekBar.SimpleOnCircularSeekBarChangeListener {

		@Override
		public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {

			if (fromUser) {

				// Progress maps directly to the music stream volume index, because setupControls
				// set this bar's maximum to the stream's maximum. Flags 0 means no system volume
				// panel is shown.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
		}
	}

	class VisualizerUpdateListener implements Visualizer.OnDataCaptureListener {

		// Not used
		@Override
		public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {}

		@Override
		public void onWaveFormDataCapture(Visualizer visualizer, final byte[] bytes, int samplingRate) {

			// Captures arriving after power-off or with no data are dropped, so no new animation
			// starts once the visualizer is disabled.
			if (equalizerConnection != null && equalizerConnection.isVisualizerEnabled() && bytes != null) {

				final float[] current;

				if (visualizerLevels != null) {

					current = visualizerLevels;
				} else {

					// Start from the lowest level
					current = new float[13];
					for (int i = current.length - 1; i >= 0; i--) {

						current[i] = -128f;
					}
				}

				// The waveform is reduced to 13 values, one chart column each. The reduction is
				// done by ArrayUtils.downsample on a float copy of the raw bytes.
				int n = 13;

				// Generate a float array representing current wave
				final float[] wave = new float[bytes.length];
				for (int i = wave.length - 1; i >= 0; i--) {

					wave[i] = bytes[i];
				}

				// Reduce the samples to n values
				final float[] target = ArrayUtils.downsample(wave, n);

				// Cancels the previous transition so two animators never write visualizerLevels at
				// the same time. The new one starts from wherever the old one stopped.
				if (levelAnimator != null) {

					levelAnimator.cancel();
				}

				final ValueAnimator levelUpdater = ValueAnimator.ofFloat(0f, 1f);
				levelUpdater.setInterpolator(new LinearInterpolator());
				// 166 ms matches the capture interval set by getVisualizerCaptureRate, so each
				// transition ends at about the time the next capture arrives.
				levelUpdater.setDuration(166);
				levelUpdater.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {

						// Blends the starting levels toward the new target by the animated
						// fraction and stores the result for updateGraph to draw.
						visualizerLevels = new FloatArrayEvaluatorCompat().evaluate(animation.getAnimatedFraction(), current, target);
						// Passing true keeps the existing EQ curve and rebuilds only the level
						// columns on each frame.
						updateGraph(true);
					}
				});
				levelUpdater.start();

				levelAnimator = levelUpdater;
			}
		}
	}

	class HeadsetStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Saved so the seek bar enabled state is refreshed only when the headset state
			// actually changes.
			boolean oldHeadsetConnected = headsetConnected;
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			switch (action) {

				case BluetoothDevice.ACTION_ACL_CONNECTED:

					BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					int deviceClass = btDevice.getBluetoothClass().getDeviceClass();
					// Only headset and headphone device classes change the flag. Any other
					// Bluetooth device connecting leaves it as it was.
					if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET ||
							deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES) {

						headsetConnected = true;
					}

					break;

				case BluetoothDevice.ACTION_ACL_DISCONNECTED:

					btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					deviceClass = btDevice.getBluetoothClass().getDeviceClass();
					if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET ||
							deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES) {

						// When a Bluetooth headset drops, the flag falls back to whether a wired
						// headset is still plugged in.
						headsetConnected = audioManager.isWiredHeadsetOn();
					}

					break;

				case AudioManager.ACTION_AUDIO_BECOMING_NOISY:

					// Audio about to switch to the speaker: the flag is recomputed from the
					// current A2DP and wired states.
					headsetConnected = audioManager.isBluetoothA2dpOn() || audioManager.isWiredHeadsetOn();
					break;

				case Intent.ACTION_HEADSET_PLUG:

					int headsetPlugState = intent.getIntExtra("state", 0);
					// A state extra of 1 means plugged in. Unplugging the wire keeps the flag true
					// while Bluetooth A2DP audio is on.
					headsetConnected = headsetPlugState == 1 || audioManager.isBluetoothA2dpOn();
					break;
			}

			// The virtualizer bar's enabled state depends on headsetConnected, so it is recomputed
			// only on a transition.
			if (oldHeadsetConnected != headsetConnected) {

				updateSeekBarsEnabled();
			}
		}
	}

	/**
	 * Registered in onResume, unregistered and nulled in onPause, and recreated by onResume when
	 * it is null.
	 */
	private HeadsetStateReceiver headsetReceiver = new HeadsetStateReceiver();


	/**
	 * Captures the connection's current effect values under the given name, overwriting a stored
	 * preset with that name or inserting a new one. It then rebuilds the spinner so the list and
	 * the stored index match. It does nothing when the service is not bound.
	 */
	private void savePreset(final String presetName) {

		if (equalizerConnection != null && equalizerConnection.isConnected()) {

			final Preset preset = new Preset();
			preset.setName(presetName);

			// Values of an effect that is switched off are not copied, so the preset keeps
			// whatever a new Preset holds for those fields.
			if (equalizerConnection.isEqualizerEnabled()) {

				preset.setBand0Level(equalizerConnection.getBandLevel(0));
				preset.setBand1Level(equalizerConnection.getBandLevel(1));
				preset.setBand2Level(equalizerConnection.getBandLevel(2));
				preset.setBand3Level(equalizerConnection.getBandLevel(3));
				preset.setBand4Level(equalizerConnection.getBandLevel(4));
			}

			if (equalizerConnection.isBassBoostEnabled()) {

				preset.setBassBoostEnabled(equalizerConnection.isBassBoostEnabled());
				preset.setBassBoostStrength(equalizerConnection.getBassBoostStrength());
			}

			if (equalizerConnection.isVirtualizerEnabled()) {

				preset.setVirtualizerEnabled(equalizerConnection.isVirtualizerEnabled());
				preset.setVirtualizerStrength(equalizerConnection.getVirtualizerStrength());
			}

			if (equalizerConnection.isLoudnessEnhancerEnabled()) {

				preset.setLoudnessEnhancerEnabled(equalizerConnection.isLoudnessEnhancerEnabled());
				preset.setLoudnessEnhancerGain(equalizerConnection.getLoudnessEnhancerGain());
			}

			// Update preset if exists, else save new preset

			// Try if preset with name exists
			Preset existingPreset = Inquiry.get(this)
					.select(Preset.class)
					.where("PRESET_NAME = ?", presetName)
					.first();

			// Matching on PRESET_NAME makes saving under an existing name replace that row instead
			// of adding a second one.
			if (existingPreset != null) {

				Inquiry.get(this)
						.update(Preset.class)
						.values(preset)
						.where("PRESET_NAME = ?", presetName)
						.run();

				// Save name to preferences
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putInt("eu.garmevo.equalizer.SPINNER_PRESET", getPresetNames().indexOf(presetName))
						.apply();
			} else {

				Inquiry.get(this)
						.insert(Preset.class)
						.values(preset)
						.run(new RunCallback<Long[]>() {

							@Override
							public void result(Long[] ids) {

							} // Unused
						});

				// Save name to preferences
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putInt("eu.garmevo.equalizer.SPINNER_PRESET", getPresetNames().indexOf(presetName))
						.apply();
			}

			// Rebuilding the spinner re-reads the user presets and selects the index saved just
			// above.
			setupPresetSpinner();
		}
	}

	/**
	 * Rebuilds the chart: one translucent accent column per visualizer level, plus a filled cubic
	 * line through the five band positions. With updateFrequencies true, the curve is taken from
	 * the chart's current data and only the columns are rebuilt. The viewport is fixed at 0..200
	 * vertically and 0..12 horizontally.
	 */
	private void updateGraph(boolean updateFrequencies) {

		// Set up levels

		List<Column> columns = new ArrayList<>();

		if (visualizerLevels != null) {

			// Maps a signed byte level onto the 0..200 chart range. For example, -128 becomes -100
			// then 0; 64 becomes 50 then 150; 127 becomes about 99.2 then 199.2.
			for (float level : visualizerLevels) {

				// Scale the sample level to the graph range
				level = level * 100f / 128f;
				level = 100 + level;
				// Fit in 200 range
				level = level % 200;

				List<SubcolumnValue> columnValues = new ArrayList<>();
				columnValues.add(new SubcolumnValue(level, ColorUtils.setAlphaComponent(ThemeUtils.resolveAccentColor(this), 47)));
				columns.add(new Column(columnValues));
			}
		}

		ColumnChartData audioColumns = new ColumnChartData(columns);
		audioColumns.setFillRatio(0.5f);

		LineChartData curve;

		// Set up equalizer curve

		if (updateFrequencies) {

			// Reuses the curve already on the chart, so visualizer frames do not need to read the
			// band seek bars.
			curve = graph.getComboLineColumnChartData().getLineChartData();
		} else {

			List<PointValue> curveValues = new ArrayList<>();
			// Flat anchor points at height 100 (the middle) at both ends, so the curve rises and
			// falls from the center line.
			curveValues.add(new PointValue(0, 100));

			for (int i = 0; i < seekBarsBandLevels.size(); i++) {

				SeekBar seekBar = seekBarsBandLevels.get(i);
				float percentage = (float) seekBar.getProgress() / seekBar.getMax();
				// Band i sits at x = 2i + 2, so the bands fall at 2, 4, 6, 8 and 10. A bar at half
				// its maximum gives 0.5 × 200 = 100, which is flat.
				curveValues.add(new PointValue(i * 2 + 2, percentage * 200));
			}

			// The closing anchor is at x = 5 × 2 + 2 = 12, the same value used for the viewport's
			// right edge.
			curveValues.add(new PointValue(seekBarsBandLevels.size() * 2 + 2, 100));

			Line band = new Line(curveValues)
					.setColor(ThemeUtils.resolveAccentColor(this))
					.setCubic(true)
					.setFilled(true)
					.setHasPoints(false);

			List<Line> lines = new ArrayList<>();

			if (curveValues.size() > 0) {

				lines.add(band);
			}

			curve = new LineChartData();
			curve.setLines(lines);
		}

		// Set up horizontal grid
		List<AxisValue> gridValues = new ArrayList<>();
		// Eleven grid lines from 0 to 200 in steps of 20, with empty labels so only the lines
		// show.
		for (int i = 0; i <= 10; i++) {

			gridValues.add(new AxisValue(i * 20).setLabel(""));
		}

		Axis gridAxis = new Axis(gridValues)
				.setHasLines(true)
				.setHasSeparationLine(false)
				.setInside(true)
				.setLineColor(ColorUtils.setAlphaComponent(ThemeUtils.resolveAttrColor(this, android.R.attr.textColorSecondary), 31))
				.setAutoGenerated(false);

		ComboLineColumnChartData data = new ComboLineColumnChartData(audioColumns, curve);
		data.setAxisYLeft(gridAxis);

		// The visible area matches the curve's x extent and the 0..200 level range.
		Viewport visibleSize = new Viewport();
		visibleSize.top = 200;
		visibleSize.bottom = 0;
		visibleSize.left = 0;
		visibleSize.right = seekBarsBandLevels.size() * 2 + 2;

		graph.setComboLineColumnChartData(data);
		// Automatic viewport calculation is switched off so the chart keeps this fixed window
		// instead of fitting it to the data.
		graph.setViewportCalculationEnabled(false);
		graph.setMaximumViewport(visibleSize);
		graph.setCurrentViewport(visibleSize);
		graph.setMaxZoom(1);
		graph.setInteractive(false);
	}

	/**
	 * Stores the preset's spinner index first, then applies its stored values through the
	 * connection. Values are applied only when the row exists and the service is bound. Effects
	 * the preset records as disabled are left unchanged, not switched off.
	 */
	private void loadPreset(String name) {

		// Save name to preferences
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putInt("eu.garmevo.equalizer.SPINNER_PRESET", getPresetNames().indexOf(name))
				.apply();

		// Load settings from stored preset
		Preset preset = Inquiry.get(this)
				.select(Preset.class)
				.where("PRESET_NAME = ?", name)
				.first();

		if (preset != null && equalizerConnection != null && equalizerConnection.isConnected()) {

			// Band levels are applied whenever the equalizer is supported, even if the preset was
			// saved with the equalizer off.
			if (equalizerConnection.isEqualizerSupported()) {

				equalizerConnection.setBandLevel(0, preset.getBand0Level());
				equalizerConnection.setBandLevel(1, preset.getBand1Level());
				equalizerConnection.setBandLevel(2, preset.getBand2Level());
				equalizerConnection.setBandLevel(3, preset.getBand3Level());
				equalizerConnection.setBandLevel(4, preset.getBand4Level());
			}

			// The switch is checked first because its listener may restore the cached strength.
			// Setting the preset's strength afterward makes the preset value win.
			if (preset.isBassBoostEnabled() && equalizerConnection.isBassBoostSupported()) {

				switchBassBoost.setChecked(true);

				if (equalizerConnection.isBassBoostStrengthSupported()) {

					equalizerConnection.setBassBoostStrength(preset.getBassBoostStrength());
				}
			}

			if (preset.isVirtualizerEnabled() && equalizerConnection.isVirtualizerSupported()) {

				switchVirtualizer.setChecked(true);

				if (equalizerConnection.isVirtualizerStrengthSupported()) {

					equalizerConnection.setVirtualizerStrength(preset.getVirtualizerStrength());
				}
			}

			if (preset.isLoudnessEnhancerEnabled()) {

				switchLoudnessEnhancer.setChecked(true);
				equalizerConnection.setLoudnessEnhancerGain(preset.getLoudnessEnhancerGain());
			}

			// Animates the seek bars to the values just applied.
			updateSeekBars();
		}
	}

	/**
	 * Powers the equalizer on or off. Enabling starts the service if needed, binds to it, and
	 * initializes all controls in the connected callback. Disabling turns the switches and
	 * controls off, stops the visualizer, equalizer and reverb, clears the chart levels, and
	 * unbinds while also stopping the service.
	 */
	private void setEqualizerEnabled(boolean enabled) {

		if (enabled) {

			EqualizerServiceConnection.OnServiceConnectedListener listener = new EqualizerServiceConnection.OnServiceConnectedListener() {

				@Override
				public void onServiceConnected(EqualizerServiceConnection equalizerServiceConnection) {

					LogUtils.logDebug("Power on equalizer");

					if (equalizerServiceConnection.isEqualizerSupported()) {

						equalizerServiceConnection.setEqualizerEnabled(true);
					}

					LogUtils.logDebug("Equalizer on? " + equalizerServiceConnection.isEqualizerEnabled());

					setupVisualizer();
					setupPresetSpinner();
					setupReverbSpinner();
					setControlsEnabled(true);
					updateSeekBars();

					switchBassBoost.setChecked(equalizerServiceConnection.isBassBoostEnabled());
					switchVirtualizer.setChecked(equalizerServiceConnection.isVirtualizerEnabled());

					switchBassBoost.setChecked(equalizerServiceConnection.isBassBoostEnabled());
					switchVirtualizer.setChecked(equalizerServiceConnection.isVirtualizerEnabled());
					switchLoudnessEnhancer.setChecked(equalizerServiceConnection.isLoudnessEnhancerEnabled());

					updateSeekBarsEnabled();
					seekBarLoudnessEnhancerLevel.setEnabled(equalizerServiceConnection.isLoudnessEnhancerEnabled());

					equalizerServiceConnection.refresh();
				}
			};

			// An existing connection keeps the listener it was created with, so the listener built
			// above is used only for a new connection.
			if (equalizerConnection == null) {

				equalizerConnection = new EqualizerServiceConnection(listener);
			}

			Intent i = new Intent(MainActivity.this, EqualizerService.class);

			// Starting the service before binding keeps it running after onPause unbinds it. This
			// is how setupControls later finds it running and reconnects.
			if (!ActivityUtils.isServiceRunning(MainActivity.this, EqualizerService.class)) {

				startService(i);
			}

			if (!serviceBound) {

				serviceBound = bindService(i, equalizerConnection, Context.BIND_AUTO_CREATE);
			}

			// When binding fails the connection is dropped, so every other method sees it as null
			// and treats the service as unavailable.
			if (!serviceBound) {

				equalizerConnection = null;
			}
		} else {

			// Go back to dummy default
			if (spinnerPresets.getSelectedItemId() == 0) {

				// Manual position 0 is stored as 1, so the next setupPresetSpinner selects the
				// first built-in entry instead of manual.
				PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
						.putInt("eu.garmevo.equalizer.SPINNER_PRESET", 1)
						.apply();
			}

			// These run while the connection is still set, so the switch listeners can cache the
			// current strengths and gain before unbindEqualizerService clears it.
			switchBassBoost.setChecked(false);
			switchVirtualizer.setChecked(false);
			switchLoudnessEnhancer.setChecked(false);

			setControlsEnabled(false);

			if (equalizerConnection != null && equalizerConnection.isConnected()) {

				equalizerConnection.stopVisualizer();
				equalizerConnection.setEqualizerEnabled(false);
				equalizerConnection.setReverbEnabled(false);
			}

			if (levelAnimator != null) {

				levelAnimator.cancel();
			}
			// With the levels cleared, the redraw below shows no visualizer columns.
			visualizerLevels = null;

			updateGraph(true);

			LogUtils.logDebug("setEqualizerEnabled(false) -> unbindEqualizerService()");
			// Passing true also stops the running service. onPause passes false so the service
			// keeps running.
			unbindEqualizerService(true);

			updateSeekBars();
		}
	}

	/**
	 * Optionally stops the service through the connection, unbinds if a binding exists, and always
	 * clears the connection field. Later calls that check for null then treat the service as
	 * unavailable.
	 */
	private void unbindEqualizerService(boolean stopService) {

		LogUtils.logVerbose("Unbinding process...");

		if (equalizerConnection != null) {

			if (stopService && ActivityUtils.isServiceRunning(this, EqualizerService.class)) {

				equalizerConnection.stopEqualizerService();
			}

			if (serviceBound) {

				unbindService(equalizerConnection);
				serviceBound = false;
			}

			equalizerConnection = null;
		}
	}

	/**
	 * Syncs the power switch and slides the save button in or out. It then enables each control
	 * only if the connection exists and supports that effect; otherwise the control is always
	 * disabled.
	 */
	private void setControlsEnabled(boolean enabled) {

		// Detached while setting the checked state so this call does not trigger
		// setEqualizerEnabled again.
		switchPower.setOnCheckedChangeListener(null);
		switchPower.setChecked(enabled);
		switchPower.setOnCheckedChangeListener(powerSwitchListener);

		int margin = getResources().getDimensionPixelSize(R.dimen.fab_margin);
		int adMargin = bannerAd.getHeight() + margin;

		Animator animator;

		if (enabled) {

			// Moves the button below the screen by twice its height plus the banner height and
			// margin, so it clears the ad when hidden.
			animator = ObjectAnimator.ofFloat(fab, "translationY", fab.getHeight() * 2 + adMargin, 0);
		} else {

			animator = ObjectAnimator.ofFloat(fab, "translationY", 0, fab.getHeight() * 2 + adMargin);
		}

		animator.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationStart(Animator animation) {

				if (enabled) {

					fab.setVisibility(View.VISIBLE);
					fabSpace.setVisibility(View.VISIBLE);
				} else {

					fab.setVisibility(View.GONE);
					fabSpace.setVisibility(View.GONE);
				}
			}
		});
		animator.start();

		// The save button and the graph alpha are set inside the band loop, so they follow the
		// equalizer support check. The graph is dimmed to 0.5 when the equalizer is off or
		// unsupported.
		for (SeekBar bandSeekBar : seekBarsBandLevels) {

			if (equalizerConnection != null && equalizerConnection.isEqualizerSupported()) {

				bandSeekBar.setEnabled(enabled);
				fab.setEnabled(enabled);

				graph.setAlpha(enabled ? 1f : .5f);
			} else {

				bandSeekBar.setEnabled(false);
				fab.setEnabled(false);

				graph.setAlpha(.5f);
			}
		}

		if (equalizerConnection != null && equalizerConnection.isBassBoostSupported()) {

			switchBassBoost.setEnabled(enabled);
		} else {

			switchBassBoost.setEnabled(false);
		}

		if (equalizerConnection != null && equalizerConnection.isVirtualizerSupported()) {

			switchVirtualizer.setEnabled(enabled);
		} else {

			switchVirtualizer.setEnabled(false);
		}

		if (equalizerConnection != null) {

			switchLoudnessEnhancer.setEnabled(enabled);
			spinnerPresets.setEnabled(enabled);
		} else {

			switchLoudnessEnhancer.setEnabled(false);
			spinnerPresets.setEnabled(false);
		}

		// The reverb spinner is usable only when reverb is already on in the service, which
		// setupReverbSpinner arranges.
		if (equalizerConnection != null && equalizerConnection.isReverbEnabled()) {

			spinnerPresetReverb.setEnabled(enabled);
		} else {

			spinnerPresetReverb.setEnabled(false);
		}
	}

	/**
	 * Enabling requires RECORD_AUDIO: without it a permission request starts and
	 * onRequestPermissionsResult calls back here once it is granted. Otherwise the saved strength
	 * is restored from BASSBOOST_CACHE (default 0). Disabling first stores the current strength in
	 * that cache.
	 */
	private void setBassBoostEnabled(boolean enabled) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

		if (enabled) {

			if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

				// Permission to record audio was denied and should be requested
				requestAudioPermission();
			} else if (equalizerConnection != null && equalizerConnection.isConnected() && equalizerConnection.isBassBoostSupported()) {

				equalizerConnection.setBassBoostEnabled(true);

				if (equalizerConnection.isBassBoostStrengthSupported()) {

					updateSeekBarsEnabled();
					// Restores the strength cached when bass boost was last switched off; it is 0
					// if never cached.
					equalizerConnection.setBassBoostStrength(prefs.getInt("eu.garmevo.equalizer.BASSBOOST_CACHE", 0));
				}

				updateSeekBars();
			}
		} else {

			if (equalizerConnection != null && equalizerConnection.isConnected()) {

				if (equalizerConnection.isBassBoostEnabled()) {

					// Cached only while bass boost is still on, so the value is its real strength.
					prefs.edit()
							.putInt("eu.garmevo.equalizer.BASSBOOST_CACHE", equalizerConnection.getBassBoostStrength())
							.apply();
				}

				equalizerConnection.setBassBoostEnabled(false);
				updateSeekBars();
			}

			// Runs even without a connection, so the strength bar is disabled in every case.
			updateSeekBarsEnabled();
		}
	}

	/**
	 * Works like setBassBoostEnabled, using VIRTUALIZER_CACHE, but without the audio permission
	 * check.
	 */
	private void setVirtualizerEnabled(boolean enabled) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

		if (enabled) {

			if (equalizerConnection != null && equalizerConnection.isConnected() && equalizerConnection.isVirtualizerSupported()) {

				equalizerConnection.setVirtualizerEnabled(true);


				if (equalizerConnection.isVirtualizerStrengthSupported()) {

					updateSeekBarsEnabled();
					equalizerConnection.setVirtualizerStrength(prefs.getInt("eu.garmevo.equalizer.VIRTUALIZER_CACHE", 0));
				}

				updateSeekBars();
			}
		} else {

			if (equalizerConnection != null && equalizerConnection.isConnected()) {

				if (equalizerConnection.isVirtualizerEnabled()) {

					prefs.edit()
							.putInt("eu.garmevo.equalizer.VIRTUALIZER_CACHE", equalizerConnection.getVirtualizerStrength())
							.apply();
				}

				equalizerConnection.setVirtualizerEnabled(false);
				updateSeekBars();
			}

			updateSeekBarsEnabled();
		}
	}

	/**
	 * Enabling requires a stored consent flag; without it, showLoudnessPermissionDialog runs
	 * instead and calls back here once consent is given. Gain is cached in LOUDNESS_ENHANCER_CACHE
	 * on disable and restored on enable.
	 */
	private void setLoudnessEnhancerEnabled(boolean enabled) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (enabled) {

			boolean userPermittedLoudnessEnhancer = PreferenceManager.getDefaultSharedPreferences(this)
					.getBoolean("eu.garmevo.equalizer.PERMISSION_LOUDNESS_ENHANCER", false);

			// The flag is written only by showLoudnessPermissionDialog, so the first attempt
			// always goes through that dialog.
			if (!userPermittedLoudnessEnhancer) {

				showLoudnessPermissionDialog();
			} else {

				if (equalizerConnection != null && equalizerConnection.isConnected()) {

					seekBarLoudnessEnhancerLevel.setEnabled(true);
					equalizerConnection.setLoudnessEnhancerEnabled(true);
					equalizerConnection.setLoudnessEnhancerGain(prefs.getInt("eu.garmevo.equalizer.LOUDNESS_ENHANCER_CACHE", 0));

					updateSeekBars();
				}
			}
		} else {

			if (equalizerConnection != null && equalizerConnection.isConnected()) {

				if (equalizerConnection.isLoudnessEnhancerEnabled()) {

					prefs.edit()
							.putInt("eu.garmevo.equalizer.LOUDNESS_ENHANCER_CACHE", equalizerConnection.getLoudnessEnhancerGain())
							.apply();
				}

				equalizerConnection.setLoudnessEnhancerEnabled(false);
				updateSeekBars();
			}

			seekBarLoudnessEnhancerLevel.setEnabled(false);
		}
	}

	/**
	 * Runs on every onResume. It reads the volume range, attaches the seek bar listeners, sets the
	 * effect bar ranges, then either reconnects to a running service or puts every effect into the
	 * off state.
	 */
	private void setupControls() {

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		seekBarVolumeLevel.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

		// Initial headset state. From here on only HeadsetStateReceiver broadcasts update it.
		headsetConnected = audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn();

		fab.setOnClickListener(new OnFabClickedListener());

		seekBarBassBoostLevel.setOnSeekBarChangeListener(new OnBassBoostSeekBarChangedListener());
		seekBarVirtualizerLevel.setOnSeekBarChangeListener(new OnVirtualizerSeekBarChangedListener());
		seekBarLoudnessEnhancerLevel.setOnSeekBarChangeListener(new OnLoudnessEnhancerSeekBarChangedListener());
		seekBarVolumeLevel.setOnSeekBarChangeListener(new OnVolumeSeekBarChangedListener());

		// Strength ranges are 0..1000 for bass boost and virtualizer and 0..4000 for loudness
		// gain. The progress listeners pass these values to the service after snapping them to
		// steps of 100.
		seekBarBassBoostLevel.setMax(1000);
		seekBarVirtualizerLevel.setMax(1000);
		seekBarLoudnessEnhancerLevel.setMax(4000);

		seekBarBassBoostLevel.setProgress(0);
		seekBarVirtualizerLevel.setProgress(0);
		seekBarLoudnessEnhancerLevel.setProgress(0);

		// Reconnect if the service is already running

		if (ActivityUtils.isServiceRunning(this, EqualizerService.class)) {

			setEqualizerEnabled(true);
		} else {

			// No service is running, so the connection is null here. These calls only update the
			// UI: they disable the bars and uncheck nothing in the service.
			setBassBoostEnabled(false);
			setVirtualizerEnabled(false);
			setLoudnessEnhancerEnabled(false);
			setControlsEnabled(false);
		}

		updateSeekBars();

		// The power listener is attached here; setControlsEnabled also detaches and reattaches it
		// on every call.
		switchPower.setOnCheckedChangeListener(powerSwitchListener);

		switchBassBoost.setOnCheckedChangeListener(new OnBassBoostSwitchChangedListener());
		switchVirtualizer.setOnCheckedChangeListener(new OnVirtualizerSwitchChangedListener());
		switchLoudnessEnhancer.setOnCheckedChangeListener(new OnLoudnessEnhancerSwitchChangedListener());

		OnEqualizerSeekBarChangedListener equalizerSeekBarChangeListener = new OnEqualizerSeekBarChangedListener();

		for (SeekBar seekBarBandLevel : seekBarsBandLevels) {

			seekBarBandLevel.setOnSeekBarChangeListener(equalizerSeekBarChangeListener);
			// Half of the maximum gives a flat curve at level 100 until updateSeekBars animates
			// the bars to the service's values.
			seekBarBandLevel.setProgress(seekBarBandLevel.getMax() / 2);
		}

		updateGraph(false);

		// Mirror the graph on RTL languages
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

			if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {

				// Flipping the chart horizontally puts the lowest band on the right for
				// right-to-left layouts.
				graph.setScaleX(-1);
			}
		}
	}

	private void hideAdBanner() {

		bannerAd.setVisibility(View.GONE);
	}

	/**
	 * Builds an ad request with fixed test devices and loads the banner. The listener decides
	 * visibility when loading finishes.
	 */
	private void loadAdBanner() {

		// @formatter:off
		AdRequest.Builder builder = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("F6E6DF6840D987451921994FB38C6E1E")
				.addTestDevice("00DA6C83A2095954363FBF8CFB1B1928")
				.addTestDevice("217CC44620C74E0CAF75EBCCAFB3F36C")
				.addTestDevice("2BBAD3DAF2E033D948AD7BEF1BBE99A5");
		// @formatter:on

		AdRequest adRequest = builder.build();
		// The banner stays hidden until onAdLoaded in the listener below runs, and it is shown only
		// when pro is not unlocked.
		bannerAd.setVisibility(View.GONE);
		bannerAd.loadAd(adRequest);
		bannerAd.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {

				super.onAdLoaded();

				// Pro status is checked again when the ad arrives, since a purchase may have
				// completed while it was loading.
				if (!isProUnlocked()) {

					bannerAd.setVisibility(View.VISIBLE);
				} else {

					hideAdBanner();
				}
			}

			@Override
			public void onAdClosed() {} // Ignore

			@Override
			public void onAdFailedToLoad(int errorCode) {} // Ignore
		});
	}

	/**
	 * Sets the volume bar directly and animates every other bar from its current progress to the
	 * service's value, all in one AnimatorSet. The equalizer bars are updated only when the
	 * equalizer is on, and each effect bar only when that effect is on.
	 */
	private void updateSeekBars() {

		LogUtils.logInfo("Updating seek bars...");
		// Always set volume seekbar to current volume
		seekBarVolumeLevel.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Only update others if equalizer is enabled
		List<Animator> animators = new ArrayList<>();

		if (equalizerConnection != null && equalizerConnection.isConnected()) {

			if (equalizerConnection.isEqualizerEnabled()) {

				int minLevel = equalizerConnection.getMinBandLevel();
				int maxLevel = equalizerConnection.getMaxBandLevel();

				for (int i = 0; i < seekBarsBandLevels.size(); i++) {

					SeekBar seekBar = seekBarsBandLevels.get(i);

					float percentage = (float) seekBar.getProgress() / seekBar.getMax();

					// Rescales each bar to the service's level range but keeps its relative
					// position. For example, progress 50 of 100 (0.5) becomes 1500 of 3000 before
					// it animates toward the real level.
					seekBar.setMax(maxLevel - minLevel);
					seekBar.setProgress(Math.round(percentage * seekBar.getMax()));

					// Use animation to get smooth visible values.

					if (seekBar.getProgress() + minLevel != equalizerConnection.getBandLevel(i)) {

						// Animates only when the bar differs from the service level; the target is
						// converted to 0-based progress by subtracting the minimum.
						ObjectAnimator bandAnimator = ObjectAnimator.ofInt(seekBar, "progress",
								seekBar.getProgress(), equalizerConnection.getBandLevel(i) - minLevel);
						animators.add(bandAnimator);
					}
				}

				// Redraws the curve on every frame so it follows the band bars while they animate.
				ValueAnimator graphAnimator = ValueAnimator.ofFloat(0, 1);
				graphAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {

						updateGraph(false);
					}
				});
				animators.add(graphAnimator);
			}

			// Bars of disabled effects are left at their current position.
			if (equalizerConnection.isBassBoostEnabled() && seekBarBassBoostLevel.getProgress() != equalizerConnection.getBassBoostStrength()) {

				ObjectAnimator bassBoostAnimator = ObjectAnimator.ofInt(seekBarBassBoostLevel, "progress",
						seekBarBassBoostLevel.getProgress(), equalizerConnection.getBassBoostStrength());
				animators.add(bassBoostAnimator);
			}

			if (equalizerConnection.isVirtualizerEnabled() && seekBarVirtualizerLevel.getProgress() != equalizerConnection.getVirtualizerStrength()) {

				ObjectAnimator virtualizerAnimator = ObjectAnimator.ofInt(seekBarVirtualizerLevel, "progress",
						seekBarVirtualizerLevel.getProgress(), equalizerConnection.getVirtualizerStrength());
				animators.add(virtualizerAnimator);
			}

			if (equalizerConnection.isLoudnessEnhancerEnabled() && seekBarLoudnessEnhancerLevel.getProgress() != equalizerConnection.getLoudnessEnhancerGain()) {

				ObjectAnimator loudnessEnhancerAnimator = ObjectAnimator.ofInt(seekBarLoudnessEnhancerLevel, "progress",
						seekBarLoudnessEnhancerLevel.getProgress(), equalizerConnection.getLoudnessEnhancerGain());
				animators.add(loudnessEnhancerAnimator);
			}
		}

		// All animations share one duration from resources and start together; nothing runs when
		// no value changed.
		if (animators.size() > 0) {

			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.playTogether(animators);
			animatorSet.setDuration(getResources().getInteger(R.integer.animation_duration));
			animatorSet.start();
		}
	}

	/**
	 * Enables each strength bar only when its effect is on, supported and has adjustable strength.
	 * The virtualizer bar also needs a headset when the service requires one. Both are disabled
	 * without a bound connection.
	 */
	private void updateSeekBarsEnabled() {

		if (equalizerConnection != null && equalizerConnection.isConnected()) {

			seekBarBassBoostLevel.setEnabled(equalizerConnection.isBassBoostEnabled() && equalizerConnection.isBassBoostSupported() && equalizerConnection.isBassBoostStrengthSupported());
		} else {

			seekBarBassBoostLevel.setEnabled(false);
		}

		if (equalizerConnection != null && equalizerConnection.isConnected()) {

			// Locked while the virtualizer needs a headset and none is connected
			seekBarVirtualizerLevel.setEnabled(
					equalizerConnection.isVirtualizerEnabled() && equalizerConnection.isVirtualizerSupported()
							&& equalizerConnection.isVirtualizerStrengthSupported() &&
							(!equalizerConnection.isVirtualizerHeadsetRequired() || headsetConnected));
		} else {

			seekBarVirtualizerLevel.setEnabled(false);
		}
	}

	/**
	 * Starts waveform capture in the service with the largest capture size allowed and the rate
	 * from getVisualizerCaptureRate; data arrives in VisualizerUpdateListener.
	 */
	private void setupVisualizer() {

		if (equalizerConnection != null && equalizerConnection.isConnected()) {

			int[] captureSizeRange = Visualizer.getCaptureSizeRange();
			// The range array holds a minimum and a maximum; the larger of the two is used.
			int maxCaptureSize = Math.max(captureSizeRange[0], captureSizeRange[1]);

			equalizerConnection.startVisualizer(maxCaptureSize,
					new VisualizerUpdateListener(), getVisualizerCaptureRate());

			LogUtils.logInfo("Visualizer: Max capture rate: " + Visualizer.getMaxCaptureRate());
		}
	}

	/**
	 * The floor gives 6024 millihertz. It is capped at the platform's maximum capture rate when
	 * that is lower.
	 */
	private int getVisualizerCaptureRate() {

		// Rate in milliHertz: one capture every 166 ms
		return Math.min((int) Math.floor(6024.096385542169),
				Visualizer.getMaxCaptureRate());
	}

	/**
	 * Fills the spinner from getPresetNames, so positions are: 0 for manual, 1..n for built-in,
	 * and above n for user presets. It then selects the stored index (default 1) as a programmatic
	 * selection.
	 */
	private void setupPresetSpinner() {

		PresetsAdapter adapter = new PresetsAdapter(this, getPresetNames());
		spinnerPresets.setAdapter(adapter);

		spinnerPresets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {

				// Every callback counts as a user pick unless ignoreSpinnerSelection was set just
				// before a programmatic setSelection.
				boolean fromUser = true;

				if (ignoreSpinnerSelection) {

					ignoreSpinnerSelection = false;
					fromUser = false;
				}

				LogUtils.logDebug("spinnerPresets->fromUser: " + fromUser);

				final String name = parent.getItemAtPosition(position).toString();

				// Position 0, the manual entry, does nothing: it only records that the current
				// values are not a preset.
				if (position != 0) {

					if (equalizerConnection != null && equalizerConnection.isConnected() &&
							getBuiltInPresetNames().contains(name)) {

						// Built-in presets sit one place after their service index because of the
						// manual entry; for example, position 3 uses preset 2.
						equalizerConnection.usePreset(position - 1);

						// Save name to preferences
						PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
								.putInt("eu.garmevo.equalizer.SPINNER_PRESET", position)
								.apply();

						updateSeekBars();
					} else {

						int lastSelected = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
								.getInt("eu.garmevo.equalizer.SPINNER_PRESET", 1);

						// Restoring the saved user preset on a programmatic selection applies it
						// silently. A user pick asks first; a programmatic selection of any other
						// user preset does nothing.
						if (position == lastSelected && !fromUser) {

							loadPreset(name);
						} else if (fromUser) {

							new MaterialDialog.Builder(MainActivity.this)
									.title(R.string.load)
									.positiveText(R.string.ok)
									.negativeText(R.string.delete)
									.neutralText(R.string.cancel)
									.cancelable(false)
									.onAny(new MaterialDialog.SingleButtonCallback() {

										@Override
										public void onClick(MaterialDialog dialog, DialogAction which) {

											switch (which) {

												case POSITIVE:

													loadPreset(name);
													break;

												case NEGATIVE:

													// After deleting, the stored index is reset to 1 and
													// the spinner rebuilt, because the deleted row's
													// position no longer exists.
													Inquiry.get(MainActivity.this)
															.delete(Preset.class)
															.where("PRESET_NAME = ?", name)
															.run();

													updateSeekBars();

													// Reset to default
													PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
															.putInt("eu.garmevo.equalizer.SPINNER_PRESET", 1)
															.apply();

													setupPresetSpinner();

													break;
											}
										}
									})
									.show();
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {} // Ignore
		});

		// The flag is set just before the selection, so the listener sees this selection as
		// programmatic.
		ignoreSpinnerSelection = true;
		spinnerPresets.setSelection(PreferenceManager.getDefaultSharedPreferences(this)
				.getInt("eu.garmevo.equalizer.SPINNER_PRESET", 1));
	}

	/**
	 * The order here defines the spinner positions: manual first, then built-in presets in service
	 * order, then user presets in stored order.
	 */
	private List<String> getPresetNames() {

		List<String> presetNames = new ArrayList<>();
		presetNames.add(getResources().getString(R.string.manual_preset));
		presetNames.addAll(getBuiltInPresetNames());
		presetNames.addAll(getUserPresetNames());

		return presetNames;
	}

	/**
	 * Empty when the service is not bound. The list then holds no built-in entries and user
	 * presets start at position 1.
	 */
	private List<String> getBuiltInPresetNames() {

		List<String> builtInPresetNames = new ArrayList<>();

		if (equalizerConnection != null && equalizerConnection.isConnected()) {

			int numberOfPresets = equalizerConnection.getNumberOfPresets();

			for (int i = 0; i < numberOfPresets; i++) {

				builtInPresetNames.add(equalizerConnection.getPresetName(i));
			}
		}

		return builtInPresetNames;
	}

	private List<String> getUserPresetNames() {

		List<String> userPresetNames = new ArrayList<>();
		// A null result is treated as no user presets.
		Preset[] presets = Inquiry.get(this).select(Preset.class).all();

		if (presets != null) {

			for (Preset p : presets) {

				userPresetNames.add(p.getName());
			}
		}

		return userPresetNames;
	}

	/**
	 * Asks for a name of 1 to 30 characters and saves the current values under it. A second user
	 * preset under a new name requires pro.
	 */
	private void showSavePresetDialog() {

		new MaterialDialog.Builder(MainActivity.this)
				.title(R.string.save_preset)
				.positiveText(R.string.save)
				.negativeText(R.string.save_preset_cancel)
				.inputRange(1, 30)
				.inputType(InputType.TYPE_CLASS_TEXT)
				.input(R.string.text_enter_preset_name, 0, new MaterialDialog.InputCallback() {

					@Override
					public void onInput(MaterialDialog dialog, CharSequence input) {

						final String name = input.toString();
						List<String> userPresetNames = getUserPresetNames();

						// More than one user preset needs the pro version
						if (userPresetNames.size() >= 1 && !userPresetNames.contains(name) && !isProUnlocked()) {

							// A one-shot listener: it saves only after a purchase and unregisters
							// itself whatever the result.
							addResultListener(new OnBillingResultListener() {

								@Override
								public void onBillingResult(boolean purchased) {

									if (purchased) {

										savePreset(name);
									}

									removeResultListener(this);
								}
							});
							showPurchaseDialog();

						} else {

							savePreset(name);
						}
					}
				})
				.show();
	}

	/**
	 * Runs only when reverb is not yet on in the service. It turns reverb on, restores the saved
	 * reverb position (default: the service's current preset), and then attaches the listener that
	 * applies and stores later selections.
	 */
	private void setupReverbSpinner() {

		if (equalizerConnection != null && equalizerConnection.isConnected() && !equalizerConnection.isReverbEnabled()) {

			equalizerConnection.setReverbEnabled(true);

			spinnerPresetReverb.setSelection(PreferenceManager.getDefaultSharedPreferences(this)
					.getInt("eu.garmevo.equalizer.SPINNER_PRESET_REVERB", equalizerConnection.getReverbPreset()));

			spinnerPresetReverb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

					if (equalizerConnection != null && equalizerConnection.hasReverb()) {

						// The preset index the service reports back is what gets stored, not the
						// raw position.
						equalizerConnection.setReverbPreset(position);

						// Save position to preferences
						PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
								.putInt("eu.garmevo.equalizer.SPINNER_PRESET_REVERB", equalizerConnection.getReverbPreset())
								.apply();

						updateSeekBars();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {} // Ignore
			});
		}
	}

	/**
	 * Offers to open an enabled system audio control panel. The neutral button hides this offer
	 * for good by setting CONTROL_PANEL_CHECKED.
	 */
	private void showControlPanelDialog() {

		if (ControlPanelUtils.hasEnabledControlPanel(this)) {

			if (!PreferenceManager.getDefaultSharedPreferences(this)
					.getBoolean("eu.garmevo.equalizer.CONTROL_PANEL_CHECKED", false)) {

				new MaterialDialog.Builder(MainActivity.this)
						.title(R.string.control_panel_dialog_title)
						.content(R.string.control_panel_dialog_content)
						.positiveText(R.string.control_panel_dialog_launch)
						.negativeText(R.string.control_panel_dialog_cancel)
						.neutralText(R.string.control_panel_dialog_hide)
						.onAny(new MaterialDialog.SingleButtonCallback() {

							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {

								switch (which) {

									case POSITIVE:
										ControlPanelUtils.openControlPanel(MainActivity.this);
										break;

									case NEUTRAL:

										PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
												.putBoolean("eu.garmevo.equalizer.CONTROL_PANEL_CHECKED", true)
												.apply();
										break;
								}
							}
						})
						.show();
			}
		}
	}

	/**
	 * With pro it asks for consent and stores the answer; without pro it runs the purchase flow
	 * first, then shows this dialog again after a purchase. Refusing, cancelling or not purchasing
	 * unchecks the loudness switch.
	 */
	private void showLoudnessPermissionDialog() {

		if (isProUnlocked()) {

			new MaterialDialog.Builder(MainActivity.this)
					.title(R.string.loudness_enhancer)
					.content(R.string.permission_loudness_enhancer_content)
					.positiveText(R.string.permission_loudness_enhancer_button)
					.negativeText(R.string.permission_loudness_enhancer_cancel)
					.onAny(new MaterialDialog.SingleButtonCallback() {

						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {

							switch (which) {

								case POSITIVE:
									PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
											.putBoolean("eu.garmevo.equalizer.PERMISSION_LOUDNESS_ENHANCER", true)
											.apply();

									// With the flag now stored, this call passes the consent check
									// and switches the effect on.
									MainActivity.this.setLoudnessEnhancerEnabled(true);
									break;

								case NEGATIVE:
									PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
											.putBoolean("eu.garmevo.equalizer.PERMISSION_LOUDNESS_ENHANCER", false)
											.apply();

									switchLoudnessEnhancer.setChecked(false);
									break;
							}
						}
					})
					.cancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
									.putBoolean("eu.garmevo.equalizer.PERMISSION_LOUDNESS_ENHANCER", false)
									.apply();

							switchLoudnessEnhancer.setChecked(false);
						}
					})
					.show();
		} else {

			addResultListener(new OnBillingResultListener() {

				@Override
				public void onBillingResult(boolean purchased) {

					if (purchased) {

						showLoudnessPermissionDialog();
					} else {

						switchLoudnessEnhancer.setChecked(false);
					}

					// Unregisters after one result so a later purchase does not reopen the dialog.
					removeResultListener(this);
				}
			});
			showPurchaseDialog();
		}
	}

	/**
	 * When the system would not show a rationale (first request or a permanent refusal), an
	 * explanation dialog comes first; otherwise the system prompt is shown directly. Declining the
	 * dialog unchecks bass boost, the feature that asked for the permission.
	 */
	private void requestAudioPermission() {

		if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.RECORD_AUDIO)) {

			new MaterialDialog.Builder(this)
					.title(R.string.permission_record_audio_title)
					.content(R.string.permission_record_audio_content)
					.positiveText(R.string.permission_record_audio_button)
					.negativeText(R.string.permission_record_audio_cancel)
					.onAny(new MaterialDialog.SingleButtonCallback() {

						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {

							switch (which) {

								case POSITIVE:
									// Request code 1 is the value onRequestPermissionsResult
									// matches.
									ActivityCompat.requestPermissions(MainActivity.this,
											new String[]{Manifest.permission.RECORD_AUDIO}, 1);
									break;

								case NEGATIVE:
									switchBassBoost.setChecked(false);
									break;
							}
						}
					})
					.cancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {

							switchBassBoost.setChecked(false);
						}
					})
					.show();
		} else {

			ActivityCompat.requestPermissions(MainActivity.this,
					new String[]{Manifest.permission.RECORD_AUDIO}, 1);
		}
	}

	/**
	 * Binds views, routes hardware volume keys to the music stream, and warns when billing is
	 * unavailable. The control panel offer, the pre-KitKat hiding and the ad load run only when
	 * RECORD_AUDIO is already granted; otherwise the permission request starts instead.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		ButterKnife.bind(this);

		setSupportActionBar(toolbar);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if (!isBillingSupported()) {

			Snackbar.make(coordinator, R.string.api_error, Snackbar.LENGTH_LONG).show();
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			// Permission to record audio was denied and should be requested
			requestAudioPermission();
		} else {

			showControlPanelDialog();

			// Below KitKat, hide the loudness enhancer
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

				// LoudnessEnhancer is an API 19 effect, so its controls are hidden and the label
				// changed on older versions.
				seekBarLoudnessEnhancerLevel.setVisibility(View.GONE);
				switchLoudnessEnhancer.setVisibility(View.GONE);
				textVolume.setText(R.string.volume);
			}

			// Ads load only when the banner is not already showing and pro is not unlocked.
			if (bannerAd.getVisibility() != View.VISIBLE && !isProUnlocked()) {

				loadAdBanner();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// Kept so the billing listener can hide the remove-ads item later.
		optionsMenu = menu;

		if (isProUnlocked()) {

			menu.findItem(R.id.action_remove_ads).setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * With start on boot enabled and a live connection, saves a snapshot of all effect values
	 * under ON_BOOT_* keys before the activity goes away.
	 */
	@Override
	protected void onDestroy() {

		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("eu.garmevo.equalizer.START_ON_BOOT", false)) {

			if (equalizerConnection != null && equalizerConnection.isConnected()) {

				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putInt("eu.garmevo.equalizer.ON_BOOT_BAND0", equalizerConnection.getBandLevel(0))
						.putInt("eu.garmevo.equalizer.ON_BOOT_BAND1", equalizerConnection.getBandLevel(1))
						.putInt("eu.garmevo.equalizer.ON_BOOT_BAND2", equalizerConnection.getBandLevel(2))
						.putInt("eu.garmevo.equalizer.ON_BOOT_BAND3", equalizerConnection.getBandLevel(3))
						.putInt("eu.garmevo.equalizer.ON_BOOT_BAND4", equalizerConnection.getBandLevel(4))
						.putBoolean("eu.garmevo.equalizer.ON_BOOT_BASSBOOST_ENABLED", equalizerConnection.isBassBoostEnabled())
						.putInt("eu.garmevo.equalizer.ON_BOOT_BASSBOOST_LEVEL", equalizerConnection.getBassBoostStrength())
						.putBoolean("eu.garmevo.equalizer.ON_BOOT_VIRTUALIZER_ENABLED", equalizerConnection.isVirtualizerEnabled())
						.putInt("eu.garmevo.equalizer.ON_BOOT_VIRTUALIZER_LEVEL", equalizerConnection.getVirtualizerStrength())
						.putBoolean("eu.garmevo.equalizer.ON_BOOT_LOUDNESS_ENHANCER_ENABLED", equalizerConnection.isLoudnessEnhancerEnabled())
						.putInt("eu.garmevo.equalizer.ON_BOOT_LOUDNESS_ENHANCER_LEVEL", equalizerConnection.getLoudnessEnhancerGain())
						.apply();
			}
		}

		// Stops purchase results from reaching this destroyed activity.
		removeResultListener(hideAdListener);

		super.onDestroy();
	}

	/**
	 * Volume up and down are consumed here and adjust only the music stream without the system
	 * panel. The round volume bar is synced right after.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;
		int direction = AudioManager.ADJUST_SAME;

		switch (keyCode) {

			case KeyEvent.KEYCODE_VOLUME_UP:

				handled = true;
				direction = AudioManager.ADJUST_RAISE;
				break;

			case KeyEvent.KEYCODE_VOLUME_DOWN:

				handled = true;
				direction = AudioManager.ADJUST_LOWER;
				break;
		}

		if (direction != AudioManager.ADJUST_SAME) {

			audioManager.adjustStreamVolume(
					AudioManager.STREAM_MUSIC, direction, 0);
			seekBarVolumeLevel.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		}

		// Other keys go on to the default handling.
		return handled || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {

			case R.id.action_theme:

				startActivity(new Intent(MainActivity.this, ThemeChooserActivity.class));
				handled = true;
				break;

			case R.id.action_remove_ads:

				showPurchaseDialog();
				handled = true;
				break;

			case R.id.action_about:

				startActivity(new Intent(MainActivity.this, AboutActivity.class));
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {

		if (headsetReceiver != null) {

			unregisterReceiver(headsetReceiver);
			headsetReceiver = null;
		}

		// Unbinds without stopping the service, so effects keep running and onResume can
		// reconnect.
		unbindEqualizerService(false);

		// This is the counterpart of the Inquiry.newInstance call in onResume.
		Inquiry.destroy(MainActivity.this);

		super.onPause();
	}

	/**
	 * Request code 1 is the audio permission request. Granting it enables bass boost and starts
	 * the visualizer. Refusing it unchecks bass boost and, when asking again is no longer
	 * possible, offers a link to the app's settings.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		switch (requestCode) {

			// Record audio permission request
			case 1:

				if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Runs the enable path again now that the permission check inside it passes.
					setBassBoostEnabled(true);
					setupVisualizer();

					LogUtils.logInfo("Record audio permission granted");
				} else {

					switchBassBoost.setChecked(false);

					// When shouldShowRequestPermissionRationale returns false, asking again is not offered. The
					// snackbar instead links to the app's system settings page.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.RECORD_AUDIO)) {

						Snackbar snackbar = Snackbar.make(coordinator, R.string.permission_record_audio_denied, Snackbar.LENGTH_LONG)
								.setAction(R.string.permission_record_audio_settings, new View.OnClickListener() {

									@Override
									public void onClick(View v) {

										Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
												Uri.parse("package:" + MainActivity.this.getPackageName()));
										intent.addCategory(Intent.CATEGORY_DEFAULT);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

										MainActivity.this.startActivityForResult(intent, 1);
									}
								});
						snackbar.show();
					}

					LogUtils.logInfo("Record audio permission denied");
				}

				break;
		}
	}

	/**
	 * The order matters: the database must exist before setupControls, because reconnecting
	 * rebuilds the preset spinner and queries user presets. The receiver must be registered for
	 * headset changes to reach the virtualizer bar.
	 */
	@Override
	protected void onResume() {

		super.onResume();

		if (isBillingSupported()) {

			addResultListener(hideAdListener);
		}

		Inquiry.newInstance(this, "EQUALIZER")
				.build();

		// The receiver is dropped in onPause
		if (headsetReceiver == null) {

			// onPause nulls the receiver, so a fresh one is created for each resume after a pause.
			headsetReceiver = new HeadsetStateReceiver();
		}

		IntentFilter headsetReceiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		headsetReceiverFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		headsetReceiverFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		headsetReceiverFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		// Registered on every resume to balance the unregister in onPause.
		registerReceiver(headsetReceiver, headsetReceiverFilter);

		setupControls();
	}
}
