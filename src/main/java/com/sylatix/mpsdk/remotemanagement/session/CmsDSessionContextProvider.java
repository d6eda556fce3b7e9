/*
 * Holds one current SessionContext in memory: updateSessionContext replaces it only when none is
 * stored, the stored one has no session data, it is no longer valid, or the incoming session code
 * differs. getSessionContext returns it, and invalidateSession clears it to null.
 */
package com.sylatix.mpsdk.remotemanagement.session;

import com.sylatix.mpsdk.utils.log.LogUtils;

import java.util.Arrays;

/**
 * Provider of session context and related operations.
 */
public class CmsDSessionContextProvider implements SessionContextProvider {

    /**
     * Instance of {@link LogUtils}.
     */
    private final LogUtils mLogUtils = LogUtils.getInstance("REMOTE MANAGEMENT | "
            + CmsDSessionContextProvider.class.getName());


    private SessionContext mSessionContext;

    @Override
    public void updateSessionContext(SessionContext sessionContext) {
        mLogUtils.beginLog("updateSessionContext");

        // If the stored session is still valid and has the same code, the update is ignored, so it
        // keeps its used flag and counters. When the first three checks pass, the incoming context
        // must have non-null session data.
        if (mSessionContext == null || mSessionContext.getSessionData() == null
                || !mSessionContext.isValidSession()
                || !Arrays.equals(mSessionContext.getSessionData().getSessionCode(), sessionContext.getSessionData().getSessionCode())) {
            mSessionContext = sessionContext;
            mLogUtils.debugLog("current session context is updated");
        }

        mLogUtils.endLog("updateSessionContext");
    }

    @Override
    public SessionContext getSessionContext() {
        return mSessionContext;
    }

    @Override
    public void invalidateSession() {
        mSessionContext = null;
        mLogUtils.debugLog("current session context context is invalidated");
    }

}
