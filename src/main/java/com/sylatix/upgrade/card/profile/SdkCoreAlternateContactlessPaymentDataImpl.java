/*
 * Copies the five byte arrays of an AlternateContactlessPaymentData into fields of a Serializable
 * class, and its final getters return them unchanged, so the alternate data can be written inside
 * a stored profile.
 */
package com.sylatix.upgrade.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.AlternateContactlessPaymentData;
import java.io.Serializable;

/**
 * Serializable snapshot of AlternateContactlessPaymentData, so it can be written as part of a
 * stored profile. SdkCoreContactlessPaymentDataImpl builds one only when alternate data is present.
 */
public class SdkCoreAlternateContactlessPaymentDataImpl
  implements AlternateContactlessPaymentData,  Serializable
{
  /**
   * Stored bytes of this class carry this value, so changing it stops earlier bytes from reading
   * back.
   */
  private static final long serialVersionUID = -368655353379069289L;
  
  private byte[] aid;
  private byte[] paymentFci;
  private byte[] gpoResponse;
  private byte[] ciacDecline;
  private byte[] cvrMaskAnd;
  
  /**
   * The source must be non-null; each array is assigned as the source returns it, null included.
   */
  public SdkCoreAlternateContactlessPaymentDataImpl(AlternateContactlessPaymentData source)
  {
    this.aid = source.getAid();
    this.paymentFci = source.getPaymentFci();
    this.gpoResponse = source.getGpoResponse();
    this.ciacDecline = source.getCiacDecline();
    this.cvrMaskAnd = source.getCvrMaskAnd();
  }
  
  @Override
  public final byte[] getAid()
  {
    return this.aid;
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
  public final byte[] getCiacDecline()
  {
    return this.ciacDecline;
  }
  
  @Override
  public final byte[] getCvrMaskAnd()
  {
    return this.cvrMaskAnd;
  }
}
