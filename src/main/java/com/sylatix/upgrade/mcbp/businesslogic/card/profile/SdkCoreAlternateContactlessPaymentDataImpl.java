/*
 * Holds a snapshot of alternate contactless payment credentials taken from any
 * AlternateContactlessPaymentData source, in a form that Java serialization can write and read
 * back. The constructor reads all five byte arrays once through the interface getters, and each
 * getter then returns the array it stored, so the class adds no logic of its own.
 */
package com.sylatix.upgrade.mcbp.businesslogic.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.AlternateContactlessPaymentData;

import java.io.Serializable;

/**
 * Class holding alternate payment credentials information.
 *
 */
public class SdkCoreAlternateContactlessPaymentDataImpl implements AlternateContactlessPaymentData,
        Serializable
{
	/**
	 * Streams written under a different value are rejected with an InvalidClassException when read
	 * back.
	 */
	private static final long serialVersionUID = -368655353379069289L;

	// Alternate AID
	private byte[] aid;

	// Alternate Payment FCI
	private byte[] paymentFci;

	// Alternate GPO Response
    private byte[] gpoResponse;

	// CIAC-Decline data
    private	byte[] ciacDecline;

    // CVR mask (AND)
    private	byte[] cvrMaskAnd;

    /**
     * Create a SdkCoreAlternateContactlessPaymentDataImpl object from interface.
     * @param	alternateContactlessPaymentData AlternateContactlessPaymentData
     */
    public SdkCoreAlternateContactlessPaymentDataImpl(
    		AlternateContactlessPaymentData alternateContactlessPaymentData)
    {
        // A null source throws NullPointerException here. Each array is kept exactly as the source
        // returns it, with no copy and no null check, so a null from the source stays null.
        this.aid =  alternateContactlessPaymentData.getAid();
        this.paymentFci =  alternateContactlessPaymentData.getPaymentFci();
        this.gpoResponse =  alternateContactlessPaymentData.getGpoResponse();
        this.ciacDecline =  alternateContactlessPaymentData.getCiacDecline();
        this.cvrMaskAnd =  alternateContactlessPaymentData.getCvrMaskAnd();
    }

    @Override
	public byte[] getAid()
    {
        // The stored array itself is returned, so a caller that writes into it changes this
        // object's state.
        return aid;
    }

    @Override
	public byte[] getPaymentFci()
    {
        return paymentFci;
    }

    @Override
	public byte[] getGpoResponse()
    {
        return gpoResponse;
    }

    @Override
	public byte[] getCiacDecline()
    {
        return ciacDecline;
    }

    @Override
	public byte[] getCvrMaskAnd()
    {
        return cvrMaskAnd;
    }
}
