package com.sylatix.mchipengine.apduprocessing.responses;

import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * The GET PROCESSING OPTIONS response (format 2: 77 with the AIP and the AFL).
 */
public final class GetProcessingOptionsResponseApdu {

    /** Tag of the Application Interchange Profile. */
    public static final MChipByteArray APPLICATION_INTERCHANGE_PROFILE_AIP = MChipByteArray.of((byte) 0x82);

    private GetProcessingOptionsResponseApdu() {
    }
}
