/*
 * Sorts TransferItems newest first by timestamp; INSTANCE is one shared, stateless comparator.
 */
package app.media;

import java.util.Comparator;

public final class DateDescComparator implements Comparator<TransferItem>
{

    public static final DateDescComparator INSTANCE = new DateDescComparator();

    @Override
    public final int compare(TransferItem lhs, TransferItem rhs)
    {
        if (lhs.timestamp > rhs.timestamp)
        {
            return -1;
        } else
        {
            // Equal timestamps give 0. Otherwise lhs is older, so it sorts after rhs, without any
            // subtraction that could overflow.
            return lhs.timestamp != rhs.timestamp ? 1 : 0;
        }
    }

}
