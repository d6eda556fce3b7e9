/*
 * Captures the eight cardholder-verification flags of an MChipCvmIssuerOptions source in an object
 * that answers the same interface. The constructor calls each of the source's eight getters once
 * and stores each result in a matching private boolean. Every getter then only returns its stored
 * field. No flag is checked or combined with another, so any mix of true and false passes through
 * as given.
 */
package com.sylatix.upgrade.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.MChipCvmIssuerOptions;
import java.io.Serializable;

/**
 * Serializable snapshot of MChipCvmIssuerOptions. The flags are primitives copied by value, so
 * later changes in the source are not reflected.
 */
public class SdkCoreMChipCvmIssuerOptionsImpl
  implements MChipCvmIssuerOptions,  Serializable
{
  /**
   * Java serialization compares this value with the one recorded in stored data, so changing it
   * makes previously written instances fail to read with InvalidClassException.
   */
  private static final long serialVersionUID = -7045402231837189181L;
  
  /**
   * Default serialization matches these fields by name. If one is renamed, older data is still
   * read, but the stream's value is ignored and the renamed field is left false.
   */
  private boolean ackAlwaysRequiredIfCurrencyNotProvided;
  private boolean ackAlwaysRequiredIfCurrencyProvided;
  private boolean ackAutomaticallyResetByApplication;
  private boolean ackPreEntryAllowed;
  private boolean pinAlwaysRequiredIfCurrencyNotProvided;
  private boolean pinAlwaysRequiredIfCurrencyProvided;
  private boolean pinAutomaticallyResetByApplication;
  private boolean pinPreEntryAllowed;
  
  /**
   * A null source throws NullPointerException at the first getter call, before any field is set.
   */
  public SdkCoreMChipCvmIssuerOptionsImpl(MChipCvmIssuerOptions source)
  {
    // The order here matches neither the declarations nor the getters, and does not matter. Each
    // field must stay paired with its same-named getter, since a swapped pair would silently
    // exchange two flags.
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
   * The getters are final, so a subclass cannot change what any flag reports.
   */
  @Override
  public final boolean getAckAlwaysRequiredIfCurrencyProvided()
  {
    return this.ackAlwaysRequiredIfCurrencyProvided;
  }
  
  @Override
  public final boolean getPinPreEntryAllowed()
  {
    return this.pinPreEntryAllowed;
  }
  
  @Override
  public final boolean getPinAlwaysRequiredIfCurrencyNotProvided()
  {
    return this.pinAlwaysRequiredIfCurrencyNotProvided;
  }
  
  @Override
  public final boolean getAckAlwaysRequiredIfCurrencyNotProvided()
  {
    return this.ackAlwaysRequiredIfCurrencyNotProvided;
  }
  
  @Override
  public final boolean getAckPreEntryAllowed()
  {
    return this.ackPreEntryAllowed;
  }
  
  @Override
  public final boolean getAckAutomaticallyResetByApplication()
  {
    return this.ackAutomaticallyResetByApplication;
  }
  
  @Override
  public final boolean getPinAutomaticallyResetByApplication()
  {
    return this.pinAutomaticallyResetByApplication;
  }
  
  @Override
  public final boolean getPinAlwaysRequiredIfCurrencyProvided()
  {
    return this.pinAlwaysRequiredIfCurrencyProvided;
  }
}
