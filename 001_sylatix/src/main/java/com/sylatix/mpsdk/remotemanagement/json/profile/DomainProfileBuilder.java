package com.sylatix.mpsdk.remotemanagement.json.profile;

import com.sylatix.mpsdk.card.profile.AlternateContactlessPaymentDataJson;
import com.sylatix.mpsdk.card.profile.DigitizedCardProfile;
import com.sylatix.mpsdk.card.profile.IccPrivateKeyCrtComponentsJson;
import com.sylatix.mpsdk.card.profile.RecordsJson;
import com.sylatix.mpsdk.card.profile.v1.DigitizedCardProfileV1Json;
import com.sylatix.mpsdk.card.profile.v2.DigitizedCardProfileV2Json;
import com.sylatix.mpsdk.componentinterface.AlternateContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.componentinterface.Records;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.IccKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.IccKekEncryptedKey;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.remotemanagement.json.profile.v1.DomainProfileBuilderV1;
import com.sylatix.mpsdk.remotemanagement.json.profile.v2.DomainProfileBuilderV2;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * Common builder class turning JSON card profiles into their component interface counterparts.
 */
public class DomainProfileBuilder {

    /**
     * Main switch between versions of DigitizedCardProfile objects; the common build method
     * between different versions.
     *
     * @param digitizedCardProfile       the digitizedCardProfile object to build
     * @param dekEncryptedIccKek         The DEK KEK-encrypted ICC KEK key, used for encrypting all
     *                                   asymmetric private keys.
     * @param encryptedDekKey            The encrypted DEK key bytes, encrypted using the RMK-KEK.
     * @param remoteManagementCryptoImpl the crypto engine
     *
     * @return the digitizedCard object built, or null if the profile is null or of an unknown
     * version.
     */
    public static DigitizedCard build(DigitizedCardProfile digitizedCardProfile,
                                      DekEncryptedData dekEncryptedIccKek,
                                      RMKekEncryptedData encryptedDekKey,
                                      RemoteManagementCrypto remoteManagementCryptoImpl) {
        // return null if digitizedCardProfile is null
        if (digitizedCardProfile == null) {
            return null;
        }

        // The keys go with the card: the version builders' getIccPrivateKeyCrtComponents() hands
        // them to buildIccComponents().

        // The version reported by the profile decides the cast. A profile reporting V1 or V2 that
        // is not the matching Json class throws ClassCastException.
        if (digitizedCardProfile.getProfileVersion() == ProfileVersion.V1) {
            return DomainProfileBuilderV1
                    .buildDigitizedCard((DigitizedCardProfileV1Json) digitizedCardProfile,
                            dekEncryptedIccKek, encryptedDekKey, remoteManagementCryptoImpl);
        } else if (digitizedCardProfile.getProfileVersion() == ProfileVersion.V2) {
            return DomainProfileBuilderV2
                    .buildDigitizedCard((DigitizedCardProfileV2Json) digitizedCardProfile,
                            dekEncryptedIccKek, encryptedDekKey, remoteManagementCryptoImpl);
        }

        // Any version other than V1 or V2 yields null rather than an exception.
        return null;
    }

    /**
     * Transforms an Array of RecordsJson into List of Records object.
     *
     * @param recordsJson an Array of the RecordsJson objects
     *
     * @return a List of Records
     */
    public static List<Records> buildRecords(RecordsJson[] recordsJson) {
        // An empty array gives an empty list. A null array throws NullPointerException in the loop
        // below.
        List<Records> records = new ArrayList<>();
        for (final RecordsJson record : recordsJson) {
            // Each wrapper keeps a reference to its JSON record and converts fields on every
            // getter call, not once here.
            records.add(new Records() {
                @Override
                public byte getRecordNumber() {
                    // Narrowing cast keeps only the low 8 bits, so numbers above 127 come out
                    // negative, e.g. 200 becomes -56.
                    return (byte) record.recordNumber;
                }

                @Override
                public byte[] getSfi() {
                    return ByteArray.of(record.sfi).getBytes();
                }

                @Override
                public byte[] getRecordValue() {
                    byte[] recordValue = ByteArray.of(record.recordValue).getBytes();
                    // When the conversion yields null, the fallback built from an empty string is
                    // returned instead of that null.
                    if (recordValue == null) {
                        return ByteArray.of("").getBytes();
                    }
                    return recordValue;
                }
            });
        }
        return records;
    }

