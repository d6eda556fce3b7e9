package com.sylatix.mpsdk.utils.bytes;

import com.sylatix.mpsdk.utils.Utils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

/**
 * Set of utilities for byte arrays.
 */
public class ByteArrayUtils {

    /**
     * Hexadecimal prefix.
     */
    private static final String HEX_PREFIX = "0x";

    /**
     * Clear array contents.
     *
     * @param array : Byte array to be cleared.
     */
    public static void clearByteArray(byte[] array) {
        // A null array is ignored. Bytes are zeroed in place and the length is unchanged.
        if (array == null) {
            return;
        }

        int length = array.length;

        for (int i = 0; i < length; i++) {
            array[i] = 0;
        }

    }

    /**
     * Transform a byte array into a hexadecimal String.
     *
     * @param bytes : Bytes to be converted.
     * @return Bytes in hexadecimal format.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        // The hex output is always uppercase.
        return new String(Utils.fromByteArrayToHexString(bytes)).toUpperCase();
    }

    /**
     * Transform a hexadecimal String into a byte array.
     *
     * @param hexString : Hexadecimal String to be transformed.
     * @return String transformed into byte array.
     */
    public static byte[] byteArrayFromHexString(String hexString) {

        // Null, empty, or a bare "0x" all give an empty array rather than an error.
        if (hexString != null && !hexString.isEmpty() && !hexString.equals(HEX_PREFIX)) {

            // Leading "0x" shall be removed for a hex String prior to be
            // added to a byte stream
            if (hexString.startsWith(HEX_PREFIX)) {
                // Only a lowercase "0x" prefix is stripped.
                hexString = hexString.substring(2);
            }

            // If odd number of digits, prepend a leading Zero
            if ((hexString.length() % 2)
                    != 0) {
                // For example, "ABC" becomes "0ABC", which gives the two bytes 0x0A and 0xBC.
                hexString = "0" + hexString;
            }

            return Utils.fromHexStringToByteArray(hexString);
        } else {
            return new byte[0];
        }
    }

    /**
     * Concatenate the input byte array list.
     *
     * @param byteArrayList : List of byte arrays to be concatenated.
     * @return Concatenated byte array.
     */
    public static byte[] concatenateArrays(final List<byte[]> byteArrayList) {

        // The first pass sizes the result and the second copies each array at its running offset.
        // An empty list gives an empty array, and a null element throws.
        int len = 0;

        for (byte[] byteArray : byteArrayList) {
            len += byteArray.length;
        }

        byte[] result = new byte[len];
        int pos = 0;

        for (byte[] byteArray : byteArrayList) {
            System.arraycopy(byteArray, 0, result, pos, byteArray.length);
            pos += byteArray.length;
        }

        return result;
    }

    /**
     * Copy the contents of a byte array (ignoring possible null).
     *
     * @param fromBytes : Array to be copied.
     * @return Byte array contents copied.
     */
    public static byte[] arrayCopy(byte[] fromBytes) {

        if (fromBytes == null) {
            return null;
        }

        byte[] ret = new byte[fromBytes.length];
        System.arraycopy(fromBytes, 0, ret, 0, fromBytes.length);
        return ret;
    }

    /**
     * Transform a byte array into a hexadecimal String.
     *
     * @param data : Bytes to be converted.
     * @return Bytes in hexadecimal format.
     */
    public static String tryParseToHexString(byte[] data) {

        if (data != null) {
            ByteArray byteArray = ByteArray.of(data);
            return byteArray.toHexString();
        }

        return null;
    }

    /**
     * Gets a random byte array of desired length, using the SHA1PRNG algorithm if available,
     * else the default {@link SecureRandom}.
     *
     * @param size Length of the byte array to be returned.
     * @return returns the random byte array of desired size passed.
     */
    public static byte[] getRandomByteArray(int size) {

        // A negative size throws NegativeArraySizeException.
        byte[] randomVector = new byte[size];

        try {
            SecureRandom prng = SecureRandom.getInstance("SHA1PRNG");
            // This first draw makes SHA1PRNG seed itself before the output is filled. Its byte is
            // discarded.
            prng.nextBytes(new byte[1]);
            prng.nextBytes(randomVector);
        } catch (NoSuchAlgorithmException e) {
            // fall back to the platform's default secure generator
            new SecureRandom().nextBytes(randomVector);
        }

        return randomVector;
    }

    /**
     * Returns up to the first 4 bytes of the input, read big-endian and unsigned, packed into a long.
     *
     * @param input the byte array to be converted to long
     * @return returns byte array as long number
     * @throws IllegalArgumentException when null or empty input provided
     */
    public static long longFromByteArray(byte[] input) throws IllegalArgumentException {
        if (input != null && input.length > 0) {
            if (input.length >= 4) {
                // Masking with 0xFF stops sign extension: byte 0x80 is -128 as a long, but 128
                // after masking. For example, {01 02 03 04 05} gives 0x01020304 = 16909060. Bytes
                // past the fourth are ignored, and the result lies between 0 and 0xFFFFFFFF.
                return (0xFFL & (long) input[0]) << 24 |
                        (0xFFL & (long) input[1]) << 16 |
                        (0xFFL & (long) input[2]) << 8 |
                        (0xFFL & (long) input[3]);
            }
            // Shorter inputs are read as smaller big-endian numbers. For example, {01 00} gives
            // 256.
            if (input.length == 3) {
                return (0xFFL & (long) input[0]) << 16 |
                        (0xFFL & (long) input[1]) << 8 |
                        (0xFFL & (long) input[2]);
            }
            if (input.length == 2) {
                return (0xFFL & (long) input[0]) << 8 |
                        (0xFFL & (long) input[1]);
            }
            return (0xFFL & (long) input[0]);
        }
        throw new IllegalArgumentException("Null or empty input");
    }

}
