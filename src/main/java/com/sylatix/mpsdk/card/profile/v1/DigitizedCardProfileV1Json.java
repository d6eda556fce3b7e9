package com.sylatix.mpsdk.card.profile.v1;

import com.sylatix.mpsdk.card.profile.DigitizedCardProfile;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;

/**
 * JSON form of a version 1 card profile, as the remote management server provisions it.
 */
public class DigitizedCardProfileV1Json implements DigitizedCardProfile {

    public String digitizedCardId;

    public MppLiteModuleV1Json mppLiteModule;

    public BusinessLogicModuleV1Json businessLogicModule;

    @Override
    public ProfileVersion getProfileVersion() {
        return ProfileVersion.V1;
    }
}
