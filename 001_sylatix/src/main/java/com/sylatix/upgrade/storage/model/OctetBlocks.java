package com.sylatix.upgrade.storage.model;

import com.sylatix.upgrade.core.profile.card.data.DsrpCardData;
import java.io.Serializable;

/**
 * Serializable snapshot of DsrpCardData, built only when CardRecord finds DSRP data present.
 * Arrays are stored as returned, null included.
 */
public class OctetBlocks
  implements DsrpCardData,  Serializable
{
  private byte[] eighthDsrpValue;
  private byte[] firstDsrpValue;
  private byte[] secondDsrpValue;
  private byte[] thirdDsrpValue;
  private byte[] fourthDsrpValue;
  private byte[] fifthDsrpValue;
  private byte[] sixthDsrpValue;
  private byte[] seventhDsrpValue;
  
  public OctetBlocks(DsrpCardData source)
  {
    // Reading the eighth value first has no effect on the others. Each field must stay paired with
    // its same-named getter, because a mismatch would compile and store a value under the wrong
    // slot.
    this.eighthDsrpValue = source.getEighthDsrpValue();
    this.firstDsrpValue = source.getFirstDsrpValue();
    this.secondDsrpValue = source.getSecondDsrpValue();
    this.thirdDsrpValue = source.getThirdDsrpValue();
    this.fourthDsrpValue = source.getFourthDsrpValue();
    this.fifthDsrpValue = source.getFifthDsrpValue();
    this.sixthDsrpValue = source.getSixthDsrpValue();
    this.seventhDsrpValue = source.getSeventhDsrpValue();
  }
  
  @Override
  public final byte[] getFirstDsrpValue()
  {
    return this.firstDsrpValue;
  }
  
  @Override
  public final byte[] getSecondDsrpValue()
  {
    return this.secondDsrpValue;
  }
  
  @Override
  public final byte[] getThirdDsrpValue()
  {
    return this.thirdDsrpValue;
  }
  
  @Override
  public final byte[] getFourthDsrpValue()
  {
    return this.fourthDsrpValue;
  }
  
  @Override
  public final byte[] getFifthDsrpValue()
  {
    return this.fifthDsrpValue;
  }
  
  @Override
  public final byte[] getSixthDsrpValue()
  {
    return this.sixthDsrpValue;
  }
  
  @Override
  public final byte[] getSeventhDsrpValue()
  {
    return this.seventhDsrpValue;
  }
  
  @Override
  public final byte[] getEighthDsrpValue()
  {
    return this.eighthDsrpValue;
  }
}
