/*
 * One card record, with its number and SFI as single bytes and its content as a byte array.
 */
package com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile;

public interface Records {
	public byte getRecordNumber();

	public byte getSfi();

	public byte[] getRecordValue();
}
