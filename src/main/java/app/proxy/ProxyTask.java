/*
 * A pending history item that also holds the CacheWriter used while relaying. flush writes changed
 * fields to the store cache, cancel stops the relay, and throttle limits how often flush runs.
 */
package app.proxy;

import android.os.SystemClock;

import java.io.IOException;

import app.history.HistoryRecord;
import app.history.HistoryStore;
import app.history.PendingItem;
import app.util.BitOps;

public class ProxyTask extends PendingItem {
	public CacheWriter streams;
	public long throttleUntil;
	public long windowEnd;

	public ProxyTask(HistoryRecord record) { super(record); }

	public interface TaskListener {
	}

	/**
	 * Does nothing when nothing has changed or the task has expired. Bit 20 is added to the mask
	 * for this one write and the mask is then cleared.
	 */
	@Override public void flush() {
		if(!pooled.isUnchanged() && !expired) {
			pooled.changedMask=BitOps.setBit(pooled.changedMask,20);
			HistoryStore.getInstance().cacheUpdate(pooled);
			pooled.changedMask=0;
		}
	}

	/**
	 * Sets cancelled, which ClientThread's relay loop checks before each packet, then closes both
	 * writer streams. streams must already be set.
	 */
	@Override public void cancel() {
		CacheWriter cacheWriter=streams;
		cacheWriter.cancelled=true;
		if(cacheWriter.out!=null) try { cacheWriter.out.close(); } catch(IOException e) { }
		if(cacheWriter.input!=null) try { cacheWriter.input.close(); } catch(IOException e) { }
	}

	/**
	 * Flushes pending changes once t reaches windowEnd or once 1.5 seconds have passed since the
	 * last flush. For example, t=100000 flushes and moves windowEnd to 165536.
	 */
	public void throttle(long t) {
		if (!pooled.isUnchanged() && (windowEnd <= t || throttleUntil < SystemClock.elapsedRealtime())) {
			flush();
			windowEnd = t + 65536L;
			throttleUntil = SystemClock.elapsedRealtime() + 1500;
		}
	}
}
