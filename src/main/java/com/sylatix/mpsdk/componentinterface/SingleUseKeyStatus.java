package com.sylatix.mpsdk.componentinterface;

/**
 * The status of one transaction credential, as reported to the remote management server.
 */
public interface SingleUseKeyStatus {

    int getAtc();

    /**
     * @return the name of a {@link Status}
     */
    String getStatus();

    String getTimestamp();

    /**
     * The status of a transaction credential. The value is the one stored in the database.
     */
    enum Status {
        UNKNOWN(0),
        UNUSED_ACTIVE(1),
        UNUSED_DISCARDED(2),
        USED_FOR_CONTACTLESS(3),
        USED_FOR_DSRP(4);

        private final int mValue;

        Status(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * @throws IllegalArgumentException when no status has the value
         */
        public static Status fromValue(int value) {
            for (Status status : values()) {
                if (status.mValue == value) {
                    return status;
                }
            }
            throw new IllegalArgumentException("Unknown credential status: " + value);
        }
    }
}
