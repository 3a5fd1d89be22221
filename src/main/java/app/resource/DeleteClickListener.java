/*
 * Removes the selected sessions from the TransferFragment list on click. Each selected session row
 * goes together with the rows that follow it, up to and including a type-5 row, and a transfer
 * worker is asked to drop that session. A header with no remaining sessions below it is removed
 * too. After that, addEmptyPlaceholder runs and the delete menu closes.
 */
package app.resource;

import android.os.Handler;
import android.view.View;

import java.util.ListIterator;

import app.resource.TransferFragment.ListItem;
import app.resource.TransferFragment.SessionItem;
import app.transfer.core.BatchCallback;
import app.transfer.core.TransferManager;

public class DeleteClickListener implements View.OnClickListener
{
    public final TransferFragment owner;
    public DeleteClickListener(TransferFragment host)
    {
        owner = host;
    }

    @Override
    public void onClick(View view)
    {
        owner.allSelected = false;
        // deletedItems counts the rows seen after the current session, starting with its closing
        // type-5 row; sessionIdx counts the surviving sessions under the next header reached.
        int deletedItems = 0;
        int sessionIdx = 0;
        // Walk from the end so that a header (type 1) is reached after the sessions listed below it
        for (ListIterator<ListItem> iterator = owner.items.listIterator(owner.items.size()); iterator.hasPrevious(); )
        {
            ListItem item = iterator.previous();
            if (item.type == 5) {
                deletedItems++;
            } else {
                if (item.type == 2) {
                    if (((SessionItem) item.payload).selected) {
                        // The iterator now sits at the session's old index, so stepping forward
                        // removes its child rows through the type-5 row; with 3 children,
                        // deletedItems reaches 4 and 5 rows are removed and notified.
                        iterator.remove();
                        while (iterator.hasNext()) {
                            if (iterator.next().type == 5) {
                                iterator.remove();
                                break;
                            }
                            iterator.remove();
                        }
                        owner.adapter.notifyItemRangeRemoved(iterator.nextIndex(), deletedItems + 1);
                        TransferManager manager = TransferManager.getInstance();
                        BatchCallback session = ((SessionItem) item.payload).session;
                        // Direction 0 sessions go to fileWorker as message 8 and others to
                        // dataWorker as message 6, both with the session id and address.
                        if (session.direction == 0) {
                            Handler handler = manager.fileWorker.handler;
                            handler.sendMessage(handler.obtainMessage(8, new String[]{session.id, session.address}));
                        } else {
                            Handler handler = manager.dataWorker.handler;
                            handler.sendMessage(handler.obtainMessage(6, new String[]{session.id, session.address}));
                        }
                    } else {
                        sessionIdx++;
                    }
                    deletedItems = 0;
                } else if (deletedItems != 0) {
                    deletedItems++;
                } else if (item.type == 1) {
                    // A header whose sessions were all deleted is dropped as well.
                    if (sessionIdx == 0) {
                        iterator.remove();
                        owner.adapter.notifyItemRemoved(iterator.nextIndex());
                    }
                    sessionIdx = 0;
                }
            }
        }
        owner.addEmptyPlaceholder();
        owner.dismissDeleteMenu();
    }
}
