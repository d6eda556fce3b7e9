package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * This class represents the Merchant Name and Location object
 */
public class MerchantNameAndLocationModel extends EmvInputTagModelBase<MChipByteArray> {
    /**
     * Returns the EMV tag of the Merchant Name and Location object
     *
     * @return <code>MChipByteArray</code>
     */
    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9F4E");
    }

    /**
     * Constructs a new instance with no value
     * Private to force it only be created by the builder
     */
    private MerchantNameAndLocationModel() {
    }

    /**
     * Returns the builder for this object
     *
     * @return <code>ModelBuilder<MChipByteArray></code>
     */
    public static ModelBuilder<MChipByteArray> getBuilder() {
        return new ModelBuilder<MChipByteArray>() {
            @Override
            public EmvInputTagModelBase<MChipByteArray> newInstance() {
                return new MerchantNameAndLocationModel();
            }
        };
    }

    @Override
    public void setValue(MChipByteArray newValue) throws InvalidInputException {
        super.setValue(newValue);
        // One array serves as both raw and typed value; both stay null until this runs.
        super.setProtectedValue(newValue);
    }
}
