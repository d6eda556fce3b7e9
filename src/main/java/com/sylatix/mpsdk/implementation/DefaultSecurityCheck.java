package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 *
 * Standard implementation that always reports the execution environment as not compromised.
 *
 */
/* package */ class DefaultSecurityCheck implements SecurityCheck {

    /**
     * Default method to assume that the execution environment is not compromised
     * @return false
     */
    @Override
    public final boolean isCompromised() {
        LogUtils.getInstance("SDK | " +
                DefaultSecurityCheck.class.getName());

        // Always false. The method is final, so subclasses cannot change the result.
        return false;
    }
}
