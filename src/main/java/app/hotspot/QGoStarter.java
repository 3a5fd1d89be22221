/*
 * Creates a Wi-Fi Direct group, with this device as group owner, on Q and later. A WifiP2pConfig
 * fixes the network name, the passphrase and the band or frequency. startGroup blocks on a
 * MessageQueue while platform listeners enqueue each next step: remove any old group, optionally
 * discover peers, create the group, then wait for connection and group info. The loop ends with a
 * failure code, a timeout, or the group's name, passphrase and frequency.
 */
package app.hotspot;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import app.context.ServerManager;
import app.context.SessionInfo;
import app.group.BroadcastListener;
import app.group.HotspotCodec;
import app.group.LinkLog;
import app.group.WifiBroadcastManager;
import app.network.WifiUtils;
import app.p2p.P2pChannelHolder;
import app.p2p.P2pManagerWrapper;

public class QGoStarter extends HotspotStarterBase implements WifiP2pManager.ConnectionInfoListener, WifiP2pManager.GroupInfoListener {

    private static char[] charList = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    /**
     * Shared by the loop and all callbacks; callbacks only enqueue messages and the loop thread
     * acts on them.
     */
    public MessageQueue stateMachine;
    public P2pManagerWrapper p2pManager;
    /**
     * Registered in the type-3 step for event 2; each broadcast requests connection info for
     * onConnectionInfoAvailable.
     */
    public BroadcastListener receiver = new BroadcastListener() {
        @Override
        public void onBroadcast(int event, Intent intent) {
            p2pManager.requestConnectionInfo(QGoStarter.this);
        }
    };

    public QGoStarter(P2pManagerWrapper p2pManager) {
        this.p2pManager = p2pManager;
        stateMachine = new MessageQueue();
    }

    /**
     * Names get the DIRECT- prefix the platform requires for network names set through
     * WifiP2pConfig.Builder; the rest uses the same encoding as the pre-Q starter.
     */
    @Override
    public String buildSsid(String identifier, int passphraseIndex, int port, SessionInfo config) {
        if (config.groupType == 1)
            return "DIRECT-QuaviTo";

        return "DIRECT-" + HotspotCodec.encode(port, config.groupType, passphraseIndex);
    }

