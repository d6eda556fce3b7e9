/*
 * Captures the eight MChip cardholder verification issuer flags, four for PIN and four for
 * acknowledgement, from any MChipCvmIssuerOptions source as plain booleans so the set can pass
 * through Java serialization. Each flag is read once in the constructor and never changed
 * afterwards, because the class has no setters. The getters only return the stored values. Because
 * the fields are primitives, the object shares no state with its source.
 */
package com.sylatix.upgrade.mcbp.businesslogic.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.MChipCvmIssuerOptions;

import java.io.Serializable;

/**
 * This object holds the MChip Cardholder Verification Method Issuer Options.
 *
 */
public class SdkCoreMChipCvmIssuerOptionsImpl implements MChipCvmIssuerOptions, Serializable
{
	/**
	 * Streams written under a different value are rejected with an InvalidClassException when read
	 * back, so change it only when older serialized profiles no longer need to load.
	 */
	private static final long serialVersionUID = -7045402231837189181L;

	//PinAutomaticallyResetByApplication
    private boolean pinAutomaticallyResetByApplication;

    //PinPreEntryAllowed
    private boolean pinPreEntryAllowed;

    //PinAlwaysRequiredIfCurrencyProvided
    private boolean pinAlwaysRequiredIfCurrencyProvided;

    //PinAlwaysRequiredIfCurrencyNotProvided
    private boolean pinAlwaysRequiredIfCurrencyNotProvided;

    //AckAutomaticallyResetByApplication
    private boolean ackAutomaticallyResetByApplication;

    //AckPreEntryAllowed
    private boolean ackPreEntryAllowed;

    //AckAlwaysRequiredIfCurrencyProvided
    private boolean ackAlwaysRequiredIfCurrencyProvided;

    //AckAlwaysRequiredIfCurrencyNotProvided
    private boolean ackAlwaysRequiredIfCurrencyNotProvided;

    /**
     * Create a SdkCoreMChipCvmIssuerOptionsImpl object from interface.
     * @param	mChipCvmIssuerOptions MChipCvmIssuerOptions
     */
    public SdkCoreMChipCvmIssuerOptionsImpl(MChipCvmIssuerOptions mChipCvmIssuerOptions)
    {
        // A null source throws NullPointerException before any field is set. The ack flags are
        // read before the pin flags, and the order has no effect because each getter call is
        // independent. For example, a source that returns true for ackPreEntryAllowed and false
        // for every other flag yields an object whose getAckPreEntryAllowed is true and whose
        // other seven getters are false.
        this.ackAlwaysRequiredIfCurrencyNotProvided =
                mChipCvmIssuerOptions.getAckAlwaysRequiredIfCurrencyNotProvided();
        this.ackAlwaysRequiredIfCurrencyProvided =
                mChipCvmIssuerOptions.getAckAlwaysRequiredIfCurrencyProvided();
        this.ackAutomaticallyResetByApplication =
                mChipCvmIssuerOptions.getAckAutomaticallyResetByApplication();
        this.ackPreEntryAllowed = mChipCvmIssuerOptions.getAckPreEntryAllowed();
        this.pinAlwaysRequiredIfCurrencyNotProvided =
                mChipCvmIssuerOptions.getPinAlwaysRequiredIfCurrencyNotProvided();
        this.pinAlwaysRequiredIfCurrencyProvided =
                mChipCvmIssuerOptions.getPinAlwaysRequiredIfCurrencyProvided();
        this.pinAutomaticallyResetByApplication =
                mChipCvmIssuerOptions.getPinAutomaticallyResetByApplication();
        this.pinPreEntryAllowed = mChipCvmIssuerOptions.getPinPreEntryAllowed();
    }

    /**
     * Each getter returns the flag exactly as captured at construction, so repeated calls always
     * agree.
     */
    @Override
	public boolean getAckAlwaysRequiredIfCurrencyProvided()
    {
        return ackAlwaysRequiredIfCurrencyProvided;
    }

    @Override
	public boolean getPinPreEntryAllowed()
    {
        return pinPreEntryAllowed;
    }

    @Override
	public boolean getPinAlwaysRequiredIfCurrencyNotProvided()
    {
        return pinAlwaysRequiredIfCurrencyNotProvided;
    }

    @Override
	public boolean getAckAlwaysRequiredIfCurrencyNotProvided()
    {
        return ackAlwaysRequiredIfCurrencyNotProvided;
    }

    @Override
	public boolean getAckPreEntryAllowed()
    {
        return ackPreEntryAllowed;
    }

    @Override
	public boolean getAckAutomaticallyResetByApplication()
    {
        return ackAutomaticallyResetByApplication;
    }

    @Override
	public boolean getPinAutomaticallyResetByApplication()
    {
        return pinAutomaticallyResetByApplication;
    }

    @Override
	public boolean getPinAlwaysRequiredIfCurrencyProvided()
    {
        return pinAlwaysRequiredIfCurrencyProvided;
    }
}
