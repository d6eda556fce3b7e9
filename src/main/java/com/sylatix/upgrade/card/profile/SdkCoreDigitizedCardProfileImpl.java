package com.sylatix.upgrade.card.profile;

import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.upgrade.card.utils.serialize.SdkCoreProfileObjectInputStream;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.BusinessLogicModule;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.DigitizedCardProfile;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.MppLiteModule;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable root of a stored card profile. Each of these classes declares the serialVersionUID
 * that stored bytes carry, so changing one makes bytes stored earlier fail to read back.
 */
public class SdkCoreDigitizedCardProfileImpl
  implements DigitizedCardProfile,  Serializable
{
  private static final long serialVersionUID = 1L;
  
  public String digitizedCardId;
  public MppLiteModule mppLiteModule;
  public BusinessLogicModule businessLogicModule;
  private int maximumPinTry;
  private byte[] cardMetadata;
  
  public SdkCoreDigitizedCardProfileImpl(DigitizedCardProfile source)
  {
    this.digitizedCardId = source.getDigitizedCardId();
    this.maximumPinTry = source.getMaximumPinTry();
    // The two modules are wrapped unconditionally, so the source must supply both as non-null.
    this.mppLiteModule = new SdkCoreMppLiteModuleImpl(source.getMppLiteModule());
    this.businessLogicModule = new SdkCoreBusinessLogicModuleImpl(source.getBusinessLogicModule());
    this.cardMetadata = source.getCardMetadata();
  }
  
  // Throws LdeUncheckedException when the bytes cannot be read back into a profile.
  public static SdkCoreDigitizedCardProfileImpl build(byte[] bytes)
  {
    ByteArrayInputStream byteStream = null;
    ObjectInputStream objectStream = null;
    try
    {
      // A null array throws NullPointerException here, which is not caught and reaches the caller.
      byteStream = new ByteArrayInputStream(bytes);
      objectStream = new SdkCoreProfileObjectInputStream(byteStream);
      // Bytes whose top-level object is another class of the allowed list throw
      // ClassCastException. That is not caught either, so it reaches the caller unwrapped.
      return (SdkCoreDigitizedCardProfileImpl)objectStream.readObject();
    }
    catch (IOException | ClassNotFoundException exception)
    {
      exception.printStackTrace();
      throw new LdeUncheckedException("Unable to read the card profile: " + exception);
    }
    finally
    {
      // Closing a ByteArrayInputStream has no effect. Both closes swallow their errors, so the
      // outcome of the try stands.
      if (byteStream != null) {
        try
        {
          byteStream.close();
        }
        catch (IOException ignored) {}
      }
      if (objectStream != null) {
        try
        {
          objectStream.close();
        }
        catch (IOException ignored) {}
      }
    }
  }
  
  @Override
  public final String getDigitizedCardId()
  {
    return this.digitizedCardId;
  }
  
  @Override
  public final int getMaximumPinTry()
  {
    return this.maximumPinTry;
  }
  
  @Override
  public final BusinessLogicModule getBusinessLogicModule()
  {
    return this.businessLogicModule;
  }
  
  @Override
  public final MppLiteModule getMppLiteModule()
  {
    return this.mppLiteModule;
  }
  
  @Override
  public final void wipe()
  {
    this.businessLogicModule = null;
    this.mppLiteModule = null;
  }
  
  // Throws LdeUncheckedException when the profile cannot be written.
  @Override
  public final byte[] getContent()
  {
    ByteArrayOutputStream byteStream = null;
    ObjectOutputStream objectStream = null;
    try
    {
      byteStream = new ByteArrayOutputStream();
      objectStream = new ObjectOutputStream(byteStream);
      // Any reachable field holding a non-Serializable object makes this throw
      // NotSerializableException. That is an IOException, so it ends in LdeUncheckedException.
      objectStream.writeObject(this);
      return byteStream.toByteArray();
    }
    catch (IOException exception)
    {
      exception.printStackTrace();
      throw new LdeUncheckedException("Unable to write the card profile: " + exception);
    }
    finally
    {
      if (byteStream != null) {
        try
        {
          byteStream.close();
        }
        catch (IOException ignored) {}
      }
      if (objectStream != null) {
        try
        {
          objectStream.close();
        }
        catch (IOException ignored) {}
      }
    }
  }
  
  @Deprecated
  @Override
  public final byte[] getCardMetadata()
  {
    return this.cardMetadata;
  }
}
