/*
 * Builds and reads the key=value text of a group code. encodeGroup writes the five parameters,
 * getParam finds one of them by key, and encodeValue and decodeValue wrap the text values.
 */
package common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import app.chat.ChatState;

/**
 * The text of a group's QR code: parameters a (the group's name as its code, read with
 * HotspotCodec), b (the network name), c (channel), d (passphrase) and e (auth type), joined as
 * key=value pairs with '&'. Text values travel URL-safe Base64 encoded, so any name or passphrase
 * survives the separators.
 */
public class BitOps {
    public static String encodeGroup(ChatState group) {
        // Channel and auth are appended as they are, without Base64; only the text fields go
        // through encodeValue.
        return "a=" + encodeValue(group.ssid)
                + "&b=" + encodeValue(group.ssid)
                + "&c=" + group.channel
                + "&d=" + encodeValue(group.password)
                + "&e=" + group.auth;
    }

    /** The value of key in text, or null when text has no such parameter. */
    public static String getParam(String text, String key) {
        // Splits on '&' and returns the first pair whose key matches exactly; a pair with no '='
        // or an empty key is skipped. For example, getParam("a=x&c=6", "c") returns "6".
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }

    public static String encodeValue(String value) {
        if (value == null) {
            // A null value gives an empty parameter, such as "d=" for a group with no passphrase.
            return "";
        }
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static String decodeValue(String value) {
        // URL_SAFE decoding accepts the unpadded form that encodeValue writes.
        return new String(Base64.decode(value, Base64.URL_SAFE), StandardCharsets.UTF_8);
    }
}
