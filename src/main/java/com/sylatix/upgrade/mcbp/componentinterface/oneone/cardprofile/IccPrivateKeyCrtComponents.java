/*
 * Exposes the five components of the ICC private key, each as a raw byte array.
 */
package com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile;

public interface IccPrivateKeyCrtComponents {
	public byte[] getP();

	public byte[] getQ();

	public byte[] getDp();

	public byte[] getDq();

	public byte[] getU();
}
