package com.sylatix.mchipengine.transactionmanagement.models;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.emvtags.models.input.AuthorizedAmountModel;
import com.sylatix.mchipengine.emvtags.models.input.TransactionCurrencyCodeModel;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;

/**
 * This class represents the previous tap context.
 */
public class PreviousTapContext {

    /**
     * The authorized EMV amount model.
     */
    private AuthorizedAmountModel mAuthorizedAmountModel;

    /**
     * The transaction currency code model.
     */
    private TransactionCurrencyCodeModel mCurrencyCodeModel;

    /**
     * The boolean flag indicating whether the current context belongs to an alternate aid.
     */
    private boolean isAlternateAid;

    /**
     * Constructor with parameters.
     * @param authorizedAmountModel The authorized EMV amount model.
     * @param currencyCodeModel The transaction currency code model.
     * @param isAlternateAid The boolean flag indicating whether the current context belongs to an alternate aid.
     */
    public PreviousTapContext(AuthorizedAmountModel authorizedAmountModel, TransactionCurrencyCodeModel currencyCodeModel, boolean isAlternateAid) {
        // No setters exist, so these values stay fixed once constructed.
        mAuthorizedAmountModel = authorizedAmountModel;
        mCurrencyCodeModel = currencyCodeModel;
        this.isAlternateAid = isAlternateAid;
    }

    /**
     * Gets the authorized EMV amount model.
     *
     * @return The authorized EMV amount model.
     */
    public AuthorizedAmountModel getAuthorizedAmountModel() {
        return mAuthorizedAmountModel;
    }

    /**
     * Gets the transaction currency code model.
     *
     * @return The transaction currency code model.
     */
    public TransactionCurrencyCodeModel getCurrencyCodeModel() {
        return mCurrencyCodeModel;
    }

    /**
     * Gets the boolean flag indicating whether the current context belongs to an alternate aid.
     *
     * @return The boolean flag indicating whether the current context belongs to an alternate aid.
     */
    public boolean isAlternateAid() {
        return isAlternateAid;
    }

    /**
     * Logs the object's fields and returns a fixed name.
     *
     * @return The fixed name of this object.
     */
    @Override
    public String toString() {
        // Both models must be non-null, because toString() is called on each of them.
        MChipLogger MChipLogger = MChipLoggerInstance.getInstance();
        MChipLogger.d(mAuthorizedAmountModel.toString());
        MChipLogger.d(mCurrencyCodeModel.toString());
        MChipLogger.d(String.valueOf(isAlternateAid));
        // The same name is always returned; the field values only go to the debug log.
        return "PreviousTapContext";
    }

}
