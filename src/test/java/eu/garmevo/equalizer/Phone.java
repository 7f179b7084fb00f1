/*
 * Makes Robolectric's audio effects answer like a phone's, and stands in for Android binding the
 * equalizer service. Effect parameters travel as byte arrays in native order: intAt reads their
 * int keys, and bytes builds short replies. The shadows report five bands in -1500..1500 mB, the
 * presets of PRESET_NAMES and PRESET_LEVELS, supported bass boost and virtualizer strength, and
 * Visualizer capture limits. Tests read the service's effects back by private field name with
 * effect.
 */
package eu.garmevo.equalizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.media.audiofx.Visualizer;


import eu.garmevo.equalizer.service.EqualizerService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part, as a phone does it: Robolectric's audio effects report what no phone does
 * (a [0, 0] band range, no presets, no strength, no capture sizes), so these shadows report a
 * phone's, and the equalizer service is there to bind.
 */
public final class Phone {

    /**
     * These are parallel arrays: preset i is named PRESET_NAMES[i] and sets the five bands to
     * PRESET_LEVELS[i] in mB. For example, Rock puts band 0 at 500, which a band bar shows as 500
     * + 1500 = 2000.
     */
    public static final String[] PRESET_NAMES = {"Normal", "Rock", "Jazz"};
    public static final short[][] PRESET_LEVELS = {{0, 0, 0, 0, 0}, {500, 300, -100, 300, 500}, {400, 200, -200, 200, 400}};

    private Phone() {
    }

    /**
     * What Android does for bindService: the service created, its binder handed to the caller.
     */
    public static EqualizerService provideEqualizerService() {
        final Application application = RuntimeEnvironment.getApplication();
        // create() runs onCreate, and this same instance is returned so that tests can read its
        // effects.
        final EqualizerService service = Robolectric.buildService(EqualizerService.class).create().get();
        // Any bindService to this component is then connected with this binder.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, EqualizerService.class), service.onBind(null));
        return service;
    }

    /**
     * The service's effect or state of that name.
     */
    public static <T> T effect(final EqualizerService service, final String name) {
        // Reads a private field by reflection. The type is the caller's choice, as in
        // Phone.<Equalizer>effect(service, "equalizer").
        return ReflectionHelpers.getField(service, name);
    }

    private static Optional<ByteBuffer> bytes(final int size, final short... values) {
        // size must hold two bytes per value, and spare bytes stay zero. rewind hands the reader
        // the buffer from its start.
        final ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
        for (final short value : values) {
            buffer.putShort(value);
        }
        buffer.rewind();
        return Optional.of(buffer);
    }

    private static int intAt(final byte[] bytes, final int index) {
        // Returns the int in slot index, four bytes per slot, or -1 when the array is too short,
        // which matches no key. An eight-byte key gives slot 1 from bytes 4..7 and -1 for slot 2.
        return bytes.length < index * 4 + 4 ? -1 : ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).getInt(index * 4);
    }

    /**
     * A phone's effects: bass boost and virtualizer strength supported, an equalizer with a
     * -1500..1500 mB range and three presets that set its bands.
     */
    @Implements(AudioEffect.class)
    public static class PhoneAudioEffect extends ShadowAudioEffect {

        // A phone whose virtualizer works on headphones only; speakers by default
        public static boolean virtualizerNeedsHeadset;

        // The effect this shadow stands for, which Robolectric hands the superclass
        private AudioEffect effect() {
            // Read by reflection from the superclass's field of that name.
            return ReflectionHelpers.getField(this, "audioEffect");
        }

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(final ByteBuffer parameter) {
            // Copies only up to the limit, so intAt's length check sees the key and not the
            // buffer's spare capacity.
            final byte[] key = Arrays.copyOf(parameter.array(), parameter.limit());
            final AudioEffect effect = effect();
            if (effect instanceof Equalizer) {
                switch (intAt(key, 0)) {
                    case Equalizer.PARAM_NUM_BANDS:
                        return bytes(2, (short) 5);
                    case Equalizer.PARAM_LEVEL_RANGE:
                        return bytes(4, (short) -1500, (short) 1500);
                    case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                        return bytes(2, (short) PRESET_NAMES.length);
                    case Equalizer.PARAM_GET_PRESET_NAME:
                        // The preset index is the key's second int. The name is padded with zero
                        // bytes to 32, and an index past the last preset throws.
                        return Optional.of(ByteBuffer.wrap(Arrays.copyOf(PRESET_NAMES[intAt(key, 1)].getBytes(StandardCharsets.ISO_8859_1), 32)));
                }
            }
            // PARAM_STRENGTH_SUPPORTED, key 0 of both
            if ((effect instanceof BassBoost || effect instanceof Virtualizer) && intAt(key, 0) == 0) {
                // The absolute putInt keeps position 0, so the reply reads as the int 1, meaning
                // supported.
                return Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(0, 1));
            }
            // Any other key gets Robolectric's default.
            return super.getDefaultParameter(parameter);
        }

        /**
         * Using a preset sets its band levels, as on a phone.
         */
        @Implementation
        @Override
        protected int native_setParameter(final int psize, final byte[] param, final int vsize, final byte[] value) {
            // Setting a preset first writes its five band levels through super, so getBandLevel
            // then reports PRESET_LEVELS[preset]; the preset itself is stored below. The loop's 5
            // matches PARAM_NUM_BANDS above.
            if (effect() instanceof Equalizer && intAt(param, 0) == Equalizer.PARAM_CURRENT_PRESET) {
                final short preset = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort();
                for (int band = 0; band < 5; band++) {
                    // The band key is PARAM_BAND_LEVEL followed by the band, as two ints; the
                    // value is one short.
                    final byte[] bandParam = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder())
                            .putInt(Equalizer.PARAM_BAND_LEVEL).putInt(band).array();
                    super.native_setParameter(8, bandParam, 2, bytes(2, PRESET_LEVELS[preset][band]).get().array());
                }
            }
            return super.native_setParameter(psize, param, vsize, value);
        }

        @Implementation
        @Override
        protected int native_getParameter(final int psize, final byte[] param, final int vsize, final byte[] value) {
            // The virtualizer's speaker angles (key 2) for the built-in speaker (device 2)
            if (virtualizerNeedsHeadset && effect() instanceof Virtualizer && intAt(param, 0) == 2 && intAt(param, 2) == 2) {
                // Fails before super is asked, so nothing is written to value. The flag is static,
                // so a test that sets it must clear it, as EqualizerTest does after each test.
                return AudioEffect.ERROR_BAD_VALUE;
            }
            // Robolectric answers an unknown short parameter with four bytes: a phone with two
            final byte[] reply = new byte[Math.max(vsize, 4)];
            // For example, with vsize 2, super writes into four bytes, the first two are copied
            // back and the status is capped at 2. A negative error status passes through min
            // unchanged.
            final int status = super.native_getParameter(psize, param, reply.length, reply);
            System.arraycopy(reply, 0, value, 0, vsize);
            return Math.min(status, vsize);
        }

    }

    @Implements(Equalizer.class)
    public static class PhoneEqualizer extends PhoneAudioEffect {
    }

    @Implements(Visualizer.class)
    public static class PhoneVisualizer extends ShadowVisualizer {

        @Implementation
        protected static int[] getCaptureSizeRange() {
            // The smallest and largest capture size, in bytes.
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            // In millihertz, as Visualizer reports it, so this allows 20 captures a second.
            return 20000;
        }

    }

}
