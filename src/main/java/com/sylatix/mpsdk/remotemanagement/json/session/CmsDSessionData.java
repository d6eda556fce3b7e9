/*
 * Parses a decrypted CMS-D session payload from JSON bytes and exposes its fields through the
 * SessionData interface. valueOf builds an instance with flexjson, mapping each field by its JSON
 * name. The getters return the stored values as they are, including the sessionCode array itself
 * rather than a copy.
 */
package com.sylatix.mpsdk.remotemanagement.json.session;

import com.sylatix.mpsdk.componentinterface.crypto.SessionData;
import com.sylatix.mpsdk.utils.json.NativeByteArrayObjectFactory;

import flexjson.JSON;
import flexjson.JSONDeserializer;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

/**
 * The session data a CMS-D push notification carries, once decrypted. The session code is hex.
 */
public class CmsDSessionData implements SessionData {

    @JSON(name = "sessionCode")
    private byte[] sessionCode;

    @JSON(name = "expiryTimestamp")
    private String expiryTimestamp;

    @JSON(name = "validForSeconds")
    private int validForSeconds;

    @JSON(name = "pendingAction")
    private String pendingAction;

    @JSON(name = "tokenUniqueReference")
    private String tokenUniqueReference;

    public static CmsDSessionData valueOf(final byte[] data) {
        // The sessionCode path gets NativeByteArrayObjectFactory so that its JSON value becomes
        // the byte[] field. The reader names no charset, so the platform default is used. Fields
        // absent from the JSON keep their Java defaults: validForSeconds stays 0 and the strings
        // stay null.
        return new JSONDeserializer<CmsDSessionData>()
                .use(new NativeByteArrayObjectFactory(), "sessionCode")
                .deserialize(new InputStreamReader(new ByteArrayInputStream(data)), CmsDSessionData.class);
    }

    @Override
    public byte[] getSessionCode() {
        return sessionCode;
    }

    /**
     * Stores the caller's array without copying, so later changes to that array show through
     * getSessionCode.
     */
    public void setSessionCode(final byte[] sessionCode) {
        this.sessionCode = sessionCode;
    }

    @Override
    public String getExpiryTimestamp() {
        return expiryTimestamp;
    }

    public void setExpiryTimestamp(final String expiryTimestamp) {
        this.expiryTimestamp = expiryTimestamp;
    }

    @Override
    public int getValidForSeconds() {
        return validForSeconds;
    }

    public void setValidForSeconds(final int validForSeconds) {
        this.validForSeconds = validForSeconds;
    }

    @Override
    public String getPendingAction() {
        return pendingAction;
    }

    public void setPendingAction(final String pendingAction) {
        this.pendingAction = pendingAction;
    }

    @Override
    public String getTokenUniqueReference() {
        return tokenUniqueReference;
    }

    public void setTokenUniqueReference(final String tokenUniqueReference) {
        this.tokenUniqueReference = tokenUniqueReference;
    }
}
