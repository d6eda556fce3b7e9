/*
 * Input model for tag 9F6A that keeps the raw bytes and reads them into a Long with
 * ByteUtils.longFromByteArray on each set. Instances come only from the builder, because the only
 * constructor declared is private.
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.ByteUtils;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * Unpredictable Number (Numeric) (9F6A, 4 bytes), sent in the UDOL of a magstripe transaction.
 */
public class UnpredictableNumberLongModel extends EmvInputTagModelBase<Long> {

    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9F6A");
    }

    private UnpredictableNumberLongModel() {
    }

    public static ModelBuilder<Long> getBuilder() {
        return new ModelBuilder<Long>() {
            @Override
            public EmvInputTagModelBase<Long> newInstance() {
                return new UnpredictableNumberLongModel();
            }
        };
    }

    @Override
    public void setValue(MChipByteArray newValue) throws InvalidInputException {
        super.setValue(newValue);
        // The Long is derived from the bytes passed to this call.
        super.setProtectedValue(ByteUtils.longFromByteArray(newValue.getBytes()));
    }
}
