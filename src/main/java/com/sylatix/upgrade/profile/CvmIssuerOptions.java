/*
 * Eight cardholder verification flags as public fields with getters, filled from the 1.0.x profile
 * JSON. Four flags cover acknowledgement and four cover PIN. Within each group, one pair depends
 * on whether a currency is provided, and the other two cover reset by the application and
 * pre-entry. A flag missing from the JSON stays false.
 */
package com.sylatix.upgrade.profile;

/**
 * Cardholder verification options of a 1.0.x card profile, for MChip and for magstripe alike.
 */
public class CvmIssuerOptions {

    /**
     * The ack and pin groups are laid out field for field alike, so a rule added to one group
     * needs its twin in the other.
     */
    public boolean ackAlwaysRequiredIfCurrencyProvided;
    public boolean ackAlwaysRequiredIfCurrencyNotProvided;
    public boolean ackAutomaticallyResetByApplication;
    public boolean ackPreEntryAllowed;
    public boolean pinAlwaysRequiredIfCurrencyProvided;
    public boolean pinAlwaysRequiredIfCurrencyNotProvided;
    public boolean pinAutomaticallyResetByApplication;
    public boolean pinPreEntryAllowed;

    public boolean getAckAlwaysRequiredIfCurrencyProvided() {
        return ackAlwaysRequiredIfCurrencyProvided;
    }

    public boolean getAckAlwaysRequiredIfCurrencyNotProvided() {
        return ackAlwaysRequiredIfCurrencyNotProvided;
    }

    public boolean getAckAutomaticallyResetByApplication() {
        return ackAutomaticallyResetByApplication;
    }

    public boolean getAckPreEntryAllowed() {
        return ackPreEntryAllowed;
    }

    public boolean getPinAlwaysRequiredIfCurrencyProvided() {
        return pinAlwaysRequiredIfCurrencyProvided;
    }

    public boolean getPinAlwaysRequiredIfCurrencyNotProvided() {
        return pinAlwaysRequiredIfCurrencyNotProvided;
    }

    public boolean getPinAutomaticallyResetByApplication() {
        return pinAutomaticallyResetByApplication;
    }

    public boolean getPinPreEntryAllowed() {
        return pinPreEntryAllowed;
    }
}
