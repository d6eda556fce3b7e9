package com.sylatix.mchipengine.cryptogram;

import com.sylatix.mchipengine.cryptogram.models.IssuerApplicationData;
import com.sylatix.mchipengine.emvtags.EmvInputTagManager;
import com.sylatix.mchipengine.emvtags.EmvOutputTagManager;
import com.sylatix.mchipengine.emvtags.exceptions.ModelNotFoundException;
import com.sylatix.mchipengine.emvtags.models.input.AmountOtherModel;
import com.sylatix.mchipengine.emvtags.models.input.AuthorizedAmountModel;
import com.sylatix.mchipengine.emvtags.models.input.EmvInputTagModelBase;
import com.sylatix.mchipengine.emvtags.models.input.TerminalCountryCodeModel;
import com.sylatix.mchipengine.emvtags.models.input.TerminalVerificationResultsModel;
import com.sylatix.mchipengine.emvtags.models.input.TransactionCurrencyCodeModel;
import com.sylatix.mchipengine.emvtags.models.input.TransactionDateModel;
import com.sylatix.mchipengine.emvtags.models.input.TransactionTypeModel;
import com.sylatix.mchipengine.emvtags.models.input.UnpredictableNumberByteModel;
import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.Arrays;
import java.util.List;

/**
 * Builds the data an application cryptogram is computed on: the EMV recommended minimum set
 * (EMV Book 2, 8.1.1) followed by the CVR, as M/Chip does:
 * 9F02 | 9F03 | 9F1A | 95 | 5F2A | 9A | 9C | 9F37 | 82 | 9F36 | CVR.
 * The CVR is taken after the profile's CVR mask is applied, as the issuer application data carries it.
 * The cryptogram of a contactless or DSRP transaction is the first half of the MD cryptogram and
 * the second half of the UMD cryptogram, as in the UCAF layout.
 */
public class CryptogramGenerator {

    private static final List<Class<? extends EmvInputTagModelBase>> TERMINAL_DATA = Arrays.asList(
            AuthorizedAmountModel.class, AmountOtherModel.class, TerminalCountryCodeModel.class,
            TerminalVerificationResultsModel.class, TransactionCurrencyCodeModel.class, TransactionDateModel.class,
            TransactionTypeModel.class, UnpredictableNumberByteModel.class);

    private final EmvInputTagManager mEmvInputTagManager;
    private final EmvOutputTagManager mEmvOutputTagManager;

    public CryptogramGenerator(EmvInputTagManager emvInputTagManager, EmvOutputTagManager emvOutputTagManager) {
        mEmvInputTagManager = emvInputTagManager;
        mEmvOutputTagManager = emvOutputTagManager;
    }

    /** Needs the terminal data, the AIP, the ATC and the CVR to be set. */
    public MChipByteArray buildCryptogramInput() throws ModelNotFoundException {
        MChipByteArray input = MChipByteArray.get(0);
        for (Class<? extends EmvInputTagModelBase> terminalData : TERMINAL_DATA) {
            MChipByteArray value = mEmvInputTagManager.getModelOrDefault(terminalData).getRawValue();
            if (value == null) {
                throw new ModelNotFoundException();
            }
            input = input.appendBytes(value);
        }
        return input.appendBytes(mEmvOutputTagManager.getApplicationInterchangeProfile().getValue())
                .appendBytes(mEmvOutputTagManager.getApplicationTransactionCounter().getValue())
                .appendBytes(mEmvOutputTagManager.getCardVerificationResultsModel().getValue());
    }

    public static MChipByteArray combine(byte[] mdCryptogram, byte[] umdCryptogram) {
        return MChipByteArray.of(mdCryptogram).copyOfRange(0, 4).appendBytes(MChipByteArray.of(umdCryptogram).copyOfRange(4, 8));
    }

    /** The profile's issuer application data with the current CVR. */
    public IssuerApplicationData buildIssuerApplicationData(MChipByteArray profileIssuerApplicationData) {
        return new IssuerApplicationData(mEmvOutputTagManager.getCardVerificationResultsModel()
                .applyTo(profileIssuerApplicationData));
    }
}
