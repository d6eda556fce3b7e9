package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.Bcd;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * This class represents the Amount, Other (Numeric) object
 */
public class AmountOtherModel extends EmvInputTagModelBase<Long> {

    private static final int LENGTH = 6;

    /**
     * Returns the EMV tag of the Amount, Other (Numeric) object
     *
     * @return <code>MChipByteArray</code>
     */
    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9F03");
    }

    /**
     * Constructs a new instance with a zeroed value of 6 bytes
     */
    private AmountOtherModel() {
        // Calls the overriding setValue, so both the raw bytes and the decoded Long start from six
        // zero bytes.
        try {
            setValue(MChipByteArray.get(LENGTH));
        } catch (InvalidInputException e) {
            // Ignore all exceptions as it cannot occur here
        }
    }

    /**
     * Using this constructor converts the value to bytes and creates a MChipByteArray and set the value
     *
     * @param value the value of the amount, other (numeric)
     * @throws InvalidInputException if the value is invalid
     */
    public AmountOtherModel(Long value) throws InvalidInputException {
        this();
        // A null amount keeps the zeroed defaults set by this().
        if (value != null) {
            // The Long is taken from the argument, not re-decoded; super.setValue below only
            // stores the raw bytes.
            super.setProtectedValue(value);
            // Example: 1234 packs to 12 34, then pads to 00 00 00 00 12 34.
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
                return new AmountOtherModel();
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
        // Raw bytes are stored first, then the Long is decoded from those same bytes, so the two
        // stay in step.
        super.setProtectedValue(Bcd.bcdToDeciaml(newValue.getBytes()));
    }
}
