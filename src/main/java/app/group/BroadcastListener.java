/*
 * Callback that receives a center's integer type together with the broadcast Intent.
 */
package app.group;

import android.content.Intent;

public interface BroadcastListener {
    void onBroadcast(int event, Intent intent);
}
