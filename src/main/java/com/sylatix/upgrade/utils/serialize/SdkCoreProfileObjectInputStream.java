/*
 * Reads Java-serialized card profile object graphs and refuses any class descriptor whose name is
 * not on a fixed list. ObjectInputStream calls resolveClass for each class descriptor in the
 * stream before it builds objects of that class. That way the single check here covers the
 * top-level object, its fields, its superclasses and nested arrays.
 */
package com.sylatix.upgrade.utils.serialize;

import com.sylatix.upgrade.mcbp.businesslogic.card.profile.SdkCoreAlternateContactlessPaymentDataImpl;
import com.sylatix.upgrade.mcbp.businesslogic.card.profile.SdkCoreBusinessLogicModuleImpl;
import com.sylatix.upgrade.mcbp.businesslogic.card.profile.SdkCoreCardRiskManagementDataImpl;
import com.sylatix.upgrade.mcbp.businesslogic.card.profile.SdkCoreContactlessPaymentDataImpl;
import com.sylatix.upgrade.mcbp.businesslogic.card.profile.SdkCoreDigitizedCardProfileImpl;
import com.sylatix.upgrade.mcbp.businesslogic.card.profile.SdkCoreIccPrivateKeyCrtComponentsImpl;
import com.sylatix.upgrade.mcbp.businesslogic.card.profile.SdkCoreMChipCvmIssuerOptionsImpl;
import com.sylatix.upgrade.mcbp.businesslogic.card.profile.SdkCoreMagstripeCvmIssuerOptionsImpl;
import com.sylatix.upgrade.mcbp.businesslogic.card.profile.SdkCoreMppLiteModuleImpl;
import com.sylatix.upgrade.mcbp.businesslogic.card.profile.SdkCoreRecordsImpl;
import com.sylatix.upgrade.mcbp.businesslogic.card.profile.SdkCoreRemotePaymentDataImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * ObjectInputStream that only deserializes the SDK core card profile classes
 * and the few array types they contain.
 */
public class SdkCoreProfileObjectInputStream extends ObjectInputStream {

    /**
     * Constructor
     * @param inputStream input stream
     * @throws IOException IOException
     */
    public SdkCoreProfileObjectInputStream(InputStream inputStream) throws IOException {
        // The superclass constructor reads and checks the stream header at once, so an empty or
        // non-serialized stream throws here instead of on the first read.
        super(inputStream);
    }

    /**
     * Override resolveClass to reject any class that is not in the allowed list
     * @param desc object stream class
     * @return class
     * @throws IOException IOException
     * @throws ClassNotFoundException ClassNotFoundException
     */
    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {

        // Names must match exactly: the eleven listed profile classes plus String[], byte[] and
        // SdkCoreRecordsImpl[], whose names take the JVM array form. Any other array type, even
        // one of a listed class, fails the read, as does any unlisted field type or serializable
        // superclass.
        if (!desc.getName().equals(SdkCoreDigitizedCardProfileImpl.class.getName()) &&
                !desc.getName().equals(SdkCoreAlternateContactlessPaymentDataImpl.class.getName()) &&
                !desc.getName().equals(SdkCoreBusinessLogicModuleImpl.class.getName()) &&
                !desc.getName().equals(SdkCoreCardRiskManagementDataImpl.class.getName()) &&
                !desc.getName().equals(SdkCoreContactlessPaymentDataImpl.class.getName()) &&
                !desc.getName().equals(SdkCoreIccPrivateKeyCrtComponentsImpl.class.getName()) &&
                !desc.getName().equals(SdkCoreMagstripeCvmIssuerOptionsImpl.class.getName()) &&
                !desc.getName().equals(SdkCoreMChipCvmIssuerOptionsImpl.class.getName()) &&
                !desc.getName().equals(SdkCoreMppLiteModuleImpl.class.getName()) &&
                !desc.getName().equals(SdkCoreRecordsImpl.class.getName()) &&
                !desc.getName().equals(SdkCoreRemotePaymentDataImpl.class.getName()) &&
                !desc.getName().equals(String[].class.getName()) &&
                !desc.getName().equals(byte[].class.getName()) &&
                !desc.getName().equals(SdkCoreRecordsImpl[].class.getName())) {
            // InvalidClassException extends IOException, so the caller's readObject throws and no
            // object of the refused class is built.
            throw new InvalidClassException("Unauthorized deserialization attempt", desc.getName());
        }

        // Allowed names still use the default lookup, which loads the class and can throw
        // ClassNotFoundException.
        return super.resolveClass(desc);
    }

}
