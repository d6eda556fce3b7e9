/*
 * Holds one BER-TLV data object as tag, encoded length and value, and parses such objects out of
 * byte arrays. Parsing reads the tag with tagLength, then a short or 81/82 long-form length, then
 * slices the value and hands tag and value to the constructor. The constructor validates the tag
 * and re-encodes the length in its shortest form. Constructed objects are built by concatenating
 * the full encodings of their children.
 */
package com.sylatix.mchipengine.emvtags;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.emvtags.exceptions.NullInputException;
import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * A BER-TLV data object (EMV Book 3, annex B): tags of one or more bytes, lengths in one byte or
 * in the 81 and 82 forms.
 */
public class TlvObject {

    /**
     * This is the largest value that the two length bytes of the 82 form can carry.
     */
    private static final int MAX_LENGTH = 0xFFFF;

    private final MChipByteArray mTag;
    private final MChipByteArray mLength;
    private final MChipByteArray mValue;

    public TlvObject(MChipByteArray tag, MChipByteArray value)
            throws InvalidLengthException, InvalidInputException, InvalidTagException {
        if (tag == null || value == null) {
            throw new NullInputException("TLV tag and value must not be null");
        }
        // The whole tag must be exactly one well-formed tag. 9F alone is cut off (tagLength 0),
        // and 9F1A00 has a trailing byte (tagLength 2, not 3), so both are rejected.
        if (tag.getLength() == 0 || tagLength(tag.getBytes(), 0) != tag.getLength()) {
            throw new InvalidTagException("Invalid tag " + tag.toHexString());
        }
        mTag = tag;
        mValue = value;
        // Encoding the length here means a value longer than 0xFFFF fails at construction, not
        // when the bytes are later read.
        mLength = encodeLength(value.getLength());
    }

    /** A constructed data object whose value is the encoding of the children. */
    public TlvObject(MChipByteArray tag, List<TlvObject> children)
            throws InvalidLengthException, InvalidInputException, InvalidTagException {
        this(tag, concatenate(children));
    }

    private static MChipByteArray concatenate(List<TlvObject> children) {
        MChipByteArray value = MChipByteArray.get(0);
        for (TlvObject child : children) {
            // Children are laid out in list order, and an empty list gives an empty value.
            value = value.appendBytes(child.getBytes());
        }
        return value;
    }

    /** Parses the data object that starts the bytes. */
    public static TlvObject parseBytes(byte[] bytes)
            throws InvalidLengthException, InvalidInputException, InvalidTagException {
        if (bytes == null) {
            throw new NullInputException("No TLV bytes");
        }
        // Only the first object is read, and any bytes after it are ignored.
        return parse(bytes, 0);
    }

    /** Parses the data objects that follow each other from the offset on; 00 padding is skipped. */
    public static LinkedHashMap<MChipByteArray, TlvObject> parseMultipleTlvsFromBytes(MChipByteArray bytes, int offset)
            throws InvalidLengthException, InvalidInputException, InvalidTagException {
        LinkedHashMap<MChipByteArray, TlvObject> tlvs = new LinkedHashMap<>();
        byte[] data = bytes.getBytes();
        while (offset < data.length) {
            if (data[offset] == 0x00) {
                offset++;
                continue;
            }
            TlvObject tlv = parse(data, offset);
            tlvs.put(tlv.getTag(), tlv);
            // The offset advances by the length field as it appears in the input, not by
            // getLength(). A non-minimal 9F36 81 02 0011 is re-encoded with the one-byte length
            // 02, yet it took 2+2+2 = 6 input bytes.
            offset += tlv.getTag().getLength() + lengthFieldSize(data, offset + tlv.getTag().getLength())
                    + tlv.getValue().getLength();
        }
        return tlvs;
    }

    private static TlvObject parse(byte[] data, int offset)
            throws InvalidLengthException, InvalidInputException, InvalidTagException {
        int tagLength = tagLength(data, offset);
        if (tagLength == 0) {
            throw new InvalidTagException("Truncated tag at " + offset);
        }
        int position = offset + tagLength;
        if (position >= data.length) {
            throw new InvalidLengthException("Missing length at " + position);
        }
        int length = data[position] & 0xFF;
        int lengthBytes = 1;
        if (length > 0x80) {
            // The low 7 bits count the length bytes that follow: 81 gives 2 bytes in all, 82 gives
            // 3, and 83 or more is rejected. For example, 82 01 00 decodes to 256.
            lengthBytes += length & 0x7F;
            if (lengthBytes > 3 || position + lengthBytes > data.length) {
                throw new InvalidLengthException("Invalid length at " + position);
            }
            length = 0;
            for (int i = 1; i < lengthBytes; i++) {
                length = (length << 8) | (data[position + i] & 0xFF);
            }
        } else if (length == 0x80) {
            throw new InvalidLengthException("Indefinite length at " + position);
        }
        position += lengthBytes;
        // Rejecting a value that runs past the end keeps both slices below inside the data.
        if (position + length > data.length) {
            throw new InvalidLengthException("Value past the end at " + position);
        }
        MChipByteArray all = MChipByteArray.of(data);
        return new TlvObject(all.copyOfRange(offset, offset + tagLength), all.copyOfRange(position, position + length));
    }

    /** Length of the tag that starts at the offset, or 0 if it is cut off. */
    private static int tagLength(byte[] data, int offset) {
        if (offset >= data.length) {
            return 0;
        }
        int position = offset;
        // For example, 5F 2A gives 2 because 2A has bit 8 clear, while 95 gives 1 because its low
        // five bits are not all set.
        if ((data[position] & 0x1F) == 0x1F) {
            do {
                position++;
                if (position >= data.length) {
                    return 0;
                }
            } while ((data[position] & 0x80) != 0);
        }
        return position - offset + 1;
    }

    /** Number of bytes of the length field that starts at the position, as it is in the data. */
    private static int lengthFieldSize(byte[] data, int position) {
        // This is only called on data that parse has just accepted, so 0x80 and length fields
        // longer than three bytes never reach it.
        int first = data[position] & 0xFF;
        return first > 0x80 ? 1 + (first & 0x7F) : 1;
    }

    private static MChipByteArray encodeLength(int length) throws InvalidLengthException {
        // The shortest form is used: below 0x80 one byte, up to 0xFF 81 plus one byte, up to
        // 0xFFFF 82 plus two. For example, 300 (0x012C) gives 82 01 2C.
        if (length < 0x80) {
            return MChipByteArray.of((byte) length);
        } else if (length <= 0xFF) {
            return MChipByteArray.of(new byte[]{(byte) 0x81, (byte) length});
        } else if (length <= MAX_LENGTH) {
            return MChipByteArray.of(new byte[]{(byte) 0x82, (byte) (length >> 8), (byte) length});
        }
        throw new InvalidLengthException("Value too long: " + length);
    }

    public MChipByteArray getTag() {
        return mTag;
    }

    /** The encoded length bytes. */
    public MChipByteArray getLength() {
        return mLength;
    }

    public MChipByteArray getValue() {
        return mValue;
    }

    /** The whole encoding: tag, length and value. */
    public MChipByteArray getBytes() {
        // The encoding is built anew from the three parts on each call.
        return mTag.appendBytes(mLength).appendBytes(mValue);
    }

    @Override
    public String toString() {
        return mTag.toHexString() + "|" + mLength.toHexString() + "|" + mValue.toHexString();
    }
}
