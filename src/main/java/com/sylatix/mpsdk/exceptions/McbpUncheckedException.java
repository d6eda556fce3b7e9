package com.sylatix.mpsdk.exceptions;

import com.sylatix.mpsdk.componentinterface.database.exception.returncodes.ErrorCode;

/**
 * Base unchecked class for exception returned as error code.
 *
 */
public class McbpUncheckedException extends RuntimeException {
	/**
	 * Never null, so callers of getErrorCode need no null check.
	 */
	private final ErrorCode errorCode;

	/**
	 * Default constructor.
	 *
	 */
	public McbpUncheckedException(final String message) {
		// Without a code, INTERNAL_ERROR is used.
		super(message);
		this.errorCode = ErrorCode.INTERNAL_ERROR;
	}

	/**
	 * Constructor with message and errorCode.
	 *
	 * @param message   exception message
	 * @param errorCode errorCode as return
	 */
	public McbpUncheckedException(final String message, final ErrorCode errorCode) {
		super(message);
		// Null maps to INTERNAL_ERROR, the same as the one-argument form.
		this.errorCode = (errorCode != null ? errorCode : ErrorCode.INTERNAL_ERROR);
	}

	/**
	 * Final; subclasses set the code only through the constructor.
	 */
	public final ErrorCode getErrorCode() {
		return this.errorCode;
	}

}
