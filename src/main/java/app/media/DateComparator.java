package app.media;

import java.util.Comparator;

public final class DateComparator implements Comparator {
	/**
	 * Holds no state, so this one instance can be shared.
	 */
	public static final DateComparator instance = new DateComparator();

	@Override
	public final int compare(Object lhs, Object rhs) {
		TransferItem a = (TransferItem) lhs;
		TransferItem b = (TransferItem) rhs;
		String[] columns = ResourceManager.BUCKET_NAMES;
		// Newest first: b is compared before a.
		return Long.compare(b.timestamp, a.timestamp);
	}
}
