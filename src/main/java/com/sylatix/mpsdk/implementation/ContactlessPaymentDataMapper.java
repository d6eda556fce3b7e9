/*
 * Adapts the SDK's contactless payment data to the engine's ContactlessPaymentData interface. The
 * two-argument overload translates the UMD-generation and CVM-model enums, reads the transit flag,
 * and then calls the five-argument overload. That overload returns an anonymous view over the
 * source. Most getters forward to the source on each call; a few derive values (SFI, CDOL1 length)
 * or run validity checks over several fields.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UmdGeneration;
import com.sylatix.mchipengine.walletinterface.walletprofile.AlternateContactlessPaymentData;
import com.sylatix.mchipengine.walletinterface.walletprofile.ContactlessPaymentData;
import com.sylatix.mchipengine.walletinterface.walletprofile.Record;
import com.sylatix.mchipengine.walletinterface.walletprofile.TrackConstructionData;
import com.sylatix.mpsdk.componentinterface.Records;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Maps the contactless payment data from SDK representation to MChip Engine
 * representation.
 *
 */
public class ContactlessPaymentDataMapper {
    private static LogUtils logger = LogUtils.getInstance("SDK | " +
            ContactlessPaymentDataMapper.class.getName());
    /**
     * Returns null for null data. magstripeDisabled is passed through untouched and later forces
     * isMagstripeDataValid to false.
     */
    public static ContactlessPaymentData createContactlessProfileDataFrom(final com.sylatix.mpsdk.componentinterface.ContactlessPaymentData data,
                                                 final boolean magstripeDisabled) {
        if (data == null) {
            return null;
        }

        /* Set the HostUmdConfig */
        UmdGeneration hostUmdConfig = UmdGeneration.GENERATE_VALID_UMD_ON_CDCVM;
        // Switching on a null enum throws NullPointerException, so getUmdGeneration() must not
        // return null. Values not listed fall back to GENERATE_VALID_UMD_ON_CDCVM.
        switch (data.getUmdGeneration()) {
            case ALWAYS_GENERATE_RANDOM_UMD:
                hostUmdConfig = UmdGeneration.ALWAYS_GENERATE_RANDOM_UMD;
                break;
            case ALWAYS_GENERATE_VALID_UMD:
                hostUmdConfig = UmdGeneration.ALWAYS_GENERATE_VALID_UMD;
                break;
            case GENERATE_VALID_UMD_ON_CDCVM:
            default:
                hostUmdConfig = UmdGeneration.GENERATE_VALID_UMD_ON_CDCVM;
                break;
        }

        /* Set the CDCVM Model */
        CvmModel cdCvmModel = CvmModel.CDCVM_ALWAYS;
        // CVM models without a case here become CDCVM_ALWAYS.
        switch (data.getCvmModel()) {
            case CDCVM_ALWAYS:
                cdCvmModel = CvmModel.CDCVM_ALWAYS;
                break;
            case CARD_LIKE:
                cdCvmModel = CvmModel.CARD_LIKE;
                break;
            case FLEXIBLE_CDCVM:
                cdCvmModel = CvmModel.FLEXIBLE_CDCVM;
                break;
            default:
                cdCvmModel = CvmModel.CDCVM_ALWAYS;
                break;
        }

        // Transit support is read from the source once, at mapping time; the other fields are read
        // by the view on each call.
        return createContactlessProfileDataFrom(data, hostUmdConfig, cdCvmModel, data.isTransitSupported(), magstripeDisabled);
    }

