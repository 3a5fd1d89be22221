/*
 * Keeps two shared static counters of bytes and elapsed time, one for uploads and one for
 * downloads.
 */
package app.transfer.core;

import android.os.SystemClock;

public class SpeedStats
{
    public static SpeedCounter uploadStats = new SpeedCounter();
    public static SpeedCounter downloadStats = new SpeedCounter();

    public static class SpeedCounter
    {
        public long elapsedMillis;
        public long lastTime;
        public long bytes;

        public void addBytes(long count)
        {
            // Bytes are stored multiplied by 1000, so dividing by elapsedMillis gives bytes per
            // second; each call adds the time since the previous call.
            this.bytes += count * 1000L;
            long now = SystemClock.elapsedRealtime();
            this.elapsedMillis += now - this.lastTime;
            this.lastTime = now;
        }

        public void computeSpeed()
        {
            long elapsed = this.elapsedMillis;
            // computeSpeed divides only once at least 2 seconds have accumulated.
            if (elapsed >= 2000L)
            {
                long scaledBytes = this.bytes;
                if (scaledBytes >= 5242880L)
                {
                    long speed = scaledBytes / elapsed;
                }
            }
        }
    }
}
