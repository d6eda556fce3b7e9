/*
 * Wraps a CardIdentity and returns its identity data and country code bytes as the wrapped
 * instance supplies them.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.upgrade.profile.data.card.model.CardIdentity;

final class CardIdentityAdapter implements CardIdentity {

    final CardIdentity delegate;


    CardIdentityAdapter(CardIdentity delegate) {
        this.delegate = delegate;
    }

    @Override
    public byte[] getIdentityData() {
        return delegate.getIdentityData();
    }

    @Override
    public byte[] getCardCountryCode() {
        return delegate.getCardCountryCode();
    }
}
