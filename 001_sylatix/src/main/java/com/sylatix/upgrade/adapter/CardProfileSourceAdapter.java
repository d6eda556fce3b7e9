/*
 * Presents a CardProfileDecoder as a CardProfileSource by reading the decoder's fields directly
 * when each getter runs. Card id and profile code are returned as stored. The config and card data
 * are wrapped in new adapters on every call, so repeated calls give distinct objects over the same
 * decoder data.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.upgrade.profile.data.card.model.CardConfig;
import com.sylatix.upgrade.profile.data.card.model.CardDataHolder;
import com.sylatix.upgrade.profile.data.card.model.CardProfileSource;
import com.sylatix.upgrade.profile.parser.card.model.CardProfileDecoder;

/**
 * Adapts a CardProfileDecoder to a CardProfileSource interface.
 */
public final class CardProfileSourceAdapter implements CardProfileSource {

    final CardProfileDecoder decoder;


    public CardProfileSourceAdapter(CardProfileDecoder decoder) {
        this.decoder = decoder;
    }

    @Override
    public String getCardId() {
        return decoder.cardId;
    }

    @Override
    public int getProfileCode() {
        return decoder.profileCode;
    }

    @Override
    public CardConfig getCardConfig() {
        CardConfig delegate = decoder.cardConfig;

        return new CardConfigAdapter(delegate);
    }

    @Override
    public CardDataHolder getCardData() {
        CardDataHolder delegate = decoder.cardData;

        return new CardDataHolderAdapter(delegate);
    }
}
