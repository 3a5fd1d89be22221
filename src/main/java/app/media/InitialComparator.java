package app.media;

import java.util.Comparator;

public class InitialComparator implements Comparator {
    @Override
    public int compare(Object obj, Object obj1) {
        FileItem left = (FileItem) obj;
        FileItem right = (FileItem) obj1;
        // Sorts by the one-letter index in subtitle. "[" comes right after 'Z', so such entries go
        // last.
        return left.subtitle.compareTo(right.subtitle);
    }
}
