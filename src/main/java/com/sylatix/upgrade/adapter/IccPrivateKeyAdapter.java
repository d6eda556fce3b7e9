/*
 * Exposes 1.0 ICC private key CRT components through the 1.1 interface. The five byte arrays are
 * fetched once in the constructor, and each getter returns its array only while all five are
 * non-null; otherwise every getter returns null.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.upgrade.profile.IccPrivateKeyCrtComponents;

final class IccPrivateKeyAdapter implements com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.IccPrivateKeyCrtComponents {

	final byte[] crtU;
	final byte[] crtP;
	final byte[] crtQ;
	final byte[] crtDp;
	final byte[] crtDq;
	final IccPrivateKeyCrtComponents components;

	/**
	 * Each component's getBytes is called once here; the getters never read the 1.0 components
	 * again.
	 */
	IccPrivateKeyAdapter(IccPrivateKeyCrtComponents components) {
		this.components = components;
		crtU  = components.getU().getBytes();
		crtP  = components.getP().getBytes();
		crtQ  = components.getQ().getBytes();
		crtDp = components.getDp().getBytes();
		crtDq = components.getDq().getBytes();
	}

	@Override
	public final byte[] getP() {
		if (hasAllComponents()) return crtP;
		return null;
	}

	@Override
	public final byte[] getQ() {
		if (hasAllComponents()) return crtQ;
		return null;
	}

	@Override
	public final byte[] getDp() {
		if (hasAllComponents()) return crtDp;
		return null;
	}

	@Override
	public final byte[] getDq() {
		if (hasAllComponents()) return crtDq;
		return null;
	}

	@Override
	public final byte[] getU() {
		if (hasAllComponents()) return crtU;
		return null;
	}

	// Components are only exposed when the full CRT key is present
	private boolean hasAllComponents() {
		return !(  crtU  == null
		        || crtP  == null
		        || crtQ  == null
		        || crtDp == null
		        || crtDq == null
				);
	}
}
