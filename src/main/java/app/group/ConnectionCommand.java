/*
 * Carries one command for the connection manager: an id taken from a shared counter, a type code,
 * a retry count and an untyped extra payload that is read back either as a stop reason or as a
 * transfer item. Equality and hashing use only the id.
 */
package app.group;

import java.util.concurrent.atomic.AtomicInteger;

import app.context.TransferItem;

public class ConnectionCommand {
    /**
     * getAndAdd returns the value before the increment, so the first command gets id 1, the next
     * 2, and so on.
     */
    public static AtomicInteger idCounter = new AtomicInteger(1);
    public Object extra;
    public int id = 0;
    public int type;
    public int retryCount;

    public ConnectionCommand(int type) {
        this.id = idCounter.getAndAdd(1);
        this.type = type;
    }

    public StopReason getStopReason() {
        if (this.extra instanceof StopReason) {
            return (StopReason) this.extra;
        }
        // When extra is not a StopReason, each call returns a new (0, 0) reason, so writes to its
        // fields are not kept.
        return new StopReason(0, 0);
    }

    public TransferItem getTaskInfo() {
        if (this.extra instanceof TransferItem) {
            return (TransferItem) this.extra;
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof ConnectionCommand) && this.id == ((ConnectionCommand) obj).id;
    }

    @Override
    public int hashCode() {
        return this.id;
    }

    public static class StopReason {
        public int sourceCmd;
        public int reason;

        public StopReason(int sourceCmd, int reason) {
            this.sourceCmd = sourceCmd;
            this.reason = reason;
        }
    }
}
