package com.sylatix.upgrade.models;

import flexjson.JSON;

/**
 * This class represents the POJO class to represent CardMetaData
 */
public class CardMetadataJson {
    /**
     * This key must match CardMetadata's "cardPosition" for round-tripping.
     */
    @JSON(name = "cardPosition")
    public int mCardPosition;

    public CardMetadataJson() {

    }

    public CardMetadataJson(int cardPosition) {
        this.mCardPosition = cardPosition;
    }
}
