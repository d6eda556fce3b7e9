package com.sylatix.mpsdk.componentinterface.database.state;

/**
 * The state of a card. The value is the one stored in the database.
 */
public enum CardState {
    UNKNOWN(-1),
    NOT_ACTIVATED(0),
    ACTIVATED(1),
    SUSPENDED(2);

    private final int mValue;

    CardState(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * @throws IllegalArgumentException when no state has the value
     */
    public static CardState fromValue(int value) {
        for (CardState state : values()) {
            if (state.mValue == value) {
                return state;
            }
        }
        throw new IllegalArgumentException("Unknown card state: " + value);
    }
}
