/*
 * Shows transfer records as one flat RecyclerView list of typed rows, either as history (page 0,
 * with a multi-select delete bar) or as the live list of one group (page 1, with device tips,
 * progress, and cancel or retry buttons). onViewCreated builds a query, runs it through a
 * HistoryList on a single-thread executor and registers that list weakly with the ChangeNotifier.
 * Results and updates then reach handleMessage on a main-thread Handler, which inserts or
 * refreshes rows. Each session expands into an optional date header, a session row, category rows
 * each followed by their file rows, and a footer. onDestroyView undoes what onViewCreated
 * registers, so the two must stay paired.
 */
package app.resource;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.calendar.ViewInflater;
import app.context.ServerManager;
import app.device.Device;
import app.context.TaskListener;
import app.history.ChangeListener;
import app.history.ChangeNotifier;
import app.media.TransferItem;
import app.mime.DisplayUtil;
import app.mime.FileOpener;
import app.mime.FileSizeFormatter;
import app.transfer.core.BatchCallback;
import app.transfer.core.QueryBuilder;
import app.transfer.core.QueryRunnable;
import app.transfer.core.TransferManager;
import app.transfer.core.HistoryList;
import app.transfer.core.TransferTask;
import cn.qshareapp.android.R;
import com.bumptech.glide.Glide;
import com.quavito.app.QSApplication;
import com.quavito.app.activity.AppInstallActivity;
import com.quavito.app.activity.FileViewActivity;
import app.util.BitOps;
import lifecycle.ExecutorHub;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TransferFragment extends ParentFragment implements HistoryList.TransferListener, Handler.Callback {
    public static final String TAG = TransferFragment.class.getName();

    public RecyclerView recyclerView;
    /**
     * Rows backing the adapter. Row types are also the view types: 0 tip, 1 date, 2 session, 3
     * category, 4 file, 5 session footer, 7 empty, 8 loading. Any other type, such as 6, is a
     * padding row that appendItems and addItemBeforeFooter keep last.
     */
    public LinkedList<ListItem> items = new LinkedList<>();
    public ItemAdapter adapter;
    public LinearLayoutManager layoutManager;
    public HistoryList transferManager;
    /**
     * 0 for history and 1 for the group's live list, read from the "page" argument and checked
     * throughout to choose behaviour.
     */
    public int pageType;
    public Handler handler;

    /**
     * Scratch results reused by every what-1 update in handleMessage; an index of -1 means that
     * row is not refreshed.
     */
    public UpdateState updateState = new UpdateState();

    public ColorStateList normalColors;
    public ColorStateList cancelColors;

    /**
     * Inset applied on all four sides of the thumbnail of media batch rows, where the mask view is
     * shown.
     */
    public int maskPadding;
    /**
     * Group id from the "grp" argument; only page 1 uses it, as the query filter value.
     */
    public long groupId = 0;

    /**
     * Added to 50dp to size padding rows; nothing in this class changes it from 0.
     */
    public int paddingHeight = 0;

    public int failTextColor;
    public int cancelTextColor;

    public Context context;
    /**
     * The bottom delete bar. It is non-null exactly while attached to the activity's root view,
     * which onBackPressed and the checkbox handler both test.
     */
    public View deleteMenuView;
    public long lastSeenTime;
    /**
     * Read when the delete bar is built to choose the select-all button's starting tag and label;
     * this class never changes it.
     */
    public boolean allSelected;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_transfer, container, false);

        // Both arguments default to 0, so a missing bundle or key gives the history page with
        // group 0.
        Bundle args = getArguments();
        if (args != null) {
            groupId = args.getLong("grp", 0);
            pageType = args.getInt("page", 0);
        }

        return root;
    }

    /**
     * Undoes onViewCreated: stops the query executor, unregisters the HistoryList, drops pending
     * handler work, and detaches the device and package listeners.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // shutdownNow discards queued tasks and interrupts a running one.
        transferManager.executor.shutdownNow();

        ChangeNotifier notifier = ChangeNotifier.getInstance();
        // Holds the notifier's lock, the same lock taken when registering, while removing entries
        // whose referent is this manager or already collected; other listeners stay.
        synchronized (notifier) {
            // drop this manager and any listener that has been collected
            Iterator<WeakReference<ChangeListener>> iterator = notifier.listeners.iterator();
            while (iterator.hasNext()) {
                ChangeListener listener = iterator.next().get();
                if (listener != null && listener != transferManager) {
                    continue;
                }
                iterator.remove();
            }
        }

        // A null token removes every pending message and posted Runnable, including the delayed
        // what-4 scroll and any IconLoader refresh posts.
        handler.removeCallbacksAndMessages(null);
        // The session listener is only added for page 1, so it is only removed there.
        if (pageType == 1) {
            ServerManager.getInstance().removeListener(sessionListener);
        }
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException;
            // swallowing it also covers a registration that failed in onViewCreated.
            QSApplication.instance.unregisterReceiver(packageReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Starts the slide-out animation and removes the bar in the same call. Clearing the field
     * makes the next checkbox click build a new bar. It needs an attached activity with a view
     * R.id.root.
     */
    public final void dismissDeleteMenu() {
        if (deleteMenuView != null) {
            ViewGroup parentView = (ViewGroup)getActivity().findViewById(R.id.root);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom);
            deleteMenuView.startAnimation(animation);
            parentView.removeView(deleteMenuView);
            deleteMenuView = null;
        }
    }

    /**
     * Every selected flag is cleared, but only the visible positions are notified. Other
     * rows pick up the cleared flag on their next bind.
     */
    public static void clearSelections(TransferFragment fragment) {
        // The visible range is read once before the loop. position counts every row, not just
        // sessions, so it matches adapter positions.
        int first = fragment.layoutManager.findFirstVisibleItemPosition();
        int last = fragment.layoutManager.findLastVisibleItemPosition();

        int position = 0;
        for (ListItem item : fragment.items) {
            if (item.type == 2) {
                SessionItem sessionItem = (SessionItem) item.payload;
                if (sessionItem.selected) {
                    sessionItem.selected = false;
                    if (position <= last && position >= first) {
                        fragment.adapter.notifyItemChanged(position);
                    }
                }
            }

            position++;
        }
    }

    /**
     * Back is consumed only to close an open delete bar.
     */
    @Override
    public boolean onBackPressed() {
        if (deleteMenuView != null) {
            dismissDeleteMenu();
            return true;
        }

        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Colors and dimensions come from the application's resources rather than the activity's.
        cancelTextColor = QSApplication.instance.getResources().getColor(R.color.trans_cancel_text);
        failTextColor = QSApplication.instance.getResources().getColor(R.color.trans_fail_text);
        normalColors = ContextCompat.getColorStateList(QSApplication.instance, R.color.trans_normal);
        cancelColors = ContextCompat.getColorStateList(QSApplication.instance, R.color.trans_cancel);

        maskPadding = QSApplication.instance.getResources().getDimensionPixelSize(R.dimen.trans_mask_padding);

        recyclerView = view.findViewById(R.id.recycler_view);
        // With change animations off, the frequent notifyItemChanged calls for progress rebind
        // rows in place instead of cross-fading them.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }
        adapter = new ItemAdapter();
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The handler runs on the main looper with this fragment as its callback, so every message
        // arrives in handleMessage on the UI thread.
        handler = new Handler(Looper.getMainLooper(), this);

        QueryBuilder queryBuilder = new QueryBuilder();
        if (pageType == 1) {
            // Page 1 restricts the query with one condition whose value and value list both hold
            // the group id. Its flag is merged into filterMask alongside adding the condition
            // itself.
            QueryBuilder.Condition filter = new QueryBuilder.Condition(4, 1);
            Long boxedGroupId = groupId;
            filter.value = boxedGroupId;
            filter.values.add(boxedGroupId);
            queryBuilder.filterMask = BitOps.combine(queryBuilder.filterMask, filter.flag);
            queryBuilder.conditions.add(filter);
        }

        // Both pages order on the same key; only the second argument differs between page 0 and
        // page 1.
        if (pageType == 0) {
            queryBuilder.addOrder(0, 1);
        } else {
            queryBuilder.addOrder(0, 0);
        }

        transferManager = new HistoryList(queryBuilder, this);
        // Single worker thread for this view; tasks submitted to it run one at a time, in order.
        transferManager.executor = Executors.newSingleThreadExecutor();

        ChangeNotifier notifier = ChangeNotifier.getInstance();
        // The loop ends at the first entry that is this manager, so it is never added twice.
        // Reaching the end without finding it appends it. Collected entries met on the way are
        // removed. Example: [collected, other] becomes [other, manager].
        synchronized (notifier) {
            // register once, pruning collected listeners on the way
            Iterator<WeakReference<ChangeListener>> iterator = notifier.listeners.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    notifier.listeners.add(new WeakReference<ChangeListener>(transferManager));
                    break;
                }
                ChangeListener listener = iterator.next().get();
                if (listener == null) {
                    iterator.remove();
                    continue;
                }
                if (listener == transferManager) {
                    break;
                }
            }
        }

        // Starts the history query on the worker thread; this method does not wait for it.
        QueryRunnable queryRunnable = new QueryRunnable(transferManager);
        transferManager.executor.submit(queryRunnable);

        if (pageType == 1)  {
            // Page 1 starts with one online tip per device already connected, then listens for
            // later arrivals and departures.
            List<Device> sessions = ServerManager.getInstance().getDevices();
            for (Device device : sessions) {
                ListItem itemTask = new ListItem();
                itemTask.type = 0;
                itemTask.payload = QSApplication.instance.getString(R.string.trans_user_online, device.profile.nickname);
                items.add(itemTask);
            }

            adapter.notifyDataSetChanged();

            ServerManager.getInstance().addListener(sessionListener);
        } else {
            // Page 0 shows a loading row until the first what-0 message removes it.
            ListItem item = new ListItem();
            item.type = 8;
            items.add(item);
            adapter.notifyDataSetChanged();
        }

        // Installs, replacements and removals can change the state of app rows. The package data
        // scheme is needed for these actions to match.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        // If registration fails, app rows only pick up install changes when they are bound again.
        try {
            QSApplication.instance.registerReceiver(packageReceiver, filter);
        } catch (Exception e) {
        }
    }

    /**
     * Each device arriving or leaving adds a tip row before the trailing padding row. Events that
     * arrive while no activity holds the fragment are dropped.
     */
    public final TaskListener sessionListener = new TaskListener() {

        @Override
        public void onAdded(Device device) {
            if (getActivity() == null) {
                return;
            }

            ListItem item = new ListItem();
            item.type = 0;
            item.payload = QSApplication.instance.getString(R.string.trans_user_online, device.profile.nickname);
            // Inserted before a trailing padding row if one is present.
            addItemBeforeFooter(TransferFragment.this, item);
        }

        @Override
        public void onRemoved(Device device) {
            if (getActivity() == null) {
                return;
            }

            ListItem item = new ListItem();
            item.type = 0;
            item.payload = QSApplication.instance.getString(R.string.trans_user_offline, device.profile.nickname);
            addItemBeforeFooter(TransferFragment.this, item);
        }

        @Override
        public void onProgress(int commandId, int state, int reason) {
        }
    };

    /**
     * Forwards the changed package name as a what-3 message, so the visible app rows are checked
     * in handleMessage.
     */
    public final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getData() != null) {
                String packageName = intent.getData().getSchemeSpecificPart();

                handler.sendMessage(handler.obtainMessage(3, packageName));
            }
        }
    };

    /**
     * Dispatches on msg.what: 0 brings a LinkedList of rows, 1 a TransferTask whose status may
     * have changed, 2 a new BatchCallback session, 3 a package name whose install state changed,
     * and 4 asks for a scroll to the last row. Every message is reported handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 0) {
            // Removes every loading row. After remove(), nextIndex() equals the removed row's
            // former position, which is what the adapter must be told. Example: loading row at 0,
            // so next() then remove() leaves nextIndex() at 0.
            if (pageType == 0 && items.size() > 0) {
                ListIterator<ListItem> iterator = items.listIterator();
                while (iterator.hasNext()) {
                    ListItem item = iterator.next();
                    if (item.type == 8) {
                        iterator.remove();
                        adapter.notifyItemRemoved(iterator.nextIndex());
                    }
                }
            }

            appendItems((LinkedList<ListItem>) msg.obj);
            // Runs after the append, so the empty row appears only when nothing was added.
            addEmptyPlaceholder();
            if (1 == pageType) {
                // Page 1 scrolls to the newest row half a second later through a what-4 message.
                handler.sendEmptyMessageDelayed(4, 500);
            }
        } else if (msg.what == 1) {
            TransferTask task = (TransferTask) msg.obj;

            // Reset before the search, so a task that is not found leaves every index at -1 and
            // nothing is notified.
            updateState.sessionItem = null;
            updateState.categoryItem = null;
            updateState.categoryIndex = -1;
            updateState.sessionIndex = -1;
            updateState.fileIndex = -1;

            int acc = 0;
            int index = 0;
            // Walks the rows in order. A session row with the task's key starts the search,
            // category rows seen after it are remembered, and the first file row with the task's
            // id ends it. Reaching a footer first means the file is not in that session, so
            // everything is reset.
            for (ListItem item : items) {
                if (item.type == 2 && TextUtils.equals(((SessionItem) item.payload).session.id, task.getKey())) {
                    updateState.sessionItem = item;
                    updateState.sessionIndex = index;
                } else {
                    if (item.type == 5 && updateState.sessionIndex >= 0) { // footer
                        updateState.sessionItem = null;
                        updateState.categoryItem = null;
                        updateState.categoryIndex = -1;
                        updateState.sessionIndex = -1;
                        updateState.fileIndex = -1;
                        break;
                    }

                    if (item.type == 3 && updateState.sessionIndex >= 0) { // category
                        updateState.categoryItem = item;
                        updateState.categoryIndex = index;
                    } else if (item.type == 4 && updateState.sessionIndex >= 0
                            && task.getId() == ((TransferTask) item.payload).getId()) { // file
                        updateState.fileIndex = index;
                        // If the row's stored status changed, the category summary is recounted
                        // and, on page 1, the session state is recomputed; all three rows are then
                        // refreshed. If it did not change, the category and session indices are
                        // cleared, so only the file row rebinds.
                        if (item.state != task.getStatus()) {
                            item.state = task.getStatus();

                            if (updateState.categoryItem != null) {
                                CategoryItem category = (CategoryItem) updateState.categoryItem.payload;
                                // Counts the category's tasks whose status is 0 and rewrites the
                                // summary. Example: 4 tasks, 3 of them at status 0, gives "(3/4)".
                                for (TransferTask categoryTask : category.tasks) {
                                    if (categoryTask.getStatus() == 0) {
                                        acc++;
                                    }
                                }

                                category.summary = new StringBuilder("(").append(acc).append("/")
                                        .append(category.tasks.size())
                                        .append(")")
                                        .toString();
                            }

                            if (updateState.sessionItem != null && pageType == 1) {
                                ((SessionItem) updateState.sessionItem.payload).updateState();
                            }
                            break;
                        }

                        updateState.categoryIndex = -1;
                        updateState.sessionIndex = -1;
                        break;
                    }
                }

                index++;
            }

            // Only indices above 0 are notified; -1 means the row is not refreshed.
            if (updateState.fileIndex > 0) {
                adapter.notifyItemChanged(updateState.fileIndex);
            }

            if (updateState.categoryIndex > 0) {
                adapter.notifyItemChanged(updateState.categoryIndex);
            }

            if (updateState.sessionIndex > 0) {
                adapter.notifyItemChanged(updateState.sessionIndex);
            }
            return true;
        } else if (msg.what == 2) {
            BatchCallback session = (BatchCallback) msg.obj;

            // A session already listed is not added again.
            for (ListItem item : items) {
                if (item.type == 2 && TextUtils.equals(session.id, ((SessionItem) item.payload).session.id)) {
                    return true;
                }
            }

            LinkedList<ListItem> newItems = new LinkedList<>();
            // The time of the last footer row, which is the start of the day of the last listed
            // session. It stays 0 when there is no footer, so a date header is always added in
            // that case.
            long time = 0;
            if (items.size() > 0) {
                ListIterator<ListItem> iterator = items.listIterator(items.size());
                while (iterator.hasPrevious()) {
                    ListItem item = iterator.previous();
                    if (item.type == 5) {
                        time = item.time;
                        break;
                    }
                }
            }

            // When the new session falls on that same day, addSessionItems skips the date header.
            addSessionItems(session, newItems, time);
            appendItems(newItems);
            if (1 == pageType) {
                handler.sendEmptyMessageDelayed(4, 500);
            }
            return true;
        } else if (msg.what == 3) {
            // Only the visible positions are checked. Other rows read install state again
            // when next bound.
            String pkgName = (String) msg.obj;

            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            // With no row visible both positions are -1.
            for (int i = Math.max(first, 0); i <= last; i++) {
                // Adapter positions equal list indices, so the visible positions index items
                // directly.
                ListItem item = items.get(i);
                if (item.type == 4) {
                    TransferTask task = (TransferTask) item.payload;
                    if (task.isTypeFive() && TextUtils.equals(task.getAppId(), pkgName)) {
                        adapter.notifyItemChanged(i);
                    }
                }
            }
        } else if (msg.what == 4) {
            recyclerView.smoothScrollToPosition(items.size() - 1);
        }

        return true;
    }

    /**
     * Counts selected session rows across the whole list, not just the visible ones, and shows the
     * count, as "999+" above 999. The delete button is enabled only when at least one session is
     * selected. Nothing happens while the bar is closed.
     */
    public void updateSelectionCount() {
        if (deleteMenuView != null) {
            TextView countView = deleteMenuView.findViewById(R.id.multi_count);
            int count = 0;

            for (ListItem item : items) {
                if (item.type == 2) {
                    SessionItem session = (SessionItem) item.payload;
                    if (session.selected) {
                        ++count;
                    }
                }
            }
            if (count > 999) {
                countView.setText("999+");
            } else {
                countView.setText(String.format("%d", count));
            }

            final View deleteView = deleteMenuView.findViewById(R.id.button_delete);

            if (count == 0) {
                deleteView.setEnabled(false);
            } else {
                deleteView.setEnabled(true);
            }
        }
    }

    /**
     * Builds one session's rows into destList and returns the start of its local day. The rows
     * are: a date header only when that day differs from lastTime, the session row, one block per
     * non-empty task list in the order apps, images, music, videos, files, then a footer. Every
     * row's time is the day start.
     */
    public final long addSessionItems(BatchCallback session, List<ListItem> destList, long lastTime) {
        long timeStamp;
        // Truncates the session time to midnight in the default time zone. Example: sessions at
        // 18:40 and 09:05 on one date both give that date's 00:00, so the second gets no header
        // when passed the first's value.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(session.timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        timeStamp = calendar.getTimeInMillis();

        if (timeStamp != lastTime) {
            ListItem timeHeader = new ListItem();
            timeHeader.type = 1;
            timeHeader.time = timeStamp;

            Locale defaultLocale = Locale.getDefault();
            Date date = new Date(session.timestamp);
            // Simplified and traditional Chinese locales get a fixed year-month-day pattern; every
            // other locale uses its default date format.
            if (defaultLocale.equals(Locale.SIMPLIFIED_CHINESE)
                    || defaultLocale.equals(Locale.TRADITIONAL_CHINESE)) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                timeHeader.payload = formatter.format(date);
            } else {
                DateFormat formatter = DateFormat.getDateInstance();
                timeHeader.payload = formatter.format(date);
            }

            destList.add(timeHeader);
        } else {
            timeStamp = lastTime;
        }

        ListItem sessionItem = new ListItem();
        sessionItem.time = timeStamp;
        sessionItem.type = 2;

        SessionItem si = new SessionItem();
        // Direction 1 gives the receive title and icon; any other value gives the send ones.
        if (session.direction == 1) {
            si.title = QSApplication.instance.getString(R.string.trans_session_recv_title, session.name);
            si.iconRes = R.drawable.recv;
        } else {
            si.title = QSApplication.instance.getString(R.string.trans_session_send_title, session.name);
            si.iconRes = R.drawable.send;
        }
        si.subtitle = QSApplication.instance.getString(R.string.trans_session_task_sum,
                session.getCount(), FileSizeFormatter.format(QSApplication.instance, session.size));
        si.session = session;
        sessionItem.payload = si;
        destList.add(sessionItem);

        addCategory(5 /* APK */, si.session.apps, destList, timeStamp);
        addCategory(1, si.session.images, destList, timeStamp);
        addCategory(2, si.session.music, destList, timeStamp);
        addCategory(3, si.session.videos, destList, timeStamp);
        addCategory(0, si.session.files, destList, timeStamp);

        // On page 1 the session state is computed here, so the row shows its retry or cancel
        // button on first bind.
        if (1 == pageType) {
            ((SessionItem) sessionItem.payload).updateState();
        }

        ListItem footer = new ListItem();
        footer.time = timeStamp;
        footer.type = 5;
        // The footer carries the day start, which handleMessage reads back when the next session
        // arrives.
        destList.add(footer);

        return timeStamp;
    }

    /**
     * Appends srcList while keeping a trailing padding row (type 6) last. The insert is notified
     * while the padding row is detached, so the range starts where the new rows begin. Example: 5
     * rows ending in padding; padding is removed, 3 rows go to 4..6 and are notified, and padding
     * returns at 7.
     */
    public final void appendItems(LinkedList<ListItem> srcList) {
        ListItem anchor = null;
        if (items.size() > 0) {
            if (items.getLast().type == 6) {
                anchor = items.removeLast();
            }
        }
        int oldCount = items.size();
        items.addAll(srcList);

        adapter.notifyItemRangeInserted(oldCount, items.size() - oldCount);
        if (anchor != null) {
            items.add(anchor);
        }
    }

    /**
     * Adds nothing for an empty list. Otherwise it adds a category row, then one file row per task
     * in list order, and sets the summary to "(done/total)", counting status-0 tasks as done. The
     * category keeps the same list object, so the recount in handleMessage walks these same tasks.
     */
    public final void addCategory(int type, List<TransferTask> tasks, List<ListItem> destList, long time) {
        if (tasks.size() > 0) {
            ListItem item = new ListItem();
            item.type = 3;
            item.time = time;
            CategoryItem category = new CategoryItem();
            // Type 5 is apps, 3 video, 2 audio and 1 image; any other value gets the generic file
            // category.
            if (type == 5) {
                category.titleRes = R.string.trans_cat_app;
                category.iconRes = R.drawable.app;
            } else if (type == 3) {
                category.titleRes = R.string.trans_cat_video;
                category.iconRes = R.drawable.video;
            } else if (type == 2) {
                category.titleRes = R.string.trans_cat_audio;
                category.iconRes = R.drawable.music;
            } else if (type == 1) {
                category.titleRes = R.string.trans_cat_image;
                category.iconRes = R.drawable.image;
            } else {
                category.titleRes = R.string.trans_cat_file;
                category.iconRes = R.drawable.file;
            }
            category.tasks = tasks;
            item.payload = category;
            destList.add(item);

            int acc = 0;
            for (TransferTask task : tasks) {
                ListItem li = new ListItem();
                li.type = 4;
                li.time = time;
                li.payload = task;
                li.state = task.getStatus();

                // App rows start as not installed; an IconLoader recomputes subState when the row
                // is bound as finished.
                if (task.isTypeFive()) {
                    li.subState = 2; // 0 file present, 1 file missing, 2 app not installed, 3 app installed
                }
                destList.add(li);

                if (li.state == 0) {
                    ++acc;
                }
            }

            category.summary = new StringBuilder("(").append(acc).append("/")
                    .append(category.tasks.size())
                    .append(")")
                    .toString();
        }
    }

    /**
     * Page 0 only. Inserts the empty row at the top when there are no rows or the only row is
     * padding. Example: a query that returns nothing after the loading row was removed leaves 0
     * rows, so the empty row is added.
     */
    public final void addEmptyPlaceholder() {
        if (pageType != 0) {
            return;
        }

        if (items.size() == 0 || (items.size() == 1 && items.getLast().type == 6)) {
            ListItem empty = new ListItem();
            empty.type = 7;
            items.add(0, empty);
            adapter.notifyItemInserted(0);
        }
    }

    /**
     * Same as appendItems for one row: it goes just before a trailing padding row if there is one,
     * otherwise at the end.
     */
    public static void addItemBeforeFooter(TransferFragment fragment, ListItem item) {
        ListItem anchor = null;
        if (fragment.items.size() > 0) {
            if (fragment.items.getLast().type == 6) {
                anchor = fragment.items.removeLast();
            }
        }
        int oldCount = fragment.items.size();
        fragment.items.add(item);

        fragment.adapter.notifyItemInserted(oldCount);
        if (anchor != null) {
            fragment.items.add(anchor);
        }
    }

    /**
     * The view types are the ListItem.type values, unchanged.
     */
    public class ItemAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            BaseHolder holder;
            if (viewType == 0) {
                View view = ViewInflater.inflate(parent, R.layout.trans_user_tips, parent, false);
                holder = new UserTipsHolder(view);
            } else if (viewType == 1) {
                View view = ViewInflater.inflate(parent, R.layout.trans_date_item, parent, false);
                holder = new DateHolder(view);
            } else if (viewType == 2) {
                View view = ViewInflater.inflate(parent, R.layout.trans_session_header, parent, false);
                holder = new SessionHolder(view);
            } else if (viewType == 3) {
                View view = ViewInflater.inflate(parent, R.layout.trans_category_header, parent, false);
                holder = new CategoryHolder(view);
            } else if (viewType == 4) {
                View view = ViewInflater.inflate(parent, R.layout.trans_main_item, parent, false);
                holder = new TransferHolder(view);
            } else if (viewType == 5) {
                View view = ViewInflater.inflate(parent, R.layout.trans_session_tail, parent, false);
                holder = new FooterHolder(view);
            } else if (viewType == 7) {
                View view = ViewInflater.inflate(parent, R.layout.trans_nodata_item, parent, false);
                holder = new NoDataHolder(view);
            } else if (viewType == 8) {
                View view = ViewInflater.inflate(parent, R.layout.trans_loading_item, parent, false);
                holder = new LoadingHolder(view);
            } else {
                // Any other type, including 6, becomes a padding row whose height is paddingHeight
                // plus 50dp.
                View view = ViewInflater.inflate(parent, R.layout.trans_padding_item, parent, false);
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = paddingHeight + DisplayUtil.dpToPx(50);
                holder = new PaddingHolder(view);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            BaseHolder baseHolder = (BaseHolder) holder;
            // Neighbours are looked up only for holders that ask for them. itemAt returns null
            // past either end, so the first row has no previous and the last row has no next.
            ListItem next = baseHolder.needsNextItem() ? itemAt(position + 1) : null;
            ListItem prev = baseHolder.needsPreviousItem() ? itemAt(position - 1) : null;
            baseHolder.bind(items.get(position), prev, next, position);
        }

        public final ListItem itemAt(int position) {
            if (items.size() > position && position >= 0) {
                return items.get(position);
            }

            return null;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).type;
        }
    }

    public class LoadingHolder extends PlaceholderHolder {

        public LoadingHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public class NoDataHolder extends PlaceholderHolder {

        public NoDataHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public class FooterHolder extends PlaceholderHolder {

        public FooterHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public class PaddingHolder extends PlaceholderHolder {

        public PaddingHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Shared by rows with nothing to bind: footer, loading, empty and padding.
     */
    public class PlaceholderHolder extends BaseHolder {

        public PlaceholderHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void bind(ListItem item, ListItem prevItem, ListItem nextItem, int position) {
        }

        @Override
        public boolean needsNextItem() {
            return false;
        }

        @Override
        public boolean needsPreviousItem() {
            return false;
        }
    }

    public class UserTipsHolder extends BaseHolder {

        public final TextView userInfoView;

        public UserTipsHolder(@NonNull View itemView) {
            super(itemView);

            userInfoView = itemView.findViewById(R.id.user_info);
        }

        @Override
        public void bind(ListItem item, ListItem prevItem, ListItem nextItem, int position) {
            if (item.type == 0) {
                userInfoView.setText((String) item.payload);
            }
        }

        @Override
        public boolean needsNextItem() {
            return false;
        }

        @Override
        public boolean needsPreviousItem() {
            return false;
        }
    }

    public class DateHolder extends BaseHolder {
        public final TextView dateView;

        public DateHolder(@NonNull View itemView) {
            super(itemView);
            dateView = itemView.findViewById(R.id.date);
        }

        @Override
        public void bind(ListItem item, ListItem prevItem, ListItem nextItem, int position) {
            if (item.type == 1) {
                dateView.setText((String) item.payload);
            }
        }

        @Override
        public boolean needsNextItem() {
            return false;
        }

        @Override
        public boolean needsPreviousItem() {
            return false;
        }
    }

    /**
     * Session row. Page 0 shows a selection checkbox; page 1 shows a retry or cancel button chosen
     * from SessionItem.state. currentItem is the bound SessionItem that both click handlers act
     * on.
     */
    public class SessionHolder extends BaseHolder {
        public final ImageView icon;
        public final TextView sessionTitle;
        public final TextView fileSum;
        public final ImageView actionView;
        public final CheckBox checkBox;

        public SessionItem currentItem;

        public SessionHolder(@NonNull View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.icon);
            sessionTitle = itemView.findViewById(R.id.session_title);
            fileSum = itemView.findViewById(R.id.file_sum);
            actionView = itemView.findViewById(R.id.action);
            checkBox = itemView.findViewById(R.id.select_chkbox);

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection is stored on the SessionItem, so it survives recycling and
                    // bind restores it.
                    currentItem.selected = checkBox.isChecked();
                    // The first selection builds the delete bar, adds it at the bottom of the
                    // activity's R.id.root view using RelativeLayout params, and slides it in.
                    // Later clicks only refresh the count.
                    if (deleteMenuView == null) {
                        LayoutInflater inflater = LayoutInflater.from(TransferFragment.this.getActivity());
                        deleteMenuView = inflater.inflate(R.layout.history_delete_menu, null, false);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                        ViewGroup parentView = (ViewGroup) TransferFragment.this.getActivity().findViewById(R.id.root);
                        parentView.addView(deleteMenuView, params);

                        Animation animation = AnimationUtils.loadAnimation(TransferFragment.this.getActivity(), R.anim.slide_in_bottom);
                        deleteMenuView.startAnimation(animation);

                        updateSelectionCount();

                        final View deleteView = deleteMenuView.findViewById(R.id.button_delete);
                        final View cancelView = deleteMenuView.findViewById(R.id.button_cancel);
                        final View selectAllView = deleteMenuView.findViewById(R.id.button_select);
                        final TextView selectText = deleteMenuView.findViewById(R.id.select);

                        // When allSelected is set, the tag is 0 with the unselect-all label;
                        // otherwise it is 1 with the select-all label. The select-all listener
                        // receives both views.
                        if (allSelected) {
                            selectAllView.setTag(0);
                            selectText.setText(R.string.trans_action_unselectall);
                        } else {
                            selectAllView.setTag(1);
                            selectText.setText(R.string.trans_action_selectall);
                        }

                        deleteView.setOnClickListener(new DeleteClickListener(TransferFragment.this));
                        cancelView.setOnClickListener(new CancelClickListener(TransferFragment.this));
                        selectAllView.setOnClickListener(new SelectAllClickListener(TransferFragment.this, selectAllView, selectText));
                    } else {
                        updateSelectionCount();
                    }
                }
            });

            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tag 0 is retry and tag 1 is cancel, as set in bind; a null tag means bind
                    // never showed the button.
                    Integer tag = (Integer) actionView.getTag();
                    if (tag == null) {
                        return;
                    }

                    if (tag == 0) {
                        // Retry needs the peer to still be connected, looked up by the session's
                        // address; otherwise a toast reports the disconnect.
                        Device device = ServerManager.getInstance().findDevice(currentItem.session.address);
                        if (device == null) {
                            Toast.makeText(QSApplication.instance, R.string.trans_user_disconnect, Toast.LENGTH_SHORT).show();
                        } else {
                            TransferManager manager = TransferManager.getInstance();
                            BatchCallback session = currentItem.session;
                            Handler workerHandler = manager.dataWorker.handler;
                            // Message 8 to the data worker carries the session id and address as a
                            // two-element array.
                            workerHandler.sendMessage(workerHandler.obtainMessage(8,
                                    new String[]{session.id, session.address}));
                        }
                    } else if (tag == 1) {
                        TransferManager manager = TransferManager.getInstance();
                        BatchCallback session = currentItem.session;
                        // Cancel goes to the file worker as message 9 when direction is 0, and to
                        // the data worker as message 7 otherwise; both carry the id and address.
                        if (session.direction == 0) {
                            Handler workerHandler = manager.fileWorker.handler;
                            workerHandler.sendMessage(workerHandler.obtainMessage(9,
                                    new String[]{session.id, session.address}));
                        } else {
                            Handler workerHandler = manager.dataWorker.handler;
                            workerHandler.sendMessage(workerHandler.obtainMessage(7,
                                    new String[]{session.id, session.address}));
                        }
                    }
                }
            });
        }

        @Override
        public void bind(ListItem item, ListItem prevItem, ListItem nextItem, int position) {
            if (item.type == 2) {
                currentItem = (SessionItem) item.payload;
                sessionTitle.setText(currentItem.title);
                fileSum.setText(currentItem.subtitle);
                icon.setImageResource(currentItem.iconRes);

                if (pageType == 0) {
                    checkBox.setChecked(currentItem.selected);
                    checkBox.setVisibility(View.VISIBLE);
                } else if (pageType == 1) {
                    // Hidden first, so a recycled holder does not keep another session's button.
                    // It then shows retry (tag 0) for state 2 only when direction is 1, cancel
                    // (tag 1) for state 1, and nothing for state 0.
                    actionView.setVisibility(View.GONE);

                    if (currentItem.state == 2 && currentItem.session.direction == 1) {
                        actionView.setImageResource(R.drawable.retry_all);
                        actionView.setVisibility(View.VISIBLE);
                        actionView.setTag(0);
                    } else if (currentItem.state == 1) {
                        actionView.setImageResource(R.drawable.cancel_btn);
                        actionView.setVisibility(View.VISIBLE);
                        actionView.setTag(1);
                    }
                }
            }
        }

        @Override
        public boolean needsNextItem() {
            return false;
        }

        @Override
        public boolean needsPreviousItem() {
            return false;
        }
    }

    public class CategoryHolder extends BaseHolder {
        public final ImageView icon;
        public final TextView categoryName;
        public final TextView fileSum;
        public final View separatorLine;


        public CategoryHolder(@NonNull View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.icon);
            categoryName = itemView.findViewById(R.id.category_name);
            fileSum = itemView.findViewById(R.id.file_sum);
            separatorLine = itemView.findViewById(R.id.separator_line);
        }

        @Override
        public void bind(ListItem item, ListItem prevItem, ListItem nextItem, int position) {
            if (item.type == 3) {
                CategoryItem category = (CategoryItem) item.payload;
                categoryName.setText(category.titleRes);
                fileSum.setText(category.summary);
                icon.setImageResource(category.iconRes);

                // The line is drawn when the previous row is a file row, which happens when this
                // category follows another category of the same session.
                if (prevItem != null && prevItem.type == 4) {
                    separatorLine.setVisibility(View.VISIBLE);
                } else {
                    separatorLine.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public boolean needsNextItem() {
            return false;
        }

        @Override
        public boolean needsPreviousItem() {
            return true;
        }
    }

    /**
     * File row. bind fills the title, thumbnail, size text and one status view. The action
     * button's tag tells the click handler what to do: 0 open or play, 3 launch or install an app,
     * 1 cancel.
     */
    public class TransferHolder extends BaseHolder {
        public final TextView titleView;
        public final ImageView thumbView;
        public final ImageView thumbMaskView;
        public final TextView fileInfoView;
        public final ProgressBar progressBar;
        public final View separatorLine;
        public final Button actionButton;
        public final TextView statusText;
        public final View successView;

        public TransferTask file;
        public IconLoader iconTask;
        public ListItem item;

        public TransferHolder(@NonNull View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title);
            thumbView = itemView.findViewById(R.id.thumb);
            thumbMaskView  = itemView.findViewById(R.id.thumb_mask);
            fileInfoView = itemView.findViewById(R.id.file_info);
            progressBar = itemView.findViewById(R.id.progress_bar);
            separatorLine = itemView.findViewById(R.id.separator_line);
            actionButton = itemView.findViewById(R.id.action_btn);
            statusText = itemView.findViewById(R.id.status_text);
            successView = itemView.findViewById(R.id.success_view);

            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Integer tag = (Integer) actionButton.getTag();
                    if (tag != null) {
                        if (tag == 0) {
                            // Image tasks open in the viewer. With getCount() of 0 the file list
                            // is built right here; otherwise FileListTask builds it on a
                            // background thread behind a progress dialog.
                            if (file.isTypeOne()) {
                                if (file.getCount() == 0) {
                                    List<File> dirFiles = file.listFiles2();
                                    ArrayList<TransferItem> srcList = new ArrayList<>();
                                    for (File dirFile : dirFiles) {
                                        TransferItem transferItem = new TransferItem(3);
                                        transferItem.path = dirFile.getAbsolutePath();
                                        srcList.add(transferItem);
                                    }
                                    FileOpener.openFiles(TransferFragment.this.getActivity(), srcList, 0, null, false, null);
                                } else {
                                    new FileListTask().execute(new TransferTask[]{file});
                                }
                            } else if (file.getCount() != 0) {
                                Intent intent = new Intent(TransferFragment.this.getContext(), FileViewActivity.class);
                                intent.putExtra("path", file.getThumbnail());
                                TransferFragment.this.startActivity(intent);
                            } else {
                                TransferItem transferItem = new TransferItem(4);
                                transferItem.path = file.getThumbnail();
                                FileOpener.open(TransferFragment.this.getActivity(), transferItem);
                            }
                        } else if (tag == 3) {
                            // Tag 3 covers both launch and install. An app installed at the task's
                            // id and version is launched. Otherwise the saved package file goes to
                            // AppInstallActivity, or a toast says the file is deleted.
                            if (AppInstallActivity.isPackageInstalled(file.getAppId(), file.getAppVersion())) {
                                String packageName = file.getAppId();
                                Activity activity = TransferFragment.this.getActivity();
                                PackageManager packageManager = QSApplication.instance.getPackageManager();
                                // One toast covers all three failures: no launch intent, no
                                // activity, or an exception while starting.
                                boolean started = true;
                                try {
                                    Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
                                    if (launchIntent != null && activity != null) {
                                        activity.startActivity(launchIntent);
                                    } else {
                                        started = false;
                                    }
                                } catch (Exception e) {
                                    started = false;
                                }
                                if (!started) {
                                    Toast.makeText(QSApplication.instance, R.string.trans_run_app_failed, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                if (file.getSaveFile().exists()) {
                                    Intent intent = AppInstallActivity.newIntent(file.getThumbnail(), file.getCount() != 0);
                                    TransferFragment.this.startActivity(intent);
                                } else {
                                    Toast.makeText(QSApplication.instance, R.string.trans_status_file_delete, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else if (tag == 1) {
                            TransferManager manager = TransferManager.getInstance();
                            TransferTask task = file;
                            // Cancel goes to the file worker as message 6 for rank 0, and to the
                            // data worker as message 5 otherwise, with the task itself.
                            if (task.getRank() == 0) {
                                Handler workerHandler = manager.fileWorker.handler;
                                workerHandler.sendMessage(workerHandler.obtainMessage(6, task));
                            } else {
                                Handler workerHandler = manager.dataWorker.handler;
                                workerHandler.sendMessage(workerHandler.obtainMessage(5, task));
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void bind(ListItem item, ListItem prevItem, ListItem nextItem, int position) {
            this.item = item;
            if (item.type == 4) {
                TransferTask task = (TransferTask) item.payload;
                this.file = task;
                int fileIcon;
                int titleRes;

                // The icon and batch title come from the first type check that holds. Plain files
                // use the folder icon when getCount() is nonzero.
                if (task.isTypeFive()) {
                    fileIcon = R.drawable.inbox_app;
                    titleRes = R.string.trans_batch_app;
                } else if (task.isTypeOne()) {
                    fileIcon = R.drawable.inbox_image;
                    titleRes = R.string.trans_batch_image;
                } else if (task.isTypeTwo()) {
                    fileIcon = R.drawable.inbox_music;
                    titleRes = R.string.trans_batch_music;
                } else if (task.isTypeThree()) {
                    fileIcon = R.drawable.inbox_video;
                    titleRes = R.string.trans_batch_video;
                } else if (task.getCount() == 0) {
                        fileIcon = R.drawable.inbox_misc;
                        titleRes = R.string.trans_batch_file;
                } else {
                    fileIcon = R.drawable.inbox_folder;
                    titleRes = R.string.trans_batch_file;
                }

                // A getCount() of 0 or 3 marks a single item, titled by its path with no mask.
                // Other counts show the batch title with its count for media types, or the path
                // for plain files.
                if (task.getCount() == 0 || task.getCount() == 3) {
                    thumbView.setPadding(0, 0, 0, 0);
                    thumbMaskView.setVisibility(View.GONE);
                    titleView.setText(task.getPath());
                } else {
                    boolean fileOnly = !task.isTypeFive() && !task.isTypeTwo() && !task.isTypeOne() && !task.isTypeThree();
                    if (fileOnly)  {
                        thumbView.setPadding(0, 0, 0, 0);
                        thumbMaskView.setVisibility(View.GONE);
                        titleView.setText(task.getPath());
                    } else {
                        thumbMaskView.setVisibility(View.VISIBLE);
                        thumbView.setPadding(maskPadding, maskPadding, maskPadding, maskPadding);
                        String title = QSApplication.instance.getString(titleRes, task.getBatchCount());
                        titleView.setText(title);
                    }
                }

                // The thumbnail, with the category's icon until it is loaded.
                Glide.with(TransferFragment.this).load((String) task.columns[9])
                        .placeholder(fileIcon)
                        .into(thumbView);

                String fileInfo;
                // Single items show the total size at status 0 and transferred/total otherwise;
                // batches add the batch count to the same figures.
                if (task.getCount() == 0 || task.getCount() == 3) {
                    if (task.getStatus() == 0) {
                        fileInfo = FileSizeFormatter.format(QSApplication.instance, task.getTotalBytes());
                    } else {
                        fileInfo = QSApplication.instance.getString(R.string.trans_file_info_running,
                                FileSizeFormatter.format(QSApplication.instance, task.getTransferredBytes()),
                                FileSizeFormatter.format(QSApplication.instance, task.getTotalBytes()));
                    }
                } else {
                    if (task.getStatus() == 0) {
                        fileInfo = QSApplication.instance.getString(R.string.trans_dir_info_success,
                                task.getBatchCount(), FileSizeFormatter.format(QSApplication.instance, task.getTotalBytes()));
                    } else {
                        fileInfo = QSApplication.instance.getString(R.string.trans_dir_info_running,
                                task.getBatchCount(), FileSizeFormatter.format(QSApplication.instance, task.getTransferredBytes()),
                                FileSizeFormatter.format(QSApplication.instance, task.getTotalBytes()));
                    }
                }
                fileInfoView.setText(fileInfo);

                // Holders are reused, so every status view is hidden first and exactly one branch
                // below shows the right one.
                successView.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                // Status 0 is finished. Rank 0 only shows the done mark. Other ranks cancel this
                // holder's earlier IconLoader, start a new one, and show buttons from the current
                // subState at once; the loader corrects them later if the state differs.
                if (task.getStatus() == 0) {
                    progressBar.setVisibility(View.GONE);
                    if (task.getRank() == 0) {
                        successView.setVisibility(View.VISIBLE);
                    } else {
                        if (iconTask != null) {
                            iconTask.future.cancel(true);
                        }
                        iconTask = new IconLoader(this, this.item);
                        iconTask.future = ExecutorHub.getInstance().executor.submit(iconTask);

                        updateActions(this.item);
                    }
                } else if ((task.getStatus() == 20 || task.getStatus() == 10) && pageType == 1) {
                    // Status 20 or 10 on page 1 shows progress and a cancel button (tag 1). The
                    // percent is transferred * 100 / total, or 0 when total is 0. Example: 512 of
                    // 2048 bytes gives 25.
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(task.getStatus() == 0 ? 100 :
                            (task.getTotalBytes() == 0 ? 0 : (int) (task.getTransferredBytes() * 100 / task.getTotalBytes())));

                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setTag(1);
                    actionButton.setText(R.string.trans_action_cancel);
                    actionButton.setBackgroundResource(R.drawable.qz_uc);
                    actionButton.setTextColor(cancelColors);
                } else if ((task.getStatus() == 30)  && pageType == 1) {
                    // Status 30 on page 1 shows the cancelled text.
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(R.string.trans_status_cancel);
                    statusText.setTextColor(cancelTextColor);
                } else {
                    // Any other status is shown as a failure. Page 1 uses the link-error text for
                    // 600, the full text for 400 and the generic text otherwise. Page 0 shows the
                    // generic text for every such status, including 10, 20 and 30.
                    if (pageType == 1) {
                        if (task.getStatus() == 600) {
                            statusText.setText(R.string.trans_status_link_error);
                        } else if (task.getStatus() == 400) {
                            statusText.setText(R.string.trans_status_full);
                        } else {
                            statusText.setText(R.string.trans_status_error);
                        }
                    } else {
                        statusText.setText(R.string.trans_status_error);
                    }

                    statusText.setVisibility(View.VISIBLE);
                    statusText.setTextColor(failTextColor);

                }

                // Before a category or footer row the separator is INVISIBLE, so it keeps its
                // space. It is visible before other rows and at the end of the list.
                if (nextItem != null) {
                    if (nextItem.type == 3 || nextItem.type == 5) {
                        separatorLine.setVisibility(View.INVISIBLE);
                    } else {
                        separatorLine.setVisibility(View.VISIBLE);
                    }
                } else {
                    separatorLine.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public boolean needsNextItem() {
            return true;
        }

        @Override
        public boolean needsPreviousItem() {
            return false;
        }

        /**
         * Sets the buttons of finished rank-1 rows from item.subState; for other ranks it only
         * hides the button. The identity check ignores calls for an item this holder no longer
         * shows, such as when an IconLoader finishes after the holder was rebound.
         */
        public void updateActions(ListItem curItem) {
            if (item != curItem) {
                return;
            }

            TransferTask task = file;
            actionButton.setVisibility(View.GONE);
            if (task.getRank() == 1) {
                if (item.subState == 1) {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(R.string.trans_status_file_delete);
                    statusText.setTextColor(failTextColor);
                } else if (item.subState == 0) {
                    actionButton.setVisibility(View.VISIBLE);
                    // Video and audio get the play label; both labels keep tag 0.
                    if (task.isTypeThree() || task.isTypeTwo()) {
                        actionButton.setText(R.string.trans_action_play);
                        actionButton.setTag(0);
                    } else {
                        actionButton.setText(R.string.trans_action_open);
                        actionButton.setTag(0);
                    }
                    actionButton.setBackgroundResource(R.drawable.qz_cu);
                    actionButton.setTextColor(normalColors);
                } else if (item.subState == 3) {
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setText(R.string.trans_action_open);
                    actionButton.setTag(3);
                    actionButton.setBackgroundResource(R.drawable.qz_cu);
                    actionButton.setTextColor(normalColors);
                } else if (item.subState == 2) {
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setText(R.string.trans_action_install);
                    actionButton.setTag(3);
                    actionButton.setBackgroundResource(R.drawable.qz_cu);
                    actionButton.setTextColor(normalColors);
                }
            }
        }
    }

    /**
     * Checks file and install state for one file row on ExecutorHub's executor. It holds the
     * holder through a WeakReference, so a pending check does not keep a recycled view reachable.
     * It remembers subState at creation so it posts a refresh only when the state changes.
     */
    public class IconLoader implements Runnable {
        public final ListItem item;
        public final WeakReference<TransferHolder> holderRef;
        public Future<?> future;
        public int lastState;

        public IconLoader(TransferHolder holder, ListItem item) {
            this.item = item;
            this.holderRef = new WeakReference<>(holder);
            lastState = item.subState;
        }

        @Override
        public void run() {
            TransferTask task = (TransferTask) item.payload;

            int status;
            // The resulting subState: if the saved file exists, non-apps get 0 and apps get 3 or 2
            // by install state; if the file is missing, an installed app gets 3 and everything
            // else gets 1.
            if (task.getSaveFile().exists()) {
                if (!task.isTypeFive()) {
                    status = 0;
                } else {
                    if (AppInstallActivity.isPackageInstalled(task.getAppId(), task.getAppVersion())) {
                        status = 3;
                    } else {
                        status = 2;
                    }
                }
            } else {
                if (task.isTypeFive()) {
                    boolean installed = AppInstallActivity.isPackageInstalled(task.getAppId(), task.getAppVersion());
                    status = installed ? 3 : 1;
                } else {
                    status = 1;
                }
            }

            // Written on the worker thread; the visible refresh below runs on the main thread
            // through handler.
            item.subState = status;

            if (lastState != status) {
                TransferHolder holder = holderRef.get();
                if (holder != null) {
                    // The holder is looked up again inside the posted Runnable because it may be
                    // gone by then; updateActions also ignores the call if the holder was rebound.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            TransferHolder holder = holderRef.get();
                            if (holder != null) {
                                holder.updateActions(item);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Each holder declares whether it needs its previous or next row, so onBindViewHolder fetches
     * only those.
     */
    public abstract class BaseHolder extends RecyclerView.ViewHolder {

        public BaseHolder(@NonNull View itemView) {
            super(itemView);
        }

        public abstract void bind(ListItem item, ListItem prevItem, ListItem nextItem, int position);
        public abstract boolean needsNextItem();
        public abstract boolean needsPreviousItem();
    }


    public static class SessionItem {
        public String title;
        public String subtitle;
        public int iconRes;
        public int state;
        public BatchCallback session;
        public boolean selected;

        /**
         * state is 1 when a task has status 20 or 10, 2 when no such task comes first but some
         * task has status 300 or above, and 0 otherwise. The loop stops at the first 20 or 10.
         * Examples: statuses 0, 400, 10 give 1; 0, 400 give 2; no tasks give 0.
         */
        public void updateState() {
            BatchCallback session = this.session;
            boolean found = false;
            boolean abort = false;
            for (int i = 0; i < session.tasks.size(); i++) {
                TransferTask task = (TransferTask) session.tasks.valueAt(i);
                abort = task.getStatus() == 20 || task.getStatus() == 10;
                if (abort) {
                    break;
                }
                if (task.getStatus() >= 300) {
                    found = true;
                }
            }

            if (abort) {
                state = 1;
            } else if (found) {
                state = 2;
            } else {
                state = 0;
            }
        }
    }

    public static class CategoryItem {
        public int iconRes;
        public int titleRes;
        public String summary;
        public List<TransferTask> tasks;
    }

    /**
     * Output of one what-1 search in handleMessage: references to and positions of the session,
     * category and file rows, with -1 for rows not to be refreshed.
     */
    public static class UpdateState {
        public ListItem sessionItem;
        public ListItem categoryItem;
        public int sessionIndex;
        public int fileIndex;
        public int categoryIndex;
    }

    /**
     * One list row. The payload depends on type: 0 tip text, 1 formatted date, 2 SessionItem, 3
     * CategoryItem, 4 TransferTask, nothing for the rest. time is the start of the session's day.
     * For file rows, state is the last seen task status and subState the file or install state set
     * by IconLoader.
     */
    public static class ListItem {
        public int type;
        public Object payload;
        public long time;
        public int state;

        public int subState;
    }

    /**
     * Lists an image batch's files off the main thread behind a spinner, then opens them in the
     * viewer.
     */
    public class FileListTask extends AsyncTask {

        public ProgressDialog progressDialog;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.trans_loading_image));
            progressDialog.show();
            // The user cannot dismiss the dialog; only onPostExecute closes it.
            progressDialog.setCancelable(false);
        }

        @Override
        public Object doInBackground(Object[] tasks) {
            // Only the first argument is used.
            TransferTask task = (TransferTask) tasks[0];
            List<File> dirFiles = task.listFiles2();
            ArrayList<TransferItem> srcList = new ArrayList<>();
            for (File file : dirFiles) {
                TransferItem item = new TransferItem(3);
                item.path = file.getAbsolutePath();
                srcList.add(item);
            }

            return srcList;
        }

        @Override
        public void onPostExecute(Object result) {
            ArrayList<TransferItem> srcList = (ArrayList<TransferItem>) result;
            // The dialog is dismissed before the activity check so it never stays up.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (getActivity() == null) {
                return;
            }

            // An empty list is reported with the file-deleted toast instead of opening the viewer.
            if (srcList.isEmpty()) {
                Toast.makeText(getActivity(), R.string.trans_status_file_delete, Toast.LENGTH_SHORT).show();
            } else {
                FileOpener.openFiles(getActivity(), srcList, 0, null, false, null);
            }
        }
    }
}
