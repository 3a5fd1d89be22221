/*
 * One listener class serves four click roles, chosen by the kind code that each constructor fixes,
 * and onClick casts the three Object fields back to the types that role stored. Kinds 0 and 3 pass
 * a row click to the owning fragment's handleItemClick, in the file browser or the select page.
 * Kind 2 toggles one item in the select page's selectedItems and, on the first selection, builds
 * the bottom delete menu, whose select button gets a kind-1 listener. Kind 1 flips between
 * selecting all items of the first section and clearing the selection, keeping its state in the
 * button's Integer tag.
 */
package app.resource;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import app.media.TransferItem;
import app.ui.holder.ItemHolder;

import cn.qshareapp.android.R;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Role code: 0 is a file-browser row click, 1 the select-all toggle, 2 the check icon toggle,
     * 3 a select-page row click; any other value takes the default branch, the same as 3.
     */
    public final int kind;
    /**
     * A FileAdapter, a SelectAdapter or a SelectFragment, depending on kind; onClick casts it
     * without checking, so kind and constructor must match.
     */
    public final Object owner;
    /**
     * The clicked TransferItem for kinds 0, 2 and 3, or the select button for kind 1.
     */
    public final Object target;
    /**
     * An ItemHolder for kinds 0 and 3, the check icon for kind 2, or the select label for kind 1.
     */
    public final Object holder;

    public ActionClickListener(FileBrowserFragment.FileAdapter outer, TransferItem item, ItemHolder holder) {
        this.kind = 0;
        this.owner = outer;
        this.target = item;
        this.holder = holder;
    }

    public ActionClickListener(SelectFragment.SelectAdapter selectAdapter, TransferItem item, AppCompatImageView icon) {
        this.kind = 2;
        this.owner = selectAdapter;
        this.target = item;
        this.holder = icon;
    }

    public ActionClickListener(SelectFragment.SelectAdapter selectAdapter, TransferItem item, ItemHolder holder) {
        this.kind = 3;
        this.owner = selectAdapter;
        this.target = item;
        this.holder = holder;
    }

    public ActionClickListener(SelectFragment selectFragment, View selectButton, TextView selectText) {
        this.kind = 1;
        this.owner = selectFragment;
        this.target = selectButton;
        this.holder = selectText;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                ((FileBrowserFragment.FileAdapter) this.owner).getFragment()
                        .handleItemClick((TransferItem) this.target, (ItemHolder) this.holder);
                break;
            case 1: {
                SelectFragment fragment = (SelectFragment) this.owner;
                View selectButton = (View) this.target;
                TextView selectText = (TextView) this.holder;
                // Tag 1: the button currently offers "select all"; tag 0: "unselect all".
                Integer tag = (Integer) selectButton.getTag();
                // A missing tag falls into the else branch, so the first click on an untagged
                // button clears the selection and sets the tag to 1.
                if (tag != null && tag == 1) {
                    fragment.allSelected = true;
                    selectButton.setTag(0);
                    // Only section 0 feeds the full selection; with no sections the selected set
                    // is left unchanged, while the flag, tag and label still switch.
                    if (fragment.selectionState.sections.size() > 0) {
                        // Clearing before addAll makes the set hold exactly the first section's
                        // items, with nothing left over from earlier picks.
                        fragment.selectedItems.clear();
                        fragment.selectedItems.addAll(fragment.selectionState.sections.get(0).items);
                        if (fragment.adapter != null) {
                            fragment.adapter.refresh();
                        }
                    }
                    fragment.updateDeleteMenu();
                    selectText.setText(R.string.trans_action_unselectall);
                } else {
                    fragment.allSelected = false;
                    selectButton.setTag(1);
                    fragment.clearSelection();
                    fragment.updateDeleteMenu();
                    selectText.setText(R.string.trans_action_selectall);
                }
                break;
            }
            case 2: {
                SelectFragment.SelectAdapter selectAdapter = (SelectFragment.SelectAdapter) this.owner;
                TransferItem item = (TransferItem) this.target;
                ImageView icon = (ImageView) this.holder;
                SelectFragment fragment = selectAdapter.getFragment();
                // Toggle: a first click on an item adds it and a second click on the same item
                // removes it.
                if (fragment.selectedItems.contains(item)) {
                    fragment.selectedItems.remove(item);
                } else {
                    fragment.selectedItems.add(item);
                }
                if (fragment.selectedItems.size() > 0) {
                    // A null deleteMenu means the menu has not been built yet; once built, it is
                    // reused and only refreshed through updateDeleteMenu.
                    if (fragment.deleteMenu == null) {
                        // First selection: slide the delete menu in at the bottom of the screen.
                        fragment.deleteMenu = (RelativeLayout) LayoutInflater.from(fragment.getActivity())
                                .inflate(R.layout.history_delete_menu, null, false);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        // The menu is added to the activity view with id root, which must be a
                        // ViewGroup for the cast to succeed, and is pinned to its bottom edge.
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        ((ViewGroup) fragment.getActivity().findViewById(R.id.root)).addView(fragment.deleteMenu, params);
                        Animation animation = AnimationUtils.loadAnimation(fragment.getActivity(), R.anim.slide_in_bottom);
                        fragment.deleteMenu.startAnimation(animation);
                        // Runs after the menu is attached, so the refresh sees the new menu and
                        // the current selection count.
                        fragment.updateDeleteMenu();
                        View deleteButton = fragment.deleteMenu.findViewById(R.id.button_delete);
                        View cancelButton = fragment.deleteMenu.findViewById(R.id.button_cancel);
                        View selectButton = fragment.deleteMenu.findViewById(R.id.button_select);
                        TextView selectText = fragment.deleteMenu.findViewById(R.id.select);
                        deleteButton.setOnClickListener(new DeleteMenuClickListener(fragment, 0));
                        cancelButton.setOnClickListener(new DeleteMenuClickListener(fragment, 1));
                        // The label and tag start from allSelected, so the kind-1 listener created
                        // below begins in the state the fragment is already in.
                        if (fragment.allSelected) {
                            selectText.setText(R.string.trans_action_unselectall);
                            selectButton.setTag(0);
                        } else {
                            selectText.setText(R.string.trans_action_selectall);
                            selectButton.setTag(1);
                        }
                        selectButton.setOnClickListener(new ActionClickListener(fragment, selectButton, selectText));
                    } else {
                        fragment.updateDeleteMenu();
                    }
                } else {
                    // When the last item is removed, deleteMenu is not reset here;
                    // updateDeleteMenu alone handles the empty selection.
                    fragment.updateDeleteMenu();
                }
                // The icon state is read back from the set after the toggle, so it always matches
                // membership: for example, an add gives a selected icon and a removal gives an
                // unselected one.
                icon.setSelected(fragment.selectedItems.contains(item));
                break;
            }
            default:
                ((SelectFragment.SelectAdapter) this.owner).getFragment()
                        .handleItemClick((TransferItem) this.target, (ItemHolder) this.holder);
                break;
        }
    }

}
