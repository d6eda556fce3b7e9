package com.sylatix.upgrade.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.IccPrivateKeyCrtComponents;
import java.io.Serializable;

/**
 * Serializable snapshot of IccPrivateKeyCrtComponents, and the source must be non-null. The arrays
 * keep the references the source returns.
 */
public class SdkCoreIccPrivateKeyCrtComponentsImpl
  implements IccPrivateKeyCrtComponents,  Serializable
{
  private static final long serialVersionUID = 3223947988689463835L;
  
  private byte[] p;
  private byte[] q;
  private byte[] dp;
  private byte[] dq;
  private byte[] u;
  
  public SdkCoreIccPrivateKeyCrtComponentsImpl(IccPrivateKeyCrtComponents source)
  {
    this.p = source.getP();
    this.q = source.getQ();
    // The fields are independent, so reading U before Dp and Dq changes nothing here.
    this.u = source.getU();
    this.dp = source.getDp();
    this.dq = source.getDq();
  }
  
  @Override
  public final byte[] getP()
  {
    return this.p;
  }
  
  @Override
  public final byte[] getQ()
  {
    return this.q;
  }
  
  @Override
  public final byte[] getDp()
  {
    return this.dp;
  }
  
  @Override
  public final byte[] getDq()
  {
    return this.dq;
  }
  
  @Override
  public final byte[] getU()
  {
    return this.u;
  }
}
