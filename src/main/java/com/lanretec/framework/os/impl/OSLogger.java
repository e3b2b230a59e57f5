/*
 * Sends framework log messages to Android's Log under the product tag, suffixed with "_" and the
 * caller's tag. Level 1 goes to error, 2 to info, and 0 and 3 to verbose; a message is written
 * only when maxLevel is at least its level. The level comes from the build: a debuggable app logs
 * everything, otherwise a signature-matched companion package's shared preferences may set it.
 * Binary buffers are cut to a configured size.
 */
package com.lanretec.framework.os.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.Logger;

class OSLogger extends Logger {

    public static final String LOGTAG = TheApp.PRODUCT_IDENTIFIER;
    private static final String LOGGER_PREFS = "LOGGER_PREFS";
    private static final String KEY_LOGGER_PREFS_DEBUG_LEVEL = "KEY_LOGGER_PREFS_DEBUG_LEVEL";

    /**
     * From MAX_BINARY_BUFFER_PRINT_SIZE; 0, the default when absent or not a number, prints whole
     * buffers.
     */
    private int maxBinBufferPrintSize = 0;

    OSLogger() {
        loadLevel();
        String maxBinBufPrintSize = UtilsOS.getConfigParameter("MAX_BINARY_BUFFER_PRINT_SIZE");
        if (maxBinBufPrintSize != null) {
            try {
                maxBinBufferPrintSize = Integer.parseInt(maxBinBufPrintSize);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The two-argument form always logs at verbose and only when maxLevel is 3 or more.
     */
    public void write(String tag, String msg) {
        if (maxLevel >= 3 && msg != null)
            Log.v((LOGTAG + ((tag != null && tag.length() > 0) ? ("_" + tag) : "")), msg);
    }

    public void write(int level, String tag, String msg) {
        if (maxLevel >= level && msg != null) switch (level) {
            case 1:
                Log.e(LOGTAG + ((tag != null && tag.length() > 0) ? ("_" + tag) : ""), msg);
                break;
            case 2:
                Log.i(LOGTAG + ((tag != null && tag.length() > 0) ? ("_" + tag) : ""), msg);
                break;
            case 0:  // same level
            case 3:
                Log.v(LOGTAG + ((tag != null && tag.length() > 0) ? ("_" + tag) : ""), msg);
                break;
        }
    }

    /**
     * Formats the exception's simple class name, message and one "File(line) : in Class.method()"
     * line per stack frame, then logs it at the given level.
     */
    public void write(int level, String tag, Exception ex) {
        if (maxLevel >= level) {
            StringBuffer sb = new StringBuffer();
            sb.append("Exception: ");
            if (ex != null) {
                sb.append(ex.getClass().getSimpleName());
                if (ex.getMessage() != null)
                    sb.append(" - " + ex.getMessage());
                StackTraceElement[] stack = ex.getStackTrace();
                if (stack != null)
                    for (int i = 0; i < stack.length; i++)
                        sb.append("\n  " + stack[i].getFileName() + "(" + stack[i].getLineNumber() + ") : in " + stack[i].getClassName() + "." + stack[i].getMethodName() + "()");
            }
            write(level, tag, sb.toString());
        }
    }

    public void write(int level, String tag, String msg, byte[] data, int offset, int len) {
        if (maxLevel >= level) {
            if (maxBinBufferPrintSize != 0) {
                boolean isBinary = false;
                // Any ISO control byte, including a newline, marks the buffer binary; e.g. with
                // limit 64 a 500 byte binary buffer prints as "msg(500 bytes) " plus its first 64
                // bytes and "...".
                for (int i = 0; i < len; i++) {
                    if (Character.isISOControl(data[offset + i])) {
                        isBinary = true;
                        break;
                    }
                }
                write(level, tag, isBinary ? (msg + "(" + len + " bytes) " + new String(data, offset, Math.min(len, maxBinBufferPrintSize)) + "...") : (msg + new String(data, offset, len)));
            } else write(level, tag, msg + new String(data, offset, len));
        }
    }

    /**
     * Without a context, or on a release build with no matching companion package, maxLevel keeps
     * its inherited value.
     */
    void loadLevel() {
        Context ctx = OSContext.getContext();
        if (ctx != null) {
            if ((ctx.getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
                Context otherAppsContext = null;
                try {
                    // Level settings are read only from a package signed with this app's own
                    // signature.
                    if (ctx.getPackageManager().checkSignatures(ctx.getPackageName(), "com.silent.log") == PackageManager.SIGNATURE_MATCH)
                        otherAppsContext = ctx.createPackageContext("com.silent.log", 0);
                } catch (Exception ex) {
                }
                if (otherAppsContext != null) {  // get level from preferences
                    SharedPreferences sharedPreferences = otherAppsContext.getSharedPreferences(LOGGER_PREFS, Context.MODE_WORLD_READABLE | Context.MODE_WORLD_WRITEABLE);
                    maxLevel = sharedPreferences.getInt(KEY_LOGGER_PREFS_DEBUG_LEVEL, maxLevel);
                }
            } else {
                maxLevel = 3;
            }
        }
    }

}
