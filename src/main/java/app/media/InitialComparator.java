/*
 * Sorts TransferItems by subtitle with String.compareTo; neither subtitle may be null.
 */
package app.media;

import java.util.Comparator;

public class InitialComparator implements Comparator<TransferItem> {
    @Override
    public int compare(TransferItem left, TransferItem right) {
        return left.subtitle.compareTo(right.subtitle);
    }
}
