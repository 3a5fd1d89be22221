/*
 * Runs the connection state machine on its own handler thread, "cmth": messageCallback is the
 * single dispatcher, and postMessage routes calls from other threads onto it. A new command
 * (message 2002) is checked against the link state in connState and either runs at once as a
 * Session of tasks handed to the TaskRunner, or becomes currentCommand while the running session's
 * tasks are cancelled. When a Session comes back (2001), the manager either runs the newer command
 * or reports the outcome through setState. Each finished Task (2000) goes to handleTaskDone, which
 * switches the LinkState protocol, manages broadcast receivers and picks up a server, a client or
 * a network callback from the task's extras. Accepted sockets, disconnects and the server closing
 * are turned into messages or stop commands in the same way.
 */
package app.group;

import android.annotation.TargetApi;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.context.ServerManager;
import app.context.SessionInfo;
import app.hotspot.ConnectivityCallback;
import app.hotspot.InitTask;
import app.hotspot.JoinHotspotTask;
import app.hotspot.LeaveHotspotTask;
import app.hotspot.ResetTask;
import app.hotspot.SaveHotspotInfoTask;
import app.hotspot.ShutdownTask;
import app.hotspot.StartHotspotTask;
import app.hotspot.StateHolder;
import app.hotspot.StopHotspotTask;
import app.hotspot.WifiDirectConnectTask;
import app.hotspot.WifiDirectJoinTask;
import app.hotspot.WifiDirectStartTask;
import app.hotspot.WifiDirectStopTask;
import app.hotspot.WifiQExitTask;
import app.hotspot.WifiQJoinTask;
import app.chat.ChatState;
import app.p2p.P2pManagerWrapper;
import app.device.DeviceDefaults;
import app.util.IdSource;
import app.util.WifiDirectSupport;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.SocketChannel;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class ConnectionManager implements ProgressTask.Listener, TaskRunner.Sink, GroupMonitor.GroupListener, StateHolder.StateListener,
        ProtocolHandler.Callback, LocalServer.ServerListener {
    /**
     * Set by message 2011 and cleared by 2012.
     */
    public boolean inBackground;
    /**
     * Set by setEnabled, which returns early once it is true.
     */
    public boolean started;
    public EventDispatcher dispatcher;
    public HandlerThread handlerThread;
    /**
     * The same list object is shared with connState and with every StarNetworkGroup built in
     * handleTaskDone, so addConnection, onDisconnected and the shutdown branch change it for all
     * of them.
     */
    public ConnectionList connections;
    public DeviceList devices;
    public GroupMonitor groupMonitor;
    public LocalServer server;
    public P2pManagerWrapper p2pManager;
    public Handler handler;
    /**
     * Holds the link state number, the pending command id, the UI state and the protocol handler
     * currently in use.
     */
    public LinkState connState;
    public ChatState currentGroup;
    /**
     * The latest accepted command. It can be newer than the owner of the session the TaskRunner
     * holds; the 2001 handler tells them apart with equals, which compares ids.
     */
    public ConnectionCommand currentCommand;
    public TaskRunner taskRunner;
    public ConnectivityCallback networkCallback;
    /**
     * Guarded by lock; onPendingEvent clears it.
     */
    public StateHolder pendingEvent;
    public Object lock = new Object();

    public ConnectionManager() {
        SocketFactories.useWifiFactory();
        this.dispatcher = new EventDispatcher();
        // The thread must be started before getLooper is called below, because getLooper on a
        // HandlerThread that has not been started returns null.
        this.handlerThread = new HandlerThread("cmth");
        this.handlerThread.start();
        this.connections = new ConnectionList(1);
        this.devices = new DeviceList();
        this.groupMonitor = new GroupMonitor(ServerManager.appContext, this);
        // Because the handler is bound to the "cmth" looper, every messageCallback branch runs on
        // that thread.
        this.handler = new Handler(this.handlerThread.getLooper(), this.messageCallback);
        this.p2pManager = new P2pManagerWrapper(this.handlerThread.getLooper());
        // LinkState is given its dispatcher, callback, connection list and device list here.
        // handleTaskDone copies them into every StarNetworkGroup, so they must be set before any
        // task can finish.
        this.connState = new LinkState(this.handlerThread.getLooper());
        this.connState.dispatcher = this.dispatcher;
        this.connState.callback = this;
        this.connState.connections = this.connections;
        this.connState.deviceList = this.devices;
        // Message 0 is handled by messageCallback, which calls setP2pReceiversEnabled(true).
        this.handler.sendEmptyMessage(0);
    }

    /**
     * Applies the effects of one finished task in a fixed order: group info, shutdown cleanup, the
     * link-state and protocol switch with its receivers, then the server, client and callback
     * extras. Switching the protocol before the "client" extra is handled means addConnection's
     * onOpen reaches the new protocol.
     */
    public static void handleTaskDone(ConnectionManager connectionManager, Task task) {
        if (ServerManager.inited) {
            LinkLog.logDebug("ConnectionManager", "task done :" + task.getLabel());
        }
        // The group info takes the task's session key, and its id is IdSource.base plus that
        // key.
        if (task.result.success && ((task.result.extras == null ? null : task.result.extras.get("group_info")) != null)) {
            connectionManager.currentGroup = (ChatState) (task.result.extras == null ? null : task.result.extras.get("group_info"));
            connectionManager.currentGroup.sessionKey = task.getSessionKey();
            ChatState chatState = connectionManager.currentGroup;
            chatState.id = IdSource.getInstance().base + chatState.sessionKey;
            // Only the group's owner pushes the group type into LinkState and into the
            // protocol now in use.
            if (connectionManager.currentGroup.owner) {
                connectionManager.connState.groupType = connectionManager.currentGroup.groupType;
                connectionManager.connState.protocol.groupType = connectionManager.currentGroup.groupType;
            }
        }
        // A shutdown drops the group receiver, closes the local server and every connection,
        // empties the list and clears the saved group name.
        if (task instanceof ShutdownTask) {
            GroupMonitor groupMonitor = connectionManager.groupMonitor;
            synchronized (groupMonitor) {
                if (groupMonitor.receiver != null) {
                    WifiBroadcastManager.getInstance().unregister(groupMonitor.receiver);
                    groupMonitor.receiver = null;
                }
            }
            if (ServerManager.inited) {
                LinkLog.logDebug("ConnectionManager", "shutdown");
            }
            if (connectionManager.server != null) {
                connectionManager.server.close();
                connectionManager.server = null;
            }
            ConnectionList connections = connectionManager.connections;
            for (ProgressTask connectionTask : connections.items) {
                connectionTask.close();
            }
            connections.items.clear();
            DeviceDefaults.settings.groupName = "";
        }
        // previousState keeps the previous link state, so the broadcast receiver below is
        // registered only when leaving state 0.
        int previousState = 0;
        // Only tasks that implement Task.Prioritized move the link state.
        if (task instanceof Task.Prioritized) {
            LinkState linkState = connectionManager.connState;
            previousState = linkState.state;
            if (task instanceof Task.Prioritized) {
                linkState.state = ((Task.Prioritized) task).getLinkState();
                // States 0 and 1 reuse the shared idleHandler. Any other state gets a new
                // StarNetworkGroup that records the pending command and is host in states 2 and 3.
                if (linkState.state == 1 || linkState.state == 0) {
                    linkState.protocol = linkState.idleHandler;
                } else {
                    StarNetworkGroup starNetworkGroup = new StarNetworkGroup(linkState.looper, linkState.connections);
                    starNetworkGroup.commandId = linkState.pendingCommand;
                    starNetworkGroup.callback = linkState.callback;
                    starNetworkGroup.userList = linkState.deviceList;
                    starNetworkGroup.dispatcher = linkState.dispatcher;
                    starNetworkGroup.isHost = linkState.state == 2 || linkState.state == 3;
                    linkState.protocol = starNetworkGroup;
                }
                // The new protocol receives the current groupType before onStart is called on it.
                linkState.protocol.groupType = linkState.groupType;
                linkState.protocol.onStart();
            }
            if (ServerManager.inited) {
                LinkLog.logDebug("ConnectionManager", "task state :" + ((Task.Prioritized) task).getLinkState());
            }
            // After the switch exactly one branch runs. Idle drops the broadcast receivers.
            // Enabled registers them when leaving state 0 and drops the saved network callback and
            // group. Any other state watches the group so that a drop leads to stopGroup.
            if (connectionManager.connState.isIdle()) {
                connectionManager.setP2pReceiversEnabled(false);
            } else if (connectionManager.connState.isEnabled()) {
                if (previousState == 0) {
                    WifiBroadcastManager broadcastManager = WifiBroadcastManager.getInstance();
                    synchronized (broadcastManager) {
                        // The registered flag keeps the receiver from being registered twice;
                        // setP2pReceiversEnabled(false) resets it.
                        if (!broadcastManager.registered) {
                            IntentFilter intentFilter = new IntentFilter();
                            intentFilter.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");
                            intentFilter.addAction("android.net.wifi.STATE_CHANGE");
                            intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
                            intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
                            intentFilter.addAction("android.intent.action.SCREEN_ON");
                            intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
                            broadcastManager.context.registerReceiver(broadcastManager.receiver, intentFilter);
                            broadcastManager.registered = true;
                        }
                    }
                }
                connectionManager.networkCallback = null;
                connectionManager.currentGroup = null;
            } else {
                // State 2 watches event 5, Wi-Fi state, so GroupMonitor stops with reason 3 on
                // failure or disabling. This is startWatching written out with a different event.
                if (connectionManager.connState.state == 2) {
                    GroupMonitor groupMonitor = connectionManager.groupMonitor;
                    int sessionKey = task.getSessionKey();
                    synchronized (groupMonitor) {
                        groupMonitor.groupCmd = sessionKey;
                        if (groupMonitor.receiver != null) {
                            WifiBroadcastManager.getInstance().unregister(groupMonitor.receiver);
                        }
                        groupMonitor.receiver = groupMonitor.new GroupReceiver();
                        WifiBroadcastManager.EventSet eventSet = new WifiBroadcastManager.EventSet();
                        eventSet.add(5);
                        WifiBroadcastManager.getInstance().register(groupMonitor.receiver, eventSet);
                    }
                } else if (connectionManager.connState.isBusy()) {
                    // startWatching subscribes to event 2, so GroupMonitor stops the group with
                    // reason 9 when no p2p group is formed.
                    connectionManager.groupMonitor.startWatching(task.getSessionKey());
                }
            }
        }
        // Extras are taken only from successful tasks.
        if (task.result.success) {
            if ((task.result.extras == null ? null : task.result.extras.get("server")) != null) {
                LocalServer localServer = (LocalServer) (task.result.extras == null ? null : task.result.extras.get("server"));
                connectionManager.server = localServer;
                // The accept thread is started only if the server is not closed and no accept
                // thread is already running. The manager is held weakly as listener so that
                // onAccepted reaches it.
                synchronized (localServer) {
                    if (!localServer.closed) {
                        localServer.listenerRef = new WeakReference<>(connectionManager);
                        LocalServer.AcceptThread acceptThread = localServer.acceptThread;
                        if (acceptThread == null || !acceptThread.running) {
                            localServer.acceptThread = localServer.new AcceptThread();
                            localServer.acceptThread.start();
                        }
                    }
                }
            }
            if ((task.result.extras == null ? null : task.result.extras.get("client")) != null) {
                // addConnection closes this client unless its commandId is the pending command.
                connectionManager.addConnection((ProgressTask) (task.result.extras == null ? null : task.result.extras.get("client")));
            }
            if ((task.result.extras == null ? null : task.result.extras.get("network_callback")) != null) {
                connectionManager.networkCallback = (ConnectivityCallback) (task.result.extras == null ? null : task.result.extras.get("network_callback"));
            }
        }
    }

    @Override
    public void onAccepted(SocketChannel socket, int socketId) {
        if (ServerManager.inited) {
            LinkLog.logDebug("ConnectionManager", "new socket incoming");
        }
        ProgressTask connectionTask = new ProgressTask(socketId);
        try {
            connectionTask.worker = new TcpSocket(socket, 0);
            if (ServerManager.inited) {
                LinkLog.logDebug("ConnectionManager", "new socket " + connectionTask.getAddress());
            }
            postMessage(2007, connectionTask);
        } catch (IOException e) {
            if (ServerManager.inited) {
                LinkLog.logDebug("ConnectionManager", "new socket error " + e);
            }
            connectionTask.close();
        }
    }

    @Override
    public void onClosed(int socketId) {
        // Treats the server closing as a stop with reason 2 and socketId as the source command.
        // The 2002 handler drops it unless socketId is 0, which takes the pending command, or
        // equals the pending command.
        stopGroup(socketId, 2);
    }

    @Override
    public void onPacket(IpEndpoint packet, ProgressTask connectionTask) {
        // Packets from connections of an older command are dropped. Unlike accept and disconnect,
        // packets are handed to the protocol on the calling thread, without postMessage.
        if (!this.connState.isPendingCommand(connectionTask.commandId)) {
            return;
        }
        if (ServerManager.inited) {
            LinkLog.logDebug("ConnectionManager", "has packet " + packet.body);
        }
        this.connState.protocol.handlePacket(packet, connectionTask);
    }

    @Override
    public void onDisconnected(ProgressTask connectionTask) {
        // The connection leaves the list at once on the calling thread. onPeerLost is deferred to
        // the handler thread through message 1002.
        this.connections.items.remove(connectionTask);
        postMessage(1002, connectionTask);
        if (ServerManager.inited) {
            LinkLog.logDebug("ConnectionManager", "socket disconnect " + connectionTask.getAddress());
        }
    }

    /**
     * Must run on the handler thread. A connection whose commandId is not the current command is
     * cancelled and reported as not added.
     */
    public final boolean addConnection(ProgressTask connectionTask) {
        if (!this.connState.isPendingCommand(connectionTask.commandId)) {
            connectionTask.close();
            return false;
        }
        // Connections are matched by address, not by identity.
        ProgressTask existing = this.connections.findByAddress(connectionTask.getAddress());
        // A connection offered again is already in the list.
        if (connectionTask == existing) {
            return true;
        }
        // Another connection with the same address is replaced. Marking it ended keeps its later
        // 1002 disconnect from reaching the protocol.
        if (existing != null) {
            existing.ended = true;
            existing.close();
            if (ServerManager.inited) {
                LinkLog.logDebug("ConnectionManager", "addConnection Duplicate :" + connectionTask.getAddress());
            }
        }
        // The connection joins the list before its worker starts and before the protocol hears
        // onOpen.
        this.connections.items.add(connectionTask);
        // Attach this manager and start the socket worker only once per connection
        synchronized (connectionTask) {
            if (!connectionTask.stopped && connectionTask.listenerRef == null) {
                connectionTask.listenerRef = new WeakReference<>(this);
                connectionTask.worker.listenerRef = new WeakReference<>(connectionTask);
                connectionTask.worker.start();
            }
        }
        this.connState.protocol.onOpen(connectionTask);
        return true;
    }

    /**
     * Adds to the session the tasks that tear down the current link, or an InitTask when idle. In
     * the enabled state it adds nothing. Otherwise the server is closed and connections are marked
     * detached right away; the tasks come later, when the TaskRunner runs the session.
     */
    public final void addStateTasks(Session session) {
        if (!this.connState.isIdle()) {
            if (this.connState.isEnabled()) {
                return;
            }
            if (this.server != null) {
                this.server.close();
                this.server = null;
            }
            for (ProgressTask connectionTask : this.connections.items) {
                connectionTask.detached = true;
            }
            // hasP2pGroup reads connState when the task asks, not when the task is built.
            session.addTask(new ShutdownTask(new ShutdownTask.ShutdownCallback() {
                @Override
                public boolean hasP2pGroup() {
                    return connState.isBusy();
                }
            }));
            // In state 2 the hotspot is stopped, with flags for whether devices remain and whether
            // the current command is a reset (type 5). currentCommand is always set here, because
            // runCurrentCommand is the only caller.
            if (this.connState.state == 2) {
                boolean reset = this.currentCommand.type == 5;
                session.addTask(new StopHotspotTask(this.devices.size() > 0, reset));
            } else if (this.connState.state == 4) {
                if (WifiDirectSupport.useNetworkRequest() && this.networkCallback != null) {
                    session.addTask(new WifiQExitTask(this.networkCallback));
                } else {
                    session.addTask(new LeaveHotspotTask());
                }
            } else if (this.connState.isBusy()) {
                session.addTask(new WifiDirectStopTask(this.p2pManager));
            }
            // Leaves the group (exitGroup is the protocol's exit): a logout goes to the others, the
            // roster is cleared and listeners hear onRemoved.
            this.connState.protocol.exitGroup();
        } else {
            session.addTask(new InitTask());
        }
    }

    /**
     * The pending event is cleared only when it has this session key, but the result is posted
     * either way.
     */
    public void onPendingEvent(StateHolder stateHolder) {
        synchronized (this.lock) {
            if (this.pendingEvent != null && stateHolder.sessionKey == this.pendingEvent.sessionKey) {
                this.pendingEvent = null;
            }
        }
        // The result goes to listeners on the main handler, not on the handler thread.
        this.dispatcher.mainHandler.post(new ListenerNotifier(this.dispatcher, stateHolder.sessionKey, stateHolder.success));
    }

    /**
     * A StatusNotifyTask is posted only for a pending command, and only when the command or the
     * state changed. Example: pending 7, target 7, flag 3, setState(3) posts nothing. setState(0)
     * then posts (7, 0, reason) and clears pending to 0.
     */
    public final void setState(int state, int reason) {
        LinkState linkState = this.connState;
        // uiState is the state reported to listeners, separate from connState.state, which
        // handleTaskDone sets from tasks.
        int previousState = linkState.uiState;
        linkState.uiState = state;
        int notifiedCommand = 0;
        if (linkState.pendingCommand != 0 && (linkState.pendingCommand != linkState.notifiedCommand || previousState != state)) {
            notifiedCommand = linkState.pendingCommand;
        }
        // A second example: pending 7, notified 5, uiState already 2. setState(2, r) still posts
        // (7, 2, r), because the command differs from the last one notified.
        linkState.notifiedCommand = linkState.pendingCommand;
        if (state == 0) {
            linkState.pendingCommand = 0;
        }
        if (notifiedCommand != 0) {
            this.dispatcher.mainHandler.post(new StatusNotifyTask(this.dispatcher, notifiedCommand, state, reason));
        }
    }

    /**
     * Init (6) runs only when idle, and reset (5) only when not idle. Stop (4) is refused when
     * enabled or idle, since there is nothing to tear down. Every other type is allowed; for
     * example, type 0 always returns true.
     */
    public final boolean canRunCommand(ConnectionCommand connectionCommand) {
        if (connectionCommand.type == 6) {
            return this.connState.isIdle();
        }
        if (connectionCommand.type == 5) {
            return !this.connState.isIdle();
        }
        return (connectionCommand.type == 4 && (this.connState.isEnabled() || this.connState.isIdle())) ? false : true;
    }

    /**
     * Builds a Session owned by currentCommand. Most types first add teardown through
     * addStateTasks; init (6) adds only an InitTask. A type with no branch here starts no session.
     */
    public final void runCurrentCommand() {
        Session session = new Session(this.currentCommand);
        if (this.currentCommand.type == 0) {
            addStateTasks(session);
            // A type 0 command must carry a SessionInfo in extra, or this cast fails.
            SessionInfo sessionInfo = (SessionInfo) this.currentCommand.extra;
            // mode 2 connects over Wi-Fi Direct, 1 starts a Wi-Fi Direct group, and any other
            // value starts a hotspot.
            if (sessionInfo.mode == 2) {
                session.addTask(new WifiDirectConnectTask(this.p2pManager, DeviceDefaults.settings.deviceInfo.ssid, sessionInfo, this));
            } else if (sessionInfo.mode == 1) {
                session.addTask(new WifiDirectStartTask(this.p2pManager, DeviceDefaults.settings.deviceInfo.ssid, sessionInfo));
            } else {
                session.addTask(new StartHotspotTask(DeviceDefaults.settings.deviceInfo.ssid, sessionInfo, this));
            }
            startTaskGroup(session);
        } else if (this.currentCommand.type == 1) {
            addStateTasks(session);
            // A type 1 command must carry a TransferItem, since getTaskInfo returns null
            // otherwise. Status 1 joins over Wi-Fi Direct. The retry in the 2001 handler sets
            // status to 0, so a retry takes the Wi-Fi Q or hotspot join path.
            if (this.currentCommand.getTaskInfo().status == 1) {
                session.addTask(new WifiDirectJoinTask(this.p2pManager, this.currentCommand.getTaskInfo()));
            } else if (WifiDirectSupport.useNetworkRequest()) {
                session.addTask(new WifiQJoinTask(this.currentCommand.getTaskInfo(), ServerManager.appContext));
            } else {
                session.addTask(new JoinHotspotTask(this.currentCommand.getTaskInfo()));
            }
            // The hotspot info is saved as the last task, after the join task.
            session.addTask(new SaveHotspotInfoTask(this.currentCommand.getTaskInfo()));
            startTaskGroup(session);
        } else if (this.currentCommand.type == 4) {
            addStateTasks(session);
            startTaskGroup(session);
        } else if (this.currentCommand.type == 6) {
            session.addTask(new InitTask());
            startTaskGroup(session);
        } else if (this.currentCommand.type == 5) {
            addStateTasks(session);
            session.addTask(new ResetTask());
            startTaskGroup(session);
        }
    }

    /**
     * The TaskRunner is created and started once, the first time it is needed. A non-null
     * taskRunner.session marks it busy, which the 2002 handler checks. notifyAll wakes any thread
     * waiting on the lock for the new session.
     */
    public final void startTaskGroup(Session session) {
        if (this.taskRunner == null) {
            this.taskRunner = new TaskRunner(this);
            this.taskRunner.start();
        }
        TaskRunner taskRunner = this.taskRunner;
        synchronized (taskRunner.lock) {
            taskRunner.session = session;
            taskRunner.lock.notifyAll();
        }
    }

    public final void setP2pReceiversEnabled(boolean enabled) {
        // Only false has an effect here. It unregisters the receiver once and empties the stored
        // p2p, Wi-Fi, Bluetooth, screen, network and AP states.
        if (!enabled) {
            WifiBroadcastManager broadcastManager = WifiBroadcastManager.getInstance();
            synchronized (broadcastManager) {
                if (broadcastManager.registered) {
                    broadcastManager.registered = false;
                    broadcastManager.context.unregisterReceiver(broadcastManager.receiver);
                    broadcastManager.p2pState.clear();
                    broadcastManager.wifiState.clear();
                    broadcastManager.bluetoothState.clear();
                    broadcastManager.screenState.clear();
                    broadcastManager.networkState.clear();
                    broadcastManager.apState.clear();
                }
            }
        }
    }

    /**
     * A command that was still pending is told it got state 6, with the new id as the reason.
     * notifiedCommand is left as it was, so the next setState posts. Example: pending 3,
     * setPendingCommand(8) posts (3, 6, 8), then setState(2, 0) posts (8, 2, 0).
     */
    public final void setPendingCommand(int commandId) {
        if (this.connState.pendingCommand != 0) {
            this.dispatcher.mainHandler.post(new StatusNotifyTask(this.dispatcher, this.connState.pendingCommand, 6, commandId));
        }
        this.connState.pendingCommand = commandId;
        this.connState.deviceList.lastUpdate = IdSource.getInstance().base + commandId;
    }

    /**
     * On the handler thread the message is handled right away, nested inside the current handling,
     * and finishes before this returns. From any other thread it is queued.
     */
    public final void postMessage(int what, Object obj) {
        if (Thread.currentThread() != this.handlerThread) {
            this.handler.sendMessage(this.handler.obtainMessage(what, 0, 0, obj));
        } else {
            Message msg = new Message();
            msg.what = what;
            msg.obj = obj;
            msg.arg1 = 0;
            this.messageCallback.handleMessage(msg);
        }
    }

    /**
     * Starts at most once. Only true queues an init command (type 6), but either call marks the
     * manager started.
     */
    public final synchronized void setEnabled(boolean init) {
        // synchronized together with the started flag makes concurrent callers run this only once.
        if (this.started) {
            return;
        }
        if (init) {
            postMessage(2002, new ConnectionCommand(6));
        }
        this.started = true;
    }

    /**
     * Builds a stop command (type 4) carrying StopReason(sourceCmd, reason) and posts it as 2002.
     * A sourceCmd of 0 means whichever command is pending when it is handled.
     */
    public final void stopGroup(int sourceCmd, int reason) {
        if (ServerManager.inited) {
            String msg = "stopGroup,reason-" + reason;
            if (ServerManager.inited) {
                StringBuilder sb = new StringBuilder(LinkLog.formatMessage("ConnectionManager") + msg + " stacktrace:\n");
                for (StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace()) {
                    sb.append("    " + stackTraceElement + "\n");
                }
                if (ServerManager.inited) {
                    LinkLog.writer.write("v", "ConnectionManager", sb.toString(), null);
                }
            }
        }
        ConnectionCommand connectionCommand = new ConnectionCommand(4);
        connectionCommand.extra = new ConnectionCommand.StopReason(sourceCmd, reason);
        postMessage(2002, connectionCommand);
    }

    /**
     * Each branch tests a distinct what, so a message takes at most one of them. Returning true
     * marks every message as handled here.
     */
    public Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                ConnectionManager.this.setP2pReceiversEnabled(true);
            }
            if (msg.what == 1002) {
                ProgressTask connectionTask = (ProgressTask) msg.obj;
                // A connection marked ended, or one from an older command, does not reach
                // onPeerLost.
                if (!connectionTask.ended && ConnectionManager.this.connState.isPendingCommand(connectionTask.commandId)) {
                    ConnectionManager.this.connState.protocol.onPeerLost(connectionTask);
                }
            }
            if (msg.what == 2007) {
                ConnectionManager.this.addConnection((ProgressTask) msg.obj);
            }
            if (msg.what == 2011) {
                if (ServerManager.inited) {
                    LinkLog.logDebug("ConnectionManager", " enter background isInBackground " + ConnectionManager.this.inBackground);
                }
                if (!ConnectionManager.this.inBackground) {
                    ConnectionManager.this.inBackground = true;
                }
            }
            if (msg.what == 2012) {
                if (ServerManager.inited) {
                    LinkLog.logDebug("ConnectionManager", " exit background isInBackground " + ConnectionManager.this.inBackground);
                }
                if (ConnectionManager.this.inBackground) {
                    ConnectionManager.this.inBackground = false;
                }
            }
            // Stop commands are filtered first. For stopGroup commands, extra is the stored
            // StopReason, so the write of sourceCmd is kept. Example with pending 12: stopGroup(9,
            // 3) is dropped as invalid, and stopGroup(0, 3) becomes source 12. A stop that arrives
            // while a stop or reset is current is dropped as a duplicate.
            if (msg.what == 2002) {
                ConnectionCommand connectionCommand = (ConnectionCommand) msg.obj;
                if (ServerManager.inited) {
                    LinkLog.logDebug("ConnectionManager", "handleNewCommand " + connectionCommand.type);
                }
                if (connectionCommand.type == 4) {
                    if (connectionCommand.getStopReason().sourceCmd == 0) {
                        connectionCommand.getStopReason().sourceCmd = ConnectionManager.this.connState.pendingCommand;
                    } else if (!ConnectionManager.this.connState.isPendingCommand(connectionCommand.getStopReason().sourceCmd)) {
                        if (ServerManager.inited) {
                            LinkLog.logDebug("ConnectionManager", "invalid stop cmd : source cmd = " + connectionCommand.getStopReason().sourceCmd + ",currentCmd " + ConnectionManager.this.connState.pendingCommand);
                        }
                        return true;
                    }
                    ConnectionCommand runningCommand = ConnectionManager.this.currentCommand;
                    if (runningCommand != null && (runningCommand.type == 5 || runningCommand.type == 4)) {
                        if (ServerManager.inited) {
                            LinkLog.logDebug("ConnectionManager", "stop cmd is duplicate : " + ConnectionManager.this.currentCommand.type);
                        }
                        return true;
                    }
                }
                // With no runner, or a runner with no session, the command must pass canRunCommand
                // and then runs at once. A refused command changes no state.
                TaskRunner taskRunner = ConnectionManager.this.taskRunner;
                if (taskRunner == null) {
                    if (!ConnectionManager.this.canRunCommand(connectionCommand)) {
                        return true;
                    }
                    ConnectionManager.this.currentCommand = connectionCommand;
                    ConnectionManager.this.runCurrentCommand();
                } else {
                    boolean idle = false;
                    synchronized (taskRunner.lock) {
                        if (taskRunner.session == null) {
                            idle = true;
                        }
                    }
                    if (idle) {
                        if (!ConnectionManager.this.canRunCommand(connectionCommand)) {
                            return true;
                        }
                        ConnectionManager.this.currentCommand = connectionCommand;
                        ConnectionManager.this.runCurrentCommand();
                    } else {
                        // While a session is running, any command except init cancels every task
                        // in it. The new command is stored without the canRunCommand check; the
                        // 2001 handler decides what to do when the session returns.
                        if (connectionCommand.type != 6) {
                            TaskRunner runner = ConnectionManager.this.taskRunner;
                            synchronized (runner.lock) {
                                if (runner.session != null) {
                                    for (Task task : runner.session.tasks) {
                                        task.cancel();
                                    }
                                }
                            }
                        }
                        ConnectionManager.this.currentCommand = connectionCommand;
                        if (ServerManager.inited) {
                            LinkLog.logDebug("ConnectionManager", "handleNewCommand wait ");
                        }
                    }
                }
                // currentCommand is the command just accepted. Start (0) becomes pending with UI
                // state 2, join (1) becomes pending with state 4, and stop or reset reports state
                // 1 with the stop reason; a reset without a StopReason reports reason 0.
                ConnectionCommand command = ConnectionManager.this.currentCommand;
                if (command.type == 0) {
                    ConnectionManager.this.setPendingCommand(command.id);
                    ConnectionManager.this.setState(2, 0);
                } else if (command.type == 1) {
                    ConnectionManager.this.setPendingCommand(command.id);
                    ConnectionManager.this.setState(4, 0);
                } else if (command.type == 4 || command.type == 5) {
                    ConnectionManager.this.setState(1, command.getStopReason().reason);
                }
            }
            if (msg.what == 2001) {
                Session session = (Session) msg.obj;
                TaskRunner taskRunner = ConnectionManager.this.taskRunner;
                synchronized (taskRunner.lock) {
                    // Cleared only if this is still the runner's session; a newer one may already
                    // have been handed over.
                    if (taskRunner.session == session) {
                        taskRunner.session = null;
                    }
                }
                if (ServerManager.inited) {
                    LinkLog.logDebug("ConnectionManager", "handleTaskGroupDone task command " + session.owner.type);
                    LinkLog.logDebug("ConnectionManager", "handleTaskGroupDone current cmd " + ConnectionManager.this.currentCommand.type);
                    LinkLog.logDebug("ConnectionManager", "handleTaskGroupDone mConnState " + ConnectionManager.this.connState.state);
                }
                boolean isCurrentCmd;
                // The current command differs from this session's owner, so a newer command
                // arrived while the session ran.
                if (!ConnectionManager.this.currentCommand.equals(session.owner)) {
                    int type = ConnectionManager.this.currentCommand.type;
                    if (type == 6) {
                        if (!ConnectionManager.this.connState.isIdle()) {
                            // If the link is up, a newer init is discarded and this session's
                            // owner is finished as usual. If the link is idle, the init runs.
                            ConnectionManager.this.currentCommand = session.owner;
                            isCurrentCmd = true;
                        } else {
                            isCurrentCmd = false;
                        }
                    } else {
                        if (type == 5) {
                            // A newer reset or stop whose target is already down just reports
                            // state 0, because there is nothing left to tear down.
                            if (ConnectionManager.this.connState.isIdle()) {
                                ConnectionManager.this.setState(0, 0);
                                return true;
                            }
                        } else if (type == 4 && (ConnectionManager.this.connState.isEnabled() || ConnectionManager.this.connState.isIdle())) {
                            ConnectionManager.this.setState(0, ConnectionManager.this.currentCommand.getStopReason().reason);
                            return true;
                        }
                        isCurrentCmd = false;
                    }
                    // A newer command is pending: run it instead of finishing this group
                    if (!isCurrentCmd) {
                        ConnectionManager.this.runCurrentCommand();
                    }
                } else {
                    isCurrentCmd = true;
                }
                if (isCurrentCmd) {
                    // A session fails when its current task's result is not a success. A null
                    // currentTask counts as success.
                    if (session.currentTask != null ? !session.currentTask.result.success : false) {
                        // A join gets exactly one retry, and only if the session set the "restart"
                        // attribute. retryCount goes from 0 to 1, so a second failure skips this
                        // branch.
                        if (ConnectionManager.this.currentCommand.type == 1 && ConnectionManager.this.currentCommand.retryCount == 0) {
                            Object restart;
                            synchronized (session.attributes) {
                                restart = session.attributes.get("restart");
                            }
                            if (restart != null) {
                                ConnectionManager.this.currentCommand.retryCount++;
                                ConnectionManager.this.currentCommand.getTaskInfo().status = 0;
                                ConnectionManager.this.runCurrentCommand();
                                if (ServerManager.inited) {
                                    LinkLog.logWarn("ConnectionManager", "rejoin wifi");
                                }
                                return true;
                            }
                        }
                        // Failure with no link up reports state 0 with the task's error code.
                        // Otherwise stopGroup tears the link down with the session key as source;
                        // on this thread it runs nested, and it is dropped unless that key is the
                        // pending command.
                        if (ConnectionManager.this.connState.isEnabled() || ConnectionManager.this.connState.isIdle()) {
                            int errorCode = 0;
                            if (session.currentTask != null) {
                                errorCode = session.currentTask.result.errorCode;
                            }
                            ConnectionManager.this.setState(0, errorCode);
                        } else {
                            int errorCode = 0;
                            if (session.currentTask != null) {
                                errorCode = session.currentTask.result.errorCode;
                            }
                            ConnectionManager.this.stopGroup(session.sessionKey, errorCode);
                        }
                    } else if (ConnectionManager.this.currentCommand.type == 0) {
                        ConnectionManager.this.setState(3, 0);
                    } else if (ConnectionManager.this.currentCommand.type == 1) {
                        ConnectionManager.this.setState(5, 0);
                    } else if (ConnectionManager.this.currentCommand.type == 4) {
                        ConnectionManager.this.setState(0, ConnectionManager.this.currentCommand.getStopReason().reason);
                    } else {
                        ConnectionManager.this.setState(0, 0);
                    }
                }
            }
            if (msg.what == 2000) {
                ConnectionManager.handleTaskDone(ConnectionManager.this, (Task) msg.obj);
            }
            return true;
        }
    };
}
