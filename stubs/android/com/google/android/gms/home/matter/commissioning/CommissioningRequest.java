// Stand-in for the Matter commissioning request of play-services-home (not served).
package com.google.android.gms.home.matter.commissioning;

public class CommissioningRequest {

    private final boolean storeToGoogleFabric;

    private CommissioningRequest(boolean storeToGoogleFabric) {
        this.storeToGoogleFabric = storeToGoogleFabric;
    }

    public boolean getStoreToGoogleFabric() {
        return storeToGoogleFabric;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean storeToGoogleFabric;

        public Builder setStoreToGoogleFabric(boolean storeToGoogleFabric) {
            this.storeToGoogleFabric = storeToGoogleFabric;
            return this;
        }

        public CommissioningRequest build() {
            return new CommissioningRequest(storeToGoogleFabric);
        }
    }
}
