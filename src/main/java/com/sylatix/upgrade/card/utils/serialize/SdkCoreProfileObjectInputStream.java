package com.sylatix.upgrade.card.utils.serialize;

import com.sylatix.upgrade.card.profile.SdkCoreAlternateContactlessPaymentDataImpl;
import com.sylatix.upgrade.card.profile.SdkCoreBusinessLogicModuleImpl;
import com.sylatix.upgrade.card.profile.SdkCoreCardRiskManagementDataImpl;
import com.sylatix.upgrade.card.profile.SdkCoreContactlessPaymentDataImpl;
import com.sylatix.upgrade.card.profile.SdkCoreDigitizedCardProfileImpl;
import com.sylatix.upgrade.card.profile.SdkCoreIccPrivateKeyCrtComponentsImpl;
import com.sylatix.upgrade.card.profile.SdkCoreMChipCvmIssuerOptionsImpl;
import com.sylatix.upgrade.card.profile.SdkCoreMagstripeCvmIssuerOptionsImpl;
import com.sylatix.upgrade.card.profile.SdkCoreMppLiteModuleImpl;
import com.sylatix.upgrade.card.profile.SdkCoreRecordsImpl;
import com.sylatix.upgrade.card.profile.SdkCoreRemotePaymentDataImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Extension of the {@link ObjectInputStream} class so when resolving the class identifier,
 * we can make sure it's one of the expected classes in the deserialization flows.
 *
 * The list of authorised classes for the deserialization are:
 *    <ul>
 *        <li>{@link SdkCoreDigitizedCardProfileImpl}</li>
 *        <li>{@link SdkCoreAlternateContactlessPaymentDataImpl}</li>
 *        <li>{@link SdkCoreBusinessLogicModuleImpl}</li>
 *        <li>{@link SdkCoreCardRiskManagementDataImpl}</li>
 *        <li>{@link SdkCoreContactlessPaymentDataImpl}</li>
 *        <li>{@link SdkCoreIccPrivateKeyCrtComponentsImpl}</li>
 *        <li>{@link SdkCoreMagstripeCvmIssuerOptionsImpl}</li>
 *        <li>{@link SdkCoreMChipCvmIssuerOptionsImpl}</li>
 *        <li>{@link SdkCoreMppLiteModuleImpl}</li>
 *        <li>{@link SdkCoreRecordsImpl}</li>
 *        <li>{@link SdkCoreRemotePaymentDataImpl}</li>
 *        <li>{@link String}[]</li>
 *        <li>byte[]</li>
 *        <li>{@link SdkCoreRecordsImpl}[]</li>
 *    </ul>
 *
 */

public class SdkCoreProfileObjectInputStream extends ObjectInputStream
{
    /**
     * Constructor
     * @param stream    The input stream to wrap
     * @throws IOException  If an I/O error occurs while reading stream header.
     */
    public SdkCoreProfileObjectInputStream (InputStream stream) throws IOException
    {
        // Reads and checks the stream header here, so construction blocks until the header arrives
        // and throws an IOException if the header is bad.
        super(stream);
    }

    /**
     * Called once for each class descriptor in the stream. That includes serializable superclasses
     * and the class of every object or array field, so each of those must be in the list below or
     * the whole read fails.
     */
    @Override
    protected Class<?> resolveClass(ObjectStreamClass classDesc)
            throws IOException, ClassNotFoundException
    {
        // Names are compared in full, so a class with the same simple name in another package is
        // rejected. Array names use the JVM form, for example "[B" for byte[]. Plain String values
        // need no entry because they are written without a class descriptor.
        if (!(classDesc.getName().equals(SdkCoreDigitizedCardProfileImpl.class.getName()))
                && !(classDesc.getName().equals(SdkCoreAlternateContactlessPaymentDataImpl.class.getName()))
                && !(classDesc.getName().equals(SdkCoreBusinessLogicModuleImpl.class.getName()))
                && !(classDesc.getName().equals(SdkCoreCardRiskManagementDataImpl.class.getName()))
                && !(classDesc.getName().equals(SdkCoreContactlessPaymentDataImpl.class.getName()))
                && !(classDesc.getName().equals(SdkCoreIccPrivateKeyCrtComponentsImpl.class.getName()))
                && !(classDesc.getName().equals(SdkCoreMagstripeCvmIssuerOptionsImpl.class.getName()))
                && !(classDesc.getName().equals(SdkCoreMChipCvmIssuerOptionsImpl.class.getName()))
                && !(classDesc.getName().equals(SdkCoreMppLiteModuleImpl.class.getName()))
                && !(classDesc.getName().equals(SdkCoreRecordsImpl.class.getName()))
                && !(classDesc.getName().equals(SdkCoreRemotePaymentDataImpl.class.getName()))
                && !(classDesc.getName().equals(String[].class.getName()))
                && !(classDesc.getName().equals(byte[].class.getName()))
                && !(classDesc.getName().equals(SdkCoreRecordsImpl[].class.getName())))
        {
            // This aborts the readObject call, so no partly built object is returned.
            throw new InvalidClassException("Unauthorized deserialization attempt",
                    classDesc.getName());
        }
        // The check runs before this call, so a rejected class is never loaded or initialised.
        return super.resolveClass(classDesc);
    }
}
