package app.hotspot;

import app.context.SessionInfo;

/**
 * Brings up a hotspot or a Wi-Fi Direct group and blocks until it is up, failed or cancelled.
 */
public abstract class HotspotStarterBase {
    public volatile boolean cancelled;

    public abstract StartResult startGroup(int sessionKey, String ssid, String passphrase, int frequency);

    /**
     * The network name to ask for: identifier is this device's name, passphraseIndex the preset
     * passphrase's index and port the group's TCP port, which the name's code carries.
     */
    public abstract String buildSsid(String identifier, int passphraseIndex, int port, SessionInfo config);

    public void cancel() {
        cancelled = true;
    }

    public static class StartResult {
        public boolean success;
        public int errorCode;
        public String ssid;
        public String passphrase;
        public String groupAddress;
        public int frequency;

        public void fail(int errorCode) {
            this.success = false;
            this.errorCode = errorCode;
        }

        public void markSuccess() {
            this.success = true;
        }
    }
}
