/*
 * Bundles seven byte arrays and three strings of one stored single use key entry in final fields.
 * The constructor sets them once, and the getters read them back with no checks.
 */
package com.sylatix.upgrade.models;

/**
 * One row of the 1.0.5 single use keys table, held in memory while the table is rewritten.
 */
public class V105SukData {

    private final byte[] suksInfo;
    private final String sukId;
    private final byte[] contactlessUmd;
    private final byte[] contactlessMd;
    private final byte[] remoteUmd;
    private final byte[] remoteMd;
    private final byte[] idn;
    private final byte[] atc;
    private final String hash;
    private final String cardId;

    /**
     * Arguments are positional and several neighbours share a type. Passing contactlessMd where
     * contactlessUmd belongs, or hash where cardId belongs, compiles and silently stores each in
     * the other's field.
     */
    public V105SukData(final byte[] suksInfo, final String sukId, final byte[] contactlessUmd,
                       final byte[] contactlessMd, final byte[] remoteUmd, final byte[] remoteMd,
                       final byte[] idn, final byte[] atc, final String hash, final String cardId) {
        // Arrays are kept as passed, not copied, so the caller and this object share them.
        this.suksInfo = suksInfo;
        this.sukId = sukId;
        this.contactlessUmd = contactlessUmd;
        this.contactlessMd = contactlessMd;
        this.remoteUmd = remoteUmd;
        this.remoteMd = remoteMd;
        this.idn = idn;
        this.atc = atc;
        this.hash = hash;
        this.cardId = cardId;
    }

    public byte[] getSuksInfo() {
        return suksInfo;
    }

    public String getSukId() {
        return sukId;
    }

    public byte[] getContactlessUmd() {
        return contactlessUmd;
    }

    public byte[] getContactlessMd() {
        return contactlessMd;
    }

    public byte[] getRemoteUmd() {
        return remoteUmd;
    }

    public byte[] getRemoteMd() {
        return remoteMd;
    }

    public byte[] getIdn() {
        return idn;
    }

    public byte[] getAtc() {
        return atc;
    }

    public String getHash() {
        return hash;
    }

    public String getCardId() {
        return cardId;
    }
}
