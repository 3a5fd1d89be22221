/*
 * Turns one character into a lowercase search key. A character in 19968..40933 is looked up
 * through the shared StringKeyUtils, and the resulting tokens become pinyin or text. Any other
 * character is kept as is. A HashSet gathers the key before it is copied into the returned list.
 */
package app.mime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

    public class PinyinConverter {
        public static PinyinConverter instance;
        public static HashMap<String, List<String>> phraseMap = new HashMap<>();

        /**
         * Returns a one-element list. Characters outside 19968..40933 come back unchanged; if the
         * table is disabled, the character comes back as it is.
         */
        public final List<String> getPinyins(char c) {
            HashSet<String> set = new HashSet<>();

            int type;
            
            // Outside the range the character itself is the key, so 'a' gives ["a"].
            if (c < 19968 || c > 40933) {
                set.add(String.valueOf(c));
            } else {
                StringKeyUtils keyUtils = StringKeyUtils.getInstance();
                // A null singleton fails here with NullPointerException.
                Objects.requireNonNull(keyUtils);
                ArrayList<StringKeyUtils.Token> tokens = new ArrayList<>();
                if (keyUtils.enabled) {
                    StringBuilder builder = new StringBuilder();
                    type = 1;
                    if (c == ' ') {
                        if (builder.length() > 0) {
                            keyUtils.flush(builder, tokens, 1);
                        }
                    } else if (c < 256) {
                        builder.append(c);
                    } else {
                        // A type 2 token is stored whole and later supplies its pinyin. For any
                        // other type the character is buffered and the token's type is kept for
                        // the final flush.
                        StringKeyUtils.Token token = keyUtils.lookup(c);
                        if (token.type == 2) {
                            if (builder.length() > 0) {
                                keyUtils.flush(builder, tokens, 1);
                            }
                            tokens.add(token);
                            type = 2;
                        } else {
                            if (1 != token.type && builder.length() > 0) {
                                keyUtils.flush(builder, tokens, 1);
                            }
                            type = token.type;
                            builder.append(c);
                        }
                    }
                    // Hands the buffered character to keyUtils.flush with the last recorded type,
                    // so it reaches the tokens.
                    if (builder.length() > 0) {
                        keyUtils.flush(builder, tokens, type);
                    }
                }
                StringBuilder builder = new StringBuilder();
                if (tokens.size() > 0) {
                    for (StringKeyUtils.Token token : tokens) {
                        // Type 2 tokens contribute their pinyin, others their original text.
                        if (token.type == 2) {
                            builder.append(token.pinyin);
                        } else {
                            builder.append(token.text);
                        }
                    }
                }
                String lowerCase = builder.toString().toLowerCase();
                // An empty key, for example when there are no tokens at all, falls back to the
                // character, so the list always has one entry.
                if (!lowerCase.isEmpty()) {
                    set.add(lowerCase);
                } else {
                    set.add(String.valueOf(c));
                }
            }
            return new ArrayList<String>(set);
        }
    }
