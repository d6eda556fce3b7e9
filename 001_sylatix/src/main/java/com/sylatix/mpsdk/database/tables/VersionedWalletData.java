package com.sylatix.mpsdk.database.tables;

import com.sylatix.mpsdk.componentinterface.database.WalletData;

/**
 * Holds a version string and data bytes for one card's wallet data.
 */
public final class VersionedWalletData
    implements WalletData
{
    /**
     * The version field
     */
    final String version;
    /**
     * The data field
     */
    final byte[] data;
    /**
     * WalletDataTable object
     */
    final WalletDataTable table;

    /**
     * Constructor.
     *
     * @param walletDataTable database table
     * @param version         The version of the data
     * @param data            the data
     */
    public VersionedWalletData(
        final WalletDataTable walletDataTable,
        final String version,
        final byte[] data )
    {
        this.table = walletDataTable;
        this.version = version;
        // Keeps the caller's array itself; getData hands back that same array.
        this.data = data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVersion()
    {
        return this.version;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getData()
    {
        return this.data;
    }

}
