/*
 * Turns a DOL into tag and length entries and back, sums the data length those entries ask for,
 * and cuts the terminal's concatenated data into one TLV for each entry. parseDol and toBytes
 * mirror each other, since both use one length byte for each entry. split checks the data against
 * getDataLength before slicing, so when the sizes match each slice falls inside the data.
 */
package com.sylatix.mchipengine.emvtags;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads data object lists (EMV Book 3, 5.4): the list of tag and length pairs, and the data a
 * terminal sends for it.
 */
public final class DolParser {

    private DolParser() {
    }

    public static List<DolEntry> parseDol(MChipByteArray dol) throws InvalidTagException, InvalidLengthException {
        List<DolEntry> entries = new ArrayList<>();
        byte[] bytes = dol.getBytes();
        int offset = 0;
        while (offset < bytes.length) {
            int tagEnd = offset + 1;
            // A first byte with all five low bits set means the tag goes on, and each later byte
            // with bit 8 set means one more follows. For 9F 02 06, tagEnd passes 9F, stops on 02
            // (bit 8 clear) and is moved past it to 2, so the length byte is 06.
            if ((bytes[offset] & 0x1F) == 0x1F) {
                while (tagEnd < bytes.length && (bytes[tagEnd] & 0x80) != 0) {
                    tagEnd++;
                }
                tagEnd++;
            }
            // This also catches a multi-byte tag cut off at the end, because the inner loop stops
            // at the end of the array.
            if (tagEnd >= bytes.length) {
                throw new InvalidLengthException("DOL entry without length at " + offset);
            }
            entries.add(new DolEntry(dol.copyOfRange(offset, tagEnd).getBytes(), bytes[tagEnd]));
            offset = tagEnd + 1;
        }
        return entries;
    }

    public static MChipByteArray toBytes(List<DolEntry> entries) {
        MChipByteArray dol = MChipByteArray.get(0);
        for (DolEntry entry : entries) {
            dol = dol.appendBytes(MChipByteArray.of(entry.getTag())).appendBytes(MChipByteArray.of(entry.getLength()));
        }
        return dol;
    }

    public static int getDataLength(List<DolEntry> entries) {
        int length = 0;
        for (DolEntry entry : entries) {
            // Each length byte is read unsigned, so 0x81 counts as 129 rather than -127; for 9F02
            // 06 9F1A 02 the total is 8.
            length += entry.getLength() & 0xFF;
        }
        return length;
    }

    /** Splits DOL related data into one TLV an entry; the data must be exactly as long as the DOL asks. */
    public static List<TlvObject> split(List<DolEntry> entries, MChipByteArray data)
            throws InvalidLengthException, InvalidInputException, InvalidTagException {
        if (data.getLength() != getDataLength(entries)) {
            throw new InvalidLengthException("DOL data of " + data.getLength() + " bytes, "
                    + getDataLength(entries) + " expected");
        }
        List<TlvObject> tlvs = new ArrayList<>();
        int offset = 0;
        for (DolEntry entry : entries) {
            int length = entry.getLength() & 0xFF;
            tlvs.add(new TlvObject(MChipByteArray.of(entry.getTag()), data.copyOfRange(offset, offset + length)));
            offset += length;
        }
        return tlvs;
    }
}
