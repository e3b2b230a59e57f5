/*
 * Base for the platform logger. Subclasses implement the three abstract write methods, and every
 * other overload forwards to them, filling in the level (DEBUG by default), the tag ("" by
 * default) and a message formatted from {n} placeholders.
 */
package com.lanretec.framework.os;

import com.lanretec.framework.utils.CommonUtils;

public abstract class Logger {

    public  static final int LOG_LEVEL_NONE  = 0;
    public  static final int LOG_LEVEL_ERROR = 1;
    public  static final int LOG_LEVEL_INFO  = 2;
    public  static final int LOG_LEVEL_DEBUG = 3;

    /**
     * Starts at INFO; getLevel reports it.
     */
    protected int maxLevel = LOG_LEVEL_INFO;

    public void onDestroy() {
    }

    public abstract void write(int level, String tag, String msg);

    public void write(int level, String tag, String msg, Object values[]) {
        // This overload checks the level before formatting, so a filtered message is never
        // formatted; the other overloads pass every call on to the abstract methods.
        if (level <= maxLevel)
            write(level, tag, CommonUtils.format(msg, values));
    }

    /**
     * Formats the message even when the level will be filtered out later.
     */
    public void write(int level, String msg, Object values[]) {
        write(level, "", CommonUtils.format(msg, values));
    }

    public void write(String msg, Object values[]) {
        write(LOG_LEVEL_DEBUG, "", CommonUtils.format(msg, values));
    }

    public void write(String tag, String msg, Object values[]) {
        write(LOG_LEVEL_DEBUG, tag, CommonUtils.format(msg, values));
    }

    public abstract void write(int level, String tag, String msg,
            byte [] data, int offset, int len);

    public abstract void write(int level, String tag, Exception e);

    public void write(int level, String msg) {
        write(level, "", msg);
    }

    public void write(int level, String msg, byte [] data, int offset, int len) {
        write(level, "", msg, data, offset, len);
    }

    public void write(int level, Exception e) {
        write(level, "", e);
    }

    public void write(String msg) {
        write(LOG_LEVEL_DEBUG, "", msg);
    }

    public void write(String msg, byte [] data, int offset, int len) {
        write(LOG_LEVEL_DEBUG, "", msg, data, offset, len);
    }

    public void write(String tag, String msg) {
        write(LOG_LEVEL_DEBUG, tag, msg);
    }

    public void write(String tag, String msg, byte [] data, int offset, int len) {
        write(LOG_LEVEL_DEBUG, tag, msg, data, offset, len);
    }

    public void write(Exception e) {
        write(LOG_LEVEL_DEBUG, "", e);
    }

    public int getLevel() {
        return maxLevel;
    }
}
