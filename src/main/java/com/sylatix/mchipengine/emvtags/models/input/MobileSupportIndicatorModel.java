package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.ByteUtils;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * This class represents the Mobile Support Indicator object
 */
public class MobileSupportIndicatorModel extends EmvInputTagModelBase<Byte> {

    /**
     * Returns the EMV tag of the Mobile Support Indicator object
     *
     * @return <code>MChipByteArray</code>
     */
    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9F7E");
    }

    /**
     * Constructs a new instance with no value
     */
    private MobileSupportIndicatorModel() {
    }

    /**
     * Returns the builder for this object
     *
     * @return <code>ModelBuilder<Byte></code>
     */
    public static ModelBuilder<Byte> getBuilder() {
        return new ModelBuilder<Byte>() {
            @Override
            public EmvInputTagModelBase<Byte> newInstance() {
                return new MobileSupportIndicatorModel();
            }
        };
    }

    /**
     * Set Value expects the Mobile Support Indicator as byte array,
     * keeps its first byte as Byte and saves both values separately
     *
     * @param newValue byte array of the mobile support indicator
     * @throws InvalidInputException if the value received is invalid
     */
    @Override
    public void setValue(MChipByteArray newValue) throws InvalidInputException {
        super.setValue(newValue);
        // Only the first byte becomes the typed value; any further bytes remain only in the raw
        // form.
        super.setProtectedValue(newValue.getByte(0));
    }

    public boolean isMobileSupported() {
        // Reads bit index 0 as ByteUtils.getBit numbers it; unboxing a null mValue throws.
        return ByteUtils.getBit(mValue, 0);
    }

    public final boolean isCdCvmRequired() {
        // Reads bit index 1 as ByteUtils.getBit numbers it.
        return ByteUtils.getBit(mValue, 1);
    }

    public final boolean isSupportedByTheTerminal() {
        // True when either of the two lowest bits is set, e.g. 0x02 gives true and 0x04 gives
        // false.
        return (mValue & 0x03) != 0x00;
    }
}
