/*
 * Writes nothing while reporting itself inline, which drops the field, name included, from
 * Flexjson output.
 */
package com.sylatix.upgrade.utils.json;

import flexjson.transformer.AbstractTransformer;

public class SuppressNullTransformer extends AbstractTransformer {

    @Override
    public void transform(Object object) {
        // Don't write anything
    }

    @Override
    public Boolean isInline() {
        return true;
    }

}
