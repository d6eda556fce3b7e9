package com.sylatix.upgrade.storage.model;

import com.sylatix.upgrade.core.profile.card.data.CardConfig;
import com.sylatix.upgrade.core.profile.card.data.CardDataHolder;
import com.sylatix.upgrade.core.profile.card.data.CardProfileSource;
import com.sylatix.upgrade.storage.stream.input.SafeObjectInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable root of a stored card profile. None of these classes declares serialVersionUID, so
 * changing their fields changes the computed one, and bytes stored earlier then fail to read back.
 */
public class Envelope
  implements CardProfileSource,  Serializable
{
  public String profileName;
  public CardDataHolder cardDataHolder;
  public CardConfig cardConfig;
  private int profileNumber;
  
  public Envelope(CardProfileSource source)
  {
    this.profileName = source.getProfileName();
    this.profileNumber = source.getProfileNumber();
    // Holder and config are wrapped unconditionally, so the source must supply both as non-null.
    this.cardDataHolder = new CardRecord(source.getCardDataHolder());
    this.cardConfig = new MixedRecord(source.getCardConfig());
  }
  
  // Returns null when the bytes cannot be read back into an envelope.
  public static Envelope deserialize(byte[] bytes)
  {
    ByteArrayInputStream byteStream = null;
    ObjectInputStream objectStream = null;
    try
    {
      // A null array throws NullPointerException here, which is not caught and reaches the caller.
      byteStream = new ByteArrayInputStream(bytes);
      objectStream = new SafeObjectInputStream(byteStream);
      // Bytes whose top-level object is not an Envelope throw ClassCastException. That is not
      // caught either, so no null is returned in that case.
      return (Envelope)objectStream.readObject();
    }
    catch (IOException | ClassNotFoundException exception)
    {
      exception.printStackTrace();
      return null;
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
  public final String getProfileName()
  {
    return this.profileName;
  }
  
  @Override
  public final int getProfileNumber()
  {
    return this.profileNumber;
  }
  
  @Override
  public final CardConfig getCardConfig()
  {
    return this.cardConfig;
  }
  
  @Override
  public final CardDataHolder getCardDataHolder()
  {
    return this.cardDataHolder;
  }
  
  // Returns null when the envelope cannot be written.
  public final byte[] serialize()
  {
    ByteArrayOutputStream byteStream = null;
    ObjectOutputStream objectStream = null;
    try
    {
      byteStream = new ByteArrayOutputStream();
      objectStream = new ObjectOutputStream(byteStream);
      // Any reachable field holding a non-Serializable object makes this throw
      // NotSerializableException. That is an IOException, so it ends in the null return.
      objectStream.writeObject(this);
      return byteStream.toByteArray();
    }
    catch (IOException exception)
    {
      exception.printStackTrace();
      return null;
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
}
