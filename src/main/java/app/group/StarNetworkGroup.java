/*
 * Runs the membership protocol of a star-shaped group: one host holds a connection to every
 * client, and clients reach each other only through it. Connection events (onOpen, onPeerLost) and
 * incoming packets (handlePacket) arrive from the transport. handlePacket decodes each packet with
 * GroupCodec and passes the result through postMessage to the handler thread. There the handle*
 * methods update userList and tell dispatcher who came online or went offline. The host answers
 * logins with the member list and passes joins, leaves and relayed data on to the other clients.
 */
package app.group;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.quavito.app.sdk.service.PacketException;

import app.context.ServerManager;
import app.util.LogBuilder;
import app.chat.ChatState;
import app.device.Device;
import app.device.DeviceDefaults;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StarNetworkGroup
        extends ProtocolHandler {
    /**
     * True on the host, which answers logins and relays traffic; a client instead routes
     * everything through hostAddress.
     */
    public boolean isHost;
    public ConnectionList connections;
    public DeviceList userList;
    public EventDispatcher dispatcher;
    public Callback callback;
    /**
     * On a client, the address of the host connection, set in onOpen; it is the route for all
     * outgoing packets and shows when the host itself logs out.
     */
    public String hostAddress;

    public Handler handler;

    public StarNetworkGroup(Looper looper, ConnectionList connections) {
        handler = new Handler(looper, messageCallback);
        this.connections = connections;
    }

    /**
     * Only the host sends this, and only while it holds connections: a type-6 packet whose body is
     * the removed address, sent to every connection except that address; receivers apply it in
     * handleUserRemove.
     */
    public final void broadcastUserRemoved(Device toRemove) {
        if (!isHost || connections.items.size() <= 0)
            return;
        IpEndpoint packet = GroupCodec.buildPacket(6, 0, toRemove.address, null);
        connections.sendToOthers(packet, toRemove.address);
    }

    // Handles the message directly when already on the handler's thread, otherwise posts it there.
    public final void postMessage(int id, int arg1, Object data) {
        if (Thread.currentThread() != handler.getLooper().getThread())
            handler.sendMessage(handler.obtainMessage(id, arg1, 0, data));
        else {
            Message msg = new Message();
            msg.what = id;
            msg.obj = data;
            msg.arg1 = arg1;
            messageCallback.handleMessage(msg);
        }
    }

    public Handler.Callback messageCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // arg1 carries the command id of the task the packet came on, so messages from a task
            // of another command are dropped; every message is reported as handled.
            if (msg.arg1 != commandId) {
                return true;
            }
            switch (msg.what) {
                case 1000:
                    GroupCodec.HostLogin loginInfo = (GroupCodec.HostLogin) msg.obj;
                    handleLogin(loginInfo);
                    break;
                case 1001:
                    GroupCodec.GroupInfo groupInfo = (GroupCodec.GroupInfo) msg.obj;
                    handleLoginResponse(groupInfo);
                    break;
                case 1004:
                    handleLogout((String) msg.obj);
                    break;
                case 1003:
                    Device user = (Device) msg.obj;
                    handleUpdate(user);
                    break;
                case 1005:
                    handleUserRemove((String) msg.obj);
                    break;
            }
            return true;
        }
    };

    private void handleUserRemove(String address) {
        Device user = userList.findByAddress(address);
        if (user != null) {
            userList.remove(user);
            dispatcher.notifyOffline(user);
        }
    }

    /**
     * Applies a host's type-5 join notice. The local device is skipped. An existing equal entry is
     * replaced, so a rejoining user goes offline and then online again, and the new entry is
     * stamped with userList.lastUpdate.
     */
    private void handleUpdate(Device user) {
        if (user.equals(DeviceDefaults.localDevice))
            return;
        if (userList.remove(user) != null) {
            dispatcher.notifyOffline(user);
        }
        user.id = userList.lastUpdate;
        userList.devices.add(user);
        dispatcher.notifyOnline(user);
    }

    private void handleLogout(String clientHost) {
        if (ServerManager.inited)
            LinkLog.logDebug("StarNetworkGroup", "logout " + clientHost);
        // On a client, a logout from the host's own address ends the group through the
        // ConnectionManager, while any other address only drops that member.
        if (!isHost) {
            Device clientLogoutUser = userList.findByAddress(clientHost);
            if (clientLogoutUser != null) {
                if (ServerManager.inited) {
                    LinkLog.logDebug("StarNetworkGroup", LogBuilder.start("host ip ").append(hostAddress).toString());
                    LinkLog.logDebug("StarNetworkGroup", "logout ip " + clientLogoutUser.address);
                }
                userList.remove(clientLogoutUser);
                dispatcher.notifyOffline(clientLogoutUser);
                if (!isHost && hostAddress.equals(clientLogoutUser.address)) {
                    if (ServerManager.inited)
                        LinkLog.logDebug("StarNetworkGroup", "host logout");
                    ((ConnectionManager) callback).stopGroup(commandId, 0);
                } else {
                    if (ServerManager.inited)
                        LinkLog.logDebug("StarNetworkGroup", "client logout");
                }
            }
        } else {
            if (ServerManager.inited) {
                StringBuilder sb = LogBuilder.start("handleLogout user count before remove :");
                UserListLogger.log(userList, sb, "StarNetworkGroup");
                userList.dump();
            }
            // On the host, the leaver is removed, its connection task closed and a type-6 removal
            // sent to the others; handlePacket has already relayed the original type-4 packet to
            // them.
            Device clientLogoutUser = userList.findByAddress(clientHost);
            if (clientLogoutUser != null) {
                userList.remove(clientLogoutUser);
            }

            if (clientLogoutUser != null) {
                if (ServerManager.inited) {
                    StringBuilder sb = LogBuilder.start("handleLogout user count after remove :");
                    UserListLogger.log(userList, sb, "StarNetworkGroup");
                    userList.dump();
                }
                dispatcher.notifyOffline(clientLogoutUser);

                ProgressTask removeTask = connections.findByAddress(clientLogoutUser.address);
                if (removeTask != null)
                    removeTask.close();
                broadcastUserRemoved(clientLogoutUser);
                if (ServerManager.inited)
                    LinkLog.logDebug("StarNetworkGroup", "logout user remove");
            }
        }
    }

    /**
     * Applies the host's type-2 answer to this client's login. toAddress is the address the host
     * sees for this client, so it becomes the local device address. The list is then rebuilt from
     * scratch without the local device.
     */
    private void handleLoginResponse(GroupCodec.GroupInfo data) {
        if (ServerManager.inited)
            LinkLog.logDebug("StarNetworkGroup", LogBuilder.start("handleLoginResponse toIp ").append(data.toAddress).toString());
        DeviceDefaults.localDevice.address = data.toAddress;
        groupType = data.grpType;
        ChatState chatData = ((ConnectionManager) callback).currentGroup;
        if (chatData != null) {
            chatData.hostIp = hostAddress;
        }
        userList.devices.clear();
        for (Device user : data.users) {
            if (!user.equals(DeviceDefaults.localDevice)) {
                user.id = userList.lastUpdate;
                userList.devices.add(user);
                dispatcher.notifyOnline(user);
            }
        }

        if (ServerManager.inited) {
            StringBuilder sb = LogBuilder.start("handleLoginResponse ");
            UserListLogger.log(userList, sb, "StarNetworkGroup");
            userList.dump();
        }
    }

    /**
     * Runs on the host for a client's type-1 login. HostAddress is the address the client used to
     * reach the host, so the host adopts it as its own. handlePacket has already replaced
     * peer.address with the connection address.
     */
    private void handleLogin(GroupCodec.HostLogin loginInfo) {
        if (ServerManager.inited)
            LinkLog.logDebug("StarNetworkGroup", LogBuilder.start("handleLogin host ").append(loginInfo.hostAddress).toString());
        DeviceDefaults.localDevice.address = loginInfo.hostAddress;
        if (ServerManager.inited) {
            StringBuilder sb = LogBuilder.start("handleLogin user count before remove :");
            UserListLogger.log(userList, sb, "StarNetworkGroup");
            userList.dump();
        }
        // An existing entry equal to the peer means the user is logging in again: the stale entry
        // is reported offline, its old connection is closed and a removal is broadcast before the
        // new entry is added.
        Device user = userList.remove(loginInfo.peer);
        if (user != null) {
            if (ServerManager.inited) {
                StringBuilder sb = LogBuilder.start("handleLogin user count after remove :");
                UserListLogger.log(userList, sb, "StarNetworkGroup");
                userList.dump();
            }
            dispatcher.notifyOffline(user);
            ProgressTask task = connections.findByAddress(user.address);
            if (task != null)
                task.close();
            user.address = loginInfo.peer.address;
            broadcastUserRemoved(user);
        }
        // members is read before the peer is added, with the local device at index 0, so the
        // type-2 answer lists the host first and then the earlier members, and its toAddress tells
        // the peer its own address.
        List<Device> members = userList.getAll();
        members.add(0, DeviceDefaults.localDevice);
        userList.add(loginInfo.peer);
        if (ServerManager.inited) {
            StringBuilder sb = LogBuilder.start("handleLogin user count after add :");
            UserListLogger.log(userList, sb, "StarNetworkGroup");
            userList.dump();
        }

        String assignedAddress = loginInfo.peer.address;
        try {
            IpEndpoint groupPacket = GroupCodec.buildGroupPacket(members, assignedAddress, groupType);
            connections.send(groupPacket, assignedAddress);

        } catch (JSONException ex) {
        }

        dispatcher.notifyOnline(loginInfo.peer);

        Device peer = loginInfo.peer;
        // The other clients learn of the newcomer through a type-5 packet carrying its JSON, which
        // they apply in handleUpdate.
        if (isHost && connections.items.size() > 0) {
            IpEndpoint addedPacket = GroupCodec.buildPacket(5, 0, peer.toJson().toString(), null);
            connections.sendToOthers(addedPacket, peer.address);
        }
    }

    @Override
    public boolean exitGroup() {
        if (userList.size() == 0)
            return false;
        try {
            IpEndpoint packet = GroupCodec.buildPacket(4, 0, DeviceDefaults.localDevice.address, null);
            if (isHost) {
                packet.setHost(null);
                connections.send(packet, null);
            } else
                connections.send(packet, hostAddress);
        } catch (Exception ex) {
        }

        List<Device> users = userList.getAll();
        if (ServerManager.inited)
            LinkLog.logDebug("StarNetworkGroup", LogBuilder.start("exitGroup before clear user count ").append(users.size()).toString());
        userList.devices.clear();
        if (ServerManager.inited) {
            StringBuilder sb = LogBuilder.start("exitGroup after clear user count");
            UserListLogger.log(userList, sb, "StarNetworkGroup");
            userList.dump();
        }

        dispatcher.mainHandler.post(new DeviceListNotifier(dispatcher, users));
        return true;
    }

    // all message handling
    @Override
    public boolean handlePacket(IpEndpoint packet, ProgressTask task) {
        // The task's address is the sender as seen on this connection. Its command id travels as
        // arg1 so messageCallback can filter. Every path returns false except a relay the host
        // forwards, and any exception drops the packet.
        String clientHost = task.getAddress();
        int taskId = task.commandId;
        try {
            switch (packet.type) {
                case 1: {
                    GroupCodec.HostLogin loginInfo = GroupCodec.parseHostLogin(packet);
                    // A login's self-reported address is replaced by the connection address, which
                    // is the one the host will use to reach the client.
                    if (!clientHost.equals(loginInfo.peer.address)) {
                        loginInfo.peer.address = clientHost;
                    }
                    postMessage(1000, taskId, loginInfo);
                    break;
                }
                case 4: {
                    String clientLogout = GroupCodec.parseBody(packet);
                    postMessage(1004, taskId, clientLogout);
                    if (isHost) {
                        connections.sendToOthers(packet, clientHost);
                    }
                    break;
                }
                case 2: {
                    GroupCodec.GroupInfo data = GroupCodec.parseGroupInfo(packet);
                    postMessage(1001, taskId, data);
                    break;
                }
                case 3: {
                    // the host forwards relayed packets that are not addressed to itself
                    if (isHost && packet.hostIPv4 != 0) {
                        String toAddress = packet.getHostAddress();
                        if (toAddress != null ? !toAddress.equals(DeviceDefaults.localDevice.address) : true) {
                            packet.setHost(clientHost);
                            connections.send(packet, toAddress);
                            return true;
                        }
                    }

                    if (packet.type == 3) {
                        // The original sender is the address stamped by the host when present,
                        // otherwise the connection's address.
                        String clientAddress = packet.hostIPv4 != 0 ? packet.getHostAddress() : clientHost;
                        // Codes -1, -3 and -4 are passed on only when the sender is a known
                        // member, -2 is a group message, codes above 100 are posted to the main
                        // handler, and any other code is dropped.
                        if (packet.code == -1 || packet.code == -3 || packet.code == -4) {
                            Device user = userList.findByAddress(clientAddress);
                            if (user != null) {
                                EventDispatcher.deviceCache.onUserMessage(packet.code, packet.body, user.address);
                            }

                        } else if (packet.code == -2) {
                            EventDispatcher.deviceCache.onGroupMessage(GroupCodec.parseBody(packet));
                        } else if (packet.code > 100) {
                            dispatcher.mainHandler.post(new ReadyNotifier(dispatcher, packet.code, packet.body, clientAddress));
                        }
                    }

                    break;
                }
                case 5: {
                    Device user;
                    try {
                        user = new Device(new JSONObject(GroupCodec.parseBody(packet)));
                    } catch (JSONException ex) {
                        throw new PacketException(ex.getMessage());
                    }
                    postMessage(1003, taskId, user);
                    break;
                }
                case 6: {
                    String disconnectAddress = GroupCodec.parseBody(packet);
                    postMessage(1005, taskId, disconnectAddress);
                    break;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public void sendData(IpEndpoint packet, String clientHost) {
        // A client sends every packet to the host and marks one meant for another member with that
        // member's address, so the host relays it as in handlePacket type 3; the host reaches each
        // member directly.
        if (!isHost) {
            if (!TextUtils.equals(hostAddress, clientHost)) {
                packet.setHost(clientHost);
            }
            connections.send(packet, hostAddress);
        } else {
            connections.send(packet, clientHost);
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onOpen(ProgressTask task) {
        if (ServerManager.inited) {
            LinkLog.logDebug("StarNetworkGroup", "addConnection before remove");
            userList.dump();

        }
        // A leftover entry with the same address as the new connection is treated as stale: it is
        // removed, announced offline and broadcast as removed.
        Device duplicateUser = userList.removeByAddress(task.getAddress());
        if (duplicateUser != null) {
            if (ServerManager.inited) {
                LinkLog.logDebug("StarNetworkGroup", LogBuilder.start("addConnection Duplicate user :").append(duplicateUser.profile.nickname).toString());
                userList.dump();
            }
            dispatcher.notifyOffline(duplicateUser);
            broadcastUserRemoved(duplicateUser);
        }

        // A client learns the host address from its connection. It logs in with a type-1 packet
        // holding the local device JSON plus HostAddress, the address it used to reach the host,
        // which the host then adopts in handleLogin.
        if (!isHost) {
            hostAddress = task.getAddress();
            if (ServerManager.inited)
                LinkLog.logDebug("StarNetworkGroup", LogBuilder.start("host ip ").append(task.getAddress()).toString());
            String myAddress = hostAddress;
            JSONObject peerData = DeviceDefaults.localDevice.toJson();
            try {
                peerData.put("HostAddress", myAddress);
            } catch (JSONException ex) {
            }
            IpEndpoint packet = GroupCodec.buildPacket(1, 0, peerData.toString(), null);
            connections.send(packet, hostAddress);
        }
    }


    @Override
    public void onPeerLost(ProgressTask task) {
        if (ServerManager.inited) {
            StringBuilder sb = LogBuilder.start("handleDisconnect user count before remove :");
            UserListLogger.log(userList, sb, "StarNetworkGroup");
            userList.dump();
        }
        Device removedUser = userList.removeByAddress(task.getAddress());
        if (ServerManager.inited) {
            StringBuilder sb = LogBuilder.start("handleDisconnect user count after remove :");
            UserListLogger.log(userList, sb, "StarNetworkGroup");
            userList.dump();
        }
        if (removedUser != null) {
            dispatcher.notifyOffline(removedUser);

            // The host tells the remaining clients; a client stops the whole group, passing the
            // task's command id and close reason.
            if (isHost) {
                broadcastUserRemoved(removedUser);
            } else {
                ((ConnectionManager) callback).stopGroup(task.commandId, task.closeReason);
            }
        }
    }


}
