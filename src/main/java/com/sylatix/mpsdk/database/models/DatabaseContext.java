/*
 * Bundles the collaborators the database layer works with (the Android context, the database
 * crypto, the database helper and the security incident service) so they can be passed around as
 * one object. Each one is set once in the constructor and is only read after that.
 */
package com.sylatix.mpsdk.database.models;

import android.content.Context;

import com.sylatix.mpsdk.componentinterface.SecurityIncidentService;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.database.helper.DatabaseHelper;

public class DatabaseContext {

    // application context
    private Context mContext;
    private DatabaseCrypto mDatabaseCrypto;
    private DatabaseHelper mDatabaseHelper;
    private SecurityIncidentService mSecurityIncidentService;


    /**
     * Nothing is checked here, so a null argument comes back unchanged from the matching getter.
     */
    public DatabaseContext(Context context,
                           DatabaseCrypto databaseCrypto,
                           DatabaseHelper databaseHelper,
                           SecurityIncidentService securityIncidentService) {
        mContext = context;
        mDatabaseCrypto = databaseCrypto;
        mDatabaseHelper = databaseHelper;
        mSecurityIncidentService = securityIncidentService;
    }

    public Context getContext() {
        return mContext;
    }

    public DatabaseCrypto getDatabaseCrypto() {
        return mDatabaseCrypto;
    }

    public DatabaseHelper getDatabaseHelper() {
        return mDatabaseHelper;
    }

    public SecurityIncidentService getSecurityIncidentService() {
        return mSecurityIncidentService;
    }

}
