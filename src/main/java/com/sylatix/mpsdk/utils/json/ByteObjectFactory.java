package com.sylatix.mpsdk.utils.json;

import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import flexjson.ObjectBinder;
import flexjson.ObjectFactory;

import java.lang.reflect.Type;

/**
 * ByteObjectFactory
 * <p>
 * This object allows Flexjson to convert a hex string to a byte array when
 * deserializing from JSON.
 * </p>
 */
public class ByteObjectFactory implements ObjectFactory {

    /**
     * Instantiate a specific class type from Source JSON
     *
     * @param context         the object binder context, as provided by higher level infrastructure
     * @param value           the value to instantiate from
     * @param targetType      the declared type to instantiate
     * @param targetClass     the class to instantiate
     * @return the object resulting from converting the input value to the target type
     */
    @Override
    public Object instantiate(final ObjectBinder context, final Object value, final Type targetType,
                              @SuppressWarnings("rawtypes") final Class targetClass) {
        // Any failure, including a null value or text that does not parse as hex, yields a null
        // field instead of stopping deserialization.
        try {
            // This returns a raw byte[] straight from the helper, with no "0x" prefix handling.
            return Utils.fromHexStringToByteArray(value.toString());
        } catch (Exception ex) {
            McbpLoggerInstance.getInstance();
            return null;
        }
    }
}
