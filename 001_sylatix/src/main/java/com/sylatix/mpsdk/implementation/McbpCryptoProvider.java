/*
 * Computes payment cryptograms, CVC3 values and signed dynamic data for the engine, using
 * credentials chosen per transaction context. The engine calls setContext first to load real or
 * dummy credentials and clear cached cryptograms, then computeApplicationCryptogram or
 * computeCvc3, which both fill one shared cryptogram cache on first use. Every cryptographic
 * primitive is handed to TransactionCrypto, with keys passed in as LocalDekEncryptedData wrappers.
 * Signed dynamic data uses the ICC key from localDekData rather than the per-context credentials.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.exceptionmanagement.MchipCrtComponentMissingException;
import com.sylatix.mchipengine.exceptionmanagement.MchipEngineNoValidCredentialsException;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.McbpCrypto2D;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeyType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeysContext;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.CryptoContext;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.interfaces.TransactionCredentialManager;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.bytes.ByteArrayUtils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

public class McbpCryptoProvider implements McbpCrypto2D {

    private static LogUtils logger;


    /**
     * Performs all hashing, key setup and cryptogram building; this class only assembles inputs
     * and picks outputs.
     */
    private TransactionCrypto transactionCrypto;

    private TransactionCredentialManager credentialManager;

    private LocalDekEncryptedData localDekData;

    /**
     * Set only by setContext; the compute methods read it without a null check, so setContext must
     * run before them.
     */
    private TransactionCredentials credentials;

    /**
     * Holds both the MD and UMD cryptograms built for the current context; null means not yet
     * built or reset by setContext.
     */
    private TransactionCrypto.TransactionCryptograms cryptograms;

    public McbpCryptoProvider(TransactionCrypto transactionCrypto, TransactionCredentialManager credentialManager, LocalDekEncryptedData localDekData) {
        logger = LogUtils.getInstance("SDK | " + McbpCryptoProvider.class.getName());
        this.transactionCrypto = transactionCrypto;
        this.credentialManager = credentialManager;
        this.localDekData = localDekData;
    }

    public CryptoContext setContext(final KeysContext keysContext, CredentialsScope credentialsScope) throws MchipEngineNoValidCredentialsException {
        // Both fields are cleared before the lookup, so a failed lookup or a thrown exception
        // leaves no cryptograms or credentials from the previous context.
        this.cryptograms = null;
        this.credentials = null;
        if (keysContext == KeysContext.VALID_CONTEXT) {
            this.credentials = this.credentialManager.getCredentials(credentialsScope);
        } else {
            // Any context other than VALID_CONTEXT gets dummy credentials, so the engine can still
            // produce output of the right shape.
            this.credentials = this.credentialManager.getDummyCredentials();
        }
        if (this.credentials == null) {
            throw new MchipEngineNoValidCredentialsException();
        }

        // The getters read the enclosing credentials field each time they are called, so a later
        // setContext changes what an earlier returned context reports.
        CryptoContext cryptoContext = new CryptoContext() {

            @Override
            public final byte[] getAtc() {
                return credentials.atc;
            }

            @Override
            public final byte[] getProtectedIdn() {
                return credentials.protectedIdn;
            }
        };

        return cryptoContext;
    }

    public byte[] computeApplicationCryptogram(byte[] unpredictableNumber, KeyType keyType) {
        // Cryptograms are computed once per context and reused until the next setContext call
        if (this.cryptograms == null) {
            byte[] encryptedMasterDerivationKey = this.credentials.getEncryptedMdKey();
            byte[] encryptedUmdId = this.credentials.getEncryptedUmdKey();
            try {
                this.cryptograms = this.transactionCrypto.buildGenerateAcCryptograms(
                        unpredictableNumber,
                        new LocalDekEncryptedData(encryptedMasterDerivationKey),
                        new LocalDekEncryptedData(encryptedUmdId));
            } catch (GeneralSecurityException e) {
                // The cache stays null on failure, so the next call tries the build again.
                return null;
            }
        }

        byte[] cryptogram;
        if (keyType == KeyType.MD) {
            cryptogram = this.cryptograms.getMdCryptogram();
        } else if (keyType == KeyType.UMD) {
            cryptogram = this.cryptograms.getUmdCryptogram();
        } else {
            // Any key type other than MD or UMD, including null, yields 8 random bytes instead of
            // a real cryptogram.
            cryptogram = ByteArrayUtils.getRandomByteArray(8);
        }

        return cryptogram;
    }

    public byte[] computeSignedDynamicData(byte[] idn, byte cryptogramInformationData, byte[] applicationCryptogram, byte[] pdolRelatedData, byte[] generateAcResponse, byte[] additionalIccDynamicData, byte[] unpredictableNumber) throws MchipCrtComponentMissingException {
        int iccKeySize;
        try {
            // The ICC key is set up before anything else; its size sets the padding length below.
            iccKeySize = this.transactionCrypto.initIccKey(this.localDekData);
        } catch (GeneralSecurityException e) {
            return null;
        } catch (RuntimeException e) {
            // A runtime failure during key setup is reported as a missing CRT component, while a
            // security failure returns null.
            throw new MchipCrtComponentMissingException();
        }

        // The hash covers the PDOL related data (if any) followed by the GENERATE AC response
        byte[] hashInput;
        // A null or empty PDOL leaves only the response; with a 5-byte PDOL and a 30-byte response
        // the hash input is 35 bytes, PDOL first.
        if (pdolRelatedData != null && pdolRelatedData.length > 0) {
            hashInput = new byte[pdolRelatedData.length + generateAcResponse.length];
            System.arraycopy(pdolRelatedData, 0, hashInput, 0, pdolRelatedData.length);
            System.arraycopy(generateAcResponse, 0, hashInput, pdolRelatedData.length, generateAcResponse.length);
        } else {
            hashInput = new byte[generateAcResponse.length];
            System.arraycopy(generateAcResponse, 0, hashInput, 0, generateAcResponse.length);
        }
        byte[] requestHash = sha1(hashInput);
        ByteArray hash = ByteArray.of(requestHash);
        ByteArrayUtils.clearByteArray(hashInput);
        ByteArrayUtils.clearByteArray(requestHash);

        ByteArray cid = ByteArray.of(cryptogramInformationData);
        ByteArray umdId = ByteArray.of(applicationCryptogram);
        ByteArray unpred = ByteArray.of(unpredictableNumber);
        // The padding length is iccKeySize minus 63; a 128-byte key gives 65 bytes of 0xBB, and a
        // key size below 63 gives a negative length.
        ByteArray padding = ByteArray.get(iccKeySize - 36 - 24 - 3);
        padding.fill((byte) 0xBB);

        // The chunk order here is the byte order of the signed data: CID, cryptogram, hash,
        // padding, then the unpredictable number.
        List<ByteArray> chunks = new ArrayList<>();
        chunks.add(cid);
        chunks.add(umdId);
        chunks.add(hash);
        chunks.add(padding);
        chunks.add(unpred);
        ByteArray dynamicApplicationData = concatenate(chunks);

        ByteArray signedData = buildSignedDynamicData(dynamicApplicationData, ByteArray.of(idn));

        if (signedData == null) {
            return null;
        }

        return signedData.getBytes();
    }

    public byte[] computeCvc3(byte[] transactionData, KeyType keyType) {
        // Cryptograms are computed once per context and reused until the next setContext call
        if (this.cryptograms == null) {
            byte[] encryptedMasterDerivationKey = this.credentials.getEncryptedMdKey();
            byte[] encryptedUmdId = this.credentials.getEncryptedUmdKey();
            try {
                this.cryptograms = this.transactionCrypto.buildComputeCcCryptograms(
                        transactionData,
                        new LocalDekEncryptedData(encryptedMasterDerivationKey),
                        new LocalDekEncryptedData(encryptedUmdId));
            } catch (GeneralSecurityException e) {
                return null;
            }
        }

        byte[] cryptogram;
        // Unlike computeApplicationCryptogram, an unmatched key type returns null here, and a null
        // keyType makes the switch throw NullPointerException.
        switch (keyType) {
            case MD:
                cryptogram = this.cryptograms.getMdCryptogram();
                break;
            case UMD:
                cryptogram = this.cryptograms.getUmdCryptogram();
                break;
            case RANDOM:
                cryptogram = ByteArrayUtils.getRandomByteArray(8);
                break;
            default:
                return null;
        }

        return cryptogram;
    }

    public byte[] sha1(byte[] data) {
        byte[] sha1 = this.transactionCrypto.sha1(data);
        return sha1;
    }

    public byte[] sha256(byte[] data) {
        byte[] sha256 = this.transactionCrypto.sha256(data);
        return sha256;
    }

    /**
     * The IDN is wrapped as LocalDekEncryptedData alongside fixed one- and three-byte header
     * values; any GeneralSecurityException becomes a null result, which the caller passes on.
     */
    private ByteArray buildSignedDynamicData(ByteArray dynamicApplicationData, ByteArray idn) {
        try {

            byte[] signedDynamicData =
                    transactionCrypto.buildSignedDynamicApplicationData(
                            new byte[]{(byte) 0x6A},
                            new byte[]{(byte) 0xBC},
                            new byte[]{0x05, 0x01, 0x26},
                            dynamicApplicationData.getBytes(),
                            new LocalDekEncryptedData(idn.getBytes()));
            return ByteArray.of(signedDynamicData);
        } catch (GeneralSecurityException ex) {
            return null;
        }
    }

    /**
     * Two passes over the iterable: the first sums the lengths, the second copies each chunk at a
     * running offset, so lengths 1, 8 and 20 land at offsets 0, 1 and 9 in a 29-byte result.
     */
    private static ByteArray concatenate(Iterable<ByteArray> array) {
        int size = 0;
        for (ByteArray dArray : array) {
            size += dArray.getLength();
        }
        ByteArray result = ByteArray.get(size);
        int to = 0;
        for (ByteArray dArray : array) {
            result.setBytes(to, dArray.getBytes());
            to += dArray.getLength();
        }
        return result;
    }

}
