package com.sylatix.mpsdk.exceptions;

/**
 * <p>Thrown when CD CVM validation has not been performed</p>
 */
public class CdCvmValidationNotPerformed extends CdCvmCheckedException {

    /**
     * Constructor for cd cvm validate exception.
     *
     * @param exceptionString exception string
     */
    public CdCvmValidationNotPerformed(final String exceptionString) {
        // Checked through CdCvmCheckedException; callers must catch or declare it, and it has no
        // ErrorCode.
        super(exceptionString);
    }

}
