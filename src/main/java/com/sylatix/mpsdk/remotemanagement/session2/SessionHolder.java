package com.sylatix.mpsdk.remotemanagement.session2;

/**
 * Holds the current remote session.
 */
public interface SessionHolder {
    /**
     * One session is held at a time, so setting a new one replaces the current one.
     */
    void setSession(RemoteSession session);
    RemoteSession getSession();
    void clearSession();
}