    /**
     * Unlike the other overload, this one does not test data for null. A null source still yields
     * a view, and its getters then throw NullPointerException on first use.
     */
    public static ContactlessPaymentData createContactlessProfileDataFrom(final com.sylatix.mpsdk.componentinterface.ContactlessPaymentData data,
                                                             final UmdGeneration hostUmdConfig, final CvmModel cdCvmModel,
                                                             boolean transitSupported, boolean magstripeDisabled) {

        new StringBuilder("hostUmdConfig= ").append(hostUmdConfig);
        new StringBuilder("cdCvmModel= ").append(cdCvmModel);

        return new ContactlessPaymentData() {
            @Override
            public byte[] getPaymentFci() {
                return data.getPaymentFci();
            }

            @Override
            public byte[] getPpseFci() {
                return data.getPpseFci();
            }

            @Override
            public byte[] getGpoResponse() {
                return data.getGpoResponse();
            }

            @Override
            public byte[] getAid() {
                return data.getAid();
            }

            @Override
            public byte[] getCvrMaskAnd() {
                return data.getCvrMaskAnd();
            }

            @Override
            public byte[] getDeclineConditions() {
                return data.getCiacDecline();
            }

            @Override
            public byte[] getDeclineConditionsOnPpms() {
                return data.getCiacDeclineOnPpms();
            }

            @Override
            public AlternateContactlessPaymentData getAlternateContactlessPaymentData() {
                // A new wrapper is built on each call and is never null. Each of its getters calls
                // getAlternateContactlessPaymentData again, so a source without alternate data
                // fails with NullPointerException only when a getter is used.
                return new AlternateContactlessPaymentData() {
                    @Override
                    public byte[] getPaymentFci() {
                        return data.getAlternateContactlessPaymentData().getPaymentFci();
                    }

                    @Override
                    public byte[] getGpoResponse() {
                        return data.getAlternateContactlessPaymentData().getgpoResponse();
                    }

                    @Override
                    public byte[] getAid() {
                        return data.getAlternateContactlessPaymentData().getAid();
                    }

                    @Override
                    public byte[] getCvrMaskAnd() {
                        return data.getAlternateContactlessPaymentData().getCvrMaskAnd();
                    }

                    @Override
                    public byte[] getDeclineConditions() {
                        return data.getAlternateContactlessPaymentData().getCiacDecline();
                    }

                    @Override
                    public byte[] getDeclineConditionsOnPpms() {
                        // Always an empty array; the source's alternate data is not consulted for
                        // this value.
                        return new byte[0];
                    }
                };
            }

            @Override
            public byte[] getIssuerApplicationData() {
                return data.getIssuerApplicationData();
            }

            @Override
            public byte[] getPinIvCvc3Track2() {
                return data.getPinIvCvc3Track2();
            }

            @Override
            public List<Record> getRecords() {
                // A fresh list is built on every call, with one Record per source record in the
                // same order. A null record list throws NullPointerException in the loop.
                List<Record> records = new ArrayList<>();

                for (final Records r : data.getRecords()) {
                    records.add(new Record() {
                        @Override
                        public byte getRecordNumber() {
                            return r.getRecordNumber();
                        }

                        @Override
                        public byte getSfi() {
                            // The SFI is rendered as hex text, parsed back as a base-16 integer
                            // and narrowed to a byte, then shifted right by three to drop the low
                            // bits: 0x0C gives 12 >> 3 = 1. The shift works on a signed byte, so
                            // inputs of 0x80 or more come out negative; for example, 0xF0 gives
                            // -16 >> 3 = -2.
                            byte sfiFor8bit = (byte) Integer.parseInt(ByteArray.of(r.getSfi()).toHexString(), 16);
                            return (byte) (sfiFor8bit >> 3);
                        }

                        @Override
                        public byte[] getRecordValue() {
                            return r.getRecordValue();
                        }
                    });
                }

                return records;
            }

            @Override
            public byte[] getCdol1RelatedDataLength() {
                // The int length is narrowed to one byte, which keeps only its low eight bits: 45
                // gives 0x2D, 200 gives 0xC8 and 300 wraps to 0x2C.
                return MChipByteArray.of((byte) data.getCdol1RelatedDataLength()).getBytes();
            }

            @Override
            public TrackConstructionData getTrack1ConstructionData() {
                // Both track construction getters return null regardless of the source.
                return null;
            }

            @Override
            public TrackConstructionData getTrack2ConstructionData() {
                return null;
            }

            @Override
            public UmdGeneration getHostUmdConfig() {
                return hostUmdConfig;
            }

            @Override
            public CvmModel getCdCvmModel() {
                return cdCvmModel;
            }

            @Override
            public boolean isTransitSupported() {
                return transitSupported;
            }

            @Override
            public boolean isUsAipMaskSupported() {
                // When the AID's hex text matches this fixed value, ignoring case, masking is
                // reported as unsupported whatever the source says. Any other AID defers to
                // isUsAipMaskingSupported.
                if(MChipByteArray.of(data.getAid()).toHexString().equalsIgnoreCase("A0000000043060")) {
                    return false;
                } else {
                    return data.isUsAipMaskingSupported();
                }
            }

            @Override
            public boolean isMagstripeDataValid() {
                // A disabled magstripe overrides the data check. Otherwise the PIN IV CVC3 Track2
                // value must be present and exactly 2 bytes long.
                if (magstripeDisabled) {
                    return false;
                }

                return !(data.getPinIvCvc3Track2() == null || data.getPinIvCvc3Track2().length != 2);
            }

            @Override
            public boolean isPrimaryAidMchipDataValid() {
                // Valid only when three conditions hold: the CDOL1 related data length is at least
                // 45, the issuer application data is exactly 18 bytes, and ICC private key CRT
                // components are present. For example, a length of 44 fails whatever the other
                // fields hold.
                return !(data.getCdol1RelatedDataLength() < 45 ||
                        data.getIssuerApplicationData() == null || data.getIssuerApplicationData().length != 18 ||
                        data.getIccPrivateKeyCrtComponents() == null);
            }

            @Override
            public boolean isAlternateAidMchipDataValid() {
                // Repeats the primary checks and also requires alternate data with a CVR mask AND
                // of exactly 6 bytes. The null check on the alternate data runs before its
                // getters, so missing data returns false instead of throwing.
                return !(data.getCdol1RelatedDataLength() < 45 ||
                        data.getIssuerApplicationData() == null || data.getIssuerApplicationData().length != 18 ||
                        data.getIccPrivateKeyCrtComponents() == null || data.getAlternateContactlessPaymentData() == null ||
                        data.getAlternateContactlessPaymentData().getCvrMaskAnd() == null ||
                        data.getAlternateContactlessPaymentData().getCvrMaskAnd().length != 6);
            }
        };
    }
}
