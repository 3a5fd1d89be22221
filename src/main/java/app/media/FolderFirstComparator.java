package app.media;

public class FolderFirstComparator implements java.util.Comparator {
	public int order;

	public FolderFirstComparator(boolean ascent) {
		java.text.Collator.getInstance(java.util.Locale.CHINA);
		order = ascent ? 1 : -1;
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		TransferItem a = (TransferItem) lhs;
		TransferItem b = (TransferItem) rhs;
		// Folders come before files. Items of the same kind sort by String.compareTo, which is
		// case-sensitive. An order of -1 also puts folders last.
		return order * (a.isFolder == b.isFolder ? a.name.compareTo(b.name) :
				a.isFolder ? -1 : 1);
	}
}
