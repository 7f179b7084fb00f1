/*
 * Holds one user preset as a plain bean that the com.afollestad.inquiry annotations map to and
 * from a table row through the @Column names. A preset has a name, five equalizer band levels and,
 * for bass boost, virtualizer and loudness enhancer, an on flag and an amount; reverb has no
 * column, so it is not part of a preset. Each getter and setter pairs one to one with a field and
 * does no checks, so any range rule is up to the caller.
 */
package eu.garmevo.equalizer.model;

import com.afollestad.inquiry.annotations.Column;

/**
 * A user preset, one row of the PRESET table; effects it leaves off keep 0.
 */
public class Preset {

    /**
     * The column names are what the table stores. A field can be renamed freely, but changing a
     * column name separates the field from its stored data.
     */
    @Column(name = "PRESET_NAME")
    private String name;

    /**
     * There are exactly five band columns, BAND0 to BAND4, so a preset holds at most five
     * equalizer band levels, stored as ints where Equalizer itself uses shorts.
     */
    @Column(name = "BAND0_LEVEL")
    private int band0Level;
    @Column(name = "BAND1_LEVEL")
    private int band1Level;
    @Column(name = "BAND2_LEVEL")
    private int band2Level;
    @Column(name = "BAND3_LEVEL")
    private int band3Level;
    @Column(name = "BAND4_LEVEL")
    private int band4Level;

    /**
     * Each effect keeps its switch and its amount in separate columns, so a preset can hold a
     * strength while the effect is off.
     */
    @Column(name = "BASSBOOST_ENABLED")
    private boolean bassBoostEnabled;
    /**
     * Strength has no bounds here; EqualizerServiceConnection treats strengths as 0 to 1000 and
     * narrows them to short when setting them.
     */
    @Column(name = "BASSBOOST_STRENGTH")
    private int bassBoostStrength;

    @Column(name = "VIRTUALIZER_ENABLED")
    private boolean virtualizerEnabled;
    @Column(name = "VIRTUALIZER_STRENGTH")
    private int virtualizerStrength;

    @Column(name = "LOUDNESS_ENHANCER_ENABLED")
    private boolean loudnessEnhancerEnabled;
    /**
     * Gain is an int column, while LoudnessEnhancer reports its target gain as a float, so a
     * caller storing it has to round or cast.
     */
    @Column(name = "LOUDNESS_ENHANCER_GAIN")
    private int loudnessEnhancerGain;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public int getBand0Level() {
        return band0Level;
    }

    public void setBand0Level(final int band0Level) {
        this.band0Level = band0Level;
    }

    public int getBand1Level() {
        return band1Level;
    }

    public void setBand1Level(final int band1Level) {
        this.band1Level = band1Level;
    }

    public int getBand2Level() {
        return band2Level;
    }

    public void setBand2Level(final int band2Level) {
        this.band2Level = band2Level;
    }

    public int getBand3Level() {
        return band3Level;
    }

    public void setBand3Level(final int band3Level) {
        this.band3Level = band3Level;
    }

    public int getBand4Level() {
        return band4Level;
    }

    public void setBand4Level(final int band4Level) {
        this.band4Level = band4Level;
    }

    public boolean isBassBoostEnabled() {
        return bassBoostEnabled;
    }

    public void setBassBoostEnabled(final boolean bassBoostEnabled) {
        this.bassBoostEnabled = bassBoostEnabled;
    }

    public int getBassBoostStrength() {
        return bassBoostStrength;
    }

    public void setBassBoostStrength(final int bassBoostStrength) {
        this.bassBoostStrength = bassBoostStrength;
    }

    public boolean isVirtualizerEnabled() {
        return virtualizerEnabled;
    }

    public void setVirtualizerEnabled(final boolean virtualizerEnabled) {
        this.virtualizerEnabled = virtualizerEnabled;
    }

    public int getVirtualizerStrength() {
        return virtualizerStrength;
    }

    public void setVirtualizerStrength(final int virtualizerStrength) {
        this.virtualizerStrength = virtualizerStrength;
    }

    public boolean isLoudnessEnhancerEnabled() {
        return loudnessEnhancerEnabled;
    }

    public void setLoudnessEnhancerEnabled(final boolean loudnessEnhancerEnabled) {
        this.loudnessEnhancerEnabled = loudnessEnhancerEnabled;
    }

    public int getLoudnessEnhancerGain() {
        return loudnessEnhancerGain;
    }

    public void setLoudnessEnhancerGain(final int loudnessEnhancerGain) {
        this.loudnessEnhancerGain = loudnessEnhancerGain;
    }

}
