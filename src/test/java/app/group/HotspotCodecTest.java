/*
 * Checks that HotspotCodec packs a port, a group type and an index into NAMES into one code, that
 * decode gets all three back from an SSID ending in that code, and that an altered code or an SSID
 * with no code decodes as invalid.
 */
package app.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chat.ChatState;

@RunWith(RobolectricTestRunner.class)
public class HotspotCodecTest {
    @Test
    public void ssidCodeCarriesPortTypeAndPassphrase() {
        String code = HotspotCodec.encode(40123, 2, 5);
        // The same code follows three different prefixes, so decode must accept it after each of
        // them.
        for (String ssid : new String[]{"QUAVITO-" + code, "DIRECT-" + code, "DIRECT-xy-" + code}) {
            ChatState state = HotspotCodec.decode(ssid);
            assertTrue(ssid, state.valid);
            assertEquals(40123, state.port);
            assertEquals(2, state.groupType);
            assertEquals(HotspotCodec.NAMES[5], state.label);
        }
    }

    @Test
    public void codeWithWrongChecksumOrNoCodeIsNotRead() {
        char[] code = HotspotCodec.encode(40123, 2, 5).toCharArray();
        // Changes only the character at index 7, raising it by one and wrapping '9' to '0', so the
        // string differs in exactly one place and decode must reject it.
        code[7] = code[7] == '9' ? '0' : (char) (code[7] + 1);
        assertFalse(HotspotCodec.decode("QUAVITO-" + new String(code)).valid);
        assertFalse(HotspotCodec.decode("AndroidShare_4001").valid);
    }
}
