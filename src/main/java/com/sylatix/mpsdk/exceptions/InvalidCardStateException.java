package com.sylatix.mpsdk.exceptions;

import com.sylatix.mpsdk.componentinterface.database.exception.returncodes.ErrorCode;

/**
 * invalid card state exception
 */
public class InvalidCardStateException extends McbpCheckedException {
	/**
	 * Constructor for Invalid State with message.
	 *
	 * @param message the exception message to set
	 */
	public InvalidCardStateException(String message) {
		// Checked; the one-argument form gets INTERNAL_ERROR from McbpCheckedException.
		super(message);
	}

	/**
	 * Constructor for Invalid card state exception with errorCode.
	 *
	 * @param message   exception message
	 * @param errorCode errorCode returned
	 */
	public InvalidCardStateException(String message, ErrorCode errorCode) {
		// A null errorCode is replaced by INTERNAL_ERROR in the parent.
		super(message, errorCode);
	}
}
