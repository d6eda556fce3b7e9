/*
 * Holds the identifiers and fingerprint a database starts with; only the RNS id and the remote
 * management URL can be set afterwards.
 */
package com.sylatix.mpsdk.componentinterface.database;

/**
 * The values a database is initialized with.
 */
public interface DatabaseInitParams {

    byte[] getCmsMpaId();

    byte[] getMpaFingerPrint();

    byte[] getRnsMpaId();

    void setRnsMpaId(byte[] rnsMpaId);

    String getUrlRemoteManagement();

    void setUrlRemoteManagement(String urlRemoteManagement);

    boolean isValid();
}
