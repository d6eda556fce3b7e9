package com.sylatix.mpsdk.exceptions;

import com.sylatix.mpsdk.componentinterface.database.exception.returncodes.ErrorCode;

/**
 * <p>Exception For Provisioning Suk Failed</p>
 */
public class ProvisioningSukFailedException extends McbpCheckedException {

    /**
     * Default constructor.
     *
     * @param message provisioning suk failed
     */
    public ProvisioningSukFailedException(final String message) {
        // Checked, unlike the card exceptions; the code is fixed to PROVISIONING_SUK_FAILED_ERROR.
        super(message, ErrorCode.PROVISIONING_SUK_FAILED_ERROR);
    }

}
