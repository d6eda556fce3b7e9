package com.sylatix.mpsdk.exceptions;

import com.sylatix.mpsdk.componentinterface.database.exception.returncodes.ErrorCode;

/**
 * Thrown when there is an unexpected internal error.
 *
 */
public class InternalError extends McbpUncheckedException {

	/**
	 * Constructor with messages.
	 *
	 * @param message
	 *            exception message
	 * @param errorCode
	 *            errorCode returned
	 */
	public InternalError(final String message, final ErrorCode errorCode) {
		// A null errorCode falls back to INTERNAL_ERROR; inside this package the name shadows
		// java.lang.InternalError.
		super(message, errorCode != null ? errorCode : ErrorCode.INTERNAL_ERROR);
	}

	/**
	 * Default constructor.
	 *
	 */
	public InternalError(final String message) {
		// Same result as passing a null code.
		super(message, ErrorCode.INTERNAL_ERROR);
	}
}
