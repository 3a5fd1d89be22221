package app.media;

import java.util.Comparator;

public class InitialComparator implements Comparator {
    @Override
    public int compare(Object obj, Object obj1) {
        TransferItem left = (TransferItem) obj;
        TransferItem right = (TransferItem) obj1;
        // Sorts by the one-letter index in subtitle. "[" comes right after 'Z', so such entries go
        // last.
        return left.subtitle.compareTo(right.subtitle);
    }
}
