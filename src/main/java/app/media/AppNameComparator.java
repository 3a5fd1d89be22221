package app.media;

import com.quavito.app.QSApplication;

import java.text.Collator;

public class AppNameComparator implements java.util.Comparator {
	public int order;
	public Collator collator;

	/**
	 * An order of -1 negates every result, including the one for the app's own package.
	 */
	public AppNameComparator(boolean ascent) {
		collator = java.text.Collator.getInstance();
		order = ascent ? 1 : -1;
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		TransferItem a = (TransferItem) lhs;
		TransferItem b = (TransferItem) rhs;
		// keep app itself always at top
		return order * (a.contentId.equals(QSApplication.instance.getPackageName()) ? -1 : b.contentId.equals(QSApplication.instance.getPackageName()) ? 1 : collator.compare(a.subtitle, b.subtitle));
	}
}
