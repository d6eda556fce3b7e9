/*
 * Input model for tag 9C: the raw byte array goes to the base class and its first byte becomes the
 * typed Byte value. The public constructor wraps a single byte, while the builder makes instances
 * with no value.
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * Transaction Type (9C, 1 byte; 00 is a purchase).
 */
public class TransactionTypeModel extends EmvInputTagModelBase<Byte> {

    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9C");
    }

    private TransactionTypeModel() {
    }

    public TransactionTypeModel(byte value) throws InvalidInputException {
        this();
        // Because a single byte goes in, the raw and typed values carry the same code.
        setValue(MChipByteArray.of(value));
    }

    public static ModelBuilder<Byte> getBuilder() {
        return new ModelBuilder<Byte>() {
            @Override
            public EmvInputTagModelBase<Byte> newInstance() {
                return new TransactionTypeModel();
            }
        };
    }

    @Override
    public void setValue(MChipByteArray newValue) throws InvalidInputException {
        super.setValue(newValue);
        super.setProtectedValue(newValue.getByte(0));
    }
}
