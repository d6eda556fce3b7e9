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
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.bytes.ByteArrayUtils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>McbpCrypto class implementation to interact with the crypto library to build the
 * expected transaction data for the universal component.
 */
public class MPSdkMChipCrypto implements McbpCrypto2D {

    /**
     * Shared by every engine callback on this instance, so one instance serves one transaction at
     * a time.
     */
    private TransactionCrypto mTransactionCrypto;
    private TransactionCredentialManager mTransactionCredentialManager;
    private LocalDekEncryptedData mIccPrivateKeyCrtComponents;

    /**
     * Set only by setContext. The compute methods read it without a null check, so a successful
     * setContext must come before them.
     */
    private TransactionCredentials mCredentials;
    /**
     * Filled by whichever of computeApplicationCryptogram or computeCvc3 runs first after
     * setContext, from that call's transactionData. The other method, and any later call, reuses
     * it until the next setContext clears it, even if the data passed differs.
     */
    private TransactionCrypto.TransactionCryptograms mTransactionCryptograms;

    /**
     * Static because the static mergeAndDeepCopy logs through it. It is assigned only in the
     * constructor, so an instance must be built before any merge runs.
     */
    private static LogUtils sLogUtils;

    /**
     * <p>Constructor of MPSdkMChipCrypto class.
     *
     * @param transactionCrypto            CryptoLib interface for crypto functions.
     * @param transactionCredentialManager interface to manage the credentials lifecycle.
     * @param iccPrivateKeyCrtComponents   The ICC private key CRT components.
     */
    public MPSdkMChipCrypto(
            TransactionCrypto transactionCrypto,
            TransactionCredentialManager transactionCredentialManager,
            LocalDekEncryptedData iccPrivateKeyCrtComponents) {

        // Every new instance reassigns this with the same tag, so all instances end up sharing one
        // logger.
        sLogUtils = LogUtils.getInstance("SDK | " + MPSdkMChipCrypto.class.getName());

        // Store crypto interface initialized by SDK
        //
        mTransactionCrypto = transactionCrypto;

        // Credentials manager initialized by wallet
        //
        mTransactionCredentialManager = transactionCredentialManager;

        // The ICC private key components.
        //
        mIccPrivateKeyCrtComponents = iccPrivateKeyCrtComponents;
    }

    /**
     * <p>Called by the MChipEngine to mark the beginning of a transaction. During this time, the
     * crypto will select and often load credentials based on the scope of the request.
     *
     * @param keysContext      valid or dummy, indicating if a transaction cryptogram should be
     *                         using valid keys.
     * @param credentialsScope indicating the credentials scope used to select the most
     *                         appropriate credential for a given scenario.
     * @return a context object valid for the credential selected using the scope.
     * @throws MchipEngineNoValidCredentialsException if no credentials were found based on the
     *                                                criteria requested.
     */
    @Override
    public CryptoContext setContext(
            KeysContext keysContext,
            CredentialsScope credentialsScope) throws MchipEngineNoValidCredentialsException {

        sLogUtils.beginLog("setContext");
        sLogUtils.debugLog("keysContext= " + keysContext);
        sLogUtils.debugLog("credentialsScope= " + credentialsScope);

        // Reset local keys and credentials
        //
        mTransactionCryptograms = null;
        // Both fields are cleared before the lookup. A failed selection then leaves nothing from
        // the previous transaction for the compute methods to reuse.
        mCredentials = null;

        // Select the credentials based on the keys context
        //
        if (keysContext == KeysContext.VALID_CONTEXT) {

            // Load valid transaction credentials
            //
            mCredentials = mTransactionCredentialManager.getCredentials(credentialsScope);
        } else {

            // Load dummy transaction credential
            //
            mCredentials = mTransactionCredentialManager.getDummyCredentials();
        }

        // Fail if no credentials are available
        //
        if (mCredentials == null) {
            // Both fields stay null here. Any compute call before a later successful setContext
            // fails on mCredentials.
            throw new MchipEngineNoValidCredentialsException();
        }

        // Build crypto context
        //
        CryptoContext cryptoContext = new CryptoContext() {

            // The context reads mCredentials on every call rather than keeping a copy. A later
            // setContext changes what an earlier context returns.
            @Override
            public byte[] getAtc() {
                return mCredentials.getRawAtc();
            }

            @Override
            public byte[] getProtectedIdn() {
                return mCredentials.getEncryptedIdn();
            }
        };

        // The getters run here even when debug output is off, because the string is built before
        // debugLog is called.
        sLogUtils.debugLog("Atc= " + Utils.fromByteArrayToHexString(cryptoContext.getAtc()));
        sLogUtils.debugLog(
                "ProtectedIdn= " + Utils.fromByteArrayToHexString(cryptoContext.getProtectedIdn()));

        sLogUtils.endLog("setContext");

        return cryptoContext;
    }

