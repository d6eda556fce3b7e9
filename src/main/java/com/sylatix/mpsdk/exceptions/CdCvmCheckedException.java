package com.sylatix.mpsdk.exceptions;

/**
 * <p>checked exception related to CD CVM</p>
 */
public class CdCvmCheckedException extends Exception {
    /**
     * Constructor for cd cvm exception.
     *
     * @param exceptionString exception string
     */
    public CdCvmCheckedException(final String exceptionString) {
        // Checked and outside the Mcbp exception classes, so it carries no ErrorCode.
        super(exceptionString);
    }

}
