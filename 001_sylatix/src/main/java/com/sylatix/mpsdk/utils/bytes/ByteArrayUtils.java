package com.sylatix.mpsdk.utils.bytes;

import com.sylatix.mpsdk.utils.Utils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

/**
 * ByteArrayUtils
 */
public class ByteArrayUtils {

    /**
     * Hexadecimal String prefix
     */
    private static final String HEX_PREFIX = "0x"; //$NON-NLS-1$

    /**
     * Clear memory by overwriting data
     *
     * @param bArray byte array with sensitive data, could be null
     */
    public static void clearByteArray(final byte[] bArray) {

        // A null array is a no-op, so callers may clear fields that were never set.
        if (bArray == null) {
            return;
        }

        // Overwrite data to remove from memory
        int size = bArray.length;
        // Every byte is zeroed in place. The caller's array keeps its length and identity; only
        // the contents are lost.
        for (int i = 0; i < size; i++) {
            bArray[i] = 0;
        }
    }

    /**
     * Transform byte array to a Hex string.
     *
     * @param bArray byte array, must not be null
     * @return string hexadecimal, can be empty
     */
    public static String byteArrayToHexString(final byte[] bArray) {
        // The output is upper case whatever case the helper produces. A zero-length array gives an
        // empty string.
        return new String(Utils.fromByteArrayToHexString(bArray)).toUpperCase();
    }

    /**
     * Transform a byte array represented as a hex string to a byte array of bytes.
     *
     * @param hexadecimalValue hex string representation, could be null
     * @return byte array of bytes. If input value is null or empty string, a zero sized byte array is returned
     */
    public static byte[] byteArrayFromHexString(final String hexadecimalValue) {
        String value;

        // A bare "0x" counts as empty, since stripping the prefix would leave nothing to parse.
        if (hexadecimalValue == null || hexadecimalValue.isEmpty() || hexadecimalValue.equals(HEX_PREFIX)) {
            return new byte[0]; // Invalid input value , returnig empty
        }
        // Only the lower-case prefix is stripped; "0X" is passed on unchanged.
        if (hexadecimalValue.startsWith(HEX_PREFIX)) {
            value = hexadecimalValue.substring(2); // remove 0x
        } else {
            value = hexadecimalValue;
        }

        return Utils.fromHexStringToByteArray(value);
    }

    /**
     * Concatenates multiple byte arrays into a single byte array.
     *
     * @param arrays arrays to be concatenated. The arrays are stored in ascending order in the collection,
     *               the first array starting at index 0.
     * @return concatenated byte array.
     * If no input array present, an empty byte array is returned.
     */
    public static byte[] concatenateArrays(final List<byte[]> arrays) {

        int totalLength = 0;
        // A null list or a null element throws NullPointerException. An empty list gives a
        // zero-length array.
        for (byte[] bArray : arrays) {
            totalLength += bArray.length;
        }

        // Create a new array with the total length of all the arrays
        byte[] serialized = new byte[totalLength];
        int copyStart = 0;

        // Copy all the arrays into the new array
        for (byte[] bArray : arrays) {
            // Arrays are laid end to end in list order, e.g. {01 02} then {03} gives {01 02 03}.
            System.arraycopy(bArray, 0, serialized, copyStart, bArray.length);
            copyStart += bArray.length;
        }
        return serialized;
    }

    /**
     * Copy an array safely, with no side effects and object independence.
     *
     * @param sourceArray source byte array
     * @return a copy of the input byte array.
     */
    public static byte[] arrayCopy(final byte[] sourceArray) {
        // Null maps to null rather than to an empty array.
        if (sourceArray == null) {
            return null;
        }
        byte[] dest = new byte[sourceArray.length];
        System.arraycopy(sourceArray, 0, dest, 0, sourceArray.length);
        return dest;
    }

    /**
     * Parses the input byte array to the equivalent hex string.
     *
     * @param bArray to parse
     * @return the string containing the hex value or null if the byte array is null
     */
    public static String tryParseToHexString(final byte[] bArray) {
        // Unlike byteArrayToHexString, a null input is accepted and yields null.
        if (bArray != null) {
            return ByteArray.of(bArray).toHexString();
        }

        return null;
    }

    /**
     * Get a random byte array.
     *
     * @param iSize - size he size of the array
     * @return a random byte array
     */
    public static byte[] getRandomByteArray(final int iSize) {


        // A negative size throws NegativeArraySizeException before any generator is created.
        byte[] randomBytes = new byte[iSize];

        try {
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");

            // This first one-byte draw is discarded, so the returned bytes come from the second
            // call.
            secureRandom.nextBytes(new byte[1]);

            secureRandom.nextBytes(randomBytes);
        } catch (NoSuchAlgorithmException ex) {
            // If SHA1PRNG is unavailable, the platform default generator fills the same array.
            new SecureRandom().nextBytes(randomBytes);
        }

        return randomBytes;
    }

    /**
     * Load long from byte array
     * @param array
     *      value to be converted
     *
     * @return
     *      long value demarshalled from byte array
     *
     * @throws IllegalArgumentException
     *      if array is null or empty
     */
    public static long longFromByteArray(final byte[] array) throws IllegalArgumentException {
            if (array == null || array.length <= 0) {
                throw new IllegalArgumentException("Null or empty input");
            }
            // Only the first four bytes are read, big-endian; any further bytes are ignored.
            if (array.length >= 4) {
                // The 0xFFL mask widens to long before the 24-bit shift, so {80 00 00 01} gives
                // 2147483649 rather than a negative number.
                return (array[0] & 0xFFL) << 24 | (array[1] & 0xFF) << 16 | (array[2] & 0xFF) << 8 | (array[3] & 0xFF);
            } else if (array.length == 3) {
                // With fewer than four bytes the sign bit is never reached, so int arithmetic
                // stays non-negative; {01 02 03} gives 66051.
                return (array[0] & 0xFF) << 16 | (array[1] & 0xFF) << 8 | (array[2] & 0xFF);
            }
            else if (array.length == 2) {
                return (array[0] & 0xFF) << 8 | (array[1] & 0xFF);
            } else {
                return array[0] & 0xFF;
            }
    }

}
