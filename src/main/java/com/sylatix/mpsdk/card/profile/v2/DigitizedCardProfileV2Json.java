package com.sylatix.mpsdk.card.profile.v2;

import com.sylatix.mpsdk.card.profile.DigitizedCardProfile;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;

/**
 * JSON form of a version 2 card profile, as the remote management server provisions it.
 */
public class DigitizedCardProfileV2Json implements DigitizedCardProfile {

    @Override
    public ProfileVersion getProfileVersion() {
        return ProfileVersion.V2;
    }
}
