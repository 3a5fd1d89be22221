package app.media;

import com.quavito.app.QSApplication;

import java.text.Collator;

public class AppNameComparator implements java.util.Comparator<TransferItem> {
	public int order;
	public Collator collator;

	/**
	 * An order of -1 negates the name comparison; the app's own package stays first either way.
	 */
	public AppNameComparator(boolean ascent) {
		collator = java.text.Collator.getInstance();
		order = ascent ? 1 : -1;
	}

	@Override
	public int compare(TransferItem a, TransferItem b) {
		// keep app itself always at top
		return a.contentId.equals(QSApplication.instance.getPackageName()) ? -1 : b.contentId.equals(QSApplication.instance.getPackageName()) ? 1 : order * collator.compare(a.subtitle, b.subtitle);
	}
}
