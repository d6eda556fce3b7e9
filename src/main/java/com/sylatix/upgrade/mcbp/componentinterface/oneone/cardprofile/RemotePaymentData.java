/*
 * Lists the remote payment values of a card profile, each as raw bytes; an MppLiteModule may
 * return none.
 */
package com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile;

public interface RemotePaymentData {

	byte[] getPan();

	byte[] getPanSequenceNumber();

	byte[] getApplicationExpiryDate();

	byte[] getAip();

	byte[] getCiacDecline();

	byte[] getCvrMaskAnd();

	byte[] getIssuerApplicationData();

	byte[] getTrack2Equivalent();
}
