package com.sylatix.mpsdk.implementation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sylatix.mpsdk.componentinterface.SingleUseKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The form in which the database keeps a transaction credential reads back as it was written.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredCredentialTest {

    @Test
    public void credentialReadsBackWithItsKeysAndWithoutTheAbsentOnes() {
        SingleUseKey key = new SingleUseKeyImpl("0001", new byte[]{1, 2}, new byte[]{3}, null,
                new byte[]{4, 5}, null, null, new byte[]{6}, new byte[]{7, 8}, 42, new byte[]{9});

        SingleUseKey read = SingleUseKeyImpl.fromValue(SingleUseKeyImpl.serialize(key));

        assertEquals("0001", read.getId());
        assertEquals(42, read.getAtc());
        assertArrayEquals(new byte[]{1, 2}, read.getInfo());
        assertArrayEquals(new byte[]{3}, read.getSukContactlessUmd());
        assertArrayEquals(new byte[]{4, 5}, read.getSessionKeyContactlessMd());
        assertArrayEquals(new byte[]{6}, read.getSessionKeyRemotePaymentUmd());
        assertArrayEquals(new byte[]{7, 8}, read.getIdn());
        assertArrayEquals(new byte[]{9}, read.getHash());
        assertNull(read.getSukRemotePaymentUmd());
        assertNull(read.getSessionKeyRemotePaymentMd());
        assertNull(read.getSessionKeyContactlessUmd());
    }
}
