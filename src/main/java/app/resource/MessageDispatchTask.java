/*
 * Lets one class act as a child click listener for FileBrowserFragment and SelectFragment and as a
 * LiveData observer for ExpandableListFragment, with kind recording which constructor built it.
 * onChildClick looks up the clicked item through the target's selectionState sections and passes
 * it to the fragment. onChanged installs a newly loaded MediaGroup into the expandable list and
 * brings its adapter up to date. A static interpolate helper is included as well.
 */
package app.resource;

import android.view.View;

import androidx.lifecycle.Observer;

import app.media.MediaGroup;
import app.ui.adapter.SelectionAdapter;
import app.ui.holder.ItemHolder;
import cn.qshareapp.android.R;

public final class MessageDispatchTask implements SelectionAdapter.OnChildClickListener, Observer<Object> {

     public final Object target;

     /**
      * 0, 1 or 2 for the three constructors; the casts in both callbacks depend on it matching the
      * class of target.
      */
     public final int kind;


     public MessageDispatchTask(FileBrowserFragment fragment) {
          this.kind = 0;
          this.target = fragment;
     }


     public MessageDispatchTask(SelectFragment fragment) {
          this.kind = 1;
          this.target = fragment;
     }


     public MessageDispatchTask(ExpandableListFragment fragment) {
          this.kind = 2;
          this.target = fragment;
     }


     @Override
     public void onChildClick(SelectionAdapter selectionAdapter, ItemHolder holder, int groupIndex, int childIndex) {
          // Kind 0 calls handleItemClick on a FileBrowserFragment, and every other kind calls
          // selectItem on a SelectFragment. Example: groupIndex 1 and childIndex 3 pick item 3 of
          // section 1.
          switch (kind) {
               default:
                    ((SelectFragment)target).selectItem(((SelectFragment)target).selectionState.sections.get(groupIndex).items.get(childIndex), holder);
                    break;
               case 0:
                    ((FileBrowserFragment)target).handleItemClick(((FileBrowserFragment)target).selectionState.sections.get(groupIndex).items.get(childIndex), holder);
                    break;

          }
     }

     @Override
     public void onChanged(Object data) {
          // Needs the instance built from an ExpandableListFragment, because target is cast
          // without checking kind.
          ExpandableListFragment expandableListFragment = (ExpandableListFragment)target;
          expandableListFragment.selectionState = (MediaGroup) data;
          // The fragment's selectionManager becomes the group's filter before applyFilter runs,
          // and the adapter is pointed at the same group before it refreshes.
          expandableListFragment.selectionState .filter = expandableListFragment.selectionManager;
          expandableListFragment.adapter.mediaGroup = expandableListFragment.selectionState;
          expandableListFragment.selectionState.applyFilter();
          expandableListFragment.adapter.refresh();
          // Group types 1 and 2 also set the adapter's display type. Those two types and an empty
          // group force the list open, with a second refresh only when the expanded state actually
          // changes.
          if (expandableListFragment.selectionState.groupType == 2) {
               expandableListFragment.adapter.displayType = 2;
               if (!expandableListFragment.adapter.expanded) {
                    expandableListFragment.adapter.expanded = true;
                    expandableListFragment.adapter.refresh();
               }
          } else if (expandableListFragment.selectionState.groupType == 1) {
               expandableListFragment.adapter.displayType = 1;
               if (!expandableListFragment.adapter.expanded) {
                    expandableListFragment.adapter.expanded = true;
                    expandableListFragment.adapter.refresh();
               }
          } else if (expandableListFragment.selectionState.fileCount == 0) {
               if (!expandableListFragment.adapter.expanded) {
                    expandableListFragment.adapter.expanded = true;
                    expandableListFragment.adapter.refresh();
               }
          }
          // The loading placeholder is hidden once data arrives, and the listener is told last,
          // after the adapter is up to date.
          View loadingView = expandableListFragment.rootView.findViewById(R.id.loadingView);
          if (loadingView != null) {
               loadingView.setVisibility(View.GONE);
          }
          if (expandableListFragment.listener != null) {
               expandableListFragment.listener.onDataChanged(expandableListFragment);
          }
     }

     /** offset plus the given fraction of the way from start to end. */
     public static float interpolate(float end, float start, float fraction, float offset) {
          // Example: end 10, start 2, fraction 0.5 and offset 2 give 8 times 0.5 plus 2, which is
          // 6.
          return (end - start) * fraction + offset;
     }
}
