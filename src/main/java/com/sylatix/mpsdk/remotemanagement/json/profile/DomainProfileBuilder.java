/*
 * Turns parsed card-profile JSON objects into the domain interfaces the rest of the SDK uses.
 * build picks the V1 or V2 builder from the profile version and hands it the DEK-encrypted ICC
 * KEK, the RM-KEK-encrypted DEK and the crypto engine. The helpers below turn records, ICC
 * private-key CRT components and alternate contactless data into their domain forms. The record
 * and alternate-data views are anonymous classes that keep the JSON object and convert a field
 * each time its getter is called, so they reflect that object as it is at call time.
 */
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
 * Builder of the generic Digitized Card class 
 * based on the digitized card profile structure
 */
public class DomainProfileBuilder {

    /**
     * Build the generic Digitized Card class based on digitized card profile data received
     *
     * @param cardProfile       the object with a digitized card profile data to parse
     */
    public static DigitizedCard build(final DigitizedCardProfile cardProfile, DekEncryptedData dekEncryptedIccKek,
            RMKekEncryptedData encryptedDekKey, RemoteManagementCrypto cryptoEngine) {

        if (cardProfile == null) {
            return null;
        }
        // The keys go with the card, so its ICC key is exchanged with them whenever it is read.

        if (cardProfile.getProfileVersion() == ProfileVersion.V1) {
            // The cast relies on the version tag matching the concrete class, so a V1 tag on
            // another profile type throws ClassCastException.
            return DomainProfileBuilderV1.buildDigitizedCard((DigitizedCardProfileV1Json) cardProfile,
                    dekEncryptedIccKek, encryptedDekKey, cryptoEngine);
        } else if (cardProfile.getProfileVersion() == ProfileVersion.V2) {
            return DomainProfileBuilderV2.buildDigitizedCard((DigitizedCardProfileV2Json) cardProfile,
                    dekEncryptedIccKek, encryptedDekKey, cryptoEngine);
        } else {
            // A version other than V1 or V2 gives null, the same result as a null profile, so
            // callers cannot tell the two cases apart.
            return null;
        }
    }

    /**
     * Build the domain Records objects, based on data received
     *
     * @param records the array Records json objects to parse
     */
    public static List<Records> buildRecords(RecordsJson[] records) {

        // An empty array yields an empty list, while a null array throws NullPointerException at
        // the loop.
        List<Records> domainRecords = new ArrayList<>();

        for (final RecordsJson record : records) {
            domainRecords.add(new Records() {

                @Override
                public byte getRecordNumber() {
                    // If recordNumber is wider than byte, the cast keeps only its low eight bits,
                    // so 258 becomes 2 and 200 becomes -56.
                    return (byte) record.recordNumber;
                }

                @Override
                public byte[] getSfi() {
                    return ByteArray.of(record.sfi).getBytes();
                }

                @Override
                public byte[] getRecordValue() {
                    byte[] recordValue = ByteArray.of(record.recordValue).getBytes();

                    if (recordValue == null) {
                        // Supports null but do not
                        // propagate null
                        recordValue = ByteArray.of("").getBytes();
                    }
                    return recordValue;
                }
            });
        }
        return domainRecords;
    }

    /**
     * Exchange the ICC KEK encrypted private key CRT components for data encrypted with the local DEK
     */
    public static LocalDekEncryptedData buildIccComponents(
            final IccPrivateKeyCrtComponentsJson iccPrivateKeyCrtComponents, DekEncryptedData dekEncryptedIccKek,
            RMKekEncryptedData encryptedDekKey, RemoteManagementCrypto cryptoEngine) {

        // Each getter converts its CRT component (u, p, q, dp, dq) from the JSON object only when
        // the crypto engine asks for it.
        IccKekEncryptedKey iccKekEncryptedKey = new IccKekEncryptedKey() {

            @Override
            public IccKekEncryptedData getU() {
                return new IccKekEncryptedData(ByteArray.of(iccPrivateKeyCrtComponents.u).getBytes());
            }

            @Override
            public IccKekEncryptedData getP() {
                return new IccKekEncryptedData(ByteArray.of(iccPrivateKeyCrtComponents.p).getBytes());
            }

            @Override
            public IccKekEncryptedData getQ() {
                return new IccKekEncryptedData(ByteArray.of(iccPrivateKeyCrtComponents.q).getBytes());
            }

            @Override
            public IccKekEncryptedData getDp() {
                return new IccKekEncryptedData(ByteArray.of(iccPrivateKeyCrtComponents.dp).getBytes());
            }

            @Override
            public IccKekEncryptedData getDq() {
                return new IccKekEncryptedData(ByteArray.of(iccPrivateKeyCrtComponents.dq).getBytes());
            }
        };

        try {
            // The three inputs go to the engine together, and the components leave this method
            // only in the local-DEK form the engine returns.
            LocalDekEncryptedData encryptedData = cryptoEngine.exchangeIccKekForLocalDek(dekEncryptedIccKek,
                    encryptedDekKey, iccKekEncryptedKey);
            return encryptedData;
        } catch (GeneralSecurityException e) {
            return new LocalDekEncryptedData(ByteArray.of("").getBytes());
        }
    }

    public static AlternateContactlessPaymentData buildAlternateContactlessPaymentData(
            final AlternateContactlessPaymentDataJson alternateContactlessPaymentData) {

        // A missing alternate data section gives null rather than an empty view.
        if (alternateContactlessPaymentData == null) {
            return null;
        }

        return new AlternateContactlessPaymentData() {

            @Override
            public byte[] getAid() {
                return ByteArray.of(alternateContactlessPaymentData.aid).getBytes();
            }

            @Override
            public byte[] getPaymentFci() {
                return ByteArray.of(alternateContactlessPaymentData.paymentFci).getBytes();
            }

            // The lowercase gpo in the name follows the AlternateContactlessPaymentData method it
            // overrides.
            @Override
            public byte[] getgpoResponse() {
                return ByteArray.of(alternateContactlessPaymentData.gpoResponse).getBytes();
            }

            @Override
            public byte[] getCiacDecline() {
                byte[] ciacDecline = null;
                // Only ciacDecline is checked for null, and a null stays null, unlike
                // getRecordValue above; the other getters pass their field to ByteArray.of
                // unchecked.
                if (alternateContactlessPaymentData.ciacDecline != null) {
                    ciacDecline = ByteArray.of(alternateContactlessPaymentData.ciacDecline).getBytes();

                }
                return ciacDecline;

            }

            @Override
            public byte[] getCvrMaskAnd() {

                return ByteArray.of(alternateContactlessPaymentData.cvrMaskAnd).getBytes();
            }
        };
    }
}
