package com.sylatix.mpsdk.interfaces;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;

/**
 * Implementations decide, for each credentials scope, whether those credentials may be used
 * without CD-CVM.
 */
public interface CredentialsAccessibilityPolicy {
    /**
     * Checks whether credentials of the given scope may be used without CD-CVM
     *
     * @param scope - credentials scope
     * @return {@code true} if the credentials are accessible without CD-CVM, {@code false} otherwise
     */
    public boolean areCredentialsAccessibleWithoutCdCvm(CredentialsScope scope);
}
