package com.sylatix.upgrade.storage.model;

import com.sylatix.upgrade.core.profile.card.data.MagstripeCvmOptions;
import java.io.Serializable;

/**
 * Serializable snapshot of MagstripeCvmOptions, and the source must be non-null. The flags are
 * copied by value, so this object does not follow later changes in the source.
 */
public class ServiceFlags
  implements MagstripeCvmOptions,  Serializable
{
  private boolean secondMagstripeOption;
  private boolean firstMagstripeOption;
  private boolean thirdMagstripeOption;
  private boolean fourthMagstripeOption;
  private boolean fifthMagstripeOption;
  private boolean sixthMagstripeOption;
  private boolean seventhMagstripeOption;
  private boolean eighthMagstripeOption;
  
  public ServiceFlags(MagstripeCvmOptions source)
  {
    // The order here differs from the getters and does not matter. What matters is that each field
    // reads its same-named getter, because a swap compiles and exchanges two flags unnoticed.
    this.secondMagstripeOption = source.isSecondMagstripeOption();
    this.firstMagstripeOption = source.isFirstMagstripeOption();
    this.thirdMagstripeOption = source.isThirdMagstripeOption();
    this.fourthMagstripeOption = source.isFourthMagstripeOption();
    this.fifthMagstripeOption = source.isFifthMagstripeOption();
    this.sixthMagstripeOption = source.isSixthMagstripeOption();
    this.seventhMagstripeOption = source.isSeventhMagstripeOption();
    this.eighthMagstripeOption = source.isEighthMagstripeOption();
  }
  
  @Override
  public final boolean isFirstMagstripeOption()
  {
    return this.firstMagstripeOption;
  }
  
  @Override
  public final boolean isSecondMagstripeOption()
  {
    return this.secondMagstripeOption;
  }
  
  @Override
  public final boolean isThirdMagstripeOption()
  {
    return this.thirdMagstripeOption;
  }
  
  @Override
  public final boolean isFourthMagstripeOption()
  {
    return this.fourthMagstripeOption;
  }
  
  @Override
  public final boolean isFifthMagstripeOption()
  {
    return this.fifthMagstripeOption;
  }
  
  @Override
  public final boolean isSixthMagstripeOption()
  {
    return this.sixthMagstripeOption;
  }
  
  @Override
  public final boolean isSeventhMagstripeOption()
  {
    return this.seventhMagstripeOption;
  }
  
  @Override
  public final boolean isEighthMagstripeOption()
  {
    return this.eighthMagstripeOption;
  }
}
