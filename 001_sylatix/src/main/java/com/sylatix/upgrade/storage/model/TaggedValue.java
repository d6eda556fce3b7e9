package com.sylatix.upgrade.storage.model;

import com.sylatix.upgrade.core.profile.card.data.RecordData;
import java.io.Serializable;

/**
 * Serializable copy of one RecordData. The two bytes are copied by value, while the value array
 * keeps the reference the source returns.
 */
public class TaggedValue
  implements RecordData,  Serializable
{
  private byte firstRecordByte;
  private byte secondRecordByte;
  private byte[] recordValue;
  
  public TaggedValue(RecordData source)
  {
    this.firstRecordByte = source.getFirstRecordByte();
    this.secondRecordByte = source.getSecondRecordByte();
    this.recordValue = source.getRecordValue();
  }
  
  @Override
  public final byte getFirstRecordByte()
  {
    return this.firstRecordByte;
  }
  
  @Override
  public final byte getSecondRecordByte()
  {
    return this.secondRecordByte;
  }
  
  @Override
  public final byte[] getRecordValue()
  {
    return this.recordValue;
  }
}
