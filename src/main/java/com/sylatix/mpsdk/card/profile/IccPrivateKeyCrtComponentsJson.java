package com.sylatix.mpsdk.card.profile;

/**
 * JSON form of the CRT components of the card's ICC private key, each in hex and encrypted with the
 * ICC key encryption key.
 */
public class IccPrivateKeyCrtComponentsJson {

    public String u;

    public String p;

    public String q;

    public String dp;

    public String dq;
}
