package com.sylatix.mpsdk.utils;

import flexjson.JSON;

import java.util.Calendar;

/**
 * This object is a generic Date for the MPSDK
 */
public class Date {
    private int mYear; // 0 default by JSON
    private int mDay; // 0 default by JSON
    private int mMonth; // 0 default by JSON

    /**
     * Month is 1-based (1 = January), unlike Calendar. No range check happens here; see isValid.
     */
    public Date(final int year, final int month, final int day) {
        mYear = year;
        mMonth = month;
        mDay = day;
    }

    public Date() {
        //Today
        final Calendar cal = Calendar.getInstance();
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH) + 1; // January = 0
        mDay = cal.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public String toString(){
        return "Date{" + "Year=" + mYear + ", Day=" + mDay + ", Month=" + mMonth + '}';
    }

    public int getYear() {
        return mYear;
    }

    public void setYear(final int year) {
        this.mYear = year;
    }

    public int getDay() {
        return mDay;
    }

    public void setDay(final int day) {
        this.mDay = day;
    }

    public int getMonth() {
        return mMonth;
    }

    public void setMonth(final int month) {
        this.mMonth = month;
    }

    /**
     * Kept out of JSON. All fields zero, the JSON default, counts as valid. Otherwise the year
     * must exceed 2000, so 2000 fails, and the day must fit that month, e.g. day 29 of month 2
     * only in leap years.
     */
    @JSON(include = false)
    public boolean isValid() {
        final Calendar cal = Calendar.getInstance();
        // Clearing drops the current time fields, so only the year and month set below decide the
        // month length.
        cal.clear();

        // all date components to 0 the default JSON
        if (mYear == 0 && mMonth == 0 && mDay == 0) {
            return true;
        }

        // check year to be after 2000
        if (getYear() > 2000) {
            cal.set(Calendar.YEAR, getYear());

            // check month
            if (mMonth > 0 && mMonth <= 12) {
                //java.util.Calendar.MONTH is zero based
                cal.set(Calendar.MONTH, mMonth - 1);

                // check day
                final int dayMax = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                final int dayMin = cal.getActualMinimum(Calendar.DAY_OF_MONTH);

                if (dayMin <= mDay && mDay <= dayMax) {
                    return true;
                }
            }
        }

        return false;
    }
}
