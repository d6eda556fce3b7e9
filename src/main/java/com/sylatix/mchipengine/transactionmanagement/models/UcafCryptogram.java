package com.sylatix.mchipengine.transactionmanagement.models;

import com.sylatix.mchipengine.cryptogram.CryptogramGenerationException;
import com.sylatix.mchipengine.cryptogram.models.IssuerApplicationData;
import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.models.input.UnpredictableNumberByteModel;
import com.sylatix.mchipengine.emvtags.models.output.ApplicationTransactionCounter;
import com.sylatix.mchipengine.utils.ByteUtils;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UcafVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the Ucaf Cryptogram.
 */
public class UcafCryptogram {

    /**
     * The Application PAN Sequence Number.
     */
    private MChipByteArray mApplicationPanSequenceNumber;

    /**
     * The UMD Cryptogram.
     */
    private MChipByteArray mUmdCryptogram;

    /**
     * The MD Cryptogram.
     */
    private MChipByteArray mMdCryptogram;

    /**
     * The Application Transaction Counter.
     */
    private ApplicationTransactionCounter mApplicationTransactionCounter;

    /**
     * The Unpredictable Number Byte Model.
     */
    private UnpredictableNumberByteModel mUnpredictableNumber;

    /**
     * The Application Interchange Profile.
     */
    private TlvObject mApplicationInterchangeProfile;

    /**
     * The Issuer Application Data containing the following information:
     * <ul>
     *   <li>Cryptogram Version Number.</li>
     *   <li>Key Derivation Index.</li>
     * </ul>
     */
    private IssuerApplicationData mIssuerApplicationData;

    /**
     * The Card Verification Result (CVR), only used with UCAF version V0_PLUS.
     */
    private MChipByteArray mCardVerificationResult;

    /**
     * A {@link UcafVersion} value.
     */
    private UcafVersion mUcafVersion;

    /**
     * Constructor with parameters.
     *
     * @param applicationPanSequenceNumber The Application PAN Sequence Number.
     * @param umdCryptogram                 The UMD Cryptogram.
     * @param mdCryptogram The MD Cryptogram.
     * @param cardVerificationResult The Card Verification Result (CVR), only used with UCAF version V0_PLUS.
     * @param applicationTransactionCounter The Application Transaction Counter.
     * @param unpredictableNumber           The Unpredictable Number Byte Model.
     * @param applicationInterchangeProfile The Application Interchange Profile.
     * @param issuerApplicationData         The Issuer Application Data containing the following information:
     *                                      <ul>
     *                                        <li>Cryptogram Version Number.</li>
     *                                        <li>Key Derivation Index.</li>
     *                                      </ul>
     * @param ucafVersion A {@link UcafVersion} value.
     */
    public UcafCryptogram(
            MChipByteArray applicationPanSequenceNumber,
            MChipByteArray umdCryptogram,
            MChipByteArray mdCryptogram,
            MChipByteArray cardVerificationResult,
            ApplicationTransactionCounter applicationTransactionCounter,
            UnpredictableNumberByteModel unpredictableNumber,
            TlvObject applicationInterchangeProfile,
            IssuerApplicationData issuerApplicationData,
            UcafVersion ucafVersion) {
        mApplicationPanSequenceNumber = applicationPanSequenceNumber;
        mUmdCryptogram = umdCryptogram;
        mMdCryptogram = mdCryptogram;
        mCardVerificationResult = cardVerificationResult;
        mApplicationTransactionCounter = applicationTransactionCounter;
        mUnpredictableNumber = unpredictableNumber;
        mApplicationInterchangeProfile = applicationInterchangeProfile;
        mIssuerApplicationData = issuerApplicationData;
        mUcafVersion = ucafVersion;
    }

    /**
     * Build the buffer with the above byte array.
     *
     * @return A byte-array representing the UCAF Cryptogram.
     *
     * @throws CryptogramGenerationException If the buffer could not be built.
     * @throws InvalidInputException If the buffer could not be built.
     */
    public MChipByteArray build()
            throws CryptogramGenerationException, InvalidInputException {
        // The items are concatenated in this fixed order, so reordering them changes the buffer
        // layout.
        List<MChipByteArray> items = new ArrayList<>();
        // Only the low nibble of the first PSN byte is kept. For example, 0x23 gives 0x03 and 0x01
        // gives 0x01.
        items.add(MChipByteArray.of((byte) (mApplicationPanSequenceNumber.getByte(0) & 0x0F)));
        // The MD and UMD cryptograms supply different slices: MD from offset 0, UMD from offset 4.
        // The UMD value must be long enough to reach offset 8.
        items.add(mMdCryptogram.copyOfRange(0, 4));
        items.add(mUmdCryptogram.copyOfRange(4, 8));
        items.add(mApplicationTransactionCounter.getValue());
        items.add(mUnpredictableNumber.getRawValue());
        items.add(mApplicationInterchangeProfile.getValue());
        // The key derivation index comes before the cryptogram version number.
        items.add(MChipByteArray.of(mIssuerApplicationData.getKeyDerivationIndex()));
        items.add(MChipByteArray.of(mIssuerApplicationData.getCryptogramVersionNumber()));

        // The CVR is read only for V0_PLUS, so it may be null for other versions. Only its first
        // byte is appended.
        if(mUcafVersion == UcafVersion.V0_PLUS) {
            items.add(MChipByteArray.of(mCardVerificationResult.getByte(0)));
        }

        MChipByteArray merged = ByteUtils.mergeAndDeepCopy(items);
        // The merged bytes are Base64-encoded, and the ASCII text is returned as bytes. For
        // example, 20 merged bytes give 4 * ceil(20 / 3) = 28 bytes.
        return MChipByteArray.of(merged.toBase64String().getBytes());
    }
}
