package com.sylatix.mpsdk.database.utils;

import com.sylatix.mpsdk.utils.Utils;

import java.util.List;

/** Class used in database operations */
public class DatabaseUtils {


    /** Clears byte array by overwriting its content with zeros. */
    public static void clearByteArray(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        // Zeroes the caller's array in place rather than handing back a new one; a null array is
        // ignored.
        int length = bytes.length;
        for (int i = 0; i < length; ++i) {
            bytes[i] = (byte) 0x00;
        }

    }

    /** Converts a binary data array into an hexadecimal string */
    public static String byteArrayToHexString(byte[] data) {
        String result = Utils.fromByteArrayToHexString(data);
        // Upper-cased so the same bytes always produce the same string.
        return result.toUpperCase();
    }

    /** Converts an hexadecimal string into a binary data array */
    public static byte[] byteArrayFromHexString(String data) {
        // Null, empty or a bare "0x" all give an empty array, never null.
        if (data == null || data.isEmpty() || data.equals("0x")) {
            return new byte[0];
        }

        String hex;
        if (data.startsWith("0x")) {
            hex = data.substring(2);
        } else {
            hex = data;
        }


        // pad odd-length input with a leading zero
        if (hex.length() % 2 != 0) {
            // Pads on the left so every byte has two digits: "ABC" becomes "0ABC", giving two
            // bytes, the first 0x0A.
            hex = "0" + hex;
        }

        return Utils.fromHexStringToByteArray(hex);
    }

    /** Concatenates a list of byte arrays */
    public static byte[] concatenateArrays(List<byte[]> data) {
        int length = 0;
        // calculate length of joined byte arrays
        for (byte[] bytes : data) {
            // Every element must be non-null; an empty list gives an empty array.
            length += bytes.length;
        }

        // resulting byte array
        byte[] result = new byte[length];

        // copy byte arrays into resulting byte array
        int currentStep = 0;
        for (byte[] bytes : data) {
            System.arraycopy(bytes, 0, result, currentStep, bytes.length);
            currentStep = currentStep + bytes.length;
        }

        return result;
    }

    /**
     * Make a copy of the input array
     *
     * @param arrayToCopy Reference to the input array
     * @return Reference to the copy array (null if arrayToCopy==null)
     */
    public static byte[] arrayCopy(byte[] arrayToCopy) {
        byte[] ret = null;

        if (null != arrayToCopy) {
            ret = new byte[arrayToCopy.length];
            System.arraycopy(arrayToCopy, 0, ret, 0, arrayToCopy.length);
        }

        return ret;
    }
}
