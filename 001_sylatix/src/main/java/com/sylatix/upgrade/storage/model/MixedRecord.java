package com.sylatix.upgrade.storage.model;

import com.sylatix.upgrade.core.profile.card.data.CardConfig;
import com.sylatix.upgrade.core.profile.card.data.ChipCvmOptions;
import com.sylatix.upgrade.core.profile.card.data.MagstripeCvmOptions;
import java.io.Serializable;

/**
 * Serializable snapshot of CardConfig. Envelope serialization fails if any reachable object is not
 * Serializable, so the two option objects are rewrapped rather than kept.
 */
public class MixedRecord
  implements CardConfig,  Serializable
{
  private int firstConfigNumber;
  private int secondConfigNumber;
  private byte[] firstConfigValue;
  private byte[] secondConfigValue;
  private byte[] thirdConfigValue;
  private String[] configStrings;
  private ChipCvmOptions chipCvmOptions;
  private MagstripeCvmOptions magstripeCvmOptions;
  
  public MixedRecord(CardConfig source)
  {
    // The numbers are copied by value. The byte and string arrays keep the references the source
    // returns.
    this.firstConfigNumber = source.getFirstConfigNumber();
    this.secondConfigNumber = source.getSecondConfigNumber();
    byte[] configValue = source.getFirstConfigValue();
    if (configValue != null) {
      this.firstConfigValue = configValue;
    }
    this.secondConfigValue = source.getSecondConfigValue();
    this.thirdConfigValue = source.getThirdConfigValue();
    this.configStrings = source.getConfigStrings();
    // Both option objects must be non-null. Each wrapper constructor reads from its source at once
    // and throws NullPointerException on null.
    this.chipCvmOptions = new ProfileFlags(source.getChipCvmOptions());
    this.magstripeCvmOptions = new ServiceFlags(source.getMagstripeCvmOptions());
  }
  
  @Override
  public final int getFirstConfigNumber()
  {
    return this.firstConfigNumber;
  }
  
  @Override
  public final int getSecondConfigNumber()
  {
    return this.secondConfigNumber;
  }
  
  @Override
  public final byte[] getFirstConfigValue()
  {
    return this.firstConfigValue;
  }
  
  @Override
  public final byte[] getSecondConfigValue()
  {
    return this.secondConfigValue;
  }
  
  @Override
  public final byte[] getThirdConfigValue()
  {
    return this.thirdConfigValue;
  }
  
  @Override
  public final String[] getConfigStrings()
  {
    return this.configStrings;
  }
  
  @Override
  public final ChipCvmOptions getChipCvmOptions()
  {
    return this.chipCvmOptions;
  }
  
  @Override
  public final MagstripeCvmOptions getMagstripeCvmOptions()
  {
    return this.magstripeCvmOptions;
  }
}
