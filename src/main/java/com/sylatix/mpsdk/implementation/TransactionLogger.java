/*
 * Adapts the MChipLogger interface onto LogUtils: each d, e, i, v and w call passes its message
 * and arguments unchanged to the debug, error, info, verbose or warning log method.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class TransactionLogger
				implements MChipLogger {
	/**
	 * Static, so every TransactionLogger instance writes through one LogUtils obtained once, when
	 * the class loads, for the "MChip" name.
	 */
	private static LogUtils mTransactionLogger = LogUtils.getInstance("MChip");

	@Override
	public void d( final String message , final Object... objects ) {
		mTransactionLogger.debugLog(message, objects);
	}

	/**
	 * This overload also hands the throwable on to errorLog.
	 */
	@Override
	public void e( final Throwable throwable , final String message ,
	                                      final Object... objects ) {
		mTransactionLogger.errorLog(throwable, message, objects);
	}

	@Override
	public void e( final String message , final Object... objects ) {
		mTransactionLogger.errorLog(message, objects);
	}

	@Override
	public void i( final String message , final Object... objects ) {
		mTransactionLogger.infoLog(message, objects);
	}

	@Override
	public void v( final String message , final Object... objects ) {
		mTransactionLogger.verboseLog(message, objects);
	}

	@Override
	public void w( final String message , final Object... objects ) {
		mTransactionLogger.warningLog(message, objects);
	}
}
