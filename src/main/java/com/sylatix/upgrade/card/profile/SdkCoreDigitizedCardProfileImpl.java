package com.sylatix.upgrade.card.profile;

import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.BusinessLogicModule;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.DigitizedCardProfile;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.MppLiteModule;
import com.sylatix.upgrade.card.utils.serialize.SdkCoreProfileObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The card profile in the separate-module structure, as the SDKs from 1.3 to 2.0 stored it: a
 * Java-serialized object graph of the SdkCore classes of this package.
 */
public class SdkCoreDigitizedCardProfileImpl implements DigitizedCardProfile, Serializable {

    private static final long serialVersionUID = 1L;

    private String digitizedCardId;
    private int maximumPinTry;
    private BusinessLogicModule businessLogicModule;
    private MppLiteModule mppLiteModule;
    private byte[] cardMetadata;

    /**
     * Create a SdkCoreDigitizedCardProfileImpl object from interface.
     * @param digitizedCardProfile DigitizedCardProfile
     */
    public SdkCoreDigitizedCardProfileImpl(DigitizedCardProfile digitizedCardProfile) {
        this.digitizedCardId = digitizedCardProfile.getDigitizedCardId();
        this.maximumPinTry = digitizedCardProfile.getMaximumPinTry();
        this.businessLogicModule = new SdkCoreBusinessLogicModuleImpl(digitizedCardProfile.getBusinessLogicModule());
        this.mppLiteModule = new SdkCoreMppLiteModuleImpl(digitizedCardProfile.getMppLiteModule());
        this.cardMetadata = digitizedCardProfile.getCardMetadata();
    }

    /**
     * Reads a stored profile; only the classes of this package may appear in the data.
     * @param content the serialized profile
     * @return the profile
     */
    public static SdkCoreDigitizedCardProfileImpl build(byte[] content) {
        try (ObjectInputStream inputStream =
                     new SdkCoreProfileObjectInputStream(new ByteArrayInputStream(content))) {
            return (SdkCoreDigitizedCardProfileImpl) inputStream.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new LdeUncheckedException("Unable to read the card profile: " + e);
        }
    }

    @Override
    public String getDigitizedCardId() {
        return digitizedCardId;
    }

    @Override
    public int getMaximumPinTry() {
        return maximumPinTry;
    }

    @Override
    public BusinessLogicModule getBusinessLogicModule() {
        return businessLogicModule;
    }

    @Override
    public MppLiteModule getMppLiteModule() {
        return mppLiteModule;
    }

    @Override
    public void wipe() {
        businessLogicModule = null;
        mppLiteModule = null;
    }

    @Override
    public byte[] getContent() {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try (ObjectOutputStream outputStream = new ObjectOutputStream(content)) {
            outputStream.writeObject(this);
        } catch (IOException e) {
            throw new LdeUncheckedException("Unable to write the card profile: " + e);
        }
        return content.toByteArray();
    }

    @Deprecated
    @Override
    public byte[] getCardMetadata() {
        return cardMetadata;
    }
}
