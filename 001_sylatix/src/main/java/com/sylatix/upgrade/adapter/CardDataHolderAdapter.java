/*
 * Wraps a CardDataHolder and re-wraps each nested part it returns in its matching adapter, so
 * identity, contactless and DSRP data all reach callers as adapter objects.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.upgrade.profile.data.card.model.CardDataHolder;
import com.sylatix.upgrade.profile.data.card.model.CardIdentity;
import com.sylatix.upgrade.profile.data.card.model.ContactlessData;
import com.sylatix.upgrade.profile.data.card.model.DsrpCardData;

final class CardDataHolderAdapter implements CardDataHolder {

    final CardDataHolder delegate;


    CardDataHolderAdapter(CardDataHolder delegate) {
        this.delegate = delegate;
    }

    @Override
    public CardIdentity getCardIdentity() {
        // Wrapped without a null check, as is the contactless data; a null part becomes an adapter
        // holding null.
        CardIdentity delegate = this.delegate.getCardIdentity();

        return new CardIdentityAdapter(delegate);
    }

    @Override
    public ContactlessData getContactlessData() {
        ContactlessData delegate = this.delegate.getContactlessData();

        return new ContactlessDataAdapter(delegate);
    }

    @Override
    public DsrpCardData getDsrpCardData() {
        DsrpCardData delegate = this.delegate.getDsrpCardData();
        // DSRP data is optional, so null is passed on as null rather than wrapped.
        if (delegate == null) {
            return null;
        }

        return new DsrpCardDataAdapter(delegate);
    }
}