    /**
     * <p>Requests the computation of an Application Cryptogram with the keyType specified.
     *
     * @param transactionData formatted according to the CDOL/DDOL structure, on which the AC is
     *                        being requested.
     * @param keyType         indicating which key to use the processing of the AC.
     * @return the computed AC.
     */
    @Override
    public byte[] computeApplicationCryptogram(byte[] transactionData, KeyType keyType) {

        // The first call after setContext builds both the MD and UMD cryptograms, and later calls
        // return them from the cache whatever transactionData they pass. Any key type other than
        // MD or UMD gets 8 random bytes.
        sLogUtils.beginLog("computeApplicationCryptogram");
        sLogUtils.debugLog("keyType= " + keyType);

        // Compute cryptograms if they have not yet been computed
        //
        if (mTransactionCryptograms == null) {

            // Retrieve encrypted session keys from credentials
            //
            byte[] encryptedUmdSessionKey = mCredentials.getEncryptedUmd();
            // The session keys stay encrypted here and go to the crypto layer wrapped as
            // LocalDekEncryptedData.
            byte[] encryptedMdSessionKey = mCredentials.getEncryptedMd();

            try {
                sLogUtils.debugLog("Umd Session Key: %s", ByteArray.of(encryptedUmdSessionKey));
                sLogUtils.debugLog("Md Session Key: %s", ByteArray.of(encryptedMdSessionKey));
                sLogUtils.debugLog("CryptogramInputData: %s", ByteArray.of(transactionData));

                // Build Generate AC cryptograms
                //
                mTransactionCryptograms =
                        mTransactionCrypto.buildGenerateAcCryptograms(
                                transactionData,
                                new LocalDekEncryptedData(encryptedUmdSessionKey),
                                new LocalDekEncryptedData(encryptedMdSessionKey));
            } catch (GeneralSecurityException e) {
                sLogUtils.errorLog(e, "Error while building compute application cryptogram");
                // mTransactionCryptograms stays null, so the next call retries the build with its
                // own transactionData.
                return null;
            }
        }

        // Return MD cryptogram if it's requested
        //
        if (keyType == KeyType.MD) {

            byte[] mdCryptogram = mTransactionCryptograms.getMdCryptogram();

            sLogUtils.debugLog("MdCryptogram= " + Utils.fromByteArrayToHexString(mdCryptogram));
            sLogUtils.endLog("computeApplicationCryptogram");

            return mdCryptogram;
        }

        // Return UMD cryptogram if it's requested
        //
        if (keyType == KeyType.UMD) {

            byte[] umdCryptogram = mTransactionCryptograms.getUmdCryptogram();

            sLogUtils.debugLog("umdCryptogram= " + Utils.fromByteArrayToHexString(umdCryptogram));
            sLogUtils.endLog("computeApplicationCryptogram");

            return umdCryptogram;
        }

        // Otherwise, return a random cryptogram
        //
        byte[] randomCryptogram = ByteArrayUtils.getRandomByteArray(8);

        // This branch takes every key type that is neither MD nor UMD. The 8 bytes come from no
        // key and no transaction data.
        sLogUtils.debugLog("random Cryptogram= " + Utils.fromByteArrayToHexString(randomCryptogram));
        sLogUtils.endLog("computeApplicationCryptogram");

        return randomCryptogram;
    }

