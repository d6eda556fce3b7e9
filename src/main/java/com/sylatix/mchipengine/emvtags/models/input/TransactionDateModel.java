/*
 * Input model for tag 9A that keeps a date both as raw bytes and as an MChipDate rebuilt from
 * those bytes on each set. The public constructor goes from a date through its hex string to
 * bytes, and the builder makes instances with no value.
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipDate;

/**
 * Transaction Date (9A, YYMMDD in BCD).
 */
public class TransactionDateModel extends EmvInputTagModelBase<MChipDate> {

    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9A");
    }

    private TransactionDateModel() {
    }

    public TransactionDateModel(MChipDate date) throws InvalidInputException {
        this();
        // This goes through the same setValue as parsed input, so both paths build the typed date
        // the same way.
        setValue(MChipByteArray.of(date.toHexString()));
    }

    public static ModelBuilder<MChipDate> getBuilder() {
        return new ModelBuilder<MChipDate>() {
            @Override
            public EmvInputTagModelBase<MChipDate> newInstance() {
                return new TransactionDateModel();
            }
        };
    }

    @Override
    public void setValue(MChipByteArray newValue) throws InvalidInputException {
        super.setValue(newValue);
        super.setProtectedValue(new MChipDate(newValue.getBytes()));
    }
}
