package com.sylatix.upgrade.profile;

import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.upgrade.utils.json.ByteArrayObjectFactory;
import com.sylatix.upgrade.utils.json.ByteObjectFactory;

import flexjson.JSONDeserializer;

/**
 * The card profile as the 1.0.x SDKs stored it: JSON in which binary values are hexadecimal
 * strings.
 */
public class DigitizedCardProfile {

    public ByteArray digitizedCardId;
    public int maximumPinTry;
    public BusinessLogicModule businessLogicModule;
    public MppLiteModule mppLiteModule;

    /**
     * @param content the stored profile
     * @return the profile read from its JSON
     */
    public static DigitizedCardProfile valueOf(byte[] content) {
        return new JSONDeserializer<DigitizedCardProfile>()
                .use(ByteArray.class, new ByteArrayObjectFactory())
                .use(byte.class, new ByteObjectFactory())
                .deserialize(new String(content), DigitizedCardProfile.class);
    }

    public ByteArray getDigitizedCardId() {
        return digitizedCardId;
    }

    public int getMaximumPinTry() {
        return maximumPinTry;
    }

    public BusinessLogicModule getBusinessLogicModule() {
        return businessLogicModule;
    }

    public MppLiteModule getMppLiteModule() {
        return mppLiteModule;
    }
}
