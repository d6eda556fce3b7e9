package com.sylatix.mpsdk.utils.json;

import com.sylatix.mpsdk.utils.Utils;

import flexjson.transformer.AbstractTransformer;

/**
 * ByteTransformer.
 * <p>
 * A ByteTransformer assists with the JSONification of <b>byte</b>.
 * Whenever FlexJSON reaches such an object it will serialise byte with the content
 * written to the JSon writer (must be 2 chars only)
 * </p>
 */
public class ByteTransformer extends AbstractTransformer {

    /**
     * Transform the byte object into hexadecimal string.
     * @param object byte to transform
     */
    public void transform(final Object object) {
        // A single byte is wrapped in a one-element array so the array hex helper can format it.
        byte[] elementArray = new byte[1];
        // Unboxing throws if the value is null or is not a Byte.
        elementArray[0] = (Byte) object;
        String valHexString = Utils.fromByteArrayToHexString(elementArray);
        // The output is upper-cased so single bytes match the case used for byte arrays.
        getContext().writeQuoted(valHexString.toUpperCase());
    }

    /**
     * Check if transformer needs to be inlined
     * @return false
     */
    @Override
    public Boolean isInline() {
        return false;
    }
}
