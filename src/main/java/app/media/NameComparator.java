/*
 * Sorts TransferItems by their thumbnail strings, using either China-locale collation or plain
 * UTF-16 code-unit order.
 */
package app.media;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class NameComparator implements Comparator<TransferItem> {
    public final boolean useCollator;

    public NameComparator(boolean useCollator) {
        this.useCollator = useCollator;
    }

    @Override
    public int compare(TransferItem left, TransferItem right) {
        if (useCollator) {
            // A Collator is fetched on every call. It ranks strings by Chinese locale rules
            // instead of by raw character codes.
            return Collator.getInstance(Locale.CHINA).compare(left.thumbnail, right.thumbnail);
        }
        return left.thumbnail.compareTo(right.thumbnail);
    }
}
