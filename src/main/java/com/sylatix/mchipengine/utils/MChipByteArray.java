package com.sylatix.mchipengine.utils;

import java.util.Arrays;
import java.util.Base64;

/**
 * Immutable byte array of the engine, compared by value. Hex text is read in either case and with
 * an odd number of digits (a leading 0 nibble is added); it is written in upper case.
 */
public final class MChipByteArray {

    private final byte[] mBytes;

    private MChipByteArray(byte[] bytes) {
        mBytes = bytes;
    }

    public static MChipByteArray of(String hex) {
        String digits = hex.length() % 2 == 0 ? hex : "0" + hex;
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return new MChipByteArray(bytes);
    }

    public static MChipByteArray of(byte[] bytes) {
        return new MChipByteArray(bytes.clone());
    }

    public static MChipByteArray of(byte value) {
        return new MChipByteArray(new byte[]{value});
    }

    public static MChipByteArray of(MChipByteArray other) {
        return new MChipByteArray(other.mBytes.clone());
    }

    /** A zero-filled array of the given length. */
    public static MChipByteArray get(int length) {
        return new MChipByteArray(new byte[length]);
    }

    public byte[] getBytes() {
        return mBytes.clone();
    }

    public int getLength() {
        return mBytes.length;
    }

    public byte getByte(int index) {
        return mBytes[index];
    }

    /** Pads at the front to the given length; a longer array is returned unchanged. */
    public MChipByteArray padLeading(int length, byte pad) {
        if (mBytes.length >= length) {
            return this;
        }
        byte[] padded = new byte[length];
        Arrays.fill(padded, 0, length - mBytes.length, pad);
        System.arraycopy(mBytes, 0, padded, length - mBytes.length, mBytes.length);
        return new MChipByteArray(padded);
    }

    public MChipByteArray copyOfRange(int from, int to) {
        return new MChipByteArray(Arrays.copyOfRange(mBytes, from, to));
    }

    /** Returns this array followed by the other one. */
    public MChipByteArray appendBytes(MChipByteArray other) {
        byte[] joined = Arrays.copyOf(mBytes, mBytes.length + other.mBytes.length);
        System.arraycopy(other.mBytes, 0, joined, mBytes.length, other.mBytes.length);
        return new MChipByteArray(joined);
    }

    public String toHexString() {
        StringBuilder hex = new StringBuilder();
        for (byte b : mBytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    public String toBase64String() {
        return Base64.getEncoder().encodeToString(mBytes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MChipByteArray && Arrays.equals(mBytes, ((MChipByteArray) o).mBytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mBytes);
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
