/*
 * Flexjson object factory that rebuilds a ByteArray from the JSON value's string form. When that
 * throws, a null value included, it prints the stack trace and returns null.
 */
package com.sylatix.upgrade.utils.json;

import com.sylatix.mpsdk.utils.bytes.ByteArray;

import flexjson.ObjectBinder;
import flexjson.ObjectFactory;

import java.lang.reflect.Type;

public class ByteArrayObjectFactory implements ObjectFactory {

    @Override
    public Object instantiate(ObjectBinder context, Object value, Type targetType, Class targetClass) {

        try {
            return ByteArray.of(value.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }
}
