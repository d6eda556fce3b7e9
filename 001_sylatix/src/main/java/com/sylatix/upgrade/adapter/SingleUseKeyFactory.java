/*
 * Builds one SingleUseKey per input entry, at the same array index, for the database upgrade. The
 * four session key fields and the IDN are encrypted with the local DEK through the supplied crypto
 * object, the ATC bytes are turned into an int, and id, info and hash are passed through as they
 * are.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseUpgradeCrypto;
import com.sylatix.upgrade.data.SingleUseKeyInput;
import com.sylatix.upgrade.utils.HexUtils;

import java.security.GeneralSecurityException;
import java.util.List;

public final class SingleUseKeyFactory
{
	/**
	 * The result has the same length as the list, so an empty list gives an empty array. A
	 * GeneralSecurityException from encrypting any of the four key fields ends the whole
	 * conversion.
	 */
	public static SingleUseKey[] createSingleUseKeys(List<SingleUseKeyInput> sourceSukList, DatabaseUpgradeCrypto crypto)
			throws GeneralSecurityException 
	{
		SingleUseKey[] destinationSukArray = new SingleUseKey[sourceSukList.size()];

		for (int i = 0; i < sourceSukList.size(); i++) {
			final byte[] sessionKeyContactlessMd     = crypto.encryptDataUsingLocalDekKey(sourceSukList.get(i).sessionKeyContactlessMd).getEncryptedData();
			final byte[] sukContactlessUmd           = crypto.encryptDataUsingLocalDekKey(sourceSukList.get(i).sukContactlessUmd).getEncryptedData();
			final byte[] sessionKeyRemotePaymentMd   = crypto.encryptDataUsingLocalDekKey(sourceSukList.get(i).sessionKeyRemotePaymentMd).getEncryptedData();
			final byte[] sukRemotePaymentUmd         = crypto.encryptDataUsingLocalDekKey(sourceSukList.get(i).sukRemotePaymentUmd).getEncryptedData();
			// The ATC bytes are read as one base-16 number, so bytes 0x01 0x2C give 300. Four
			// bytes with the top bit set exceed int range and make parseInt throw
			// NumberFormatException.
			final int    atc                         = Integer.parseInt(HexUtils.bytesToHex(sourceSukList.get(i).atc).toUpperCase(), 16);
			final String id                          = sourceSukList.get(i).id;
			final byte[] info                        = sourceSukList.get(i).info;
			final byte[] hash                        = sourceSukList.get(i).hash;

			final byte[] idn;
			try {
				byte[] rawIdn = sourceSukList.get(i).idn;
				// A 16-byte IDN is reduced to its last 8 bytes
				if (rawIdn != null && rawIdn.length == 16) {
					byte[] idnArray = new byte[8];
					System.arraycopy(rawIdn, 8, idnArray, 0, 8);
					rawIdn = idnArray;
				} else if (rawIdn == null || rawIdn.length != 8) {
					throw new IllegalArgumentException("Invalid IDN");
				}
				idn = crypto.encryptDataUsingLocalDekKey(rawIdn).getEncryptedData();
			} catch (GeneralSecurityException e) {
				throw new IllegalArgumentException("Invalid IDN");
			}

			// The key captures the final locals; the two UMD session keys and the timestamp are
			// always null, and setStatus and wipe do nothing.
			destinationSukArray[i] = new SingleUseKey() {
				@Override public final String getId()                         { return id; }
				@Override public final byte[] getInfo()                       { return info; }

				@Override public final byte[] getSukContactlessUmd()          { return sukContactlessUmd; }
				@Override public final byte[] getSukRemotePaymentUmd()        { return sukRemotePaymentUmd; }
				@Override public final byte[] getSessionKeyContactlessMd()    { return sessionKeyContactlessMd; }
				@Override public final byte[] getSessionKeyRemotePaymentMd()  { return sessionKeyRemotePaymentMd; }
				@Override public final byte[] getSessionKeyContactlessUmd()   { return null; }
				@Override public final byte[] getSessionKeyRemotePaymentUmd() { return null; }
				@Override public final byte[] getIdn()                        { return idn; }
				@Override public final int    getAtc()                        { return atc; }
				@Override public final byte[] getHash()                       { return hash; }
				
				@Override public final void setStatus(int status)             {}
				@Override public final void wipe()                            {}
				@Override public final String getTimestamp()                  { return null; }
			};
		}
		return destinationSukArray;
	}
}
