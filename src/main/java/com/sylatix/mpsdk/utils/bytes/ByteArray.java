package com.sylatix.mpsdk.utils.bytes;

import com.sylatix.mpsdk.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A mutable array of bytes.
 */
public class ByteArray {

    private byte[] mBytes;

    private ByteArray(byte[] bytes) {
        mBytes = bytes;
    }

    /**
     * @return a ByteArray holding a copy of the bytes
     */
    public static ByteArray of(byte[] bytes) {
        return new ByteArray(bytes == null ? new byte[0] : bytes.clone());
    }

    /**
     * @return a ByteArray of the bytes of a hexadecimal string (an odd number of digits is read
     * with a leading 0)
     */
    public static ByteArray of(String hex) {
        return new ByteArray(Utils.fromHexStringToByteArray(hex));
    }

    public static ByteArray of(byte value) {
        return new ByteArray(new byte[]{value});
    }

    /**
     * @return the two bytes of the char, big-endian (e.g. a status word)
     */
    public static ByteArray of(char value) {
        return new ByteArray(new byte[]{(byte) (value >> 8), (byte) value});
    }

    /**
     * @return a ByteArray of the given number of zero bytes
     */
    public static ByteArray get(int length) {
        return new ByteArray(new byte[length]);
    }

    /**
     * @return the backing array
     */
    public byte[] getBytes() {
        return mBytes;
    }

    public int getLength() {
        return mBytes.length;
    }

    public boolean isEmpty() {
        return mBytes.length == 0;
    }

    public String toHexString() {
        return Utils.fromByteArrayToHexString(mBytes);
    }

    public String toUtf8String() {
        return new String(mBytes, StandardCharsets.UTF_8);
    }

    public ByteArray copyOfRange(int from, int to) {
        return new ByteArray(Arrays.copyOfRange(mBytes, from, to));
    }

    public void fill(byte value) {
        Arrays.fill(mBytes, value);
    }

    /**
     * Write the bytes at the offset, growing the array where they go past its end.
     */
    public void setBytes(int offset, byte[] bytes) {
        if (offset + bytes.length > mBytes.length) {
            mBytes = Arrays.copyOf(mBytes, offset + bytes.length);
        }
        System.arraycopy(bytes, 0, mBytes, offset, bytes.length);
    }

    /**
     * Append the bytes of another ByteArray to this one.
     *
     * @return this ByteArray
     */
    public ByteArray append(ByteArray other) {
        byte[] bytes = Arrays.copyOf(mBytes, mBytes.length + other.mBytes.length);
        System.arraycopy(other.mBytes, 0, bytes, mBytes.length, other.mBytes.length);
        mBytes = bytes;
        return this;
    }

    /**
     * @return the same text as {@link #toHexString()}
     */
    @Override
    public String toString() {
        return toHexString();
    }
}
