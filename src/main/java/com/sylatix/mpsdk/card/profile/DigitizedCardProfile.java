package com.sylatix.mpsdk.card.profile;

import com.sylatix.mpsdk.componentinterface.ProfileVersion;

/**
 * A card profile as the remote management server provisions it, in one of its versions.
 */
public interface DigitizedCardProfile {

    ProfileVersion getProfileVersion();
}
