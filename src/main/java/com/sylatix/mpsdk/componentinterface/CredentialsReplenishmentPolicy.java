package com.sylatix.mpsdk.componentinterface;

/**
 * Decides when new transaction credentials are requested for a card.
 */
public interface CredentialsReplenishmentPolicy {

    boolean shouldRequestNewCredentials(Card card);
}
