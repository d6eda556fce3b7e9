package com.sylatix.upgrade.models;

import com.sylatix.mpsdk.utils.json.JsonUtils;

import flexjson.JSON;
import flexjson.JSONDeserializer;

/**
 * POJO class to represent the CardMetadata
 */
public class CardMetadata {
    /**
     * The JSON key is "cardPosition", the same as in CardMetadataJson, so strings built by
     * getJsonString can be read back by fromJson and getCardPosition.
     */
    @JSON(name = "cardPosition")
    public int mCardPosition;

    public CardMetadata() {

    }

    public CardMetadata(int cardPosition) {
        this.mCardPosition = cardPosition;
    }

    /**
     * Convert the passed in JSON String to a CardMetadataJson object
     *
     * @param cardMetaDataJson
     * @return {@link com.sylatix.upgrade.models.CardMetadataJson}
     */
    public static CardMetadataJson fromJson(String cardMetaDataJson) {
        // This returns a CardMetadataJson, not a CardMetadata. Unlike getCardPosition, it does not
        // catch errors from unreadable input.
        return new JSONDeserializer<CardMetadataJson>().deserialize(cardMetaDataJson, CardMetadataJson.class);
    }

    /**
     * Get the card position from passed in CardMetadata Json String
     *
     * @param cardMetaDataJson
     * @return int, -1 if the JSON could not be read
     */
    public static int getCardPosition(String cardMetaDataJson) {
        // Stays -1 whenever deserialization throws, so callers must treat -1 as "position
        // unknown".
        int position = -1;
        try {
            CardMetadataJson cardMetadataJson = new JSONDeserializer<CardMetadataJson>().deserialize(cardMetaDataJson, CardMetadataJson.class);
            position = cardMetadataJson.mCardPosition;
        } catch (Exception ex) {
            // keep the -1 fallback
        }
        return position;
    }

    /**
     * Get a String containing data used to construct a CardMetadataJson object
     * @return String, the JSON representation of this card metadata
     */
    public String getJsonString(){
        // Serializes through CardMetadataJson so the output has the shape fromJson reads.
        final JsonUtils<CardMetadataJson> jsonUtils = new JsonUtils<>(CardMetadataJson.class);
        CardMetadataJson cardMetadata = new CardMetadataJson(mCardPosition);
        return jsonUtils.toJsonString(cardMetadata);
    }

    public void setCardPosition(int cardPosition) {
        this.mCardPosition = cardPosition;
    }
}
