package com.sylatix.upgrade.mcbp.businesslogic.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.CardRiskManagementData;

import java.io.Serializable;

/**
 * Class holding the card's risk management configuration.
 *
 */
public class SdkCoreCardRiskManagementDataImpl implements CardRiskManagementData, Serializable
{
	/**
	 * Changing this value stops profiles that are already stored from being read.
	 */
	private static final long serialVersionUID = 7508343498050720052L;

	// Additional Check Table.
    private byte[] additionalCheckTable;

    // CRM country code
    private byte[] crmCountryCode;

    /**
     * Create a SdkCoreCardRiskManagementDataImpl object from interface.
     * @param	cardRiskManagementData CardRiskManagementData
     */
    public SdkCoreCardRiskManagementDataImpl(CardRiskManagementData cardRiskManagementData)
    {
    	// Default serialization matches fields by name. Renaming either field makes its value read
    	// back as null from data written before the rename.
    	this.additionalCheckTable = cardRiskManagementData.getAdditionalCheckTable();
        this.crmCountryCode =  cardRiskManagementData.getCrmCountryCode();
    }

    @Override
	public byte[] getAdditionalCheckTable()
    {
        return additionalCheckTable;
    }

    @Override
	public byte[] getCrmCountryCode()
    {
        return crmCountryCode;
    }
}
