package com.sylatix.mpsdk.exceptions;

import com.sylatix.mpsdk.componentinterface.database.exception.returncodes.ErrorCode;

/**
 * Base unchecked class for exception related to a card.
 *
 */
public class McbpCardException extends McbpUncheckedException {

	/**
	 * Default constructor with message
	 *
	 * @param message exception string
	 */
	public McbpCardException(String message) {
		// The one-argument form gives the same code a null errorCode would: INTERNAL_ERROR.
		super(message, ErrorCode.INTERNAL_ERROR);
	}

	/**
	 * Constructor with messages.
	 *
	 * @param message   exception message
	 * @param errorCode errorCode returned
	 */
	public McbpCardException(final String message, final ErrorCode errorCode) {
		// This null check duplicates the parent's; the result is the same either way.
		super(message, errorCode != null ? errorCode : ErrorCode.INTERNAL_ERROR);
	}
}
