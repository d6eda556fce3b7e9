package com.sylatix.upgrade.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.CardRiskManagementData;
import java.io.Serializable;

/**
 * Serializable snapshot of CardRiskManagementData, and the source must be non-null. Both arrays are
 * stored without copying, null included.
 */
public class SdkCoreCardRiskManagementDataImpl
  implements CardRiskManagementData,  Serializable
{
  private static final long serialVersionUID = 7508343498050720052L;
  
  private byte[] additionalCheckTable;
  private byte[] crmCountryCode;
  
  public SdkCoreCardRiskManagementDataImpl(CardRiskManagementData source)
  {
    this.additionalCheckTable = source.getAdditionalCheckTable();
    this.crmCountryCode = source.getCrmCountryCode();
  }
  
  @Override
  public final byte[] getAdditionalCheckTable()
  {
    return this.additionalCheckTable;
  }
  
  @Override
  public final byte[] getCrmCountryCode()
  {
    return this.crmCountryCode;
  }
}
