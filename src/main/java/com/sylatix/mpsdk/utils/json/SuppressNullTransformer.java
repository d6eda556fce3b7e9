package com.sylatix.mpsdk.utils.json;

import flexjson.transformer.AbstractTransformer;

/**
 * SuppressNullTransformer
 * <p>
 * This Transformer writes nothing for the value it is given, so the value is omitted from the JSON
 * string.
 */
public class SuppressNullTransformer extends AbstractTransformer {

        /**
         * Writes nothing for the given value
         * @param object object to transform
         */
        public void transform(final Object object) {
        }

        /**
         * Check if transformer needs to be inlined
         *
         * @return true
         */
        public Boolean isInline() {
            // Returning true hands the field name to this transformer as well. Writing nothing
            // therefore drops both the name and the value.
            return true;
        }
}
