package app.mime;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

import java.util.ArrayList;

/**
 * Splits text into tokens for sort keys: runs of Latin text (type 1), Han characters with their
 * pinyin (type 2, first reading, lower case, no tone) and anything else (type 3).
 */
public class StringKeyUtils {
    public static StringKeyUtils instance;
    public final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
    /** False when the pinyin table cannot be read. */
    public boolean enabled;

    public StringKeyUtils() {
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        enabled = lookup('\u4e2d').type == 2;
    }

    public static synchronized StringKeyUtils getInstance() {
        if (instance == null) {
            instance = new StringKeyUtils();
        }
        return instance;
    }

    public Token lookup(char c) {
        Token token = new Token(3, String.valueOf(c));
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            if (readings != null && readings.length > 0 && !readings[0].isEmpty()) {
                token.type = 2;
                token.pinyin = readings[0];
            }
        } catch (Exception ignored) {
        }
        return token;
    }

    /** Adds the pending text as one token of the given type and empties the builder. */
    public void flush(StringBuilder builder, ArrayList<Token> tokens, int type) {
        tokens.add(new Token(type, builder.toString()));
        builder.setLength(0);
    }

    /**
     * The name with each Han character replaced by its pinyin, for sorting next to Latin names:
     * "微信" gives "weixin". Never null.
     */
    public static String sortKey(String name) {
        StringKeyUtils utils = getInstance();
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            key.append(c < 256 || !utils.enabled ? String.valueOf(c) : utils.lookup(c).pinyin);
        }
        return key.toString();
    }

    public static class Token {
        public int type;
        public String text;
        public String pinyin;

        public Token(int type, String text) {
            this.type = type;
            this.text = text;
            this.pinyin = text;
        }
    }
}