    /**
     * Requests the computation of the Signed Dynamic Application Data as per EMV specifications.
     *
     * @param protectedIdn               The protected IDN, may be required for the inclusion in DDA or
     *                                   CDA.
     * @param cryptogramInformationData  from the GENERATE AC response data
     * @param applicationCryptogram      from the GENERATE AC response data
     * @param pdolRelatedData            expected to be concatenated with the
     *                                   generateAcResponseData field in constructing hash H from the DDOL TLV and the DDOL values
     * @param generateAcResponse         the GENERATE AC response
     * @param additionalIccDynamicData   formatted according to the CDA.
     * @param unpredictableNumber        the terminal generated random number provided in the
     *                                   transaction data object
     * @return the computed Signed Dynamic Application Data.
     * @throws MchipCrtComponentMissingException if the ICC private key CRT components are not
     *                                           available to perform the required signature.
     */
    @Override
    public byte[] computeSignedDynamicData(
            byte[] protectedIdn,
            byte cryptogramInformationData,
            byte[] applicationCryptogram,
            byte[] pdolRelatedData,
            byte[] generateAcResponse,
            byte[] additionalIccDynamicData,
            byte[] unpredictableNumber)
            throws MchipCrtComponentMissingException {

        // Four steps: initialise the ICC key to learn its length, hash the PDOL data with the
        // GENERATE AC response, lay out the dynamic data sized to that key, then sign it with the
        // IDN. A crypto failure returns null, and a runtime failure while loading the key throws.
        sLogUtils.beginLog("computeSignedDynamicData");
        sLogUtils.debugLog(
                "cryptogramInformationData= "
                        + Utils.fromByteArrayToHexString(new byte[]{cryptogramInformationData}));
        sLogUtils.debugLog("applicationCryptogram= " + Utils.fromByteArrayToHexString(applicationCryptogram));
        sLogUtils.debugLog("pdolRelatedData= " + Utils.fromByteArrayToHexString(pdolRelatedData));
        sLogUtils.debugLog("generateAcResponse= " + Utils.fromByteArrayToHexString(generateAcResponse));
        sLogUtils.debugLog(
                "additionalIccDynamicData= " + Utils.fromByteArrayToHexString(additionalIccDynamicData));
        sLogUtils.debugLog("unpredictableNumber= " + Utils.fromByteArrayToHexString(unpredictableNumber));

        // Retrieve buffer used to hold crypto results
        //
        byte[] signedDynamicApplicationData = null;
        // Read only after initIccKey succeeds, because both failure paths leave the method first.
        int keyLength = 0;

        try {
            // This must run before buildDynamicApplicationData, because the padding there is sized
            // from the returned key length.
            keyLength = mTransactionCrypto.initIccKey(mIccPrivateKeyCrtComponents);
        } catch (GeneralSecurityException e) {
            sLogUtils.errorLog(e, "Error while building compute signed dynamic data");
            return null;
        } catch (RuntimeException e) {
            // Any RuntimeException while loading the CRT components is reported to the engine as
            // missing components. A GeneralSecurityException instead gives the null return above.
            sLogUtils.errorLog(e, "Error initializing ICC Crt components");
            throw new MchipCrtComponentMissingException();
        }

        // Build the hash from the PDOL related data and the GENERATE AC response
        //
        ByteArray hashData = buildHash(pdolRelatedData, generateAcResponse);

        sLogUtils.debugLog("hashData=%s", hashData.toHexString());

        // Build the dynamic application data from the hash
        //
        ByteArray dynamicApplicationData =
                buildDynamicApplicationData(
                        keyLength,
                        ByteArray.of(cryptogramInformationData),
                        ByteArray.of(applicationCryptogram),
                        hashData,
                        ByteArray.of(unpredictableNumber));

        sLogUtils.debugLog("dynamicApplicationData=%s", dynamicApplicationData.toHexString());

        // Finally build the Signed Dynamic Application Data from the dynamic application data and IDN
        //
        ByteArray arr =
                buildSignedDynamicApplicationData(dynamicApplicationData, ByteArray.of(protectedIdn));

        // Null means the signing step threw a GeneralSecurityException, which was already logged
        // in buildSignedDynamicApplicationData.
        if (arr != null) {

            signedDynamicApplicationData = arr.getBytes();

            sLogUtils.debugLog(
                    "signedDynamicApplicationData=%s", arr.toHexString());
            sLogUtils.endLog("computeSignedDynamicData");

            return signedDynamicApplicationData;
        } else {
            sLogUtils.endLog("computeSignedDynamicData= null");

            return null;
        }
    }

