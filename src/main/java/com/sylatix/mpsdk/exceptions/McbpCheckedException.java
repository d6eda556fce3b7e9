package com.sylatix.mpsdk.exceptions;

import com.sylatix.mpsdk.componentinterface.database.exception.returncodes.ErrorCode;

/**
 * Base class for exception returned as error code.
 *
 */
public class McbpCheckedException extends Exception {

	/**
	 * Never null: every constructor substitutes INTERNAL_ERROR for a missing code.
	 */
	private final ErrorCode errorCode;

	/**
	 * Default constructor without errorCode.
	 *
	 * @param str exception string
	 */
	public McbpCheckedException(String str) {
		super(str);
		this.errorCode = ErrorCode.INTERNAL_ERROR;
	}

	/**
	 * A null errorCode is stored as INTERNAL_ERROR.
	 */
	public McbpCheckedException(final String str, final ErrorCode errorCode) {
		super(str);
		this.errorCode = (errorCode != null ? errorCode : ErrorCode.INTERNAL_ERROR);
	}

	/**
	 * Final, so subclasses cannot change the reported code.
	 */
	public final ErrorCode getErrorCode() {
		return this.errorCode;
	}
}
