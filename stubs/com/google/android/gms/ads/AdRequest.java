package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad service's request (ad services are not rebuilt here): the members this app
 * calls. It only carries the test devices it was built with.
 */
public class AdRequest {

    // The emulator, as a test device
    public static final String DEVICE_ID_EMULATOR = "emulator";

    /**
     * Only test devices are kept; the library's AdRequest also carries keywords and a content URL.
     */
    final List<String> testDevices;

    private AdRequest(final List<String> testDevices) {
        this.testDevices = testDevices;
    }

    public static class Builder {

        private final List<String> testDevices = new ArrayList<>();

        public Builder addTestDevice(final String testDevice) {
            testDevices.add(testDevice);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(testDevices);
        }

    }

}
