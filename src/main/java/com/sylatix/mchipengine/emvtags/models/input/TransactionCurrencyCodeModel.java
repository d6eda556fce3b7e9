/*
 * Input model for tag 5F2A that keeps the raw BCD bytes together with their decimal reading as a
 * Long. Every instance starts from two zero bytes, set in the private constructor that both the
 * builder and the public constructor go through.
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.Bcd;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * Transaction Currency Code (5F2A, n3 ISO 4217 in 2 bytes BCD); zero until set.
 */
public class TransactionCurrencyCodeModel extends EmvInputTagModelBase<Long> {

    private static final int LENGTH = 2;

    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("5F2A");
    }

    private TransactionCurrencyCodeModel() {
        try {
            setValue(MChipByteArray.get(LENGTH));
        } catch (InvalidInputException e) {
            // Cannot occur for the default value
        }
    }

    public TransactionCurrencyCodeModel(Character value) throws InvalidInputException {
        this();
        if (value != null) {
            // A null value keeps the zero default; otherwise the packed BCD is padded at the front
            // with 00 to two bytes.
            setValue(MChipByteArray.of(Bcd.decimalToBcdPacked(value)).padLeading(LENGTH, (byte) 0x00));
        }
    }

    public static ModelBuilder<Long> getBuilder() {
        return new ModelBuilder<Long>() {
            @Override
            public EmvInputTagModelBase<Long> newInstance() {
                return new TransactionCurrencyCodeModel();
            }
        };
    }

    @Override
    public void setValue(MChipByteArray newValue) throws InvalidInputException {
        super.setValue(newValue);
        // The typed value is recomputed from the BCD bytes on every set.
        super.setProtectedValue(Bcd.bcdToDeciaml(newValue.getBytes()));
    }
}
