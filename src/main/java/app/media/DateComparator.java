/*
 * Orders items newest first, because it compares b's timestamp against a's; the single stateless
 * instance is shared.
 */
package app.media;

import java.util.Comparator;

public final class DateComparator implements Comparator<TransferItem> {
	public static final DateComparator instance = new DateComparator();

	@Override
	public final int compare(TransferItem a, TransferItem b) {
		return Long.compare(b.timestamp, a.timestamp);
	}
}
