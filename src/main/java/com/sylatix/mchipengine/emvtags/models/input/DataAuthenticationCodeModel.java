/*
 * Holds the raw bytes of EMV tag 9F45 as an input model that can only be created through its
 * builder. setValue stores the same array as both the raw and the typed value, and isEmpty treats
 * null, zero-length or all-zero data as absent.
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.Arrays;

public class DataAuthenticationCodeModel extends EmvInputTagModelBase<MChipByteArray> {
    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9F45");
    }

    private DataAuthenticationCodeModel() {
    }

    public static ModelBuilder<MChipByteArray> getBuilder() {
        return new ModelBuilder<MChipByteArray>() {
            @Override
            public EmvInputTagModelBase<MChipByteArray> newInstance() {
                return new DataAuthenticationCodeModel();
            }
        };
    }

    @Override
    public void setValue(MChipByteArray newValue) throws InvalidInputException {
        super.setValue(newValue);
        // Not reached if super.setValue throws, so the typed value is then left unchanged.
        super.setProtectedValue(newValue);
    }

    /**
     * Null, empty or all-zero values all count as empty.
     */
    public boolean isEmpty() {
        if (mValue == null || mValue.getLength() == 0) {
            return true;
        }
        // A fresh array is zero-filled, so a value of 00 00 equals it and counts as empty.
        byte[] zeroes = new byte[mValue.getLength()];
        return Arrays.equals(mValue.getBytes(), zeroes);
    }
}
