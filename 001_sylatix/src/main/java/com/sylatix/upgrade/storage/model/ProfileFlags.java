package com.sylatix.upgrade.storage.model;

import com.sylatix.upgrade.core.profile.card.data.ChipCvmOptions;
import java.io.Serializable;

/**
 * Serializable snapshot of ChipCvmOptions. The flags are primitives copied by value, so later
 * changes in the source are not reflected.
 */
public class ProfileFlags
  implements ChipCvmOptions,  Serializable
{
  private boolean fourthChipOption;
  private boolean firstChipOption;
  private boolean sixthChipOption;
  private boolean fifthChipOption;
  private boolean thirdChipOption;
  private boolean eighthChipOption;
  private boolean seventhChipOption;
  private boolean secondChipOption;
  
  public ProfileFlags(ChipCvmOptions source)
  {
    // The order here matches neither the declarations nor the getters, and does not matter. Each
    // field must stay paired with its same-named getter, since a swapped pair would silently
    // exchange two flags.
    this.fourthChipOption = source.isFourthChipOption();
    this.firstChipOption = source.isFirstChipOption();
    this.sixthChipOption = source.isSixthChipOption();
    this.fifthChipOption = source.isFifthChipOption();
    this.thirdChipOption = source.isThirdChipOption();
    this.eighthChipOption = source.isEighthChipOption();
    this.seventhChipOption = source.isSeventhChipOption();
    this.secondChipOption = source.isSecondChipOption();
  }
  
  @Override
  public final boolean isFirstChipOption()
  {
    return this.firstChipOption;
  }
  
  @Override
  public final boolean isSecondChipOption()
  {
    return this.secondChipOption;
  }
  
  @Override
  public final boolean isThirdChipOption()
  {
    return this.thirdChipOption;
  }
  
  @Override
  public final boolean isFourthChipOption()
  {
    return this.fourthChipOption;
  }
  
  @Override
  public final boolean isFifthChipOption()
  {
    return this.fifthChipOption;
  }
  
  @Override
  public final boolean isSixthChipOption()
  {
    return this.sixthChipOption;
  }
  
  @Override
  public final boolean isSeventhChipOption()
  {
    return this.seventhChipOption;
  }
  
  @Override
  public final boolean isEighthChipOption()
  {
    return this.eighthChipOption;
  }
}
