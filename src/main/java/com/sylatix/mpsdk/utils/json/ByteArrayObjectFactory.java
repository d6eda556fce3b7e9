package com.sylatix.mpsdk.utils.json;

import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import flexjson.ObjectBinder;
import flexjson.ObjectFactory;

import java.lang.reflect.Type;

/**
 * ByteArrayObjectFactory
 * <p>
 * This object allows Flexjson to convert a hex string to a Byte Array when
 * deserializing from JSON.
 * </p>
 */
public class ByteArrayObjectFactory implements ObjectFactory {

    /**
     * Instantiate a specific class type from Source JSON
     *
     * @param context         the object binder context, as provided by higher level infrastructure
     * @param value           object value to instantiate from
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
            // The result is a ByteArray wrapper, not a raw byte[]; the target field must be
            // declared as ByteArray.
            return ByteArray.of(value.toString());
        } catch (Exception ex) {
            McbpLoggerInstance.getInstance();
            return null;
        }
    }
}
