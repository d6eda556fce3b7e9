package com.sylatix.mpsdk.mcbp.nativecrypto;

import android.content.Context;

import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;

/**
 * It provides the getCryptoEngine() method which is used to instantiate a NativeCryptoEngine object.
 * Returns null if the engine cannot be created.
 */
public class McbpNativeCryptoEngineFactory {

    public McbpCryptoServices getCryptoEngine(Context context) {
        LogUtils logger = LogUtils.getInstance("NATIVE CRYPTO |" + McbpNativeCryptoEngineFactory.class.getName());
        NativeCryptoEngine cryptoEngine = null;
        try {
            // Logged before construction, so it appears even when creation fails.
            logger.debugLog("returning NativeCryptoEngine", new Object[0]);
            // Only GeneralSecurityException is caught here; any other exception from the
            // constructor reaches the caller.
            cryptoEngine = new NativeCryptoEngine(context);
        } catch (GeneralSecurityException gse) {
            logger.errorLog(gse, "Unable to create Native CryptoEngine", new Object[0]);
        }

        // Null when construction failed, so callers must check before use.
        return cryptoEngine;
    }
}
