package com.sylatix.upgrade.builder;

import com.sylatix.upgrade.mcbp.businesslogic.card.profile.SdkCoreDigitizedCardProfileImpl;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.DigitizedCardProfile;

/**
 * Builds the 1.1 domain profile of a card profile that a 1.1.x or 1.2.x SDK stored.
 */
public class DomainProfileBuilderFromOneOneZero {

    /**
     * @param cardProfile the profile read from the database
     * @return the profile; the 1.1 classes already implement the 1.1 interfaces
     */
    public static DigitizedCardProfile build(SdkCoreDigitizedCardProfileImpl cardProfile) {
        return cardProfile;
    }
}
