/*
 * A click listener that opens one item through FileOpener. It holds the adapter only to reach its
 * context.
 */
package app.ui.files;

import android.view.View;

import app.media.TransferItem;
import app.mime.FileOpener;

/**
 * The play button of a video row: plays the video with the app the system picks.
 */
public class PlayClickListener implements View.OnClickListener {
    public final BaseFileAdapter adapter;
    public final TransferItem item;

    public PlayClickListener(BaseFileAdapter adapter, TransferItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        FileOpener.open(adapter.context, item);
    }
}
