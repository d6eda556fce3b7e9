/*
 * Flexjson transformer that writes a ByteArray as its hex string in quotes.
 */
package com.sylatix.upgrade.utils.json;

import com.sylatix.mpsdk.utils.bytes.ByteArray;

import flexjson.transformer.AbstractTransformer;

public class ByteArrayTransformer extends AbstractTransformer {

    @Override
    public void transform(Object object) {

        String stringValue = ((ByteArray) object).toHexString();
        this.getContext().writeQuoted(stringValue);

    }

    @Override
    public Boolean isInline() {
        // Returning false leaves writing the field name to Flexjson, before this value.
        return false;
    }

}
