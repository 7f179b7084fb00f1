/*
 * Drives the equalizer screen: the presenter pushes state in through the setters, and the band
 * seek bars, effect knobs, switches, reverb controls and the presets bottom sheet send user
 * actions back to it. Enable flags set by the presenter are combined with the master equalizer
 * flag in the refresh methods, which disable controls and animate their values back to neutral
 * when an effect is off. Progress changes are animated through ObjectAnimator; running animators
 * are kept per view id so a newer update cancels an older one. Band seek bar changes redraw the
 * response curve, which shares one combo chart with the gain columns drawn from setGains.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Property;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;

import io.realm.OrderedRealmCollection;

import java.util.ArrayList;
import java.util.List;

public class EqualizerFragment
        extends MvpFragment<EqualizerPresenter, FragmentEqualizerBinding>
        implements EqualizerView {
    /**
     * Animator properties for SeekBar progress, CircularSeekBar progress and view scale, passed to
     * ObjectAnimator in setBandProgress, setKnobProgress and animateFabScale.
     */
    public static final Property<SeekBar, Integer> SEEKBAR_PROGRESS = new SeekBarProgressProperty(Integer.class, "progress");
    public static final Property<CircularSeekBar, Integer> KNOB_PROGRESS = new CircularSeekBarProgressProperty(Integer.class, "progress");
    public static final Property<View, Float> VIEW_SCALE = new ViewScaleProperty(Float.class, "scale");


    /**
     * Set when the options menu is inflated; stays null before that, so setSaveMenuVisible does
     * nothing until then.
     */
    public Menu menu;
    public BottomSheetBehavior<ConstraintLayout> bottomSheet;
    /**
     * Last gains array from the presenter, drawn as columns; null until setGains is first called,
     * which updateGainsChart treats the same as all zeros.
     */
    public double[] gains;
    /**
     * Running progress animators keyed by the animated view's id, at most one per view;
     * setBandProgress and setKnobProgress replace the entry and clearAnimators cancels them all.
     */
    public SparseArray<Animator> animators = new SparseArray<Animator>();
    /**
     * One entry per band holding the direction of the last label alpha animation started (the sign
     * from Float.compare), so refreshBandLabel does not restart an animation already heading to
     * the same target; filled with five zeros in onBindingReady.
     */
    public List<Integer> bandAlphas = new ArrayList<Integer>(5);
    /**
     * The current presets FAB scale animation set, kept so it can be cancelled before a new one
     * starts.
     */
    public Animator animator = null;
    public boolean equalizerEnabled = false;
    /**
     * The *Enabled flags say whether the presenter allows an effect; each is ANDed with
     * equalizerEnabled before a control is enabled or given a nonzero value.
     */
    public boolean bandsEnabled = false;
    public boolean bassBoostEnabled = false;
    public boolean virtualizerEnabled = false;
    public boolean loudnessEnabled = false;
    public boolean reverbEnabled = false;
    /**
     * The *On flags are a further condition: the refresh*Switch methods enable a knob only when
     * the master flag, the effect's enabled flag and this flag are all true.
     */
    public boolean bassBoostOn = false;
    public boolean virtualizerOn = false;
    public boolean loudnessOn = false;
    /**
     * Guards that keep a second reset or info dialog from opening while one is already up; cleared
     * through the static setters below.
     */
    public boolean confirmDialogShown = false;
    public boolean infoDialogShown = false;
    /**
     * Column color for the gains chart, computed on first use; 0 means it has not been computed
     * yet.
     */
    public int accentColor = 0;

    public static EqualizerFragment newInstance() {
        return new EqualizerFragment();
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        // The menu reference is kept so the save item's visibility can be changed later.
        inflater.inflate(R.menu.menu_equalizer, menu);
        this.menu = menu;
    }

    @Override
    public boolean b(MenuItem item) {
        // Returns true only for the save, clear and reset items, each forwarded to the presenter;
        // any other id returns false.
        switch (item.getItemId()) {
            case R.id.action_save:
                getPresenter().onSaveClicked();
                return true;
            case R.id.action_clear:
                getPresenter().onClearClicked();
                return true;
            case R.id.action_reset:
                getPresenter().onResetClicked();
                return true;
        }
        return false;
    }

    @Override
    public void onBindingReady(FragmentEqualizerBinding binding, Bundle savedInstanceState) {
        ((ba) a()).a(binding.toolbar);
        v(true);
        initBottomSheet();
        tintButtons();
        initSeekBarListeners();
        initFabs();
        initSwitchListeners();
        refreshChart();
        // Starts with everything disabled: this hides the presets sheet and zeroes all bands and
        // effects until the presenter reports the real state.
        setEqualizerEnabled(false);

        // refreshBandLabel reads and writes these slots by band index, so there must be exactly
        // one per band (0 to 4).
        for (int i = 0; i < 5; ++i) {
            bandAlphas.add(Integer.valueOf(0));
        }

        super.onBindingReady(binding, savedInstanceState);
    }

    @Override
    public FragmentEqualizerBinding createBinding(LayoutInflater inflater, ViewGroup container,
                                                  Bundle savedInstanceState) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_equalizer, container, false);
    }

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        // The presenter gets the activity result first; only if it returns false does the result
        // go to the superclass.
        if (!getPresenter().handleActivityResult(requestCode, resultCode, data)) {
            super.a(requestCode, resultCode, data);
        }
    }

    @Override
    public void a(int requestCode, String[] permissions, int[] results) {
        getPresenter().onRequestPermissionsResult(requestCode, permissions, results);
    }

    @Override
    public void setTitle2(String title) {
        a().setTitle(title);
    }

    @Override
    public void setPresets(OrderedRealmCollection<Preset> data) {
        // Builds a new adapter over the given collection with a vertical layout, a divider in the
        // theme's divider color and a list listener; item actions come back through
        // OnPresetActionListener.
        PresetAdapter adapter = new PresetAdapter(data, new OnPresetActionListener());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        Hi dividerItemDecoration = new Hi(getContext(), 1);
        dividerItemDecoration.a(new ColorDrawable(ThemeUtils.getDividerColor(getContext())));

        getBinding().presetsSheet.presetList.setLayoutManager(layoutManager);
        getBinding().presetsSheet.presetList.a(dividerItemDecoration);
        getBinding().presetsSheet.presetList.setAdapter(adapter);
        getBinding().presetsSheet.presetList.a(new PresetListListener(this));
    }

    @Override
    public void showMessage(String message) {
        Snackbar.make(getBinding().coordinator, message, Snackbar.LENGTH_LONG).m();
    }

    @Override
    public void loadAds(boolean adsEnabled) {
        El.a(getContext(), d(R.string.equalizer_presets_record_title));

        zl.Builder builder = new zl.Builder();
        builder.b("B3EEABB8EE11C2BE770B684D95219ECB");
        builder.b("F6809B4651C19EFF40CB4DB9FE630440");
        builder.b("00E3A587C848E7332ACEB93EEF2C2B9F");
        builder.b("21A20030A474088624C35E8B4677ADFF");
        builder.b("046AE7786B4683E6831721F7AD25ACE5");
        zl adRequest = builder.a();

        getBinding().adView.setVisibility(View.GONE);
        getBinding().adView.a(adRequest);
        getBinding().adView.setAdListener(new BannerAdListener(this));
    }

    @Override
    public void setSaveMenuVisible(boolean visible) {
        // Calls made before the menu exists are dropped rather than remembered.
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.action_save);
            item.setVisible(visible);
        }
    }

    @Override
    public void setEqualizerEnabled(boolean enabled) {
        // Stored first because every refresh method below reads equalizerEnabled.
        this.equalizerEnabled = enabled;
        // CompoundButton reports only real state changes, so this call reaches
        // OnEqualizerSwitchChangeListener, and from there the presenter, only when the checked
        // state actually flips.
        getBinding().switchEqualizer.setChecked(enabled);
        refreshBands();
        refreshBassBoostSection();
        refreshVirtualizerSection();
        refreshLoudnessSection();
        refreshReverbSection();
        // Any FAB animation still running is cancelled before animateFabScale starts a new
        // shrink-and-grow sequence.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        animateFabScale(enabled);
        // Turning the equalizer off also hides the presets sheet; turning it on leaves the sheet
        // where it was.
        if (!enabled) {
            setBottomSheetExpanded(false);
        }
    }

    @Override
    public void setBandsEnabled(boolean enabled) {
        this.bandsEnabled = enabled;
        refreshBands();
    }

    @Override
    public void setBassBoostEnabled(boolean enabled) {
        this.bassBoostEnabled = enabled;
        refreshBassBoostSection();
    }

    @Override
    public void setBassBoostOn(boolean on) {
        this.bassBoostOn = on;
        refreshBassBoostSwitch();
    }

    @Override
    public void setVirtualizerEnabled(boolean enabled) {
        this.virtualizerEnabled = enabled;
        refreshVirtualizerSection();
    }

    @Override
    public void setVirtualizerOn(boolean on) {
        this.virtualizerOn = on;
        refreshVirtualizerSwitch();
    }

    @Override
    public void setLoudnessEnabled(boolean enabled) {
        this.loudnessEnabled = enabled;
        refreshLoudnessSection();
    }

    @Override
    public void setLoudnessOn(boolean on) {
        this.loudnessOn = on;
        refreshLoudnessSwitch();
    }

    @Override
    public void setReverbEnabled(boolean enabled) {
        this.reverbEnabled = enabled;
        refreshReverbSection();
    }

    @Override
    public void setReverbPreset(int bandIndex, boolean animated) {
        // While the equalizer or reverb is off, the reverb bar is forced to position 0 whatever
        // was requested.
        if (!equalizerEnabled || !reverbEnabled) {
            bandIndex = 0;
        }

        SeekBar bandSeekBar = getBinding().effects.reverb.reverbSeekBar;

        // Positions 1 to 6 pass through unchanged and any other value, negative or larger, becomes
        // 0; for example 9 is shown as 0.
        switch (bandIndex) {
            case 1:
                bandIndex = 1;
                break;
            case 2:
                bandIndex = 2;
                break;
            case 3:
                bandIndex = 3;
                break;
            case 4:
                bandIndex = 4;
                break;
            case 5:
                bandIndex = 5;
                break;
            case 6:
                bandIndex = 6;
                break;
            default:
                bandIndex = 0;
                break;
        }

        setBandProgress(bandSeekBar, bandIndex, animated);
    }

    @Override
    public void setBandLevel(int bandIndex, double value, boolean animated) {
        // A disabled band is drawn at level 0, the middle of the bar, rather than at its stored
        // level.
        if (!equalizerEnabled || !bandsEnabled) {
            value = 0;
        }

        SeekBar bandSeekBar = getBandSeekBar(bandIndex);
        // Maps a level in -1..1 onto 0..max: with max 100, a level of 0.5 gives (0.5 + 1) / 2 *
        // 100 = 75, and 0 gives 50. OnBandsSeekBarChangeListener applies the inverse.
        value = (value + 1) / 2;
        value *= bandSeekBar.getMax();

        setBandProgress(bandSeekBar, (int) Math.round(value), animated);
    }

    @Override
    public void setBassBoostLevel(double value, boolean animated) {
        if (!equalizerEnabled || !bassBoostEnabled) {
            value = 0;
        }

        CircularSeekBar bassBoostSeekBar = getBinding().effects.knobs.bassBoostKnob;
        // Effect levels run 0..1 and scale straight onto the knob range: with max 100, 0.42 rounds
        // to 42.
        double progress = value * bassBoostSeekBar.getMax();

        setKnobProgress(bassBoostSeekBar, (int) Math.round(progress), animated);
        // The switch is checked for any nonzero level; the switch listeners ignore this change
        // because the button is not pressed.
        getBinding().effects.knobs.bassBoostSwitch.setChecked(Double.compare(value, 0) != 0);
    }

    @Override
    public void setLoudnessLevel(double value, boolean animated) {
        if (!equalizerEnabled || !loudnessEnabled) {
            value = 0;
        }

        CircularSeekBar loudnessSeekBar = getBinding().effects.knobs.loudnessKnob;
        double progress = value * loudnessSeekBar.getMax();

        setKnobProgress(loudnessSeekBar, (int) Math.round(progress), animated);
        getBinding().effects.knobs.loudnessSwitch.setChecked(Double.compare(value, 0) != 0);
    }

    @Override
    public void setVirtualizerLevel(double value, boolean animated) {
        if (!equalizerEnabled || !virtualizerEnabled) {
            value = 0;
        }

        CircularSeekBar virtualizerSeekBar = getBinding().effects.knobs.virtualizerKnob;
        double progress = value * virtualizerSeekBar.getMax();

        setKnobProgress(virtualizerSeekBar, (int) Math.round(progress), animated);
        getBinding().effects.knobs.virtualizerSwitch.setChecked(Double.compare(value, 0) != 0);
    }

    @Override
    public void setVolumeLevel(double volumeLevel, boolean animated) {
        CircularSeekBar volumeSeekBar = getBinding().effects.knobs.volumeKnob;
        setKnobProgress(volumeSeekBar, (int) Math.round(volumeLevel * volumeSeekBar.getMax()), animated);
    }

    @Override
    public void setGains(double[] bands) {
        // The array is stored by reference and redrawn immediately.
        gains = bands;
        updateGainsChart();
    }

    @Override
    public void clearAnimators() {
        // Cancels every running progress animation, then starts over with an empty map instead of
        // removing entries one at a time.
        for (int i = 0; i < animators.size(); ++i) {
            animators.valueAt(i).cancel();
        }
        animators = new SparseArray<Animator>();
    }

    @Override
    public void showPresetOptionsDialog() {
        new MaterialDialog.Builder(getContext())
                .title(R.string.equalizer_presets_record_title)
                .content(R.string.equalizer_presets_record_message)
                .positiveText(R.string.equalizer_presets_record_positive)
                .negativeText(R.string.equalizer_presets_record_negative)
                .neutralText(R.string.equalizer_presets_record_neutral)
                .onPositive(new PresetOptionsPositiveCallback(this))
                .onNeutral(new PresetOptionsNeutralCallback(this))
                .show();
    }

    public void setBottomSheetExpanded(boolean expanded) {
        // The state is STATE_COLLAPSED only when expansion is asked for and the equalizer is on;
        // otherwise STATE_HIDDEN, so the sheet cannot be opened while the equalizer is off.
        bottomSheet.c(expanded && equalizerEnabled ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_HIDDEN);
    }

    @Override
    public void showNoticeDialog() {
        new MaterialDialog.Builder(getContext())
                .title(R.string.equalizer_dialog_what_title)
                .content(R.string.equalizer_dialog_what_description)
                .positiveText(R.string.equalizer_dialog_positive)
                .show();
    }

    @Override
    public void showInfoDialog() {
        // The flag is set before the dialog is shown, so repeated calls open only one dialog until
        // it is cleared through setInfoDialogShown.
        if (!infoDialogShown) {
            infoDialogShown = true;

            new MaterialDialog.Builder(getContext())
                    .title(R.string.equalizer_dialog_title)
                    .content(R.string.equalizer_dialog_description)
                    .positiveText(R.string.equalizer_dialog_continue)
                    .negativeText(R.string.equalizer_dialog_cancel)
                    .onPositive(new InfoDialogPositiveCallback(this))
                    .dismissListener(new InfoDialogDismissListener(this))
                    .show();
        }
    }

    @Override
    public void showResetDialog() {
        // Same single-dialog guard as showInfoDialog, using confirmDialogShown, cleared through
        // setConfirmDialogShown.
        if (!confirmDialogShown) {
            confirmDialogShown = true;

            new MaterialDialog.Builder(getContext())
                    .title(R.string.equalizer_dialog_reset_title)
                    .content(R.string.equalizer_dialog_reset_description)
                    .positiveText(R.string.equalizer_dialog_reset_continue)
                    .negativeText(R.string.equalizer_dialog_reset_cancel)
                    .onPositive(new ResetDialogPositiveCallback(this))
                    .dismissListener(new ResetDialogDismissListener(this))
                    .show();
        }
    }

    @Override
    public void showClearDialog() {
        new MaterialDialog.Builder(getContext())
                .title(R.string.equalizer_dialog_clear_title)
                .content(R.string.equalizer_dialog_clear_description)
                .positiveText(R.string.equalizer_dialog_clear_continue)
                .negativeText(R.string.equalizer_dialog_clear_cancel)
                .onPositive(new ClearDialogPositiveCallback(this))
                .show();
    }

    /**
     * Each of these static accessors returns the same presenter typed as EqualizerHost; the
     * listener classes below cast the result to EqualizerPresenter before calling it.
     */
    public static EqualizerHost presenterForEqualizerBands(EqualizerFragment fragment) {
        return fragment.getPresenter();
    }

    public static EqualizerHost presenterForBands(EqualizerFragment fragment) {
        return fragment.getPresenter();
    }

    public static EqualizerHost presenterForBandsReset(EqualizerFragment fragment) {
        return fragment.getPresenter();
    }

    public static EqualizerHost presenterForEqualizerSwitch(EqualizerFragment fragment) {
        return fragment.getPresenter();
    }

    public static EqualizerHost presenterForBassBoostSwitch(EqualizerFragment fragment) {
        return fragment.getPresenter();
    }

    public static EqualizerHost presenterForVirtualizerSwitch(EqualizerFragment fragment) {
        return fragment.getPresenter();
    }

    public static EqualizerHost presenterForLoudnessSwitch(EqualizerFragment fragment) {
        return fragment.getPresenter();
    }

    public static EqualizerHost presenterForAudioEffects(EqualizerFragment fragment) {
        return fragment.getPresenter();
    }

    public static EqualizerHost presenterForSettings(EqualizerFragment fragment) {
        return fragment.getPresenter();
    }

    public static EqualizerHost presenterForReverbPreset(EqualizerFragment fragment) {
        return fragment.getPresenter();
    }

    public static EqualizerHost presenterForPresets(EqualizerFragment fragment) {
        return fragment.getPresenter();
    }

    public static EqualizerHost presenterForPresetList(EqualizerFragment fragment) {
        return fragment.getPresenter();
    }

    public static EqualizerHost presenterForPresetApplied(EqualizerFragment fragment) {
        return fragment.getPresenter();
    }

    public static EqualizerHost presenterForReverbList(EqualizerFragment fragment) {
        return fragment.getPresenter();
    }

    public static EqualizerHost presenterForBassLevel(EqualizerFragment fragment) {
        return fragment.getPresenter();
    }

    public static EqualizerHost presenterForVirtualizerSeek(EqualizerFragment fragment) {
        return fragment.getPresenter();
    }

    public static EqualizerHost presenterForLoudnessSeek(EqualizerFragment fragment) {
        return fragment.getPresenter();
    }

    public static EqualizerHost presenterForVolumeBand(EqualizerFragment fragment) {
        return fragment.getPresenter();
    }

    public static EqualizerHost presenterForReverbSeekBar(EqualizerFragment fragment) {
        return fragment.getPresenter();
    }

    public static EqualizerHost presenterForReverbButton(EqualizerFragment fragment) {
        return fragment.getPresenter();
    }

    public static EqualizerHost presenterForBassBoostSeek(EqualizerFragment fragment) {
        return fragment.getPresenter();
    }

    public static EqualizerHost presenterForLoudnessLevel(EqualizerFragment fragment) {
        return fragment.getPresenter();
    }

    public static EqualizerHost presenterForVolumeSeek(EqualizerFragment fragment) {
        return fragment.getPresenter();
    }

    public static EqualizerHost presenterForPresetDialogs(EqualizerFragment fragment) {
        return fragment.getPresenter();
    }

    /**
     * Static helpers that let the listener and callback classes read or change this fragment's
     * state; the setters return the value they were given.
     */
    public static boolean isEqualizerEnabled(EqualizerFragment fragment) {
        return fragment.equalizerEnabled;
    }

    public static void updateBandLabel(EqualizerFragment fragment, int bandIndex) {
        fragment.refreshBandLabel(bandIndex);
    }

    public static void refreshEqualizerCurve(EqualizerFragment fragment) {
        fragment.updateEqualizerCurve();
    }

    public static void refreshPresetList(EqualizerFragment fragment) {
        fragment.scrollPresetsToTop();
    }

    public static void openNewPresetDialog(EqualizerFragment fragment) {
        fragment.showNewPresetDialog();
    }

    public static void applyPreset(EqualizerFragment fragment, Preset preset) {
        fragment.showApplyPresetDialog(preset);
    }

    public static void renamePreset(EqualizerFragment fragment, Preset preset) {
        fragment.showRenamePresetDialog(preset);
    }

    public static void deletePreset(EqualizerFragment fragment, Preset preset) {
        fragment.showDeletePresetDialog(preset);
    }

    public static Animator setAnimator(EqualizerFragment fragment, Animator animator) {
        fragment.animator = animator;
        return animator;
    }

    public static boolean setInfoDialogShown(EqualizerFragment fragment, boolean shown) {
        fragment.infoDialogShown = shown;
        return shown;
    }

    public static List getBandAlphas(EqualizerFragment fragment) {
        return fragment.bandAlphas;
    }

    public static boolean setConfirmDialogShown(EqualizerFragment fragment, boolean shown) {
        fragment.confirmDialogShown = shown;
        return shown;
    }

    public static BottomSheetBehavior getBottomSheet(EqualizerFragment fragment) {
        return fragment.bottomSheet;
    }

    private class OnPresetActionListener implements PresetAdapter.OnPresetActionListener {
        @Override
        public void onPresetApplied(Preset preset) {
            ((EqualizerPresenter) presenterForPresetApplied(EqualizerFragment.this)).applyPreset(preset);
            setBottomSheetExpanded(false);
            refreshPresetList(EqualizerFragment.this);
        }

        @Override
        public void onApplyRequested(Preset preset) {
            // Apply, rename and delete requests open a confirmation or input dialog first; the
            // presenter is reached only from those dialogs' callbacks.
            applyPreset(EqualizerFragment.this, preset);
        }

        @Override
        public void onRenameRequested(Preset preset) {
            renamePreset(EqualizerFragment.this, preset);
            refreshPresetList(EqualizerFragment.this);
        }

        @Override
        public void onDeleteRequested(Preset preset) {
            deletePreset(EqualizerFragment.this, preset);
            refreshPresetList(EqualizerFragment.this);
        }
    }

    private class OnReverbSeekBarChangeListener extends OnSeekBarChangeListenerAdapter {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are forwarded; programmatic updates from setReverbPreset must not
            // call back into the presenter.
            if (fromUser) {
                // Positions 0 to 5 pass through and any other value, including negatives, becomes
                // 6.
                switch (progress) {
                    case 0:
                        progress = 0;
                        break;
                    case 1:
                        progress = 1;
                        break;
                    case 2:
                        progress = 2;
                        break;
                    case 3:
                        progress = 3;
                        break;
                    case 4:
                        progress = 4;
                        break;
                    case 5:
                        progress = 5;
                        break;
                    default:
                        progress = 6;
                        break;
                }
                ((EqualizerPresenter) presenterForReverbSeekBar(EqualizerFragment.this)).setReverbPreset(progress);
            }
        }
    }

    /**
     * Each reverb button carries a fixed position 0 to 6 (set in initSeekBarListeners) matching
     * the reverb seek bar scale.
     */
    private class OnReverbButtonClickListener implements View.OnClickListener {
        public final int buttonIndex;

        public OnReverbButtonClickListener(int buttonIndex) {
            this.buttonIndex = buttonIndex;
        }

        @Override
        public void onClick(View v) {
            ((EqualizerPresenter) presenterForReverbButton(EqualizerFragment.this)).setReverbPreset(buttonIndex);
        }
    }

    private class OnBandsSeekBarChangeListener extends OnSeekBarChangeListenerAdapter {
        public int bandIndex;
        public OnBandsSeekBarChangeListener(int bandIndex) {
            this.bandIndex = bandIndex;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The curve and the label follow every progress change, including animated ones
            // started by setBandLevel, so they track the bar during the animation.
            refreshEqualizerCurve(EqualizerFragment.this);
            updateBandLabel(EqualizerFragment.this, bandIndex);
            // Only user changes are sent back, as a level in -1..1: with max 100, progress 75
            // gives 75 / 100 * 2 - 1 = 0.5.
            if (fromUser) {
                ((EqualizerPresenter) presenterForBands(EqualizerFragment.this)).setBandLevel(bandIndex, (((double) progress) / seekBar.getMax()) * 2 - 1);
            }
        }
    }

    private class OnBassBoostSeekBarChangeListener extends OnCircularSeekBarChangeListenerAdapter {
        @Override
        public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {
            // The knob listeners forward progress / max (0..1) only for user changes, so
            // animations started by the presenter's own setters do not loop back.
            if (fromUser) {
                ((EqualizerPresenter) presenterForBassBoostSeek(EqualizerFragment.this)).setBassBoost((((double) progress) / seekBar.getMax()));
            }
        }
    }

    private class OnVirtualizerSeekBarChangeListener extends OnCircularSeekBarChangeListenerAdapter {
        @Override
        public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                ((EqualizerPresenter) presenterForVirtualizerSeek(EqualizerFragment.this)).setVirtualizer((((double) progress) / seekBar.getMax()));
            }
        }
    }

    private class OnLoudnessEnhancerSeekBarChangeListener extends OnCircularSeekBarChangeListenerAdapter {
        @Override
        public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                ((EqualizerPresenter) presenterForLoudnessSeek(EqualizerFragment.this)).setLoudness((((double) progress) / seekBar.getMax()));
            }
        }
    }

    private class OnVolumeSeekBarChangeListener extends OnCircularSeekBarChangeListenerAdapter {
        @Override
        public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                ((EqualizerPresenter) presenterForVolumeSeek(EqualizerFragment.this)).setVolume(((double) progress) / seekBar.getMax());
            }
        }
    }

    private class OnFabAddPresetClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            openNewPresetDialog(EqualizerFragment.this);
        }
    }

    private class OnFabShowPresetsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // While the equalizer is off the FAB asks the presenter to turn it on instead of
            // opening the sheet.
            if (isEqualizerEnabled(EqualizerFragment.this)) {
                setBottomSheetExpanded(true);
            } else {
                ((EqualizerPresenter) presenterForPresets(EqualizerFragment.this)).setEqualizerEnabled(true);
            }
        }
    }

    /**
     * Has no isPressed check, so a programmatic change of the checked state also reaches the
     * presenter.
     */
    private class OnEqualizerSwitchChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ((EqualizerPresenter) presenterForEqualizerSwitch(EqualizerFragment.this)).setEqualizerEnabled(isChecked);
        }
    }

    private class OnBassBoostSwitchChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // isPressed filters out setChecked calls from setBassBoostLevel and similar setters;
            // only a touch on the switch reaches the presenter.
            if (buttonView.isPressed()) {
                ((EqualizerPresenter) presenterForBassBoostSwitch(EqualizerFragment.this)).onBassBoostSwitchChanged(isChecked);
            }
        }
    }

    private class OnVirtualizerSwitchChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.isPressed()) {
                ((EqualizerPresenter) presenterForVirtualizerSwitch(EqualizerFragment.this)).onVirtualizerSwitchChanged(isChecked);
            }
        }
    }

    private class OnLoudnessEnhancerSwitchChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.isPressed()) {
                ((EqualizerPresenter) presenterForLoudnessSwitch(EqualizerFragment.this)).onLoudnessSwitchChanged(isChecked);
            }
        }
    }

    /**
     * Base classes with empty tracking callbacks, so subclasses only implement onProgressChanged.
     */
    private abstract static class OnSeekBarChangeListenerAdapter implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Do nothing
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Do nothing
        }
    }

    private abstract static class OnCircularSeekBarChangeListenerAdapter implements CircularSeekBar.OnCircularSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(CircularSeekBar seekBar) {
            // Do nothing
        }

        @Override
        public void onStopTrackingTouch(CircularSeekBar seekBar) {
            // Do nothing
        }
    }

    /**
     * Returns true, meaning the key was consumed, only for volume up and volume down; any other
     * key code returns false.
     */
    public boolean handleVolumeKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                getPresenter().onVolumeUp();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                getPresenter().onVolumeDown();
                return true;
        }

        return false;
    }

    public final void updateEqualizerCurve() {
        // Returns early when the fragment has no context, for example when it is not attached.
        if (getContext() == null) {
            return;
        }

        boolean rtl = false;

        // The layout direction is read only on API 17 and above; older devices always get the
        // left-to-right layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration config = getContext().getResources().getConfiguration();
            rtl = config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }

        List<BLa> values = new ArrayList<>();

        // Anchor points at x 0 and x 12 with y 1 pin both ends of the curve to the middle of the
        // 0..2 range; in right-to-left order the 12 end comes first.
        if (rtl) {
            values.add(new BLa(12, 1));
        } else {
            values.add(new BLa(0, 1));
        }

        for (int i = 0; i < 5; ++i) {
            SeekBar seekBar = getBandSeekBar(i);
            // Converts progress to 0..2, where 1 is the flat middle: with max 100, progress 75
            // gives 1.5.
            float level = 2f * seekBar.getProgress() / seekBar.getMax();
            // Bands sit at x 2, 4, 6, 8 and 10 between the anchors; right-to-left mirrors them as
            // 12 - x, so band 0 moves to x 10.
            float position = 2f + (i * 2);
            if (rtl) {
                position = 12f - position;
            }
            values.add(new BLa(position, level));
        }

        if (rtl) {
            values.add(new BLa(0, 1));
        } else {
            values.add(new BLa(12, 1));
        }

        zLa line = new zLa(values);
        line.a(ThemeUtils.getAccentColor(getContext()))
                .a(true)
                .b(true)
                .c(false);

        List<zLa> lines = new ArrayList<>();

        if (values.size() > 0) {
            lines.add(line);
        }

        ALa data = new ALa();
        data.a(lines);

        List<uLa> axisValues = new ArrayList<>();
        // Eleven axis values from 0 to 2 in steps of 0.2, each given an empty string.
        for (int i = 0; i <= 10; ++i) {
            uLa axisValueX = new uLa(2f * i / 10);
            axisValueX.a("");
            axisValues.add(axisValueX);
        }

        tLa axisX = new tLa(axisValues);
        axisX.b(true)
                .c(false)
                .d(true)
                .a(Ue.c(ThemeUtils.getTextColor(getContext()), 31))
                .a(false);

        // The current column data is taken from the chart and kept, so redrawing the curve does
        // not drop the gains columns set by updateGainsChart.
        xLa mockData = getBinding().bands.chart.getComboLineColumnChartData().m();
        yLa comboData = new yLa(mockData, data);
        comboData.a(axisX);

        // The same four viewport values are used by updateGainsChart, so both halves of the chart
        // share one fixed frame; viewport calculation, zoom and interaction are turned off below
        // so it stays fixed.
        GLa viewport = new GLa();
        viewport.b = 2;
        viewport.d = 0;
        viewport.a = 0;
        viewport.c = 12;

        getBinding().bands.chart.setComboLineColumnChartData(comboData);
        getBinding().bands.chart.setViewportCalculationEnabled(false);
        getBinding().bands.chart.setMaximumViewport(viewport);
        getBinding().bands.chart.setCurrentViewport(viewport);
        getBinding().bands.chart.setMaxZoom(1);
        getBinding().bands.chart.setInteractive(false);
    }

    public final void updateGainsChart() {
        if (getContext() == null) {
            return;
        }

        // Columns are drawn only if at least one gain is nonzero; a null or all-zero array yields
        // empty column data.
        boolean hasData = false;
        if (gains != null) {
            for (double gain : gains) {
                if (gain != 0) {
                    hasData = true;
                    break;
                }
            }
        }

        // The color is computed once from the theme text color and reused on later redraws.
        if (accentColor == 0) {
            accentColor = Ue.c(ThemeUtils.getTextColor(getContext()), 15);
        }

        xLa data;

        if (hasData) {
            List<wLa> columns = new ArrayList<>(gains.length);

            for (double gain : gains) {
                List<DLa> values = new ArrayList<>();
                // Gains are shifted by +1 onto the curve's 0..2 scale, so a gain of 0 lines up
                // with the curve's middle and -0.5 is drawn at 0.5.
                values.add(new DLa((float) gain + 1, accentColor));
                columns.add(new wLa(values));
            }

            data = new xLa(columns);
            data.b(0.5f);
        } else {
            data = new xLa();
        }

        // The new columns are also set on the chart's existing combo data before that data is
        // rebuilt below.
        getBinding().bands.chart.getComboLineColumnChartData().a(data);

        List<uLa> axisValues = new ArrayList<>();
        for (int i = 0; i <= 10; ++i) {
            uLa axisValueX = new uLa(2f * i / 10);
            axisValueX.a("");
            axisValues.add(axisValueX);
        }

        tLa axisX = new tLa(axisValues);
        axisX.b(true)
                .c(false)
                .d(true)
                .a(Ue.c(ThemeUtils.getTextColor(getContext()), 31))
                .a(false);

        // The existing line data is kept, so redrawing the gains does not drop the band curve from
        // updateEqualizerCurve.
        ALa mockData = getBinding().bands.chart.getComboLineColumnChartData().n();
        yLa comboData = new yLa(data, mockData);
        comboData.a(axisX);

        GLa viewport = new GLa();
        viewport.b = 2;
        viewport.d = 0;
        viewport.a = 0;
        viewport.c = 12;

        getBinding().bands.chart.setComboLineColumnChartData(comboData);
        getBinding().bands.chart.setViewportCalculationEnabled(false);
        getBinding().bands.chart.setMaximumViewport(viewport);
        getBinding().bands.chart.setCurrentViewport(viewport);
        getBinding().bands.chart.setMaxZoom(1);
        getBinding().bands.chart.setInteractive(false);
    }

    public final void initBottomSheet() {
        // The sheet starts collapsed; the setEqualizerEnabled(false) call in onBindingReady then
        // hides it.
        bottomSheet = BottomSheetBehavior.from(getBinding().presetsSheet.sheet);
        bottomSheet.c(BottomSheetBehavior.STATE_COLLAPSED);
        // A layout change listener and a state callback are attached to the sheet, then the
        // sheet's own toolbar menu is set up.
        getBinding().presetsSheet.sheet.addOnLayoutChangeListener(new SheetLayoutChangeListener(this));
        bottomSheet.a(new SheetCallback(this));

        initToolbarMenu();
    }

    public final void initToolbarMenu() {
        getBinding().presetsSheet.toolbar.inflateMenu(R.menu.menu_bottom_sheet);
        MenuUtils.tint(getBinding().presetsSheet.toolbar.getMenu(), ThemeUtils.getIconColor(getBinding().presetsSheet.toolbar.getContext()));
        getBinding().presetsSheet.toolbar.setOnMenuItemClickListener(new SheetMenuItemClickListener(this));
    }

    public final void initFabs() {
        getBinding().fabPresets.setOnClickListener(new OnFabShowPresetsClickListener());
        getBinding().presetsSheet.fabAddPreset.setOnClickListener(new OnFabAddPresetClickListener());
    }

    public final void tintButtons() {
        TintUtils.tint(getBinding().fabPresets);
        TintUtils.tint(getBinding().presetsSheet.fabAddPreset);
        TintUtils.tint(getBinding().effects.reverb.reverbNone);
        TintUtils.tint(getBinding().effects.reverb.reverbSmallRoom);
        TintUtils.tint(getBinding().effects.reverb.reverbMediumRoom);
        TintUtils.tint(getBinding().effects.reverb.reverbLargeRoom);
        TintUtils.tint(getBinding().effects.reverb.reverbMediumHall);
        TintUtils.tint(getBinding().effects.reverb.reverbLargeHall);
        TintUtils.tint(getBinding().effects.reverb.reverbPlate);
    }

    public final void refreshChart() {
        updateEqualizerCurve();
    }

    public final void refreshBands() {
        // Bands are usable only when both the master flag and the bands flag are true; otherwise
        // every band is disabled and animated back to level 0.
        boolean enabled = equalizerEnabled && bandsEnabled;
        for (int i = 0; i < 5; ++i) {
            SeekBar seekBar = getBandSeekBar(i);
            seekBar.setEnabled(enabled);
            if (!enabled) {
                setBandLevel(i, 0, true);
            }
        }
    }

    public final SeekBar getBandSeekBar(int bandIndex) {
        // Indexes 0 to 3 pick the first four bars; any other value, including negatives or 5 and
        // above, falls through to the fifth bar.
        switch (bandIndex) {
            case 0:
                return getBinding().bands.bandSeekBar1;
            case 1:
                return getBinding().bands.bandSeekBar2;
            case 2:
                return getBinding().bands.bandSeekBar3;
            case 3:
                return getBinding().bands.bandSeekBar4;
        }

        return getBinding().bands.bandSeekBar5;
    }

    public final void refreshLoudnessSection() {
        // A disabled knob is also animated to 0; the switch refresh runs last and sets the knob's
        // final enabled state, which additionally requires the on flag.
        boolean enabled = equalizerEnabled && loudnessEnabled;
        getBinding().effects.knobs.loudnessKnob.setEnabled(enabled);
        if (!enabled) {
            setLoudnessLevel(0, true);
        }
        refreshLoudnessSwitch();
    }

    public final void refreshLoudnessSwitch() {
        // The knob is enabled only when the master flag, the effect flag and the on flag are all
        // true.
        boolean enabled = equalizerEnabled && loudnessEnabled && loudnessOn;
        getBinding().effects.knobs.loudnessKnob.setEnabled(enabled);
    }

    public final void refreshVirtualizerSection() {
        boolean enabled = equalizerEnabled && virtualizerEnabled;
        getBinding().effects.knobs.virtualizerKnob.setEnabled(enabled);
        if (!enabled) {
            setVirtualizerLevel(0, true);
        }
        refreshVirtualizerSwitch();
    }

    public final void refreshVirtualizerSwitch() {
        boolean enabled = equalizerEnabled && virtualizerEnabled && virtualizerOn;
        getBinding().effects.knobs.virtualizerKnob.setEnabled(enabled);
    }

    public final void refreshReverbSection() {
        boolean enabled = equalizerEnabled && reverbEnabled;
        // The bar and all seven buttons share one enabled state; disabled buttons are dimmed to
        // half alpha.
        getBinding().effects.reverb.reverbSeekBar.setEnabled(enabled);

        ImageView[] reverbButtons = new ImageView[]{
                getBinding().effects.reverb.reverbNone,
                getBinding().effects.reverb.reverbSmallRoom,
                getBinding().effects.reverb.reverbMediumRoom,
                getBinding().effects.reverb.reverbLargeRoom,
                getBinding().effects.reverb.reverbMediumHall,
                getBinding().effects.reverb.reverbLargeHall,
                getBinding().effects.reverb.reverbPlate
        };

        for (ImageView view : reverbButtons) {
            view.setEnabled(enabled);
            view.setAlpha(enabled ? 1.f : 0.5f);
        }

        // When disabled, the bar jumps to 0 at once and setReverbPreset(0, true) is then called
        // for the same position.
        if (!enabled) {
            getBinding().effects.reverb.reverbSeekBar.setProgress(0);
            setReverbPreset(0, true);
        }
    }

    public final void refreshBassBoostSection() {
        boolean enabled = equalizerEnabled && bassBoostEnabled;
        getBinding().effects.knobs.bassBoostKnob.setEnabled(enabled);
        if (!enabled) {
            setBassBoostLevel(0, true);
        }
        refreshBassBoostSwitch();
    }

    public final void refreshBassBoostSwitch() {
        boolean enabled = equalizerEnabled && bassBoostEnabled && bassBoostOn;
        getBinding().effects.knobs.bassBoostKnob.setEnabled(enabled);
    }

    /**
     * Fades a band's label to 0.2 while its bar is at 80 percent or more of its range, and back to
     * 1 below that.
     */
    public final void refreshBandLabel(int bandIndex) {
        TextView label;
        switch (bandIndex) {
            case 0:
                label = getBinding().bands.bandLabel1;
                break;
            case 1:
                label = getBinding().bands.bandLabel2;
                break;
            case 2:
                label = getBinding().bands.bandLabel3;
                break;
            case 3:
                label = getBinding().bands.bandLabel4;
                break;
            default:
                label = getBinding().bands.bandLabel5;
                break;
        }

        SeekBar seekBar = getBandSeekBar(bandIndex);
        // With max 100, progress 85 gives 0.85, not below 0.8, so the target is 0.2; progress 79
        // gives 0.79 and a target of 1.
        boolean opaque = (double) seekBar.getProgress() / seekBar.getMax() < 0.8;
        // The sign says which way the label must move: 1 when its alpha is above the target, -1
        // when below, and 0 when it is already there.
        int animAlpha = Float.compare(label.getAlpha(), opaque ? 1.f : 0.2f);
        // Skip when the label is already at, or animating towards, the target alpha
        if (animAlpha == 0 || animAlpha == bandAlphas.get(bandIndex)) return;

        // The direction is recorded before starting, so further progress events on the same side
        // of the threshold do not start the fade again.
        bandAlphas.set(bandIndex, animAlpha);

        // Uses the platform short animation time; the listener is given the band index.
        label.animate()
                .alpha(opaque ? 1.f : 0.2f)
                .setDuration(A().getInteger(android.R.integer.config_shortAnimTime))
                .setListener(new BandLabelAnimatorListener(this, bandIndex))
                .start();
    }

    public final void setKnobProgress(CircularSeekBar seekBar, int progress, boolean animated) {
        // Any animation already running on this knob is cancelled and removed first, so two
        // animations never drive the same view.
        if (animators.indexOfKey(seekBar.getId()) >= 0) {
            animators.get(seekBar.getId()).cancel();
            animators.remove(seekBar.getId());
        }

        // Animated updates go through KNOB_PROGRESS and are recorded by view id; non-animated
        // updates set the progress directly and leave no entry.
        if (animated) {
            Animator animator = ObjectAnimator.ofInt(seekBar, KNOB_PROGRESS, progress);
            animator.setDuration(getContext().getResources().getInteger(R.integer.seekbar_animation_duration));
            animator.setInterpolator(new Hh());
            animator.start();
            animators.put(seekBar.getId(), animator);
        } else {
            seekBar.setProgress(progress);
        }
    }

    public final void setBandProgress(SeekBar seekBar, int progress, boolean animated) {
        // Same cancel-then-replace rule as setKnobProgress, applied to linear seek bars such as
        // the bands and the reverb bar.
        if (animators.indexOfKey(seekBar.getId()) >= 0) {
            animators.get(seekBar.getId()).cancel();
            animators.remove(seekBar.getId());
        }

        if (animated) {
            Animator animator = ObjectAnimator.ofInt(seekBar, SEEKBAR_PROGRESS, progress);
            animator.setDuration(getContext().getResources().getInteger(R.integer.seekbar_animation_duration));
            animator.setInterpolator(new Hh());
            animator.start();
            animators.put(seekBar.getId(), animator);
        } else {
            seekBar.setProgress(progress);
        }
    }

    public final void initSwitchListeners() {
        getBinding().switchEqualizer.setOnCheckedChangeListener(new OnEqualizerSwitchChangeListener());
        getBinding().effects.knobs.bassBoostSwitch.setOnCheckedChangeListener(new OnBassBoostSwitchChangeListener());
        getBinding().effects.knobs.virtualizerSwitch.setOnCheckedChangeListener(new OnVirtualizerSwitchChangeListener());
        getBinding().effects.knobs.loudnessSwitch.setOnCheckedChangeListener(new OnLoudnessEnhancerSwitchChangeListener());
    }

    public final void initSeekBarListeners() {
        // Each band listener keeps its own index, which selects the bar, the label and the
        // presenter band.
        for (int i = 0; i < 5; i++) {
            getBandSeekBar(i).setOnSeekBarChangeListener(new OnBandsSeekBarChangeListener(i));
        }

        getBinding().effects.reverb.reverbSeekBar.setOnSeekBarChangeListener(new OnReverbSeekBarChangeListener());
        // Button positions 0 to 6 match the reverb bar scale used by setReverbPreset and
        // OnReverbSeekBarChangeListener.
        getBinding().effects.reverb.reverbNone.setOnClickListener(new OnReverbButtonClickListener(0));
        getBinding().effects.reverb.reverbSmallRoom.setOnClickListener(new OnReverbButtonClickListener(1));
        getBinding().effects.reverb.reverbMediumRoom.setOnClickListener(new OnReverbButtonClickListener(2));
        getBinding().effects.reverb.reverbLargeRoom.setOnClickListener(new OnReverbButtonClickListener(3));
        getBinding().effects.reverb.reverbMediumHall.setOnClickListener(new OnReverbButtonClickListener(4));
        getBinding().effects.reverb.reverbLargeHall.setOnClickListener(new OnReverbButtonClickListener(5));
        getBinding().effects.reverb.reverbPlate.setOnClickListener(new OnReverbButtonClickListener(6));
        getBinding().effects.knobs.bassBoostKnob.setOnSeekBarChangeListener(new OnBassBoostSeekBarChangeListener());
        getBinding().effects.knobs.virtualizerKnob.setOnSeekBarChangeListener(new OnVirtualizerSeekBarChangeListener());
        getBinding().effects.knobs.loudnessKnob.setOnSeekBarChangeListener(new OnLoudnessEnhancerSeekBarChangeListener());
        getBinding().effects.knobs.volumeKnob.setOnSeekBarChangeListener(new OnVolumeSeekBarChangeListener());
    }

    public final void showApplyPresetDialog(Preset preset) {
        new MaterialDialog.Builder(getContext())
                .title(a(R.string.equalizer_presets_apply_title, preset.getName()))
                .content(R.string.equalizer_presets_apply_description)
                .positiveText(R.string.equalizer_presets_apply_positive)
                .negativeText(R.string.equalizer_presets_apply_negative)
                .onPositive(new ApplyPresetCallback(this, preset))
                .show();
    }

    /**
     * The name input accepts 1 to 30 characters and is prefilled with the current name; the
     * callback receives the preset and the entered text.
     */
    public final void showRenamePresetDialog(Preset preset) {
        new MaterialDialog.Builder(getContext())
                .title(a(R.string.equalizer_presets_rename_title, preset.getName()))
                .positiveText(R.string.equalizer_presets_rename_positive)
                .negativeText(R.string.equalizer_presets_rename_negative)
                .inputRange(1, 30)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(getContext().getString(R.string.equalizer_presets_hint_default), preset.getName(),
                        new RenamePresetCallback(this, preset))
                .show();
    }

    public final void showDeletePresetDialog(Preset preset) {
        new MaterialDialog.Builder(getContext())
                .title(a(R.string.equalizer_presets_delete_title, preset.getName()))
                .content(R.string.equalizer_presets_delete_description)
                .positiveText(R.string.equalizer_presets_delete_positive)
                .negativeText(R.string.equalizer_presets_delete_negative)
                .onPositive(new DeletePresetCallback(this, preset))
                .show();
    }

    /**
     * Same 1 to 30 character limit as renaming, with a hint and no prefill; the callback saves the
     * new preset.
     */
    public final void showNewPresetDialog() {
        new MaterialDialog.Builder(getContext())
                .title(R.string.equalizer_presets_save_title)
                .positiveText(R.string.equalizer_presets_save_positive)
                .negativeText(R.string.equalizer_presets_save_negative)
                .inputRange(1, 30)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(R.string.equalizer_presets_hint_new, 0, new SavePresetCallback(this))
                .show();
    }

    public final void scrollPresetsToTop() {
        // The scroll is posted after the short animation time so it runs after the list has had
        // time to show the change.
        getBinding().presetsSheet.presetList.postDelayed(new ScrollPresetsToTopRunnable(this),
                getContext().getResources().getInteger(android.R.integer.config_shortAnimTime));
    }

    /**
     * Shrinks the presets FAB to 0 and grows it back to 1, each half taking half the platform
     * short animation time (integer division, so 201 ms would give 100 ms each).
     */
    public final void animateFabScale(boolean out) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        Animator animatorOut = ObjectAnimator.ofFloat(getBinding().fabPresets, VIEW_SCALE, 0f).setDuration(A().getInteger(android.R.integer.config_shortAnimTime) / 2);
        Animator animatorIn = ObjectAnimator.ofFloat(getBinding().fabPresets, VIEW_SCALE, 1f).setDuration(A().getInteger(android.R.integer.config_shortAnimTime) / 2);
        // The listener is on the shrink half only and receives the out flag, so it runs at the
        // midpoint while the button is invisible.
        animatorOut.addListener(new FabScaleAnimatorListener(this, out));

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(animatorOut, animatorIn);
        animatorSet.start();

        // Stored so setEqualizerEnabled or the next call can cancel the sequence before starting
        // another.
        animator = animatorSet;
    }
}
