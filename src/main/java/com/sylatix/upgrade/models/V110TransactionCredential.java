/*
 * Holds one transaction credential record as a read-only object. The constructor takes every field
 * at once and each getter returns it unchanged. The byte arrays are kept by reference rather than
 * copied, and no field is checked for null or length.
 */
package com.sylatix.upgrade.models;

/**
 * This model consists of all data of a Transaction Credential.
 */
public class V110TransactionCredential {

    private final String sukId;
    private final byte[] sukInfo;
    private final byte[] sukClUmd;
    private final byte[] sukClMd;
    private final byte[] sukRpUmd;
    private final byte[] sukRpMd;
    private final byte[] idn;
    private final byte[] atc;
    private final byte[] hash;

    /**
     * cardId is the only String besides sukId. It is assigned last but has no other special
     * handling.
     */
    private final String cardId;

    /**
     * Nine adjacent parameters share a type: sukInfo through hash are all byte[]. Swapping two of
     * them still compiles and stores the values in the wrong fields, so callers must keep this
     * order.
     */
    public V110TransactionCredential(final String sukId,
                                               final byte[] sukInfo,
                                               final byte[] sukClUmd,
                                               final byte[] sukClMd,
                                               final byte[] sukRpUmd,
                                               final byte[] sukRpMd,
                                               final byte[] idn,
                                               final byte[] atc,
                                               final byte[] hash,
                                               final String cardId) {
        this.sukId = sukId;
        this.sukInfo = sukInfo;
        this.sukClUmd = sukClUmd;
        this.sukClMd = sukClMd;
        this.sukRpUmd = sukRpUmd;
        this.sukRpMd = sukRpMd;
        this.idn = idn;
        this.atc = atc;
        this.hash = hash;

        this.cardId = cardId;
    }

    public String getSukId() {
        return sukId;
    }

    /**
     * This and the other byte[] getters return the stored array itself, so writing into the result
     * changes this record.
     */
    public byte[] getSukInfo() {
        return sukInfo;
    }

    public byte[] getSukClUmd() {
        return sukClUmd;
    }

    public byte[] getSukClMd() {
        return sukClMd;
    }

    public byte[] getSukRpUmd() {
        return sukRpUmd;
    }

    public byte[] getSukRpMd() {
        return sukRpMd;
    }

    public byte[] getIdn() {
        return idn;
    }

    public byte[] getAtc() {
        return atc;
    }

    public byte[] getHash() {
        return hash;
    }

    public String getCardId() {
        return cardId;
    }
}
