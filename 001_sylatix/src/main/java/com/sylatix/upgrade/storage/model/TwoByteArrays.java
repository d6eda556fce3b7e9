package com.sylatix.upgrade.storage.model;

import com.sylatix.upgrade.core.profile.card.data.CardIdentity;
import java.io.Serializable;

/**
 * Serializable snapshot of CardIdentity, and the source must be non-null. Both arrays are stored
 * without copying, null included.
 */
public class TwoByteArrays
  implements CardIdentity,  Serializable
{
  private byte[] firstIdentityValue;
  private byte[] secondIdentityValue;
  
  public TwoByteArrays(CardIdentity source)
  {
    this.firstIdentityValue = source.getFirstIdentityValue();
    this.secondIdentityValue = source.getSecondIdentityValue();
  }
  
  @Override
  public final byte[] getFirstIdentityValue()
  {
    return this.firstIdentityValue;
  }
  
  @Override
  public final byte[] getSecondIdentityValue()
  {
    return this.secondIdentityValue;
  }
}