    /**
     * <p>Requests the computation of the CVC3 as per EMV specifications.
     *
     * @param transactionData formatted according to the CDOL/DDOL structure, on which the AC is
     *                        being requested.
     * @param keyType         requested.
     * @return the computed CVC3/AC.
     */
    @Override
    public byte[] computeCvc3(byte[] transactionData, KeyType keyType) {

        // Uses the same per-context cache as computeApplicationCryptogram, built here with
        // buildComputeCcCryptograms when empty. A null keyType throws NullPointerException at the
        // switch.
        sLogUtils.beginLog("computeCvc3");
        sLogUtils.debugLog("transactionData= " + Utils.fromByteArrayToHexString(transactionData));
        sLogUtils.debugLog("keyType= " + keyType);

        // Compute cryptograms if they have not yet been computed
        //
        if (mTransactionCryptograms == null) {

            // Retrieve encrypted session keys from credentials
            //
            byte[] encryptedUmdSessionKey = mCredentials.getEncryptedUmd();
            byte[] encryptedMdSessionKey = mCredentials.getEncryptedMd();

            try {
                sLogUtils.debugLog("Umd Session Key: %s",
                        Utils.fromByteArrayToHexString(encryptedUmdSessionKey));
                sLogUtils.debugLog("Md Session Key: %s",
                        Utils.fromByteArrayToHexString(encryptedMdSessionKey));
                sLogUtils.debugLog("CryptogramInputData: %s",
                        Utils.fromByteArrayToHexString(transactionData));

                // Build Compute cryptogram CC cryptograms
                //
                mTransactionCryptograms =
                        mTransactionCrypto.buildComputeCcCryptograms(
                                transactionData,
                                new LocalDekEncryptedData(encryptedUmdSessionKey),
                                new LocalDekEncryptedData(encryptedMdSessionKey));
            } catch (GeneralSecurityException e) {
                sLogUtils.errorLog(e, "Error while building compute cvc3");
                // The cache stays empty, so a later call in the same context retries.
                return null;
            }
        }

        // Process the cryptogram requested
        //
        switch (keyType) {

            // Return MD cryptogram if it's requested
            //
            case MD:

                byte[] mdCryptogram = mTransactionCryptograms.getMdCryptogram();

                sLogUtils.debugLog("mdCryptogram: %s", Utils.fromByteArrayToHexString(mdCryptogram));
                sLogUtils.endLog("computeCvc3");

                return mdCryptogram;

            // Return UMD cryptogram if it's requested
            //
            case UMD:

                byte[] umdCryptogram = mTransactionCryptograms.getUmdCryptogram();

                sLogUtils.debugLog("umdCryptogram: %s", Utils.fromByteArrayToHexString(umdCryptogram));
                sLogUtils.endLog("computeCvc3");

                return umdCryptogram;

            // Return a random cryptogram if it's requested
            //
            case RANDOM:

                byte[] randomCryptogram = ByteArrayUtils.getRandomByteArray(8);

                sLogUtils.debugLog("Random Cryptogram: %s", Utils.fromByteArrayToHexString(randomCryptogram));
                sLogUtils.endLog("computeCvc3");

                return randomCryptogram;

            // Key types other than MD, UMD and RANDOM get null rather than random bytes.
            default:
                return null;
        }
    }

    /**
     * <p>Computes the SHA-1 hash of the data provided.
     *
     * @param dataToHash data to hash.
     * @return the hash of the value provided.
     */
    @Override
    public byte[] sha1(byte[] dataToHash) {

        sLogUtils.beginLog("sha1");

        byte[] sha1 = mTransactionCrypto.sha1(dataToHash);

        sLogUtils.debugLog("sha1= " + sha1);
        sLogUtils.endLog("sha1");

        return sha1;
    }

    /**
     * <p>Computes the SHA-256 hash of the data provided.
     *
     * @param dataToHash data to hash.
     * @return the hash of the value provided.
     */
    @Override
    public byte[] sha256(byte[] dataToHash) {

        sLogUtils.beginLog("sha256");

        byte[] sha256 = mTransactionCrypto.sha256(dataToHash);

        sLogUtils.debugLog("sha256= " + sha256);
        sLogUtils.endLog("sha256");

        return sha256;
    }

