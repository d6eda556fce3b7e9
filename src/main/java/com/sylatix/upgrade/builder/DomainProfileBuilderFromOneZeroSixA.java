package com.sylatix.upgrade.builder;

import com.sylatix.upgrade.adapter.DigitizedCardAdapter;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.DigitizedCardProfile;

/**
 * Builds the 1.1 domain profile of a card profile that a 1.0.x SDK stored.
 */
public class DomainProfileBuilderFromOneZeroSixA {

    /**
     * @param cardProfile the 1.0.x profile
     * @return the profile as the 1.1 interfaces read it
     */
    public static DigitizedCardProfile build(com.sylatix.upgrade.profile.DigitizedCardProfile cardProfile) {
        return new DigitizedCardAdapter(cardProfile);
    }
}
