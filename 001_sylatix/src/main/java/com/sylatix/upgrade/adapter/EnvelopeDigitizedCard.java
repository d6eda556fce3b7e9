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
import com.sylatix.upgrade.storage.model.Envelope;
import com.sylatix.upgrade.profile.data.card.model.ContactlessData;
import com.sylatix.upgrade.profile.data.card.model.DsrpCardData;
import com.sylatix.upgrade.utils.HexUtils;

/**
 * An implementation of a DigitizedCard
 */
public final class EnvelopeDigitizedCard implements DigitizedCard {

    final Envelope envelope;

    final DatabaseUpgradeCrypto crypto;


    /**
     * Both references are kept as given. Every getter reads the envelope at call time, so later
     * changes to it show through.
     */
    public EnvelopeDigitizedCard(Envelope envelope, DatabaseUpgradeCrypto crypto) {
        this.envelope = envelope;
        this.crypto = crypto;
    }

    @Override
    public ProfileVersion getVersion() {
        return ProfileVersion.V1;
    }

    @Override
    public byte[] getDigitizedCardId() {
        // The whole tag is hex-decoded here, while getPan reads only its first 19 characters.
        return HexUtils.fromHexString(envelope.tag);
    }

    @Override
    public byte[] getCardCountryCode() {
        return envelope.payload.getCardIdentity().getCardCountryCode();
    }

    /**
     * Needs a tag of at least 19 characters, or substring throws StringIndexOutOfBoundsException.
     */
    @Override
    public byte[] getPan() {
        // Strip the F padding from the first 19 characters and re-pad to an even length
        String pan = envelope.tag.substring(0, 19).replaceAll("F","");
        // Example: "5412345678901234FFF" loses its three F's and keeps 16 digits. Fifteen digits
        // get one F back to reach 16. Every uppercase F in the 19 characters is removed, not only
        // trailing ones.
        if (pan.length() % 2!= 0) {
            pan += "F";
        }
        return HexUtils.fromHexString(pan);
    }

    @Override
    public boolean isTransactionIdRequired() {
        return true;
    }

    @Override
    public WalletData getWalletData() {
        // The anonymous WalletData reads envelope.profile on each call rather than copying the
        // timeouts now.
        return new WalletData() {
            @Override
            public CardholderValidator getCardholderValidator() {
                return CardholderValidator.MOBILE_PIN;
            }

            @Override
            public int getCvmResetTimeout() {
                return envelope.profile.getCvmResetTimeout();
            }

            @Override
            public int getDualTapResetTimeout() {
                return envelope.profile.getDualTapResetTimeout();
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
        ContactlessData contactlessData = envelope.payload.getContactlessData();
        return new ContactlessPaymentAdapter(contactlessData, crypto);
    }

    @Override
    public DsrpData getDsrpData() {
        final DsrpCardData dsrpCardData = envelope.payload.getDsrpCardData();
        if (dsrpCardData == null) {
            // A missing DSRP block is passed on as null, not as an empty adapter.
            return null;
        }

        return new DsrpDataAdapter(dsrpCardData);
    }
}
