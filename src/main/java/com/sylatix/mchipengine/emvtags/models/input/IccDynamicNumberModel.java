/*
 * Holds the ICC Dynamic Number of tag 9F4C as raw bytes and uses the same array as its typed
 * value. Instances come only from the builder and start without a value, so isEmpty reports true
 * until setValue gets non-zero bytes.
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.Arrays;

public class IccDynamicNumberModel extends EmvInputTagModelBase<MChipByteArray> {
    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9F4C");
    }

    private IccDynamicNumberModel() {
    }

    public static ModelBuilder<MChipByteArray> getBuilder() {
        return new ModelBuilder<MChipByteArray>() {
            @Override
            public EmvInputTagModelBase<MChipByteArray> newInstance() {
                return new IccDynamicNumberModel();
            }
        };
    }

    @Override
    public void setValue(MChipByteArray newValue) throws InvalidInputException {
        super.setValue(newValue);
        super.setProtectedValue(newValue);
    }

    public boolean isEmpty() {
        if (mValue == null || mValue.getLength() == 0) {
            return true;
        }
        // Bytes that are all zero, such as 00 00, also count as empty.
        byte[] zeroes = new byte[mValue.getLength()];
        return Arrays.equals(mValue.getBytes(), zeroes);
    }
}
