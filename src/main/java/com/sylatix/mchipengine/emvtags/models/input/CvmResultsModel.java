/*
 * Keeps the CVM Results bytes of tag 9F34 as both raw and typed value and decodes them. The low
 * six bits of byte 0 select a CvmCode, and byte 2 is compared against 0, 1 and 2 for the result of
 * the last CVM. Instances come only from the builder and start with a null value. Every predicate
 * except isEmpty indexes the bytes directly, so setValue must first be given at least three bytes.
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.Arrays;

/**
 * This class represents the Cardholder Verification Method (CVM) Results (Binary) object
 */
public class CvmResultsModel extends EmvInputTagModelBase<MChipByteArray> {

    public enum CvmCode {
        FAIL_CVM,
        CDCVM,
        ONLINE_PIN,
        SIGNATURE,
        NO_CVM_REQUIRED,
        NO_CVM_PERFORMED,
        UNEXPECTED_CVM_CODE
    }

    // CVM results are CVM code (Byte1), Condition code (Byte 2) and CVM result (Byte3).
    public static final int CVM_RESULTS_BYTE = 0;
    /**
     * Byte 2 holds the outcome: 2 counts as success, 0 as unknown and 1 as failed.
     */
    public static final int RESULT_OF_LAST_CVM_PERFORMED_BYTE = 2;

    /**
     * Returns the EMV tag of the Cardholder Verification Method (CVM) Results (Binary) object
     *
     * @return <code>MChipByteArray</code>
     */
    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9F34");
    }

    /**
     * Constructs a new instance with no value
     * Private to force it only be created by the builder
     */
    private CvmResultsModel() {
    }

    /**
     * Returns the builder for this object
     *
     * @return <code>ModelBuilder<MChipByteArray></code>
     */
    public static ModelBuilder<MChipByteArray> getBuilder() {
        return new ModelBuilder<MChipByteArray>() {
            @Override
            public EmvInputTagModelBase<MChipByteArray> newInstance() {
                return new CvmResultsModel();
            }
        };
    }

    @Override
    public void setValue(MChipByteArray newValue) throws InvalidInputException {
        super.setValue(newValue);
        super.setProtectedValue(newValue);
    }

    public boolean isEmpty() {
        if (mValue == null || mValue.getLength() == 0) {
            return true;
        }
        // A value made only of zero bytes also counts as empty; for example, 00 00 00 gives true.
        byte[] zeroes = new byte[mValue.getLength()];
        return Arrays.equals(mValue.getBytes(), zeroes);
    }

    public final boolean isNoCvmToBePerformed() {
        // Masking with 0x3F drops the top two bits, so 0x5F gives 0x1F and matches. The result
        // byte must also be 2 or 0.
        return (((int) mValue.getBytes()[CVM_RESULTS_BYTE] & 0x3F) == 0x1F || ((int) mValue.getBytes()[CVM_RESULTS_BYTE] & 0x3F) == 0x3F)
                && (isCvmResultSuccess() || isCvmResultUnknown());
    }

    public final boolean isCdCvmRequired() {
        return (((int) mValue.getBytes()[CVM_RESULTS_BYTE] & 0x3F) == 0x01 || ((int) mValue.getBytes()[CVM_RESULTS_BYTE] & 0x3F) == 0x04)
                && isCvmResultSuccess();
    }

    public final boolean isCvmResultSuccess() {
        // The byte keeps its sign when widened, so 0x82 becomes -126 and never equals 2.
        return (int) mValue.getBytes()[RESULT_OF_LAST_CVM_PERFORMED_BYTE] == 2;
    }

    public final boolean isCvmResultUnknown() {
        return (int) mValue.getBytes()[RESULT_OF_LAST_CVM_PERFORMED_BYTE] == 0;
    }

    public final boolean isCvmResultFailed() {
        return (int) mValue.getBytes()[RESULT_OF_LAST_CVM_PERFORMED_BYTE] == 1;
    }

    public CvmCode getCvmCode() {
        // Example: 0x42 & 0x3F = 0x02 gives ONLINE_PIN, and 0x41 gives CDCVM. Any masked code not
        // listed gives UNEXPECTED_CVM_CODE.
        byte maskedCvmResultsByte = (byte) (mValue.getBytes()[CVM_RESULTS_BYTE] & 0x3F);

        switch (maskedCvmResultsByte) {
            case 0x00:
                return CvmCode.FAIL_CVM;
            case 0x01:
            case 0x04:
                return CvmCode.CDCVM;
            case 0x02:
                return CvmCode.ONLINE_PIN;
            case 0x1E:
                return CvmCode.SIGNATURE;
            case 0x1F:
                return CvmCode.NO_CVM_REQUIRED;
            case 0x3F:
                return CvmCode.NO_CVM_PERFORMED;
            default:
                return CvmCode.UNEXPECTED_CVM_CODE;
        }
    }
}
