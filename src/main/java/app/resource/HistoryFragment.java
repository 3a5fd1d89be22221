/*
 * Received-files page of the picker: it changes only the inherited root title and key, so the file
 * browser opens at "inbox:".
 */
package app.resource;

import cn.qshareapp.android.R;

/**
 * The picker's page of received files: the receive folders by kind ("inbox:"), browsed and picked
 * like the file browser's folders.
 */
public class HistoryFragment extends FileBrowserFragment {
    public HistoryFragment() {
        rootTitle = R.string.received_title;
        rootKey = "inbox:";
    }
}
