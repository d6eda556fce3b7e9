/*
 * Answers the payment engine's cardholder-verification queries by forwarding each one to a
 * CdCvmStatusProvider and logging the result between begin and end log entries. Only the
 * authentication check passes the card given at construction; the enabled, blocked and last-time
 * queries take no card. Nothing is cached, so every answer reflects the provider's state at the
 * moment of the call.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletCdCvmManager;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.interfaces.CdCvmStatusProvider;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class MPSdkMchipWalletCdCvmManager implements WalletCdCvmManager
{
	private final CdCvmStatusProvider mCdCvmStatusProvider;
	private final Card mCard;
	LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MPSdkMchipWalletCdCvmManager.class.getName());

	/**
	 * Neither argument is checked here, so a null provider only shows up as a NullPointerException
	 * on the first query.
	 */
	public MPSdkMchipWalletCdCvmManager(CdCvmStatusProvider cdCvmStatusCallback, Card card)
	{
		mCdCvmStatusProvider = cdCvmStatusCallback;
		mCard = card;
	}

	@Override
	public boolean isCdCvmEnabled()
	{
		mLogUtils.beginLog("isCdCvmEnabled");
		boolean cdCvmEnabled = mCdCvmStatusProvider.isCdCvmEnabled();
		mLogUtils.debugLog("cdCvmEnabled= " + cdCvmEnabled);
		mLogUtils.endLog("isCdCvmEnabled");
		return cdCvmEnabled;
	}

	@Override
	public boolean isAuthenticated()
	{
		mLogUtils.beginLog("isAuthenticated");
		// The provider decides verification for this card alone, so a manager built for one card
		// never reports another card's result.
		boolean cdCvmSuccessful = mCdCvmStatusProvider.isCdCvmSuccessful(mCard);
		mLogUtils.debugLog("Authenticated= " + cdCvmSuccessful);
		mLogUtils.endLog("isAuthenticated");
		return cdCvmSuccessful;
	}

	@Override
	public long getTimeOfLastAuthentication()
	{
		mLogUtils.beginLog("getTimeOfLastAuthentication");
		// Returned unchanged; its units and epoch are whatever the provider uses.
		long timeOfLastSuccessfulCdCvm = mCdCvmStatusProvider.getTimeOfLastSuccessfulCdCvm();
		mLogUtils.debugLog("timeOfLastSuccessfulCdCvm= " + timeOfLastSuccessfulCdCvm);
		mLogUtils.endLog("getTimeOfLastAuthentication");
		return timeOfLastSuccessfulCdCvm;
	}

	@Override
	public boolean isCdCvmBlocked()
	{
		mLogUtils.beginLog("isCdCvmBlocked");
		boolean cdCvmBlocked = mCdCvmStatusProvider.isCdCvmBlocked();
		mLogUtils.debugLog("CdCvmBlocked= " + cdCvmBlocked);
		mLogUtils.endLog("isCdCvmBlocked");
		return cdCvmBlocked;
	}
}
