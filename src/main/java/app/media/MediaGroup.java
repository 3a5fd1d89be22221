/*
 * Holds a group's sections, a total file count and an optional filter. countFiles recomputes the
 * total from scratch, counting null item lists as zero. applyFilter re-evaluates each section's
 * filtered flag, and does nothing when filter is null.
 */
package app.media;

import java.util.ArrayList;

public class MediaGroup {
	public ArrayList<Section> sections = new ArrayList<>();
	public int fileCount;
	public int groupType;
	public SelectionSet filter;

	public Section getSection(int i) {
		return sections.get(i);
	}

	public int getSectionCount() {
		return sections.size();
	}

	public void countFiles(){
		fileCount = 0;
		for(Section s: sections){
			fileCount += (s.items == null ? 0 : s.items.size());
		}
	}

	public void applyFilter(){
		if(filter == null)
			return;
		for(Section s: sections){
			s.updateFilter(filter);
		}
	}
}
