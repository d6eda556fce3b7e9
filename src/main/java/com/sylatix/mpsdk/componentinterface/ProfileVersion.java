package com.sylatix.mpsdk.componentinterface;

/**
 * The version of a card profile. Its text is the version the profile JSON carries.
 */
public enum ProfileVersion {
    V1("1.0"),
    V2("2.0");

    private final String mVersion;

    ProfileVersion(String version) {
        mVersion = version;
    }

    @Override
    public String toString() {
        return mVersion;
    }
}
