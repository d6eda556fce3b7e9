/*
 * Input model for tag 9F1D whose typed value is the same byte array as the raw value. The builder
 * creates instances with no value through the private constructor, and setValue passes the bytes
 * to the base class as both the raw and the protected value, with no conversion.
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * Terminal Risk Management Data (9F1D, 8 bytes).
 */
public class TerminalRiskManagementDataModel extends EmvInputTagModelBase<MChipByteArray> {

    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9F1D");
    }

    private TerminalRiskManagementDataModel() {
    }

    public static ModelBuilder<MChipByteArray> getBuilder() {
        return new ModelBuilder<MChipByteArray>() {
            @Override
            public EmvInputTagModelBase<MChipByteArray> newInstance() {
                return new TerminalRiskManagementDataModel();
            }
        };
    }

    @Override
    public void setValue(MChipByteArray newValue) throws InvalidInputException {
        super.setValue(newValue);
        super.setProtectedValue(newValue);
    }
}
