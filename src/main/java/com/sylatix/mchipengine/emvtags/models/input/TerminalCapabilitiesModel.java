package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.Arrays;

/**
 * This class represents the Terminal Capabilities object
 */
public class TerminalCapabilitiesModel extends EmvInputTagModelBase<MChipByteArray> {

    // Terminal Capabilities consists of 3 bytes (Card data input capability, CVM capability, Security capability).
    private static final int LENGTH = 3;
    /**
     * Byte index 1 is the CVM capability byte all checks below read.
     */
    private static final int CVM_CAPABILITY_BYTE = 1;

    /**
     * Returns the EMV tag of the Terminal Capabilities object
     *
     * @return <code>MChipByteArray</code>
     */
    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9F33");
    }

    /**
     * Constructs a new instance with a zeroed value of 3 bytes
     */
    private TerminalCapabilitiesModel() {
        // Starts from three zero bytes so the capability checks work before any setValue.
        try {
            setValue(MChipByteArray.get(LENGTH));
        } catch (InvalidInputException e) {
            // Ignore all exceptions as it cannot occur here
        }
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
                return new TerminalCapabilitiesModel();
            }
        };
    }

    @Override
    public void setValue(MChipByteArray newValue) throws InvalidInputException {
        super.setValue(newValue);
        super.setProtectedValue(newValue);
    }

    /**
     * Bit index 0 is the least significant bit, e.g. index 5 tests 0x20 and 6 tests 0x40.
     */
    private boolean getBit(int byteIndex, int bitIndex){
        byte currByteValue = mValue.getByte(byteIndex);
        return (currByteValue & 1 << bitIndex) != 0;
    }

    public final boolean isNoCvmOnlySupported() {
        // The whole byte must equal 0x08; any other bit set gives false.
        return mValue.getByte(CVM_CAPABILITY_BYTE) == 8;
    }

    public final boolean isOnlinePinAndSignature() {
        // Needs both 0x20 and 0x40 set; other bits are ignored.
        return getBit(CVM_CAPABILITY_BYTE, 5) && getBit(CVM_CAPABILITY_BYTE, 6);
    }

    public final boolean isOnlinePinOnly() {
        // Mask 0xF8 ignores the low three bits; the upper five must be exactly 0x40.
        return (mValue.getByte(CVM_CAPABILITY_BYTE) & 0xF8) == 64;
    }

    public final boolean isSignatureOnly() {
        // Same mask; the upper five bits must be exactly 0x20.
        return (mValue.getByte(CVM_CAPABILITY_BYTE) & 0xF8) == 32;
    }

    public final boolean isSupportedByTheTerminal() {
        // All three bytes zero, the constructor default, means unsupported; a value of other
        // length never matches.
        return !Arrays.equals(mValue.getBytes(), new byte[LENGTH]);
    }
}
