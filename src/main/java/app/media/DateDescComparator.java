package app.media;

import java.util.Comparator;

/**
 * Orders items newest first by timestamp. Equal timestamps give 0, so a stable sort keeps their
 * input order.
 */
public final class DateDescComparator implements Comparator
{

    public static final DateDescComparator INSTANCE = new DateDescComparator();

    @Override
    public final int compare(Object obj, Object obj1)
    {
        TransferItem mediafile = (TransferItem)obj;
        TransferItem mediafile1 = (TransferItem)obj1;
        String as[] = ResourceManager.BUCKET_NAMES;
        long l = ((TransferItem) (mediafile)).timestamp;
        long l1 = ((TransferItem) (mediafile1)).timestamp;
        if (l > l1)
        {
            return -1;
        } else
        {
            return l != l1 ? 1 : 0;
        }
    }

}
