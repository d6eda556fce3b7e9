/*
 * Base class that derives the transaction facts handed to the wallet from the context's EMV inputs
 * and card profile. Subclasses supply the profile part, the terminal technology and, optionally,
 * the value range. The country comparison and the 9C and merchant mapping feed the information
 * objects. getCdCvmResult decides cardholder verification, and its result is an input to
 * getUmdKeyType, so callers compute the CD-CVM result first.
 */
package com.sylatix.mchipengine.extendedtransactioninformation;

import com.sylatix.mchipengine.assessment.CdCvmResult;
import com.sylatix.mchipengine.assessment.MchipAdviceAndReasons;
import com.sylatix.mchipengine.cardprofile.ProfileData;
import com.sylatix.mchipengine.emvtags.EmvInputTagManager;
import com.sylatix.mchipengine.emvtags.exceptions.ModelNotFoundException;
import com.sylatix.mchipengine.emvtags.models.input.AuthorizedAmountModel;
import com.sylatix.mchipengine.emvtags.models.input.MerchantCategoryCodeModel;
import com.sylatix.mchipengine.emvtags.models.input.TerminalCountryCodeModel;
import com.sylatix.mchipengine.emvtags.models.input.TransactionCurrencyCodeModel;
import com.sylatix.mchipengine.emvtags.models.input.TransactionTypeModel;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ConditionsOfUse;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeyType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.RichTransactionType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TerminalTechnology;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionRange;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UmdGeneration;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TerminalInformation;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TransactionInformation;

/**
 * What the engine derives from a transaction's data beyond the EMV tags: where the terminal is,
 * what kind of transaction it is, whether the cardholder is verified and which UMD key follows.
 */
public abstract class ExtendedInformationManager {

    /**
     * The context is shared with subclasses, which may cast it to their own context type.
     */
    protected final TransactionContext mTransactionContext;

    protected ExtendedInformationManager(TransactionContext transactionContext) {
        mTransactionContext = transactionContext;
    }

    protected abstract ProfileData getProfileData();

    protected abstract TerminalTechnology getTerminalTechnology();

    /**
     * This is consulted only in getCdCvmResult; subclasses that can tell the amount's range
     * override it.
     */
    protected TransactionRange getTransactionRange() {
        return TransactionRange.UNKNOWN;
    }

    /** The terminal country code (9F1A) against the card's; UNKNOWN when the terminal gives none. */
    public ConditionsOfUse isInternationalTransaction() {
        TerminalCountryCodeModel terminalCountry =
                mTransactionContext.getEmvInputTagManager().getModelOrDefault(TerminalCountryCodeModel.class);
        // With no terminal country there is nothing to compare, so neither domestic nor
        // international is claimed.
        if (terminalCountry.isEmptyCountryCode()) {
            return ConditionsOfUse.UNKNOWN;
        }
        // The card country is padded at the front with 00 to two bytes, so it lines up with the
        // two-byte terminal code before the comparison.
        MChipByteArray cardCountry = getProfileData().getCardCountryCode().padLeading(2, (byte) 0x00);
        return terminalCountry.getRawValue().equals(cardCountry) ? ConditionsOfUse.DOMESTIC
                : ConditionsOfUse.INTERNATIONAL;
    }

    /** Amount and currency as sent; the type from 9C (EMV Book 3, annex A), or TRANSIT for a transit merchant. */
    public TransactionInformation buildTransactionInformation() throws MChipEngineException {
        EmvInputTagManager inputs = mTransactionContext.getEmvInputTagManager();
        // Amount, currency and type are read once here, and the returned object hands back these
        // same values on every call.
        final byte[] amount = inputs.getModelOrDefault(AuthorizedAmountModel.class).getRawValue().getBytes();
        final byte[] currency = inputs.getModelOrDefault(TransactionCurrencyCodeModel.class).getRawValue().getBytes();
        final RichTransactionType type = getRichTransactionType(inputs);
        return new TransactionInformation() {
            @Override
            public byte[] getAuthorizedAmount() {
                return amount;
            }

            @Override
            public byte[] getCurrencyCode() {
                return currency;
            }

            @Override
            public RichTransactionType getRichTransactionType() {
                return type;
            }
        };
    }