    /**
     * Builds the ICC private key CRT components. This is the method where the exchange of
     * {Icc KEK} DEK KEK into local DEK (Local Data Encryption Key) takes place. Both
     * dekEncryptedIccKek and encryptedDekKey are required for the de-encryption.
     *
     * @param iccPrivateKeyCrtComponentsJson An IccPrivateKeyCrtComponentsJson object with the
     *                                       encrypted Icc keys
     * @param dekEncryptedIccKek             The card's DEK KEK-encrypted ICC KEK key.
     * @param encryptedDekKey                The encrypted DEK key bytes, encrypted using the RMK-KEK.
     * @param cryptoEngine                   the crypto engine
     *
     * @return the local DEK encrypted data, or empty data if the exchange fails
     */
    public static LocalDekEncryptedData buildIccComponents(
            final IccPrivateKeyCrtComponentsJson iccPrivateKeyCrtComponentsJson,
            final DekEncryptedData dekEncryptedIccKek, final RMKekEncryptedData encryptedDekKey,
            final RemoteManagementCrypto cryptoEngine) {

        // The CRT components are read from the JSON and wrapped anew each time a getter is called.
        IccKekEncryptedKey iccKekEncryptedKey = new IccKekEncryptedKey() {

            @Override
            public IccKekEncryptedData getU() {
                return new IccKekEncryptedData(
                        ByteArray.of(iccPrivateKeyCrtComponentsJson.u).getBytes());
            }

            @Override
            public IccKekEncryptedData getP() {
                return new IccKekEncryptedData(
                        ByteArray.of(iccPrivateKeyCrtComponentsJson.p).getBytes());
            }

            @Override
            public IccKekEncryptedData getQ() {
                return new IccKekEncryptedData(
                        ByteArray.of(iccPrivateKeyCrtComponentsJson.q).getBytes());
            }

            @Override
            public IccKekEncryptedData getDp() {
                return new IccKekEncryptedData(
                        ByteArray.of(iccPrivateKeyCrtComponentsJson.dp).getBytes());
            }

            @Override
            public IccKekEncryptedData getDq() {
                return new IccKekEncryptedData(
                        ByteArray.of(iccPrivateKeyCrtComponentsJson.dq).getBytes());
            }

        };

        try {
            // Throws NullPointerException if build() has never run, since mCryptoEngine is only
            // set there.
            return cryptoEngine.exchangeIccKekForLocalDek(dekEncryptedIccKek, encryptedDekKey,
                    iccKekEncryptedKey);
        } catch (GeneralSecurityException e) {
            // A GeneralSecurityException does not reach the caller; it gets this fallback data
            // instead. Other exceptions still propagate.
            return new LocalDekEncryptedData(ByteArray.of("").getBytes());
        }
    }

    /**
     * Method to build the AlternateContactlessPaymentData object that holds alternate
     * contactless payment data.
     *
     * @param alternateContactlessPaymentDataJson The json version of AlternateContactlessPaymentData.
     *
     * @return the AlternateContactlessPaymentData object, or null if the json is null
     */
    public static AlternateContactlessPaymentData buildAlternateContactlessPaymentData(
            final AlternateContactlessPaymentDataJson alternateContactlessPaymentDataJson) {

        // A profile without alternate contactless data yields null here, not an empty wrapper.
        if (alternateContactlessPaymentDataJson == null) {
            return null;
        }

        return new AlternateContactlessPaymentData() {
            @Override
            public byte[] getAid() {
                return ByteArray.of(alternateContactlessPaymentDataJson.aid).getBytes();
            }

            @Override
            public byte[] getPaymentFci() {
                return ByteArray.of(alternateContactlessPaymentDataJson.paymentFci).getBytes();
            }

            @Override
            public byte[] getgpoResponse() {
                return ByteArray.of(alternateContactlessPaymentDataJson.gpoResponse).getBytes();
            }

            @Override
            public byte[] getCiacDecline() {
                // Only ciacDecline is treated as optional: a missing value stays null instead of
                // going through ByteArray.of. The other fields are converted unconditionally.
                return alternateContactlessPaymentDataJson.ciacDecline != null ?
                        ByteArray.of(alternateContactlessPaymentDataJson.ciacDecline).getBytes() :
                        null;
            }

            @Override
            public byte[] getCvrMaskAnd() {
                return ByteArray.of(alternateContactlessPaymentDataJson.cvrMaskAnd).getBytes();
            }
        };
    }
}
