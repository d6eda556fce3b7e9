package com.sylatix.upgrade.storage.model;

import com.sylatix.upgrade.core.profile.card.data.AlternateCardData;
import com.sylatix.upgrade.core.profile.card.data.ContactlessData;
import com.sylatix.upgrade.core.profile.card.data.IccKeyMaterial;
import com.sylatix.upgrade.core.profile.card.data.RecordData;
import java.io.Serializable;

/**
 * Serializable snapshot of ContactlessData. Every nested interface value is rewrapped in a local
 * Serializable class, so Envelope can write the whole object graph.
 */
public class ExtendedRecord
  implements ContactlessData,  Serializable
{
  private byte[] firstContactlessValue;
  private byte[] secondContactlessValue;
  private byte[] thirdContactlessValue;
  private byte[] fourthContactlessValue;
  private byte[] fifthContactlessValue;
  private byte[] sixthContactlessValue;
  private byte[] seventhContactlessValue;
  private byte[] eighthContactlessValue;
  private IccKeyMaterial iccKeyMaterial;
  private byte[] ninthContactlessValue;
  private byte[] tenthContactlessValue;
  private AlternateCardData alternateCardData;
  private RecordData[] records;
  
  public ExtendedRecord(ContactlessData source)
  {
    this.firstContactlessValue = source.getFirstContactlessValue();
    this.secondContactlessValue = source.getSecondContactlessValue();
    this.thirdContactlessValue = source.getThirdContactlessValue();
    this.fourthContactlessValue = source.getFourthContactlessValue();
    this.fifthContactlessValue = source.getFifthContactlessValue();
    this.sixthContactlessValue = source.getSixthContactlessValue();
    this.seventhContactlessValue = source.getSeventhContactlessValue();
    this.eighthContactlessValue = source.getEighthContactlessValue();
    // Key material is wrapped unconditionally, so the source must supply it. A null here throws
    // NullPointerException.
    this.iccKeyMaterial = new ChannelBlocks(source.getIccKeyMaterial());
    this.ninthContactlessValue = source.getNinthContactlessValue();
    this.tenthContactlessValue = source.getTenthContactlessValue();
    // Alternate data is optional. When the source has none, the field stays null and
    // getAlternateCardData returns null.
    if (source.getAlternateCardData() != null) {
      this.alternateCardData = new FiveByteArrays(source.getAlternateCardData());
    }
    // Records are required: a null array throws NullPointerException, and an empty array gives an
    // empty copy.
    this.records = copyRecords(source.getRecords());
  }
  
  // Copies each record into a serializable TaggedValue.
  private static TaggedValue[] copyRecords(RecordData[] sourceRecords)
  {
    // Length and order match the source, so 3 records give a 3-slot array. A null element throws
    // NullPointerException inside TaggedValue.
    TaggedValue[] copiedRecords = new TaggedValue[sourceRecords.length];
    for (int i = 0; i < sourceRecords.length; i++) {
      copiedRecords[i] = new TaggedValue(sourceRecords[i]);
    }
    return copiedRecords;
  }
  
  @Override
  public final byte[] getFirstContactlessValue()
  {
    return this.firstContactlessValue;
  }
  
  @Override
  public final byte[] getSecondContactlessValue()
  {
    return this.secondContactlessValue;
  }
  
  @Override
  public final byte[] getThirdContactlessValue()
  {
    return this.thirdContactlessValue;
  }
  
  @Override
  public final byte[] getFourthContactlessValue()
  {
    return this.fourthContactlessValue;
  }
  
  @Override
  public final byte[] getFifthContactlessValue()
  {
    return this.fifthContactlessValue;
  }
  
  @Override
  public final byte[] getSixthContactlessValue()
  {
    return this.sixthContactlessValue;
  }
  
  @Override
  public final byte[] getSeventhContactlessValue()
  {
    return this.seventhContactlessValue;
  }
  
  @Override
  public final byte[] getEighthContactlessValue()
  {
    return this.eighthContactlessValue;
  }
  
  @Override
  public final IccKeyMaterial getIccKeyMaterial()
  {
    return this.iccKeyMaterial;
  }
  
  @Override
  public final byte[] getNinthContactlessValue()
  {
    return this.ninthContactlessValue;
  }
  
  @Override
  public final byte[] getTenthContactlessValue()
  {
    return this.tenthContactlessValue;
  }
  
  @Override
  public final AlternateCardData getAlternateCardData()
  {
    return this.alternateCardData;
  }
  
  /**
   * The array's runtime type is TaggedValue[]. Storing any other RecordData implementation into it
   * throws ArrayStoreException.
   */
  @Override
  public final RecordData[] getRecords()
  {
    return this.records;
  }
}
