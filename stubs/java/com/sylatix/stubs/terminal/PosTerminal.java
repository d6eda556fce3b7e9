/*
 * Stand-in for a contactless point-of-sale terminal (a device, a plain stand-in): it sends the
 * contactless command sequence of a payment to the SDK's ApduProcessor, as the phone's NFC
 * controller would hand it over, and reads the answers. SELECT PPSE, SELECT of the first AID the
 * PPSE lists, GET PROCESSING OPTIONS with the data the PDOL asks for, READ RECORD of every record
 * the AFL names, then GENERATE AC with the data the CDOL1 asks for (EMV mode) or COMPUTE
 * CRYPTOGRAPHIC CHECKSUM with the data the UDOL asks for (mag-stripe mode). The data objects come
 * from the transaction it is given (tag -> value, e.g. amount 9F02, currency 5F2A, country 9F1A,
 * date 9A, type 9C, unpredictable number 9F37 / 9F6A); a tag it is not given is sent as zeros.
 */
package com.sylatix.stubs.terminal;

import com.sylatix.mpsdk.interfaces.ApduProcessor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PosTerminal {

    /** The payment kernel paths the terminal can take after READ RECORD. */
    public enum Mode { EMV, MAGSTRIPE }

    private static final String PPSE = "325041592E5359532E4444463031";

    private final ApduProcessor mApduProcessor;
    private final List<String[]> mExchanges = new ArrayList<>();

    public PosTerminal(ApduProcessor apduProcessor) {
        mApduProcessor = apduProcessor;
    }

    /**
     * Run one contactless payment. It stops at the first answer whose status word is not 9000.
     *
     * @param transaction the terminal's data objects, hex tag to value
     * @return the last answer, with its status word
     */
    public byte[] pay(Mode mode, Map<String, byte[]> transaction) {
        mExchanges.clear();
        try {
            byte[] answer = send("00A40400" + lc(PPSE) + PPSE + "00");
            if (!ok(answer)) {
                return answer;
            }
            byte[] aid = find(data(answer), "4F");
            answer = send("00A40400" + hex(new byte[]{(byte) aid.length}) + hex(aid) + "00");
            if (!ok(answer)) {
                return answer;
            }
            String pdolData = dolData(find(data(answer), "9F38"), transaction);
            String gpoData = "83" + lc(pdolData) + pdolData;
            answer = send("80A80000" + lc(gpoData) + gpoData + "00");
            if (!ok(answer)) {
                return answer;
            }
            byte[] gpo = data(answer);
            byte[] afl = gpo[0] == (byte) 0x80 ? Arrays.copyOfRange(gpo, 4, gpo.length) : find(gpo, "94");
            Map<String, byte[]> cardData = new LinkedHashMap<>();
            for (int i = 0; i + 3 < afl.length; i += 4) {
                for (int record = afl[i + 1]; record <= afl[i + 2]; record++) {
                    answer = send("00B2" + hex(new byte[]{(byte) record, (byte) (afl[i] | 0x04)}) + "00");
                    if (!ok(answer)) {
                        return answer;
                    }
                    parse(data(answer), cardData);
                }
            }
            if (mode == Mode.EMV) {
                String cdolData = dolData(cardData.get("8C"), transaction);
                return send("80AE8000" + lc(cdolData) + cdolData + "00");
            }
            String udolData = dolData(cardData.get("9F69"), transaction);
            return send("802A8E80" + lc(udolData) + udolData + "00");
        } finally {
            mApduProcessor.processOnDeactivated();
        }
    }

    /**
     * @return each command sent in the last payment with its answer, as hex
     */
    public List<String[]> getExchanges() {
        return mExchanges;
    }

    /**
     * @return the value of a tag in a TLV structure, searched through its constructed templates
     */
    public static byte[] find(byte[] tlv, String tag) {
        Map<String, byte[]> values = new LinkedHashMap<>();
        parse(tlv, values);
        return values.get(tag);
    }

    /**
     * @return the data of an answer, without its status word
     */
    public static byte[] data(byte[] answer) {
        return Arrays.copyOf(answer, answer.length - 2);
    }

    private byte[] send(String command) {
        byte[] answer = mApduProcessor.processApdu(bytes(command));
        mExchanges.add(new String[]{command, hex(answer)});
        return answer;
    }

    private static boolean ok(byte[] answer) {
        return answer.length >= 2 && answer[answer.length - 2] == (byte) 0x90 && answer[answer.length - 1] == 0;
    }

    /** The data a DOL asks for: each tag's value from the transaction, or zeros, cut or left-padded. */
    private static String dolData(byte[] dol, Map<String, byte[]> transaction) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (dol != null && i < dol.length) {
            int tagLength = (dol[i] & 0x1F) == 0x1F ? 2 : 1;
            String tag = hex(Arrays.copyOfRange(dol, i, i + tagLength));
            int length = dol[i + tagLength] & 0xFF;
            byte[] value = new byte[length];
            byte[] given = transaction.get(tag);
            if (given != null) {
                int n = Math.min(length, given.length);
                System.arraycopy(given, given.length - n, value, length - n, n);
            }
            out.write(value, 0, length);
            i += tagLength + 1;
        }
        return hex(out.toByteArray());
    }

    /** BER-TLV: every primitive tag's value into the map, constructed templates opened. */
    private static void parse(byte[] tlv, Map<String, byte[]> values) {
        int i = 0;
        while (i < tlv.length) {
            if (tlv[i] == 0x00 || tlv[i] == (byte) 0xFF) {
                i++;
                continue;
            }
            int tagLength = (tlv[i] & 0x1F) == 0x1F ? 2 : 1;
            String tag = hex(Arrays.copyOfRange(tlv, i, i + tagLength));
            boolean constructed = (tlv[i] & 0x20) != 0;
            i += tagLength;
            int length = tlv[i++] & 0xFF;
            if (length > 0x80) {
                int lengthBytes = length & 0x7F;
                length = 0;
                for (int k = 0; k < lengthBytes; k++) {
                    length = (length << 8) | (tlv[i++] & 0xFF);
                }
            }
            byte[] value = Arrays.copyOfRange(tlv, i, i + length);
            if (constructed) {
                parse(value, values);
            } else {
                values.put(tag, value);
            }
            i += length;
        }
    }

    private static String lc(String data) {
        return hex(new byte[]{(byte) (data.length() / 2)});
    }

    public static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }
}
