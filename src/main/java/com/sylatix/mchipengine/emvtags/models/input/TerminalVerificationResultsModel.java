/*
 * Input model for tag 95 whose typed value is the raw byte array with no conversion. Instances
 * come either from the builder with no value, or from the public constructor, which can preset
 * five zero bytes.
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * Terminal Verification Results (95, 5 bytes).
 */
public class TerminalVerificationResultsModel extends EmvInputTagModelBase<MChipByteArray> {

    private static final int LENGTH = 5;

    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("95");
    }

    private TerminalVerificationResultsModel() {
    }

    /**
     * @param zeroed true to start from five zero bytes, as when the card itself gives the TVR
     */
    public TerminalVerificationResultsModel(boolean zeroed) throws InvalidInputException {
        this();
        // With false, the model is left as the builder would leave it, with no value set.
        if (zeroed) {
            setValue(MChipByteArray.get(LENGTH));
        }
    }

    public static ModelBuilder<MChipByteArray> getBuilder() {
        return new ModelBuilder<MChipByteArray>() {
            @Override
            public EmvInputTagModelBase<MChipByteArray> newInstance() {
                return new TerminalVerificationResultsModel();
            }
        };
    }

    @Override
    public void setValue(MChipByteArray newValue) throws InvalidInputException {
        super.setValue(newValue);
        // The typed value is the given array unchanged, with no decoding step.
        super.setProtectedValue(newValue);
    }
}
