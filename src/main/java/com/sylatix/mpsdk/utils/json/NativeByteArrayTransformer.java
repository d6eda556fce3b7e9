package com.sylatix.mpsdk.utils.json;

import com.sylatix.mpsdk.utils.bytes.ByteArray;

import flexjson.transformer.AbstractTransformer;

/**
 * NativeByteArrayTransformer
 * <p>
 * A NativeByteArrayTransformer assists with the JSONification of byte[].
 * Whenever FlexJSON reaches such an object it will serialize the byte array with the content
 * written to the JSon writer.
 */
public class NativeByteArrayTransformer extends AbstractTransformer {

    @Override
    public void transform(final Object object) {
        // A null array writes nothing at all, neither quotes nor a JSON null.
        if (object != null) {

            byte[] value = (byte[]) object;
            ByteArray byteArrayValue = ByteArray.of(value);
            // The ByteArray will be serialized as a string using the hexString representation of the value.
            String valHexString = byteArrayValue.toHexString();
            // The hex text is written quoted, so the field comes out as a JSON string.
            getContext().writeQuoted(valHexString);
        }
    }

    @Override
     public Boolean isInline() {
        return false;
    }
}
