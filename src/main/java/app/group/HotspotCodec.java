/*
 * Turns a network SSID into a ChatState and builds the hex code used inside such names. decode
 * picks a scheme from the start of the SSID. A fixed prefix gives a valid state on the default
 * port 25555. Names starting "DIRECT-" or "QUAVITO-" hand their code part to parseCode, which
 * fills the state only when its checksum holds. encode writes a 15-character lowercase hex code:
 * type, version, a zero digit, the port in four nibbles low first, four random digits, their
 * two-digit sum and two random digits.
 */
package app.group;

import app.chat.ChatState;
import app.util.LogBuilder;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HotspotCodec {

    public static final Pattern PREFIX_PATTERN = Pattern.compile("^QuaviTo");
    public static final Pattern LEGACY_PATTERN = Pattern.compile("");

    public static char[] HEX_CHARS = "0123456789abcdef".toCharArray();
    /**
     * Reverse lookup table indexed by character code. Entries for characters other than 0-9 and
     * a-f stay 0, so parseCode reads such characters as digit 0 instead of failing.
     */
    public static byte[] HEX_VALUES = new byte[128];

    public static final String[] NAMES = new String[16];

    static {
        for (int i = 0; i < HEX_CHARS.length; i++) {
            HEX_VALUES[HEX_CHARS[i]] = (byte) i;
        }
        NAMES[0] = "qsgroup00";
        NAMES[1] = "qsgroup01";
        NAMES[2] = "qsgroup02";
        NAMES[3] = "qsgroup03";
        NAMES[4] = "qsgroup04";
        NAMES[5] = "qsgroup05";
        NAMES[6] = "qsgroup06";
        NAMES[7] = "qsgroup07";
        NAMES[8] = "qsgroup08";
        NAMES[9] = "qsgroup09";
        NAMES[10] = "qsgroup10";
        NAMES[11] = "qsgroup11";
        NAMES[12] = "qsgroup12";
        NAMES[13] = "qsgroup13";
        NAMES[14] = "qsgroup14";
        NAMES[15] = "qsgroup15";
    }

    public static ChatState decode(String ssid) {
        ChatState state = new ChatState();
        state.ssid = ssid;
        if (PREFIX_PATTERN.matcher(ssid).find()) {
            state.valid = true;
            state.version = 0;
            state.payload = ssid.replaceFirst("", "");
            if (state.payload.startsWith("")) {
                state.payload = state.payload.substring(1);
            }
            state.port = 25555;
        } else if (ssid.startsWith("DIRECT-")) {
            // In a "DIRECT-" name the first dash is at index 6. When the next dash sits three
            // places later, as in "DIRECT-ab-...", the code starts after that second dash;
            // otherwise it starts right after "DIRECT-". With no second dash, indexOf gives -1,
            // the difference is -7 and the second path is taken.
            int firstIndex = ssid.indexOf("-");
            int encodeEnd = ssid.indexOf("-", firstIndex + 1);
            if (encodeEnd - firstIndex == 3) {
                parseCode(ssid.substring(encodeEnd + 1), state);
            } else {
                parseCode(ssid.substring(firstIndex + 1), state);
            }
            if (!state.valid && !LEGACY_PATTERN.matcher(ssid).find()) {
                Matcher m = Pattern.compile("").matcher(ssid);
                state.ssid = ssid;
                state.version = 0;
                state.port = 25555;
                if (m.find()) {
                    // In this branch the payload is built from the two characters after "DIRECT-",
                    // at indices 7 and 8.
                    state.payload = LogBuilder.start("")
                            .append(ssid.substring(7, 9))
                            .toString();
                } else {
                    state.payload = ssid.replace("", "");
                }
                state.valid = true;
            }
        } else if (ssid.startsWith("QUAVITO-")) {
            parseCode(ssid.substring(8), state);
        }
        return state;
    }

    public static void parseCode(String code, ChatState state) {
        if (code.length() >= 13) {
            char[] chars = code.toCharArray();
            if (chars.length >= 13) {
                for (int i = 0; i < chars.length; i++) {
                    // HEX_VALUES has only 128 entries, so a character above 127 would index past
                    // its end. Such codes are rejected before any lookup.
                    if ((chars[i] > 127)) {
                        return;
                    }
                }
                int typeCode = HEX_VALUES[chars[1]];
                if (typeCode > 16) {
                    return;
                }
                // Verification: the four random digits (chars 7-10) must add up to the two-digit checksum (chars 11-12)
                int checksumLow = HEX_VALUES[chars[11]];
                int checksumHigh = HEX_VALUES[chars[12]];
                // Worked example: the digits 3, 5, 8, 2 sum to 18, which encode writes as "21"
                // because the low nibble comes first. Here low 2 and high 1 give 2 | 1 << 4 = 18,
                // so the check passes.
                int sum = checksumLow | checksumHigh << 4;
                if (HEX_VALUES[chars[7]] + HEX_VALUES[chars[8]] + HEX_VALUES[chars[9]] + HEX_VALUES[chars[10]] != sum) {
                    return;
                }
                // The state is written only from this point on; each earlier return leaves it
                // unchanged. Character 0 becomes the group type, character 1 indexes NAMES and
                // character 2 is the version.
                state.groupType = HEX_VALUES[chars[0]];
                state.label = NAMES[typeCode];
                state.version = HEX_VALUES[chars[2]];
                int portLow = HEX_VALUES[chars[3]];
                int portHigh = HEX_VALUES[chars[4]] << 4;
                int portByte2 = HEX_VALUES[chars[5]] << 8;
                int portByte3 = HEX_VALUES[chars[6]] << 12;
                // The port nibbles are stored low first. For example, "3d36" gives 3 | 13 << 4 | 3
                // << 8 | 6 << 12 = 25555.
                state.port = portLow | portHigh | portByte2 | portByte3;
                // The payload is the four digit values written as decimal text and joined, for
                // example "3582".
                state.payload = HEX_VALUES[chars[7]] + "" + HEX_VALUES[chars[8]] + HEX_VALUES[chars[9]] + HEX_VALUES[chars[10]] + "";
                state.valid = true;
            }
        }
    }

    public static void appendHex(int value, int byteCount, StringBuffer sb) {
        for (int i = 0; i < byteCount; i++) {
            // Each unit is one 4-bit hex digit, written least significant first, so 25555 with a
            // count of 4 gives "3d36".
            sb.append(HEX_CHARS[(value >> (i * 4)) & 15]);
        }
    }

    public static String encode(int port, int type, int version) {
        Random random = new Random();
        StringBuffer code = new StringBuffer();
        appendHex(type, 1, code);
        appendHex(version, 1, code);
        appendHex(0, 1, code);
        appendHex(port, 4, code);
        // nextInt(9) yields 0 to 8, so the four-digit sum is at most 32 and always fits in the two
        // hex digits written below.
        int randomA = random.nextInt(9);
        int randomB = random.nextInt(9);
        int randomC = random.nextInt(9);
        int randomD = random.nextInt(9);
        appendHex(randomA, 1, code);
        appendHex(randomB, 1, code);
        appendHex(randomC, 1, code);
        appendHex(randomD, 1, code);
        appendHex(randomA + randomB + randomC + randomD, 2, code);
        // The two trailing characters are random hex digits from 0 to e. parseCode never reads
        // them, since it needs only 13 characters.
        code.append(HEX_CHARS[random.nextInt(15) & 15]);
        code.append(HEX_CHARS[random.nextInt(15) & 15]);
        return code.toString();
    }

}
