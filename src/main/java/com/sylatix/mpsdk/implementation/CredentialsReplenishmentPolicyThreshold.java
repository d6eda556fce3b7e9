package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.CredentialsReplenishmentPolicy;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 *
 * <p>Standard implementation, to ensure when the available credentials are lower than the provided default
 * number then the policy will trigger a new credential request</p>
 *
 */
public class CredentialsReplenishmentPolicyThreshold implements CredentialsReplenishmentPolicy {

    /**
     * The threshold is exclusive. With 3 available credentials no request is made; with 2 or fewer
     * one is.
     */
    private int minimumCredentials = 3;
    private LogUtils logger = LogUtils.getInstance("SDK | " +
            CredentialsReplenishmentPolicyThreshold.class.getName());

    /**
     * @param card The card asking for replenishment
     * @return boolean indicating whether new credentials should be requested
     */
    @Override
    public boolean shouldRequestNewCredentials(Card card) {
        // card must not be null.
        return card.getNumberOfAvailableCredentials() < minimumCredentials;
    }
}
