package app.context;

import android.text.TextUtils;

import app.chat.ChatState;

public class TransferItem {
    public int status;
    public boolean enabled;
    public ChatState task;

    public TransferItem(ChatState task, boolean enabled) {
        this.task = task;
        this.enabled = enabled;
    }

    /**
     * Returns an empty string, never null, when the task has no password; task itself must be
     * non-null.
     */
    public String getPassword() {
        if (!TextUtils.isEmpty(task.password)) {
            return task.password;
        }
        return "";
    }
}
