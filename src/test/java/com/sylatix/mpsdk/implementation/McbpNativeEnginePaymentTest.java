/*
 * Runs the same contactless EMV payment as McbpPaymentTest on a wallet built over the native
 * crypto engine, reusing that test's card setup, terminal data and cryptogram recomputation, so
 * both engines must yield the cryptogram computed from the issued session keys.
 */
package com.sylatix.mpsdk.implementation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sylatix.example.ExampleWallet;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.mcbp.nativecrypto.McbpNativeCryptoEngineFactory;
import com.sylatix.stubs.terminal.PosTerminal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK started on the crypto engine of the native library (004): it registers, has a card
 * provisioned and replenished through the remote management stand-in, and pays contactless.
 */
@RunWith(RobolectricTestRunner.class)
public class McbpNativeEnginePaymentTest {

    private ExampleWallet mWallet;

    @After
    public void tearDown() {
        // Stops the wallet that the test started.
        mWallet.stop();
    }

    @Test
    public void sdkOnTheNativeEngineRegistersProvisionsAndPays() throws Exception {
        mWallet = new ExampleWallet(new McbpNativeCryptoEngineFactory().getCryptoEngine(RuntimeEnvironment.getApplication()));
        // Starts, registers, provisions, activates and replenishes the card before any terminal
        // command is sent.
        Card card = McbpPaymentTest.startWithReplenishedCard(mWallet);

        byte[] response = PosTerminal.data(new PosTerminal(mWallet.mcbp.getApduProcessor())
                .pay(PosTerminal.Mode.EMV, McbpPaymentTest.transaction()));

        // Cryptogram information 80 together with a cryptogram equal to the one recomputed from
        // the session keys issued for the reported ATC, with the IAD read from the same response.
        assertEquals("80", PosTerminal.hex(PosTerminal.find(response, "9F27")));
        assertArrayEquals(McbpPaymentTest.cryptogram(mWallet, card, "contactless",
                PosTerminal.find(response, "9F36"), PosTerminal.find(response, "9F10")),
                PosTerminal.find(response, "9F26"));
    }
}
