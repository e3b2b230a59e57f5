/*
 * Thread subclass that keeps a shared registry of started instances and offers a bounded wait for
 * one to end. start prunes finished threads and registers itself under the registry lock;
 * joinTimeout polls isAlive from the caller's thread.
 */
package com.lanretec.framework.utils;

import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.impl.FactoryLogger;

import java.util.Vector;

public class SCThread extends Thread {
    public static final int DEFAULT_EXIT_TIMEOUT = 10000;

    public SCThread(String strName, Runnable r) {
        super(r, strName);
        appDefinedName = strName;
    }

    public SCThread(String strName) {
        super(strName);
        appDefinedName = strName;
    }

    public void start() {
        synchronized (aThreads) {
            int i = 0;
            for (; i < aThreads.size(); i++) {
                SCThread t = (SCThread) aThreads.elementAt(i);
                if (!t.isAlive()) {
                    // Decrementing i after a removal keeps the loop from skipping the element that
                    // shifts into this slot.
                    aThreads.removeElementAt(i--);
                }
            }
            aThreads.addElement(this);
            super.start();
        }
    }

    public String appDefinedName;
    public static Vector aThreads = new Vector();

    public static boolean joinTimeout(SCThread t) {
        int nSleep = 200;
        int nWait = 0;
        // Polls every 200 ms for up to 10000 ms; a thread that ends after 450 ms is seen at nWait
        // 600. An interrupt ends the wait early and still counts as under the timeout.
        while (nWait < DEFAULT_EXIT_TIMEOUT && t.isAlive()) {
            try {
                sleep(nSleep);
                nWait += nSleep;
            } catch (InterruptedException e) {
                break;
            }
        }
        if (nWait < DEFAULT_EXIT_TIMEOUT) {
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_UTILS",
                    "Thread " + t.getName() + " " + t.appDefinedName + " exited by itself");
        } else {
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_UTILS",
                    "Thread " + t.getName() + " " + t.appDefinedName + " still running");
        }

        return nWait < DEFAULT_EXIT_TIMEOUT;
    }

}
