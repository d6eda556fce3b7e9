/*
 * Tracks one remote management session: the crypto SessionData, a token, attempt and failure
 * counters and an optional lastUpdate time. isActive checks, in order, that session data exists,
 * that its expiry timestamp has not passed and, when lastUpdateChecked is set, that lastUpdate has
 * not passed either.
 */
package com.sylatix.mpsdk.remotemanagement.session2;

import com.sylatix.mpsdk.componentinterface.crypto.SessionData;
import com.sylatix.mpsdk.utils.TimeUtils;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class RemoteSession {
    private final LogUtils logger =
            LogUtils.getInstance(
                    "REMOTE MANAGEMENT | " + RemoteSession.class.getName());

    public SessionData sessionData;

    /**
     * When set, the session is also treated as expired once
     * {@link #lastUpdate} is no longer in the future.
     */
    public boolean lastUpdateChecked = false;
    public int attemptCount;
    public int failureCount;
    public String token;
    public String lastUpdate;

    @SuppressWarnings("WeakerAccess")
    public RemoteSession(final SessionData session,
                         final String token) {
        this.sessionData = session;
        this.lastUpdateChecked = false;
        this.token = token;
        this.attemptCount = 0;
        this.failureCount = 0;
    }

    public final boolean isActive() {

        // This check comes first so that getExpiryTimestamp is never called on a null reference.
        if (sessionData == null) {
            return false;
        }

        if (!TimeUtils.isBefore(sessionData.getExpiryTimestamp())) {
            return false;
        }

        // lastUpdate is read only when the flag is set; the constructor leaves it null.
        if (lastUpdateChecked
                && !TimeUtils.isBefore(lastUpdate)) {
            return false;
        }

        return true;
    }
}
