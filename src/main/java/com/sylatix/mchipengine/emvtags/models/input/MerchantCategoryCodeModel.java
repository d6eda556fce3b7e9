package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.ByteUtils;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * This class represents the Merchant Category Code  object
 */
public class MerchantCategoryCodeModel extends EmvInputTagModelBase<Short> {

    /**
     * Each constant carries the code's digits as hex, e.g. 4111 is 0x4111, matching raw bytes 41
     * 11.
     */
    public static final char MERCHANT_CATEGORY_CODE_TRANSIT_4111 = '\u4111';
    public static final char MERCHANT_CATEGORY_CODE_TRANSIT_4131 = '\u4131';
    public static final char MERCHANT_CATEGORY_CODE_TRANSIT_4784 = '\u4784';
    public static final char MERCHANT_CATEGORY_CODE_TRANSIT_7523 = '\u7523';

    /**
     * Returns the EMV tag of the Merchant Category Code object
     *
     * @return <code>MChipByteArray</code>
     */
    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9F15");
    }

    /**
     * Constructs a new instance with no value
     */
    private MerchantCategoryCodeModel() {
    }

    /**
     * Returns the builder for this object
     *
     * @return <code>ModelBuilder<Short></code>
     */
    public static ModelBuilder<Short> getBuilder() {
        return new ModelBuilder<Short>() {
            @Override
            public EmvInputTagModelBase<Short> newInstance() {
                return new MerchantCategoryCodeModel();
            }
        };
    }

    /**
     * Set Value expects a left padded value of the merchant category code as byte array,
     * converts it to Short and saves both values separately
     *
     * @param newValue byte array of the merchant category code
     * @throws InvalidInputException if the value received is invalid
     */
    @Override
    public void setValue(MChipByteArray newValue) throws InvalidInputException {
        super.setValue(newValue);
        // Example: bytes 41 11 become the short 0x4111, comparable with the constants above.
        super.setProtectedValue((short) ByteUtils.shortFromByteArray(newValue.getBytes()));
    }

    /**
     * @return true if the merchant category code value corresponds to a Transit Merchant Category Code value
     */
    public boolean isTransitMerchant() {
        // The Short unboxes and widens to int, so calling this before setValue throws
        // NullPointerException.
        return (mValue == MERCHANT_CATEGORY_CODE_TRANSIT_4111 ||
                mValue == MERCHANT_CATEGORY_CODE_TRANSIT_4131 ||
                mValue == MERCHANT_CATEGORY_CODE_TRANSIT_4784 ||
                mValue == MERCHANT_CATEGORY_CODE_TRANSIT_7523);
    }
}
