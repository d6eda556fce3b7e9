/*
 * Adapts a QRC transaction context into the byte-array and number fields the engine's QrcInputData
 * interface reads. Each getter returns null when its source value is absent. Otherwise it turns
 * the value into hexadecimal text (Long.toHexString for the amount, base-16 Integer.toString for
 * currency and country, MChipDate.toHexString for the date) and hands that text to ByteArray.of.
 * The date is reduced to year, month and day once in the constructor. The other fields are read
 * from the context on every call, so later changes to the context show through. Epoch seconds are
 * passed on unconverted.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.utils.MChipDate;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.QrcInputData;
import com.sylatix.mpsdk.componentinterface.QrcTransactionContext;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.util.Calendar;

public class MPSdkQrcInputData implements QrcInputData
{

	private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MPSdkQrcInputData.class.getName());
	private QrcTransactionContext mQrcTransactionContext;
	/**
	 * Fixed at construction and null when the context had no date, which makes getTransactionDate
	 * return null.
	 */
	private final MChipDate mTransactionDate;

	public MPSdkQrcInputData(QrcTransactionContext qrcTransactionContext)
	{
		mQrcTransactionContext = qrcTransactionContext;

		if (mQrcTransactionContext.getOptionalTransactionDate() != null)
		{
			// The Calendar uses the default time zone, so the day kept for an instant near
			// midnight depends on the device's zone.
			Calendar cal = Calendar.getInstance();
			cal.clear();
			cal.setTime(mQrcTransactionContext.getOptionalTransactionDate());
			// Only year, month (1-based) and day are kept
			mTransactionDate = new MChipDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
		} else
		{
			mTransactionDate = null;
		}
	}

	@Override
	public byte[] getAmount()
	{
		mLogUtils.beginLog("getAmount");
		byte[] amount = null;
		if (mQrcTransactionContext.getOptionalAmount() != null)
		{
			// The amount's digits are written in hex, not decimal: an amount of 1234 becomes the
			// text "4d2" before ByteArray.of sees it.
			amount = ByteArray.of(Long.toHexString(mQrcTransactionContext.getOptionalAmount())).getBytes();
			mLogUtils.debugLog("Amount= " + Utils.fromByteArrayToHexString(amount));
			mLogUtils.endLog("getAmount");
		} else
		{
			mLogUtils.debugLog("Amount= null");
			mLogUtils.endLog("getAmount");
		}
		return amount;
	}

	@Override
	public byte[] getCurrencyCode()
	{
		mLogUtils.beginLog("getCurrencyCode");
		byte[] currencyCode = null;
		if (mQrcTransactionContext.getOptionalCurrencyCode() != null)
		{
			// Same hex conversion as the amount: a currency code of 840 becomes "348".
			currencyCode = ByteArray.of(Integer.toString(mQrcTransactionContext.getOptionalCurrencyCode(), 16)).getBytes();
			mLogUtils.debugLog("CurrencyCode= " + Utils.fromByteArrayToHexString(currencyCode));
			mLogUtils.endLog("getCurrencyCode");
		} else
		{
			mLogUtils.debugLog("CurrencyCode= null");
			mLogUtils.endLog("getCurrencyCode");
		}
		return currencyCode;
	}

	@Override
	public byte[] getCountryCode()
	{
		mLogUtils.beginLog("getCountryCode");
		byte[] countryCode = null;
		if (mQrcTransactionContext.getOptionalCountryCode() != null)
		{
			// A country code of 250 becomes "fa" here.
			countryCode = ByteArray.of(Integer.toString(mQrcTransactionContext.getOptionalCountryCode(), 16)).getBytes();
			mLogUtils.debugLog("countryCode= " + Utils.fromByteArrayToHexString(countryCode));
			mLogUtils.endLog("getCountryCode");
		} else
		{
			mLogUtils.debugLog("countryCode= null");
			mLogUtils.endLog("getCountryCode");
		}
		return countryCode;
	}

	@Override
	public byte[] getTransactionDate()
	{
		mLogUtils.beginLog("getTransactionDate");
		byte[] transactionDate = null;
		if (mTransactionDate != null)
		{
			// The date text comes from MChipDate, built from the year, month and day kept in the
			// constructor.
			ByteArray transactionDateTag = ByteArray.of(mTransactionDate.toHexString());
			transactionDate = transactionDateTag.getBytes();
			mLogUtils.debugLog("transactionDate= " + Utils.fromByteArrayToHexString(transactionDate));
			mLogUtils.endLog("getTransactionDate");
		} else
		{
			mLogUtils.debugLog("transactionDate= null");
			mLogUtils.endLog("getTransactionDate");
		}
		return transactionDate;
	}

	@Override
	public Long getEpochTimeInSeconds()
	{
		mLogUtils.beginLog("getEpochTime");
		Long epochTime = null;

		// The context is read twice, so a value that turns null between the check and the read is
		// returned as null.
		if (mQrcTransactionContext.getOptionalEpochTimeInSeconds() != null)
		{
			epochTime = mQrcTransactionContext.getOptionalEpochTimeInSeconds();

			mLogUtils.debugLog("Using Wallet EpochTime= %s", epochTime);
			mLogUtils.endLog("getEpochTime");
		} else
		{
			mLogUtils.debugLog("EpochTime= null");
			mLogUtils.endLog("getEpochTime");
		}
		return epochTime;
	}
}
