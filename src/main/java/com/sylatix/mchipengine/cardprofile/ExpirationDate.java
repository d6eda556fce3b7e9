/*
 * Holds the raw expiration-date bytes from the profile after a minimum-length check and exposes
 * them as a year-month slice or as a 5F24 data object.
 */
package com.sylatix.mchipengine.cardprofile;

import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipProfileException;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * Application Expiration Date (5F24, YYMMDD in BCD).
 */
public class ExpirationDate {

    private static final MChipByteArray TAG = MChipByteArray.of("5F24");

    private final MChipByteArray mValue;

    public ExpirationDate(byte[] expirationDate) throws MChipProfileException {
        // Two bytes is the floor because getYearMonth copies bytes 0 and 1; a longer value is kept
        // whole.
        if (expirationDate == null || expirationDate.length < 2) {
            throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_EXPIRATION_DATE);
        }
        mValue = MChipByteArray.of(expirationDate);
    }

    /** Year and month, YYMM in BCD. */
    public MChipByteArray getYearMonth() {
        return mValue.copyOfRange(0, 2);
    }

    public TlvObject toTlv() throws InvalidLengthException, InvalidInputException, InvalidTagException {
        // The data object carries every stored byte, not only the year and month.
        return new TlvObject(TAG, mValue);
    }
}
