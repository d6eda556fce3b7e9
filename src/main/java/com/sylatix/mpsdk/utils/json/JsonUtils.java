package com.sylatix.mpsdk.utils.json;

import flexjson.JSONSerializer;

/**
 * Writes objects of one class as JSON, leaving out the class names and the null values.
 *
 * @param <T> the class of the objects
 */
public class JsonUtils<T> {

    private final Class<T> mClass;

    public JsonUtils(final Class<T> clazz) {
        mClass = clazz;
    }

    public String toJsonString(final T object) {
        final JSONSerializer serializer = new JSONSerializer();
        serializer.exclude("*.class");
        serializer.transform(new SuppressNullTransformer(), void.class);
        return serializer.serialize(mClass.cast(object));
    }
}
