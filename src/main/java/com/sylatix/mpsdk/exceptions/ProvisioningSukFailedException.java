package com.sylatix.mpsdk.exceptions;

import com.sylatix.mpsdk.componentinterface.database.exception.returncodes.ErrorCode;

/**
 * <p>Exception For Provisioning Suk Failed</p>
 */
public class ProvisioningSukFailedException extends McbpCheckedException {

    /**
     * Default constructor.
     *
     * @param str provisioning suk failed
     */
    public ProvisioningSukFailedException(final String str) {
        // Checked, unlike the card exceptions; the code is fixed to PROVISIONING_SUK_FAILED_ERROR.
        super(str, ErrorCode.PROVISIONING_SUK_FAILED_ERROR);
    }

}
