/* Stand-in for the ad service's ad request and its builder (see AdView). */
package com.google.android.gms.ads;

import java.util.ArrayList;

public class b_2 {
    final boolean testMode;
    final ArrayList<String> testDevices;

    b_2(boolean testMode, ArrayList<String> testDevices) {
        this.testMode = testMode;
        this.testDevices = testDevices;
    }

    public static class a_2 {
        private boolean testMode;
        private final ArrayList<String> testDevices = new ArrayList<String>();

        public a_2 a(boolean testMode) {
            this.testMode = testMode;
            return this;
        }

        public a_2 b(String device) {
            testDevices.add(device);
            return this;
        }

        public b_2 a() {
            return new b_2(testMode, testDevices);
        }
    }
}
