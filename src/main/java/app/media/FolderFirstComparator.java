/*
 * Sorts folders before files and then by name within each kind; descending order reverses both,
 * putting files first.
 */
package app.media;

public class FolderFirstComparator implements java.util.Comparator<TransferItem> {
	public int order;

	public FolderFirstComparator(boolean ascent) {
		order = ascent ? 1 : -1;
	}

	@Override
	public int compare(TransferItem a, TransferItem b) {
		return order * (a.isFolder == b.isFolder ? a.name.compareTo(b.name) :
				a.isFolder ? -1 : 1);
	}
}
