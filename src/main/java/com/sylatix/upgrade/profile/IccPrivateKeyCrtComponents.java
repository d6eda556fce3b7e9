package com.sylatix.upgrade.profile;

import com.sylatix.mpsdk.utils.bytes.ByteArray;

/**
 * The ICC private key of a 1.0.x card profile in CRT form.
 */
public class IccPrivateKeyCrtComponents {

    public ByteArray p;
    public ByteArray q;
    public ByteArray dp;
    public ByteArray dq;
    public ByteArray u;

    public ByteArray getP() {
        return p;
    }

    public ByteArray getQ() {
        return q;
    }

    public ByteArray getDp() {
        return dp;
    }

    public ByteArray getDq() {
        return dq;
    }

    public ByteArray getU() {
        return u;
    }
}
