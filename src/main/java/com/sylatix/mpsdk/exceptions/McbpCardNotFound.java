package com.sylatix.mpsdk.exceptions;

import com.sylatix.mpsdk.componentinterface.database.exception.returncodes.ErrorCode;

/**
 * Thrown when there are no card found to perform the action.
 *
 */
public class McbpCardNotFound extends McbpCardException {
	/**
	 * Default constructor.
	 *
	 */
	public McbpCardNotFound(final String message) {
		// A missing card is reported with the INVALID_DIGITIZED_CARD_ID code.
		super(message, ErrorCode.INVALID_DIGITIZED_CARD_ID);
	}
}
