package com.sylatix.upgrade.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.Records;
import java.io.Serializable;

/**
 * Serializable copy of one Records entry. The two bytes are copied by value, while the value array
 * keeps the reference the source returns.
 */
public class SdkCoreRecordsImpl
  implements Records,  Serializable
{
  private static final long serialVersionUID = -5828579143231914995L;
  
  private byte recordNumber;
  private byte sfi;
  private byte[] recordValue;
  
  public SdkCoreRecordsImpl(Records source)
  {
    this.recordNumber = source.getRecordNumber();
    this.sfi = source.getSfi();
    this.recordValue = source.getRecordValue();
  }
  
  @Override
  public final byte getRecordNumber()
  {
    return this.recordNumber;
  }
  
  @Override
  public final byte getSfi()
  {
    return this.sfi;
  }
  
  @Override
  public final byte[] getRecordValue()
  {
    return this.recordValue;
  }
}
