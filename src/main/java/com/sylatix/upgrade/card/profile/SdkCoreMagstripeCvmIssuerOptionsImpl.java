package com.sylatix.upgrade.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.MagstripeCvmIssuerOptions;

import java.io.Serializable;

/**
 * This object holds the Magstripe Cardholder Verification Method Issuer Options.
 */
public class SdkCoreMagstripeCvmIssuerOptionsImpl implements MagstripeCvmIssuerOptions, Serializable {

    private static final long serialVersionUID = 1L;

    private boolean ackAlwaysRequiredIfCurrencyProvided;
    private boolean ackAlwaysRequiredIfCurrencyNotProvided;
    private boolean ackAutomaticallyResetByApplication;
    private boolean ackPreEntryAllowed;
    private boolean pinAlwaysRequiredIfCurrencyNotProvided;
    private boolean pinAlwaysRequiredIfCurrencyProvided;
    private boolean pinAutomaticallyResetByApplication;
    private boolean pinPreEntryAllowed;

    /**
     * Create a SdkCoreMagstripeCvmIssuerOptionsImpl object from interface.
     * @param magstripeCvmIssuerOptions MagstripeCvmIssuerOptions
     */
    public SdkCoreMagstripeCvmIssuerOptionsImpl(MagstripeCvmIssuerOptions magstripeCvmIssuerOptions) {
        this.ackAlwaysRequiredIfCurrencyProvided = magstripeCvmIssuerOptions.getAckAlwaysRequiredIfCurrencyProvided();
        this.ackAlwaysRequiredIfCurrencyNotProvided = magstripeCvmIssuerOptions.getAckAlwaysRequiredIfCurrencyNotProvided();
        this.ackAutomaticallyResetByApplication = magstripeCvmIssuerOptions.getAckAutomaticallyResetByApplication();
        this.ackPreEntryAllowed = magstripeCvmIssuerOptions.getAckPreEntryAllowed();
        this.pinAlwaysRequiredIfCurrencyNotProvided = magstripeCvmIssuerOptions.getPinAlwaysRequiredIfCurrencyNotProvided();
        this.pinAlwaysRequiredIfCurrencyProvided = magstripeCvmIssuerOptions.getPinAlwaysRequiredIfCurrencyProvided();
        this.pinAutomaticallyResetByApplication = magstripeCvmIssuerOptions.getPinAutomaticallyResetByApplication();
        this.pinPreEntryAllowed = magstripeCvmIssuerOptions.getPinPreEntryAllowed();
    }

    @Override
    public boolean getAckAlwaysRequiredIfCurrencyProvided() {
        return ackAlwaysRequiredIfCurrencyProvided;
    }

    @Override
    public boolean getAckAlwaysRequiredIfCurrencyNotProvided() {
        return ackAlwaysRequiredIfCurrencyNotProvided;
    }

    @Override
    public boolean getAckAutomaticallyResetByApplication() {
        return ackAutomaticallyResetByApplication;
    }

    @Override
    public boolean getAckPreEntryAllowed() {
        return ackPreEntryAllowed;
    }

    @Override
    public boolean getPinAlwaysRequiredIfCurrencyNotProvided() {
        return pinAlwaysRequiredIfCurrencyNotProvided;
    }

    @Override
    public boolean getPinAlwaysRequiredIfCurrencyProvided() {
        return pinAlwaysRequiredIfCurrencyProvided;
    }

    @Override
    public boolean getPinAutomaticallyResetByApplication() {
        return pinAutomaticallyResetByApplication;
    }

    @Override
    public boolean getPinPreEntryAllowed() {
        return pinPreEntryAllowed;
    }
}