    private static RichTransactionType getRichTransactionType(EmvInputTagManager inputs) {
        try {
            // A transit merchant takes precedence over 9C: a transit merchant category code with
            // 9C 00 gives TRANSIT, not PURCHASE.
            if (inputs.getMerchantCategoryCode().isTransitMerchant()) {
                return RichTransactionType.TRANSIT;
            }
        } catch (ModelNotFoundException e) {
            // No merchant category code: not known as transit
        }
        try {
            // The Byte unboxes for the switch. For example, 09 gives PURCHASE_WITH_CASHBACK, while
            // an unlisted code such as 02, or a missing 9C, gives UNKNOWN.
            switch (inputs.getTransactionType().getValue()) {
                case 0x00:
                    return RichTransactionType.PURCHASE;
                case 0x01:
                    return RichTransactionType.CASH;
                case 0x09:
                    return RichTransactionType.PURCHASE_WITH_CASHBACK;
                case 0x20:
                    return RichTransactionType.REFUND;
                default:
                    return RichTransactionType.UNKNOWN;
            }
        } catch (ModelNotFoundException e) {
            return RichTransactionType.UNKNOWN;
        }
    }

    public TerminalInformation buildTerminalInformation() {
        // The technology is fixed when the object is built.
        final TerminalTechnology technology = getTerminalTechnology();
        return new TerminalInformation() {
            @Override
            public TerminalTechnology getTerminalTechnology() {
                return technology;
            }
        };
    }

    /**
     * Only a transaction that proceeds is verified: by the wallet's CD-CVM, or, unless the CVM model
     * asks for CD-CVM always, forced to successful when the wallet lets the UMD credentials be used
     * without it.
     */
    public CdCvmResult getCdCvmResult(Advice finalAdvice, MchipAdviceAndReasons mchipAdviceAndReasons,
                                      CvmModel cvmModel, UmdGeneration umdGeneration, CredentialsScope scope) {
        // This is checked first, so any advice other than PROCEED reports no CD-CVM even if the
        // wallet did verify the cardholder.
        if (finalAdvice != Advice.PROCEED) {
            return CdCvmResult.CDCVM_NOT_PERFORMED;
        }
        if (mTransactionContext.getAuthenticationManager().isCdCvmSuccessful()) {
            return CdCvmResult.CDCVM_SUCCESSFUL;
        }
        // Example: a PROCEED advice, no wallet CD-CVM, a model other than CDCVM_ALWAYS, and
        // credentials not subject to CVM for a LOW_VALUE range give CDCVM_FORCED_TO_SUCCESSFUL.
        // With CDCVM_ALWAYS, the same case gives CDCVM_NOT_PERFORMED.
        if (cvmModel != CvmModel.CDCVM_ALWAYS && !mTransactionContext.getTransactionCredentialsManager()
                .areUmdCredentialsSubjectToCvmFor(getTransactionRange(), scope)) {
            return CdCvmResult.CDCVM_FORCED_TO_SUCCESSFUL;
        }
        return CdCvmResult.CDCVM_NOT_PERFORMED;
    }

    /** A valid UMD key is used when the profile always wants one, or on a (forced) successful CD-CVM. */
    public KeyType getUmdKeyType(CdCvmResult cdCvmResult, UmdGeneration umdGeneration) {
        // This is checked first, so ALWAYS_GENERATE_RANDOM_UMD gives a random key even after a
        // successful CD-CVM.
        if (umdGeneration == UmdGeneration.ALWAYS_GENERATE_RANDOM_UMD) {
            return KeyType.RANDOM;
        }
        if (umdGeneration == UmdGeneration.ALWAYS_GENERATE_VALID_UMD
                || cdCvmResult == CdCvmResult.CDCVM_SUCCESSFUL || cdCvmResult == CdCvmResult.CDCVM_FORCED_TO_SUCCESSFUL) {
            return KeyType.UMD;
        }
        // This is reached when CD-CVM was not performed and the profile has no always-valid
        // setting, as for a transaction whose advice was not PROCEED.
        return KeyType.RANDOM;
    }
}
