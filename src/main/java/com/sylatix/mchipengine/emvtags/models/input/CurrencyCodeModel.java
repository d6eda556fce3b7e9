package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * This class represents the Transaction Currency Code (N3 ISO4217) object
 */
public class CurrencyCodeModel extends EmvInputTagModelBase<String> {

    /**
     * Returns the EMV tag of the Transaction Currency Code (N3 ISO4217) object
     *
     * @return <code>MChipByteArray</code>
     */
    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("5F21");
    }

    /**
     * Constructs a new instance with no value
     * Private to force it only be created by the builder
     */
    private CurrencyCodeModel() {
    }

    /**
     * Returns the builder for this object
     *
     * @return <code>ModelBuilder<String></code>
     */
    public static ModelBuilder<String> getBuilder() {
        return new ModelBuilder<String>() {
            @Override
            public EmvInputTagModelBase<String> newInstance() {
                return new CurrencyCodeModel();
            }
        };
    }

    /**
     * Set Value expects the bytes of the ISO 4217 currency code value
     *
     * @param newValue Byte array of the currency code as BCD values
     * @throws InvalidInputException if the value is invalid
     */
    @Override
    public void setValue(MChipByteArray newValue) throws InvalidInputException {
        // No default is set, so getValue and getRawValue stay null until this runs.
        super.setValue(newValue);
        // The value is kept as its hex string
        super.setProtectedValue(newValue.toHexString());
    }
}
