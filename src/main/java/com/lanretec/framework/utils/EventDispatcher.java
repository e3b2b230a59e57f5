/*
 * Delivers events to listeners either through named background threads, each draining its own
 * first-in-first-out queue, or, when a listener's loop id names no registered loop, through
 * UtilsOS.runSerially. createMessageLoop starts a MessageLoop thread and registers it in a static
 * table under its name, and a listener joins that loop by setting its id to that name. postMessage
 * clears the listener's blocked flag before queuing, while cleanListenerQueue drops the listener's
 * queued messages and sets the flag so that pending direct-path runnables skip it. When a handler
 * throws, the loop logs the error, passes it to its optional ErrorListener, and keeps running.
 */
package com.lanretec.framework.utils;

import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;

import java.util.Hashtable;
import java.util.Vector;

public class EventDispatcher {
	/**
	 * Tag attached to every log line the loops write.
	 */
	static final String LOG_TAG = "FW";

	/**
	 * Called on the loop thread after a handler throws, with that message's listener and data.
	 */
	public interface ErrorListener {
		void onError(EventListener targetListener, Object data);
	};
	
	/**
	 * Maps a loop name to its running MessageLoop; it is touched only from synchronized static
	 * methods, so the class lock guards it.
	 */
	private static Hashtable loopsHash = new Hashtable();
	
	public synchronized static String createMessageLoop() {
		return createMessageLoop(null);
	}

	/**
	 * The name joins the current table size with the current time; the thread runs one priority
	 * step below the caller, and the returned id is what listeners pass to setMessageLoopId.
	 */
	public synchronized static String createMessageLoop(ErrorListener errorListener) {
		int size = loopsHash.size();
		String name = "MessageLoop" + String.valueOf(size) + "_" + String.valueOf(System.currentTimeMillis());
		MessageLoop ml = new MessageLoop(name, errorListener);
		ml.setPriority(SCThread.currentThread().getPriority() - 1);
		String strId = ml.getName();
		ml.start();
		loopsHash.put(strId, ml);
		return strId;
	}

	/**
	 * Returns false for an unregistered id; otherwise queued messages are discarded, while a
	 * message already being handled still finishes.
	 */
	public synchronized static boolean destroyMessageLoop(String strId) {
		boolean ret = false;
		MessageLoop ml = getMessageLoop(strId);
		if (ml != null) {
			ml.postQuitMessage();
			loopsHash.remove(strId);
			ret = true;
		}
	
		return ret;
	}

	/**
	 * Resetting blocked lets a listener that was cleaned earlier receive new posts; without a
	 * registered loop the event runs through runSerially, and the runnable rechecks blocked, so a
	 * cleanListenerQueue call made before it runs suppresses delivery.
	 */
	public synchronized static void postMessage(final EventListener targetListener, final Object data) {
		targetListener.blocked = false;
		MessageLoop ml = getMessageLoop(targetListener);
		if (ml != null) {
			ml.postMessage(targetListener, data);
		} else {
			final Runnable r = new Runnable() {
				public void run() {
					if (!targetListener.blocked) {
						targetListener.onEvent(data);
					}
				}
			};

			UtilsOS.runSerially(r);
		}
	}
	
	/**
	 * Purges this listener's queued messages from its loop and sets blocked, which only the
	 * direct-path runnable reads.
	 */
	public synchronized static void cleanListenerQueue(EventListener targetListener) {
		MessageLoop ml = getMessageLoop(targetListener);
		if (ml != null) {
			ml.onDeadObserver(targetListener);
		}
		targetListener.blocked = true;
	}

	private static MessageLoop getMessageLoop(EventListener targetListener) {
		return getMessageLoop(targetListener.getMessageLoopId());
	}

	private static MessageLoop getMessageLoop(String strId) {
		Object obj = loopsHash.get(strId);
		return (MessageLoop) obj;
	}

	public static abstract class EventListener {
		/**
		 * Set at construction to the name of the constructing thread, so listeners are routed
		 * directly until given a loop name.
		 */
		private String messageLoopId = Thread.currentThread().getName();
		private boolean blocked = false;

		public String getMessageLoopId() {
			return messageLoopId;
		}

		public void setMessageLoopId(String id) {
			messageLoopId = id;
		}

		public abstract void destroy();

		public abstract void onEvent(Object data);
	};

	public static class EventMessage {
		public EventListener targetListener;
		public Object data;
		
		public EventMessage(EventListener targetListener, Object data) {
			this.targetListener = targetListener;
			this.data = data;
		}
	}
	
	private static class MessageLoop extends SCThread {
		private Vector messageQueue;
		private ErrorListener errorListener;
		private boolean quit;
	
		public MessageLoop(String strName, ErrorListener errorListener) {
			super(strName);
			this.errorListener = errorListener;
			messageQueue = new Vector();
			quit = false;
		}
	
		/**
		 * notify wakes run if it is waiting, so it sees quit and leaves its loop.
		 */
		public void postQuitMessage() {
			synchronized (messageQueue) {
				quit = true;
				messageQueue.removeAllElements();
				messageQueue.notify();
			}
		}
	
		public void postMessage(EventListener listener, Object data) {
			synchronized (messageQueue) {
				messageQueue.addElement(new EventMessage(listener, data));
				messageQueue.notify();
			}
		}
		
		public void run() {
			EventMessage msg = null;
			while (!quit) {
				try {
					msg = null;
					// Only the head message is taken under the lock; the handler runs outside it,
					// so other threads, or the handler itself, can post meanwhile.
					synchronized (messageQueue) {
						if (messageQueue.size() > 0) {
							msg = (EventMessage)messageQueue.firstElement();
							messageQueue.removeElementAt(0);
						}
					}
					
					if (msg != null) {
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "posting message " + msg.data + " " + msg.targetListener);
						msg.targetListener.onEvent(msg.data);
					}

					// Checking and waiting under the lock that postMessage notifies on means a
					// message posted during dispatch is seen here instead of being missed, and the
					// outer loop absorbs spurious wakeups.
					synchronized (messageQueue) {
						if (!quit && (messageQueue.size() == 0)) {
							messageQueue.wait();
						}
					}
				} catch (Throwable t) {
					FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, "event dispatcher throwable");
					FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, t.toString());
					if (t instanceof Exception) {
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, (Exception)t);
					}
					
					try {
						if ((errorListener != null) ) {
							if (msg != null) {
								errorListener.onError(msg.targetListener, msg.data);
							}
						}
					} catch(Throwable et) {
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, "onError throwable");
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, et.toString());
						if (et instanceof Exception) {
							FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, (Exception)et);
						}
					}
				}
			}
		}
		
		public void onDeadObserver(EventListener listener) {
			synchronized (messageQueue) {
				for (int i=0; i<messageQueue.size(); i++) {
					EventMessage msg = (EventMessage)messageQueue.elementAt(i);
					// Listeners are compared by identity, and i-- offsets the shift after a
					// removal so the next element is not skipped.
					if (msg.targetListener == listener) {
						messageQueue.removeElementAt(i--);
					}
				}
			}
		}
	}

}
