/*
 * Input model for tag 9F35. The builder makes instances with no value, and setValue hands the raw
 * bytes to the base class, then keeps byte 0 as the typed Byte value.
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * Terminal Type (9F35, 1 byte).
 */
public class TerminalTypeModel extends EmvInputTagModelBase<Byte> {

    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9F35");
    }

    private TerminalTypeModel() {
    }

    public static ModelBuilder<Byte> getBuilder() {
        return new ModelBuilder<Byte>() {
            @Override
            public EmvInputTagModelBase<Byte> newInstance() {
                return new TerminalTypeModel();
            }
        };
    }

    @Override
    public void setValue(MChipByteArray newValue) throws InvalidInputException {
        super.setValue(newValue);
        // Bytes after the first do not reach the typed view.
        super.setProtectedValue(newValue.getByte(0));
    }
}
