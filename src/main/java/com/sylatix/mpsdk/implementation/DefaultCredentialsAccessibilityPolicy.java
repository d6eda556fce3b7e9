/*
 * Allows credentials to be accessed without CdCvm for every scope. The answer is true whatever
 * CredentialsScope is passed, including null, since the argument is never read.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mpsdk.interfaces.CredentialsAccessibilityPolicy;
import com.sylatix.mpsdk.utils.log.LogUtils;

class DefaultCredentialsAccessibilityPolicy implements CredentialsAccessibilityPolicy {

    @Override
    public boolean areCredentialsAccessibleWithoutCdCvm(CredentialsScope scope) {

        // The logger is looked up on each call instead of being held in a field.
        final LogUtils logUtils = LogUtils.getInstance("SDK | " + DefaultCredentialsAccessibilityPolicy.class.getName());

        logUtils.beginLog("areCredentialsAccessibleWithoutCdCvm");
        logUtils.debugLog("areCredentialsAccessibleWithoutCdCvm= " + true);
        logUtils.endLog("areCredentialsAccessibleWithoutCdCvm");

        return true;
    }
}
