/*
 * Gives read access to a card's risk management data, that is its additional check table and
 * country code, both as bytes.
 */
package com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile;

public interface CardRiskManagementData {
	byte[] getAdditionalCheckTable(); 
	
	byte[] getCrmCountryCode(); 
}
