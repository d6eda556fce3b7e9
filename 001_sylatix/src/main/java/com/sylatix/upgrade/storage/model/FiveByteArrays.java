package com.sylatix.upgrade.storage.model;

import com.sylatix.upgrade.core.profile.card.data.AlternateCardData;
import java.io.Serializable;

/**
 * Serializable snapshot of AlternateCardData, so it can be written as part of an Envelope.
 * ExtendedRecord builds one only when alternate data is present.
 */
public class FiveByteArrays
  implements AlternateCardData,  Serializable
{
  private byte[] firstAlternateValue;
  private byte[] secondAlternateValue;
  private byte[] thirdAlternateValue;
  private byte[] fourthAlternateValue;
  private byte[] fifthAlternateValue;
  
  public FiveByteArrays(AlternateCardData source)
  {
    // Arrays are kept as the source returns them. No copy is made here, and a null value is stored
    // as null.
    this.firstAlternateValue = source.getFirstAlternateValue();
    this.secondAlternateValue = source.getSecondAlternateValue();
    this.thirdAlternateValue = source.getThirdAlternateValue();
    this.fourthAlternateValue = source.getFourthAlternateValue();
    this.fifthAlternateValue = source.getFifthAlternateValue();
  }
  
  @Override
  public final byte[] getFirstAlternateValue()
  {
    return this.firstAlternateValue;
  }
  
  @Override
  public final byte[] getSecondAlternateValue()
  {
    return this.secondAlternateValue;
  }
  
  @Override
  public final byte[] getThirdAlternateValue()
  {
    return this.thirdAlternateValue;
  }
  
  @Override
  public final byte[] getFourthAlternateValue()
  {
    return this.fourthAlternateValue;
  }
  
  @Override
  public final byte[] getFifthAlternateValue()
  {
    return this.fifthAlternateValue;
  }
}
