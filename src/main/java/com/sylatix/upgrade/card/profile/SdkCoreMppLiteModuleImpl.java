package com.sylatix.upgrade.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.MppLiteModule;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.CardRiskManagementData;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.ContactlessPaymentData;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.RemotePaymentData;
import java.io.Serializable;

/**
 * Serializable snapshot of MppLiteModule. It rewraps each nested part so the
 * SdkCoreDigitizedCardProfileImpl graph stays writable.
 */
public class SdkCoreMppLiteModuleImpl
  implements MppLiteModule,  Serializable
{
  private static final long serialVersionUID = 9166967735179708625L;
  
  private CardRiskManagementData cardRiskManagementData;
  private ContactlessPaymentData contactlessPaymentData;
  private RemotePaymentData remotePaymentData;
  
  public SdkCoreMppLiteModuleImpl(MppLiteModule source)
  {
    // Card risk and contactless data are wrapped unconditionally, so the source must supply both. A
    // null throws NullPointerException.
    this.cardRiskManagementData = new SdkCoreCardRiskManagementDataImpl(source.getCardRiskManagementData());
    this.contactlessPaymentData = new SdkCoreContactlessPaymentDataImpl(source.getContactlessPaymentData());
    // Remote payment (DSRP) data is optional. When absent, the field stays null and
    // getRemotePaymentData returns null.
    if (source.getRemotePaymentData() != null) {
      this.remotePaymentData = new SdkCoreRemotePaymentDataImpl(source.getRemotePaymentData());
    }
  }
  
  @Override
  public final CardRiskManagementData getCardRiskManagementData()
  {
    return this.cardRiskManagementData;
  }
  
  @Override
  public final ContactlessPaymentData getContactlessPaymentData()
  {
    return this.contactlessPaymentData;
  }
  
  @Override
  public final RemotePaymentData getRemotePaymentData()
  {
    return this.remotePaymentData;
  }
}
