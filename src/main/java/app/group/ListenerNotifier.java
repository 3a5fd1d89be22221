/*
 * Runnable that delivers one event code and flag to each listener registered on the dispatcher at
 * the moment it runs, letting the notification be posted for later execution.
 */
package app.group;

import app.context.TaskListener;

import java.util.Iterator;

public class ListenerNotifier implements Runnable {

	public final EventDispatcher dispatcher;

	public final int eventCode;

	public final boolean flag;

	public ListenerNotifier(EventDispatcher dispatcher, int eventCode, boolean flag) {
		this.dispatcher = dispatcher;
		this.eventCode = eventCode;
		this.flag = flag;
	}

	@Override
	public void run() {
		Iterator<TaskListener> it = this.dispatcher.listeners.iterator();
		while (it.hasNext()) {
			it.next().onStateChanged(this.eventCode, this.flag);
		}
	}
}
