package com.sylatix.mpsdk.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sylatix.example.ExampleWallet;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.mcbp.androidcrypto.McbpCryptoEngineFactory;
import com.sylatix.stubs.keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK started as the wallet starts it, through the initializer, on the keystore crypto engine
 * and the remote management stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class McbpStartTest {

    private ExampleWallet mWallet;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        mWallet = new ExampleWallet(new McbpCryptoEngineFactory().getCryptoEngine(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        mWallet.stop();
    }

    @Test
    public void startedSdkRegistersAndItsCardManagerHoldsTheProvisionedCard() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> mWallet.initializer().withHttpManager(null).initialize());

        mWallet.start();
        assertFalse(mWallet.mcbp.isMobileKeySetAvailable());
        mWallet.register();
        assertTrue(mWallet.mcbp.isMobileKeySetAvailable());
        String cardId = mWallet.provisionCard();

        CardManager cardManager = mWallet.mcbp.getCardManager();
        assertEquals(1, cardManager.getAllCards().size());
        Card card = cardManager.getCardById(cardId);
        assertEquals(cardId, card.getCardId());
        assertTrue(card.isContactlessSupported());
    }
}
