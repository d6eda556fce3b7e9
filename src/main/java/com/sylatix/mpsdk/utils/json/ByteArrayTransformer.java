package com.sylatix.mpsdk.utils.json;

import com.sylatix.mpsdk.utils.bytes.ByteArray;

import flexjson.transformer.AbstractTransformer;

/**
 * ByteArrayTransformer
 * <p>
 * A ByteArrayTransformer assists with the JSONification of byte arrays as ByteArray hex strings.
 * Whenever FlexJSON reaches such an object it will serialize the ByteArray with the content
 * written to the JSon writer.
 */
public class ByteArrayTransformer extends AbstractTransformer {

    /**
     * Transform the byte array object into hexadecimal string.
     * @param object byte array to transform
     */
    public void transform(final Object object) {
        // The value must be a raw byte[]; passing a ByteArray instance here throws
        // ClassCastException.
        ByteArray value = ByteArray.of((byte[]) object);
        // The ByteArray will be serialized as a string using the hexString representation of the value.
        String valHexString = value.toHexString();
        getContext().writeQuoted(valHexString);
    }

    /**
     * Check if transformer needs to be inlined
     * @return false
     */
    @Override
    public Boolean isInline() {
        // Returning false lets Flexjson write the field name, so this method writes only the
        // quoted hex value.
        return false;
    }
}
