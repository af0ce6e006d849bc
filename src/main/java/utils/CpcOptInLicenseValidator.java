package utils;

import io.confluent.license.validator.DummyLicenseValidator;

/** LicenseValidator that allows a CPC license to be simulated. */
public class CpcOptInLicenseValidator extends DummyLicenseValidator {
    @Override
    public boolean enabled() {
        return simulateCpc;
    }

    /**
     * Static setter, so this changes enabled() for every instance at once.
     */
    public static void simulateCpcLicense(boolean simulate) {
        simulateCpc = simulate;
    }
}