    /**
     * <p>Builds the hash as required by the ICC signature build process to generate the signed
     * dynamic data.
     *
     * @param receivedPdolValues Value received by the EMV engine in PDOL via GPO
     * @param generateAcResponse the GENERATE AC response
     * @return the computed hash.
     */
    private ByteArray buildHash(byte[] receivedPdolValues, byte[] generateAcResponse) {

        // generateAcResponse must be non-null. PDOL values that are null or empty are left out and
        // only the response is hashed.
        sLogUtils.beginLog("buildHash");
        sLogUtils.debugLog("receivedPdolValues= " + Utils.fromByteArrayToHexString(receivedPdolValues));
        sLogUtils.debugLog("generateAcResponse= " + Utils.fromByteArrayToHexString(generateAcResponse));

        byte[] inputForHash;

        // Concatenate both byte arrays into one to be used by hash function
        //
        if ((receivedPdolValues != null) && (receivedPdolValues.length > 0)) {

            // PDOL values go first. For example, 4 PDOL bytes and a 30-byte response give a
            // 34-byte input with the response starting at offset 4.
            inputForHash = new byte[receivedPdolValues.length + generateAcResponse.length];
            System.arraycopy(receivedPdolValues, 0, inputForHash, 0, receivedPdolValues.length);
            System.arraycopy(generateAcResponse, 0, inputForHash, receivedPdolValues.length,
                    generateAcResponse.length);
        } else {

            inputForHash = new byte[generateAcResponse.length];
            System.arraycopy(generateAcResponse, 0, inputForHash, 0, generateAcResponse.length);
        }

        // Build the actual hash
        //
        byte[] hashRaw = sha1(inputForHash);
        ByteArray hash = ByteArray.of(hashRaw);

        // Clear the buffers
        //
        ByteArrayUtils.clearByteArray(inputForHash);
        // Both buffers are zeroed once the hash is wrapped, so the input and raw digest are not
        // left in memory.
        ByteArrayUtils.clearByteArray(hashRaw);

        sLogUtils.debugLog("hash= " + hash.toHexString());
        sLogUtils.endLog("buildHash");

        return hash;
    }

    /**
     * <p>Builds the hash as required by the ICC signature build process to generate the signed
     * dynamic data.
     *
     * @param receivedPdolValues  Value received by the EMV engine in PDOL via GPO
     * @param receivedCdolValues  Value received by the EMV engine in CDOL
     * @param cid                 data element from the GenerateAC response.
     * @param atc                 data element from the GenerateAC response.
     * @param issuerApplicationData data element from the GenerateAC response.
     * @param poscii                poscii value from the GenerateAC response.
     * @return the computed hash.
     */
    private ByteArray buildHash(
            ByteArray receivedPdolValues,
            ByteArray receivedCdolValues,
            ByteArray cid,
            ByteArray atc,
            ByteArray issuerApplicationData,
            ByteArray poscii) {

        // Build a list of ByteArray with the parameters, skipping empty PDOL values and a null poscii
        //
        List<ByteArray> items = new ArrayList<>();
        // The concatenation order is fixed: PDOL, CDOL, CID, ATC, issuer application data, then
        // POSCII. Empty PDOL values and a null POSCII are skipped, but every other item must be
        // non-null because mergeAndDeepCopy reads each length.
        if ((receivedPdolValues != null) && !receivedPdolValues.isEmpty()) {
            items.add(receivedPdolValues);
        }

        items.add(receivedCdolValues);
        items.add(cid);
        items.add(atc);
        items.add(issuerApplicationData);

        if (poscii != null) {
            items.add(poscii);
        }

        byte[] inputForHash = mergeAndDeepCopy(items).getBytes();

        try {

            // Build the actual hash
            //
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(inputForHash);

            return ByteArray.of(md.digest());
        } catch (NoSuchAlgorithmException e) {
            // Null is returned if the platform has no SHA-1 provider.
            return null;
        }
    }

