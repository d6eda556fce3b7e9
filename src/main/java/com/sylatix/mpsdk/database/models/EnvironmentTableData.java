/*
 * Holds one row of the environment table as raw bytes, a remote management URL and a checksum; the
 * accessors store and return the arrays as given, without copying.
 */
package com.sylatix.mpsdk.database.models;

/**
 * Struct representing a row in the environment data table.
 */
public class EnvironmentTableData {

    private byte[] remoteManagementUrl;
    private byte[] checksum;

    public byte[] getRemoteManagementUrl() {
        return remoteManagementUrl;
    }

    public void setRemoteManagementUrl(byte[] remoteManagementUrl) {
        this.remoteManagementUrl = remoteManagementUrl;
    }

    public byte[] getChecksum() {
        return checksum;
    }

    public void setChecksum(byte[] checksum) {
        this.checksum = checksum;
    }
}
