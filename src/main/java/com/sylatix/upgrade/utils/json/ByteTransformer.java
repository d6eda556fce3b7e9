/*
 * Writes one byte as quoted upper-case hex.
 */
package com.sylatix.upgrade.utils.json;

import com.sylatix.mpsdk.utils.Utils;

import flexjson.transformer.AbstractTransformer;

public class ByteTransformer extends AbstractTransformer {

    @Override
    public void transform(Object object) {

        byte[] data = new byte[1];
        // The cast unboxes a Byte; any other object throws ClassCastException, and null throws
        // NullPointerException.
        data[0] = (byte)object;
        String stringValue = Utils.fromByteArrayToHexString(data);
        // Upper-casing fixes the letter case whatever Utils produces.
        this.getContext().writeQuoted(stringValue.toUpperCase());

    }

    @Override
    public Boolean isInline() {
        return false;
    }

}
