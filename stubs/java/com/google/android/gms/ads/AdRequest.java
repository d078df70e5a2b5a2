/* Stand-in for the ad service's ad request and its builder (see AdView): it carries nothing. */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public Builder a(boolean testMode) {
            return this;
        }

        public Builder addTestDevice(String testDevice) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
