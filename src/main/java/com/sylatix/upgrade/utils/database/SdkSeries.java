/*
 * Names three SDK series, with ordinals zero to two in declaration order.
 */
package com.sylatix.upgrade.utils.database;

public enum SdkSeries {
    ONE_ZERO_SERIES,
    ONE_ONE_SERIES,
    TWO_ZERO_SERIES
}
