/*
 * One-shot timers that share a single background thread and deliver expiry through
 * EventDispatcher. scheduleTask keeps a time-ordered list with at most one task per SCTimer; the
 * thread waits until the head is due, posts it to its timer, then drops it, and onEvent calls the
 * listener on the dispatcher side. The returned task serves as the timer's identity, so only the
 * latest setTimer can fire.
 */
package com.lanretec.framework.utils;

import java.util.Vector;

public class SCTimer extends EventDispatcher.EventListener {
	SCTimerListener timerListener;

	public interface SCTimerListener {
		public void scTimerOnTimer(Object o);
	}

	static TimerThread timerThread = new TimerThread();
	Object timerRef;
	Object userData;

	public SCTimer(SCTimerListener iListener) {
		timerListener = iListener;
	}

	public void onEvent(Object o) {
		// Comparing with the current task ignores an event that was already posted for a task
		// later replaced by setTimer or cleared by resetTimer.
		if (timerRef == o) {
			timerRef = null;
			timerListener.scTimerOnTimer(userData);
		}
	}

	public void setTimer(long timeMillis) {
		setTimer(timeMillis, null);
	}

	public void setTimer(long timeMillis, Object userData) {
		this.userData = userData;
		timerRef = timerThread.scheduleTask(this, timeMillis);
	}

	public void resetTimer() {
		timerThread.cancelTask(this);
		timerRef = null;
	}

	public long getRemainingTime() {
		return timerThread.getRemainingTime();
	}

	public boolean isSet() {
		return timerRef != null;
	}

	public void destroy() {
		resetTimer();
		EventDispatcher.cleanListenerQueue(this);
	}

	static class TimerThread {
		private long scheduledTime = 0;
		protected Vector runnables = new Vector();
		protected Thread timerThread = new Thread("TimerThread") {
			public void run() {
				try {
					while (true) {
						RunnableTask task = null;

						synchronized (runnables) {
							if (runnables.size() > 0) {
								task = (RunnableTask) runnables.elementAt(0);
								long current = System.currentTimeMillis();
								long diff = task.time - current;
								// The head is taken only when due; otherwise the thread waits the
								// remaining time and loops to read the list again, since
								// scheduleTask and cancelTask notify whenever they change it.
								if (diff > 0) {
									task = null;
									runnables.wait(diff);
								}
							} else {
								runnables.wait();
							}
						}

						// Trigger events outside the synchronized blocks
						if (task != null) {
							task.trigger();

							synchronized (runnables) {
								runnables.removeElement(task);
							}
						}
					}
				} catch (InterruptedException e) {
				}
			}
		};

		public TimerThread() {
			timerThread.start();
		}

		private static class RunnableTask {
			private SCTimer timer;
			private long time;

			public RunnableTask(SCTimer timer, long time) {
				this.timer = timer;
				this.time = time;
			}

			public void trigger() {
				EventDispatcher.postMessage(timer, this);
			}
		}

		public long getRemainingTime() {
			return scheduledTime - System.currentTimeMillis();
		}

		public Object scheduleTask(SCTimer timer, long delay) {
			synchronized (runnables) {
				// remove the existing timer for this owner
				cancelTask(timer);

				scheduledTime = System.currentTimeMillis() + delay;
				RunnableTask task = new RunnableTask(timer, scheduledTime);

				// Insert the newly created task in an ordered list
				int i = 0;
				int size = runnables.size();
				for (; i < size; i++) {
					RunnableTask entry = (RunnableTask) runnables.elementAt(i);
					// With >= a new task goes before entries with the same time; for times 100,
					// 200, 200, a new 200 lands at index 1.
					if (entry.time >= task.time) {
						break;
					}
				}

				runnables.insertElementAt(task, i);

				runnables.notify();
				return task;
			}
		}

		/**
		 * Removes at most one entry, which matches scheduleTask keeping one task per timer.
		 */
		public void cancelTask(SCTimer timer) {
			synchronized (runnables) {
				int size = runnables.size();

				for (int i = 0; i < size; i++) {
					RunnableTask entry = (RunnableTask) runnables.elementAt(i);
					if (entry.timer == timer) {
						runnables.removeElementAt(i);
						runnables.notify();
						break;
					}
				}
			}
		}
	}
}
