/*
 * Three-byte BCD date, either copied from the caller's bytes or built from today's calendar date
 * or from a year, month and day. The built form formats YYMMDD digits and reads them as hex.
 * isValid checks the length, that every nibble is decimal, the month range, and the day against
 * that month's real length, taking the year as 2000 plus the two digits.
 */
package com.sylatix.mchipengine.utils;

import java.util.Calendar;

/**
 * An EMV date, YYMMDD in BCD (3 bytes). A null date stands for today.
 */
public class MChipDate {

    private final MChipByteArray mDate;

    public MChipDate(byte[] yymmdd) {
        if (yymmdd == null) {
            Calendar today = Calendar.getInstance();
            mDate = of(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        } else {
            mDate = MChipByteArray.of(yymmdd);
        }
    }

    public MChipDate(int year, int month, int day) {
        mDate = of(year, month, day);
    }

    private static MChipByteArray of(int year, int month, int day) {
        // Example: 2024, 3, 7 gives "240307", so bytes 24 03 07. A month or day above 99 would
        // give more than six digits and a longer array.
        return MChipByteArray.of(String.format("%02d%02d%02d", year % 100, month, day));
    }

    /** Three BCD bytes holding a month 1 to 12 and a day that exists in that month. */
    public boolean isValid() {
        // Matching only decimal digits rules out nibbles A to F before they are read as BCD.
        if (mDate.getLength() != 3 || !mDate.toHexString().matches("[0-9]{6}")) {
            return false;
        }
        int month = getMonth();
        int day = (int) Bcd.bcdToDeciaml(new byte[]{mDate.getByte(2)});
        if (month < 1 || month > 12 || day < 1) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // Year 24 maps to 2024, so 240229 is valid and 230229 is not.
        calendar.set(2000 + getYear(), month - 1, 1);
        return day <= calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** The two-digit year. */
    public int getYear() {
        return (int) Bcd.bcdToDeciaml(new byte[]{mDate.getByte(0)});
    }

    private int getMonth() {
        return (int) Bcd.bcdToDeciaml(new byte[]{mDate.getByte(1)});
    }

    public String toHexString() {
        return mDate.toHexString();
    }
}
