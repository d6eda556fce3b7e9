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
	 * @param message exception string
	 */
	public McbpCheckedException(String message) {
		super(message);
		this.errorCode = ErrorCode.INTERNAL_ERROR;
	}

	/**
	 * A null errorCode is stored as INTERNAL_ERROR.
	 */
	public McbpCheckedException(final String message, final ErrorCode errorCode) {
		super(message);
		this.errorCode = (errorCode != null ? errorCode : ErrorCode.INTERNAL_ERROR);
	}

	/**
	 * Final, so subclasses cannot change the reported code.
	 */
	public final ErrorCode getErrorCode() {
		return this.errorCode;
	}
}
