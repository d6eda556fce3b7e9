package com.sylatix.mpsdk.remotemanagement.session;

/**
 * Provider of the session context in remote management.
 */

public interface SessionContextProvider {

    /**
     * Updates the session context.
     *
     */
    void updateSessionContext(SessionContext sessionContext);

    /**
     * Gets the server session.
     *
     * @return SessionContext
     */
    SessionContext getSessionContext();

    /**
     * Marks the existing session context as unusable.
     */
    void invalidateSession();
}
