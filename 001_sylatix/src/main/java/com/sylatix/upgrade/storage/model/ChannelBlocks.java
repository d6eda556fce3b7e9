package com.sylatix.upgrade.storage.model;

import com.sylatix.upgrade.core.profile.card.data.IccKeyMaterial;
import java.io.Serializable;

/**
 * Serializable snapshot of IccKeyMaterial, and the source must be non-null. The arrays keep the
 * references the source returns.
 */
public class ChannelBlocks
  implements IccKeyMaterial,  Serializable
{
  private byte[] firstKeyValue;
  private byte[] secondKeyValue;
  private byte[] thirdKeyValue;
  private byte[] fourthKeyValue;
  private byte[] fifthKeyValue;
  
  public ChannelBlocks(IccKeyMaterial source)
  {
    this.firstKeyValue = source.getFirstKeyValue();
    this.secondKeyValue = source.getSecondKeyValue();
    // The fields are independent, so reading the fifth value before the third and fourth changes
    // nothing here.
    this.fifthKeyValue = source.getFifthKeyValue();
    this.thirdKeyValue = source.getThirdKeyValue();
    this.fourthKeyValue = source.getFourthKeyValue();
  }
  
  @Override
  public final byte[] getFirstKeyValue()
  {
    return this.firstKeyValue;
  }
  
  @Override
  public final byte[] getSecondKeyValue()
  {
    return this.secondKeyValue;
  }
  
  @Override
  public final byte[] getThirdKeyValue()
  {
    return this.thirdKeyValue;
  }
  
  @Override
  public final byte[] getFourthKeyValue()
  {
    return this.fourthKeyValue;
  }
  
  @Override
  public final byte[] getFifthKeyValue()
  {
    return this.fifthKeyValue;
  }
}