    /**
     * <p>Build the dynamic application data as per EMV specifications.
     *
     * @param rsaKeyLength          of the signing authority
     * @param cid                   data element from the GenerateAC response.
     * @param umdCryptogram         data element from the GenerateAC response.
     * @param hash                  for the dynamic data.
     * @param unpredictableNumber for the signed dynamic data.
     * @return the dynamic application data
     */
    private ByteArray buildDynamicApplicationData(int rsaKeyLength, ByteArray cid,
                                                  ByteArray umdCryptogram, ByteArray hash, ByteArray unpredictableNumber) {

        // Lays out CID, cryptogram, hash, 0xBB padding, then the unpredictable number, in that
        // order. The total length follows the key length.
        sLogUtils.beginLog("buildDynamicApplicationData");
        sLogUtils.debugLog("rsaKeyLength= " + rsaKeyLength);
        sLogUtils.debugLog("cid= " + cid.toHexString());
        sLogUtils.debugLog("umdCryptogram= " + umdCryptogram.toHexString());
        sLogUtils.debugLog("hash= " + hash.toHexString());
        sLogUtils.debugLog("unpredictableNumber= " + unpredictableNumber.toHexString());

        // Build the padding template to fill the requested data
        //
        final byte PADDING_BYTE = (byte) 0xBB;
        // The key length must be at least 63. For example, a keyLength of 128 gives 65 bytes of
        // 0xBB.
        final ByteArray padding = ByteArray.get(rsaKeyLength - 63);
        padding.fill(PADDING_BYTE);

        List<ByteArray> items = new ArrayList<>();
        items.add(cid);
        items.add(umdCryptogram);
        items.add(hash);
        items.add(padding);
        items.add(unpredictableNumber);
        ByteArray dynamicApplicationData = mergeAndDeepCopy(items);

        sLogUtils.debugLog("DynamicApplicationData= " + dynamicApplicationData.toHexString());
        sLogUtils.endLog("buildDynamicApplicationData");

        // Return the resulting dynamic application data
        //
        return dynamicApplicationData;
    }

    /**
     * <p>Build the signed dynamic application data.
     *
     * @param dynamicApplicationData for the signed dynamic application data
     * @param idn                    for the signed dynamic application data
     * @return the signed dynamic application data, or null on error
     */
    private ByteArray buildSignedDynamicApplicationData(ByteArray dynamicApplicationData, ByteArray idn) {

        // Runs only after initIccKey has succeeded in computeSignedDynamicData. The IDN is handed
        // to the crypto layer as LocalDekEncryptedData, like the session keys.
        sLogUtils.beginLog("buildSignedDynamicApplicationData");
        sLogUtils.debugLog("dynamicApplicationData= " + dynamicApplicationData.toHexString());
        sLogUtils.debugLog("idn= " + idn.toHexString());

        final byte DDA_HEADER = 0x6A;
        final byte DDA_TRAILER = (byte) 0xbc;
        final byte DAD_SIGNED_DATA_FORMAT = (byte) 0x05;
        final byte DAD_HASH_ALGORITHM_INDICATOR = (byte) 0x01;
        final byte DAD_ICC_DYNAMIC_DATA_LENGTH = (byte) 38;

        try {
            return ByteArray.of(
                    mTransactionCrypto.buildSignedDynamicApplicationData(
                            new byte[]{DDA_HEADER},
                            new byte[]{DDA_TRAILER},
                            new byte[]{DAD_SIGNED_DATA_FORMAT, DAD_HASH_ALGORITHM_INDICATOR, DAD_ICC_DYNAMIC_DATA_LENGTH},
                            dynamicApplicationData.getBytes(),
                            new LocalDekEncryptedData(idn.getBytes())));
        } catch (GeneralSecurityException e) {
            sLogUtils.errorLog(e, "Error while building signed dynamic application data");
            return null;
        } finally {
            sLogUtils.endLog("buildSignedDynamicApplicationData");
        }
    }

    /**
     * Merges multiple ByteArray objects into a new ByteArray.
     *
     * @param arrays ByteArrays to merge.
     * @return the merged ByteArray.
     */
    private static ByteArray mergeAndDeepCopy(Iterable<ByteArray> arrays) {

        // Iterates the input twice, once to size and once to copy, so it must be re-iterable. A
        // null element throws NullPointerException.
        sLogUtils.beginLog("buildSignedDynamicApplicationData");

        // Compute the size of the array we'll need
        //
        int arraysLength = 0;
        for (final ByteArray arr : arrays) {
            arraysLength += arr.getLength();
        }

        // Do our deep copy
        //
        ByteArray result = ByteArray.get(arraysLength);
        int offset = 0;
        for (final ByteArray arr : arrays) {
            // Each array lands right after the previous one. For example, lengths 1, 8 and 20 give
            // a 29-byte result with offsets 0, 1 and 9.
            result.setBytes(offset, arr.getBytes());
            offset += arr.getLength();
        }

        sLogUtils.debugLog("result= " + result);
        sLogUtils.endLog("buildSignedDynamicApplicationData");

        // Now return the final byte array.
        //
        return result;
    }
}
