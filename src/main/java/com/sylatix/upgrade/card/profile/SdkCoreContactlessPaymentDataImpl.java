package com.sylatix.upgrade.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.AlternateContactlessPaymentData;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.ContactlessPaymentData;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.IccPrivateKeyCrtComponents;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.Records;
import java.io.Serializable;

/**
 * Serializable snapshot of ContactlessPaymentData. Every nested interface value is rewrapped in a
 * local Serializable class, so SdkCoreDigitizedCardProfileImpl can write the whole object graph.
 */
public class SdkCoreContactlessPaymentDataImpl
  implements ContactlessPaymentData,  Serializable
{
  private static final long serialVersionUID = 1L;
  
  private byte[] aid;
  private byte[] ppseFci;
  private byte[] paymentFci;
  private byte[] gpoResponse;
  private byte[] cdol1RelatedDataLength;
  private byte[] ciacDecline;
  private byte[] cvrMaskAnd;
  private byte[] issuerApplicationData;
  private IccPrivateKeyCrtComponents iccPrivateKeyCrtComponents;
  private byte[] pinIvCvc3Track2;
  private byte[] ciacDeclineOnPpms;
  private AlternateContactlessPaymentData alternateContactlessPaymentData;
  private SdkCoreRecordsImpl[] records;
  
  public SdkCoreContactlessPaymentDataImpl(ContactlessPaymentData source)
  {
    this.aid = source.getAid();
    this.ppseFci = source.getPpseFci();
    this.paymentFci = source.getPaymentFci();
    this.gpoResponse = source.getGpoResponse();
    this.cdol1RelatedDataLength = source.getCdol1RelatedDataLength();
    this.ciacDecline = source.getCiacDecline();
    this.cvrMaskAnd = source.getCvrMaskAnd();
    this.issuerApplicationData = source.getIssuerApplicationData();
    // Key material is wrapped unconditionally, so the source must supply it. A null here throws
    // NullPointerException.
    this.iccPrivateKeyCrtComponents = new SdkCoreIccPrivateKeyCrtComponentsImpl(source.getIccPrivateKeyCrtComponents());
    this.pinIvCvc3Track2 = source.getPinIvCvc3Track2();
    this.ciacDeclineOnPpms = source.getCiacDeclineOnPpms();
    // Alternate data is optional. When the source has none, the field stays null and
    // getAlternateContactlessPaymentData returns null.
    if (source.getAlternateContactlessPaymentData() != null) {
      this.alternateContactlessPaymentData = new SdkCoreAlternateContactlessPaymentDataImpl(source.getAlternateContactlessPaymentData());
    }
    // Records are required: a null array throws NullPointerException, and an empty array gives an
    // empty copy.
    this.records = copyRecords(source.getRecords());
  }
  
  // Copies each record into a serializable SdkCoreRecordsImpl.
  private static SdkCoreRecordsImpl[] copyRecords(Records[] sourceRecords)
  {
    // Length and order match the source, so 3 records give a 3-slot array. A null element throws
    // NullPointerException inside SdkCoreRecordsImpl.
    SdkCoreRecordsImpl[] copiedRecords = new SdkCoreRecordsImpl[sourceRecords.length];
    for (int i = 0; i < sourceRecords.length; i++) {
      copiedRecords[i] = new SdkCoreRecordsImpl(sourceRecords[i]);
    }
    return copiedRecords;
  }
  
  @Override
  public final byte[] getAid()
  {
    return this.aid;
  }
  
  @Override
  public final byte[] getPpseFci()
  {
    return this.ppseFci;
  }
  
  @Override
  public final byte[] getPaymentFci()
  {
    return this.paymentFci;
  }
  
  @Override
  public final byte[] getGpoResponse()
  {
    return this.gpoResponse;
  }
  
  @Override
  public final byte[] getCdol1RelatedDataLength()
  {
    return this.cdol1RelatedDataLength;
  }
  
  @Override
  public final byte[] getCiacDecline()
  {
    return this.ciacDecline;
  }
  
  @Override
  public final byte[] getCvrMaskAnd()
  {
    return this.cvrMaskAnd;
  }
  
  @Override
  public final byte[] getIssuerApplicationData()
  {
    return this.issuerApplicationData;
  }
  
  @Override
  public final IccPrivateKeyCrtComponents getIccPrivateKeyCrtComponents()
  {
    return this.iccPrivateKeyCrtComponents;
  }
  
  @Override
  public final byte[] getPinIvCvc3Track2()
  {
    return this.pinIvCvc3Track2;
  }
  
  @Override
  public final byte[] getCiacDeclineOnPpms()
  {
    return this.ciacDeclineOnPpms;
  }
  
  @Override
  public final AlternateContactlessPaymentData getAlternateContactlessPaymentData()
  {
    return this.alternateContactlessPaymentData;
  }
  
  /**
   * The array's runtime type is SdkCoreRecordsImpl[]. Storing any other Records implementation into
   * it throws ArrayStoreException.
   */
  @Override
  public final Records[] getRecords()
  {
    return this.records;
  }
}