    /**
     * The lint suppression covers WifiP2pConfig.Builder and the config-taking createGroup, both
     * from Q; WifiDirectStartTask builds this starter only on Q or later, passing -1, 0 or a
     * frequency from updateChannel.
     */
    @SuppressLint("NewApi")
    @Override
    public StartResult startGroup(int sessionKey, String ssid, String passphrase, int frequency) {
        StartResult result = new StartResult();
        // A cancel before the call returns code 3 without touching the platform.
        if (cancelled) {
            result.fail(3);
            return result;
        }

        // Wi-Fi off: poll every second (type 8) with a 3 s limit (type 4); Wi-Fi on: begin by
        // removing any existing group.
        if (!WifiUtils.isWifiEnabled()) {
            stateMachine.enqueueDelayed(8, 1000L);
            stateMachine.enqueueDelayed(4, 3000L);
        } else {
            stateMachine.post(2);
        }

        while (true) {
            MessageQueue.Message msg = stateMachine.take();
            // Once Wi-Fi is on, proceed and withdraw the 3 s timeout so it cannot end the later
            // steps.
            if (msg.type == 8) {
                if (WifiUtils.isWifiEnabled()) {
                    stateMachine.post(2);
                    stateMachine.removeByType(4);
                } else {
                    stateMachine.enqueueDelayed(8, 1000L);
                }
            } else if (msg.type == 0) {
                if (ServerManager.inited)
                    LinkLog.logDebug("P2PQGoStarter", "p2p cancel");
                result.fail(msg.arg);
                break;
            } else if (msg.type == 1) {
                p2pManager.discoverPeers(new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        stateMachine.enqueueDelayed(
                                3, 500L);
                    }

                    @Override
                    public void onFailure(int reason) {
                        stateMachine.enqueueDelayed(
                                3, 300L);
                    }
                });
            } else if (msg.type == 2) {
                // The 20 s timeout is armed before the removal, so it covers every path into group
                // creation.
                stateMachine.enqueueDelayed(4, 20000L);
                p2pManager.removeGroup(new WifiP2pManager.ActionListener() {

                    @Override
                    public void onFailure(int reason) {
                        stateMachine.post(1);
                    }

                    @Override
                    public void onSuccess() {
                        stateMachine.enqueueDelayed(
                                3, 500L);
                    }
                });
            } else if (msg.type == 3) {
                // The receiver is registered before createGroup so the broadcast announcing the
                // new group reaches it.
                WifiBroadcastManager.EventSet events = new WifiBroadcastManager.EventSet();
                events.add(2);
                WifiBroadcastManager.getInstance().register(receiver, events);

                WifiP2pConfig.Builder builder = new WifiP2pConfig.Builder();
                builder.setNetworkName(ssid);
                builder.setPassphrase(passphrase);

                // 0 leaves the band to the platform; any value other than -1 and 0 is used as the
                // operating frequency.
                if (frequency == -1) {
                    builder.setGroupOperatingFrequency(2);
                } else if (frequency == 0) {
                    builder.setGroupOperatingBand(WifiP2pConfig.GROUP_OWNER_BAND_AUTO);
                } else {
                    builder.setGroupOperatingFrequency(frequency);
                }

                WifiP2pConfig config = builder.build();
                // Success is not acted on; the receiver confirms the group. Failure gives code 2
                // when frequency is 0 and 1 otherwise, and on code 1 WifiDirectStartTask retries
                // with 0, the automatic band.
                WifiP2pManager.ActionListener connectListener = new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure(int reason) {
                        LinkLog.logError("P2PQGoStarter", "conn faild:" + "reason_code:" + reason + ",reason msg: " + (reason == WifiP2pManager.ERROR ? "error" : reason == WifiP2pManager.P2P_UNSUPPORTED ? "p2p_unSupported" : "p2p_busy"));
                        if (frequency == 0)
                            stateMachine.enqueue(0, 2, null);
                        else
                            stateMachine.enqueue(0, 1, null);

                    }
                };
                P2pChannelHolder holder = p2pManager.channelHolder;
                // A missing manager or channel creates nothing; an exception is reported through
                // the listener as ERROR.
                try {
                    WifiP2pManager manager = holder.manager;
                    if (manager != null) {
                        WifiP2pManager.Channel p2pChannel = holder.channel;
                        if (p2pChannel != null) {
                            manager.createGroup(p2pChannel, config, connectListener);
                        }
                    }
                } catch (Exception e) {
                    LinkLog.logError("p2p", "createGroupForQ " + e);
                    connectListener.onFailure(WifiP2pManager.ERROR);
                }
            } else if (msg.type == 4) {
                result.fail(4);
                break;
            } else if (msg.type == 5) {
                result.groupAddress = ((WifiP2pInfo) msg.payload).groupOwnerAddress.getHostAddress();
                P2pChannelHolder holder = p2pManager.channelHolder;
                try {
                    WifiP2pManager manager = holder.manager;
                    if (manager != null) {
                        WifiP2pManager.Channel p2pChannel = holder.channel;
                        if (p2pChannel != null) {
                            manager.requestGroupInfo(p2pChannel, this);
                        }
                    }
                } catch (Exception e) {
                    stateMachine.enqueue(0, 2, null);
                }
            } else if (msg.type == 6) {
                WifiP2pGroup group = (WifiP2pGroup) msg.payload;
                if (group.getNetworkName() != null) {
                    result.markSuccess();
                    result.ssid = group.getNetworkName();
                    result.passphrase = group.getPassphrase();
                    result.frequency = group.getFrequency();
                } else {
                    result.fail(2);
                }
                break;
            }
        }

        // Always runs after the loop: removes the receiver and drops leftover delayed messages
        // such as the 20 s timeout.
        WifiBroadcastManager.getInstance().unregister(receiver);
        stateMachine.clearQueue();
        return result;
    }

    /**
     * Callable from another thread; the flag stops a call not yet started and the posted type-0
     * message with 3 wakes a blocked loop.
     */
    @Override
    public void cancel() {
        cancelled = true;
        stateMachine.postResult(0, 3, null);
    }

    /**
     * Only info for a formed group owned by this device moves the loop on; anything else,
     * including null, is ignored.
     */
    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        if (info != null && ServerManager.inited) {
            String str = "onConnectionInfoAvailable : isGroupOwner ----  " + info.isGroupOwner + " ---- group address:" + info.groupOwnerAddress;
            LinkLog.logWarn("P2PQGoStarter", str);
        }
        if (info != null && info.isGroupOwner && info.groupFormed) {
            stateMachine.enqueue(5, 0, info);
        }
    }

    /**
     * Missing or non-owned group info fails with code 2; otherwise type 6 completes the loop.
     */
    @Override
    public void onGroupInfoAvailable(WifiP2pGroup group) {
        if (group == null || !group.isGroupOwner())
            stateMachine.enqueue(0, 2, null);
        else
            stateMachine.enqueue(6, 0, group);
    }

}
