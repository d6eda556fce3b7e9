package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.Bcd;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * This class represents the Terminal Country Code (Numeric value) object
 */
public class TerminalCountryCodeModel extends EmvInputTagModelBase<Long> {

    /**
     * Compared with the decoded decimal, so it matches raw bytes 08 40.
     */
    private static final long US_COUNTRY_CODE = 840L;

    private static final int LENGTH = 2;

    /**
     * Returns the EMV tag of the Terminal Country Code object
     *
     * @return <code>MChipByteArray</code>
     */
    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9F1A");
    }

    /**
     * Constructs a new instance with a zeroed value of 2 bytes
     */
    private TerminalCountryCodeModel() {
        // Runs the overriding setValue, so a new instance holds two zero bytes and their decoded
        // Long.
        try {
            setValue(MChipByteArray.get(LENGTH));
        } catch (InvalidInputException e) {
            // Ignore all exceptions as it cannot occur here
        }
    }

    /**
     * Using this constructor converts the value to bytes and creates a MChipByteArray and set the value
     *
     * @param value the value of the country code (numeric)
     * @throws InvalidInputException if the value is invalid
     */
    public TerminalCountryCodeModel(Character value) throws InvalidInputException {
        this();
        // With a null argument the zeroed defaults from this() remain.
        if (value != null) {
            // The char widens to long, e.g. (char) 840 gives 840L.
            super.setProtectedValue((long) value);
            // Example: 840 packs to 08 40, already the 2-byte length, so no padding is added.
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
                return new TerminalCountryCodeModel();
            }
        };
    }

    /**
     * Set Value expects the bytes of the country code decimal value
     *
     * @param newValue byte array of the country code as BCD values
     * @throws InvalidInputException if the value is invalid
     */
    @Override
    public void setValue(MChipByteArray newValue) throws InvalidInputException {
        super.setValue(newValue);
        // Decodes the bytes just stored, so the raw and Long forms stay in step.
        super.setProtectedValue(Bcd.bcdToDeciaml(newValue.getBytes()));
    }

    public boolean isUSCountryCode() {
        // The Long unboxes for this comparison; a null mValue throws.
        return mValue == US_COUNTRY_CODE;
    }

    public boolean isEmptyCountryCode() {
        // A decoded 0, as from the two zero bytes set by the private constructor, counts as empty.
        return mValue == 0;
    }
}
