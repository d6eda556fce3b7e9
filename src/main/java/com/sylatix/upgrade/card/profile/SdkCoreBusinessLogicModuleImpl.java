/*
 * Takes a one-time snapshot of a BusinessLogicModule when constructed: the two timeouts, the three
 * byte arrays and the validator names as the source returns them, and the two CVM option objects
 * wrapped in SdkCoreMChipCvmIssuerOptionsImpl and SdkCoreMagstripeCvmIssuerOptionsImpl. The final
 * getters then return those stored values, so later changes on the source side are not seen
 * through the getters.
 */
package com.sylatix.upgrade.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.BusinessLogicModule;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.MChipCvmIssuerOptions;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.MagstripeCvmIssuerOptions;
import java.io.Serializable;

/**
 * Serializable snapshot of BusinessLogicModule. Profile serialization fails if any reachable object is
 * not Serializable, so the two option objects are rewrapped rather than kept.
 */
public class SdkCoreBusinessLogicModuleImpl
  implements BusinessLogicModule,  Serializable
{
  /**
   * Stored bytes of this class carry this value; changing it stops profiles written earlier from
   * reading back.
   */
  private static final long serialVersionUID = 1L;
  
  private int cvmResetTimeout;
  private int dualTapResetTimeout;
  private byte[] applicationLifeCycleData;
  private byte[] cardLayoutDescription;
  private byte[] securityWord;
  private String[] cardholderValidators;
  private MChipCvmIssuerOptions mchipCvmIssuerOptions;
  private MagstripeCvmIssuerOptions magstripeCvmIssuerOptions;
  
  /**
   * The source must be non-null, since its getters are called with no check.
   */
  public SdkCoreBusinessLogicModuleImpl(BusinessLogicModule source)
  {
    this.cvmResetTimeout = source.getCvmResetTimeout();
    this.dualTapResetTimeout = source.getDualTapResetTimeout();
    // When the source gives null, the field keeps its default of null.
    byte[] configValue = source.getApplicationLifeCycleData();
    if (configValue != null) {
      this.applicationLifeCycleData = configValue;
    }
    this.cardLayoutDescription = source.getCardLayoutDescription();
    this.securityWord = source.getSecurityWord();
    this.cardholderValidators = source.getCardholderValidators();
    // The getters return these new wrappers, not the source's own option objects.
    this.mchipCvmIssuerOptions = new SdkCoreMChipCvmIssuerOptionsImpl(source.getMchipCvmIssuerOptions());
    this.magstripeCvmIssuerOptions = new SdkCoreMagstripeCvmIssuerOptionsImpl(source.getMagstripeCvmIssuerOptions());
  }
  
  @Override
  public final int getCvmResetTimeout()
  {
    return this.cvmResetTimeout;
  }
  
  @Override
  public final int getDualTapResetTimeout()
  {
    return this.dualTapResetTimeout;
  }
  
  @Override
  public final byte[] getApplicationLifeCycleData()
  {
    return this.applicationLifeCycleData;
  }
  
  @Override
  public final byte[] getCardLayoutDescription()
  {
    return this.cardLayoutDescription;
  }
  
  @Override
  public final byte[] getSecurityWord()
  {
    return this.securityWord;
  }
  
  @Override
  public final String[] getCardholderValidators()
  {
    return this.cardholderValidators;
  }
  
  @Override
  public final MChipCvmIssuerOptions getMchipCvmIssuerOptions()
  {
    return this.mchipCvmIssuerOptions;
  }
  
  @Override
  public final MagstripeCvmIssuerOptions getMagstripeCvmIssuerOptions()
  {
    return this.magstripeCvmIssuerOptions;
  }
}
