/*
 * Builds the SDK's DigitizedCard view over a 1.1 DigitizedCardProfile and reads the profile when
 * each getter is called. The card id feeds both getDigitizedCardId and getPan. The MPP lite module
 * supplies the country code and the contactless and remote payment data, and the business logic
 * module supplies the wallet timeouts. The crypto is not used directly but is handed to each
 * ContactlessPaymentAdapter for encrypting key components. Version, transaction-id requirement,
 * cardholder validator, account type and product type are fixed values.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.mpsdk.componentinterface.CardAccountType;
import com.sylatix.mpsdk.componentinterface.CardProductType;
import com.sylatix.mpsdk.componentinterface.CardholderValidator;
import com.sylatix.mpsdk.componentinterface.ContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.DsrpData;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.componentinterface.WalletData;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseUpgradeCrypto;
import com.sylatix.mpsdk.database.utils.DatabaseUtils;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.DigitizedCardProfile;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.RemotePaymentData;

/**
 * An implementation of a DigitizedCard
 */
public final class EnvelopeDigitizedCard implements DigitizedCard {

    /**
     * Read on every getter call, so adapters and the wallet view see its current contents rather
     * than a copy taken at construction.
     */
    final DigitizedCardProfile envelope;

    final DatabaseUpgradeCrypto crypto;


    public EnvelopeDigitizedCard(DigitizedCardProfile envelope, DatabaseUpgradeCrypto crypto) {
        this.envelope = envelope;
        this.crypto = crypto;
    }

    @Override
    public ProfileVersion getVersion() {
        // Fixed at V1 whatever the profile contains.
        return ProfileVersion.V1;
    }

    @Override
    public byte[] getDigitizedCardId() {
        // The whole card id is hex-decoded here, while getPan reads only its first 19 characters.
        return DatabaseUtils.byteArrayFromHexString(envelope.getDigitizedCardId());
    }

    @Override
    public byte[] getCardCountryCode() {
        return envelope.getMppLiteModule().getCardRiskManagementData().getCrmCountryCode();
    }

    /**
     * Needs a card id of at least 19 characters, or substring throws StringIndexOutOfBoundsException.
     */
    @Override
    public byte[] getPan() {
        // Strip the F padding from the first 19 characters and re-pad to an even length
        String pan = envelope.getDigitizedCardId().substring(0, 19).replaceAll("F","");
        // Example: a card id starting 1234567890123456FFF gives 1234567890123456, sixteen digits,
        // so no pad is added; 123456789012345FFFF gives fifteen digits and gains one F. Every
        // upper-case F in those 19 characters is removed, not only trailing ones, and lower-case f
        // is kept.
        if (pan.length() % 2!= 0) {
            pan += "F";
        }
        return DatabaseUtils.byteArrayFromHexString(pan);
    }

    @Override
    public boolean isTransactionIdRequired() {
        return true;
    }

    @Override
    public WalletData getWalletData() {
        // The anonymous WalletData reads the business logic module on each call rather than copying the
        // timeouts now.
        return new WalletData() {
            @Override
            public CardholderValidator getCardholderValidator() {
                return CardholderValidator.MOBILE_PIN;
            }

            @Override
            public int getCvmResetTimeout() {
                return envelope.getBusinessLogicModule().getCvmResetTimeout();
            }

            @Override
            public int getDualTapResetTimeout() {
                return envelope.getBusinessLogicModule().getDualTapResetTimeout();
            }

            @Override
            public CardAccountType getAccountType() {
                return CardAccountType.UNKNOWN;
            }

            @Override
            public CardProductType getProductType() {
                return CardProductType.UNKNOWN;
            }
        };
    }

    @Override
    public ContactlessPaymentData getContactlessPaymentData() {
        // A new adapter on each call, sharing this card's crypto.
        return new ContactlessPaymentAdapter(envelope.getMppLiteModule().getContactlessPaymentData(), crypto);
    }

    @Override
    public DsrpData getDsrpData() {
        // Remote payment data is optional; without it the card reports no DSRP data instead of an
        // empty adapter.
        final RemotePaymentData dsrpCardData = envelope.getMppLiteModule().getRemotePaymentData();
        if (dsrpCardData == null) {
            return null;
        }

        return new DsrpDataAdapter(dsrpCardData);
    }
}
