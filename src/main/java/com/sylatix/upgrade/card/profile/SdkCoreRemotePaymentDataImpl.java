package com.sylatix.upgrade.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.RemotePaymentData;
import java.io.Serializable;

/**
 * Serializable snapshot of RemotePaymentData, built only when SdkCoreMppLiteModuleImpl finds DSRP
 * data present.
 * Arrays are stored as returned, null included.
 */
public class SdkCoreRemotePaymentDataImpl
  implements RemotePaymentData,  Serializable
{
  private static final long serialVersionUID = 1L;
  
  private byte[] track2Equivalent;
  private byte[] pan;
  private byte[] panSequenceNumber;
  private byte[] applicationExpiryDate;
  private byte[] aip;
  private byte[] ciacDecline;
  private byte[] cvrMaskAnd;
  private byte[] issuerApplicationData;
  
  public SdkCoreRemotePaymentDataImpl(RemotePaymentData source)
  {
    // Reading track2Equivalent first has no effect on the others. Each field must stay paired with
    // its same-named getter, because a mismatch would compile and store a value under the wrong
    // slot.
    this.track2Equivalent = source.getTrack2Equivalent();
    this.pan = source.getPan();
    this.panSequenceNumber = source.getPanSequenceNumber();
    this.applicationExpiryDate = source.getApplicationExpiryDate();
    this.aip = source.getAip();
    this.ciacDecline = source.getCiacDecline();
    this.cvrMaskAnd = source.getCvrMaskAnd();
    this.issuerApplicationData = source.getIssuerApplicationData();
  }
  
  @Override
  public final byte[] getPan()
  {
    return this.pan;
  }
  
  @Override
  public final byte[] getPanSequenceNumber()
  {
    return this.panSequenceNumber;
  }
  
  @Override
  public final byte[] getApplicationExpiryDate()
  {
    return this.applicationExpiryDate;
  }
  
  @Override
  public final byte[] getAip()
  {
    return this.aip;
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
  public final byte[] getTrack2Equivalent()
  {
    return this.track2Equivalent;
  }
}
