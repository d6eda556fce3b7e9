/*
 * Decodes a JSON hex string and returns its first byte as a Byte.
 */
package com.sylatix.upgrade.utils.json;

import com.sylatix.mpsdk.utils.Utils;

import flexjson.ObjectBinder;
import flexjson.ObjectFactory;

import java.lang.reflect.Type;

public class ByteObjectFactory implements ObjectFactory {

    @Override
    public Object instantiate(ObjectBinder context, Object value, Type targetType, Class targetClass) {

        try {
            byte[] data = Utils.fromHexStringToByteArray(value.toString());
            // Later bytes are dropped. An empty decoded array makes this throw, so null is
            // returned.
            return data[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }
}
