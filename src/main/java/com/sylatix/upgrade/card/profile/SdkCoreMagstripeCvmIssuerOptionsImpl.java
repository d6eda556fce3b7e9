/*
 * Reads each of the eight acknowledgement and PIN flags from a MagstripeCvmIssuerOptions once, in
 * the constructor, into its own boolean fields. After that, every getter answers from those fields
 * alone and never calls the source again.
 */
package com.sylatix.upgrade.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.MagstripeCvmIssuerOptions;
import java.io.Serializable;

/**
 * Serializable snapshot of MagstripeCvmIssuerOptions, and the source must be non-null. The flags
 * are copied by value, so this object does not follow later changes in the source.
 */
public class SdkCoreMagstripeCvmIssuerOptionsImpl
  implements MagstripeCvmIssuerOptions,  Serializable
{
  /**
   * Java serialization compares this value with the one recorded in a stored instance, so changing
   * it makes earlier serialized copies fail to load with InvalidClassException.
   */
  private static final long serialVersionUID = 1L;
  
  /**
   * The ack and pin groups hold the same four flags: required when a currency is provided,
   * required when it is not, reset by the application, and pre-entry allowed.
   */
  private boolean ackAlwaysRequiredIfCurrencyNotProvided;
  private boolean ackAlwaysRequiredIfCurrencyProvided;
  private boolean ackAutomaticallyResetByApplication;
  private boolean ackPreEntryAllowed;
  private boolean pinAlwaysRequiredIfCurrencyNotProvided;
  private boolean pinAlwaysRequiredIfCurrencyProvided;
  private boolean pinAutomaticallyResetByApplication;
  private boolean pinPreEntryAllowed;
  
  public SdkCoreMagstripeCvmIssuerOptionsImpl(MagstripeCvmIssuerOptions source)
  {
    // Every field and getter here is a boolean, so pairing a field with the wrong getter still
    // compiles. Each assignment must therefore keep the same name on both sides.
    this.ackAlwaysRequiredIfCurrencyNotProvided = source.getAckAlwaysRequiredIfCurrencyNotProvided();
    this.ackAlwaysRequiredIfCurrencyProvided = source.getAckAlwaysRequiredIfCurrencyProvided();
    this.ackAutomaticallyResetByApplication = source.getAckAutomaticallyResetByApplication();
    this.ackPreEntryAllowed = source.getAckPreEntryAllowed();
    this.pinAlwaysRequiredIfCurrencyNotProvided = source.getPinAlwaysRequiredIfCurrencyNotProvided();
    this.pinAlwaysRequiredIfCurrencyProvided = source.getPinAlwaysRequiredIfCurrencyProvided();
    this.pinAutomaticallyResetByApplication = source.getPinAutomaticallyResetByApplication();
    this.pinPreEntryAllowed = source.getPinPreEntryAllowed();
  }
  
  /**
   * The getters are final, so a subclass cannot make them answer anything but the copied flags.
   */
  @Override
  public final boolean getAckAlwaysRequiredIfCurrencyProvided()
  {
    return this.ackAlwaysRequiredIfCurrencyProvided;
  }
  
  @Override
  public final boolean getAckAlwaysRequiredIfCurrencyNotProvided()
  {
    return this.ackAlwaysRequiredIfCurrencyNotProvided;
  }
  
  @Override
  public final boolean getAckAutomaticallyResetByApplication()
  {
    return this.ackAutomaticallyResetByApplication;
  }
  
  @Override
  public final boolean getAckPreEntryAllowed()
  {
    return this.ackPreEntryAllowed;
  }
  
  @Override
  public final boolean getPinAlwaysRequiredIfCurrencyNotProvided()
  {
    return this.pinAlwaysRequiredIfCurrencyNotProvided;
  }
  
  @Override
  public final boolean getPinAlwaysRequiredIfCurrencyProvided()
  {
    return this.pinAlwaysRequiredIfCurrencyProvided;
  }
  
  @Override
  public final boolean getPinAutomaticallyResetByApplication()
  {
    return this.pinAutomaticallyResetByApplication;
  }
  
  @Override
  public final boolean getPinPreEntryAllowed()
  {
    return this.pinPreEntryAllowed;
  }
}
