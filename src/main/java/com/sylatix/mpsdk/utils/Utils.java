package com.sylatix.mpsdk.utils;

import android.util.Base64;

/**
 * Common conversions used across the SDK.
 */
public final class Utils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Number of characters of the digitized card id that hold the device PAN, padded with 'F'.
     */
    private static final int DEVICE_PAN_LENGTH = 19;

    private Utils() {
    }

    /**
     * @return the bytes as an uppercase hexadecimal string; an empty string for null
     */
    public static String fromByteArrayToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            hex[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(hex);
    }

    /**
     * @return the bytes of a hexadecimal string; an odd number of digits is read with a leading 0
     */
    public static byte[] fromHexStringToByteArray(String hex) {
        if (hex == null) {
            return null;
        }
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Invalid hexadecimal string: " + hex);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * Overwrite the content of the array with zeros; null is ignored.
     */
    public static void clearByteArray(byte[] bytes) {
        if (bytes != null) {
            java.util.Arrays.fill(bytes, (byte) 0);
        }
    }

    public static byte[] decodeBase64(byte[] data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }

    /**
     * @return the two bytes at the offset, read big-endian
     */
    public static short readShort(byte[] buffer, int offset) {
        return (short) (((buffer[offset] & 0xFF) << 8) | (buffer[offset + 1] & 0xFF));
    }

    /**
     * @return the device PAN: the first 19 characters of the digitized card id without the 'F'
     * padding
     */
    public static String retrieveDevicePanFromDigitizedCardId(String digitizedCardId) {
        return digitizedCardId.substring(0, DEVICE_PAN_LENGTH).replace("F", "");
    }

    /**
     * @return the last four digits of the device PAN held in the digitized card id
     */
    public static String getLastFourDigitOfDevicePan(String digitizedCardId) {
        String pan = retrieveDevicePanFromDigitizedCardId(digitizedCardId);
        return pan.substring(pan.length() - 4);
    }
}
