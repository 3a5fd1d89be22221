/*
 * A titled list of items with display flags. updateFilter sets filtered only when the section has
 * items and every one of them is in the filter set. It returns true only when that flag changed,
 * so callers can tell which sections need redrawing.
 */
package app.media;

import java.util.ArrayList;

public class Section {
	public String title;
	public ArrayList<TransferItem> items;
	public boolean expanded;
	public boolean visible = true;
	public String key;
	public long lastModified = 0;
	//full filtered
	public boolean filtered = false;
	public String label;

	public boolean updateFilter(SelectionSet filter) {
		boolean fullFiltered = false;
		// A null or empty list never counts as filtered.
		if (items != null && !items.isEmpty()) {
			fullFiltered = true;
			for (TransferItem item : items) {
				if(!filter.contains(item)){
					fullFiltered = false;
					break;
				}
			}
		}
		if (fullFiltered != filtered) {
			filtered = fullFiltered;
			return true;
		}
		return false;
	}
}
