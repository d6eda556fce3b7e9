/*
 * Input model for tag 9F37 whose typed value is the raw bytes unchanged. The public constructor
 * admits exactly four bytes, while instances from the builder get their value through setValue.
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * Unpredictable Number (9F37, 4 bytes).
 */
public class UnpredictableNumberByteModel extends EmvInputTagModelBase<MChipByteArray> {

    private static final int LENGTH = 4;

    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9F37");
    }

    private UnpredictableNumberByteModel() {
    }

    public UnpredictableNumberByteModel(byte[] value) throws InvalidInputException {
        this();
        // Null and any length other than 4, such as 3 or 5 bytes, are rejected before setValue
        // runs.
        if (value == null || value.length != LENGTH) {
            throw new InvalidInputException("The unpredictable number must be 4 bytes");
        }
        setValue(MChipByteArray.of(value));
    }

    public static ModelBuilder<MChipByteArray> getBuilder() {
        return new ModelBuilder<MChipByteArray>() {
            @Override
            public EmvInputTagModelBase<MChipByteArray> newInstance() {
                return new UnpredictableNumberByteModel();
            }
        };
    }

    @Override
    public void setValue(MChipByteArray newValue) throws InvalidInputException {
        super.setValue(newValue);
        // There is no conversion: the typed value is the array that was given.
        super.setProtectedValue(newValue);
    }
}
