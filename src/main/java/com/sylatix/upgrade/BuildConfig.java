package com.sylatix.upgrade;

/**
 * Build settings of the upgrade module, as the Android build would generate them.
 */
public final class BuildConfig {

    /**
     * The default MPA key that the database key of versions before 2.0 is derived from when the
     * wallet gives none (usingOptionalMpaKeyToSupportUpgrade). This build configures none, so such
     * a key is derived from the device id and the stored salt alone.
     */
    public static final byte[] MPA_KEY = new byte[0];

    private BuildConfig() {
    }
}
