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
	 * @param str exception string
	 */
	public McbpCardException(String str) {
		// The one-argument form gives the same code a null errorCode would: INTERNAL_ERROR.
		super(str, ErrorCode.INTERNAL_ERROR);
	}

	/**
	 * Constructor with messages.
	 *
	 * @param str       exception message
	 * @param errorCode errorCode returned
	 */
	public McbpCardException(final String str, final ErrorCode errorCode) {
		// This null check duplicates the parent's; the result is the same either way.
		super(str, errorCode != null ? errorCode : ErrorCode.INTERNAL_ERROR);
	}
}
