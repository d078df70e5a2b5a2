/* Stand-in for the ad service's ad request and its builder (see AdView): it carries nothing. */
package com.google.android.gms.ads;

public class b_2 {
    public static class a_2 {
        public a_2 a(boolean testMode) {
            return this;
        }

        public a_2 b(String testDevice) {
            return this;
        }

        public b_2 a() {
            return new b_2();
        }
    }
}
