package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.Bcd;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * This class represents the Amount, Authorized (Numeric) object
 */
public class AuthorizedAmountModel extends EmvInputTagModelBase<Long> {

    private static final int LENGTH = 6;

    /**
     * Returns the EMV tag of the Amount, Authorized (Numeric) object
     *
     * @return <code>MChipByteArray</code>
     */
    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9F02");
    }

    /**
     * Constructs a new instance with a zeroed value of 6 bytes
     */
    private AuthorizedAmountModel() {
        // Runs the overriding setValue, so a new instance holds six zero bytes and their decoded
        // Long.
        try {
            setValue(MChipByteArray.get(LENGTH));
        } catch (InvalidInputException e) {
            // Ignore all exceptions as it cannot occur here
        }
    }

    /**
     * Using this constructor converts the value to bytes and creates a MChipByteArray
     *
     * @param value the value of the amount, Authorized (Numeric)
     * @throws InvalidInputException if the value is invalid
     */
    public AuthorizedAmountModel(Long value) throws InvalidInputException {
        this();
        // With a null argument the zeroed defaults from this() remain.
        if (value != null) {
            // The typed value comes from the argument, and super.setValue bypasses the decoding
            // override.
            super.setProtectedValue(value);
            // Example: 250 packs to 02 50 and is padded to 00 00 00 00 02 50.
            MChipByteArray valueBytes = MChipByteArray.of(Bcd.decimalToBcdPacked(value)).padLeading(LENGTH, (byte) 0x00);
            super.setValue(valueBytes);
        }
    }

    /**
     * Returns the builder for this object
     *
     * @return <code>ModelBuilder<Long></code>
     */
    public static ModelBuilder<Long> getBuilder() {
        return new ModelBuilder<Long>() {
            @Override
            public EmvInputTagModelBase<Long> newInstance() {
                return new AuthorizedAmountModel();
            }
        };
    }

    /**
     * Set Value expects a left padded value of the amount as byte array,
     * converts it to Long and saves both values separately
     *
     * @param newValue byte array of the amount as bcd packed bytes
     * @throws InvalidInputException if the value received is invalid
     */
    @Override
    public void setValue(MChipByteArray newValue) throws InvalidInputException {
        super.setValue(newValue);
        // Decodes the bytes just stored, so the raw and Long forms always describe the same
        // amount.
        super.setProtectedValue(Bcd.bcdToDeciaml(newValue.getBytes()));
    }
}
