package com.sylatix.upgrade.builder;

import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseUpgradeCrypto;
import com.sylatix.upgrade.adapter.EnvelopeDigitizedCard;
import com.sylatix.upgrade.card.profile.SdkCoreDigitizedCardProfileImpl;

/**
 * Builds the 2.0 digitized card of a separate-module card profile; the ICC private key is
 * encrypted with the local data encryption key on the way.
 */
public class DomainProfileBuilderEncrypted {

    /**
     * @param cardProfile the separate-module profile
     * @param crypto      the crypto that encrypts the ICC private key
     * @return the digitized card
     */
    public static DigitizedCard build(SdkCoreDigitizedCardProfileImpl cardProfile, DatabaseUpgradeCrypto crypto) {
        return new EnvelopeDigitizedCard(cardProfile, crypto);
    }
}
