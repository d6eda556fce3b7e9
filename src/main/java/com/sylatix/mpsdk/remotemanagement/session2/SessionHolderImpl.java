/*
 * Keeps a single RemoteSession reference in memory: setSession replaces it, clearSession drops it,
 * and getSession returns null before any set or after a clear.
 */
package com.sylatix.mpsdk.remotemanagement.session2;

public final class SessionHolderImpl implements SessionHolder {
    private RemoteSession session;

    @Override
    public void setSession(final RemoteSession session) {
        this.session = session;
    }

    @Override
    public RemoteSession getSession() {
        return this.session;
    }

    @Override
    public void clearSession() {
        this.session = null;
    }

}
