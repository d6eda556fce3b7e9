/*
 * Keeps the five CRT components of the ICC private key as byte arrays read once from any
 * IccPrivateKeyCrtComponents source, so they can be persisted through Java serialization. Each
 * getter returns the stored array itself, so a caller that writes into it changes this object.
 */
package com.sylatix.upgrade.mcbp.businesslogic.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.IccPrivateKeyCrtComponents;

import java.io.Serializable;

/**
 * This object holds the ICC Private Key CRT components.
 *
 */
public class SdkCoreIccPrivateKeyCrtComponentsImpl implements IccPrivateKeyCrtComponents,
        Serializable
{
	private static final long serialVersionUID = 3223947988689463835L;

	// Prime 1
    private byte[] p;

    // Prime 2
    private byte[] q;

    // Exponent 1
    private byte[] dp;

    // Exponent 2
    private byte[] dq;

    // Coefficient
    private byte[] u;

    /**
     * Create a SdkCoreIccPrivateKeyCrtComponentsImpl object from interface.
     * @param	iccPrivateKeyCrtComponents IccPrivateKeyCrtComponents
     */
    public SdkCoreIccPrivateKeyCrtComponentsImpl(
    		IccPrivateKeyCrtComponents iccPrivateKeyCrtComponents)
    {
        // The assignment order differs from the field order and has no effect, because each read
        // is independent. No copy is made, so this object shares whatever arrays the source
        // returns.
        this.p = iccPrivateKeyCrtComponents.getP();
        this.q = iccPrivateKeyCrtComponents.getQ();
        this.u = iccPrivateKeyCrtComponents.getU();
        this.dp = iccPrivateKeyCrtComponents.getDp();
        this.dq = iccPrivateKeyCrtComponents.getDq();
    }

    @Override
	public byte[] getP()
    {
        return p;
    }

    @Override
	public byte[] getQ()
    {
        return q;
    }

    @Override
	public byte[] getDp()
    {
        return dp;
    }

    @Override
	public byte[] getDq()
    {
        return dq;
    }

    @Override
	public byte[] getU()
    {
        return u;
    }
}
