/*
 * Chooses the McbpCryptoServices implementation by Android API level. It returns null, not an
 * exception, when the engine cannot be built.
 */
package com.sylatix.mpsdk.mcbp.androidcrypto;

import android.content.Context;
import android.os.Build;

import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class McbpCryptoEngineFactory {


    public McbpCryptoServices getCryptoEngine(Context context) {
        McbpCryptoServices cryptoEngine;

        LogUtils logUtils = LogUtils.getInstance(new StringBuilder("ANDROID_CRYPTO | ").append(McbpCryptoEngineFactory.class.getName()).toString());
        logUtils.beginLog("getCryptoEngine");

        try {
            // Build.VERSION_CODES.M is API 23, the level SymmetricCryptoEngine targets.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                logUtils.debugLog("returning AsymmetricCryptoEngine");
                cryptoEngine = new AsymmetricCryptoEngine(context);
            } else {
                logUtils.debugLog("returning SymmetricCryptoEngine");
                cryptoEngine = new SymmetricCryptoEngine(context);
            }
        } catch (GeneralSecurityException | IOException ex) {
            // The failure is only logged, so callers must check the result for null.
            cryptoEngine = null;
            logUtils.errorLog(ex, "Unable to create CryptoEngine");
        } finally {
            logUtils.endLog("getCryptoEngine");

        }

        return cryptoEngine;

    }
}
